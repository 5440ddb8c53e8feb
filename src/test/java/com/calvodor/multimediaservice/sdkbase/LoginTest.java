/*
 * Exercises login against SdkTestBase's test server: agent and customer login, what is saved to
 * and cleared from PrefsStore, and relogin from a saved session that succeeds offline and then
 * learns from the server. It also covers fatal outcomes, root-host validation and the profile
 * getters. Each test reads outcomes in arrival order from the shared events queue through next,
 * expectSuccess and poll, so the order of the asserts is the order in which the SDK reports.
 */
package com.calvodor.multimediaservice.sdkbase;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import com.calvodor.android.lps.ConnectState;
import com.calvodor.multimediaservice.sdkbase.util.PrefsStore;

import org.apache.http.HttpHost;
import org.json.JSONObject;
import org.junit.Test;

public class LoginTest extends SdkTestBase {

    @Test
    public void agentLoginSavesProfileConnectsAndFetches() throws Exception {
        sdk.initServicesWithEnterpriseID(context, "alice", "", initCallBack);
        // An empty password fails with code 3 and a null message; a wrong one fails with the
        // server's 4001.
        assertEquals("fail 3 null", next());
        sdk.initServicesWithEnterpriseID(context, "alice", "wrong", initCallBack);
        assertTrue(next().startsWith("fail 4001 "));

        JSONObject profile = loginAgent("alice", "alice-pass");
        PrefsStore prefs = PrefsStore.getInstance();
        assertEquals(profile.getString("ss"), prefs.get("key_user_session", null));
        assertEquals(profile.getString("uid"), prefs.get("key_user_uid", null));
        assertEquals(profile.getString("api"), prefs.get("key_api_host", null));
        assertEquals(profile.getString("lps"), prefs.get("key_user_lps", null));
        assertEquals(profile.getString("fdfs"), prefs.get("key.fdfs.host", null));
        // The media size limit is read with the long getter, so it must have been saved as a long.
        assertEquals(5242880L, prefs.get("key_mediafile_size_max", 0L));
        awaitConnected();

        // unInit clears the saved serial: the next login's first fetch brings the message again
        sdk.addMessageCallBack(5, collector("fetched"));
        // Result code 0 means the server accepted the send.
        assertEquals(0, sdk.execute(sendRequest(profile.getString("uid"), 5, "waiting")).getResultCode());
        assertEquals("fetched waiting", next());
        // The saved serial becomes 1 after the first fetched message, and unInit only runs once it
        // is written.
        waitFor("serial saved", () -> PrefsStore.getInstance().getLong("key_max_message_id", 0) == 1);
        settle();
        sdk.unInit();
        loginAgent("alice", "alice-pass");
        assertEquals("fetched waiting", next());
    }

    /** As after a restart of the app: the last login's settings are saved, the SDK is not initialised. */
    private void savedLogin(JSONObject profile, String session, String lps) {
        PrefsStore prefs = PrefsStore.getInstance();
        prefs.put("key_user_session", session);
        prefs.put("key_user_name", "alice");
        prefs.put("key_user_uid", profile.optString("uid"));
        prefs.put("key_api_host", profile.optString("api"));
        prefs.put("key_user_lps", lps);
        // optLong gives a long, so this goes through put(String, long), the type the SDK reads
        // this key back as.
        prefs.put("key_mediafile_size_max", profile.optLong("mmsmax"));
        prefs.put("key.last.getprofile.sucess.json", profile.toString());
    }

    @Test
    public void reloginFromSavedSessionIsOfflineThenUpdated() throws Exception {
        JSONObject profile = loginAgent("alice", "alice-pass");
        sdk.unInit();
        // the LPS saved last time is gone: only the profile update reaches the server's LPS
        savedLogin(profile, profile.getString("ss"), HOST + ":1");

        sdk.initServicesWithEnterpriseID(context, "alice", "alice-pass", initCallBack);
        // poll does not wait, so the success built from the saved profile must already be queued
        // when init returns.
        assertEquals("success " + profile, events.poll());
        assertTrue(sdk.isSDKInitSuccess());
        assertEquals(5242880L, sdk.getMediaMmsMaxSize());
        awaitConnected();
        // The server's LPS address, learned from the profile update, has replaced the unreachable
        // saved one.
        assertEquals(profile.getString("lps"), PrefsStore.getInstance().get("key_user_lps", null));
    }

    @Test
    public void refusedSavedLoginIsFatal() throws Exception {
        JSONObject profile = loginAgent("alice", "alice-pass");
        sdk.unInit();
        savedLogin(profile, profile.getString("ss"), profile.getString("lps"));
        sdk.initServicesWithEnterpriseID(context, "alice", "changed-password", initCallBack);
        // Init first succeeds from the saved profile; the server's refusal then arrives as fatal
        // code 1.
        expectSuccess();
        assertEquals("fatal 1", next()); // 4001
        awaitSignedOut();

        // Cleared so that the second half reads only its own events.
        events.clear();
        savedLogin(profile, "stale-session", profile.getString("lps"));
        sdk.initServicesWithEnterpriseID(context, "alice", "alice-pass", initCallBack);
        expectSuccess();
        assertEquals("fatal 1", next()); // 1011
        awaitSignedOut();
    }

