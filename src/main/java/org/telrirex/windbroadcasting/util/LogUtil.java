/*
 * Sends app log messages to logcat and to a local row store, and from time to time posts the
 * stored rows to the server. The two-argument overloads only write to logcat, and only when
 * AppConst.DEBUG is set. The module-tagged overloads also store a row through LogLog.addItem when
 * their level meets the threshold taken from RemoteConfigKeys.logLevelForUser. startLogUploader
 * schedules scheduledUpload, and each run goes through upload. An upload needs the combined LogHit
 * and LogLog row count to reach a remote minimum; it then builds one JSON payload of both row
 * sets, posts it with the FCM uid and token, and reads the response to save the new token and
 * prune rows.
 */
package org.telrirex.windbroadcasting.util;

import android.util.Log;

import com.androidnetworking.AndroidNetworking;
import com.androidnetworking.common.Priority;
import com.androidnetworking.error.ANError;
import com.androidnetworking.interfaces.JSONObjectRequestListener;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.telrirex.windbroadcasting.database.LogHit;
import org.telrirex.windbroadcasting.database.LogLog;

/**
 * Android Log Utility
 * Logcat, Remote Server Logging
 */
public final class LogUtil
{
    // level label -> numeric level, built on first use
    private static Map<String, Integer> levelThresholds = null;

    /**
     * Levels are compared only by their numeric level, and a higher number is more serious. The
     * label is the text stored in each row, and it is also the key that the remote level string is
     * matched against.
     */
    public enum LogLevel {
        LL_VERBOSE("verbose", 0),
        LL_DEBUG("debug", 1),
        LL_INFO("info", 2),
        LL_WARNING("warning", 3),
        LL_ERROR("error", 4),
        LL_SEVERE("severe", 5);
        private String label;
        private int level;

        LogLevel(String label, int level) {
            this.label = label;
            this.level = level;
        }
    }

    /**
     * The tag is the module value stored with each row; it is separate from the logcat tag that
     * callers pass in.
     */
    public enum LogModule{
        LM_DLINK ("dlink"),
        LM_GPS ("gps"),
        LM_NET("net"),
        LM_PLAY("play"),
        LM_REPORT("report"),
        LM_UI("ui"),
        LM_AD("ad"),
        LM_FBRC("fbrc"),
        LM_FCM("fcm"),
        LM_REALM("realm"),
        LM_AUDIO("audio"),
        LM_WEB("web"),
        LM_SYS("sys"),
        LM_SERVER("server"),
        LM_LOG("log"),
        LM_POLL("poll"),
        LM_PUSH("push");
        private String tag;
        LogModule(String tag) {
            this.tag = tag;
        }
    }

    public static void verbose(String tag, String message)
    {
        if (AppConst.DEBUG) {
            // Frame 3 is taken as the caller of this method. If a call goes through another
            // helper, that helper's file, line and method are reported instead. Each getStackTrace
            // call builds a new trace.
            int l = Thread.currentThread().getStackTrace()[3].getLineNumber();
            Log.v(tag, Thread.currentThread().getStackTrace()[3].getFileName() + " : " + l
                    + " (" + Thread.currentThread().getStackTrace()[3].getMethodName() + ")"
                    + " : " + message);
        }
    }

    /**
     * A row is stored whenever the remote threshold allows it, whether or not AppConst.DEBUG is set.
     * Logcat output depends only on AppConst.DEBUG. The stack is read only when one of the two
     * applies.
     */
    public static void verbose(String tag, LogModule module, String message) {
        // This takes the class lock that isLoggable shares, so every module-tagged call briefly
        // serializes with the other threads that log.
        boolean shouldLog = isLoggable(LogLevel.LL_VERBOSE);
        if (shouldLog || AppConst.DEBUG) {
            int l = Thread.currentThread().getStackTrace()[3].getLineNumber();
            String file = Thread.currentThread().getStackTrace()[3].getFileName();
            String method = Thread.currentThread().getStackTrace()[3].getMethodName();
            if (shouldLog) {
                // store to local database
                LogLog.addItem(module.tag, LogLevel.LL_VERBOSE.label, file, method, l, message);
            }
            // When isLoggable allows the row, it has already been stored before this check, so a
            // debug build prints it and stores it.
            if (AppConst.DEBUG)
                Log.v(tag, file
                        + " : " + l
                        + " (" + method + ")"
                        + " : " + message);
        }
    }

