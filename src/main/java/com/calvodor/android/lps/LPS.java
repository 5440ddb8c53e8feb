/*
 * Keeps one background TCP push connection per LPS instance and reports its events to the listener
 * registered for the instance's address. startLPS replaces any running Connection thread, and
 * unInit closes it. The connection field, guarded by the instance's monitor, decides which thread
 * is current. A thread that is no longer current may still run to its end, but its state changes,
 * auth result and messages are dropped. Listener calls run on the connection thread, outside the
 * lock.
 */
package com.calvodor.android.lps;

import android.content.Context;
import android.util.Log;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * 推送连接（LPS）客户端。TCP，UTF-8 文本行：客户端发送一行 "uid session"，服务器应答一行
 * "OK"（接受）或其他（拒绝），之后每有新消息推送一行。
 */
public class LPS {

    private static final String TAG = "LPS";
    private static final String VERSION = "1.0";
    private static final int CONNECT_TIMEOUT = 15 * 1000;

    /** 各地址的监听，以 LPS 的地址为键 */
    private static final Map<String, NPSMessageListener> listeners = new ConcurrentHashMap<String, NPSMessageListener>();
    private static volatile boolean debug;

    private final String address;
    /**
     * Volatile so getConnectState reads the latest value without the lock; it only changes under
     * the lock.
     */
    private volatile ConnectState state = ConnectState.DISCONNECTED;
    /** 当前连接；被替换或关闭的连接不再通知监听 */
    private Connection connection;

    public LPS(String address) {
        this.address = address;
    }

    public static void registerNPSMessageListener(String address, NPSMessageListener listener) {
        listeners.put(address, listener);
    }

    /**
     * 客户端连接不需要上下文，故不保存
     */
    public static void setContext(Context context) {
    }

    public static String getVersion() {
        return VERSION;
    }

    public static void setDebug(boolean debugable) {
        debug = debugable;
    }

    /**
     * 连接由 startLPS 建立，其参数与此相同；这里只输出日志
     */
    public void init(Context context, String uid, String host, String port, String session) {
        log("init uid=" + uid + " lps=" + host + ":" + port);
    }

    /**
     * 在后台连接；已有连接时将其替换
     */
    public void startLPS(String uid, String host, String port, String session) {
        Connection old;
        // Built before the swap, so a non-numeric port throws NumberFormatException while the old
        // connection is still in place.
        Connection started = new Connection(uid, host, Integer.parseInt(port), session);
        synchronized (this) {
            old = connection;
            connection = started;
        }
        // Closed outside the lock. The old thread's own DISCONNECTED is then ignored because it is
        // no longer current, and the new thread reports CONNECTING.
        if (old != null) {
            old.close();
        }
        started.start();
    }

    /**
     * 关闭连接
     */
    public void unInit() {
        Connection old;
        synchronized (this) {
            old = connection;
            connection = null;
            if (old != null) {
                // Set here rather than by the closing thread, whose change is ignored once
                // connection is null; with no connection nothing is changed or notified.
                state = ConnectState.DISCONNECTED;
            }
        }
        if (old != null) {
            old.close();
            notifyState(ConnectState.DISCONNECTED);
        }
    }

    public ConnectState getConnectState() {
        return state;
    }

    private void changeState(Connection from, ConnectState newState) {
        synchronized (this) {
            // Only the current connection may move the state, so a stale thread's late
            // DISCONNECTED cannot overwrite a newer CONNECTING or CONNECTED.
            if (from != connection) {
                return;
            }
            state = newState;
        }
        notifyState(newState);
    }

    private void notifyState(ConnectState newState) {
        log("state " + newState);
        // Looked up on every call, so a listener registered later still gets state changes.
        NPSMessageListener listener = listeners.get(address);
        if (listener != null) {
            listener.onConnectionChange(address, newState);
        }
    }

    private static void log(String msg) {
        if (debug) {
            Log.d(TAG, msg);
        }
    }

    private final class Connection extends Thread {
        private final String uid;
        private final String host;
        private final int port;
        private final String session;
        /**
         * Created unconnected, so close can run before connect; connect on the closed socket then
         * throws, and the thread ends like a failed connection.
         */
        private final Socket socket = new Socket();

        Connection(String uid, String host, int port, String session) {
            super("LPS-" + host + ":" + port);
            setDaemon(true);
            this.uid = uid;
            this.host = host;
            this.port = port;
            this.session = session;
        }

        private boolean isCurrent() {
            synchronized (LPS.this) {
                return this == connection;
            }
        }

        @Override
        public void run() {
            changeState(this, ConnectState.CONNECTING);
            try {
                socket.connect(new InetSocketAddress(host, port), CONNECT_TIMEOUT);
                BufferedReader in = new BufferedReader(new InputStreamReader(socket.getInputStream(), StandardCharsets.UTF_8));
                Writer out = new OutputStreamWriter(socket.getOutputStream(), StandardCharsets.UTF_8);
                out.write(uid + " " + session + "\n");
                out.flush();
                // Only the exact line OK accepts; any other line, or end of stream (null), counts
                // as a refusal.
                boolean accepted = "OK".equals(in.readLine());
                // Fetched once, so messages on this connection keep going to the listener present
                // at authentication.
                NPSMessageListener listener = listeners.get(address);
                if (isCurrent() && listener != null) {
                    listener.onReciveAuthResult(address, accepted);
                }
                if (accepted) {
                    changeState(this, ConnectState.CONNECTED);
                    String line;
                    while ((line = in.readLine()) != null) {
                        log("message " + line);
                        if (isCurrent() && listener != null) {
                            listener.onReciveMessage(address, line);
                        }
                    }
                }
            } catch (IOException e) {
                log("connection to " + host + ":" + port + " ended: " + e);
            }
            // Reached alike after refusal, end of stream or an I/O error; the thread is not
            // restarted, and a new connection needs another startLPS.
            close();
            changeState(this, ConnectState.DISCONNECTED);
        }

        void close() {
            try {
                socket.close();
            } catch (IOException e) {
                log(e.toString());
            }
        }
    }
}
