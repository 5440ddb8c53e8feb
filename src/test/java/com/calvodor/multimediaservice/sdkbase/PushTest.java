package com.calvodor.multimediaservice.sdkbase;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;

import com.calvodor.multimediaservice.sdkbase.util.PrefsStore;
import com.xiaomi.mipush.sdk.MiPushMessage;
import com.xiaomi.mipush.sdk.PushMessageReceiver;

import java.util.concurrent.TimeUnit;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowBuild;

public class PushTest extends SdkTestBase {

    @Test
    public void xiaomiRegisterIdReachesTheServer() throws Exception {
        loginAgent("alice", "alice-pass");
        sdk.initXiaoMiPushAppIdAndAppKey("app-id", "app-key");
        sdk.registerPush(context);
        shadowOf(Looper.getMainLooper()).idle();
        PrefsStore prefs = PrefsStore.getInstance();
        assertNull(prefs.get("key_new_xiaomi_registerid", null)); // not a xiaomi device

        ShadowBuild.setManufacturer("Xiaomi");
        sdk.registerPush(context);
        shadowOf(Looper.getMainLooper()).idle();
        String registerId = prefs.get("key_new_xiaomi_registerid", null);
        assertNotNull(registerId);
        waitFor("the register id kept", () -> registerId.equals(stub.registerIdOf("alice"))
                && registerId.equals(prefs.get("key_last_xiaomi_registerid", null)));
    }

    /** A message waits at the server while the LPS is stopped, so only the push can bring it. */
    private void messageWaitingWithoutLps() throws Exception {
        String uid = loginAgent("alice", "alice-pass").getString("uid");
        awaitConnected();
        awaitFetchesEnded();
        sdk.stopLPS();
        sdk.addMessageCallBack(4, collector("pushed"));
        sdk.execute(sendRequest(uid, 4, "waiting"));
        assertNull(events.poll(300, TimeUnit.MILLISECONDS));
    }

    @Test
    public void xiaomiPushMessageFetches() throws Exception {
        messageWaitingWithoutLps();
        context.sendBroadcast(PushMessageReceiver.event(context, PushMessageReceiver.KIND_MESSAGE, new MiPushMessage("new")));
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("pushed waiting", next());
    }

    @Test
    public void notificationClickFetches() throws Exception {
        messageWaitingWithoutLps();
        Robolectric.buildActivity(XiaoPushActivity.class, new Intent(context, XiaoPushActivity.class)
                .putExtra("key_message", new MiPushMessage("clicked"))).create();
        assertEquals("pushed waiting", next());
    }
}
