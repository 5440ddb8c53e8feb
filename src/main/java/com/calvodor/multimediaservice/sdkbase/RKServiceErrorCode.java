package com.calvodor.multimediaservice.sdkbase;

/**
 * SDK错误码
 */
public class RKServiceErrorCode {

    /**
     * 成功
     */
    public static final int RK_SUCCESS = 0;

    /**
     * 失败
     */
    public static final int RK_FAILURE = 1;

    /**
     * 网络异常
     */
    public static final int RK_NOT_NETWORK = 2;

    /**
     * 参数错误
     */
    public static final int RK_PARAMS_ERROR = 3;

    /**
     * SDK未初始化
     */
    public static final int RK_SDK_UNINIT = 4;

    /**
     * 无效的用户
     */
    public static final int RK_INVALID_USER = 5;

    /**
     * 不支持音视频通话功能
     */
    public static final int RK_NONSUPPORT_AVCALL = 6;

    /**
     * 不支持会议功能
     */
    public static final int RK_NONSUPPORT_MEETING = 7;

    /**
     * 当前有正在进行的音视频通话
     */
    public static final int RK_EXIST_AV_CALLING = 8;

    /**
     * 当前有正在进行的会议
     */
    public static final int RK_EXIST_MEETINGING = 9;

    /**
     * 当前有正在进行的业务操作
     */
    public static final int RK_BEING_EXECUTION = 10;

}
