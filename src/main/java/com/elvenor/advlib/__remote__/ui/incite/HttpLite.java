/*
 * Runs HTTP GET and POST requests on a cached thread pool. A 200 reply is parsed through JsonUtils
 * into the type named by the callback's subclass, and then onSuccess or onFail is posted to the
 * main handler. doGet and doPost only build the URL or the body; request does all the network
 * work. generateParams and flattenParams convert between query strings and maps.
 */
package com.elvenor.advlib.__remote__.ui.incite;

import android.text.TextUtils;

import com.elvenor.advlib.__remote__.framework.DownloadManUtils.util.HandlerUtil;
import com.elvenor.advlib.__remote__.utils.LogMan;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.lang.reflect.ParameterizedType;
import java.lang.reflect.Type;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * A small HTTP client. Each request runs off the main thread; its JSON reply is parsed into the
 * callback's type, and the callback runs on the main handler.
 */
public class HttpLite {

    private static final HttpLite sHttpLite = new HttpLite();
    /**
     * A cached pool starts a thread for each concurrent request and reuses idle ones, so requests
     * run in parallel with no order among their callbacks.
     */
    private final ExecutorService mExecutor = Executors.newCachedThreadPool();

    public static HttpLite get() {
        return sHttpLite;
    }

    /**
     * params, when given, are added to the URL's query.
     */
    public <T> void doGet(String url, Map params, HttpCallback<T> callback) {
        if (params != null && !params.isEmpty()) {
            // Joins with & when the URL already has a query and starts one with ? otherwise; a
            // base of a?x=1 with y mapped to 2 becomes a?x=1&y=2.
            url += (url.contains("?") ? "&" : "?") + flattenParams(params);
        }
        request("GET", url, null, callback);
    }

    /**
     * The body is hl_form_params as given when hl_req_body_proto is x-www-form-urlencoded, else
     * the params themselves, encoded.
     */
    public <T> void doPost(String url, Map params, HttpCallback<T> callback) {
        // In form mode, the prebuilt hl_form_params string is sent untouched and the marker keys
        // themselves are not sent. Otherwise every entry is encoded, marker keys included. In form
        // mode a missing hl_form_params leaves the body null, and no body is written.
        String body = "x-www-form-urlencoded".equals(params.get("hl_req_body_proto"))
                ? (String) params.get("hl_form_params") : flattenParams(params);
        request("POST", url, body, callback);
    }

    private <T> void request(final String method, final String url, final String body, final HttpCallback<T> callback) {
        mExecutor.execute(new Runnable() {
            @Override
            public void run() {
                try {
                    // Everything, including parsing the URL, runs on the pool thread inside the
                    // try, so any failure reaches onFail rather than the caller.
                    HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
                    connection.setRequestMethod(method);
                    // Any body turns on output mode and gets the form content type, whether it was
                    // encoded here or passed in prebuilt.
                    if (body != null) {
                        connection.setDoOutput(true);
                        connection.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
                        try (OutputStream out = connection.getOutputStream()) {
                            out.write(body.getBytes(StandardCharsets.UTF_8));
                        }
                    }
                    // Any status other than 200, even another 2xx, counts as a failure, and its
                    // body is not read.
                    if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) {
                        throw new IOException("HTTP " + connection.getResponseCode() + " from " + url);
                    }
                    String json;
                    try (InputStream in = connection.getInputStream()) {
                        json = new String(in.readAllBytes(), StandardCharsets.UTF_8);
                    }
                    // A reply that doesn't fit the type makes Gson throw, which lands in onFail.
                    // An empty reply parses to null and still reaches onSuccess.
                    final T result = JsonUtils.jsonToBean(json, callback.getType());
                    // Both callbacks always run on the main thread, so they may touch views.
                    HandlerUtil.getMainHandler().post(new Runnable() {
                        @Override
                        public void run() {
                            callback.onSuccess(result);
                        }
                    });
                } catch (final Exception e) {
                    // Every Exception, from the network or from parsing, ends in onFail, so the
                    // pool thread never dies from a failed request.
                    HandlerUtil.getMainHandler().post(new Runnable() {
                        @Override
                        public void run() {
                            callback.onFail(e);
                        }
                    });
                }
            }
        });
    }

    /**
     * Decodes a raw query into its params, in order.
     */
    public static Map<String, Object> generateParams(String rawQuery) {
        // Keeps the order of the query; a repeated key keeps its first position but takes the last
        // value.
        Map<String, Object> params = new LinkedHashMap<>();
        if (!TextUtils.isEmpty(rawQuery)) {
            for (String pair : rawQuery.split("&")) {
                // A pair without = becomes a key with an empty value. a=b=c splits at the first =,
                // giving key a and value b=c.
                int equals = pair.indexOf('=');
                String key = equals < 0 ? pair : pair.substring(0, equals);
                String value = equals < 0 ? "" : pair.substring(equals + 1);
                params.put(URLDecoder.decode(key, StandardCharsets.UTF_8), URLDecoder.decode(value, StandardCharsets.UTF_8));
            }
        }
        return params;
    }

    /**
     * Encodes params into a query.
     */
    public static String flattenParams(Map<?, ?> params) {
        StringBuilder query = new StringBuilder();
        for (Map.Entry<?, ?> entry : params.entrySet()) {
            if (query.length() > 0) {
                query.append('&');
            }
            // Keys and values go through String.valueOf, so a null becomes the text null.
            // URLEncoder writes spaces as +, which generateParams decodes back.
            query.append(URLEncoder.encode(String.valueOf(entry.getKey()), StandardCharsets.UTF_8)).append('=')
                    .append(URLEncoder.encode(String.valueOf(entry.getValue()), StandardCharsets.UTF_8));
        }
        return query.toString();
    }

    /**
     * Subclassed with the reply's type, which the reply is parsed into.
     */
    public abstract static class HttpCallback<T> {

        public abstract void onSuccess(T result);

        public void onFail(Exception e) {
            // The default failure handling only logs the failure; subclasses override it to react.
            LogMan.wqculog(true, "请求失败：" + e);
        }

        Type getType() {
            // Reads T from the subclass's declared superclass, so the callback must directly
            // extend HttpCallback with a concrete type, as an anonymous new
            // HttpCallback<ResponseBody>() does. A raw subclass makes this cast throw inside
            // request, which then reports through onFail.
            return ((ParameterizedType) getClass().getGenericSuperclass()).getActualTypeArguments()[0];
        }
    }
}
