// Stand-in for Realm Java 4.x's io.realm.Sort, written from the app's callers.
package io.realm;

public enum Sort {
    ASCENDING,
    DESCENDING
}
