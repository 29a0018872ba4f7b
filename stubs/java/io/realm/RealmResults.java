// Stand-in for Realm Java 4.x's io.realm.RealmResults, written from the app's callers.
package io.realm;

import io.realm.internal.ColumnInfo;
import io.realm.internal.SharedRealm;

import java.lang.reflect.Field;
import java.util.AbstractList;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Iterator;
import java.util.List;
import java.util.function.Predicate;
import java.util.function.Supplier;

/**
 * Live query results: the query is evaluated again on access whenever the store has changed since the
 * last evaluation or a write transaction is open. Iterators work on the contents at their creation.
 */
public class RealmResults<E extends RealmModel> extends AbstractList<E> implements OrderedRealmCollection<E> {
    private final BaseRealm realm;
    private final Class<E> clazz;
    private final Supplier<? extends List<?>> source;
    private final Predicate<Object> filter;
    private final Comparator<Object> order;
    private List<E> cache;
    private long cacheVersion;

    RealmResults(BaseRealm realm, Class<E> clazz, Supplier<? extends List<?>> source, Predicate<Object> filter, Comparator<Object> order) {
        this.realm = realm;
        this.clazz = clazz;
        this.source = source;
        this.filter = filter;
        this.order = order;
    }

    /** The current contents; the returned list is never changed afterwards. */
    @SuppressWarnings("unchecked")
    List<E> list() {
        // Reading results never checks here that the Realm is open or used on its own thread,
        // unlike Realm, whose RealmResults throw IllegalStateException then.
        SharedRealm shared = realm.shared;
        synchronized (shared) {
            if (cache == null || cacheVersion != shared.version || shared.writeLock.isLocked()) {
                List<E> rows = new ArrayList<E>();
                for (Object row : source.get()) {
                    if (filter == null || filter.test(row)) {
                        rows.add((E) row);
                    }
                }
                if (order != null) {
                    Collections.sort(rows, order);
                }
                cache = rows;
                cacheVersion = shared.version;
            }
            return cache;
        }
    }

    @Override
    public E get(int location) {
        return list().get(location);
    }

    @Override
    public int size() {
        return list().size();
    }

    @Override
    public Iterator<E> iterator() {
        return Collections.unmodifiableList(list()).iterator();
    }

    @Override
    public int indexOf(Object object) {
        return list().indexOf(object);
    }

    public E last() {
        List<E> rows = list();
        if (rows.isEmpty()) {
            throw new IndexOutOfBoundsException("No results were found.");
        }
        return rows.get(rows.size() - 1);
    }

    /** Long for integer fields, Double for floating point ones, null when there are no results. */
    public Number max(String fieldName) {
        return extreme(fieldName, 1);
    }

    public Number min(String fieldName) {
        return extreme(fieldName, -1);
    }

    private Number extreme(String fieldName, int sign) {
        Field field = ColumnInfo.of(clazz).field(fieldName);
        Number best = null;
        for (E row : list()) {
            // A field that is not numeric fails here with ClassCastException, and only when some
            // row holds a non-null value, unlike Realm, which throws IllegalArgumentException for
            // any field that is not int, float or double.
            Number value = (Number) ColumnInfo.get(field, row);
            if (value != null && (best == null || sign * RealmQuery.compare(value, best) > 0)) {
                best = value;
            }
        }
        if (best instanceof Float || best instanceof Double) {
            return Double.valueOf(best.doubleValue());
        }
        return best == null ? null : Long.valueOf(best.longValue());
    }

    public boolean deleteAllFromRealm() {
        List<E> rows = list();
        BaseRealm.delete(realm.shared, rows);
        return !rows.isEmpty();
    }

    public OrderedRealmCollectionSnapshot<E> createSnapshot() {
        return new OrderedRealmCollectionSnapshot<E>(realm, list());
    }

    /** New live results with the same query, sorted ascending by the field. */
    public RealmResults<E> sort(String fieldName) {
        return new RealmResults<E>(realm, clazz, source, filter, comparator(clazz, new String[] { fieldName }, new Sort[] { Sort.ASCENDING }));
    }

    public RealmQuery<E> where() {
        return new RealmQuery<E>(realm, clazz, () -> list());
    }

    @Override
    public boolean isValid() {
        return !realm.isClosed();
    }

    public void addChangeListener(OrderedRealmCollectionChangeListener<RealmResults<E>> listener) {
        BaseRealm.addListener(realm, this, listener);
    }

    public void removeChangeListener(OrderedRealmCollectionChangeListener<RealmResults<E>> listener) {
        BaseRealm.removeListener(realm.shared, this, listener);
    }

    public void removeAllChangeListeners() {
        BaseRealm.removeListener(realm.shared, this, null);
    }

    /** A stable sort on the fields in turn; null sorts first in ascending order. */
    static Comparator<Object> comparator(Class<?> clazz, String[] fieldNames, Sort[] orders) {
        final Field[] fields = new Field[fieldNames.length];
        for (int i = 0; i < fields.length; i++) {
            fields[i] = ColumnInfo.of(clazz).field(fieldNames[i]);
        }
        return (a, b) -> {
            for (int i = 0; i < fields.length; i++) {
                Object x = ColumnInfo.get(fields[i], a);
                Object y = ColumnInfo.get(fields[i], b);
                int c = x == null ? (y == null ? 0 : -1) : (y == null ? 1 : RealmQuery.compare(x, y));
                if (c != 0) {
                    return orders[i] == Sort.DESCENDING ? -c : c;
                }
            }
            return 0;
        };
    }
}
