// Stand-in for Fast Android Networking's request priority. Written from the app's callers; OkHttp
// has no priorities, so the value is accepted and not used.
package com.androidnetworking.common;

public enum Priority {
    HIGH, MEDIUM
}
