// Stand-in for Realm Java 4.x's io.realm.internal.ColumnInfo, written from the app's callers.
// Here it is the reflected layout of one model class, read by the in-memory store.
package io.realm.internal;

import io.realm.RealmModel;
import io.realm.annotations.Ignore;
import io.realm.annotations.LinkingObjects;
import io.realm.annotations.PrimaryKey;

import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.lang.reflect.ParameterizedType;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public final class ColumnInfo {
    private static final Map<Class<?>, ColumnInfo> CACHE = new ConcurrentHashMap<Class<?>, ColumnInfo>();

    private final Class<?> clazz;
    /** Stored fields in declaration order: not static, transient, @Ignore or @LinkingObjects. */
    public final List<Field> fields = new ArrayList<Field>();
    /** @LinkingObjects fields, filled with live results on managed objects. */
    public final List<Field> backlinks = new ArrayList<Field>();
    public Field primaryKey;
    private final Map<String, Field> byName = new HashMap<String, Field>();

    private ColumnInfo(Class<?> clazz) {
        this.clazz = clazz;
        for (Field f : clazz.getDeclaredFields()) {
            int modifiers = f.getModifiers();
            if (Modifier.isStatic(modifiers) || Modifier.isTransient(modifiers) || f.isAnnotationPresent(Ignore.class)) {
                continue;
            }
            f.setAccessible(true);
            byName.put(f.getName(), f);
            if (f.isAnnotationPresent(LinkingObjects.class)) {
                backlinks.add(f);
            } else {
                fields.add(f);
                if (f.isAnnotationPresent(PrimaryKey.class)) {
                    primaryKey = f;
                }
            }
        }
    }

    public static ColumnInfo of(Class<?> clazz) {
        ColumnInfo info = CACHE.get(clazz);
        if (info == null) {
            info = new ColumnInfo(clazz);
            CACHE.put(clazz, info);
        }
        return info;
    }

    /** A stored or @LinkingObjects field; IllegalArgumentException for any other name, as in Realm. */
    public Field field(String name) {
        Field f = byName.get(name);
        if (f == null) {
            throw new IllegalArgumentException("Invalid field name: '" + name + "' in class " + clazz.getSimpleName());
        }
        return f;
    }

    /** The class a link, list or backlink field leads to, or null for a plain value field. */
    public static Class<?> linkedClass(Field f) {
        if (RealmModel.class.isAssignableFrom(f.getType())) {
            return f.getType();
        }
        return List.class.isAssignableFrom(f.getType()) ? elementType(f) : null;
    }

    public static Class<?> elementType(Field f) {
        return (Class<?>) ((ParameterizedType) f.getGenericType()).getActualTypeArguments()[0];
    }

    public static Object get(Field f, Object object) {
        try {
            return f.get(object);
        } catch (IllegalAccessException e) {
            throw new IllegalStateException(e);
        }
    }

    public static void set(Field f, Object object, Object value) {
        try {
            f.set(object, value);
        } catch (IllegalAccessException e) {
            throw new IllegalStateException(e);
        }
    }
}
