/*
 * Stand-in for xUtils 2's HttpUtils (not served): a real HTTP request on a background thread; the answer,
 * or the failure, is handed to the callback on the main thread.
 */
package com.lidroid.xutils;

import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import com.lidroid.xutils.exception.HttpException;
import com.lidroid.xutils.http.RequestParams;
import com.lidroid.xutils.http.ResponseInfo;
import com.lidroid.xutils.http.callback.RequestCallBack;
import com.lidroid.xutils.http.client.HttpRequest;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;

public class HttpUtils {

    /**
     * Returns nothing and calls only onSuccess or onFailure, unlike xUtils 2, whose send returns
     * an HttpHandler that can cancel the request and which also calls onStart and onLoading.
     */
    public void send(final HttpRequest.HttpMethod method, final String url, final RequestParams params,
                     final RequestCallBack<String> callBack) {
        final Handler main = new Handler(Looper.getMainLooper());
        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    final String result = request(method, url, params);
                    main.post(new Runnable() {
                        @Override
                        public void run() {
                            callBack.onSuccess(new ResponseInfo<String>(result));
                        }
                    });
                    Log.d("HttpUtils", method + " " + url + " -> " + result);
                } catch (final IOException e) {
                    main.post(new Runnable() {
                        @Override
                        public void run() {
                            callBack.onFailure(new HttpException(e), e.getMessage());
                        }
                    });
                    Log.d("HttpUtils", method + " " + url + " failed: " + e);
                }
            }
        }).start();
    }

    private static String request(HttpRequest.HttpMethod method, String url, RequestParams params) throws IOException {
        HttpURLConnection conn = (HttpURLConnection) new URL(url).openConnection();
        conn.setRequestMethod(method.name());
        if (method == HttpRequest.HttpMethod.POST && params != null) {
            conn.setDoOutput(true);
            conn.setRequestProperty("Content-Type", "application/x-www-form-urlencoded; charset=utf-8");
            OutputStream out = conn.getOutputStream();
            out.write(params.formBody().getBytes(StandardCharsets.UTF_8));
            out.close();
        }
        if (conn.getResponseCode() >= 400) {
            throw new IOException("HTTP " + conn.getResponseCode() + " " + conn.getResponseMessage());
        }
        InputStream in = conn.getInputStream();
        ByteArrayOutputStream body = new ByteArrayOutputStream();
        byte[] buffer = new byte[4096];
        int len;
        while ((len = in.read(buffer)) != -1) {
            body.write(buffer, 0, len);
        }
        in.close();
        return new String(body.toByteArray(), StandardCharsets.UTF_8);
    }
}
