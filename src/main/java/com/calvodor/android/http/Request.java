/*
 * Holds what one HTTP call needs: host, path, form params and callback. It also carries a type and
 * extra data that Result hands back unchanged, and a cancel flag that RequestTask checks before
 * sending and before calling back.
 */
package com.calvodor.android.http;

import com.calvodor.android.http.listener.HttpCallback;

import java.util.HashMap;

import org.apache.http.HttpHost;

/**
 * 一个网络请求：以表单（UTF-8）POST 到 http://host + url
 */
public class Request {

    /** 请求类型，原样交给结果 */
    private final int type;

    public HttpHost host;
    public String url;

    /** 请求参数 */
    public HashMap<String, String> params = new HashMap<String, String>();

    /** 附加数据，原样交给结果 */
    public HashMap<String, Object> extraData = new HashMap<String, Object>();

    /** 结果回调 */
    public HttpCallback mHttpCallback;

    /** 请求的唯一标识 */
    public String requesterId;

    /**
     * Volatile because a caller sets it while the request thread reads it.
     */
    private volatile boolean cancel;

    public Request(int type, HttpHost host, String url) {
        this.type = type;
        this.host = host;
        this.url = url;
    }

    public final int getType() {
        return type;
    }

    public final void setCalcel(boolean cancel) {
        this.cancel = cancel;
    }

    public final boolean isCancel() {
        return cancel;
    }
}
