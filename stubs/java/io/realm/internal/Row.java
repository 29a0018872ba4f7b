// Stand-in for Realm Java 4.x's io.realm.internal.Row, written from the app's callers (MainModuleMediator.newInstance).
// The in-memory store keeps no native rows: a managed object's own fields are its row, so nothing is passed here.
package io.realm.internal;

public interface Row {
}
