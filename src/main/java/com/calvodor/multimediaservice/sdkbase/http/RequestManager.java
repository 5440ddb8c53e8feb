/*
 * Routes requests down two paths: ordinary requests go to a RequestDispatcher after their callback
 * is wrapped, and message fetches go to a MessagePoller. Status lookup and cancellation by
 * requester id go to the dispatcher, so they cover only requests sent through submit, not fetches.
 * CallbackWrapper makes every submitted request report invalid-session and banned-user codes to
 * the service before the caller's own callback sees the result.
 */
package com.calvodor.multimediaservice.sdkbase.http;

import com.calvodor.android.http.Progress;
import com.calvodor.android.http.Request;
import com.calvodor.android.http.Result;
import com.calvodor.android.http.listener.HttpCallback;
import com.calvodor.multimediaservice.sdkbase.HttpStatus;
import com.calvodor.multimediaservice.sdkbase.impl.MultimediaServiceImpl;
import com.calvodor.multimediaservice.sdkbase.impl.ResponseCode;

class RequestManager {

    private static final String tag = RequestManager.class.getSimpleName();

    private RequestDispatcher requestQueue;
    private MessagePoller poller;

    /**
     * Building a manager starts the poller's dispatch thread at once.
     */
    public RequestManager() {
        // RequestDispatcher that handles requests.
        requestQueue = new RequestDispatcher();

        // MessagePoller that starts its dispatch thread.
        poller = new MessagePoller();
    }

    /**
     * Clears the dispatcher's queue and resets the poller's running flag; the poller's dispatch
     * thread and executor are not stopped here.
     */
    public final void shutdown() {
        // clear queue in RequestDispatcher instance.
        requestQueue.clearQueue();

        // stop poller
        poller.stop();
    }


    /**
     * This method submits an {@link Request} to the queued executor.
     *
     * @param task The {@link Request} task that will be executed through the queued executor.
     */
    protected final void submit(Request task) {

        // Wrap the original http callback with a http callback wrapper.
        task.mHttpCallback = new CallbackWrapper(task.mHttpCallback);
        // invoke requestQueue's submit(task) method.
        requestQueue.submit(task);
    }

    /**
     * 请求消息
     */
    protected final void fetch(Request request) {
        // 将请求转交给 poller 处理.
        poller.requestMessages(request);
    }

    /**
     * 获取一次请求消息数量
     */
    public final int getMessageRowCount() {
        return poller.getMessageRowCount();
    }

    /**
     * This method cancels any task with the given {@code uuid}.
     *
     * @param uuid The unique identifier for the task
     * @return true if task with given uuid can be cancelled, false otherwise.
     */
    public final boolean cancelRequest(String uuid) {

        return requestQueue.cancel(uuid);
    }

    public final HttpStatus queryRequestStatus(String uuid) {
        return requestQueue.queryStatus(uuid);
    }


    /**
     * Wraps a delegate callback object, reporting fatal result codes to the service before
     * passing the result on.
     */
    private static final class CallbackWrapper implements HttpCallback {
        private final HttpCallback delegate;

        public CallbackWrapper(HttpCallback callback) {
            this.delegate = callback;
        }

        @Override
        public final void onThreadResponse(Result response) {
            // Fatal codes are reported to the service first and then still passed on, so the
            // caller sees the same result after the service has reacted.
            if (response.getResultCode() == ResponseCode.INVALID_SESSION ||
                    response.getResultCode() == ResponseCode.BANNED_USER) {
                MultimediaServiceImpl.getInstance().handleFatalError(response.getResultCode());
            }
            // A null caller callback is allowed, and the fatal-error check above still runs for
            // it.
            if (delegate != null) {
                delegate.onThreadResponse(response);
            }
        }

        @Override
        public final void onThreadProgress(Progress progress) {
            // Progress is forwarded unchanged; only responses get the fatal-code check.
            if (delegate != null) {
                delegate.onThreadProgress(progress);
            }
        }
    }
}
