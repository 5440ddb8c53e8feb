package com.calvodor.android.lps;

/**
 * LPS 连接状态
 */
public enum ConnectState {
    /** 未连接（未启动、已关闭或连接断开） */
    DISCONNECTED,
    /** 正在连接并认证 */
    CONNECTING,
    /** 已连接且认证通过 */
    CONNECTED
}
