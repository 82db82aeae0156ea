/*
 * Keeps one shared OkHttpClient with a 10 s connect and a 15 s read timeout. Each post first
 * rewrites its url through resolve and then sends the body asynchronously as a form.
 */
package com.lib.http;

import android.content.Context;

import java.util.concurrent.TimeUnit;

import okhttp3.Callback;
import okhttp3.FormBody;
import okhttp3.OkHttpClient;
import okhttp3.Request;

/**
 * The app's HTTP client. Requests to the API host go to the base address set by the system
 * property "api.base" (default http://127.0.0.1:18080).
 */
public class HttpClient {
    /** The API host the app's urls name. */
    public static final String API_HOST = "https://api.example";
    private static HttpClient instance;
    private final OkHttpClient client = new OkHttpClient.Builder()
            .connectTimeout(10, TimeUnit.SECONDS)
            .readTimeout(15, TimeUnit.SECONDS)
            .build();

    /**
     * Synchronized, so threads that call it first at the same moment still get one shared
     * instance.
     */
    public static synchronized HttpClient getInstance() {
        if (instance == null) {
            instance = new HttpClient();
        }
        return instance;
    }

    public static String getBaseUrl() {
        // The property is read on every call, so changing it takes effect from the next request
        // on.
        return System.getProperty("api.base", "http://127.0.0.1:18080");
    }

    /** The url with the API host replaced by the base address. */
    public static String resolve(String url) {
        if (url != null && url.startsWith(API_HOST)) {
            return getBaseUrl() + url.substring(API_HOST.length());
        }
        return url;
    }

    /** Posts the body as the form field "data"; the callback runs on a worker thread. */
    public void post(Context context, String url, String body, Callback callback) {
        Request request = new Request.Builder()
                .url(resolve(url))
                .post(new FormBody.Builder().add("data", body == null ? "" : body).build())
                .build();
        client.newCall(request).enqueue(callback);
    }
}
