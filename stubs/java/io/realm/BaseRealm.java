// Stand-in for Realm Java 4.x's io.realm.BaseRealm, written from the app's callers.
// It carries the transactions of the in-memory store, deletion with its cascades, and change delivery.
package io.realm;

import android.os.Handler;
import android.os.Looper;

import io.realm.annotations.LinkingObjects;
import io.realm.exceptions.RealmException;
import io.realm.internal.ColumnInfo;
import io.realm.internal.RealmObjectProxy;
import io.realm.internal.Row;
import io.realm.internal.SharedRealm;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.IdentityHashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Keeps every model instance as a row in in-memory tables that all instances of one file share,
 * where Realm keeps rows in native storage. beginTransaction takes the store's write lock and
 * snapshots each table and each row's field values. commitTransaction compares the rows with that
 * snapshot and posts the changed ones to every registered listener, and cancelTransaction writes
 * the snapshot back. delete, touch and both of those calls need the write lock held by the calling
 * thread. Listeners run on their registering thread's Looper and get change sets that compare
 * elements by identity.
 */
public abstract class BaseRealm {
    /** Filled by RealmProxyMediator.newInstance while a proxy is constructed. */
    static final ThreadLocal<RealmObjectContext> objectContext = new ThreadLocal<RealmObjectContext>() {
        @Override
        protected RealmObjectContext initialValue() {
            return new RealmObjectContext();
        }
    };

    /** Depth of links followed when deciding whether a listed object changed through what it links to. */
    private static final int CHANGE_DEPTH = 3;

    final RealmConfiguration configuration;
    final SharedRealm shared;
    private final Map<Class<?>, ColumnInfo> columnInfos = new HashMap<Class<?>, ColumnInfo>();
    boolean closed;

    BaseRealm(RealmConfiguration configuration, SharedRealm shared) {
        this.configuration = configuration;
        this.shared = shared;
        for (Class<? extends RealmModel> clazz : configuration.mediator.getModelClasses()) {
            columnInfos.put(clazz, configuration.mediator.validateTable(clazz, shared, false));
        }
    }

    public boolean isClosed() {
        return closed;
    }

    public void beginTransaction() {
        checkOpen();
        if (shared.writeLock.isHeldByCurrentThread()) {
            throw new IllegalStateException("The Realm is already in a write transaction in " + shared.path);
        }
        shared.writeLock.lock();
        synchronized (shared) {
            // Realm rolls back in its native storage, but this stub copies every table's row list
            // and every row's field values here. Each transaction therefore costs time in
            // proportion to all stored data, not to what it writes.
            shared.savedRows = new IdentityHashMap<Object, Object[]>();
            shared.savedTables = new HashMap<Class<?>, List<Object>>();
            for (Map.Entry<Class<?>, List<Object>> table : shared.tables.entrySet()) {
                shared.savedTables.put(table.getKey(), new ArrayList<Object>(table.getValue()));
                for (Object row : table.getValue()) {
                    shared.savedRows.put(row, values(row));
                }
            }
        }
    }

    /** Rows that are new, touched or differ from their values at beginTransaction are reported as changed. */
    public void commitTransaction() {
        checkInTransaction(shared);
        synchronized (shared) {
            Set<Object> changed = identitySet();
            for (List<Object> table : shared.tables.values()) {
                for (Object row : table) {
                    Object[] before = shared.savedRows.get(row);
                    if (before == null || shared.touched.contains(row) || !Arrays.equals(before, values(row))) {
                        changed.add(row);
                    }
                }
            }
            endTransaction();
            for (Runnable registration : shared.listeners) {
                ((Registration) registration).post(changed);
            }
        }
        shared.writeLock.unlock();
    }

