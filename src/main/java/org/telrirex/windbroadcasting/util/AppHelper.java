/*
 * Static helpers shared across the app: typed SharedPreferences access keyed by string resource
 * ids, a remote-config lookup scheme, one-time database wipes at startup, analytics and hit
 * logging, and small formatting, hashing, location and store-launch utilities. init must run
 * first, because the preference, package, service and analytics helpers read the appContext and
 * analytics fields it sets. Remote settings are comma-separated "key-value" lists. extractEntry
 * pulls one entry from such a list, and the lookup*, resolve* and *ForUser methods layer per-uid,
 * per-user and "default" entries over plain remote config values. nukeIfNeeded compares remote
 * marks and a stored app version with preferences to decide whether to delete the Realm databases,
 * and clearStalePrefs then resets preferences while keeping the marks.
 */
package org.telrirex.windbroadcasting.util;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.content.res.Resources;
import android.location.Location;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.provider.Settings;
import android.telephony.TelephonyManager;
import android.text.TextUtils;
import android.util.Base64;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GoogleApiAvailability;
import com.google.firebase.analytics.FirebaseAnalytics;

import io.realm.Realm;

import java.io.PrintWriter;
import java.io.StringWriter;
import java.math.BigInteger;
import java.nio.charset.Charset;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.TimeZone;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.telrirex.android.SOH.R;
import org.telrirex.windbroadcasting.SohApplication;
import org.telrirex.windbroadcasting.database.LogHit;

/**
 * Collection of common used helper functions
 */
@SuppressWarnings("unused")
public final class AppHelper {

    /**
     * Set only by init. It is read by every preference getter and setter, removePref,
     * clearStalePrefs and the package, telephony and settings helpers, so calling any of them
     * before init passes a null context.
     */
    private static Context appContext = null;

    private static final String TAG = "AppHelper";

    /**
     * Stays null until init. While it is null, logContent and logUnitAnalytics skip the analytics
     * event but still record the log hit.
     */
    private static FirebaseAnalytics analytics = null;

    /**
     * Maps each analytics event to the event name string passed to Firebase Analytics logEvent.
     */
    private enum AnalyticsEvent {
        AET_SHOW_CONTENT("show_content"),
        AET_SHOW_UNIT("show_unit");

        private final String eventName;

        AnalyticsEvent(String e) {
            eventName = e;
        }

        public String getEventName() {
            return eventName;
        }
    }

    /**
     * Each value's string is sent as the analytics content type and stored as the action of a log
     * hit.
     */
    public enum ActivityType {
        ACT_RADIO("radio"),
        ACT_AUDIO("audio"),
        ACT_NEWS("news"),
        ACT_NOTIFICATION("notification"),
        ACT_UNIT("unit");

        private final String actName;

        ActivityType(String v) {
            actName = v;
        }

        public String getAction() {
            return actName;
        }
    }

    /**
     * Looks up the Play Store package by name. A missing package yields false, and so does a
     * package whose label reads exactly "Market".
     */
    public static boolean isPlayStoreInstalled() {
        PackageManager pm = appContext.getPackageManager();
        boolean playStoreInstalled;
        try {
            String marketPkg = "com.android.vending";
            PackageInfo info = pm.getPackageInfo(marketPkg, PackageManager.GET_ACTIVITIES);
            String label = (String) info.applicationInfo.loadLabel(pm);
            playStoreInstalled = (label != null && !label.equals("Market"));
        } catch (PackageManager.NameNotFoundException e) {
            playStoreInstalled = false;
        }
        return playStoreInstalled;
    }

    public static boolean isMarshmallowOrLater() {
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.M;
    }

    /**
     * Returns 0 when no version has been saved, which makes nukeIfNeeded treat the install as
     * older than 419.
     */
    private static final int getAppVersion() {
        return getIntPref(R.string.pkey_app_version, 0);
    }

    /**
     * The highest per-user wipe mark already acted on; 0 until the first such wipe.
     */
    private static final int getUserNukeMark() {
        return getIntPref(R.string.pkey_nuke_db_user_mark, 0);
    }

    private static final int getAllNukeMark() {
        return getIntPref(R.string.pkey_nuke_db_all_mark, 0);
    }

    /**
     * Returns true only when the remote value is present and larger than the stored mark. It saves
     * the new mark at once, so one remote value triggers a wipe just once. Example: stored 3 and
     * remote 4 give true and store 4; a later call with remote 4 gives false.
     */
    private static boolean shouldNukeAllDb() {
        Long nukeMark = RemoteConfigFetcher.getLongConfig("nuke_db_for_all_android", null);
        boolean shouldNuke = false;
        if (nukeMark != null && nukeMark > getAllNukeMark()) {
            // The mark is stored as an int, so the remote long is narrowed with intValue before
            // saving.
            setAllNukeMark(nukeMark.intValue());
            shouldNuke = true;
        }
        return shouldNuke;
    }

    /**
     * Same once-per-mark rule as shouldNukeAllDb, but the mark comes from this uid's entry in the
     * "nuke_db_for_user_android" list via getIntForUser. No uid, no entry or non-numeric text
     * gives null and so false.
     */
    private static boolean shouldNukeUserDb() {
        Integer nukeMark = getIntForUser("nuke_db_for_user_android");
        boolean shouldNuke = false;
        if (nukeMark != null && nukeMark > getUserNukeMark()) {
            setNukeUserMark(nukeMark);
            shouldNuke = true;
        }
        return shouldNuke;
    }

