// Stand-in for the networking library's request priority, known only by its short name com.a.b.e.
// Written from the app's callers; OkHttp has no priorities, so the value is accepted and not used.
package com.a.b;

public enum e {
    HIGH, MEDIUM
}
