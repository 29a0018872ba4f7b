// Stand-in for Fast Android Networking's request and its GET and POST builders. Written from the
// app's callers: GET setPriority, setOkHttpClient, getResponseOnlyFromNetwork, build; POST
// addBodyParameter, addHeaders, setPriority, build; then getAsJSONObject(listener). The request runs
// asynchronously on OkHttp 3, the body is parsed as a JSON object and the listener is called on the
// main thread; a transport error, a non-2xx answer or a body that is no JSON object goes to onError.
package com.androidnetworking.common;

import android.os.Handler;
import android.os.Looper;

import com.androidnetworking.AndroidNetworking;
import com.androidnetworking.error.ANError;
import com.androidnetworking.interfaces.JSONObjectRequestListener;

import org.json.JSONException;
import org.json.JSONObject;

import java.io.IOException;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.FormBody;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

public class ANRequest {

    private final Request.Builder request;
    private final FormBody.Builder form;
    private OkHttpClient client = AndroidNetworking.client;

    private ANRequest(String url, boolean post) {
        request = new Request.Builder().url(url);
        form = post ? new FormBody.Builder() : null;
    }

    public static class GetRequestBuilder {
        private final ANRequest request;

        public GetRequestBuilder(String url) {
            request = new ANRequest(url, false);
        }

        /** Accepted: OkHttp runs requests in order. */
        public GetRequestBuilder setPriority(Priority priority) {
            return this;
        }

        /** The client (timeouts) for this request. */
        public GetRequestBuilder setOkHttpClient(OkHttpClient client) {
            request.client = client;
            return this;
        }

        /** Accepted: the clients here keep no response cache, so every answer is from the network. */
        public GetRequestBuilder getResponseOnlyFromNetwork() {
            return this;
        }

        public ANRequest build() {
            return request;
        }
    }

    public static class PostRequestBuilder {
        private final ANRequest request;

        public PostRequestBuilder(String url) {
            request = new ANRequest(url, true);
        }

        /** A form field. */
        public PostRequestBuilder addBodyParameter(String key, String value) {
            request.form.add(key, value);
            return this;
        }

        public PostRequestBuilder addHeaders(String name, String value) {
            request.request.header(name, value);
            return this;
        }

        /** Accepted: OkHttp runs requests in order. */
        public PostRequestBuilder setPriority(Priority priority) {
            return this;
        }

        public ANRequest build() {
            return request;
        }
    }

    public void getAsJSONObject(final JSONObjectRequestListener listener) {
        if (form != null) {
            request.post(form.build());
        }
        final Handler main = new Handler(Looper.getMainLooper());
        client.newCall(request.build()).enqueue(new Callback() {
            @Override
            public void onFailure(Call call, IOException ex) {
                fail(new ANError(ex.toString() + " for " + call.request().url(), ex));
            }

            @Override
            public void onResponse(Call call, Response response) throws IOException {
                String body = response.body().string();
                if (!response.isSuccessful()) {
                    fail(new ANError("HTTP " + response.code() + " for " + call.request().url() + ": " + body, null));
                    return;
                }
                try {
                    final JSONObject json = new JSONObject(body);
                    main.post(new Runnable() {
                        @Override
                        public void run() {
                            listener.onResponse(json);
                        }
                    });
                } catch (JSONException ex) {
                    fail(new ANError("no JSON object from " + call.request().url() + ": " + ex.getMessage(), ex));
                }
            }

            private void fail(final ANError error) {
                main.post(new Runnable() {
                    @Override
                    public void run() {
                        listener.onError(error);
                    }
                });
            }
        });
    }
}
