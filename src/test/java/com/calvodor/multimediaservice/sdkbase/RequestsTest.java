package com.calvodor.multimediaservice.sdkbase;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.calvodor.android.http.HttpUtil;
import com.calvodor.android.http.Progress;
import com.calvodor.android.http.Request;
import com.calvodor.android.http.Result;
import com.calvodor.android.http.listener.HttpCallback;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;

import org.apache.http.HttpHost;
import org.junit.Test;

public class RequestsTest extends SdkTestBase {

    private final HttpCallback callback = new HttpCallback() {
        @Override
        public void onThreadResponse(Result result) {
            events.add("result " + result.getResultCode());
        }

        @Override
        public void onThreadProgress(Progress progress) {
        }
    };

    private void signInElsewhere() {
        Request elsewhere = new Request(0, sdk.getAPIHost(), "/mcs/agentGetProfile.do");
        elsewhere.params.put("agentacct", "alice");
        elsewhere.params.put("pwd", "alice-pass");
        assertEquals(0, HttpUtil.processRequest(elsewhere).getResultCode());
    }

    @Test
    public void asyncRequestCancelAndFatalCode() throws Exception {
        String uid = loginAgent("alice", "alice-pass").getString("uid");
        Request send = sendRequest(uid, 9, "async");
        send.mHttpCallback = callback;
        sdk.doRequest(send);
        assertEquals("result 0", next()); // the stand-in needs the session sent as ss

        Request unanswered = new Request(0, startSlowServer(), "/slow");
        unanswered.mHttpCallback = callback;
        String id = sdk.doRequest(unanswered);
        waitFor("the request at the server", () -> arrived.get() == 1);
        assertTrue(sdk.cancelRequest(id));
        release.countDown();
        assertNull(events.poll(500, TimeUnit.MILLISECONDS));

        Request refused = sendRequest(uid, 9, "refused");
        refused.mHttpCallback = callback;
        signInElsewhere();
        sdk.doRequest(refused);
        assertEquals("fatal 1", next());
        assertEquals("result 1011", next());
    }

    @Test
    public void requestStatusFollowsTheRequest() throws Exception {
        String uid = loginAgent("alice", "alice-pass").getString("uid");
        HttpHost slowHost = startSlowServer();
        List<String> ids = new ArrayList<String>();
        for (int i = 0; i < 11; i++) { // one more than the ten request threads
            ids.add(sdk.doRequest(new Request(0, slowHost, "/slow")));
        }
        waitFor("ten requests at the server", () -> arrived.get() == 10);
        assertEquals(HttpStatus.STATE_RUNNING, sdk.queryRequestStatus(ids.get(0)).getState());
        String queued = ids.get(10);
        assertEquals(HttpStatus.STATE_PENDING, sdk.queryRequestStatus(queued).getState());
        assertTrue(sdk.cancelRequest(queued));
        assertEquals(HttpStatus.STATE_NOT_EXIST, sdk.queryRequestStatus(queued).getState());

        release.countDown();
        waitFor("finished", () -> sdk.queryRequestStatus(ids.get(0)).getState() == HttpStatus.STATE_FINISHED);
        assertEquals(HttpStatus.RESULT_SUCESS, sdk.queryRequestStatus(ids.get(0)).getResult());
        String failing = sdk.doRequest(sendRequest("no-such-user", 1, "x"));
        waitFor("failed", () -> sdk.queryRequestStatus(failing).getState() == HttpStatus.STATE_FINISHED);
        assertEquals(HttpStatus.RESULT_FAILED, sdk.queryRequestStatus(failing).getResult());
        assertEquals(HttpStatus.STATE_NOT_EXIST, sdk.queryRequestStatus("no-such-id").getState());
        assertEquals(10, arrived.get());
    }

    @Test
    public void syncRequestAndFatalCode() throws Exception {
        String uid = loginAgent("alice", "alice-pass").getString("uid");
        assertEquals(0, sdk.execute(sendRequest(uid, 9, "sync")).getResultCode());

        Request refused = sendRequest(uid, 9, "refused");
        signInElsewhere();
        assertEquals(1011, sdk.execute(refused).getResultCode());
        assertEquals("fatal 1", next());
        assertFalse(sdk.isSDKInitSuccess());
    }
}
