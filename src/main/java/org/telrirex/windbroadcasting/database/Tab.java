/*
 * Stores the tabs that group SUnit rows, and keeps the unit-to-tab links in step with the server.
 * updateOrCreateSingleTab finds or creates a tab by id. When the server hash differs from the
 * stored md5, it rewrites the tab's fields and relinks its listed units in list order, and units
 * no longer listed lose their tab link without being deleted. It returns the id so a caller can
 * pass the collected ids to deleteAllExceptThose. These write methods assume the caller holds a
 * Realm write transaction.
 */
package org.telrirex.windbroadcasting.database;

import io.realm.Realm;
import io.realm.RealmObject;
import io.realm.RealmResults;
import io.realm.TabRealmProxyInterface;
import io.realm.annotations.PrimaryKey;
import io.realm.internal.RealmObjectProxy;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.telrirex.windbroadcasting.util.AppHelper;

public class Tab extends RealmObject implements TabRealmProxyInterface {
    @PrimaryKey
    private int sid;
    private String title;
    private String title_b5;
    private int order;
    private String icon;
    /**
     * A new tab has a null md5, so the hash comparison in updateOrCreateSingleTab always differs
     * for it and fills it in completely.
     */
    private String md5;

    public Tab() {
        if (this instanceof RealmObjectProxy) {
            ((RealmObjectProxy) this).realm$injectObjectContext();
        }
    }

    public String getIcon() {
        return realmGet$icon();
    }

    public String getMd5() {
        return realmGet$md5();
    }

    public int getOrder() {
        return realmGet$order();
    }

    public int getSid() {
        return realmGet$sid();
    }

    public String getTitle() {
        return realmGet$title();
    }

    public String getTitle_b5() {
        return realmGet$title_b5();
    }

    @Override
    public String realmGet$icon() {
        return icon;
    }

    @Override
    public String realmGet$md5() {
        return md5;
    }

    @Override
    public int realmGet$order() {
        return order;
    }

    @Override
    public int realmGet$sid() {
        return sid;
    }

    @Override
    public String realmGet$title() {
        return title;
    }

    @Override
    public String realmGet$title_b5() {
        return title_b5;
    }

    @Override
    public void realmSet$icon(String icon) {
        this.icon = icon;
    }

    @Override
    public void realmSet$md5(String md5) {
        this.md5 = md5;
    }

    @Override
    public void realmSet$order(int order) {
        this.order = order;
    }

    @Override
    public void realmSet$sid(int sid) {
        this.sid = sid;
    }

    @Override
    public void realmSet$title(String title) {
        this.title = title;
    }

    @Override
    public void realmSet$title_b5(String title_b5) {
        this.title_b5 = title_b5;
    }

    public void setIcon(String icon) {
        realmSet$icon(icon);
    }

    public void setMd5(String md5) {
        realmSet$md5(md5);
    }

    public void setOrder(int order) {
        realmSet$order(order);
    }

    public void setSid(int sid) {
        realmSet$sid(sid);
    }

    public void setTitle(String title) {
        realmSet$title(title);
    }

    public void setTitle_b5(String title_b5) {
        realmSet$title_b5(title_b5);
    }

    /**
     * Deletes rows one at a time while iterating the query results; every tab whose sid is missing
     * from validIdList is removed.
     */
    public static void deleteAllExceptThose(Realm realm, List<Integer> validIdList) {
        for(Tab t: realm.where(Tab.class).not().in("sid", AppHelper.toIntegerArray(validIdList)).findAll()) {
            t.deleteFromRealm();
        }
    }

    /**
     * Returns the first tab with this sid, or null when none exists and createIfNeeded is false.
     */
    private static Tab findSingleTab(Realm realm, int sid, boolean createIfNeeded) {
        RealmResults<Tab> results = realm.where(Tab.class).equalTo("sid", sid).findAll();
        Tab t = null;
        if (!results.isEmpty()) {
            t = results.get(0);
        } else if (createIfNeeded) {
            t = new Tab();
            t.setSid(sid);
            // The managed copy returned by Realm replaces the local object, so later setters on it
            // write to the database.
            t = realm.copyToRealmOrUpdate(t);
        }
        return t;
    }

    /**
     * An empty tab table counts as not ready. Otherwise the loop stops at the first tab for which
     * SUnit.isAllSUnitReadyForTab is false.
     */
    public static boolean isAllTabsAvailableAndReady(Realm realm) {
        RealmResults<Tab> allTabs = realm.where(Tab.class).findAll();
        if (!allTabs.isEmpty()) {
            for (Tab t: allTabs) {
                if (!SUnit.isAllSUnitReadyForTab(realm, t.getSid())) {
                    return false;
                }
            }
            return true;
        } else {
            return false;
        }
    }

    /**
     * Every JSON value, including the units array, is read before anything is created or written,
     * so a missing key throws without leaving a half-created tab.
     */
    public static Integer updateOrCreateSingleTab(Realm realm, JSONObject tab) throws JSONException {
        int id = tab.getInt("tab_id");
        int order = tab.getInt("order");
        String title = tab.getString("title");
        String title_b5 = tab.getString("title_b5");
        String icon = tab.getString("icon");
        String md5 = tab.getString("hash");
        JSONArray units = tab.getJSONArray("units");
        Tab t = findSingleTab(realm, id, true);
        // An unchanged hash skips all updates, including unit relinking; e.g. a stored md5 equal
        // to the incoming "hash" leaves the tab and its units as they are.
        if (!md5.equals(t.getMd5())) {
            t.setTitle(title);
            t.setTitle_b5(title_b5);
            t.setOrder(order);
            t.setIcon(icon);
            t.setMd5(md5);

            List<Integer> validIdList = new ArrayList<>();
            for(int j=0; j < units.length(); j++) {
                int u = units.getInt(j);
                validIdList.add(u);
                // Each listed unit id is found or created, linked to this tab, and given its index
                // as order. For units [12, 5], unit 12 gets order 0 and unit 5 gets order 1.
                SUnit sunit = SUnit.findSingleSUnit(realm, u, true);
                sunit.setTab(t);
                sunit.setOrder(j);
            }
            // SUnits still linked to this tab but absent from the new list are unlinked by setting
            // their tab to null, not deleted.
            for(SUnit sunit: realm.where(SUnit.class).equalTo("tab.sid", id).
                    not().in("sid", AppHelper.toIntegerArray(validIdList)).findAll()) {
                sunit.setTab(null);
            }
        }
        return id;
    }

}
