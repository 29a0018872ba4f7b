// Stand-in for Realm Java 4.x's io.realm.RealmModel, written from the app's callers.
package io.realm;

/** Marker of the model classes. */
public interface RealmModel {
}
