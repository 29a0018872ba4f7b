// Stand-in for Realm Java 4.x's io.realm.OrderedRealmCollectionSnapshot, written from the app's callers.
package io.realm;

import java.util.AbstractList;
import java.util.Collections;
import java.util.List;

/** A fixed list of the results at the time it was taken; its indexes stay put while rows are deleted. */
public class OrderedRealmCollectionSnapshot<E extends RealmModel> extends AbstractList<E> implements OrderedRealmCollection<E> {
    private final BaseRealm realm;
    private final List<E> items;

    OrderedRealmCollectionSnapshot(BaseRealm realm, List<E> items) {
        this.realm = realm;
        this.items = items;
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
    public boolean isValid() {
        return !realm.isClosed();
    }

    public void deleteFromRealm(int location) {
        BaseRealm.delete(realm.shared, Collections.singletonList(items.get(location)));
    }
}
