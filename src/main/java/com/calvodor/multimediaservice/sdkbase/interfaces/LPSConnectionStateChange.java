/*
 * Called with the new LPS connection state when it changes.
 */
package com.calvodor.multimediaservice.sdkbase.interfaces;

import com.calvodor.android.lps.ConnectState;

/**
 * LPS 连接状态变化回调
 */
public interface LPSConnectionStateChange {

    void onConnectionChange(ConnectState state);
}