    /**
     * Builds two temporary Location objects to reuse Location.distanceTo, which returns the
     * distance in meters as a float.
     */
    public static float distanceMeters(double lat1, double lng1, double lat2, double lng2){
        Location locationA = new Location("A");
        Location locationB = new Location("B");

        locationA.setLatitude(lat1);
        locationA.setLongitude(lng1);

        locationB.setLatitude(lat2);
        locationB.setLongitude(lng2);

        return locationA.distanceTo(locationB);
    }

    /**
     * Each get*Pref helper reads the default shared preferences with the resource string as key
     * and returns defVal when the key is absent.
     */
    public static final float getFloatPref(int resId, float defVal) {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(appContext);
        return prefs.getFloat(appContext.getString(resId), defVal);
    }

    public static final int getIntPref(int resId, int defVal) {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(appContext);
        return prefs.getInt(appContext.getString(resId), defVal);
    }

    /**
     * The key is the resource string followed by the decimal suffix, so each suffix (a tab id
     * here) gets its own preference; suffix 12 appends "12".
     */
    public static final int getIntPrefWithSuffix(int resId, int suffix, int defVal) {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(appContext);
        return prefs.getInt(appContext.getString(resId) + suffix, defVal);
    }

    /**
     * Returns defVal for an empty list, otherwise the largest element.
     */
    public static int maxOrDefault(ArrayList<Integer> list, int defVal) {
        return list.isEmpty()? defVal: Collections.max(list);
    }

    public static final long getLongPref(int resId, long defVal) {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(appContext);
        return prefs.getLong(appContext.getString(resId), defVal);
    }

    public static Context getContext() { return appContext; }

    /**
     * List entries win: the uid entry, then userK, then "default". The plain remote boolean rcK,
     * with defVal, decides only when no entry exists or its text is not a recognised boolean.
     */
    public static Boolean resolveBoolean(String defaultK, String userK, String rcK, Boolean defVal) {
        Boolean val = resolveBooleanLookup(defaultK, userK);
        if (null == val) {
            return RemoteConfigFetcher.getBooleanConfig(rcK, defVal);
        }
        return val;
    }

    /**
     * Only the entry keyed by the current uid is consulted, with no userK or "default" fallback. A
     * missing or non-numeric entry yields defVal.
     */
    public static Integer resolveInt(String defaultK, Integer defVal) {
        Integer val = lookupInteger(defaultK, getFcmUid());
        return (val != null) ? val : defVal;
    }

    /**
     * Tries the uid, userK and "default" list entries first. defVal is unboxed only on the
     * fallback path, so a null defVal throws NullPointerException when no entry resolves. Example:
     * no entry and rcK holding 5 give 5.
     */
    public static Integer resolveIntWithFallback(String defaultK, String userK, String rcK, Integer defVal) {
        Integer val = resolveIntWithLookup(defaultK, userK);
        return (val != null) ? val : Integer.valueOf(RemoteConfigFetcher.getLongConfig(rcK, defVal.longValue()).intValue());
    }

    public static final String getStringPref(int resId, String defVal) {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(appContext);
        return prefs.getString(appContext.getString(resId), defVal);
    }

    /**
     * Rounds to whole seconds, then gives h:mm:ss when there is at least one hour, otherwise m:ss
     * with unpadded minutes.
     */
    public static final String formatDuration(long ms) {
        // Rounded to whole seconds first, so that 59.6 s carries into the minutes.
        ms = Math.round(ms / 1000.0) * 1000;
        // Example: 3,725,400 ms rounds to 3,725,000, giving hrs 1, min 2 (125,000 / 60,000) and
        // sec 5, so the result is "1:02:05". 4,600 ms gives "0:05".
        long hrs = (ms / (1000 * 60 * 60));
        long min = (ms % (1000 * 60 * 60)) / (1000 * 60);
        long sec = (ms % (1000 * 60)) / 1000;
        if (hrs > 0)
            return "" + hrs + ":" + (min >= 10 ? min : "0" + min) + ":" + (sec >= 10 ? sec : "0" + sec);
        else
            return "" + min + ":" + (sec >= 10 ? sec : "0" + sec);
    }

    /**
     * Captures the full printed stack trace, including causes, as one string for logging.
     */
    public static String stackTraceToString(Exception e) {
        StringWriter sw = new StringWriter();
        PrintWriter pw = new PrintWriter(sw);
        e.printStackTrace(pw);
        return sw.toString();
    }

    /**
     * Returns the entry for keyLookup in the comma-separated list held by remote config keyFull.
     * It gives null when either key is null, the config is absent or the list has no such entry,
     * and applies no "default" fallback.
     */
    public static String lookupSetting(String keyFull, String keyLookup) {
        String result = null;
        if (keyFull != null && keyLookup != null) {
            String fpkv = RemoteConfigFetcher.getStringConfig(keyFull, null);
            if (fpkv != null) {
                result = extractEntry(keyLookup, fpkv);
            }
        }
        return result;
    }

    /**
     * Same precedence as resolveBoolean: any non-null list entry is returned as-is, and the remote
     * string rcK with defVal is the fallback.
     */
    public static String resolveString(String defaultK, String userK, String rcK, String defVal) {
        String val = resolveConfigValue(defaultK, userK);
        return (null == val) ? RemoteConfigFetcher.getStringConfig(rcK, defVal) : val;
    }

    /**
     * Creates a new SimpleDateFormat on each call and pins it to GMT, so output is UTC whatever
     * the device zone and no formatter state is shared between threads.
     */
    public static String formatUtc(Date dt) {
        final String format = "yyyy-MM-dd HH:mm:ss";
        SimpleDateFormat sdf = new SimpleDateFormat(format);
        sdf.setTimeZone(TimeZone.getTimeZone("GMT"));
        return sdf.format(dt);
    }