    @Test
    public void customerLogin() throws Exception {
        sdk.initCustomerWithEnterpriseKey(context, "no-such-key", true, null, initCallBack);
        // An unknown enterprise key fails with 1007.
        assertTrue(next().startsWith("fail 1007 "));

        sdk.initCustomerWithEnterpriseKey(context, "demo-key", true, null, initCallBack);
        String guest = expectSuccess().getString("uid");
        awaitConnected();
        settle();
        sdk.unInit();
        // the uid kept by unInit brings back the same guest
        sdk.initCustomerWithEnterpriseKey(context, "demo-key", true, null, initCallBack);
        assertEquals(guest, expectSuccess().getString("uid"));
        settle();
        sdk.unInit();

        // With false and a name, a different uid results and the name is kept lower-cased.
        sdk.initCustomerWithEnterpriseKey(context, "demo-key", false, "Carol", initCallBack);
        assertNotEquals(guest, expectSuccess().getString("uid"));
        assertEquals("carol", sdk.getUserName());
    }

    @Test
    public void customRootHostTakesOnlyValidValues() throws Exception {
        // An empty host and a port of 0 are both ignored, so login still reaches the test server
        // and the API host is the one that server reports.
        sdk.setRootHost("", 80);
        sdk.setRootHost(HOST, 0);
        loginAgent("alice", "alice-pass");
        assertEquals(new HttpHost(HOST, stub.httpPort()), sdk.getAPIHost());
    }

    @Test
    public void initWhileLoggedInReplaysTheProfileOnlyForTheSameAgent() throws Exception {
        // Surrounding spaces and upper case in the name do not matter: the stored user name is
        // trimmed and lower-cased.
        JSONObject alice = loginAgent(" Alice ", "alice-pass");
        awaitConnected();
        // For the same agent while logged in, the profile is replayed at once, as poll shows; a
        // different agent then logs in afresh.
        sdk.initServicesWithEnterpriseID(context, "alice", "alice-pass", initCallBack);
        assertEquals("success " + alice, events.poll());
        settle();
        JSONObject bob = loginAgent("bob", "bob-pass");
        assertNotEquals(alice.getString("uid"), bob.getString("uid"));
        assertEquals("bob", sdk.getUserName());
    }

    @Test
    public void loginAnswerLackingAFieldFailsAndTheNextInitLogsInAfresh() throws Exception {
        answer = "{\"ret\":0,\"ss\":\"s1\",\"uid\":\"u9\",\"api\":\"" + HOST + ":1\",\"lps\":\"" + HOST + ":1\"}"; // no fdfs
        release.countDown();
        sdk.setRootHost(HOST, startSlowServer().getPort());
        sdk.initServicesWithEnterpriseID(context, "alice", "alice-pass", initCallBack);
        // A reply with ret 0 but no fdfs fails the init with code 1.
        assertTrue(next().startsWith("fail 1 "));
        // Back to the usual server: the next init must log in from scratch rather than reuse
        // anything the failed one got.
        sdk.setRootHost(HOST, stub.httpPort());
        loginAgent("alice", "alice-pass");
    }

    @Test
    public void bannedAgentIsFatal() throws Exception {
        sdk.initServicesWithEnterpriseID(context, "mallory", "mallory-pass", initCallBack);
        // The fatal callback comes before the failed init callback, and the SDK is left
        // uninitialised.
        assertEquals("fatal 2", next());
        assertTrue(next().startsWith("fail 1999 "));
        assertFalse(sdk.isSDKInitSuccess());
    }

    @Test
    public void profileValuesOfTheLastLogin() throws Exception {
        JSONObject profile = loginAgent(" Alice ", "alice-pass");
        assertTrue(sdk.isSDKInitSuccess());
        assertEquals("alice", sdk.getUserName());
        assertEquals(profile.getString("uid"), sdk.getUid());
        assertEquals(new HttpHost(HOST, stub.httpPort()), sdk.getAPIHost());
        assertEquals(profile.getString("fdfs"), sdk.getFileServerHost());
        assertEquals(5242880L, sdk.getMediaMmsMaxSize());
        assertEquals(60, sdk.getAudioMmsMaxDuration());
        // getContext returns the very context given to init.
        assertSame(context, sdk.getContext());
    }

    @Test
    public void unInitSignsOutAndKeepsOnlyUidAndRegisterIds() throws Exception {
        JSONObject profile = loginAgent("alice", "alice-pass");
        awaitConnected();
        PrefsStore prefs = PrefsStore.getInstance();
        prefs.put("key_last_xiaomi_registerid", "last-id");
        prefs.put("key_new_xiaomi_registerid", "new-id");

        // The LPS state must read DISCONNECTED as soon as unInit returns, with no waiting, which
        // LPS.unInit provides by setting it under its lock.
        sdk.unInit();
        assertFalse(sdk.isSDKInitSuccess());
        assertEquals(ConnectState.DISCONNECTED, sdk.getCurrentLPSConnectionState());
        assertNull(prefs.get("key_user_session", null));
        assertNull(prefs.get("key_api_host", null));
        assertEquals(profile.getString("uid"), prefs.get("key_user_uid", null));
        assertEquals("last-id", prefs.get("key_last_xiaomi_registerid", null));
        assertEquals("new-id", prefs.get("key_new_xiaomi_registerid", null));
    }
}
