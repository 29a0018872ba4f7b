/*
 * Mirrors the server's uindex-list, one latest date per sid, in the Realm database.
 * runPeriodicUpdate schedules update on a background poller. Each poll downloads the list, and
 * only when its "list-hash" differs from the saved hash does it replace the whole table in one
 * transaction. The new hash is saved only after a successful commit, so a failed download, bad
 * JSON or failed write leaves the old hash and is retried on the next poll. getLatestForSid reads
 * the stored date for a sid.
 */
package org.telrirex.windbroadcasting.database;

import com.androidnetworking.AndroidNetworking;
import com.androidnetworking.common.Priority;
import com.androidnetworking.error.ANError;
import com.androidnetworking.interfaces.JSONObjectRequestListener;

import io.realm.Realm;
import io.realm.RealmObject;
import io.realm.RealmResults;
import io.realm.UIndexRealmProxyInterface;
import io.realm.annotations.PrimaryKey;
import io.realm.internal.RealmObjectProxy;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.telrirex.windbroadcasting.util.AppHelper;
import org.telrirex.windbroadcasting.util.BackgroundScheduler;
import org.telrirex.windbroadcasting.util.LogUtil;
import org.telrirex.windbroadcasting.util.RemoteConfigFetcher;

/**
 * Latest date per sid, as listed in the uindex-list.
 */
public class UIndex extends RealmObject implements UIndexRealmProxyInterface {
    private static final String TAG = "UIndex";

    @PrimaryKey
    private int sid;

    private int latest; // "date"

    public UIndex() {
        if (this instanceof RealmObjectProxy) {
            ((RealmObjectProxy) this).realm$injectObjectContext();
        }
    }

    public int getLatest() {
        return realmGet$latest();
    }

    public int getSid() {
        return realmGet$sid();
    }

    @Override
    public int realmGet$latest() {
        return latest;
    }

    @Override
    public int realmGet$sid() {
        return sid;
    }

    @Override
    public void realmSet$latest(int latest) {
        this.latest = latest;
    }

    @Override
    public void realmSet$sid(int sid) {
        this.sid = sid;
    }

    public static int getLatestForSid(int sid, Realm realm) {
        // A sid with no entry yields Integer.MAX_VALUE rather than an error.
        int latest = Integer.MAX_VALUE;
        UIndex u = realm.where(UIndex.class).equalTo("sid", sid).findFirst();
        if (u != null) {
            latest = u.getLatest();
        }
        return latest;
    }

    public static void runPeriodicUpdate() {
        // The remote config value is in seconds and is converted to milliseconds; the default of
        // 300 gives an interval of 300000 ms.
        long interval_ms = RemoteConfigFetcher.getLongConfig("interval_of_uindex_list", 300L) * 1000L;
        BackgroundScheduler.runInBackground("uindex-list-poller", 0L, interval_ms, new Runnable() {
            @Override
            public void run() {
                update();
            }
        });
    }

    // download uindex-list if different from saved list-hash
    private static void update() {
        LogUtil.debug(TAG, "run: polling uindex-list");
        String url = AppHelper.buildCacheServerPath("/cache/schema/uindex-list");
        // getResponseOnlyFromNetwork makes each poll fetch the list from the server instead of
        // from a cached response.
        AndroidNetworking.get(url).setPriority(Priority.MEDIUM).getResponseOnlyFromNetwork().build().getAsJSONObject(new JSONObjectRequestListener() {
            @Override
            public void onError(ANError requestError) {
                // Errors are only logged; the saved hash is unchanged, so the next scheduled poll
                // tries again.
                LogUtil.warning(TAG, LogUtil.LogModule.LM_SERVER, "uindex-list download fail: " + requestError.toString());
            }

            @Override
            public void onResponse(JSONObject jsonObject) {
                try {
                    String new_hash = jsonObject.getString("list-hash");
                    // A matching hash means the stored table already reflects this list, so it is
                    // not parsed or written.
                    if (!new_hash.equals(AppHelper.getUindexListHash())) {
                        if (updateWithWholeList(jsonObject.getJSONArray("list"))) {
                            AppHelper.setUindexListHash(new_hash);
                            LogUtil.info(TAG, LogUtil.LogModule.LM_SERVER, "uindex-list updated to: " + new_hash);
                        } else {
                            LogUtil.error(TAG, LogUtil.LogModule.LM_SERVER, "uindex-list update fail");
                        }
                    }
                } catch (JSONException e) {
                    LogUtil.error(TAG, LogUtil.LogModule.LM_REALM, "uindex-list json fail:\n" + jsonObject.toString() + "\n" + AppHelper.stackTraceToString(e));
                }
            }
        });
    }

    // jsonArray format: [{id:int, date:int}]
    private static boolean updateWithWholeList(JSONArray jsonArray) {
        // Opens its own Realm instance because it runs from the network callback, not from the
        // caller's Realm. The finally block always closes it, whether the commit succeeds or not.
        Realm realm = Realm.getDefaultInstance();
        realm.beginTransaction();
        boolean ok = false;
        try {
            List<Integer> validSids = new ArrayList<>();
            for(int i=0; i < jsonArray.length(); i++) {
                JSONObject entry = jsonArray.getJSONObject(i);
                int sid = entry.getInt("id");
                int date = entry.getInt("date");
                UIndex u = new UIndex();
                u.realmSet$sid(sid);
                u.realmSet$latest(date);
                // Upsert by primary key: an existing sid gets its date replaced, and a new sid is
                // inserted.
                realm.copyToRealmOrUpdate(u);
                validSids.add(sid);
            }
            // Example: with stored sids {1, 2, 3} and a list of ids 2 and 4, sid 2 is updated, 4
            // is inserted, and 1 and 3 are deleted here.
            RealmResults<UIndex> abandoned = realm.where(UIndex.class).not().in("sid", AppHelper.toIntegerArray(validSids)).findAll();
            for(UIndex u: abandoned) {
                u.deleteFromRealm();
            }
            realm.commitTransaction();
            ok = true;
        } catch (Exception e) {
            LogUtil.error(TAG, LogUtil.LogModule.LM_REALM, "uindex-list deploy fail: " + jsonArray.toString() + "\n" + AppHelper.stackTraceToString(e));
            realm.cancelTransaction();
        } finally {
            realm.close();
        }
        return ok;
    }
}