    /** Puts every row back as it was at beginTransaction, removing created rows and restoring deleted ones. */
    public void cancelTransaction() {
        checkInTransaction(shared);
        synchronized (shared) {
            for (List<Object> table : shared.tables.values()) {
                for (Object row : table) {
                    if (!shared.savedRows.containsKey(row)) {
                        ((RealmObject) row).realm = null;
                    }
                }
            }
            for (Map.Entry<Object, Object[]> saved : shared.savedRows.entrySet()) {
                Object row = saved.getKey();
                List<Field> fields = ColumnInfo.of(modelClass(row)).fields;
                for (int i = 0; i < fields.size(); i++) {
                    Object value = ColumnInfo.get(fields.get(i), row);
                    if (value instanceof RealmList) {
                        ((RealmList<?>) value).items.clear();
                        addAll(((RealmList<?>) value).items, (List<?>) saved.getValue()[i]);
                    } else {
                        ColumnInfo.set(fields.get(i), row, saved.getValue()[i]);
                    }
                }
                if (((RealmObject) row).realm == null) {
                    ((RealmObject) row).realm = this;
                }
            }
            shared.tables.putAll(shared.savedTables);
            endTransaction();
        }
        shared.writeLock.unlock();
    }

    private void endTransaction() {
        shared.savedRows = null;
        shared.savedTables = null;
        shared.touched.clear();
        shared.version++;
    }

    @SuppressWarnings("unchecked")
    private static void addAll(List<?> list, List<?> values) {
        ((List<Object>) list).addAll(values);
    }

    void checkOpen() {
        if (closed) {
            throw new IllegalStateException("This Realm instance has already been closed, making it unusable.");
        }
    }

    ColumnInfo columnInfo(Class<?> clazz) {
        ColumnInfo info = columnInfos.get(clazz);
        if (info == null) {
            throw new RealmException(clazz + " is not part of the schema for this Realm.");
        }
        return info;
    }

    /** Makes a new instance a row: managed lists, live backlink results, and its place in the table. */
    @SuppressWarnings({ "unchecked", "rawtypes" })
    void attach(final Object object) {
        Class<?> clazz = modelClass(object);
        ColumnInfo info = columnInfo(clazz);
        for (Field field : info.fields) {
            if (field.getType() == RealmList.class) {
                ColumnInfo.set(field, object, new RealmList(this, ColumnInfo.elementType(field)));
            }
        }
        for (final Field field : info.backlinks) {
            ColumnInfo.set(field, object, new RealmResults(this, ColumnInfo.elementType(field), () -> backlinks(object, field), null, null));
        }
        synchronized (shared) {
            shared.tables.get(clazz).add(object);
        }
    }

    /** The rows whose link or list named by the @LinkingObjects field points at the object. */
    private List<Object> backlinks(Object object, Field backlink) {
        Class<?> source = ColumnInfo.elementType(backlink);
        Field link = ColumnInfo.of(source).field(backlink.getAnnotation(LinkingObjects.class).value());
        List<Object> rows = new ArrayList<Object>();
        for (Object row : shared.tables.get(source)) {
            Object value = ColumnInfo.get(link, row);
            if (value == object || value instanceof RealmList && ((RealmList<?>) value).items.contains(object)) {
                rows.add(row);
            }
        }
        return rows;
    }

    Object findByPrimaryKey(Class<?> clazz, Field primaryKey, Object key) {
        synchronized (shared) {
            for (Object row : shared.tables.get(clazz)) {
                if (RealmQuery.equal(ColumnInfo.get(primaryKey, row), key)) {
                    return row;
                }
            }
        }
        return null;
    }

    /** Removes the objects from their tables, nulls links to them and takes them out of every list. */
    static void delete(SharedRealm shared, Collection<?> objects) {
        checkInTransaction(shared);
        Set<Object> gone = identitySet();
        gone.addAll(objects);
        synchronized (shared) {
            for (Map.Entry<Class<?>, List<Object>> table : shared.tables.entrySet()) {
                table.getValue().removeIf(gone::contains);
                for (Field field : ColumnInfo.of(table.getKey()).fields) {
                    if (ColumnInfo.linkedClass(field) == null) {
                        continue;
                    }
                    for (Object row : table.getValue()) {
                        Object value = ColumnInfo.get(field, row);
                        if (value instanceof RealmList) {
                            ((RealmList<?>) value).items.removeIf(gone::contains);
                        } else if (value != null && gone.contains(value)) {
                            ColumnInfo.set(field, row, null);
                        }
                    }
                }
            }
            for (Object object : gone) {
                ((RealmObject) object).realm = null;
            }
        }
    }

