/*
 * Fetches a location text over HTTP on a new background thread and hands it to the callback on the
 * looper given at construction. ipMessage starts the thread and query does the blocking request.
 * The callback is called exactly once per ipMessage call, with empty text on any failure.
 */
package aaa.aaa.bbb;

import android.os.Handler;
import android.os.Looper;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * Asks the IP-location service where this device is and hands the location text to the callback
 * on the given looper. Any failure gives empty text. The service address is the setting
 * "ip.url" (a system property).
 */
public class IpUtil {
    public static final String URL_PROPERTY = "ip.url";
    private static final String DEFAULT_URL = "http://127.0.0.1:18081/ip";

    private final Handler handler;

    public IpUtil(Looper looper) {
        handler = new Handler(looper);
    }

    /**
     * Each call starts its own thread, so overlapping calls each deliver once, in the order their
     * requests finish.
     */
    public void ipMessage(final OnCallback<String> callback) {
        new Thread(new Runnable() {
            @Override
            public void run() {
                final String text = query();
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        callback.onCall(text);
                    }
                });
            }
        }).start();
    }

    private String query() {
        HttpURLConnection conn = null;
        try {
            // The property is read on every call, so changing it affects the next request; when
            // the property is unset, DEFAULT_URL is used.
            conn = (HttpURLConnection) new URL(System.getProperty(URL_PROPERTY, DEFAULT_URL)).openConnection();
            // Both limits are 3000 ms, so a service that never answers yields empty text after a
            // few seconds rather than hanging the thread.
            conn.setConnectTimeout(3000);
            conn.setReadTimeout(3000);
            // Any status other than 200 gives empty text without reading the body.
            if (conn.getResponseCode() != 200) {
                return "";
            }
            InputStream in = conn.getInputStream();
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buf = new byte[1024];
            int n;
            while ((n = in.read(buf)) != -1) {
                out.write(buf, 0, n);
            }
            // The body is decoded as UTF-8 and trimmed, so a response of only whitespace also
            // yields empty text.
            return out.toString("UTF-8").trim();
        } catch (Exception e) {
            return "";
        } finally {
            // Runs on every path, including the early return for a non-200 status and the failure
            // path.
            if (conn != null) {
                conn.disconnect();
            }
        }
    }
}
