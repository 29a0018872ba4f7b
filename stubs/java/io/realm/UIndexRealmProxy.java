// Stand-in for Realm Java 4.x's generated io.realm.UIndexRealmProxy, written from the app's callers (MainModuleMediator):
// the managed form of UIndex. Its instances are the stored rows themselves; the generic store does the work.
package io.realm;

import android.util.JsonReader;

import io.realm.internal.ColumnInfo;
import io.realm.internal.OsObjectSchemaInfo;
import io.realm.internal.RealmObjectProxy;
import io.realm.internal.SharedRealm;

import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.json.JSONObject;
import org.telrirex.windbroadcasting.database.UIndex;

public class UIndexRealmProxy extends UIndex implements RealmObjectProxy {

    UIndexRealmProxy() {
        realm$injectObjectContext();
    }

    /** Binds this instance to the Realm that the mediator's newInstance put in the object context. */
    @Override
    public void realm$injectObjectContext() {
        ((RealmObject) this).realm = BaseRealm.objectContext.get().realm;
    }

    static UIndex copyOrUpdate(Realm realm, UIndex object, boolean update, Map<RealmModel, RealmObjectProxy> cache) { return realm.copy(object, cache); }
    static OsObjectSchemaInfo getExpectedObjectSchemaInfo() { return ReflectionMediator.schemaInfo(UIndex.class); }
    static List<String> getFieldNames() { return ReflectionMediator.fieldNames(UIndex.class); }
    static String getTableName() { return "class_UIndex"; }
    static ColumnInfo validateTable(SharedRealm sharedRealm, boolean allowExtraColumns) { return ReflectionMediator.validate(sharedRealm, UIndex.class); }

    // Not used by the app, which calls no insert, JSON or copyFromRealm methods.
    static UIndex createDetachedCopy(UIndex object, int currentDepth, int maxDepth, Map<RealmModel, RealmObjectProxy.CacheData<RealmModel>> cache) { throw ReflectionMediator.unused(); }
    static UIndex createOrUpdateUsingJsonObject(Realm realm, JSONObject json, boolean update) { throw ReflectionMediator.unused(); }
    static UIndex createUsingJsonStream(Realm realm, JsonReader reader) { throw ReflectionMediator.unused(); }
    static void insert(Realm realm, UIndex object, Map<RealmModel, Long> cache) { throw ReflectionMediator.unused(); }
    static void insert(Realm realm, Iterator<? extends RealmModel> objects, Map<RealmModel, Long> cache) { throw ReflectionMediator.unused(); }
    static void insertOrUpdate(Realm realm, UIndex object, Map<RealmModel, Long> cache) { throw ReflectionMediator.unused(); }
    static void insertOrUpdate(Realm realm, Iterator<? extends RealmModel> objects, Map<RealmModel, Long> cache) { throw ReflectionMediator.unused(); }
}
