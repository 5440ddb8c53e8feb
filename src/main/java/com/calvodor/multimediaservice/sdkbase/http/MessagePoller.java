/*
 * Pulls new messages from the server one request at a time and hands them to registered callbacks
 * on a separate thread. requestMessages runs a fetch on a single-thread executor unless one is
 * already running, and counts calls that arrive meanwhile. MessageRequestTask makes the HTTP call,
 * adapts the batch-size exponent to successes and failures, and passes parsed messages to
 * addMessages. addMessages groups them by ptype, queues each group and saves the highest serial
 * seen. DispatchThread takes groups off the queue and calls each MessageCallBack registered for
 * that type. Both fetch and dispatch hold ProcessingLock while working, when getInstance returns
 * one.
 */
package com.calvodor.multimediaservice.sdkbase.http;

import android.util.SparseArray;

import com.calvodor.android.http.HttpUtil;
import com.calvodor.android.http.Request;
import com.calvodor.android.http.Result;
import com.calvodor.multimediaservice.sdkbase.RKServiceBase;
import com.calvodor.multimediaservice.sdkbase.impl.MultimediaServiceImpl;
import com.calvodor.multimediaservice.sdkbase.impl.ResponseCode;
import com.calvodor.multimediaservice.sdkbase.util.PrefsStore;
import com.calvodor.multimediaservice.sdkbase.util.ProcessingLock;
import com.calvodor.multimediaservice.sdkbase.util.RKCloudLog;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 轮询服务器获取新消息，并将接收到的消息分发至注册的回调。
 */
final class MessagePoller {

    private String tag = getClass().getSimpleName();

    // Executor that runs the message requests.
    private ExecutorService requestExecutor;

    // Number of message requests made while a request is running.
    private AtomicInteger requestCount;

    // Whether a message request is running.
    private boolean running;

    // 分发线程
    private DispatchThread thread;

    // 消息队列
    private final LinkedBlockingQueue<SparseArray<ArrayList<JSONObject>>> messageQueue;


    /**
     * Starts at exponent 8, the largest allowed, so the first fetch asks for 256 rows. The
     * dispatch thread starts here and stop does not end it.
     */
    public MessagePoller() {
        messageQueue = new LinkedBlockingQueue<SparseArray<ArrayList<JSONObject>>>();
        messageRowsPow = 8;
        successStreak = 0;
        retryCount = 0;

        // Create a single-thread executor.
        requestExecutor = Executors.newSingleThreadExecutor();

        running = false;
        requestCount = new AtomicInteger(0);

        thread = new DispatchThread();
        thread.start();
    }

    // 一次获取消息数量的2的幂指数
    private int messageRowsPow;
    // 最近成功获取消息的次数统计，上限为3
    private int successStreak;
    // 连续失败重试次数，上限为3
    private int retryCount;
    private synchronized boolean isRunning() {
        return running;
    }

    private synchronized void setRunning(boolean running) {
        this.running = running;
    }

    /**
     * 获取一次请求消息数量
     */
    public final int getMessageRowCount() {
        // Exponents 0 to 8 map to 1 to 256 rows. For example, after one failure at 8 the exponent
        // becomes 0 and the next fetch asks for 1 row.
        return (int) Math.pow(2, messageRowsPow);
    }

    /**
     * 请求消息接口
     */
    public final synchronized void requestMessages(Request request) {
        // The counter is bumped even when a fetch is already running. The task clears it just
        // before its HTTP call, so any call that arrives during that call leaves it above zero and
        // causes one more fetch afterwards.
        requestCount.incrementAndGet();
        // A request is handed to the executor only when no fetch is running. One arriving while a
        // fetch runs is discarded, and the follow-up fetch builds a fresh request with the serial
        // saved by then.
        if (!isRunning()) {
            setRunning(true);

            // Submit a task to request messages.
            requestExecutor.execute(new MessageRequestTask(request));
        }
    }

