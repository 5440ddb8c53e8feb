/*
 * Runs one HTTP request synchronously on the caller's thread. The non-null params are form-encoded
 * as UTF-8 and POSTed, and the reply is read whole and parsed as JSON. Any failure becomes a
 * Result with a client code instead of an exception. While a request with a requesterId is in
 * flight, its connection sits in a shared map so that cancelRequest can disconnect it from another
 * thread.
 */
package com.calvodor.android.http;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 发送请求：参数以表单（UTF-8）POST 到 http://host + url，应答为 json，ret 为结果码
 */
public final class HttpUtil {

    /**
     * Milliseconds: 15 s to connect, 30 s for each read.
     */
    private static final int CONNECT_TIMEOUT = 15 * 1000;
    private static final int READ_TIMEOUT = 30 * 1000;

    /** 正在进行的请求的连接，以 requesterId 为键 */
    private static final Map<String, HttpURLConnection> connections = new ConcurrentHashMap<String, HttpURLConnection>();

    private HttpUtil() {
    }

    public static Result processRequest(Request request) {
        String body;
        HttpURLConnection connection = null;
        try {
            connection = (HttpURLConnection) new URL("http://" + request.host.toHostString() + request.url).openConnection();
            if (request.requesterId != null) {
                // Request ids should be unique among requests in flight: a second request with the
                // same id overwrites this entry, and whichever finishes first removes it.
                connections.put(request.requesterId, connection);
            }
            connection.setConnectTimeout(CONNECT_TIMEOUT);
            connection.setReadTimeout(READ_TIMEOUT);
            connection.setRequestMethod("POST");
            connection.setDoOutput(true);
            connection.setRequestProperty("Content-Type", "application/x-www-form-urlencoded; charset=UTF-8");
            try (OutputStream out = connection.getOutputStream()) {
                out.write(encode(request.params).getBytes(StandardCharsets.UTF_8));
            }
            // For an error HTTP status getInputStream throws, so that case also ends as
            // NETWORK_ERROR.
            try (InputStream in = connection.getInputStream()) {
                body = read(in);
            }
        } catch (IOException e) {
            return new Result(request, RKServiceBaseApiResponseCode.NETWORK_ERROR, e.toString(), null);
        } finally {
            if (request.requesterId != null) {
                connections.remove(request.requesterId);
            }
            if (connection != null) {
                connection.disconnect();
            }
        }

        try {
            JSONObject json = new JSONObject(body);
            // A missing or non-integer ret throws JSONException and gives UNREADABLE_RESPONSE; msg
            // is null when the reply has none.
            return new Result(request, json.getInt("ret"), json.optString("msg", null), json);
        } catch (JSONException e) {
            return new Result(request, RKServiceBaseApiResponseCode.UNREADABLE_RESPONSE, e.toString(), null);
        }
    }

    /**
     * 中断该请求已打开的连接
     */
    public static void cancelRequest(String requesterId) {
        // Removing first leaves nothing for the request's own finally to remove; the disconnect
        // makes an I/O call still running on that connection fail, which processRequest reports as
        // NETWORK_ERROR.
        HttpURLConnection connection = connections.remove(requesterId);
        if (connection != null) {
            connection.disconnect();
        }
    }

    private static String encode(Map<String, String> params) throws IOException {
        StringBuilder form = new StringBuilder();
        for (Map.Entry<String, String> param : params.entrySet()) {
            if (param.getValue() == null) {
                continue;
            }
            if (form.length() > 0) {
                form.append('&');
            }
            // For example {ptype=1, content=a b} becomes ptype=1&content=a+b, in the map's
            // iteration order, since URLEncoder writes a space as a plus.
            form.append(URLEncoder.encode(param.getKey(), "UTF-8")).append('=')
                    .append(URLEncoder.encode(param.getValue(), "UTF-8"));
        }
        return form.toString();
    }

    private static String read(InputStream in) throws IOException {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        byte[] buffer = new byte[4096];
        int n;
        while ((n = in.read(buffer)) != -1) {
            bytes.write(buffer, 0, n);
        }
        return new String(bytes.toByteArray(), StandardCharsets.UTF_8);
    }
}
