/*
 * Builds endpoint URLs from a root, a table and an optional action, serializes the body map to
 * JSON with fastjson, and runs the HTTP call on a daemon thread pool. Each reply becomes an
 * ApiResult. A non-2xx status, a transport or parse error, and a nonzero Errno all count as
 * failure. The callback is then posted to the main looper. A system property can redirect the
 * root, and any URL on a .example host, to one server.
 */
package com.smart.android.smartcolor.api;

import android.os.Handler;
import android.os.Looper;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.alibaba.fastjson.parser.Feature;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/** Client of the app's REST server: JSON over HTTP on a background thread, callbacks on the main thread. */
public class ApiUtils {
    /** Points the API root and every *.example URL at one server, e.g. http://127.0.0.1:38123 */
    public static final String SERVER_PROPERTY = "smartcolor.server";
    private static final String DEFAULT_ROOT = "https://api.smartcolor.example/api";
    private static final Pattern URL_HOST = Pattern.compile("^[A-Za-z][A-Za-z0-9+.-]*://([^/?#:]+)(:\\d+)?");

    /**
     * Volatile so the double-checked locking in getInstance never hands out a half-built instance.
     */
    private static volatile ApiUtils instance;
    /**
     * The cached pool starts a thread per concurrent request and reuses idle ones. Daemon threads
     * do not keep the JVM alive.
     */
    private final ExecutorService executor = Executors.newCachedThreadPool(r -> {
        Thread t = new Thread(r, "ApiUtils");
        t.setDaemon(true);
        return t;
    });

    public enum RequestMethod {POST, PUT}

    public interface ApiCallBack {
        void success(ApiResult result);

        void failure(ApiResult result);
    }

    public static ApiUtils getInstance() {
        if (instance == null) {
            synchronized (ApiUtils.class) {
                if (instance == null) instance = new ApiUtils();
            }
        }
        return instance;
    }

    /** With the server setting, a URL on a *.example host is moved onto that server, path and query kept. */
    public static String mapUrl(String url) {
        String server = System.getProperty(SERVER_PROPERTY);
        // With no property set, or for a null URL, the URL comes back unchanged.
        if (server == null || server.isEmpty() || url == null) return url;
        Matcher m = URL_HOST.matcher(url);
        if (m.find() && m.group(1).toLowerCase(Locale.ROOT).endsWith(".example")) {
            return server + url.substring(m.end());
        }
        return url;
    }

    private static String root() {
        String server = System.getProperty(SERVER_PROPERTY);
        return server == null || server.isEmpty() ? DEFAULT_ROOT : server + "/api";
    }

    private static String path(String part) {
        try {
            // Each part is encoded as one path segment with spaces as %20 instead of +, so a slash
            // inside a part becomes %2F and cannot add a path level.
            return "/" + URLEncoder.encode(part, "UTF-8").replace("+", "%20");
        } catch (Exception e) {
            return "/" + part;
        }
    }

    // 分页列表：POST {root}/{table}/List
    public void request(String table, PagerFilter filter, ApiCallBack callBack) {
        send("POST", root() + path(table) + "/List", filter.toJSON(), callBack);
    }

    public void request(String table, String action, PagerFilter filter, ApiCallBack callBack) {
        // Same paged body as the List form, posted to a named action instead of List.
        send("POST", root() + path(table) + path(action), filter.toJSON(), callBack);
    }

    public void request(String table, String action, Map<String, ?> body, ApiCallBack callBack) {
        send("POST", root() + path(table) + path(action), body, callBack);
    }

    // POST 新增，PUT 按主键更新并返回保存后的记录
    public void request(RequestMethod method, String table, Map<String, ?> body, ApiCallBack callBack) {
        send(method.name(), root() + path(table), body, callBack);
    }

    public void request(RequestMethod method, String table, String action, Map<String, ?> body, ApiCallBack callBack) {
        send(method.name(), root() + path(table) + path(action), body, callBack);
    }

