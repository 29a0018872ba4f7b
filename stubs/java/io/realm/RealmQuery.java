// Stand-in for Realm Java 4.x's io.realm.RealmQuery, written from the app's callers.
package io.realm;

import io.realm.internal.ColumnInfo;

import java.lang.reflect.Field;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.Deque;
import java.util.List;
import java.util.function.Predicate;
import java.util.function.Supplier;

/**
 * A condition tree over the rows of a table, a RealmList or other results. A field name may be a path
 * through links, lists and backlinks ("owner_slides.sunititems.sunit.sid"); a condition on a path
 * matches when any value reached matches, and a null link reaches nothing. AND binds tighter than
 * or(); not() negates the next condition or group.
 */
public class RealmQuery<E extends RealmModel> {
    private final BaseRealm realm;
    private final Class<E> clazz;
    private final Supplier<? extends List<?>> source;
    private final Deque<Group> groups = new ArrayDeque<Group>();
    private boolean negateNext;

    RealmQuery(BaseRealm realm, Class<E> clazz, Supplier<? extends List<?>> source) {
        this.realm = realm;
        this.clazz = clazz;
        this.source = source;
        groups.push(new Group(false));
    }

    public RealmQuery<E> equalTo(String fieldName, Integer value) {
        return add(fieldName, Integer.class, v -> equal(v, value));
    }

    public RealmQuery<E> equalTo(String fieldName, Long value) {
        return add(fieldName, Long.class, v -> equal(v, value));
    }

    public RealmQuery<E> equalTo(String fieldName, String value) {
        return add(fieldName, String.class, v -> equal(v, value));
    }

    public RealmQuery<E> equalTo(String fieldName, Boolean value) {
        return add(fieldName, Boolean.class, v -> equal(v, value));
    }

    public RealmQuery<E> notEqualTo(String fieldName, Integer value) {
        return add(fieldName, Integer.class, v -> !equal(v, value));
    }

    public RealmQuery<E> notEqualTo(String fieldName, String value) {
        return add(fieldName, String.class, v -> !equal(v, value));
    }

    public RealmQuery<E> lessThan(String fieldName, int value) {
        return add(fieldName, Integer.class, v -> v != null && compare(v, value) < 0);
    }

    public RealmQuery<E> lessThan(String fieldName, Date value) {
        return add(fieldName, Date.class, v -> v != null && compare(v, value) < 0);
    }

    public RealmQuery<E> greaterThan(String fieldName, int value) {
        return add(fieldName, Integer.class, v -> v != null && compare(v, value) > 0);
    }

    public RealmQuery<E> lessThanOrEqualTo(String fieldName, long value) {
        return add(fieldName, Long.class, v -> v != null && compare(v, value) <= 0);
    }

    public RealmQuery<E> in(String fieldName, Integer[] values) {
        return in(fieldName, Integer.class, values);
    }

    public RealmQuery<E> in(String fieldName, String[] values) {
        return in(fieldName, String.class, values);
    }

    /** As in Realm 4, an empty array is rejected rather than matching nothing. */
    private RealmQuery<E> in(String fieldName, Class<?> type, Object[] values) {
        if (values == null || values.length == 0) {
            throw new IllegalArgumentException("Non-empty 'values' must be provided.");
        }
        return add(fieldName, type, v -> {
            for (Object value : values) {
                if (equal(v, value)) {
                    return true;
                }
            }
            return false;
        });
    }

    public RealmQuery<E> isNull(String fieldName) {
        return add(fieldName, null, v -> v == null);
    }

    /** For list and backlink fields. */
    public RealmQuery<E> isEmpty(String fieldName) {
        // Only an empty list or backlink matches here, and a zero-length String field never does,
        // unlike Realm, where isEmpty also matches zero-length strings and byte arrays.
        return add(fieldName, null, v -> v instanceof List && ((List<?>) v).isEmpty());
    }

    public RealmQuery<E> not() {
        negateNext = true;
        return this;
    }

    public RealmQuery<E> or() {
        groups.peek().ors.add(new ArrayList<Predicate<Object>>());
        return this;
    }

    public RealmQuery<E> beginGroup() {
        groups.push(new Group(negateNext));
        negateNext = false;
        return this;
    }

    public RealmQuery<E> endGroup() {
        Group group = groups.pop();
        groups.peek().and().add(group);
        return this;
    }

    public E findFirst() {
        List<E> rows = findAll().list();
        return rows.isEmpty() ? null : rows.get(0);
    }

