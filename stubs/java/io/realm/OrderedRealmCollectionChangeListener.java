// Stand-in for Realm Java 4.x's io.realm.OrderedRealmCollectionChangeListener, written from the app's callers.
// T is unbounded: the app implements the raw type as onChange(Object, OrderedCollectionChangeSet).
package io.realm;

public interface OrderedRealmCollectionChangeListener<T> {
    void onChange(T t, OrderedCollectionChangeSet changeSet);
}
