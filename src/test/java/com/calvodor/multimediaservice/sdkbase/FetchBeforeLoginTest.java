/*
 * Checks that a message fetch triggered by a push click before any login, which fails for lack of
 * an API host, does not stop fetches after the login.
 */
package com.calvodor.multimediaservice.sdkbase;

import static org.junit.Assert.assertEquals;

import android.content.Intent;

import com.xiaomi.mipush.sdk.MiPushMessage;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowLog;

/** In a JVM of its own (surefire forks one per class): the API host is not known before the first login. */
public class FetchBeforeLoginTest extends SdkTestBase {

    @Test
    public void fetchBeforeLoginDoesNotStopLaterFetches() throws Exception {
        // Debug mode is needed here because the poller's host is null line is only logged while it
        // is on.
        sdk.setDebugMode(true);
        sdk.registerPush(context); // not a xiaomi device: this only gives the SDK its context
        Robolectric.buildActivity(XiaoPushActivity.class, new Intent(context, XiaoPushActivity.class)
                .putExtra("key_message", new MiPushMessage("clicked before login"))).create();
        waitFor("the fetch without host", () -> ShadowLog.getLogsForTag("MessagePoller").stream()
                .anyMatch(log -> log.msg.contains("host is null")));
        sdk.setDebugMode(false);

        String uid = loginAgent("alice", "alice-pass").getString("uid");
        // Type 2 content sent after login must come back through this callback.
        sdk.addMessageCallBack(2, collector("after"));
        sdk.execute(sendRequest(uid, 2, "login"));
        assertEquals("after login", next());
    }
}
