package com.calvodor.multimediaservice.sdkbase;

/**
 * 基础服务错误码
 */
public class RKServiceBaseErrorCode extends RKServiceErrorCode {

    /**
     * APPKEY验证失败
     */
    public static final int BASE_APP_KEY_AUTH_FAIL = 1001;

    /**
     * 服务ID验证失败
     */
    public static final int BASE_SERVICE_KEY_AUTH_FAIL = 1002;

    /**
     * 密码验证失败
     */
    public static final int BASE_SERVICE_PW_ERROR = 1003;

    /**
     * 账号被封禁
     */
    public static final int BASE_SERVICE_BANNED = 1004;

}
