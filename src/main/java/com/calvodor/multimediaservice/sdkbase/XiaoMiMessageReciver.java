/*
 * Receives callbacks from the push SDK and turns two of them into SDK actions. A delivered push
 * message triggers a server message fetch through ApiRequester.getMessage, and a successful
 * registration hands the registration id to MultimediaServiceImpl.updateRegisterId. The other
 * callbacks only log their message, all at error level.
 */
package com.calvodor.multimediaservice.sdkbase;

import android.content.Context;

import com.calvodor.multimediaservice.sdkbase.http.ApiRequester;
import com.calvodor.multimediaservice.sdkbase.impl.MultimediaServiceImpl;
import com.calvodor.multimediaservice.sdkbase.util.RKCloudLog;
import com.xiaomi.mipush.sdk.MiPushCommandMessage;
import com.xiaomi.mipush.sdk.MiPushMessage;
import com.xiaomi.mipush.sdk.PushMessageReceiver;

import java.util.List;

public class XiaoMiMessageReciver extends PushMessageReceiver {

    private String tag = getClass().getSimpleName();

    public void onReceivePassThroughMessage(Context context, MiPushMessage message) {
        RKCloudLog.e(tag, "onReceivePassThroughMessage is called. " + message.toString());
    }

    public void onReceiveMessage(Context context, MiPushMessage message) {
        RKCloudLog.e(tag, "onReceiveMessage is called. " + message.toString());
        // The push payload itself is not used here. It only signals that messages may be waiting,
        // and getMessage pulls them from the server, starting after the highest serial already
        // saved.
        ApiRequester.getInstance().getMessage();
    }

    public void onNotificationMessageClicked(Context context, MiPushMessage message) {
        RKCloudLog.e(tag, "onNotificationMessageClicked is called. " + message.toString());
    }

    public void onNotificationMessageArrived(Context context, MiPushMessage message) {
        RKCloudLog.e(tag, "onNotificationMessageArrived is called. " + message.toString());
    }

    public void onCommandResult(Context context, MiPushCommandMessage message) {
        RKCloudLog.e(tag, "onCommandResult is called. " + message.toString());
        String command = message.getCommand();
        List<String> arguments = message.getCommandArguments();
        // The first command argument carries the registration id. It is null when the argument
        // list is missing or empty, and is then logged as null.
        String cmdArg1 = (arguments != null && arguments.size() > 0) ? arguments.get(0) : null;
        if ("register".equals(command)) {
            if (message.getResultCode() == 0) {
                RKCloudLog.e(tag, "registerId : " + cmdArg1);
            }
        }
    }

    public void onReceiveRegisterResult(Context context, MiPushCommandMessage message) {
        RKCloudLog.e(tag, "onReceiveRegisterResult is called. " + message.toString());
        String command = message.getCommand();
        List<String> arguments = message.getCommandArguments();
        String cmdArg1 = (arguments != null && arguments.size() > 0) ? arguments.get(0) : null;
        if ("register".equals(command)) {
            if (message.getResultCode() == 0) {
                String registerId = cmdArg1;
                RKCloudLog.e(tag, registerId);
                // Only a register command with result code 0 reaches this call, so
                // updateRegisterId is never called after a failed registration; registerId can
                // still be null if the message carried no arguments.
                MultimediaServiceImpl.getInstance().updateRegisterId(registerId);
            }
        }
    }
}
