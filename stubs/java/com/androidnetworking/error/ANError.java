// Stand-in for Fast Android Networking's request error: a transport error, a non-2xx answer or a
// body that is no JSON object. Written from the app's callers, which only call toString().
package com.androidnetworking.error;

public class ANError extends Exception {
    public ANError(String message, Throwable cause) {
        super(message, cause);
    }
}