    /**
     * getSavedLatitude reads this back and maps a missing value to null.
     */
    public static final void setSavedLatitude(float lat) {
        putFloatPref(R.string.pkey_location_lat, lat);
    }

    public static final void setVisitedTabId(int id) {
        putIntPref(R.string.pkey_tab_id_visited, id);
    }

    /**
     * Sets both shared fields; it must run before any preference, package or analytics helper.
     */
    public static void init(Context ctx) {
        appContext = ctx;
        analytics = FirebaseAnalytics.getInstance(appContext);
    }

    /**
     * A null code is ignored and the previous value kept; other codes are stored upper-case under
     * the default locale's rules.
     */
    public static final void setCountryCode(String countryCode) {
        if (null != countryCode) {
            putStringPref(R.string.pkey_country_code, countryCode.toUpperCase());
        }
    }

    /**
     * Returns true (which lets nukeIfNeeded wipe) unless the remote integer list holds the version
     * or its negation, then later -max, with only non-positive entries in between. An absent
     * config gives true. Examples for version 400 and max 419: "400,-419" gives false;
     * "400,405,-419" gives true because 405 is positive; "400,-405,-419" gives false.
     */
    private static boolean isInSkipRange(String key, int version, int max) {
        String skipLstS;
        boolean skip = true;
        skipLstS = RemoteConfigFetcher.getStringConfig(key, null);
        if (skipLstS != null) {
            ArrayList<Integer> skipList = new ArrayList<>(8);
            String[] elems = skipLstS.split(",");
            for (String e: elems) {
                // A non-numeric element makes parseInt throw NumberFormatException, which
                // propagates out of this method and out of nukeIfNeeded.
                skipList.add(Integer.parseInt(e.trim()));
            }
            // The larger index picks whichever of the value or its negation occurs later. When
            // neither occurs both indexes are -1, the check below fails and skip stays true.
            int i = Math.max(skipList.indexOf(version), skipList.indexOf(-version));
            int j = Math.max(skipList.indexOf(max), skipList.indexOf(-max));
            // The end entry must be the negative form of max. When it sits at or before the
            // version entry, skip stays true.
            if (i >=0 && j >= 0 && skipList.get(j) < 0) {
                if (j - i > 1) {
                    skip = false;
                    for (int k = i + 1; k < j; k++) {
                        if (skipList.get(k) > 0) {
                            skip = true;
                            break;
                        }
                    }
                } else if (j - i == 1) {
                    skip = false;
                }
            }
        }
        return skip;
    }

    /**
     * Appends each integer from begin to end inclusive that is not already present, keeping order;
     * begin greater than end adds nothing. Example: [2,5] with 1..3 becomes [2,5,1,3].
     */
    public static void addRange(ArrayList<Integer> list, int begin, int end) {
        for (int i = begin; i <= end; i++) {
            if (!list.contains(i)) {
                list.add(i);
            }
        }
    }

    /**
     * Records the hit in the log database and reports the new total at verbose level.
     */
    private static void addLogHit(ActivityType type, int sid, int containerSid) {
        LogHit.addItem(type.getAction(), sid, containerSid);
        LogUtil.verbose(TAG, "sohLogEvent: " + sid + " / " + containerSid + " / total cnt: " + LogHit.totalCnt());
    }

    /**
     * Sends a show_content event when init has run, then records a log hit for the item and its
     * container whether or not analytics is set.
     */
    public static void logContent(ActivityType type, int itemSid, String itemName, int containerSid, String containerName) {
        if (analytics != null) {
            Bundle params = new Bundle();
            params.putString(FirebaseAnalytics.Param.CONTENT_TYPE, type.getAction());
            params.putString(FirebaseAnalytics.Param.ITEM_NAME, itemName);
            params.putString("container_name", containerName);

            // user defined properties
            params.putInt("item_sid", itemSid);
            params.putInt("container_sid", containerSid);

            LogUtil.verbose(TAG, "analyticsLogContent: " + type.getAction() + " / " + itemSid + " / " +
                    itemName + " / " + containerSid + " / " + containerName);

            analytics.logEvent(AnalyticsEvent.AET_SHOW_CONTENT.getEventName(), params);
        }

        addLogHit(type, itemSid, containerSid);
    }

    public static final void setLocationPermissionRequested(boolean value) {
        putBooleanPref(R.string.pkey_location_permission_already_requested, value);
    }

    public static final boolean getBooleanPref(int resId, boolean defVal) {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(appContext);
        return prefs.getBoolean(appContext.getString(resId), defVal);
    }

    /**
     * Runs the callback before each deletion and returns true when either Realm database was
     * deleted. Both remote marks are evaluated before the condition, so each new mark is saved
     * even when another reason already triggers the wipe.
     */
    public static boolean nukeIfNeeded(NukeCallback cb) {
        boolean nukeMainDb = false;
        int appVer = getAppVersion();
        boolean nukeAllDb = shouldNukeAllDb();
        boolean nukeUserDb = shouldNukeUserDb();
        // Version-based wipes apply only while the stored version is below 419, which includes a
        // fresh install reading 0. The remote list can exempt a version, and a pending item
        // migration also forces the wipe.
        if ((appVer < 419 && isInSkipRange("nuke_db_version_android", appVer, 419)) ||
                nukeAllDb || nukeUserDb || SohApplication.getInstance().isItemMigrationNeeded()) {
            // The callback can fire twice in one call, once for each database.
            cb.onBeforeNuke();
            nukeMainDb = true;
            Realm.deleteRealm(AppConst.MAIN_REALM_CONFIG);
            // Clearing preferences keeps the nuke marks and app version, so the marks just saved
            // by shouldNukeAllDb and shouldNukeUserDb survive the wipe.
            clearStalePrefs();
        }
        if ((appVer < 419 && isInSkipRange("nuke_logdb_version_android", appVer, 419))
                || SohApplication.getInstance().isLogMigrationNeeded()) {
            cb.onBeforeNuke();
            // Set for the log database too, so the return value reports either deletion.
            nukeMainDb = true;
            Realm.deleteRealm(AppConst.LOG_REALM_CONFIG);
        }
        // Raising the stored version to 419 turns off the version-based checks on later starts.
        if (appVer < 419) setAppVersion(419);

        return nukeMainDb;
    }

