/*
 * Immutable outcome of one request: a code that is either the reply's ret or a client code, its
 * message and the parsed reply. Type and extra data are read through from the originating Request.
 */
package com.calvodor.android.http;

import java.util.Map;

import org.json.JSONObject;

/**
 * 网络请求的结果：服务器应答的 ret 为结果码，msg 为错误信息
 */
public class Result {

    private final Request request;
    private final int resultCode;
    private final String errMsg;
    private final JSONObject jsonResult;

    Result(Request request, int resultCode, String errMsg, JSONObject jsonResult) {
        this.request = request;
        this.resultCode = resultCode;
        this.errMsg = errMsg;
        this.jsonResult = jsonResult;
    }

    /** 请求的类型 */
    public final int getType() {
        return request.getType();
    }

    public final int getResultCode() {
        return resultCode;
    }

    public final String getErrMsg() {
        return errMsg;
    }

    /** 服务器应答的 json；无法连接或无法读取时为 null */
    public final JSONObject getJsonResult() {
        return jsonResult;
    }

    /** 请求的附加数据 */
    public final Map<String, Object> getExtraData() {
        // This is the request's own map, not a copy, so changes show on both sides.
        return request.extraData;
    }
}
