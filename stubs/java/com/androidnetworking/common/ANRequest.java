// Replacement for Fast Android Networking's ANRequest and its builder: runs the request through OkHttp.
package com.androidnetworking.common;

import android.os.Handler;
import android.os.Looper;

import com.androidnetworking.AndroidNetworking;
import com.androidnetworking.error.ANError;
import com.androidnetworking.interfaces.JSONObjectRequestListener;

import org.json.JSONObject;

import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

public class ANRequest {

    private final Request request;
    private final OkHttpClient client;
    private final Priority priority;

    private ANRequest(Builder builder) {
        Request.Builder rb = new Request.Builder().url(builder.url).headers(builder.headers.build());
        if (builder.method.equals("POST")) {
            // This stub sends no content type with the POST body.
            rb.post(RequestBody.create(null, builder.body));
        }
        request = rb.build();
        client = builder.client != null ? builder.client : AndroidNetworking.getClient();
        priority = builder.priority;
    }

    public ANResponse executeForString() {
        try (Response response = client.newCall(request).execute()) {
            String body = response.body() != null ? response.body().string() : "";
            if (response.isSuccessful()) {
                return new ANResponse(body, null);
            }
            // A failed status gives an ANError whose message carries the code and body, unlike the
            // library, whose ANError exposes them through its error code and error body fields.
            return new ANResponse(null, new ANError("HTTP " + response.code() + " " + body));
        } catch (Exception e) {
            return new ANResponse(null, new ANError(e));
        }
    }

    public void getAsJSONObject(JSONObjectRequestListener listener) {
        Handler main = new Handler(Looper.getMainLooper());
        Thread thread = new Thread(() -> {
            ANResponse response = executeForString();
            if (!response.isSuccess()) {
                main.post(() -> listener.onError(response.getError()));
                return;
            }
            try {
                JSONObject json = new JSONObject((String) response.getResult());
                main.post(() -> listener.onResponse(json));
            } catch (Exception e) {
                main.post(() -> listener.onError(new ANError(e)));
            }
        });
        // Priority only sets this request's own thread priority here, while the library uses it to
        // order requests in its shared executor.
        thread.setPriority(priority == Priority.LOW ? Thread.MIN_PRIORITY
                : priority == Priority.MEDIUM ? Thread.NORM_PRIORITY : Thread.MAX_PRIORITY);
        thread.start();
    }

    public static class Builder {

        private final String method;
        private final String url;
        private final okhttp3.Headers.Builder headers = new okhttp3.Headers.Builder();
        private byte[] body = new byte[0];
        private OkHttpClient client;
        private Priority priority = Priority.MEDIUM;

        public Builder(String method, String url) {
            this.method = method;
            this.url = url;
        }

        public Builder addHeaders(String name, String value) {
            headers.add(name, value);
            return this;
        }

        public Builder addByteBody(byte[] bytes) {
            body = bytes;
            return this;
        }

        public Builder setPriority(Priority p) {
            priority = p;
            return this;
        }

        public Builder setOkHttpClient(OkHttpClient c) {
            client = c;
            return this;
        }

        public ANRequest build() {
            return new ANRequest(this);
        }
    }
}