    /**
     * Variant with an absolute URL: the base goes through mapUrl unencoded, and only the action is
     * encoded and appended.
     */
    public void request(String url, RequestMethod method, String action, JSONObject body, ApiCallBack callBack) {
        send(method.name(), mapUrl(url) + path(action), body, callBack);
    }

    private void send(String method, String url, Map<String, ?> body, ApiCallBack callBack) {
        // The body is serialized on the caller's thread before the background hop; a null body is
        // sent as an empty object.
        final String json = body == null ? "{}" : JSON.toJSONString(body);
        executor.execute(() -> {
            final ApiResult result = call(method, url, json);
            // A null callback still sends the request but discards the result.
            if (callBack == null) return;
            // Callbacks always run on the main thread, so they may touch views. Success means
            // Errno 0 only; HTTP errors and exceptions both set a nonzero Errno and go to failure.
            new Handler(Looper.getMainLooper()).post(() -> {
                if (result.Errno == 0) callBack.success(result);
                else callBack.failure(result);
            });
        });
    }

    private static ApiResult call(String method, String url, String json) {
        ApiResult result = new ApiResult();
        HttpURLConnection conn = null;
        try {
            conn = (HttpURLConnection) new URL(url).openConnection();
            conn.setRequestMethod(method);
            // The connect timeout is 10 s and the read timeout 30 s; when either expires, the
            // exception handler below turns it into Errno -1.
            conn.setConnectTimeout(10000);
            conn.setReadTimeout(30000);
            // Output is always enabled, so every request, PUT included, sends a body of at least
            // {}.
            conn.setDoOutput(true);
            conn.setRequestProperty("Content-Type", "application/json; charset=utf-8");
            try (OutputStream out = conn.getOutputStream()) {
                out.write(json.getBytes(StandardCharsets.UTF_8));
            }
            int code = conn.getResponseCode();
            // Any status outside 200–299 sets Errno to the status and skips the body, e.g. 404
            // gives Errno 404 and Errmsg HTTP 404.
            if (code / 100 != 2) {
                result.Errno = code;
                result.Errmsg = "HTTP " + code;
                return result;
            }
            // OrderedField keeps the reply's key order, which carries into Data when it is
            // serialized again.
            JSONObject reply = JSON.parseObject(read(conn.getInputStream()), Feature.OrderedField);
            // An empty body parses to null and is thrown here, so it ends as Errno -1 with this
            // message.
            if (reply == null) throw new IllegalStateException("服务器没有返回数据");
            // A missing Errno reads as 0, so a 2xx reply without it counts as success.
            result.Errno = reply.getIntValue("Errno");
            result.Errmsg = reply.getString("Errmsg");
            Object data = reply.get("Data");
            // Data is always kept as text: a string value as is, an object or array serialized
            // again to JSON, and null when absent.
            result.Data = data == null || data instanceof String ? (String) data : JSON.toJSONString(data);
            // A failure always carries a message; for example, Errno 5 with no Errmsg gets "Errno
            // 5".
            if (result.Errno != 0 && (result.Errmsg == null || result.Errmsg.isEmpty())) {
                result.Errmsg = "Errno " + result.Errno;
            }
        } catch (Exception e) {
            // Any exception, including timeouts and parse errors, becomes Errno -1 with the
            // exception's message, or its toString when the message is null.
            result.Errno = -1;
            result.Errmsg = e.getMessage() == null ? e.toString() : e.getMessage();
        } finally {
            // Runs on every path, early returns included, so the connection is always released.
            if (conn != null) conn.disconnect();
        }
        return result;
    }

    private static String read(InputStream in) throws java.io.IOException {
        try (InputStream is = in) {
            // All bytes are collected before decoding, so a multi-byte UTF-8 character split
            // across two reads still decodes correctly.
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            byte[] buf = new byte[8192];
            int n;
            while ((n = is.read(buf)) > 0) bytes.write(buf, 0, n);
            return bytes.toString("UTF-8");
        }
    }
}
