// Stand-in for Realm Java 4.x's generated io.realm.SUnitRealmProxy, written from the app's callers (MainModuleMediator):
// the managed form of SUnit. Its instances are the stored rows themselves; the generic store does the work.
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
import org.telrirex.windbroadcasting.database.SUnit;

public class SUnitRealmProxy extends SUnit implements RealmObjectProxy {

    SUnitRealmProxy() {
        realm$injectObjectContext();
    }

    /** Binds this instance to the Realm that the mediator's newInstance put in the object context. */
    @Override
    public void realm$injectObjectContext() {
        ((RealmObject) this).realm = BaseRealm.objectContext.get().realm;
    }

    static SUnit copyOrUpdate(Realm realm, SUnit object, boolean update, Map<RealmModel, RealmObjectProxy> cache) { return realm.copy(object, cache); }
    static OsObjectSchemaInfo getExpectedObjectSchemaInfo() { return ReflectionMediator.schemaInfo(SUnit.class); }
    static List<String> getFieldNames() { return ReflectionMediator.fieldNames(SUnit.class); }
    static String getTableName() { return "class_SUnit"; }
    static ColumnInfo validateTable(SharedRealm sharedRealm, boolean allowExtraColumns) { return ReflectionMediator.validate(sharedRealm, SUnit.class); }

    // Not used by the app, which calls no insert, JSON or copyFromRealm methods.
    static SUnit createDetachedCopy(SUnit object, int currentDepth, int maxDepth, Map<RealmModel, RealmObjectProxy.CacheData<RealmModel>> cache) { throw ReflectionMediator.unused(); }
    static SUnit createOrUpdateUsingJsonObject(Realm realm, JSONObject json, boolean update) { throw ReflectionMediator.unused(); }
    static SUnit createUsingJsonStream(Realm realm, JsonReader reader) { throw ReflectionMediator.unused(); }
    static void insert(Realm realm, SUnit object, Map<RealmModel, Long> cache) { throw ReflectionMediator.unused(); }
    static void insert(Realm realm, Iterator<? extends RealmModel> objects, Map<RealmModel, Long> cache) { throw ReflectionMediator.unused(); }
    static void insertOrUpdate(Realm realm, SUnit object, Map<RealmModel, Long> cache) { throw ReflectionMediator.unused(); }
    static void insertOrUpdate(Realm realm, Iterator<? extends RealmModel> objects, Map<RealmModel, Long> cache) { throw ReflectionMediator.unused(); }
}
