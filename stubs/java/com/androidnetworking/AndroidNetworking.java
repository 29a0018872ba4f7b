// Stand-in for Fast Android Networking's entry point, which no registry here serves:
// initialize(Context, OkHttpClient) sets the client, get(url) starts a GET and post(url) a POST
// request. Written from the app's callers; the requests are made with OkHttp 3 (see ANRequest).
package com.androidnetworking;

import android.content.Context;

import com.androidnetworking.common.ANRequest;

import okhttp3.OkHttpClient;

public class AndroidNetworking {

    /** The client of every request that sets none, until initialize sets the app's client. */
    public static OkHttpClient client = new OkHttpClient();

    public static void initialize(Context context, OkHttpClient client) {
        AndroidNetworking.client = client;
    }

    public static ANRequest.GetRequestBuilder get(String url) {
        return new ANRequest.GetRequestBuilder(url);
    }

    public static ANRequest.PostRequestBuilder post(String url) {
        return new ANRequest.PostRequestBuilder(url);
    }
}