    /** Marks a managed row as written even when the value did not change. */
    static void touch(RealmObject object) {
        if (object.realm != null) {
            checkInTransaction(object.realm.shared);
            synchronized (object.realm.shared) {
                object.realm.shared.touched.add(object);
            }
        }
    }

    static void checkInTransaction(SharedRealm shared) {
        if (!shared.writeLock.isHeldByCurrentThread()) {
            throw new IllegalStateException("Changing Realm data can only be done from inside a transaction.");
        }
    }

    static Class<?> modelClass(Object object) {
        return object instanceof RealmObjectProxy ? object.getClass().getSuperclass() : object.getClass();
    }

    /** Stored field values, with list contents copied. */
    private static Object[] values(Object row) {
        List<Field> fields = ColumnInfo.of(modelClass(row)).fields;
        Object[] values = new Object[fields.size()];
        for (int i = 0; i < values.length; i++) {
            Object value = ColumnInfo.get(fields.get(i), row);
            values[i] = value instanceof RealmList ? new ArrayList<Object>(((RealmList<?>) value).items) : value;
        }
        return values;
    }

    private static Set<Object> identitySet() {
        return Collections.newSetFromMap(new IdentityHashMap<Object, Boolean>());
    }

    static void addListener(BaseRealm realm, List<?> collection, Object listener) {
        if (listener == null) {
            throw new IllegalArgumentException("Listener should not be null");
        }
        Looper looper = Looper.myLooper();
        if (looper == null) {
            throw new IllegalStateException("You can't register a listener from a non-Looper thread or IntentService thread.");
        }
        synchronized (realm.shared) {
            realm.shared.listeners.add(new Registration(realm.shared, collection, listener, new Handler(looper)));
        }
    }

    /** A null listener removes all of the collection's listeners. */
    static void removeListener(SharedRealm shared, List<?> collection, Object listener) {
        synchronized (shared) {
            for (Iterator<Runnable> it = shared.listeners.iterator(); it.hasNext(); ) {
                Registration registration = (Registration) it.next();
                if (registration.collection == collection && (listener == null || registration.listener == listener)) {
                    registration.removed = true;
                    it.remove();
                }
            }
        }
    }

    /** Drops the listeners registered on this thread; called when the thread's instance closes. */
    void removeThreadListeners() {
        synchronized (shared) {
            for (Iterator<Runnable> it = shared.listeners.iterator(); it.hasNext(); ) {
                Registration registration = (Registration) it.next();
                if (registration.handler.getLooper().getThread() == Thread.currentThread()) {
                    registration.removed = true;
                    it.remove();
                }
            }
        }
    }

    /** One listener on one collection; runs on the registering thread's Looper after commits. */
    private static final class Registration implements Runnable {
        final SharedRealm shared;
        final List<?> collection;
        final Object listener;
        final Handler handler;
        private final Set<Object> changed = identitySet();
        private List<Object> delivered;
        private boolean posted;
        boolean removed;

        Registration(SharedRealm shared, List<?> collection, Object listener, Handler handler) {
            this.shared = shared;
            this.collection = collection;
            this.listener = listener;
            this.handler = handler;
            this.delivered = new ArrayList<Object>(collection);
        }

        /** Called with the store's monitor held. */
        void post(Set<Object> changedRows) {
            changed.addAll(changedRows);
            if (!posted) {
                posted = true;
                handler.post(this);
            }
        }

        @Override
        @SuppressWarnings("unchecked")
        public void run() {
            Set<Object> changedRows = identitySet();
            synchronized (shared) {
                if (removed) {
                    return;
                }
                changedRows.addAll(changed);
                changed.clear();
                posted = false;
            }
            List<Object> current = new ArrayList<Object>(collection);
            OrderedCollectionChangeSet changeSet = diff(delivered, current, changedRows);
            delivered = current;
            if (changeSet != null) {
                ((OrderedRealmCollectionChangeListener<Object>) listener).onChange(collection, changeSet);
            }
        }
    }

