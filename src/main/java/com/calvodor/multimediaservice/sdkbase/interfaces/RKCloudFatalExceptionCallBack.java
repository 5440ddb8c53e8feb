/*
 * Receives the code of a fatal error that the SDK reports.
 */
package com.calvodor.multimediaservice.sdkbase.interfaces;

/**
 * 重要异常回调：1 为会话失效或帐号密码错误，2 为其他（如用户被禁止）；回调后 SDK 已反初始化
 */
public interface RKCloudFatalExceptionCallBack {

    void onRKServiceFatalException(int code);
}
