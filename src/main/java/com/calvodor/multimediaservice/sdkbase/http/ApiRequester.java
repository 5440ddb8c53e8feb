/*
 * Singleton that builds the SDK's HTTP requests and hands them to one RequestManager. Login and
 * profile calls fill form parameters, attach the caller's callback and a fresh requester id, and
 * go through manager.submit. Message fetches go through manager.fetch, which feeds MessagePoller.
 * Requests supplied from outside get the current session added as ss before they are queued or run
 * synchronously. Two hosts are kept: apiHost for profile and login calls, changeable with
 * setRootHost, and userApiHost for fetches. userApiHost must be set with setUserApiHost before
 * getMessage, or the poller drops the request because its host is null.
 */
package com.calvodor.multimediaservice.sdkbase.http;

import android.text.TextUtils;

import com.calvodor.android.http.HttpUtil;
import com.calvodor.android.http.Request;
import com.calvodor.android.http.Result;
import com.calvodor.android.http.listener.HttpCallback;
import com.calvodor.multimediaservice.sdkbase.HttpStatus;
import com.calvodor.multimediaservice.sdkbase.impl.MultimediaServiceImpl;
import com.calvodor.multimediaservice.sdkbase.util.PrefsStore;

import java.util.HashMap;
import java.util.Locale;

import org.apache.http.HttpHost;

public final class ApiRequester {
    /**
     * The instance is created eagerly when the class initializes. That builds the RequestManager
     * and, with it, starts MessagePoller's dispatch thread as soon as this class is first used.
     */
    private static final ApiRequester instance = new ApiRequester();

    public static ApiRequester getInstance() {
        return instance;
    }

    private HttpHost apiHost;
    /**
     * Stays null until setUserApiHost is called; getMessage uses it as it stands.
     */
    private HttpHost userApiHost;
    private RequestManager manager;

    private ApiRequester() {
        manager = new RequestManager();

        // default API host
        apiHost = new HttpHost("api.service.example", 8080);
    }

    /**
     * Replaces only the host used by the profile and login builders. Requests already built keep
     * the HttpHost they were constructed with.
     */
    public final void setRootHost(String rootHost, int rootPort){
        apiHost = new HttpHost(rootHost, rootPort);
    }
    public final void setUserApiHost(String apiHostPort){
        // Expects host:port, e.g. h:9000 gives host h and port 9000. Input without a colon, or
        // with a port that is not an integer, throws and leaves the previous userApiHost in place.
        String[] hostPortPair = apiHostPort.split(":");
        String host = hostPortPair[0];
        int port = Integer.parseInt(hostPortPair[1]);

        userApiHost = new HttpHost(host, port);
    }

    /**
     * Enqueues a custom-developer profile request, using a fixed anonymous userName
     * or the given userName (depends on the value of {@code bAnonymous})
     *
     * @param developerId The developer's id
     * @param bAnonymous       Indicates whether to log in anonymously or not
     * @param userName          The userName used when not anonymous
     * @param callId            The uid sent with the request
     */
    public final void getCustomerProfile(String developerId, boolean bAnonymous, String userName, String callId, HttpCallback callback) {
        String url = "/mcs/custGetProfile.do";
        Request request = new Request(HttpResultType.CUSTOMER_LOGIN, apiHost, url);

        // set parameters
        request.params.put("key", developerId);
        request.params.put("type", "android");
        // Anonymous login sends isay=0 with the fixed name guest and ignores userName; otherwise
        // it sends isay=1 with the caller's userName.
        if (bAnonymous) {
            request.params.put("isay", String.valueOf(0));
            request.params.put("uname", "guest");
        } else {
            request.params.put("isay", String.valueOf(1));
            request.params.put("uname", userName);
        }
        request.params.put("uid", callId);

        // set callback for the request
        request.mHttpCallback = callback;
        // The callback and id must be set before submit, because RequestManager.submit wraps
        // mHttpCallback in CallbackWrapper at that moment. A callback assigned afterwards would
        // bypass the fatal-error check.
        request.requesterId = nextRequesterId();

        // submit the request
        manager.submit(request);
    }

    /**
     * Enqueues an agent profile request.
     *
     * @param acct  The agent account
     * @param pw  The agent password
     * @param callback  This callback function handles server response
     * @param extra  Optional "mid" value, also kept in the request's extra data
     */
    public final void getAgentProfile(String acct, String pw, HttpCallback callback, String extra) {

        String url = "/mcs/agentGetProfile.do";
        Request request = new Request(HttpResultType.AGENT_LOGIN, apiHost, url);

        // set parameters:
        request.params.put("type", "android");
        request.params.put("agentacct", acct);
        // agent password
        request.params.put("pwd", pw);
        // extra
        if (!TextUtils.isEmpty(extra)) {
            // mid is sent to the server only when extra is non-empty, but extraData below always
            // gets the value, null included.
            request.params.put("mid", extra);
        }
        // Phone manufacturer (Lower case)
        request.params.put("mf", android.os.Build.MANUFACTURER.trim().toLowerCase());
        // SDK version
        request.params.put("sdkver", String.valueOf(1));

        // set callback for the request
        request.extraData.put("mid", extra);
        request.mHttpCallback = callback;
        request.requesterId = nextRequesterId();

        // submit the request
        manager.submit(request);
    }

