/*
 * Receives a request's result and progress on the thread that ran the request.
 */
package com.calvodor.android.http.listener;

import com.calvodor.android.http.Progress;
import com.calvodor.android.http.Result;

/**
 * 网络请求回调，在请求线程中调用
 */
public interface HttpCallback {

    void onThreadResponse(Result result);

    void onThreadProgress(Progress progress);
}
