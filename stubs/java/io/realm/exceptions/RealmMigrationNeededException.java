// Stand-in for Realm Java 4.x's io.realm.exceptions.RealmMigrationNeededException, written from the app's callers.
package io.realm.exceptions;

/** Thrown when a Realm file is opened with a schema that differs from the one it was created with. */
public class RealmMigrationNeededException extends RuntimeException {
    public RealmMigrationNeededException(String canonicalRealmPath, String detailMessage) {
        super(detailMessage + " (" + canonicalRealmPath + ")");
    }
}