    /**
     * Copies the list into a new array in list order.
     */
    public static Integer[] toIntegerArray(List<Integer> l) {
        Integer[] array = new Integer[l.size()];
        for (int i = 0; i < l.size();i++) {
            array[i] = l.get(i);
        }
        return array;
    }

    /**
     * Boxes the values, shuffles them with the default random source and returns a new array; the
     * input array is not changed.
     */
    public static Integer[] shuffledIntegers(int[] ints) {
        List<Integer> intList = new ArrayList<>();
        for (int i = 0; i < ints.length; i++) {
            intList.add(ints[i]);
        }
        Collections.shuffle(intList);
        return intList.toArray(new Integer[0]);
    }

    public static final int getVisitedTabId(int defId) {
        return getIntPref(R.string.pkey_tab_id_visited, defId);
    }

    /**
     * Parses the userK entry of the list in remote config fullK; absent or non-integer text yields
     * null.
     */
    public static Integer lookupInteger(String fullK, String userK) {
        String result = lookupSetting(fullK, userK);
        return parseIntOrNull(result);
    }

    /**
     * Called by nukeIfNeeded just before each Realm file is deleted.
     */
    public interface NukeCallback {
        void onBeforeNuke();
    }

    private static final void setAppVersion(int version) { putIntPref(R.string.pkey_app_version, version); }

    private static final void setAllNukeMark(int mark) { putIntPref(R.string.pkey_nuke_db_all_mark, mark); }

    private static final void setNukeUserMark(int mark) { putIntPref(R.string.pkey_nuke_db_user_mark, mark); }

    /**
     * Removes every preference whose key is not one of the ten listed below. Settings, cached
     * hashes, saved location and visit state are reset, while wipe marks, the app version and the
     * other listed keys persist.
     */
    public static final void clearStalePrefs() {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(appContext);
        Map<String, ?> allPrefs = prefs.getAll();
        Set<String> allKeys = allPrefs.keySet();
        int[] nonStaleKeys = new int[] { R.string.pkey_nuke_db_all_mark,
                R.string.pkey_nuke_db_user_mark,
                R.string.pkey_app_version,
                R.string.pkey_addr_reset_all_mark,
                R.string.pkey_addr_reset_user_mark,
                R.string.pkey_fcm_uid_sand,
                R.string.pkey_fcm_uid,
                R.string.pkey_fcm_ctoken,
                R.string.pkey_loghit_max,
                R.string.pkey_loglog_max};
        // Resource ids are resolved to key strings so they can be compared with the stored keys.
        Set<String> keys = new HashSet<>();
        for (int k: nonStaleKeys) {
            keys.add(appContext.getString(k));
        }

        SharedPreferences.Editor editor = prefs.edit();
        for (String key: allKeys) {
            if (!keys.contains(key)) { editor.remove(key); }
        }
        // apply writes asynchronously, whereas the put*Pref helpers use commit, which writes
        // before returning.
        editor.apply();
    }

    public static final void setSavedLongitude(float lng) {
        putFloatPref(R.string.pkey_location_lng, lng);
    }

    /**
     * commit blocks until the value is written; its success flag is ignored.
     */
    public static final void putFloatPref(int resId, float v) {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(appContext);
        SharedPreferences.Editor editor = prefs.edit();
        editor.putFloat(appContext.getString(resId), v);
        editor.commit();
    }

    public static final void putIntPref(int resId, int v) {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(appContext);
        SharedPreferences.Editor editor = prefs.edit();
        editor.putInt(appContext.getString(resId), v);
        editor.commit();
    }

    /**
     * Builds the same resource-string-plus-suffix key that getIntPrefWithSuffix reads.
     */
    public static final void putIntPrefWithSuffix(int resId, int suffix, int v) {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(appContext);
        SharedPreferences.Editor editor = prefs.edit();
        editor.putInt(appContext.getString(resId) + suffix, v);
        editor.commit();
    }

    public static final void putLongPref(int resId, long v) {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(appContext);
        SharedPreferences.Editor editor = prefs.edit();
        editor.putLong(appContext.getString(resId), v);
        editor.commit();
    }

    public static final void putStringPref(int resId, String v) {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(appContext);
        SharedPreferences.Editor editor = prefs.edit();
        editor.putString(appContext.getString(resId), v);
        editor.commit();
    }

    public static final void putBooleanPref(int resId, boolean v) {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(appContext);
        SharedPreferences.Editor editor = prefs.edit();
        editor.putBoolean(appContext.getString(resId), v);
        editor.commit();
    }

    public static final void setFcmUid(String value) {
        putStringPref(R.string.pkey_fcm_uid, value);
    }

    public static final void setAutoAudioQualityUser(boolean value) {
        putBooleanPref(R.string.pkey_auto_audio_quality_user_target, value);
    }

