package com.calvodor.android.lps;

/**
 * LPS 事件监听，在连接线程中调用
 */
public interface NPSMessageListener {

    /** 服务器推送了一行消息通知 */
    void onReciveMessage(String lpsAddress, String message);

    /** 连接状态变化 */
    void onConnectionChange(String lpsAddress, ConnectState state);

    /** 服务器接受（true）或拒绝（false）了 uid 与 session */
    void onReciveAuthResult(String lpsAddress, boolean result);
}