    // Remote Configuration Key -> Local threshold
    private static synchronized boolean isLoggable(LogLevel currLevel) {
        // The table is built once, under the class lock that the UI and uploader threads share,
        // and then reused. The remote level is still read on every call, so a new level applies
        // to the next log call.
        if (levelThresholds == null) {
            // "none" maps to 6, one above severe, so a remote level of "none" stores no rows at
            // all.
            levelThresholds = new HashMap<String, Integer>();
            levelThresholds.put(LogLevel.LL_VERBOSE.label, LogLevel.LL_VERBOSE.level);
            levelThresholds.put(LogLevel.LL_DEBUG.label, LogLevel.LL_DEBUG.level);
            levelThresholds.put(LogLevel.LL_INFO.label, LogLevel.LL_INFO.level);
            levelThresholds.put(LogLevel.LL_WARNING.label, LogLevel.LL_WARNING.level);
            levelThresholds.put(LogLevel.LL_ERROR.label, LogLevel.LL_ERROR.level);
            levelThresholds.put(LogLevel.LL_SEVERE.label, LogLevel.LL_SEVERE.level);
            levelThresholds.put("none", LogLevel.LL_SEVERE.level + 1);
        }
        // Default threshold when the remote level is unknown
        int threshold = levelThresholds.get(LogLevel.LL_ERROR.label);
        // An unknown, misspelled or null remote level is not a key in the table, since
        // HashMap.containsKey(null) is false here, so the error default of 4 stays in force.
        String remoteLevel = RemoteConfigKeys.logLevelForUser;
        if (levelThresholds.containsKey(remoteLevel)) {
            threshold = levelThresholds.get(remoteLevel);
        }
        // Example: a remote level of "warning" gives threshold 3. info (2) returns false, while
        // warning (3), error (4) and severe (5) return true.
        return currLevel.level >= threshold;
    }

    public static void startLogUploader() {
        // Integer division drops the remainder, so an interval of 90500 ms is logged as 90 sec.
        info("SLog", LogModule.LM_LOG, "log upload interval: "
                + (RemoteConfigKeys.logIntervalForUser/1000) + " sec");
        // The first run is delayed by 10000 ms. The interval is read once, here, and passed by
        // value, so a later change to logIntervalForUser does not reach an uploader that is
        // already scheduled.
        BackgroundScheduler.runInBackground(
                "log-uploader",
                10000L, // start in 10 sec
                RemoteConfigKeys.logIntervalForUser, // interval (rc)
                new Runnable() {
                    @Override
                    public void run() {
                        scheduledUpload();
                    }
                }
        );
    }

    // background worker > upload
    static void scheduledUpload() {
        // Each scheduled tick just delegates to upload, which decides for itself whether anything
        // is sent.
        upload();
    }

    public static void debug(String tag, String message)
    {
        if (AppConst.DEBUG) {
            int l = Thread.currentThread().getStackTrace()[3].getLineNumber();
            Log.d(tag, Thread.currentThread().getStackTrace()[3].getFileName() + " : " + l
                    + " (" + Thread.currentThread().getStackTrace()[3].getMethodName() + ")"
                    + " : " + message);
        }
    }

    public static void debug(String tag, LogModule module, String message) {
        boolean shouldLog = isLoggable(LogLevel.LL_DEBUG);
        if (shouldLog || AppConst.DEBUG) {
            int l = Thread.currentThread().getStackTrace()[3].getLineNumber();
            String file = Thread.currentThread().getStackTrace()[3].getFileName();
            String method = Thread.currentThread().getStackTrace()[3].getMethodName();
            if (shouldLog) {
                // store to local database
                LogLog.addItem(module.tag, LogLevel.LL_DEBUG.label, file, method, l, message);
            }
            if (AppConst.DEBUG)
                Log.d(tag, file
                        + " : " + l
                        + " (" + method + ")"
                        + " : " + message);
        }
    }