    /**
     * Scales by the system display density relative to the 160 dpi baseline; 10 dp at 480 dpi
     * gives 30 px.
     */
    public static float dpToPx(float dp) {
        return dp * (Resources.getSystem().getDisplayMetrics().densityDpi / 160f);
    }

    public static final String getCountryCode() {
        return getStringPref(R.string.pkey_country_code, null);
    }

    /**
     * Same uid-only lookup as getStringForUser, but returns defVal instead of null.
     */
    public static String resolveStringOrDefault(String defaultK, String defVal) {
        String value = lookupSetting(defaultK, getFcmUid());
        if (value != null) {
            return value;
        }
        return defVal;
    }

    public static final void setSchemaVersion(int ver) {
        putIntPref(R.string.pkey_schema_version, ver);
    }

    /**
     * Stores one block id per tab id, each under its own suffixed key.
     */
    public static final void setBlockVisitedInTab(int tabId, int blockId) {
        putIntPrefWithSuffix(R.string.pkey_block_id_visited_in_tab, tabId, blockId);
    }

    /**
     * Sends show_unit when analytics is set. The log hit, recorded with container 0, depends only
     * on the remote flag.
     */
    public static void logUnitAnalytics(int sid, String title) {
        if (analytics != null) {
            Bundle params = new Bundle();
            params.putInt("sid", sid); params.putString("name", title);

            LogUtil.verbose(TAG, "analyticsLogContent: " + sid + " / " + title);

            analytics.logEvent(AnalyticsEvent.AET_SHOW_UNIT.getEventName(), params);
        }

        if (RemoteConfigKeys.logUnitEnabled) {
            addLogHit(ActivityType.ACT_UNIT, sid, 0);
        }
    }

    public static final void setFcmUidSand(String value) {
        putStringPref(R.string.pkey_fcm_uid_sand, value);
    }

    public static final void setAutoStationOrderUser(boolean value) {
        putBooleanPref(R.string.pkey_auto_station_order_user_target, value);
    }

    public static final int getBlockVisitedInTab(int tabId, int defId) {
        return getIntPrefWithSuffix(R.string.pkey_block_id_visited_in_tab, tabId, defId);
    }

    /**
     * Float.MAX_VALUE marks a value that was never saved, so an absent preference becomes null; a
     * stored value equal to MAX_VALUE also reads as null.
     */
    public static final Float getSavedLatitude() {
        float value = getFloatPref(R.string.pkey_location_lat, Float.MAX_VALUE);
        if (value != Float.MAX_VALUE)
            return value;
        return null;
    }

    /**
     * Appends the path to the secondary endpoint; uid 7 gives that endpoint followed by
     * "/cache/uinfo/uinfo-7".
     */
    public static final String getUinfoCachePath(int uid) {
        return buildCacheServerPath("/cache/uinfo/uinfo-" + uid);
    }

    /**
     * Looks up the entry for the current FCM uid first; a value starting with "#key:" redirects
     * to another config key. Falls back to the entry for userK and then to "default".
     */
    public static String resolveConfigValue(String fullK, String userK) {
        // Example: list "u1-#key:alt,vip-3,default-1" with config alt holding "vip-9" and userK
        // vip gives "9" for uid u1 and "3" for uid u2.
        String result = null;
        if (fullK != null && userK != null) {
            String fpkv = RemoteConfigFetcher.getStringConfig(fullK, null);
            if (fpkv != null) {
                // A null uid matches nothing, so the lookup goes straight to userK and "default".
                String prkv = extractEntry(getFcmUid(), fpkv);
                if (prkv != null) {
                    if (prkv.startsWith("#key:")) {
                        // The text after the five-character prefix names another remote config
                        // key. If that config is missing or has neither entry, result stays null
                        // and the original list is tried below.
                        String redirected = RemoteConfigFetcher.getStringConfig(prkv.substring(5), null);
                        result = extractEntry(userK, redirected);
                        if (result == null) {
                            result = extractEntry("default", redirected);
                        }
                    } else {
                        result = prkv;
                    }
                }
                if (result == null) {
                    result = extractEntry(userK, fpkv);
                    if (result == null) {
                        result = extractEntry("default", fpkv);
                    }
                }
            }
        }
        return result;
    }

    public static final void setFcmCtoken(String value) {
        putStringPref(R.string.pkey_fcm_ctoken, value);
    }

    public static final Float getSavedLongitude() {
        float value = getFloatPref(R.string.pkey_location_lng, Float.MAX_VALUE);
        if (value != Float.MAX_VALUE)
            return value;
        return null;
    }

    /**
     * Parses resolveConfigValue's result as an integer; missing or non-numeric text gives null.
     */
    public static Integer resolveIntWithLookup(String defaultK, String userK) {
        String result = resolveConfigValue(defaultK, userK);
        return parseIntOrNull(result);
    }

    public static final String getInteractionPath(int sid) {
        return buildCacheServerPath("/cache/interaction/interaction-" + sid +".html");
    }

    /**
     * Index 3 and level 2 give "/cache/uindex/uindex-3-2" after the cache endpoint.
     */
    public static final String getUindexPath(int index, int level) {
        return buildCacheServerPath("/cache/uindex/uindex-" + index + "-" + level);
    }

    public static final void setUinfoListHash(String value) {
        putStringPref(R.string.pkey_uinfo_list_hash, value);
    }

    /**
     * Accepts true, yes, false or no in any letter case; any other text gives null.
     */
    public static Boolean resolveBooleanLookup(String defaultK, String userK) {
        String result = resolveConfigValue(defaultK, userK);
        return parseBooleanOrNull(result);
    }

