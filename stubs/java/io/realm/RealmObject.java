// Stand-in for Realm Java 4.x's io.realm.RealmObject, written from the app's callers.
package io.realm;

import java.util.Collections;

/**
 * Base class of the model classes. A managed object is the stored instance itself; realm is set while
 * it is in the store (to the instance that created it) and null when it is unmanaged or deleted.
 */
public abstract class RealmObject implements RealmModel {
    transient BaseRealm realm;

    public final void deleteFromRealm() {
        if (realm == null) {
            throw new IllegalStateException("Object not managed by Realm, or already deleted, so it cannot be removed.");
        }
        BaseRealm.delete(realm.shared, Collections.singletonList(this));
    }
}
