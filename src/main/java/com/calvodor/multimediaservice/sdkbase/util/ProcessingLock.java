/*
 * Shares one reference-counted partial wake lock per SDK context; getInstance rebuilds it when the
 * context object changes and returns null before there is a context.
 */
package com.calvodor.multimediaservice.sdkbase.util;

import android.content.Context;
import android.os.PowerManager;

import com.calvodor.multimediaservice.sdkbase.RKServiceBase;

/**
 * 获取与分发消息期间保持设备唤醒：SDK 上下文的一个计数的 partial wake lock
 */
public final class ProcessingLock {

    private static ProcessingLock instance;

    private final Context context;
    private final PowerManager.WakeLock wakeLock;

    private ProcessingLock(Context context) {
        this.context = context;
        PowerManager powerManager = (PowerManager) context.getSystemService(Context.POWER_SERVICE);
        wakeLock = powerManager.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, "sdkbase:processing");
        // Reference counted: the device stays awake until every acquire is matched by a release on
        // this same object. A caller should therefore keep the instance it acquired on, rather
        // than fetch a new one to release.
        wakeLock.setReferenceCounted(true);
    }

    /**
     * SDK 尚无上下文时为 null
     */
    public static synchronized ProcessingLock getInstance() {
        Context context = RKServiceBase.getInstance().getContext();
        if (context == null) {
            return null;
        }
        if (instance == null || instance.context != context) {
            instance = new ProcessingLock(context);
        }
        return instance;
    }

    public void acquire() {
        wakeLock.acquire();
    }

    public void release() {
        wakeLock.release();
    }
}
