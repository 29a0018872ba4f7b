/*
 * Checks the item and log models against the app's own realms, calling their static
 * find-or-create, update and delete methods directly and then querying what was committed.
 * Item-realm tests open explicit transactions, because the model methods write without starting
 * one themselves; saveTabs wraps a whole tab list in one transaction and cancels it on any
 * exception, so a bad tab leaves nothing behind. The hit tests depend on call order: newProcess
 * clears LogHit's static id counter, so initializeAutoIncId must run before the next addItem.
 */
package org.telrirex.windbroadcasting;

import io.realm.OrderedCollectionChangeSet;
import io.realm.Realm;
import io.realm.RealmResults;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.telrirex.windbroadcasting.database.Item;
import org.telrirex.windbroadcasting.database.LogHit;
import org.telrirex.windbroadcasting.database.SUnit;
import org.telrirex.windbroadcasting.database.SUnitItem;
import org.telrirex.windbroadcasting.database.Tab;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

/** The database rules the jobs rest on, through the models' own methods on the app's realms. */
@RunWith(RobolectricTestRunner.class)
public class DatabaseTest {

    @Test
    public void tabsAreReplacedAllOrNothingAndTheTabsUnitListHearsOfAnInsertion() throws Exception {
        // The tab and unit tables start as whatever the app realm holds, so the first save sets a
        // known state: tab 1 with units 101 and 102, and tab 2 with unit 201.
        Realm realm = SohApplication.getInstance().getItemRealm();
        assertTrue(saveTabs(realm, tab(1, "a", "新闻", 101, 102), tab(2, "a", "节目", 201)));
        // A live result of tab 1's units in their order; the listener below records the change set
        // of each later commit that touches it.
        RealmResults<SUnit> units = realm.where(SUnit.class).equalTo("tab.sid", 1).findAll().sort("order");
        List<OrderedCollectionChangeSet> changes = new ArrayList<>();
        // Notifications are delivered only when the looper runs, so the list stays empty until the
        // idle call further down.
        units.addChangeListener((results, changeSet) -> changes.add(changeSet));

        // Tab 1 gains unit 103 and a new hash, tab 2 is not listed and so is deleted, and tab 3 is
        // created; the surviving sids are therefore 1 and 3.
        assertTrue(saveTabs(realm, tab(1, "b", "要闻", 101, 102, 103), tab(3, "a", "电台", 301)));
        assertEquals(Arrays.asList(1, 3), tabSids(realm));
        assertEquals(Arrays.asList(101, 102, 103), unitSids(units));
        // Runs the looper so the pending change notification for the unit list reaches the
        // listener.
        AppRun.idle(50);
        assertEquals(1, changes.size());
        // One insertion range, starting at index 2 with length 1: unit 103 follows 101 and 102,
        // and the units already in the list are not reported as changed.
        OrderedCollectionChangeSet.Range[] inserted = changes.get(0).getInsertionRanges();
        assertEquals(1, inserted.length);
        assertEquals(2, inserted[0].startIndex);
        assertEquals(1, inserted[0].length);

        // tab 1 is changed first, then the tab without an icon fails: everything is rolled back
        JSONObject broken = tab(4, "a", "坏", 401);
        broken.remove("icon");
        // The retitle of tab 1 to "改" and its cut to one unit are written before the broken tab
        // throws; the caught exception makes saveTabs cancel the transaction and return false.
        assertFalse(saveTabs(realm, tab(1, "c", "改", 101), broken));
        assertEquals(Arrays.asList(1, 3), tabSids(realm));
        // The title from the last successful save, not "改", proves that the rollback also undid
        // the edit made before the failure.
        assertEquals("要闻", realm.where(Tab.class).equalTo("sid", 1).findFirst().getTitle());
        assertEquals(Arrays.asList(101, 102, 103), unitSids(units));
        // Unit 401 existed only inside the cancelled transaction; with the create flag false this
        // is a plain lookup, so it finds nothing.
        assertNull(SUnit.findSingleSUnit(realm, 401, false));
    }

