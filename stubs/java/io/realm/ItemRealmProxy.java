// Stand-in for Realm Java 4.x's generated io.realm.ItemRealmProxy, written from the app's callers (MainModuleMediator):
// the managed form of Item. Its instances are the stored rows themselves; the generic store does the work.
package io.realm;

import android.util.JsonReader;

import io.realm.internal.ColumnInfo;
import io.realm.internal.OsObjectSchemaInfo;
import io.realm.internal.RealmObjectProxy;
import io.realm.internal.SharedRealm;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.json.JSONObject;
import org.telrirex.windbroadcasting.database.Item;

public class ItemRealmProxy extends Item implements RealmObjectProxy {

    ItemRealmProxy() {
        realm$injectObjectContext();
    }

    /** Binds this instance to the Realm that the mediator's newInstance put in the object context. */
    @Override
    public void realm$injectObjectContext() {
        ((RealmObject) this).realm = BaseRealm.objectContext.get().realm;
    }

    /** The managed list stays in the field: null empties it, another list replaces its contents. */
    @Override
    public void setSlide_items(RealmList<Item> slideItems) {
        List<Item> items = slideItems == null ? new ArrayList<Item>() : new ArrayList<Item>(slideItems);
        RealmList<Item> list = getSlide_items();
        list.clear();
        list.addAll(items);
    }

    static Item copyOrUpdate(Realm realm, Item object, boolean update, Map<RealmModel, RealmObjectProxy> cache) { return realm.copy(object, cache); }
    static OsObjectSchemaInfo getExpectedObjectSchemaInfo() { return ReflectionMediator.schemaInfo(Item.class); }
    static List<String> getFieldNames() { return ReflectionMediator.fieldNames(Item.class); }
    static String getTableName() { return "class_Item"; }
    static ColumnInfo validateTable(SharedRealm sharedRealm, boolean allowExtraColumns) { return ReflectionMediator.validate(sharedRealm, Item.class); }

    // Not used by the app, which calls no insert, JSON or copyFromRealm methods.
    static Item createDetachedCopy(Item object, int currentDepth, int maxDepth, Map<RealmModel, RealmObjectProxy.CacheData<RealmModel>> cache) { throw ReflectionMediator.unused(); }
    static Item createOrUpdateUsingJsonObject(Realm realm, JSONObject json, boolean update) { throw ReflectionMediator.unused(); }
    static Item createUsingJsonStream(Realm realm, JsonReader reader) { throw ReflectionMediator.unused(); }
    static void insert(Realm realm, Item object, Map<RealmModel, Long> cache) { throw ReflectionMediator.unused(); }
    static void insert(Realm realm, Iterator<? extends RealmModel> objects, Map<RealmModel, Long> cache) { throw ReflectionMediator.unused(); }
    static void insertOrUpdate(Realm realm, Item object, Map<RealmModel, Long> cache) { throw ReflectionMediator.unused(); }
    static void insertOrUpdate(Realm realm, Iterator<? extends RealmModel> objects, Map<RealmModel, Long> cache) { throw ReflectionMediator.unused(); }
}