    public RealmResults<E> findAll() {
        return new RealmResults<E>(realm, clazz, source, groups.getLast(), null);
    }

    public RealmResults<E> findAllSorted(String fieldName) {
        return findAllSorted(fieldName, Sort.ASCENDING);
    }

    public RealmResults<E> findAllSorted(String fieldName, Sort sortOrder) {
        return sorted(new String[] { fieldName }, new Sort[] { sortOrder });
    }

    public RealmResults<E> findAllSorted(String fieldName1, Sort sortOrder1, String fieldName2, Sort sortOrder2) {
        return sorted(new String[] { fieldName1, fieldName2 }, new Sort[] { sortOrder1, sortOrder2 });
    }

    private RealmResults<E> sorted(String[] fieldNames, Sort[] orders) {
        return new RealmResults<E>(realm, clazz, source, groups.getLast(), RealmResults.comparator(clazz, fieldNames, orders));
    }

    /** Adds a condition on the values the path reaches; type is the argument's type, checked against the field. */
    private RealmQuery<E> add(String path, Class<?> type, Predicate<Object> test) {
        // Nothing here checks that the Realm is still open or is used on its own thread, unlike
        // Realm, whose query conditions throw IllegalStateException in either case.
        String[] names = path.split("\\.");
        final Field[] chain = new Field[names.length];
        Class<?> current = clazz;
        for (int i = 0; i < names.length; i++) {
            if (current == null) {
                throw new IllegalArgumentException("Invalid query: '" + names[i - 1] + "' in '" + path + "' is not a link");
            }
            chain[i] = ColumnInfo.of(current).field(names[i]);
            current = ColumnInfo.linkedClass(chain[i]);
        }
        if (type != null && kind(chain[chain.length - 1].getType()) != kind(type)) {
            throw new IllegalArgumentException("Field '" + path + "' is not of type " + type.getSimpleName());
        }
        Predicate<Object> condition = row -> {
            for (Object value : values(row, chain)) {
                if (test.test(value)) {
                    return true;
                }
            }
            return false;
        };
        groups.peek().and().add(negateNext ? condition.negate() : condition);
        negateNext = false;
        return this;
    }

    /** The values a field path reaches from a row; links and lists on the way fan out. */
    private static List<Object> values(Object row, Field[] chain) {
        List<Object> level = Collections.singletonList(row);
        for (int i = 0; i < chain.length; i++) {
            List<Object> next = new ArrayList<Object>();
            for (Object object : level) {
                Object value = ColumnInfo.get(chain[i], object);
                if (i == chain.length - 1) {
                    next.add(value);
                } else if (value instanceof List) {
                    next.addAll((List<?>) value);
                } else if (value != null) {
                    next.add(value);
                }
            }
            level = next;
        }
        return level;
    }

    private static Class<?> kind(Class<?> type) {
        if (type == int.class || type == long.class || type == Integer.class || type == Long.class) {
            return Long.class;
        }
        return type == boolean.class ? Boolean.class : type;
    }

    static boolean equal(Object a, Object b) {
        return a == null || b == null ? a == b : compare(a, b) == 0;
    }

    /** Numbers compare by value across Integer and Long; other values by their natural order. */
    @SuppressWarnings("unchecked")
    static int compare(Object a, Object b) {
        if (a instanceof Number && b instanceof Number) {
            Number x = (Number) a;
            Number y = (Number) b;
            if (x instanceof Float || x instanceof Double || y instanceof Float || y instanceof Double) {
                return Double.compare(x.doubleValue(), y.doubleValue());
            }
            return Long.compare(x.longValue(), y.longValue());
        }
        return ((Comparable<Object>) a).compareTo(b);
    }

    /** OR of AND-lists of conditions. */
    private static final class Group implements Predicate<Object> {
        final List<List<Predicate<Object>>> ors = new ArrayList<List<Predicate<Object>>>();
        private final boolean negate;

        Group(boolean negate) {
            this.negate = negate;
            ors.add(new ArrayList<Predicate<Object>>());
        }

        List<Predicate<Object>> and() {
            return ors.get(ors.size() - 1);
        }

        @Override
        public boolean test(Object row) {
            for (List<Predicate<Object>> and : ors) {
                boolean all = true;
                for (Predicate<Object> condition : and) {
                    if (!condition.test(row)) {
                        all = false;
                        break;
                    }
                }
                if (all) {
                    return !negate;
                }
            }
            return negate;
        }
    }
}
