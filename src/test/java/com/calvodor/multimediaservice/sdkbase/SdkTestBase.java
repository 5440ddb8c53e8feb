package com.calvodor.multimediaservice.sdkbase;

import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import android.content.Context;
import android.os.PowerManager;

import com.calvodor.android.http.Request;
import com.calvodor.android.lps.ConnectState;
import com.calvodor.multimediaservice.sdkbase.interfaces.InitCallBack;
import com.calvodor.stub.ServiceStub;
import com.sun.net.httpserver.HttpServer;

import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Paths;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.Executors;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.function.BooleanSupplier;

import org.apache.http.HttpHost;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowPowerManager;

/**
 * Runs the SDK against a fresh stand-in server on free ports of this machine; what the SDK hands to
 * the test's callbacks lands in {@link #events}, in order.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class SdkTestBase {

    protected static final String HOST = "127.0.0.1";

    protected final RKServiceBase sdk = RKServiceBase.getInstance();
    protected final BlockingQueue<String> events = new LinkedBlockingQueue<String>();
    protected Context context;
    protected ServiceStub stub;

    protected final InitCallBack initCallBack = new InitCallBack() {
        @Override
        public void onSuccess(String json) {
            events.add("success " + json);
        }

        @Override
        public void onFail(int code, String msg) {
            events.add("fail " + code + " " + msg);
        }
    };

    @Before
    public void startStub() throws Exception {
        context = RuntimeEnvironment.getApplication();
        stub = new ServiceStub(HOST, 0, 0, Paths.get("stubs/server/accounts.properties"));
        stub.start();
        sdk.setRootHost(HOST, stub.httpPort());
        sdk.addRKCloudFatalExceptionCallBack(code -> events.add("fatal " + code));
    }

    @After
    public void signOut() throws Exception {
        if (sdk.getContext() != null) {
            sdk.unInit();
        }
        stub.stop();
    }

    /** A server that gives {@link #answer} only once released; it counts the requests that reach it. */
    protected HttpServer slow;
    protected String answer = "{\"ret\":0}";
    protected final CountDownLatch release = new CountDownLatch(1);
    protected final AtomicInteger arrived = new AtomicInteger();

    protected HttpHost startSlowServer() throws Exception {
        slow = HttpServer.create(new InetSocketAddress(HOST, 0), 0);
        slow.setExecutor(Executors.newCachedThreadPool());
        slow.createContext("/", exchange -> {
            arrived.incrementAndGet();
            try {
                release.await(20, TimeUnit.SECONDS);
                byte[] body = answer.getBytes(StandardCharsets.UTF_8);
                exchange.sendResponseHeaders(200, body.length);
                try (OutputStream out = exchange.getResponseBody()) {
                    out.write(body);
                }
            } catch (Exception e) {
                exchange.close();
            }
        });
        slow.start();
        return new HttpHost(HOST, slow.getAddress().getPort());
    }

    @After
    public void stopSlowServer() {
        release.countDown();
        if (slow != null) {
            slow.stop(0);
        }
    }

    protected String next() throws InterruptedException {
        String event = events.poll(10, TimeUnit.SECONDS);
        assertNotNull("nothing came back in time", event);
        return event;
    }

    protected JSONObject expectSuccess() throws Exception {
        String event = next();
        assertTrue(event, event.startsWith("success "));
        return new JSONObject(event.substring("success ".length()));
    }

    protected JSONObject loginAgent(String name, String password) throws Exception {
        sdk.initServicesWithEnterpriseID(context, name, password, initCallBack);
        return expectSuccess();
    }

    /** A message callback that reports "name content" for each message. */
    protected RKServiceBase.MessageCallBack collector(String name) {
        return messages -> {
            for (JSONObject message : messages) {
                events.add(name + " " + message.optString("content"));
            }
        };
    }

    /** The stand-in's send call, as an app builds it. */
    protected Request sendRequest(String receiverUid, int ptype, String content) {
        Request request = new Request(0, sdk.getAPIHost(), "/mcs/sendUserMsg.do");
        request.params.put("ruid", receiverUid);
        request.params.put("ptype", String.valueOf(ptype));
        request.params.put("content", content);
        return request;
    }

    protected void awaitConnected() throws InterruptedException {
        waitFor("LPS connected", () -> sdk.getCurrentLPSConnectionState() == ConnectState.CONNECTED);
    }

    /**
     * Lets the message fetches under way end: unInit does not stop them, and one that reaches the
     * server after the next login replaced the session is answered 1011, which is fatal.
     */
    protected static void settle() throws InterruptedException {
        Thread.sleep(500);
    }

    /**
     * Lets the message fetches that login and the LPS connection started end, so that a message sent
     * afterwards comes only through the push under test: the SDK holds its wake lock while one runs.
     */
    protected static void awaitFetchesEnded() throws InterruptedException {
        settle();
        waitFor("the message fetches to end", () -> {
            PowerManager.WakeLock lock = ShadowPowerManager.getLatestWakeLock();
            return lock != null && !lock.isHeld();
        });
    }

    /** Waits for the sign-out that a fatal error starts on another thread to end. */
    protected void awaitSignedOut() throws InterruptedException {
        waitFor("sign-out", () -> !sdk.isSDKInitSuccess() && sdk.getCurrentLPSConnectionState() == ConnectState.DISCONNECTED);
    }

    protected static void waitFor(String what, BooleanSupplier condition) throws InterruptedException {
        long deadline = System.currentTimeMillis() + 10000;
        while (!condition.getAsBoolean()) {
            if (System.currentTimeMillis() > deadline) {
                fail("timed out waiting for " + what);
            }
            Thread.sleep(20);
        }
    }
}