    public static void info(String tag, LogModule module, String message) {
        boolean shouldLog = isLoggable(LogLevel.LL_INFO);
        if (shouldLog || AppConst.DEBUG) {
            int l = Thread.currentThread().getStackTrace()[3].getLineNumber();
            String file = Thread.currentThread().getStackTrace()[3].getFileName();
            String method = Thread.currentThread().getStackTrace()[3].getMethodName();
            if (shouldLog) {
                // store to local database
                LogLog.addItem(module.tag, LogLevel.LL_INFO.label, file, method, l, message);
            }
            if (AppConst.DEBUG)
                Log.i(tag, file
                        + " : " + l
                        + " (" + method + ")"
                        + " : " + message);
        }
    }

    /**
     * The checks run in this order: row count, then payload, then credentials, then the
     * asynchronous post. Any failed check just returns and keeps the rows for the next scheduled
     * run.
     */
    private static void upload() {
        if (needToUpload()) {
            String payload = buildUploadPayload();
            if (payload != null) {
                // This uses the two-argument debug, which writes no row, so logging the payload
                // does not add to the store being uploaded.
                debug("SLog", "upload: " + payload);
                String uid = AppHelper.getFcmUid();
                String tse = AppHelper.getFcmCtoken();
                // Without both the uid and the token, nothing is posted and the rows remain.
                if (uid == null || tse == null) return;
                // The post is asynchronous. upload returns before the response arrives, and the
                // listener below runs later.
                AndroidNetworking.post(AppHelper.buildServerPath("/mobile/log.php"))
                        .addBodyParameter("uid", uid)
                        .addBodyParameter("tse", tse)
                        .addBodyParameter("data", payload)
                        .addHeaders("Agent", "org.telrirex.android.SOH")
                        .setPriority(Priority.HIGH)
                        .build()
                        .getAsJSONObject(new JSONObjectRequestListener() {
                            @Override
                            public void onError(ANError requestError) {
                                // The module-tagged warning stores a row when the threshold allows
                                // it, so a failed upload is itself reported in a later upload.
                                warning("SLog", LogModule.LM_LOG, "log upload fail: " + requestError.toString());
                            }

                            @Override
                            public void onResponse(JSONObject responseJo) {
                                debug("SLog", responseJo.toString());
                                try {
                                    // getString throws JSONException when "ctoken" is missing.
                                    // That skips both deletions, so no rows are pruned from that
                                    // response.
                                    AppHelper.setFcmCtoken(responseJo.getString("ctoken"));
                                    // 클라이언트 토큰 기입하기
                                    long maxHitId = responseJo.optLong("hit");
                                    // optLong gives 0 when "hit" is absent or not a number, so a
                                    // response without an id deletes nothing. Only a positive id
                                    // is passed to deleteItems.
                                    if (maxHitId > 0L) {
                                        LogHit.deleteItems(maxHitId);
                                    }
                                    long maxLogId = responseJo.optLong("log");
                                    if (maxLogId > 0L) {
                                        LogLog.deleteItems(maxLogId);
                                    }
                                } catch (JSONException ex1) {
                                    error("SLog", LogModule.LM_LOG, "log upload json fail: "
                                            + responseJo.toString()  + "\n"
                                            + AppHelper.stackTraceToString(ex1));
                                }
                            } // onResponse
                        }); // listener
            } // if payload != null
        } // if need to upload
    }

    // upload > need to upload
    private static boolean needToUpload() {
        // Example: with a required count of 50, 20 hit rows plus 35 log rows make 55, which
        // returns true. 20 plus 25 makes 45, which returns false.
        int hitCnt = LogHit.totalCnt();
        int logCnt = LogLog.totalCnt();
        int requiredLogCnt = RemoteConfigKeys.logMinCountForUser;
        debug("SLog", "needToUpload: hit(" + hitCnt + ") / log(" + logCnt + ") / required(" + requiredLogCnt + ")");
        return (hitCnt + logCnt) >= requiredLogCnt;
    }

    // upload > build
    private static String buildUploadPayload() {
        try {
            JSONObject msgJo = new JSONObject();
            // Each row set is added only when the lookup returns a non-null array, so the payload
            // may hold "hit", "log", both or neither.
            JSONArray hitJa = LogHit.findAllItems();
            if (hitJa != null) {
                msgJo.put("hit", hitJa);
            }
            JSONArray logJa = LogLog.findAllItems();
            if (logJa != null) {
                msgJo.put("log", logJa);
            }
            // An object with neither key gives null, and upload then posts nothing.
            if (msgJo.length() > 0) {
                return msgJo.toString();
            }
        } catch (JSONException e) {
            // The two-argument error only writes to logcat in debug builds, so a payload build
            // failure leaves no stored row.
            error("SLog", AppHelper.stackTraceToString(e));
        }
        return null;
    }

