/*
 * Reports the app's package name, plus the running device's OS name, OS release, maker and model,
 * read from Context and android.os.Build.
 */
package com.calvodor.multimediaservice.sdkbase.util;

import android.content.Context;
import android.os.Build;

/**
 * 机型信息
 */
public final class DeviceInfo {

    private DeviceInfo() {
    }

    public static String getPackageName(Context context) {
        return context.getPackageName();
    }

    public static String getOsName() {
        return "Android";
    }

    public static String getOsVersion() {
        return Build.VERSION.RELEASE;
    }

    public static String getManufacturer() {
        return Build.MANUFACTURER;
    }

    public static String getDeviceModel() {
        return Build.MODEL;
    }
}
