/*
 * Checks that the SDK's log output follows its debug mode, and that a remote log broadcast is
 * written at the level and under the tag it carries.
 */
package com.calvodor.multimediaservice.sdkbase;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.util.Log;

import java.util.List;

import org.junit.After;
import org.junit.Test;
import org.robolectric.shadows.ShadowLog;

public class LogTest extends SdkTestBase {

    /**
     * Debug mode belongs to the shared SDK instance, so it is switched off after each test to keep
     * it from leaking into the next.
     */
    @After
    public void debugOff() {
        sdk.setDebugMode(false);
    }

    @Test
    public void debugModeSwitchesTheLog() throws Exception {
        sdk.setDebugMode(true);
        // Empty name and password fail with code 3, which is enough to produce the impl's log
        // lines.
        sdk.initServicesWithEnterpriseID(context, "", "", initCallBack);
        assertTrue(sdk.getDebugMode());
        assertTrue(ShadowLog.getLogsForTag("MultimediaServiceImpl").size() > 0);

        ShadowLog.clear();
        sdk.setDebugMode(false);
        sdk.initServicesWithEnterpriseID(context, "", "", initCallBack);
        assertEquals(2, events.size()); // both calls ran: fail 3
        assertEquals(0, ShadowLog.getLogsForTag("MultimediaServiceImpl").size());
    }

    /** The SDK registers its log receiver once a process; here, once a JVM: keep the only init that registers it in this class. */
    @Test
    public void remoteLogBroadcastIsLogged() throws Exception {
        loginAgent("alice", "alice-pass");
        sdk.setDebugMode(true);
        context.sendBroadcast(new Intent("action_remote_log").putExtra("remote_log_key_level", Log.WARN)
                .putExtra("remote_log_key_tag", "remote").putExtra("remote_log_key_content", "from afar"));
        // The receiver runs on the main looper, so the looper is idled before the log is read.
        shadowOf(Looper.getMainLooper()).idle();
        List<ShadowLog.LogItem> logs = ShadowLog.getLogsForTag("remote");
        assertEquals(1, logs.size());
        assertEquals(Log.WARN, logs.get(0).type);
        assertEquals("from afar", logs.get(0).msg);
    }
}