    public static final String getFcmUid() {
        return getStringPref(R.string.pkey_fcm_uid, null);
    }

    /**
     * Adding 30 before dividing rounds to the nearest minute: 89 s gives 1 and 90 s gives 2. Below
     * 30 s the count is 0 and the result is an empty string; otherwise the Chinese word for
     * minutes is appended.
     */
    public static String formatMinutes(int secs) {
        int minutes = (secs + 30) / 60;
        String result = "";
        if (minutes > 0) {
            result = minutes + "分钟";
        }
        return result;
    }

    public static final void setUindexListHash(String value) {
        putStringPref(R.string.pkey_uindex_list_hash, value);
    }

    public static final String getFcmUidSand() {
        return getStringPref(R.string.pkey_fcm_uid_sand, null);
    }

    /**
     * Finds the first "key-value" entry in a comma-separated list. Spaces may come before the key
     * and between key and hyphen, and the value runs to the next comma and is trimmed. Example:
     * key "b" in "a-1, b - x-y ,c-3" gives "x-y". Only spaces may sit between the comma and the
     * key, so key "b" does not match "ab-1".
     */
    private static String extractEntry(String key, String text) {
        String value = null;
        if (key != null && text != null) {
            Pattern pat = Pattern.compile("(^|,) *(" + key + " *-([^,]*))(,|$)");
            Matcher mat = pat.matcher(text);
            if (mat.find()) {
                value = mat.group(3).trim();
            }
        }
        return value;
    }

    /**
     * Removes the key asynchronously with apply.
     */
    private static final void removePref(int resId) {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(appContext);
        SharedPreferences.Editor editor = prefs.edit();
        editor.remove(appContext.getString(resId));
        editor.apply();
    }

    /**
     * url16k is only checked for null. The country list is tried before the uid list, and both
     * apply only when shouldUseAudioQuality() holds. locationCountryCodeFor16k must be non-null
     * here. Country codes are stored upper-case by setCountryCode.
     */
    public static final boolean isWhitelisted(String url16k) {
        boolean isWhitelisted = false;
        if (url16k != null && shouldUseAudioQuality()) {
            // With no saved country code, only the uid list can whitelist.
            String cc = getCountryCode();
            if (cc != null && RemoteConfigKeys.locationCountryCodeFor16k.contains(cc)) {
                isWhitelisted = true;
            } else if (RemoteConfigKeys.uidListFor16k != null) {
                String uid = getFcmUid();
                if (uid != null) {
                    if (RemoteConfigKeys.uidListFor16k.contains(uid)) {
                        isWhitelisted = true;
                    }
                }
            }
        }
        return isWhitelisted;
    }

    public static final String getFcmCtoken() {
        return getStringPref(R.string.pkey_fcm_ctoken, null);
    }

    /**
     * isLocationUnchanged compares new location strings against this stored value.
     */
    public static void setLocationSent(String value) {
        putStringPref(R.string.pkey_location_sent, value);
    }

    public static final void clearFcmCtoken() {
        removePref(R.string.pkey_fcm_ctoken);
    }

    /**
     * Returns true when the given location string matches the last sent one.
     */
    public static boolean isLocationUnchanged(String lastUsedLocationString) {
        // Compares colon-separated location strings by their last field. A missing saved string or
        // differing last fields mean changed.
        String lastSentLocation = getStringPref(R.string.pkey_location_sent, null);
        boolean unchanged = false;
        if (lastSentLocation!=null) {
            String[] sLocParts = lastSentLocation.split(":");
            String[] curLocParts = lastUsedLocationString.split(":");
            if (TextUtils.equals(sLocParts[sLocParts.length - 1], curLocParts[curLocParts.length - 1])) {
                // Only three-field strings whose last field is "NO_GEO" take the distance path,
                // with fields 0 and 1 as latitude and longitude.
                if (sLocParts.length == 3 && curLocParts.length == 3 &&
                        TextUtils.equals(sLocParts[sLocParts.length - 1], "NO_GEO")) {
                    // An unparsable coordinate is caught below and leaves the result false, so the
                    // location counts as changed.
                    try {
                        float distance = distanceMeters(Double.parseDouble(sLocParts[0]),
                                Double.parseDouble(sLocParts[1]),
                                Double.parseDouble(curLocParts[0]),
                                Double.parseDouble(curLocParts[1]));
                        // Distances up to and including 2000 m count as unchanged. Example:
                        // "52.10:4.30:NO_GEO" and "52.11:4.30:NO_GEO" are about 1.1 km apart, so
                        // the result is unchanged.
                        unchanged = !(distance > 2000.0f);
                    } catch (NumberFormatException e1) {
                    }
                } else {
                    // A matching last field outside the three-field NO_GEO form counts as
                    // unchanged without a distance check.
                    unchanged = true;
                }
            }
        }
        return unchanged;
    }

    public static final int getSchemaVersion() {
        return getIntPref(R.string.pkey_schema_version, 0);
    }

    /**
     * Prefixes the primary endpoint and logs the full URL at debug level.
     */
    public static final String buildServerPath(String path) {
        String p = RemoteConfigKeys.primaryEndpoint + path;
        LogUtil.debug(TAG, p);
        return p;
    }

    public static final String getUinfoListHash() {
        // Gives an empty string, not null, when no hash is stored.
        return getStringPref(R.string.pkey_uinfo_list_hash, "");
    }

    public static final String buildCacheServerPath(String path) {
        String p = RemoteConfigKeys.secondaryEndpoint + path;
        LogUtil.debug(TAG, p);
        return p;
    }