    /**
     * 带ss方式的agent登录
     * Enqueues an agent profile request with a session.
     *
     * @param acct  The agent account
     * @param pw  The agent password
     * @param session  The session sent as "ss"
     * @param callback  This callback function handles server response
     * @param extra  Optional "mid" value, also kept in the request's extra data
     */
    public final void getAgentProfileWithSs(String acct, String pw, String session, HttpCallback callback, String extra) {

        String url = "/mcs/agentGetProfile.do";
        // Same endpoint and parameters as getAgentProfile, plus the session as ss, but tagged
        // PROFILE_UPDATE rather than AGENT_LOGIN.
        Request request = new Request(HttpResultType.PROFILE_UPDATE, apiHost, url);

        // set parameters:
        request.params.put("type", "android");
        request.params.put("agentacct", acct);
        // agent password
        request.params.put("pwd", pw);
        // agent ss
        request.params.put("ss", session);

        // extra
        if (!TextUtils.isEmpty(extra)) {
            request.params.put("mid", extra);
        }
        // Phone manufacturer (Lower case)
        request.params.put("mf", android.os.Build.MANUFACTURER.trim().toLowerCase());
        // SDK version
        request.params.put("sdkver", String.valueOf(1));

        // set callback for the request
        request.extraData.put("mid", extra);
        request.mHttpCallback = callback;
        request.requesterId = nextRequesterId();

        // submit the request
        manager.submit(request);
    }

    /**
     * Enqueues a message-fetching request.
     */
    public final void getMessage() {
        // Resumes after the highest message serial already stored (0 when none) and asks for the
        // poller's current batch size, 2 to the power messageRowsPow. For example, the starting
        // exponent 8 asks for 256 rows.
        long maxSerial = PrefsStore.getInstance().getLong("key_max_message_id", 0);
        int rows = manager.getMessageRowCount();

        String url = "/mcs/getMessage.do";
        Request request = new Request(HttpResultType.GET_MESSAGE, userApiHost, url);

        // Replaces the params map outright, so only ss, sl and lt are sent with a fetch.
        request.params = new HashMap<String, String>();
        request.params.put("ss", MultimediaServiceImpl.getInstance().getSession());
        request.params.put("sl", String.valueOf(maxSerial));
        request.params.put("lt", String.valueOf(rows));

        request.requesterId = nextRequesterId();
        // fetch bypasses RequestDispatcher. The poller runs at most one fetch at a time and folds
        // calls made during it into one follow-up fetch, so repeated getMessage calls do not pile
        // up requests.
        manager.fetch(request);
    }

    /**
     * This method shuts down the polling task and HTTP request task.
     */
    public final void release() {
        manager.shutdown();
    }

    /**
     * Keeps a caller-supplied requesterId and generates one only when it is empty, so the returned
     * id is always the one stored on the task. ss is then set to the current session, overwriting
     * any value the caller put there.
     */
    public final String submitRequest(Request task) {
        // check the requester id
        String requesterId = task.requesterId;
        if (TextUtils.isEmpty(requesterId)) {
            requesterId = nextRequesterId();
            task.requesterId = requesterId;
        }

        // Append extra params.
        task.params.put("ss", MultimediaServiceImpl.getInstance().getSession());

        // submit request.
        manager.submit(task);

        // return the request id.
        return requesterId;
    }

    /**
     * Runs on the calling thread through HttpUtil.processRequest and bypasses RequestManager. The
     * callback is not wrapped and the request is not queued, but it still gets an id and the
     * current session.
     */
    public final static Result executeRequest(Request request) {
        if (TextUtils.isEmpty(request.requesterId)) {
            request.requesterId = nextRequesterId();
        }

        request.params.put("ss", MultimediaServiceImpl.getInstance().getSession());
        return HttpUtil.processRequest(request);
    }

    private static int requesterSeq = 0;

    /**
     * An id is the current time in milliseconds plus a counter that cycles from 1 to 99. With the
     * counter at 99 it resets to 0 and then increments, giving 1. The method is synchronized and
     * static, so no two threads read the same counter value, and ids repeat only if more than 99
     * are made within one millisecond.
     */
    private synchronized static String nextRequesterId() {
        if (requesterSeq >= 99) {
            requesterSeq = 0;
        }
        requesterSeq++;
        return String.format(Locale.US, "%d_%d", System.currentTimeMillis(), requesterSeq);
    }

    public final boolean cancelRequest(String requestId) {
        // An empty id returns false without consulting the dispatcher.
        if (TextUtils.isEmpty(requestId))
            return false;

        return manager.cancelRequest(requestId);
    }

    public final HttpStatus queryRequestStatus(String requestId) {
        return manager.queryRequestStatus(requestId);
    }
}
