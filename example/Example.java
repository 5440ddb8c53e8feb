/*
 * Logs an agent in, posts two messages of type TYPE to the agent's own uid through the SDK's HTTP
 * path, and prints them as the message callback receives them. Callbacks are registered before
 * login so that nothing pushed early is missed. A queue and a latch carry the login outcome and
 * the arrivals from callback threads back to the test thread, and unInit ends the run.
 */
import com.calvodor.android.http.Progress;
import com.calvodor.android.http.Request;
import com.calvodor.android.http.Result;
import com.calvodor.android.http.listener.HttpCallback;
import com.calvodor.multimediaservice.sdkbase.RKServiceBase;
import com.calvodor.multimediaservice.sdkbase.interfaces.InitCallBack;

import java.util.concurrent.BlockingQueue;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * The app's part, against the stand-in server that the README starts (Robolectric stands in for
 * Android): log in as an agent, send the user two messages of one type and print them as they come.
 * Run with: mvn -B -ntp test -Dtest=Example -Dstub.host=... -Dstub.port=...
 */
@RunWith(RobolectricTestRunner.class)
public class Example {

    /**
     * One value serves as the message callback type, the ptype form field and the Request type, so
     * the sent messages land in the callback registered for it.
     */
    private static final int TYPE = 1;

    @Test
    public void run() throws Exception {
        RKServiceBase sdk = RKServiceBase.getInstance();
        // Both properties are required: a missing port makes Integer.parseInt throw
        // NumberFormatException before anything starts.
        sdk.setRootHost(System.getProperty("stub.host"), Integer.parseInt(System.getProperty("stub.port")));
        sdk.setDebugMode(true);
        sdk.addRKCloudFatalExceptionCallBack(code -> System.out.println("fatal error " + code));
        // Counts down once per received message, however many batches the callback gets.
        CountDownLatch received = new CountDownLatch(2);
        sdk.addMessageCallBack(TYPE, messages -> {
            for (JSONObject message : messages) {
                System.out.println("received " + message);
                received.countDown();
            }
        });
        sdk.addLPSConnectionStateChange(state -> System.out.println("LPS " + state));

        BlockingQueue<String> login = new LinkedBlockingQueue<String>();
        sdk.initServicesWithEnterpriseID(RuntimeEnvironment.getApplication(), "alice", "alice-pass", new InitCallBack() {
            @Override
            public void onSuccess(String json) {
                login.add("logged in: " + json);
            }

            @Override
            public void onFail(int code, String msg) {
                login.add("login failed: " + code + " " + msg);
            }
        });
        // Waits at most 10 seconds; on timeout poll returns null, and null is what gets printed.
        System.out.println(login.poll(10, TimeUnit.SECONDS));

        for (String content : new String[] {"hello", "world"}) {
            Request request = new Request(TYPE, sdk.getAPIHost(), "/mcs/sendUserMsg.do");
            // The recipient is the logged-in uid, so the messages are addressed to this same
            // client.
            request.params.put("ruid", sdk.getUid());
            request.params.put("ptype", String.valueOf(TYPE));
            request.params.put("content", content);
            request.mHttpCallback = new HttpCallback() {
                @Override
                public void onThreadResponse(Result result) {
                    System.out.println("sent " + content + ": " + result.getJsonResult());
                }

                @Override
                public void onThreadProgress(Progress progress) {
                }
            };
            sdk.doRequest(request);
        }
        // Returns after both messages or after 10 seconds, whichever comes first; the outcome is
        // not checked.
        received.await(10, TimeUnit.SECONDS);

        System.out.println("uid " + sdk.getUid() + ", API host " + sdk.getAPIHost()
                + ", LPS " + sdk.getCurrentLPSConnectionState());
        sdk.unInit();
    }
}
