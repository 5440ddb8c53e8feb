/*
 * Forwards to android.util.Log at the given level and reads the SDK's debug flag on every call, so
 * switching the flag takes effect at once.
 */
package com.calvodor.multimediaservice.sdkbase.util;

import android.util.Log;

import com.calvodor.multimediaservice.sdkbase.RKServiceBase;

/**
 * SDK 日志，仅在 SDK 的调试模式（RKServiceBase.setDebugMode）打开时输出
 */
public final class RKCloudLog {

    private RKCloudLog() {
    }

    public static void d(String tag, String msg) {
        log(Log.DEBUG, tag, msg);
    }

    public static void i(String tag, String msg) {
        log(Log.INFO, tag, msg);
    }

    public static void w(String tag, String msg) {
        log(Log.WARN, tag, msg);
    }

    public static void e(String tag, String msg) {
        log(Log.ERROR, tag, msg);
    }

    public static void log(int level, String tag, String msg) {
        if (RKServiceBase.getInstance().getDebugMode()) {
            // String.valueOf turns a null message into the text null instead of passing null on.
            Log.println(level, tag, String.valueOf(msg));
        }
    }
}
