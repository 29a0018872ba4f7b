// Stand-in for the networking library's entry point, known only by its short name com.a.a_2:
// a(Context, a.w) sets the client, a(url) starts a GET and b(url) a POST request. Written from the
// app's callers; the requests are made with OkHttp 3 (see HttpRequest).
package com.a;

import android.content.Context;

public class a_2 {

    static a.w client = new a.w(); // until a(Context, a.w) sets the app's client

    public static void a(Context context, a.w client) {
        a_2.client = client;
    }

    public static HttpRequest a(String url) {
        return new HttpRequest(url, false);
    }

    public static HttpRequest b(String url) {
        return new HttpRequest(url, true);
    }
}
