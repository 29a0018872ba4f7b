// Stand-in for the networking library's request builders and request (unnamed in the app, reached
// only through com.a.a_2's call chains). Written from the app's callers: GET
// a(priority).a(client).a().b().a(listener), POST b(field, value).a(header, value).a(priority).a()
// .a(listener). The request runs asynchronously on OkHttp 3, the body is parsed as a JSON object and
// the listener is called on the main thread; a transport error, a non-2xx answer or a body that is
// no JSON object goes to the error callback.
package com.a;

import android.os.Handler;
import android.os.Looper;

import com.a.b.e;
import com.a.f.g;

import org.json.JSONException;
import org.json.JSONObject;

import java.io.IOException;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.FormBody;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

public class HttpRequest {

    private final Request.Builder request;
    private final FormBody.Builder form;
    private OkHttpClient client = a_2.client.client;

    HttpRequest(String url, boolean post) {
        request = new Request.Builder().url(url);
        form = post ? new FormBody.Builder() : null;
    }

    /** Priority: accepted, OkHttp runs requests in order. */
    public HttpRequest a(e priority) {
        return this;
    }

    /** The client (timeouts) for this request. */
    public HttpRequest a(a.w client) {
        this.client = client.client;
        return this;
    }

    /** POST form field. */
    public HttpRequest b(String key, String value) {
        form.add(key, value);
        return this;
    }

    /** Header. */
    public HttpRequest a(String name, String value) {
        request.header(name, value);
        return this;
    }

    /** Ends the builder (GET: first of the two finishing calls; POST: build). */
    public HttpRequest a() {
        return this;
    }

    /** Ends the GET builder (build). */
    public HttpRequest b() {
        return this;
    }

    public void a(final g listener) {
        if (form != null) {
            request.post(form.build());
        }
        final Handler main = new Handler(Looper.getMainLooper());
        client.newCall(request.build()).enqueue(new Callback() {
            @Override
            public void onFailure(Call call, IOException ex) {
                fail(new com.a.d.a_2(ex.toString() + " for " + call.request().url(), ex));
            }

            @Override
            public void onResponse(Call call, Response response) throws IOException {
                String body = response.body().string();
                if (!response.isSuccessful()) {
                    fail(new com.a.d.a_2("HTTP " + response.code() + " for " + call.request().url() + ": " + body, null));
                    return;
                }
                try {
                    final JSONObject json = new JSONObject(body);
                    main.post(new Runnable() {
                        @Override
                        public void run() {
                            listener.a(json);
                        }
                    });
                } catch (JSONException ex) {
                    fail(new com.a.d.a_2("no JSON object from " + call.request().url() + ": " + ex.getMessage(), ex));
                }
            }

            private void fail(final com.a.d.a_2 error) {
                main.post(new Runnable() {
                    @Override
                    public void run() {
                        listener.a(error);
                    }
                });
            }
        });
    }
}