    public static final String getUindexListHash() {
        return getStringPref(R.string.pkey_uindex_list_hash, "");
    }

    /**
     * Hex MD5 of the string's ASCII bytes. If MD5 is unavailable it logs a warning and returns "".
     */
    public static String md5(String s) {
        final String MD5 = "MD5";
        String digest;
        try {
            // Create MD5 Hash
            MessageDigest digester = MessageDigest.getInstance(MD5);
            Charset ascii = Charset.forName("US-ASCII");
            // US-ASCII encodes each char as one byte (unmappable chars become '?'), but a
            // surrogate pair becomes a single '?', so all the encoded bytes are hashed.
            digester.update(s.getBytes(ascii));
            byte[] magnitude = digester.digest();
            BigInteger bi = new BigInteger(1, magnitude);
            // The width is twice the digest length, 32 for MD5's 16 bytes, with zero padding, so a
            // digest starting with byte 0x0a keeps its leading "0a". Signum 1 keeps the number
            // non-negative.
            digest = String.format("%0" + (magnitude.length << 1) + "x", bi);
        } catch (NoSuchAlgorithmException e) {
            digest = "";
            LogUtil.warning(TAG, LogUtil.LogModule.LM_SYS, stackTraceToString(e));
        }
        return digest;
    }

    /**
     * Returns the digits after "-answer" in the first "question<n>-answer<m>" match anywhere in
     * the text, so "q: question2-answer14" gives "14". Returns the literal "error" when there is
     * no match.
     */
    public static String extractAnswerNumber(String checkedAnswer) {
        String regEx;
        Matcher matcher;
        Pattern pattern;

        regEx = "question\\d+-answer(\\d+)";
        pattern = Pattern.compile(regEx);
        matcher = pattern.matcher(checkedAnswer);
        if (matcher.find()) {
            return matcher.group(1);
        }

        return "error";
    }

    public static final boolean isLocationPermissionRequested() {
        return getBooleanPref(R.string.pkey_location_permission_already_requested, false);
    }

    /**
     * Uid-only lookup with no userK or "default" fallback; null when no uid is saved.
     */
    public static String getStringForUser(String defaultK) {
        return lookupSetting(defaultK, getFcmUid());
    }

    public static final boolean isAudioQualityUser() {
        return getBooleanPref(R.string.pkey_auto_audio_quality_user_target, false);
    }

    public static Integer getIntForUser(String defaultK) {
        return lookupInteger(defaultK, getFcmUid());
    }

    /**
     * Defaults to true, unlike the audio quality flag, which defaults to false.
     */
    public static final boolean isStationOrderUser() {
        return getBooleanPref(R.string.pkey_auto_station_order_user_target, true);
    }

    /**
     * Resolves the ad start index through the list entries, then the remote default key, with 0 as
     * the last resort.
     */
    public static int getAdFirstIndex(String userK) {
        return resolveIntWithFallback("ad_idx_first_uu",
                userK, "ad_idx_first_default", 0);
    }

    /**
     * The stored user flag only counts while LocationFetcher reports a location.
     */
    public static final boolean shouldUseAudioQuality() {
        if (LocationFetcher.isLocationAvailable()) {
            return isAudioQualityUser();
        }
        return false;
    }

    /**
     * Same resolution as getAdFirstIndex, with 1 as the last-resort interval.
     */
    public static int getAdInterval(String userK) {
        return resolveIntWithFallback("ad_idx_interval_uu",
                userK, "ad_idx_interval_default", 1);
    }

    public static final boolean shouldUseStationOrder() {
        if (LocationFetcher.isLocationAvailable()) { return isStationOrderUser(); }
        return false;
    }

    public static String nullToEmpty(String input) {
        return input == null ? "" : input;
    }

    /**
     * Any result other than SUCCESS gives false.
     */
    public static final boolean isGooglePlayAvailable() {
        GoogleApiAvailability api = GoogleApiAvailability.getInstance();
        return api.isGooglePlayServicesAvailable(appContext) == ConnectionResult.SUCCESS;
    }

    /**
     * A per-uid entry in the user list wins. Otherwise AppConst.DEBUG picks the debug or general
     * remote key, and null is returned when neither is set.
     */
    public static final String getServerBaseUrl() {
        String url = getStringForUser("url_server_base_for_user");
        if (url == null) {
            if (AppConst.DEBUG) {
                url = RemoteConfigFetcher.getStringConfig("url_server_base_for_debug", null);
            } else {
                url = RemoteConfigFetcher.getStringConfig("url_server_base_for_all", null);
            }
        }
        return url;
    }

    /**
     * Gives "__null__" for null, so it cannot be confused with an empty string.
     */
    public static String nullToPlaceholder(String input) {
        return input == null ? "__null__" : input;
    }

    public static final String getCacheServerBaseUrl() {
        String url = getStringForUser("url_server_cache_base_for_user");
        if (url == null) {
            if (AppConst.DEBUG) {
                url = RemoteConfigFetcher.getStringConfig("url_server_cache_base_for_debug", null);
            } else {
                url = RemoteConfigFetcher.getStringConfig("url_server_cache_base_for_all", null);
            }
        }
        return url;
    }

    /**
     * Encodes the UTF-8 bytes without line breaks. Any exception, including one from a null input,
     * is logged and gives null.
     */
    public static String base64Encode(String s) {
        String encoded = null;
        try {
            byte[] data = s.getBytes("UTF-8");
            encoded = Base64.encodeToString(data, Base64.NO_WRAP);
        } catch (Exception ex) {
            LogUtil.error(TAG, stackTraceToString(ex));
        }
        return encoded;
    }

