// Stand-in for Realm Java 4.x's io.realm.internal.SharedRealm, written from the app's callers.
// Here it is the in-memory store of one Realm file, shared by every Realm instance of that path on any thread.
package io.realm.internal;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.locks.ReentrantLock;

public final class SharedRealm {
    public final String path;
    /** Model class -> its managed instances in insertion order. The instances' fields are the rows. */
    public final Map<Class<?>, List<Object>> tables = new HashMap<Class<?>, List<Object>>();
    /** Table name -> schema the file was created with. */
    public final Map<String, OsObjectSchemaInfo> schema = new HashMap<String, OsObjectSchemaInfo>();
    /** Held from beginTransaction until commit or cancel. Table reads and writes synchronize on this object. */
    public final ReentrantLock writeLock = new ReentrantLock();
    /** Bumped by every commit and cancel. */
    public long version;
    /** Realm instances open on this path, over all threads. */
    public int openInstances;
    /** Field values of every row and the tables' contents, taken at beginTransaction. */
    public Map<Object, Object[]> savedRows;
    public Map<Class<?>, List<Object>> savedTables;
    /** Rows written in the open transaction through a setter that the comparison cannot see (same value). */
    public final Set<Object> touched = Collections.newSetFromMap(new IdentityHashMap<Object, Boolean>());
    /** Change listener registrations, each run on its registering thread's Looper after a commit. */
    public final List<Runnable> listeners = new ArrayList<Runnable>();

    public SharedRealm(String path) {
        this.path = path;
    }
}
