package com.calvodor.multimediaservice.sdkbase;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import com.calvodor.multimediaservice.sdkbase.util.PrefsStore;

import java.util.Arrays;
import java.util.HashSet;
import java.util.concurrent.TimeUnit;

import org.junit.Test;

public class MessagesTest extends SdkTestBase {

    @Test
    public void messagesReachTheCallbacksOfTheirTypeOnce() throws Exception {
        String uid = loginAgent("alice", "alice-pass").getString("uid");
        awaitConnected();
        sdk.addMessageCallBack(1, collector("first"));
        sdk.addMessageCallBack(2, collector("second"));
        RKServiceBase.MessageCallBack removed = collector("removed");
        sdk.addMessageCallBack(1, removed);
        sdk.removeMessageCallBack(1, removed);

        sdk.execute(sendRequest(uid, 1, "a"));
        sdk.execute(sendRequest(uid, 2, "b"));
        assertEquals(new HashSet<String>(Arrays.asList("first a", "second b")), new HashSet<String>(Arrays.asList(next(), next())));

        String serial = sdk.execute(sendRequest(uid, 1, "c")).getJsonResult().getString("sl");
        assertEquals("first c", next());
        assertNull(events.poll(500, TimeUnit.MILLISECONDS));
        assertEquals(Long.parseLong(serial), PrefsStore.getInstance().getLong("key_max_message_id", 0));
    }
}