    @Test
    public void hitIdsContinueFromTheStoredMaximumAfterARestart() throws Exception {
        Realm log = SohApplication.getInstance().getLogRealm();
        LogHit.addItem("news", 5001, 101);
        LogHit.addItem("news", 5002, 101);
        // The newest idd before the simulated restart, for example 2 if these were the first two
        // hits.
        long max = lastIdd();
        newProcess();
        // With the static counter cleared, the next id comes only from what initializeAutoIncId
        // restores, so a max of 2 must give 3.
        LogHit.initializeAutoIncId(log);
        LogHit.addItem("audio", 5003, 201);
        assertEquals(max + 1, lastIdd());

        // all acknowledged: the table is empty and only the preferences remember the last id
        LogHit.deleteItems(max + 1);
        assertEquals(0, LogHit.totalCnt());
        newProcess();
        LogHit.initializeAutoIncId(log);
        LogHit.addItem("radio", 7001, 0);
        // An id counted from the empty table would restart and repeat an earlier idd; max + 2
        // shows that the counter continued past the deleted rows.
        assertEquals(max + 2, lastIdd());
    }

    @Test
    public void aUnitsItemsAreFoundByTheirLinkPathsAlsoInsideASlide() throws Exception {
        Realm realm = SohApplication.getInstance().getItemRealm();
        // The find-or-create calls need an open write transaction, and everything built here is
        // committed together.
        realm.beginTransaction();
        SUnit news = SUnit.findSingleSUnit(realm, 101, true);
        SUnit.findSingleSUnit(realm, 102, true);
        // The item's md5 is "p1" and its sid 5001, as the lookups below read them back.
        Item post = Item.findSingleItem(realm, SyncTest.item("p1", 5001), true);
        // A slide item holding one child, c1 with sid 5002, which is linked to the unit only
        // through the slide.
        JSONObject slide = SyncTest.item("s1", 6000).put("type", "slide").put("items", new JSONArray().put(SyncTest.item("c1", 5002)));
        SUnitItem.findSingleSUnitItem(realm, news, post, true);
        SUnitItem.findSingleSUnitItem(realm, news, Item.findSingleItem(realm, slide, true), true);
        realm.commitTransaction();

        // Lookup by unit sid and item sid follows the link paths from unit to item, both direct
        // and through a slide's children.
        assertEquals("p1", Item.findSingleItem(realm, 101, 5001).getMd5());
        assertEquals("c1", Item.findSingleItem(realm, 101, 5002).getMd5());
        // Unit 102 exists but has no items, so even a sid that is linked to unit 101 is not found
        // for it.
        assertNull(Item.findSingleItem(realm, 102, 5001));
        assertEquals(post, SUnitItem.findSingleSUnitItem(realm, 101, 5001).getItem());
    }

    @Test
    public void theOverflowCleanupDeletesOnlyInactiveItemsPastTheLimit() throws Exception {
        Realm realm = SohApplication.getInstance().getItemRealm();
        realm.beginTransaction();
        SUnit news = SUnit.findSingleSUnit(realm, 101, true);
        for (int i = 1; i <= 6; i++) {  // three shown items of this version, three cached of an older one
            SUnitItem row = SUnitItem.findSingleSUnitItem(realm, news, Item.findSingleItem(realm, SyncTest.item("o" + i, 5100 + i), true), true);
            // Rows o1 to o3 are active and of version 2; rows o4 to o6 are inactive leftovers of
            // version 1.
            row.setVersion(i <= 3 ? 2 : 1);
            row.setOrder(i);
            row.setActive(i <= 3);
        }
        // A limit of 2 for unit 101: of the three inactive rows in order o4, o5 and o6, only o6 is
        // past the limit and deleted, and the active rows are not touched.
        SUnitItem.deleteOverflownInactiveItems(realm, 101, 2);
        realm.commitTransaction();
        assertEquals(Arrays.asList("o1", "o2", "o3"), md5s(realm.where(SUnitItem.class).equalTo("sunit.sid", 101)
                .equalTo("active", true).findAllSorted("order")));
        assertEquals(Arrays.asList("o4", "o5"), md5s(realm.where(SUnitItem.class).equalTo("sunit.sid", 101)
                .equalTo("active", false).equalTo("item.type", "post").findAllSorted("order")));
    }

