/*
 * Records hit events as Realm rows in the separate log Realm given by AppConst.LOG_REALM_CONFIG.
 * Ids come from a static AtomicLong that initializeAutoIncId seeds once, so it must run before
 * addItem. The seed is the largest stored id or, when the table is empty, the last deleted id
 * saved in preferences. findAllItems turns the rows, in id order, into a JSON array with short
 * keys. deleteItems removes rows up to an id and records that id, so numbering keeps rising after
 * the table empties.
 */
package org.telrirex.windbroadcasting.database;

import io.realm.Realm;
import io.realm.RealmObject;
import io.realm.RealmResults;
import io.realm.annotations.PrimaryKey;

import java.util.Date;
import java.util.concurrent.atomic.AtomicLong;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.telrirex.android.SOH.R;
import org.telrirex.windbroadcasting.util.AppConst;
import org.telrirex.windbroadcasting.util.AppHelper;
import org.telrirex.windbroadcasting.util.LogUtil;

public class LogHit extends RealmObject {

    /**
     * Assigned from nextId(), not by Realm; ids only grow while the process runs.
     */
    @PrimaryKey
    private long id; // auto increment field
    private Date date;
    private int item_sid;
    private int container_sid;
    private String type;

    public LogHit() {
    }

    private static AtomicLong primaryKeyValue;

    private static long nextId() {
        return primaryKeyValue.incrementAndGet();
    }

    private static final String TAG = "LogHit";

    /**
     * Seeds the counter only on the first call; later calls do nothing. For example, stored ids 5
     * to 9 give a counter of 9 and a next id of 10. An empty table with a saved pref of 42 gives a
     * next id of 43, and with no pref the first id is 1.
     */
    public static void initializeAutoIncId(Realm realm) {
        if(primaryKeyValue == null) {
            final RealmResults<LogHit> loghitResults = realm.where(LogHit.class).findAll();
            if (loghitResults.isEmpty()) {
                // continue from the last deleted id kept in preferences
                final long maxIdInPref = AppHelper.getLongPref(R.string.pkey_loghit_max, 0);
                primaryKeyValue = new AtomicLong(maxIdInPref);
            } else {
                final long maxId = loghitResults.max("id").longValue();
                primaryKeyValue = new AtomicLong(maxId);
            }
        }
    }

    /**
     * Deletes every row with an id at or below successMsgId; for example, 7 deletes ids 1 to 7 and
     * saves 7 as the preference that initializeAutoIncId later reads.
     */
    public static void deleteItems(long successMsgId) {
        Realm realm = Realm.getInstance(AppConst.LOG_REALM_CONFIG);
        realm.beginTransaction();
        realm.where(LogHit.class).lessThanOrEqualTo("id", successMsgId).findAll().deleteAllFromRealm();
        realm.commitTransaction();
        //keep track of maxId always
        AppHelper.putLongPref(R.string.pkey_loghit_max, successMsgId);
        realm.close();
    }

    public static void addItem(String type, int itemSid, int containerSid) {
        final Realm realm = Realm.getInstance(AppConst.LOG_REALM_CONFIG);
        realm.beginTransaction();

        // The id is unique, so copyToRealmOrUpdate inserts a new row.
        final LogHit logHitEntry = new LogHit();
        logHitEntry.id = LogHit.nextId();
        logHitEntry.type = type;
        logHitEntry.item_sid = itemSid;
        logHitEntry.container_sid = containerSid;
        logHitEntry.date = new Date();
        realm.copyToRealmOrUpdate(logHitEntry);

        realm.commitTransaction();
        realm.close();
    }

    public static int totalCnt() {
        int cnt = 0;
        Realm realm = Realm.getInstance(AppConst.LOG_REALM_CONFIG);
        cnt = realm.where(LogHit.class).findAll().size();
        realm.close();
        return cnt;
    }

    /**
     * Returns null when there are no rows, or when every row failed to serialize and was deleted.
     * Keys: tpe type, idd id, sid item, cid container, dat date formatted by AppHelper.formatUtc.
     */
    public static JSONArray findAllItems() {
        JSONArray ret = null;
        final Realm realm = Realm.getInstance(AppConst.LOG_REALM_CONFIG);
        //sort by primary key
        final RealmResults<LogHit> loghitList = realm.where(LogHit.class).findAllSorted("id");

        if(loghitList.size() > 0) {
            ret = new JSONArray();
            for (LogHit loghit: loghitList) {
                try {
                    JSONObject jobj = new JSONObject();
                    jobj.put("tpe", loghit.type);
                    jobj.put("idd", loghit.id);
                    jobj.put("sid", loghit.item_sid);
                    jobj.put("cid", loghit.container_sid);
                    jobj.put("dat", AppHelper.formatUtc(loghit.date));
                    ret.put(jobj);
                } catch (JSONException e) {
                    LogUtil.warning(TAG, LogUtil.LogModule.LM_REALM, AppHelper.stackTraceToString(e));
                    //this LogHit is probably corrupted! delete it in DB
                    realm.beginTransaction();
                    loghit.deleteFromRealm();
                    realm.commitTransaction();
                }
            }
        }
        realm.close();
        if(ret != null && ret.length() == 0) {
            ret = null;
        }
        return ret;
    }
}
