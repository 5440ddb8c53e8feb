package com.calvodor.multimediaservice.sdkbase.http;

/**
 * 网络请求及其结果的类型
 */
public interface HttpResultType {

    /** 开发者（customer）登录 */
    int CUSTOMER_LOGIN = 1;

    /** 代理（agent）登录 */
    int AGENT_LOGIN = 2;

    /** 带 session 的 profile 更新 */
    int PROFILE_UPDATE = 3;

    /** 获取消息 */
    int GET_MESSAGE = 4;
}
