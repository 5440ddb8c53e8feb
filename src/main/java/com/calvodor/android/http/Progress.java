package com.calvodor.android.http;

/**
 * 网络请求的进度（HttpCallback.onThreadProgress 的参数）
 */
public class Progress {
}