    /**
     * Logcat only, at info priority. Nothing is stored whatever the remote level is.
     */
    public static void info(String tag, String message)
    {
        if (AppConst.DEBUG) {
            int l = Thread.currentThread().getStackTrace()[3].getLineNumber();
            Log.i(tag, Thread.currentThread().getStackTrace()[3].getFileName() + " : " + l
                    + " (" + Thread.currentThread().getStackTrace()[3].getMethodName() + ")"
                    + " : " + message);
        }
    }

    /**
     * This is the same flow as the other module-tagged levels, at threshold value 3. Storing
     * depends on isLoggable and printing depends on AppConst.DEBUG, each on its own.
     */
    public static void warning(String tag, LogModule module, String message) {
        boolean shouldLog = isLoggable(LogLevel.LL_WARNING);
        if (shouldLog || AppConst.DEBUG) {
            int l = Thread.currentThread().getStackTrace()[3].getLineNumber();
            String file = Thread.currentThread().getStackTrace()[3].getFileName();
            String method = Thread.currentThread().getStackTrace()[3].getMethodName();
            if (shouldLog) {
                // store to local database
                LogLog.addItem(module.tag, LogLevel.LL_WARNING.label, file, method, l, message);
            }
            if (AppConst.DEBUG)
                Log.w(tag, file
                        + " : " + l
                        + " (" + method + ")"
                        + " : " + message);
        }
    }

    /**
     * Logcat only, at warn priority, with the same frame-3 caller lookup as the other two-argument
     * overloads.
     */
    public static void warning(String tag, String message)
    {
        if (AppConst.DEBUG) {
            int l = Thread.currentThread().getStackTrace()[3].getLineNumber();
            Log.w(tag, Thread.currentThread().getStackTrace()[3].getFileName() + " : " + l
                    + " (" + Thread.currentThread().getStackTrace()[3].getMethodName() + ")"
                    + " : " + message);
        }
    }

    /**
     * Error is the default threshold, so these calls are stored unless the remote level is
     * "severe" or "none".
     */
    public static void error(String tag, LogModule module, String message) {
        boolean shouldLog = isLoggable(LogLevel.LL_ERROR);
        if (shouldLog || AppConst.DEBUG) {
            int l = Thread.currentThread().getStackTrace()[3].getLineNumber();
            String file = Thread.currentThread().getStackTrace()[3].getFileName();
            String method = Thread.currentThread().getStackTrace()[3].getMethodName();
            if (shouldLog) {
                // store to local database
                LogLog.addItem(module.tag, LogLevel.LL_ERROR.label, file, method, l, message);
            }
            if (AppConst.DEBUG)
                Log.e(tag, file
                        + " : " + l
                        + " (" + method + ")"
                        + " : " + message);
        }
    }

    /**
     * Logcat only, at error priority. This is the overload buildUploadPayload uses, so its
     * messages never enter the store.
     */
    public static void error(String tag, String message)
    {
        if (AppConst.DEBUG) {
            int l = Thread.currentThread().getStackTrace()[3].getLineNumber();
            Log.e(tag, Thread.currentThread().getStackTrace()[3].getFileName() + " : " + l
                    + " (" + Thread.currentThread().getStackTrace()[3].getMethodName() + ")"
                    + " : " + message);
        }
    }

    /**
     * Severe is only silenced by a remote level of "none". In logcat it prints at error priority
     * like error, so only the stored label tells the two apart.
     */
    public static void severe(String tag, LogModule module, String message) {
        boolean shouldLog = isLoggable(LogLevel.LL_SEVERE);
        if (shouldLog || AppConst.DEBUG) {
            int l = Thread.currentThread().getStackTrace()[3].getLineNumber();
            String file = Thread.currentThread().getStackTrace()[3].getFileName();
            String method = Thread.currentThread().getStackTrace()[3].getMethodName();
            if (shouldLog) {
                // store to local database
                LogLog.addItem(module.tag, LogLevel.LL_SEVERE.label, file, method, l, message);
            }
            if (AppConst.DEBUG)
                Log.e(tag, file
                        + " : " + l
                        + " (" + method + ")"
                        + " : " + message);
        }
    }
}
