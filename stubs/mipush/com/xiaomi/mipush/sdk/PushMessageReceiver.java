/*
 * Stand-in for the Xiaomi push client SDK (com.xiaomi.mipush.sdk), which no registry here serves:
 * the app's receiver of push events. Every event is a broadcast with action ACTION to the app's own
 * package, its kind in EXTRA_KIND and its MiPushMessage or MiPushCommandMessage in EXTRA_MESSAGE.
 */
package com.xiaomi.mipush.sdk;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import java.io.Serializable;

public abstract class PushMessageReceiver extends BroadcastReceiver {

    public static final String ACTION = "com.xiaomi.mipush.sdk.ACTION_PUSH";
    public static final String EXTRA_KIND = "kind";
    public static final String EXTRA_MESSAGE = "message";

    public static final String KIND_PASS_THROUGH = "pass_through";
    public static final String KIND_MESSAGE = "message";
    public static final String KIND_CLICKED = "clicked";
    public static final String KIND_ARRIVED = "arrived";
    public static final String KIND_COMMAND = "command";
    public static final String KIND_REGISTER = "register";

    /**
     * The broadcast that hands an event of the given kind to the app's receiver.
     */
    public static Intent event(Context context, String kind, Serializable message) {
        return new Intent(ACTION).setPackage(context.getPackageName())
                .putExtra(EXTRA_KIND, kind).putExtra(EXTRA_MESSAGE, message);
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        if (!ACTION.equals(intent.getAction())) {
            return;
        }
        String kind = intent.getStringExtra(EXTRA_KIND);
        Serializable message = intent.getSerializableExtra(EXTRA_MESSAGE);
        if (KIND_PASS_THROUGH.equals(kind)) {
            onReceivePassThroughMessage(context, (MiPushMessage) message);
        } else if (KIND_MESSAGE.equals(kind)) {
            onReceiveMessage(context, (MiPushMessage) message);
        } else if (KIND_CLICKED.equals(kind)) {
            onNotificationMessageClicked(context, (MiPushMessage) message);
        } else if (KIND_ARRIVED.equals(kind)) {
            onNotificationMessageArrived(context, (MiPushMessage) message);
        } else if (KIND_COMMAND.equals(kind)) {
            onCommandResult(context, (MiPushCommandMessage) message);
        } else if (KIND_REGISTER.equals(kind)) {
            onReceiveRegisterResult(context, (MiPushCommandMessage) message);
        }
    }

    public void onReceivePassThroughMessage(Context context, MiPushMessage message) {
    }

    public void onReceiveMessage(Context context, MiPushMessage message) {
    }

    public void onNotificationMessageClicked(Context context, MiPushMessage message) {
    }

    public void onNotificationMessageArrived(Context context, MiPushMessage message) {
    }

    public void onCommandResult(Context context, MiPushCommandMessage message) {
    }

    public void onReceiveRegisterResult(Context context, MiPushCommandMessage message) {
    }
}
