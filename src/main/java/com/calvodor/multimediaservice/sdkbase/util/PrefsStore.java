/*
 * Thin typed wrapper over one private SharedPreferences file of the SDK's current context.
 * getInstance builds a fresh wrapper on each call, so it follows a context change, and it needs
 * the SDK to have a context already. Writes use apply, so readers see them at once and they reach
 * disk later.
 */
package com.calvodor.multimediaservice.sdkbase.util;

import android.content.Context;
import android.content.SharedPreferences;

import com.calvodor.multimediaservice.sdkbase.RKServiceBase;

/**
 * SDK 的本地配置，保存在 SDK 上下文的一个 SharedPreferences 文件中
 */
public final class PrefsStore {

    private static final String PREFS_NAME = "rkcloud_sdkbase";

    private final SharedPreferences prefs;

    private PrefsStore(SharedPreferences prefs) {
        this.prefs = prefs;
    }

    /**
     * SDK 当前上下文（初始化或 registerPush 时设置）的配置
     */
    public static PrefsStore getInstance() {
        Context context = RKServiceBase.getInstance().getContext();
        return new PrefsStore(context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE));
    }

    public String get(String key, String defValue) {
        return prefs.getString(key, defValue);
    }

    public long get(String key, long defValue) {
        return prefs.getLong(key, defValue);
    }

    /**
     * Returns 0 when the key is missing; like every getter here, it expects the value to have been
     * stored with the matching type.
     */
    public int getInt(String key) {
        return prefs.getInt(key, 0);
    }

    public long getLong(String key, long defValue) {
        return prefs.getLong(key, defValue);
    }

    public void put(String key, String value) {
        prefs.edit().putString(key, value).apply();
    }

    public void put(String key, int value) {
        prefs.edit().putInt(key, value).apply();
    }

    public void put(String key, long value) {
        prefs.edit().putLong(key, value).apply();
    }

    public void putLong(String key, long value) {
        put(key, value);
    }

    public void clear() {
        prefs.edit().clear().apply();
    }
}