    /**
     * 添加需要分发的消息
     */
    private synchronized long addMessages(List<JSONObject> messages) {
        // 提取消息中的序列号信息
        long maxSerial = 0;

        // 先分类存放
        SparseArray<ArrayList<JSONObject>> messagesByType = new SparseArray<>();
        // Each message needs a ptype integer and an sl string. A message missing either is logged
        // and skipped, so it is neither dispatched nor counted toward the serial.
        for (JSONObject jsonObject : messages) {
            try {
                int pType = jsonObject.getInt("ptype");
                long serial = Long.parseLong(jsonObject.getString("sl"));
                if (serial > maxSerial) {
                    maxSerial = serial;
                }

                ArrayList<JSONObject> tempMsgList = messagesByType.get(pType);
                if (null == tempMsgList) {
                    tempMsgList = new ArrayList<JSONObject>();
                    messagesByType.put(pType, tempMsgList);
                }

                tempMsgList.add(jsonObject);
            } catch (JSONException e) {
                e.printStackTrace();
                RKCloudLog.w(tag, "error json result = " + jsonObject.toString());
                continue;
            }
        }

        // An empty batch, or one in which every message was skipped, queues nothing.
        if (messagesByType.size() > 0) {
            RKCloudLog.d(tag, "have new message to add queue");

            // 添加消息到队列中
            messageQueue.add(messagesByType);
        }

        // 更新序列号
        // If at least one message was posted, sync the sequence number
        if (0 != maxSerial) {

            PrefsStore preferences = MultimediaServiceImpl.getInstance().getPreferences();
            long savedMaxSerial = preferences.getLong("key_max_message_id", 0);
            // 序列号不一致时，说明是新序列号，可以记录下来
            if (savedMaxSerial < maxSerial) {
                RKCloudLog.d(tag, "savedMaxSerial < maxSerial:maxSerial="+maxSerial);
                savedMaxSerial = maxSerial;
                preferences.putLong("key_max_message_id", savedMaxSerial);
            }
        } else {
            RKCloudLog.d(tag, "ackMessage serial= 0 ");
        }

        return maxSerial;
    }

    /**
     * Only clears the running flag; the dispatch thread keeps polling, and a task already running
     * on the executor still finishes.
     */
    public final void stop() {
        // disable request.
        setRunning(false);
    }

    /**
     * 分发线程。有消息入队时就出队并分发。
     */
    private final class DispatchThread extends Thread {
        DispatchThread() {
            super("DispatchMessageThread");
        }

        @Override
        public final void run() {
            super.run();

            try {
                // 有新消息时，先出队，再分发。未中断时才循环
                while (!this.isInterrupted()) {
                    // 更新消息排序队列
                    SparseArray<ArrayList<JSONObject>> messagesByType = messageQueue.poll(2 * 1000, TimeUnit.SECONDS);

                    // poll returns null on timeout, and the loop then just rechecks the interrupt
                    // flag. An interrupt during poll leaves the loop through the
                    // InterruptedException handler below.
                    if (null != messagesByType) {
                        RKCloudLog.d(tag, "have new message to dispatch");

                        // This is the same guard MessageRequestTask acquires. When getInstance
                        // returns null, dispatch runs without it.
                        ProcessingLock guard = ProcessingLock.getInstance();
                        if(guard!=null){
                            guard.acquire();
                        }

                        try {
                            // Types are visited in SparseArray key order, which is ascending
                            // ptype, and every callback for a type receives the same list
                            // instance.
                            for (int i = 0; i < messagesByType.size(); i++) {
                                int pType = messagesByType.keyAt(i);
                                // 循环处理每个业务类型的消息，调用回调进行处理
                                final ArrayList<JSONObject> list = messagesByType.get(pType);
                                // A type with no registered callbacks is dropped without notice.
                                // Its serial was already saved in addMessages, so those messages
                                // are not fetched again.
                                List<RKServiceBase.MessageCallBack> callBacks = MultimediaServiceImpl.getInstance().getMessageCallBacks().get(pType);
                                if (null != callBacks) {
                                    for (RKServiceBase.MessageCallBack msgCallBack : callBacks) {
                                        // 调用回调进行分发处理
                                        msgCallBack.onMessageReceive(list);
                                    }
                                }
                            }
                        } finally {
                            // Released in finally, so a callback that throws still frees the
                            // guard.
                            if(guard!=null){
                                guard.release();
                            }
                        }
                    }
                }
            } catch (InterruptedException e) {
                RKCloudLog.e(tag, e.toString());
            }
        }
    }

    // Runs one message request and handles its result.
    final class MessageRequestTask implements Runnable {

        private Request request;

        public MessageRequestTask(Request request) {
            this.request = request;
        }

