/*
 * Stand-in for the Xiaomi push client SDK (com.xiaomi.mipush.sdk), which no registry here serves
 * and whose push servers can't be had: registering makes a register id here and hands the result
 * of the "register" command to the app's PushMessageReceiver as a broadcast to its own package.
 */
package com.xiaomi.mipush.sdk;

import android.content.Context;

import java.util.Collections;
import java.util.UUID;

public final class MiPushClient {

    public static final String COMMAND_REGISTER = "register";

    private MiPushClient() {
    }

    public static void registerPush(Context context, String appId, String appKey) {
        String registerId = UUID.randomUUID().toString();
        MiPushCommandMessage result = new MiPushCommandMessage(COMMAND_REGISTER, 0, Collections.singletonList(registerId));
        context.sendBroadcast(PushMessageReceiver.event(context, PushMessageReceiver.KIND_REGISTER, result));
    }
}