    /**
     * Compares by identity. Elements kept in both lists but out of their old relative order count as
     * moved (a deletion plus an insertion); kept elements that changed, directly or through links,
     * are changes. Null when nothing changed.
     */
    private static OrderedCollectionChangeSet diff(List<Object> before, List<Object> after, Set<Object> changed) {
        List<Integer> deletions = new ArrayList<Integer>();
        List<Integer> insertions = new ArrayList<Integer>();
        List<Integer> changes = new ArrayList<Integer>();
        List<Integer> keptBefore = kept(before, after, deletions);
        List<Integer> keptAfter = kept(after, before, insertions);
        for (int k = 0; k < keptBefore.size(); k++) {
            int i = keptBefore.get(k);
            int j = keptAfter.get(k);
            if (before.get(i) != after.get(j)) {
                deletions.add(i);
                insertions.add(j);
            } else if (deepChanged(after.get(j), changed, CHANGE_DEPTH)) {
                changes.add(j);
            }
        }
        if (deletions.isEmpty() && insertions.isEmpty() && changes.isEmpty()) {
            return null;
        }
        final OrderedCollectionChangeSet.Range[] deleted = ranges(deletions);
        final OrderedCollectionChangeSet.Range[] inserted = ranges(insertions);
        final OrderedCollectionChangeSet.Range[] modified = ranges(changes);
        return new OrderedCollectionChangeSet() {
            @Override
            public Range[] getDeletionRanges() {
                return deleted;
            }

            @Override
            public Range[] getInsertionRanges() {
                return inserted;
            }

            @Override
            public Range[] getChangeRanges() {
                return modified;
            }
        };
    }

    /** Indexes of list's elements also found in other (counting repeats); the rest go to missing. */
    private static List<Integer> kept(List<Object> list, List<Object> other, List<Integer> missing) {
        Map<Object, Integer> available = new IdentityHashMap<Object, Integer>();
        for (Object element : other) {
            Integer n = available.get(element);
            available.put(element, n == null ? 1 : n + 1);
        }
        List<Integer> kept = new ArrayList<Integer>();
        for (int i = 0; i < list.size(); i++) {
            Integer n = available.get(list.get(i));
            if (n != null && n > 0) {
                available.put(list.get(i), n - 1);
                kept.add(i);
            } else {
                missing.add(i);
            }
        }
        return kept;
    }

    private static boolean deepChanged(Object row, Set<Object> changed, int depth) {
        if (changed.contains(row)) {
            return true;
        }
        if (depth == 0 || row == null) {
            return false;
        }
        for (Field field : ColumnInfo.of(modelClass(row)).fields) {
            Object value = ColumnInfo.get(field, row);
            if (value instanceof RealmList) {
                for (Object element : new ArrayList<Object>((RealmList<?>) value)) {
                    if (deepChanged(element, changed, depth - 1)) {
                        return true;
                    }
                }
            } else if (value instanceof RealmModel && deepChanged(value, changed, depth - 1)) {
                return true;
            }
        }
        return false;
    }

    private static OrderedCollectionChangeSet.Range[] ranges(List<Integer> indexes) {
        Collections.sort(indexes);
        List<OrderedCollectionChangeSet.Range> ranges = new ArrayList<OrderedCollectionChangeSet.Range>();
        int start = 0;
        for (int i = 0; i < indexes.size(); i++) {
            if (i == indexes.size() - 1 || indexes.get(i + 1) != indexes.get(i) + 1) {
                ranges.add(new OrderedCollectionChangeSet.Range(indexes.get(start), i - start + 1));
                start = i + 1;
            }
        }
        return ranges.toArray(new OrderedCollectionChangeSet.Range[ranges.size()]);
    }

    /** What RealmProxyMediator.newInstance hands to the proxy it constructs. */
    static final class RealmObjectContext {
        BaseRealm realm;

        /**
         * Only the Realm is kept here. The row, column info, default-value flag and excluded
         * fields are ignored, whereas Realm's own context stores them for the proxy it constructs.
         */
        public void set(BaseRealm realm, Row row, ColumnInfo columnInfo, boolean acceptDefaultValue, List<String> excludeFields) {
            this.realm = realm;
        }

        public void clear() {
            realm = null;
        }
    }
}
