package com.calvodor.android.http;

/**
 * 客户端自身给出的响应码
 */
public interface RKServiceBaseApiResponseCode {

    /** 成功 */
    int OK = 0;

    /** 无法读取服务器的应答 */
    int UNREADABLE_RESPONSE = 1;

    /** 无法连接服务器或读取应答 */
    int NETWORK_ERROR = 2;
}
