package com.calvodor.multimediaservice.sdkbase;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.calvodor.android.http.HttpUtil;
import com.calvodor.android.http.Request;
import com.calvodor.android.lps.ConnectState;
import com.calvodor.multimediaservice.sdkbase.interfaces.LPSConnectionStateChange;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.junit.Test;

public class LpsTest extends SdkTestBase {

    @Test
    public void pushConnectionDeliversAndFollowsStopAndStart() throws Exception {
        List<ConnectState> states = new CopyOnWriteArrayList<ConnectState>();
        LPSConnectionStateChange listener = states::add;
        sdk.addLPSConnectionStateChange(listener);
        String uid = loginAgent("alice", "alice-pass").getString("uid");
        awaitConnected();
        awaitFetchesEnded();
        assertTrue(states.contains(ConnectState.CONNECTED));

        sdk.addMessageCallBack(3, collector("pushed"));
        sdk.execute(sendRequest(uid, 3, "hello"));
        assertEquals("pushed hello", next());

        sdk.stopLPS();
        assertEquals(ConnectState.DISCONNECTED, sdk.getCurrentLPSConnectionState());
        assertEquals(ConnectState.DISCONNECTED, states.get(states.size() - 1));
        assertEquals(0, sdk.startLPS());
        awaitConnected();

        sdk.removeLPSConnectionStateChange(listener);
        states.clear();
        sdk.stopLPS();
        assertTrue(states.isEmpty());
        sdk.unInit();
        assertEquals(-1, sdk.startLPS());
    }

    @Test
    public void refusedSessionSignsOut() throws Exception {
        loginAgent("alice", "alice-pass");
        awaitConnected();
        // the account logs in elsewhere, so the server drops this session
        Request elsewhere = new Request(0, sdk.getAPIHost(), "/mcs/agentGetProfile.do");
        elsewhere.params.put("agentacct", "alice");
        elsewhere.params.put("pwd", "alice-pass");
        assertEquals(0, HttpUtil.processRequest(elsewhere).getResultCode());

        sdk.stopLPS();
        sdk.startLPS();
        assertEquals("fatal 1", next());
        awaitSignedOut();
    }
}