    public static final String getSchemaFileUrl() {
        String url = getStringForUser("schema_file_for_user");
        if (url == null) {
            if (AppConst.DEBUG) {
                url = RemoteConfigFetcher.getStringConfig("schema_file_for_debug", null);
            } else {
                url = RemoteConfigFetcher.getStringConfig("schema_file_for_all", null);
            }
        }
        return url;
    }

    /**
     * Decoding runs outside the try, so malformed Base64 throws IllegalArgumentException to the
     * caller. Only a failure in the UTF-8 conversion is caught and yields null.
     */
    public static String base64Decode(String s) {
        byte[] data = Base64.decode(s, Base64.NO_WRAP);
        String decoded = null;
        try {
            decoded = new String(data, "UTF-8");
        } catch (Exception ex) {
            LogUtil.error(TAG, stackTraceToString(ex));
        }
        return decoded;
    }

    private static Integer parseIntOrNull(String s) {
        Integer value = null;
        if (null != s) {
            try {
                value = Integer.parseInt(s);
            } catch (NumberFormatException e) {
                // treat as null for invalid number
            }
        }
        return value;
    }

    /**
     * Reads the device's Settings.Secure ANDROID_ID through the app context.
     */
    public static String getAndroidId() {
        return Settings.Secure.getString(appContext.getContentResolver(),
                Settings.Secure.ANDROID_ID);
    }

    private static Boolean parseBooleanOrNull(String s) {
        Boolean value = null;
        if (null != s) {
            switch (s.toLowerCase()) {
                case "true":
                case "yes":
                    value = true;
                    break;
                case "false":
                case "no":
                    value = false;
                    break;
                default:
                    // treat as null for invalid string
                    break;
            }
        }
        return value;
    }

    /**
     * Example: manufacturer "MAKER" and model "M1" on SDK 30 give "Android 30: MAKER M1: GSON". A
     * model "MAKER M1" is used alone so the maker is not repeated. GSON or GSOFF reflects
     * isGooglePlayAvailable.
     */
    public static String getDeviceInfo() {
        String manufacturer = Build.MANUFACTURER.toUpperCase();
        String model = Build.MODEL.toUpperCase();
        String name = manufacturer;
        if (!model.startsWith(manufacturer)) {
            name += " " + model;
        } else {
            name = model;
        }
        return "Android " + Build.VERSION.SDK_INT + ": " + name + ": " +
                (isGooglePlayAvailable() ? "GSON" : "GSOFF");
    }

    /**
     * Tries the SIM, then the network, then the default locale, accepting only two-letter codes;
     * returns an upper-case code or null.
     */
    public static String getCountryIso() {
        String countryCode = null;
        try {
            TelephonyManager tm =
                    (TelephonyManager) appContext.getSystemService(Context.TELEPHONY_SERVICE);
            if (tm != null) {
                // try to get sim code
                countryCode = tm.getSimCountryIso();

                if ((countryCode == null || countryCode.length() != 2) &&
                        tm.getPhoneType() != TelephonyManager.PHONE_TYPE_CDMA) {
                    // no usable sim code; try the network code unless the phone is CDMA
                    countryCode = tm.getNetworkCountryIso();
                }
            }
        } catch (Exception e) {
            // Any telephony failure is logged, and the method falls through to the locale.
            LogUtil.warning(TAG, LogUtil.LogModule.LM_GPS, stackTraceToString(e));
        }

        if (countryCode == null || countryCode.length() != 2) {
            // use default locale if none found
            countryCode = Locale.getDefault().getCountry();

            if (countryCode == null || countryCode.length() != 2) {
                countryCode = null;
            }
        }

        return countryCode != null ? countryCode.toUpperCase() : null;
    }

    /**
     * True when remote "latest_ver_android" exceeds 419; the default 0 gives false.
     */
    public static boolean isUpdateAvailable() {
        Integer versionCode = RemoteConfigFetcher.getIntConfig("latest_ver_android", 0);
        return versionCode > 419;

    }

    /**
     * Launches the first market-URI handler that belongs to the Play Store package, using an
     * explicit component; otherwise opens the web listing.
     */
    public static void openStoreListing() {
        final String appPkgName = "org.telrirex.android.SOH";
        Uri uri = Uri.parse("market://details?id=" + appPkgName);
        Intent goToMarket = new Intent(Intent.ACTION_VIEW, uri);
        PackageManager pm = appContext.getPackageManager();
        boolean foundMarket = false;
        List<ResolveInfo> resInfos = pm.queryIntentActivities(goToMarket, 0);
        for (ResolveInfo resInfo : resInfos) {
            String currentAppPkgName = resInfo.activityInfo.applicationInfo.packageName;
            if (!currentAppPkgName.equals("com.android.vending"))
                continue;
            ActivityInfo activityInfo = resInfo.activityInfo;
            ComponentName name = new ComponentName(activityInfo.applicationInfo.packageName, activityInfo.name);
            // NEW_TASK is needed when starting an activity from a context that is not an activity.
            goToMarket.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            goToMarket.addFlags(Intent.FLAG_ACTIVITY_RESET_TASK_IF_NEEDED);
            goToMarket.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);

            // Pinning the component to the store app means no app chooser is shown.
            goToMarket.setComponent(name);
            appContext.startActivity(goToMarket);
            foundMarket = true;
            break;
        }
        // 如果Google Play 不在手机中, 就打开浏览器
        if (!foundMarket) {
            String appGoogleUrl = "https://play.google.com/store/apps/details?id=" + appPkgName;
            Intent webIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(appGoogleUrl));
            webIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            appContext.startActivity(webIntent);
        }
    }

}
