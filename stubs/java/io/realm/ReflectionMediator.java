// Stand-in for the generic part of Realm Java 4.x's generated mediators, written from the app's callers.
// It serves a module without a generated mediator (LogModule) by reflection, and its static helpers give
// the proxy classes their schema.
package io.realm;

import android.util.JsonReader;

import io.realm.exceptions.RealmMigrationNeededException;
import io.realm.internal.ColumnInfo;
import io.realm.internal.OsObjectSchemaInfo;
import io.realm.internal.RealmObjectProxy;
import io.realm.internal.RealmProxyMediator;
import io.realm.internal.Row;
import io.realm.internal.SharedRealm;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.json.JSONObject;

class ReflectionMediator extends RealmProxyMediator {
    private final Set<Class<? extends RealmModel>> modelClasses = new HashSet<Class<? extends RealmModel>>();

    @SuppressWarnings("unchecked")
    ReflectionMediator(Class<?>[] classes) {
        for (Class<?> clazz : classes) {
            modelClasses.add((Class<? extends RealmModel>) clazz);
        }
    }

    static String tableName(Class<?> clazz) {
        return "class_" + clazz.getSimpleName();
    }

    static List<String> fieldNames(Class<?> clazz) {
        List<String> names = new ArrayList<String>();
        for (Field field : ColumnInfo.of(clazz).fields) {
            names.add(field.getName());
        }
        return names;
    }

    static OsObjectSchemaInfo schemaInfo(Class<?> clazz) {
        return new OsObjectSchemaInfo(clazz.getSimpleName(), fieldNames(clazz));
    }

    /** The file's table must have been created with the same fields. */
    static ColumnInfo validate(SharedRealm shared, Class<?> clazz) {
        OsObjectSchemaInfo stored = shared.schema.get(tableName(clazz));
        if (stored == null || !stored.fieldNames.equals(fieldNames(clazz))) {
            throw new RealmMigrationNeededException(shared.path, "Migration is required: the schema of class '" + clazz.getSimpleName() + "' differs from the file's.");
        }
        return ColumnInfo.of(clazz);
    }

    @Override
    public Map<Class<? extends RealmModel>, OsObjectSchemaInfo> getExpectedObjectSchemaInfoMap() {
        Map<Class<? extends RealmModel>, OsObjectSchemaInfo> infos = new HashMap<Class<? extends RealmModel>, OsObjectSchemaInfo>();
        for (Class<? extends RealmModel> clazz : modelClasses) {
            infos.put(clazz, schemaInfo(clazz));
        }
        return infos;
    }

    @Override
    public ColumnInfo validateTable(Class<? extends RealmModel> clazz, SharedRealm sharedRealm, boolean allowExtraColumns) {
        // allowExtraColumns is ignored here, and the check goes by field names alone, in order,
        // unlike Realm's generated mediators, which also check column types and nullability and
        // accept extra file columns when the flag is set.
        return validate(sharedRealm, checked(clazz));
    }

    @Override
    public List<String> getFieldNames(Class<? extends RealmModel> clazz) {
        return fieldNames(checked(clazz));
    }

    @Override
    public String getTableName(Class<? extends RealmModel> clazz) {
        return tableName(checked(clazz));
    }

    @Override
    public <E extends RealmModel> E newInstance(Class<E> clazz, Object baseRealm, Row row, ColumnInfo columnInfo, boolean acceptDefaultValue, List<String> excludeFields) {
        try {
            E object = checked(clazz).getDeclaredConstructor().newInstance();
            ((RealmObject) object).realm = (BaseRealm) baseRealm;
            return object;
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
    }

    @Override
    public Set<Class<? extends RealmModel>> getModelClasses() {
        return modelClasses;
    }

    @Override
    public <E extends RealmModel> E copyOrUpdate(Realm realm, E object, boolean update, Map<RealmModel, RealmObjectProxy> cache) {
        checked(object.getClass());
        return realm.copy(object, cache);
    }

    @Override
    public void insert(Realm realm, RealmModel object, Map<RealmModel, Long> cache) {
        // Each insert, JSON and detached-copy method throws here, whereas Realm's generated
        // mediators implement them.
        throw unused();
    }

    @Override
    public void insert(Realm realm, Collection<? extends RealmModel> objects) {
        throw unused();
    }

    @Override
    public void insertOrUpdate(Realm realm, RealmModel object, Map<RealmModel, Long> cache) {
        throw unused();
    }

    @Override
    public void insertOrUpdate(Realm realm, Collection<? extends RealmModel> objects) {
        throw unused();
    }

    @Override
    public <E extends RealmModel> E createOrUpdateUsingJsonObject(Class<E> clazz, Realm realm, JSONObject json, boolean update) {
        throw unused();
    }

    @Override
    public <E extends RealmModel> E createUsingJsonStream(Class<E> clazz, Realm realm, JsonReader reader) {
        throw unused();
    }

    @Override
    public <E extends RealmModel> E createDetachedCopy(E realmObject, int maxDepth, Map<RealmModel, RealmObjectProxy.CacheData<RealmModel>> cache) {
        throw unused();
    }

    static UnsupportedOperationException unused() {
        return new UnsupportedOperationException("Not used by the app");
    }

    private <C> Class<C> checked(Class<C> clazz) {
        if (!modelClasses.contains(clazz)) {
            throw getMissingProxyClassException(clazz);
        }
        return clazz;
    }
}
