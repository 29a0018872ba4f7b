// Stand-in for the networking library's request error, known only by its short name com.a.d.a_2:
// a transport error, a non-2xx answer or a body that is no JSON object. Written from the app's
// callers, which only call toString().
package com.a.d;

public class a_2 extends Exception {
    public a_2(String message, Throwable cause) {
        super(message, cause);
    }
}
