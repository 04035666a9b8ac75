/*
 * Sends each JSON POST on a new thread and reports the result through the listener on the main
 * looper. The listener gets the HTTP status together with the body. The body is read from the
 * input stream, or from the error stream for statuses of 400 and up. A failure before any status
 * arrives leaves NO_RESPONSE and an empty body.
 */
package com.meltelio.sdk.ble.keepfit.service.util;

import android.os.Handler;
import android.os.Looper;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;

import org.json.JSONObject;

/**
 * Posts a JSON request on a background thread and hands the HTTP status and body to the listener
 * on the main thread; NO_RESPONSE when no answer came (host unreachable, timeout).
 */
public class HttpJsonClient {
    /**
     * -1 lies outside the range of HTTP statuses, so a listener can tell it apart from any real
     * answer.
     */
    public static final int NO_RESPONSE = -1;

    public interface AuthResultListener {
        void onResult(int code, String body);
    }

    public static void post(final String url, final JSONObject json, final AuthResultListener listener) {
        // The handler is built on the calling thread but bound to the main looper, so the result
        // lands on the main thread whichever thread called post.
        final Handler main = new Handler(Looper.getMainLooper());
        new Thread(() -> {
            int code = NO_RESPONSE;
            String body = "";
            try {
                HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
                connection.setConnectTimeout(10000);
                connection.setReadTimeout(10000);
                connection.setDoOutput(true);
                connection.setRequestMethod("POST");
                connection.setRequestProperty("Content-Type", "application/json; charset=utf-8");
                try (OutputStream out = connection.getOutputStream()) {
                    out.write(json.toString().getBytes(StandardCharsets.UTF_8));
                }
                code = connection.getResponseCode();
                // A status of 400 or more has its body on the error stream, which can be null; the
                // check below covers that.
                InputStream in = code < 400 ? connection.getInputStream() : connection.getErrorStream();
                if (in != null) {
                    ByteArrayOutputStream bytes = new ByteArrayOutputStream();
                    byte[] buffer = new byte[4096];
                    for (int n; (n = in.read(buffer)) > 0; ) {
                        bytes.write(buffer, 0, n);
                    }
                    in.close();
                    body = bytes.toString("UTF-8");
                }
            } catch (Exception e) {
                // An exception after getResponseCode keeps the real status but leaves the body
                // empty, while one before it keeps NO_RESPONSE.
                Logger.error("HttpJsonClient", "POST " + url + " failed: " + e);
            }
            final int result = code;
            final String text = body;
            main.post(() -> listener.onResult(result, text));
        }).start();
    }
}
