// Stand-in for Realm Java 4.x's io.realm.OrderedRealmCollection, written from the app's callers.
package io.realm;

import java.util.List;

public interface OrderedRealmCollection<E extends RealmModel> extends List<E> {
    /** False once the Realm instance the collection came from is closed. */
    boolean isValid();
}
