/*
 * Runs one request on whatever thread executes it, keeps the Result in a volatile field and passes
 * it to the request's callback on that same thread.
 */
package com.calvodor.android.http;

/**
 * 执行一个请求，并将结果交给请求的回调；已取消的请求不发送，也不回调
 */
public class RequestTask implements Runnable {

    private final Request request;
    private volatile Result result;

    public RequestTask(Request request) {
        this.request = request;
    }

    public final Request getRequest() {
        return request;
    }

    /** 请求完成前为 null */
    public final Result getResult() {
        return result;
    }

    @Override
    public void run() {
        if (request.isCancel()) {
            return;
        }
        result = HttpUtil.processRequest(request);
        // Checked again because a cancel during the call still stores the result but suppresses
        // the callback.
        if (!request.isCancel()) {
            request.mHttpCallback.onThreadResponse(result);
        }
    }
}
