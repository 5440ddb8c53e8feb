/*
 * Holds the tracked state and result of one network request, keyed by the request id that
 * doRequest returns. It is a plain mutable holder: state starts as STATE_NOT_EXIST and result as
 * RESULT_FAILED, and whoever owns the request moves them through pending, running and finished
 * with setState and setResult. Nothing here checks that a value passed to a setter is one of the
 * declared constants, or that states follow one another in order.
 */
package com.calvodor.multimediaservice.sdkbase;

/**
 * 表示网络请求状态信息
 */
public class HttpStatus {

    /**
     * 网络请求状态表示：<code>网络请求未存在</code>
     */
    public final static int STATE_NOT_EXIST = 4;
    /**
     * 网络请求状态表示：<code>网络请求已结束</code>
     */
    public final static int STATE_FINISHED = 3;
    /**
     * 网络请求状态表示：<code>网络请求正在进行中</code>
     */
    public final static int STATE_RUNNING = 2;    // 正在进行中
    /**
     * 网络请求状态表示：<code>网络请求处于等待中</code>
     */
    public final static int STATE_PENDING = 1; // 等待中

    /**
     * 网络请求结果表示：<code>失败</code>
     */
    public final static int RESULT_FAILED = -1;
    /**
     * 网络请求结果表示：<code>成功</code>
     */
    public final static int RESULT_SUCESS = 0;

    /**
     * With this default, a status whose state was never set reads as a request that does not
     * exist.
     */
    private int state = STATE_NOT_EXIST;
    /**
     * Result defaults to failure, so success is reported only after setResult has been called with
     * RESULT_SUCESS.
     */
    private int result = RESULT_FAILED;
    private String requestId; // 请求的id

    /**
     * A simple constructor of <code>HttpStatus</code>
     *
     * @param requestId
     *         the unique identifier of a network request
     */
    public HttpStatus(String requestId) {
        // The id is set only here and has no setter, so one instance always describes the same
        // request.
        this.requestId = requestId;
    }

    /**
     * Gets the state of a network request
     *
     * @return the state of a network request
     *
     * @see {@link #STATE_NOT_EXIST}, {@link #STATE_FINISHED}, {@link #STATE_RUNNING}, {@link #STATE_PENDING}.
     */
    public int getState() {
        return this.state;
    }

    /**
     * Sets the state of a network request.
     *
     * @param state
     *         the state of the network request
     *
     * @see {@link #STATE_NOT_EXIST}, {@link #STATE_FINISHED}, {@link #STATE_RUNNING}, {@link #STATE_PENDING}.
     */
    public void setState(int state) {
        this.state = state;
    }

    /**
     * Gets the result of the network request.
     *
     * @return the result of the network request.
     *
     * @see {@link #RESULT_SUCESS}, {@link #RESULT_FAILED}.
     */
    public int getResult() {
        return this.result;
    }

    /**
     * Sets the result of the network request.
     *
     * @param result
     *         the result of the network request.
     *
     * @see {@link #RESULT_SUCESS}, {@link #RESULT_FAILED}.
     */
    public void setResult(int result) {
        this.result = result;
    }

    /**
     * Gets the unique identifier of the network request. And the unique
     * identifier is provided by the {@link RKServiceBase#doRequest(com.calvodor.android.http.Request)}
     *
     * @return the unique identifier of the network request.
     */
    public String getRequestId() {
        return requestId;
    }

}
