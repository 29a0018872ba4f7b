/*
 * Stores log records as Realm objects in the log database and hands them out as a JSON array.
 * initializeAutoIncId must run before addItem, because addItem silently drops every entry while
 * the shared static id counter is unset. The counter resumes from the highest stored id, or from
 * the id saved by deleteItems when the table is empty, so ids keep rising across deletions.
 * findAllItems exports records in id order, and deleteItems removes every record up to a given id.
 * Each public method opens and closes its own Realm instance.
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

public class LogLog extends RealmObject
{
    private static final String TAG = "LogLog";

    @PrimaryKey
    private long            id;
    private String          level;
    private String          module;
    private String          msg;
    private String          file;
    private String          function;
    private int             line;
    private Date            date;

    /**
     * Shared by all callers and null until initializeAutoIncId sets it; addItem checks it to
     * decide whether to log at all.
     */
    private static AtomicLong primaryKeyValue = null;

    /**
     * Throws NullPointerException if called before initialization, which is why addItem returns
     * early while the counter is null.
     */
    private static long nextId() { return primaryKeyValue.incrementAndGet(); }
    public static int totalCnt()
    {
        Realm realm = Realm.getInstance(AppConst.LOG_REALM_CONFIG);
        RealmResults<LogLog> allItems = realm.where(LogLog.class).findAll();
        int total = allItems.size();

        realm.close();
        return total;
    }

    public static void initializeAutoIncId(Realm realm)
    {
        // Only the first call seeds the counter; later calls keep the in-memory value even if the
        // table changed.
        if (primaryKeyValue != null)
            return;

        RealmResults<LogLog> all = realm.where(LogLog.class).findAll();
        if (all.isEmpty())
        {
            // Example: after deleteItems(42) empties the table and the app restarts, the counter
            // starts at 42, so the next record gets id 43 rather than 1.
            primaryKeyValue = new AtomicLong(AppHelper.getLongPref(R.string.pkey_loglog_max, 0L));
        }
        else
        {
            // Example: with a highest stored id of 57, the next record gets id 58.
            primaryKeyValue = new AtomicLong(all.max("id").longValue());
        }
    }

    public static JSONArray findAllItems()
    {
        Realm realm = Realm.getInstance(AppConst.LOG_REALM_CONFIG);
        RealmResults<LogLog> logList = realm.where(LogLog.class).findAllSorted("id");

        JSONArray array = null;
        // An empty table leaves array null, so the method returns null rather than an empty array.
        if (logList.size() > 0)
        {
            array = new JSONArray();
            for (LogLog log : logList)
            {
                try
                {
                    JSONObject jo = new JSONObject();
                    jo.put("idd", log.id);
                    jo.put("lvl", log.level);
                    jo.put("mod", log.module);
                    jo.put("msg", log.msg);
                    jo.put("fil", log.file);
                    jo.put("fun", log.function);
                    jo.put("lin", log.line);
                    jo.put("dat", AppHelper.formatUtc(log.date));
                    array.put(jo);
                }
                catch (JSONException je)
                {
                    //Drop the entry that could not be converted.
                    LogUtil.debug(TAG, LogUtil.LogModule.LM_REALM, AppHelper.stackTraceToString(je));
                    // A record that cannot be put into JSON is removed from the database, so it is
                    // not exported again on later calls.
                    realm.beginTransaction();
                    log.deleteFromRealm();
                    realm.commitTransaction();
                }
            }
        }

        realm.close();
        // If every record failed conversion the array is empty and null is returned, the same
        // result as for an empty table.
        return (array != null && array.length() == 0) ? null : array;
    }

    public static void deleteItems(long maxId)
    {
        Realm realm = Realm.getInstance(AppConst.LOG_REALM_CONFIG);

        realm.beginTransaction();
        // The bound is inclusive: deleteItems(10) also removes the record with id 10.
        realm.where(LogLog.class).lessThanOrEqualTo("id", maxId).findAll().deleteAllFromRealm();
        realm.commitTransaction();

        //Remember the highest deleted id so new ids keep growing after the table is emptied.
        AppHelper.putLongPref(R.string.pkey_loglog_max, maxId);
        realm.close();
    }

    public static void addItem(String module, String level,
                               String file, String func, int line, String msg)
    {
        //Nothing is logged until the id counter has been initialized.
        if (LogLog.primaryKeyValue == null)
            return;

        // Null texts are replaced by a placeholder and then Base64-encoded; if any encoding yields
        // null, the whole entry is skipped and nothing is written.
        String base64File = AppHelper.base64Encode(AppHelper.nullToPlaceholder(file));
        String base64Func = AppHelper.base64Encode(AppHelper.nullToPlaceholder(func));
        String base64Msg = AppHelper.base64Encode(AppHelper.nullToPlaceholder(msg));

        if (base64File == null || base64Func == null || base64Msg == null)
            return;

        Realm realm = Realm.getInstance(AppConst.LOG_REALM_CONFIG);

        realm.beginTransaction();
        LogLog log = new LogLog();
        log.id = nextId();
        log.module = module;
        log.level = level;
        log.file = base64File;
        log.function = base64Func;
        log.msg = base64Msg;
        log.line = line;
        log.date = new Date();
        // The id is freshly taken from the counter, so this inserts a new record.
        realm.copyToRealmOrUpdate(log);

        realm.commitTransaction();
        realm.close();
    }
}