        @Override
        public final void run() {

            ProcessingLock guard = ProcessingLock.getInstance();
            if(guard!=null){
                guard.acquire();
            }

            try {

                // Each early return clears running so that the next requestMessages can submit
                // again; without this, fetching would never restart.
                if (request == null) {
                    RKCloudLog.e(tag, "getMessage request is null.");
                    setRunning(false);
                    return;
                }

                if (request.host == null) {
                    RKCloudLog.e(tag, "getMessage request.host is null.");
                    setRunning(false);
                    return;
                }
                String url = request.host.toHostString() + request.url;
                RKCloudLog.d("DoRquestThread", String.format("start new DoRquestThread url=%s", url));

                // Reset before the call rather than after it, so requests that arrive during the
                // HTTP call are counted for the follow-up fetch at the end.
                requestCount.set(0);
                Result httpResult = HttpUtil.processRequest(request);

                // Invalid-session and banned-user codes go to handleFatalError and skip the
                // batch-size and retry handling below.
                if (httpResult.getResultCode() == ResponseCode.INVALID_SESSION ||
                        httpResult.getResultCode() == ResponseCode.BANNED_USER) {
                    // Fatal Error
                    MultimediaServiceImpl.getInstance().handleFatalError(httpResult.getResultCode());
                } else if (MultimediaServiceImpl.getServiceInstance().isSDKInitSuccess()) {
                    // Other results are handled only after the SDK reports successful
                    // initialization; before that, only the follow-up check at the end applies.
                    if (httpResult.getResultCode() == 0) {
                        RKCloudLog.d(tag, "get message sucess, reason=" + httpResult.getResultCode());
                        retryCount = 0;
                        // After four successes in a row the streak resets and the exponent rises
                        // by one, up to 8. For example, from exponent 3 the fourth success moves
                        // it to 4.
                        successStreak++;

                        // 成功获取消息的次数超过3次时，增大一次获取消息时的pow值
                        if (successStreak > 3) {
                            successStreak = 0;
                            if (messageRowsPow < 8) {
                                messageRowsPow++;
                            }
                            RKCloudLog.d(tag, "get message messageRowsPow=" + messageRowsPow);
                        }

                        // 成功时，取出消息
                        try {
                            JSONObject jsonResult = httpResult.getJsonResult();
                            JSONArray arrayMsg = jsonResult.getJSONArray("msglist");
                            // A missing msglist throws JSONException, which is caught below and
                            // resets the streak. An empty list ends fetching until the next
                            // trigger.
                            if (arrayMsg != null && arrayMsg.length() > 0) {
                                int rows = arrayMsg.length();
                                RKCloudLog.d(tag, "get message sucess, message count=" + rows);
                                List<JSONObject> messages = new ArrayList<JSONObject>();
                                for (int i = 0; i < rows; i++) {
                                    JSONObject jsonObject = arrayMsg.getJSONObject(i);

                                    messages.add(jsonObject);
                                }

                                // 添加本次获取的消息，并继续获取消息
                                addMessages(messages);
                                // A non-empty batch chains into another fetch, so polling
                                // continues until the server returns no messages. If this reaches
                                // requestMessages, running is still true here, so it only bumps
                                // requestCount and the check at the end of run issues the fetch.
                                MultimediaServiceImpl.getInstance().getHttpManager().getMessage();

                            } else {
                                RKCloudLog.d(tag, "get message sucess, but get no message.");
                            }
                        } catch (JSONException e) {
                            e.printStackTrace();
                            successStreak = 0;
                        }

                    }

                    // Any non-zero code resets the streak, but only codes 1, 2 and 3 step down the
                    // retry ladder; other codes stop fetching until the next trigger.
                    if (httpResult.getResultCode() != 0) {

                        successStreak = 0;
                        if (httpResult.getResultCode() == 2 ||
                                httpResult.getResultCode() == 1 ||
                                httpResult.getResultCode() == 3) {
                            RKCloudLog.d(tag, "get message fail, reason=" + httpResult.getResultCode());
                            // 获取失败时逐步降低一次获取消息的pow值，降至0后有限次重试
                            if (messageRowsPow == 8) {
                                // A failure at the maximum drops straight to exponent 0 (1 row)
                                // rather than to 7. From a lower exponent, each failure steps down
                                // by one, e.g. 4 to 3.
                                messageRowsPow = 0;
                                RKCloudLog.d(tag, "getMessagePow = " + messageRowsPow);

                                MultimediaServiceImpl.getInstance().getHttpManager().getMessage();
                            } else if (messageRowsPow != 0) {
                                messageRowsPow--; // Use a lower number of pow to retry
                                RKCloudLog.d(tag, "get message messageRowsPow=" + messageRowsPow);

                                MultimediaServiceImpl.getInstance().getHttpManager().getMessage();
                            } else if (retryCount < 3) {
                                // At exponent 0, up to three more fetches are tried. The fourth
                                // failure at 0 resets the counters and stops retrying until
                                // something calls getMessage again.
                                RKCloudLog.d(tag, "get message retry times < 3 do retry get message.");
                                // Stop after 3 tries
                                retryCount++;

                                MultimediaServiceImpl.getInstance().getHttpManager().getMessage();
                            } else {
                                RKCloudLog.d(tag, "get message retry times > 3 reset all params.");
                                // 重置所有参数
                                retryCount = 0;
                                // After a reset the exponent stays at 0, so the next fetch asks
                                // for 1 row and needs four successes in a row before the batch
                                // size grows.
                                messageRowsPow = 0;
                                successStreak = 0;
                            }
                        }
                    }
                }

                // Cleared before the follow-up check so that the getMessage below submits a new
                // task instead of only being counted.
                setRunning(false);
                // 请求期间又有新的请求时，再获取一次消息
                if (requestCount.get() > 0) {
                    MultimediaServiceImpl.getInstance().getHttpManager().getMessage();
                }

            } finally {
                // Released in finally, so an exception from the HTTP call or from parsing still
                // frees the guard.
                if(guard!=null){
                    guard.release();
                }
            }
        }
    }
}
