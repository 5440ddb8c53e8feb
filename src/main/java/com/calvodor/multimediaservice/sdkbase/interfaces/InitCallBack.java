package com.calvodor.multimediaservice.sdkbase.interfaces;

/**
 * SDK 初始化结果回调
 */
public interface InitCallBack {

    /**
     * 初始化成功
     *
     * @param json 用户的 profile（json）
     */
    void onSuccess(String json);

    /**
     * 初始化失败
     *
     * @param code 错误码
     * @param msg  错误信息，可能为 null
     */
    void onFail(int code, String msg);
}
