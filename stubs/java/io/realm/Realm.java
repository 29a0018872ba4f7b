// Stand-in for Realm Java 4.x's io.realm.Realm, written from the app's callers: a working in-memory store.
package io.realm;

import android.content.Context;

import io.realm.internal.ColumnInfo;
import io.realm.internal.OsObjectSchemaInfo;
import io.realm.internal.RealmObjectProxy;
import io.realm.internal.RealmProxyMediator;
import io.realm.internal.SharedRealm;

import java.io.File;
import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Map;

/**
 * One instance per thread and file, reference counted: getInstance on the same thread returns the same
 * instance and close() closes it at the last release. All instances of a file share one store, whose
 * rows are the managed model instances themselves.
 */
public class Realm extends BaseRealm {
    private static File filesDir;
    private static RealmConfiguration defaultConfiguration;
    /** File path -> its store; the data lives as long as the process, or until deleteRealm. */
    private static final Map<String, SharedRealm> stores = new HashMap<String, SharedRealm>();
    /** Thread id and file path -> that thread's open instance. */
    private static final Map<String, Realm> instances = new HashMap<String, Realm>();

    private final String instanceKey;
    private int referenceCount;

    public interface Transaction {
        void execute(Realm realm);
    }

    private Realm(RealmConfiguration configuration, SharedRealm shared, String instanceKey) {
        super(configuration, shared);
        this.instanceKey = instanceKey;
    }

    /** The files of the configurations are placed in the context's files directory. */
    public static synchronized void init(Context context) {
        filesDir = context.getFilesDir();
    }

    static synchronized File filesDir() {
        if (filesDir == null) {
            throw new IllegalStateException("Call `Realm.init(Context)` before creating a RealmConfiguration");
        }
        return filesDir;
    }

    public static synchronized void setDefaultConfiguration(RealmConfiguration configuration) {
        if (configuration == null) {
            throw new IllegalArgumentException("A non-null RealmConfiguration must be provided");
        }
        defaultConfiguration = configuration;
    }

    public static Realm getDefaultInstance() {
        RealmConfiguration configuration;
        synchronized (Realm.class) {
            configuration = defaultConfiguration;
        }
        if (configuration == null) {
            throw new IllegalStateException("Call `Realm.init(Context)` and set a default configuration before calling this method.");
        }
        return getInstance(configuration);
    }

    public static synchronized Realm getInstance(RealmConfiguration configuration) {
        String path = configuration.getPath();
        String key = Thread.currentThread().getId() + ":" + path;
        Realm realm = instances.get(key);
        if (realm == null) {
            SharedRealm shared = stores.get(path);
            if (shared == null) {
                shared = new SharedRealm(path);
                RealmProxyMediator mediator = configuration.mediator;
                for (Map.Entry<Class<? extends RealmModel>, OsObjectSchemaInfo> table : mediator.getExpectedObjectSchemaInfoMap().entrySet()) {
                    shared.schema.put(mediator.getTableName(table.getKey()), table.getValue());
                    shared.tables.put(table.getKey(), new ArrayList<Object>());
                }
                stores.put(path, shared);
            }
            realm = new Realm(configuration, shared, key);
            shared.openInstances++;
            instances.put(key, realm);
        }
        realm.referenceCount++;
        return realm;
    }

    /** Like Realm, refuses while an instance of the file is open on any thread. */
    public static synchronized boolean deleteRealm(RealmConfiguration configuration) {
        String path = configuration.getPath();
        SharedRealm shared = stores.get(path);
        if (shared != null && shared.openInstances > 0) {
            throw new IllegalStateException("It's not allowed to delete the file associated with an open Realm. "
                    + "Remember to close() all the instances of the Realm before deleting its file: " + path);
        }
        return stores.remove(path) != null;
    }

    public void close() {
        synchronized (Realm.class) {
            if (closed || --referenceCount > 0) {
                return;
            }
            closed = true;
            instances.remove(instanceKey);
            shared.openInstances--;
        }
        removeThreadListeners();
    }

    public <E extends RealmModel> RealmQuery<E> where(final Class<E> clazz) {
        checkOpen();
        columnInfo(clazz);
        return new RealmQuery<E>(this, clazz, () -> shared.tables.get(clazz));
    }

    /** For classes without a primary key; constructor defaults become the stored values. */
    public <E extends RealmModel> E createObject(Class<E> clazz) {
        checkOpen();
        checkInTransaction(shared);
        E object = configuration.mediator.newInstance(clazz, this, null, columnInfo(clazz), true, Collections.<String>emptyList());
        attach(object);
        return object;
    }

    /** Returns the managed copy; an existing row with the same primary key gets every field overwritten. */
    public <E extends RealmModel> E copyToRealmOrUpdate(E object) {
        checkOpen();
        checkInTransaction(shared);
        if (object == null) {
            throw new IllegalArgumentException("Null objects cannot be copied into Realm.");
        }
        return managed(object, new IdentityHashMap<Object, Object>());
    }

    public void executeTransaction(Transaction transaction) {
        if (transaction == null) {
            throw new IllegalArgumentException("Transaction should not be null");
        }
        beginTransaction();
        try {
            transaction.execute(this);
            commitTransaction();
        } catch (Throwable e) {
            if (shared.writeLock.isHeldByCurrentThread()) {
                cancelTransaction();
            }
            throw e;
        }
    }

    /** The object itself if this store manages it, else its managed copy, made through the module's mediator. */
    @SuppressWarnings({ "unchecked", "rawtypes" })
    <E extends RealmModel> E managed(E object, Map cache) {
        return configuration.mediator.copyOrUpdate(this, object, true, (Map<RealmModel, RealmObjectProxy>) cache);
    }

    /** The generic copy that the mediators' copyOrUpdate hand to: links and list elements are copied in turn. */
    @SuppressWarnings({ "unchecked", "rawtypes" })
    <E extends RealmModel> E copy(E object, Map cache) {
        BaseRealm owner = ((RealmObject) object).realm;
        if (owner != null && owner.shared == shared) {
            return object;
        }
        if (cache.containsKey(object)) {
            return (E) cache.get(object);
        }
        Class<E> clazz = (Class<E>) modelClass(object);
        ColumnInfo info = columnInfo(clazz);
        E target = null;
        if (info.primaryKey != null) {
            target = (E) findByPrimaryKey(clazz, info.primaryKey, ColumnInfo.get(info.primaryKey, object));
        }
        if (target == null) {
            target = configuration.mediator.newInstance(clazz, this, null, info, false, Collections.<String>emptyList());
            attach(target);
        }
        cache.put(object, target);
        for (Field field : info.fields) {
            Object value = ColumnInfo.get(field, object);
            if (field.getType() == RealmList.class) {
                RealmList list = (RealmList) ColumnInfo.get(field, target);
                list.clear();
                for (Object element : value == null ? Collections.emptyList() : new ArrayList<Object>((List<?>) value)) {
                    list.add(managed((RealmModel) element, cache));
                }
            } else {
                ColumnInfo.set(field, target, value instanceof RealmModel ? managed((RealmModel) value, cache) : value);
            }
        }
        return target;
    }
}