    @Test
    public void anInteractionWithoutSubTypeAndAnItemOfANewTypeAreStoredAndHaveNoLink() throws Exception {
        Realm realm = SohApplication.getInstance().getItemRealm();
        realm.beginTransaction();
        SUnit news = SUnit.findSingleSUnit(realm, 101, true);
        // An interaction item built without a sub type, which the link check below expects to have
        // no link.
        Item survey = Item.findSingleItem(realm, SyncTest.item("i1", 7801).put("type", "interaction"), true);
        JSONObject slide = SyncTest.item("s2", 6001).put("type", "slide")
                .put("items", new JSONArray().put(SyncTest.item("v1", 5201).put("type", "video")));
        SUnitItem row = SUnitItem.findSingleSUnitItem(realm, news, Item.findSingleItem(realm, slide, true), true);
        realm.commitTransaction();

        assertNull(survey.getAdaptiveLinkOnType());
        // The index selects which slide child the deepest-item methods look at; 0 is the video.
        row.index = 0;
        assertEquals("video", row.getDeepestItemType());
        // The video child is stored and its type is readable, but it yields no link.
        assertNull(row.getDeepestItemLink());
    }

    private static List<String> md5s(List<SUnitItem> rows) {
        // Maps each row to its item's md5 so that order and content can be compared in a single
        // assertion.
        List<String> md5s = new ArrayList<>();
        for (SUnitItem row : rows) md5s.add(row.getItem().getMd5());
        return md5s;
    }

    /** As SplashActivity.saveTabs does it: the listed tabs updated or created, the others deleted, in one transaction. */
    private static boolean saveTabs(Realm realm, JSONObject... tabs) {
        // Everything below is written in this one transaction, so the tab list is either fully
        // replaced or not changed at all.
        realm.beginTransaction();
        try {
            List<Integer> keep = new ArrayList<>();
            // Collects the sid that each update or create returns, so the delete step knows which
            // tabs to keep.
            for (JSONObject tab : tabs) keep.add(Tab.updateOrCreateSingleTab(realm, tab));
            // Removes every stored tab whose sid is not in the kept list, for example tab 2 when
            // only tabs 1 and 3 are given.
            Tab.deleteAllExceptThose(realm, keep);
            realm.commitTransaction();
            return true;
        } catch (Exception e) {
            // Any exception from a tab cancels the whole transaction, including tabs already
            // written, and leaves the realm out of its write state.
            realm.cancelTransaction();
            return false;
        }
    }

    private static JSONObject tab(int id, String hash, String title, int... units) throws JSONException {
        JSONArray list = new JSONArray();
        for (int unit : units) list.put(unit);
        // The order equals the id, and both title fields get the same text; the hash is what
        // changes between saves of the same tab.
        return new JSONObject().put("tab_id", id).put("order", id).put("title", title).put("title_b5", title)
                .put("icon", "btn_tab_news").put("hash", hash).put("units", list);
    }

    private static List<Integer> tabSids(Realm realm) {
        List<Integer> sids = new ArrayList<>();
        // Sorted by sid so the comparison does not depend on the order in which tabs were created.
        for (Tab tab : realm.where(Tab.class).findAllSorted("sid")) sids.add(tab.getSid());
        return sids;
    }

    private static List<Integer> unitSids(List<SUnit> units) {
        List<Integer> sids = new ArrayList<>();
        for (SUnit unit : units) sids.add(unit.getSid());
        return sids;
    }

    private static long lastIdd() throws JSONException {
        JSONArray hits = LogHit.findAllItems();
        // Takes the idd of the last row that findAllItems returns; on an empty table the index is
        // -1 and getJSONObject throws.
        return hits.getJSONObject(hits.length() - 1).getLong("idd");
    }

    /** The id counter lives in a static field: a new process starts without it. */
    private static void newProcess() throws ReflectiveOperationException {
        Field counter = LogHit.class.getDeclaredField("primaryKeyValue");
        counter.setAccessible(true);
        // The field is static, so the receiver is null; a null value is what a new process would
        // start with.
        counter.set(null, null);
    }
}
