// Stand-in for Realm Java 4.x's io.realm.internal.RealmObjectProxy, written from the app's callers.
package io.realm.internal;

import io.realm.RealmModel;

/** Implemented by the managed subclasses (io.realm.XxxRealmProxy) of the model classes. */
public interface RealmObjectProxy {
    void realm$injectObjectContext();

    /** Type of the cache handed to RealmProxyMediator.createDetachedCopy. */
    class CacheData<E extends RealmModel> {
    }
}
