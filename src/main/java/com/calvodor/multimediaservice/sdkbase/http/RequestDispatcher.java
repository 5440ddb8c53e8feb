/*
 * Runs HTTP requests on a fixed pool of ten threads and tracks each one by its requesterId.
 * Executor hooks record a task in requestTasks when it starts, store its result code in
 * finishedResults when it ends, and then drop it from requestTasks. cancel and queryStatus search
 * the executor's queue first and then those maps, so a request reads as pending, running or
 * finished depending on where it sits.
 */
package com.calvodor.multimediaservice.sdkbase.http;

import com.calvodor.android.http.HttpUtil;
import com.calvodor.android.http.Request;
import com.calvodor.android.http.RequestTask;
import com.calvodor.multimediaservice.sdkbase.HttpStatus;

import java.util.Iterator;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

class RequestDispatcher {
    private final static String TAG = RequestDispatcher.class.getSimpleName();

    /**
     * Core and maximum size are both ten and the queue is unbounded, so extra submissions wait in
     * the queue instead of being rejected.
     */
    private ThreadPoolExecutor executor = new ThreadPoolExecutor(10, 10, 0, TimeUnit.MILLISECONDS, new LinkedBlockingQueue<Runnable>()) {
        @Override
        protected final void beforeExecute(Thread t, Runnable r) {
            super.beforeExecute(t, r);
            // Only an exact RequestTask class match is tracked; subclasses are ignored.
            if (r.getClass() == RequestTask.class) {
                RequestTask requestTask = (RequestTask) r;
                addTask(requestTask.getRequest().requesterId, requestTask);
            }
        }

        @Override
        protected final void afterExecute(Runnable r, Throwable t) {
            super.afterExecute(r, t);
            if (r.getClass() == RequestTask.class) {
                RequestTask requestTask = (RequestTask) r;
                // Only a task that produced a result gets an entry, so a task without one later
                // reports as neither running nor finished.
                if (requestTask.getResult() != null) {
                    finishedResults.put(requestTask.getRequest().requesterId, requestTask.getResult().getResultCode());
                }
                // The result is stored before removal, so queryStatus moves straight from running
                // to finished with no gap.
                removeTask(requestTask.getRequest().requesterId);
            }
        }
    };

    /**
     * Tasks currently executing, keyed by requesterId; a second task with the same id overwrites
     * the earlier entry.
     */
    private ConcurrentHashMap<String, RequestTask> requestTasks = new ConcurrentHashMap<String, RequestTask>();

    /**
     * Result codes of the finished requests, keyed by requesterId.
     */
    private ConcurrentHashMap<String, Integer> finishedResults = new ConcurrentHashMap<String, Integer>();

    public RequestDispatcher() {
    }

    public final void removeTask(String requesterId) {
        if (requesterId != null) {
            requestTasks.remove(requesterId);
        }
    }

    public final void addTask(String requesterId, RequestTask request) {
        if (requesterId != null && request != null) {
            requestTasks.put(requesterId, request);
        }
    }

    public final void submit(Request request) {
        executor.execute(new RequestTask(request));
    }

    public final void clearQueue() {
        executor.getQueue().clear();
    }

    /**
     * Cancels a request: a queued task is dropped from the queue, a running one
     * is marked cancelled and its HTTP request aborted.
     */
    public final boolean cancel(String requesterId) {
        boolean result = false;

        // A queued match is removed before it ever runs, and the loop stops at the first match.
        Iterator<Runnable> iterator = executor.getQueue().iterator();
        while (iterator.hasNext()) {
            Runnable r = iterator.next();
            if (r.getClass() == RequestTask.class) {
                RequestTask requestTask = (RequestTask) r;
                if (requestTask.getRequest().requesterId.equals(requesterId)) {
                    requestTask.getRequest().setCalcel(true);
                    iterator.remove();
                    result = true;
                    break;
                }
            }
        }

        // If nothing was queued, the task may be running, so it is taken from requestTasks,
        // flagged and its HTTP call aborted by the same id.
        if (!result) {
            RequestTask requestTask = requestTasks.remove(requesterId);
            if (requestTask != null) {
                result = true;
                requestTask.getRequest().setCalcel(true);
                HttpUtil.cancelRequest(requestTask.getRequest().requesterId);
            }
        }
        return result;
    }

    /**
     * Pending while queued, running while running, finished with its result once done; not
     * existing for an unknown id or one cancelled before it ran.
     */
    public final HttpStatus queryStatus(String requesterId) {
        HttpStatus status = new HttpStatus(requesterId);
        for (Runnable r : executor.getQueue()) {
            if (((RequestTask) r).getRequest().requesterId.equals(requesterId)) {
                status.setState(HttpStatus.STATE_PENDING);
                return status;
            }
        }
        if (requestTasks.containsKey(requesterId)) {
            status.setState(HttpStatus.STATE_RUNNING);
        } else if (finishedResults.containsKey(requesterId)) {
            // A code of 0 maps to success and any nonzero code maps to failure.
            int resultCode = finishedResults.get(requesterId);
            status.setState(HttpStatus.STATE_FINISHED);
            status.setResult(resultCode == 0 ? HttpStatus.RESULT_SUCESS : HttpStatus.RESULT_FAILED);
        }
        return status;
    }
}
