// Stand-in for Realm Java 4.x's io.realm.RealmList, written from the app's callers.
package io.realm;

import java.util.AbstractList;
import java.util.ArrayList;
import java.util.IdentityHashMap;
import java.util.List;

/**
 * The managed list held by a list field of a managed object (the app never makes unmanaged ones).
 * Changes need an open write transaction; adding an unmanaged object copies it into the Realm.
 */
public class RealmList<E extends RealmModel> extends AbstractList<E> implements OrderedRealmCollection<E> {
    final List<E> items = new ArrayList<E>();
    private final BaseRealm realm;
    private final Class<E> clazz;

    RealmList(BaseRealm realm, Class<E> clazz) {
        this.realm = realm;
        this.clazz = clazz;
    }

    @Override
    public E get(int location) {
        return items.get(location);
    }

    @Override
    public int size() {
        return items.size();
    }

    @Override
    public void add(int location, E object) {
        BaseRealm.checkInTransaction(realm.shared);
        object = ((Realm) realm).managed(object, new IdentityHashMap<Object, Object>());
        synchronized (realm.shared) {
            items.add(location, object);
        }
    }

    @Override
    public E remove(int location) {
        BaseRealm.checkInTransaction(realm.shared);
        synchronized (realm.shared) {
            return items.remove(location);
        }
    }

    @Override
    public void clear() {
        BaseRealm.checkInTransaction(realm.shared);
        synchronized (realm.shared) {
            items.clear();
        }
    }

    /** Deletes the listed objects themselves, which also empties the list. */
    public boolean deleteAllFromRealm() {
        List<Object> objects = new ArrayList<Object>(items);
        BaseRealm.delete(realm.shared, objects);
        return !objects.isEmpty();
    }

    public RealmQuery<E> where() {
        return new RealmQuery<E>(realm, clazz, () -> items);
    }

    @Override
    public boolean isValid() {
        return !realm.isClosed();
    }

    public void addChangeListener(OrderedRealmCollectionChangeListener<RealmList<E>> listener) {
        BaseRealm.addListener(realm, this, listener);
    }

    public void removeChangeListener(OrderedRealmCollectionChangeListener<RealmList<E>> listener) {
        BaseRealm.removeListener(realm.shared, this, listener);
    }

    public void removeAllChangeListeners() {
        BaseRealm.removeListener(realm.shared, this, null);
    }
}
