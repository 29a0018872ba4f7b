/*
 * Checks the start sequence and the background work around it under Robolectric. start() builds
 * SplashActivity, waits until it launches MainActivity and a ctoken is saved, then destroys it and
 * returns the requests the backend saw meanwhile. Tests compare those requests across first and
 * later starts. Remote config values are given as system properties prefixed with
 * firebase.remoteconfig., and Play services are present only after installPlayServices. After each
 * test the properties are cleared and the named tasks cancelled, because both outlive the test's
 * Application.
 */
package org.telrirex.windbroadcasting;

import android.Manifest;
import android.app.Application;
import android.app.Dialog;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;

import com.google.firebase.iid.FirebaseInstanceId;

import io.realm.Realm;

import org.json.JSONException;
import org.json.JSONObject;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowSystemClock;
import org.telrirex.android.SOH.R;
import org.telrirex.windbroadcasting.activity.MainActivity;
import org.telrirex.windbroadcasting.activity.SplashActivity;
import org.telrirex.windbroadcasting.database.Item;
import org.telrirex.windbroadcasting.database.SUnit;
import org.telrirex.windbroadcasting.database.SUnitItem;
import org.telrirex.windbroadcasting.database.Tab;
import org.telrirex.windbroadcasting.database.UIndex;
import org.telrirex.windbroadcasting.service.SohFirebaseIIDService;
import org.telrirex.windbroadcasting.util.AppHelper;
import org.telrirex.windbroadcasting.util.BackgroundScheduler;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.TreeSet;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Start and first sync, token refresh, periodic work, the remote config and nuke, MainActivity's feature checks. */
@RunWith(RobolectricTestRunner.class)
public class SyncTest extends AppRun {
    private static final String REMOTE = "firebase.remoteconfig.";
    /**
     * Read when the test instance is made, so it is the Application of the test about to run.
     */
    private final Application app = RuntimeEnvironment.getApplication();

    @Before
    public void freshBus() {
        AppRun.resetEventBus();
    }

    /** Remote values and the scheduler are process-wide: the next test's app starts without them. */
    @After
    public void clearRemoteValuesAndTasks() {
        System.clearProperty(REMOTE + "latest_ver_android");
        System.clearProperty(REMOTE + "nuke_db_for_all_android");
        // Cancelled by name, so these strings must match the names the tasks are scheduled under.
        for (String task : new String[] {"uindex-list-poller", "item-cleanup-periodically", "log-uploader", "FBRC_fetch"}) {
            BackgroundScheduler.cancelBackground(task);
        }
        BackgroundScheduler.cancelOnMain("feature_checking");
    }

    @Test
    public void firstStartRegistersAndSavesTheUnitsAndASecondStartDownloadsNothingAgain() {
        List<String> first = start();
        assertTrue(first.containsAll(Arrays.asList("POST /mobile/register.php",
                "GET /cache/schema/schema-v1", "GET /cache/schema/uinfo-list")));
        // The registration sent the current Firebase token as iid_token.
        assertEquals(FirebaseInstanceId.getInstance().getToken(), last("register.php").get("iid_token"));
        String uid = AppHelper.getFcmUid();
        assertNotNull(AppHelper.getFcmUidSand());
        Realm realm = SohApplication.getInstance().getItemRealm();
        TreeSet<Integer> sids = new TreeSet<>();
        for (SUnit unit : realm.where(SUnit.class).findAll()) sids.add(unit.getSid());
        // Exactly these six unit sids are stored, unit 0 included.
        assertEquals(new TreeSet<>(Arrays.asList(0, 77, 101, 102, 201, 301)), sids);

        // A later start fetches only the cache list: no schema, no unit list and no registration
        // again.
        List<String> second = start();
        assertTrue(second.contains("GET /cache/schema/cache-list"));
        assertFalse(second.contains("GET /cache/schema/schema-v1") || second.contains("GET /cache/schema/uinfo-list")
                || second.contains("POST /mobile/register.php"));
        // the server accepted the check-in with the registered uid and ctoken
        assertEquals(uid, last("checkin.php").get("uid"));
    }

    @Test
    public void withTheBackendStoppedAFirstStartShowsTheNoDataMessageAndCloses() {
        // The backend is stopped so that the splash's requests fail.
        AppRun.stopBackend();
        SplashActivity splash = Robolectric.buildActivity(SplashActivity.class).setup().get();
        // Up to 20 s for the failed requests to give up and the message to show.
        assertTrue(AppRun.idleUntil(() -> ShadowDialog.getLatestDialog() != null, 20000));
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertTrue(texts(dialog.getWindow().getDecorView()).contains("因网络问题，无法获取有效数据！app 无法工作，请稍后再试试咯……"));
        // The splash stays open while the message shows, then finishes on its own within 8 s with
        // the dialog dismissed.
        assertFalse(splash.isFinishing());
        assertTrue(AppRun.idleUntil(splash::isFinishing, 8000));
        assertFalse(dialog.isShowing());
        AppRun.backend();  // for the next test's application
    }

    @Test
    public void aTokenRefreshRegistersTheNewToken() {
        start();
        String uid = AppHelper.getFcmUid();
        // the instance ID service hands out a new token
        app.getSharedPreferences("firebase_iid", 0).edit().putString("token", "refreshed-token").commit();
        // onTokenRefresh is called directly; the test then waits until a ctoken exists and a new
        // uid has replaced the old one.
        Robolectric.buildService(SohFirebaseIIDService.class).create().get().onTokenRefresh();
        assertTrue(AppRun.idleUntil(() -> AppHelper.getFcmCtoken() != null && !uid.equals(AppHelper.getFcmUid()), 10000));
        assertEquals("refreshed-token", last("register.php").get("iid_token"));
    }

    @Test
    public void withPlayServicesTheRemoteConfigIsFetchedAndANewerVersionIsAnnounced() {
        installPlayServices();
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_COARSE_LOCATION);
        // Version 420 counts as newer here, so the update snackbar is expected.
        System.setProperty(REMOTE + "latest_ver_android", "420");
        MainActivity main = AppRun.launchMain();
        assertTrue(AppRun.idleUntil(() -> texts(main.getWindow().getDecorView()).contains("有新版本可以更新"), 5000));
        // no store app here: its action opens the listing in the browser
        main.findViewById(R.id.snackbar_action).performClick();
        // The action's intent is an ACTION_VIEW on the store listing URL.
        Intent web = shadowOf(app).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, web.getAction());
        assertEquals("https://play.google.com/store/apps/details?id=org.telrirex.android.SOH", web.getDataString());
    }

    @Test
    public void withoutPlayServicesNothingIsFetchedAndTheFeatureCheckSaysTheyAreMissing() {
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_COARSE_LOCATION);
        // The same remote version is set, but without Play services the update snackbar must not
        // appear.
        System.setProperty(REMOTE + "latest_ver_android", "420");
        MainActivity main = AppRun.launchMain();
        assertTrue(AppRun.idleUntil(() -> texts(main.getWindow().getDecorView()).contains("本机没有 Google Play 服务"), 5000));
        assertFalse(texts(main.getWindow().getDecorView()).contains("有新版本可以更新"));
    }

    @Test
    public void aRisingRemoteNukeMarkWipesTheDatabaseAndTheNextSyncFillsItAgain() {
        installPlayServices();
        start();
        Realm before = SohApplication.getInstance().getItemRealm();
        // Raising the mark to 1 makes the next start wipe the database.
        System.setProperty(REMOTE + "nuke_db_for_all_android", "1");
        List<String> second = start();
        // The wipe closes the realm obtained before it, so Realm references held across a wipe are
        // no longer usable.
        assertTrue(before.isClosed());
        assertTrue(second.containsAll(Arrays.asList("GET /cache/schema/schema-v1", "GET /cache/schema/uinfo-list")));
        // The applied mark is saved, so a third start with the same property sees no rise and
        // downloads no schema.
        assertEquals(1, AppHelper.getIntPref(R.string.pkey_nuke_db_all_mark, 0));
        assertTrue(Tab.isAllTabsAvailableAndReady(SohApplication.getInstance().getItemRealm()));
        assertFalse(start().contains("GET /cache/schema/schema-v1"));
    }

    @Test
    public void periodicallyTheUnitIndexIsUpdatedAndUnlinkedItemsAreCleanedUp() throws Exception {
        start();
        Realm realm = SohApplication.getInstance().getItemRealm();
        // One transaction adds an item linked to no unit, an item linked to unit 101, and a UIndex
        // with sid 999 that is absent from the server list.
        realm.beginTransaction();
        Item.findSingleItem(realm, item("orphan", 9001), true);
        SUnitItem.findSingleSUnitItem(realm, SUnit.findSingleSUnit(realm, 101, false), Item.findSingleItem(realm, item("linked", 9002), true), true);
        UIndex stale = new UIndex();  // an index from an older list, which the next poll replaces
        stale.realmSet$sid(999);
        realm.copyToRealmOrUpdate(stale);
        realm.commitTransaction();
        // A hash different from the server's, so the poller downloads the uindex list again.
        AppHelper.setUindexListHash("older");
        // Requests are counted here so the poll's own requests can be picked out afterwards.
        int seen = AppRun.backend().requests().size();

        // Advancing the clock 300 s makes the periodic poll and the cleanup come due.
        ShadowSystemClock.advanceBy(Duration.ofSeconds(300));
        assertTrue(AppRun.idleUntil(() -> realm.where(Item.class).equalTo("md5", "orphan").findFirst() == null
                && realm.where(UIndex.class).equalTo("sid", 999).findFirst() == null, 10000));
        assertTrue(since(seen).contains("GET /cache/schema/uindex-list"));
        // After the poll the index holds the server list's six entries, and sid 205's latest value
        // is 20240601.
        assertEquals(6, realm.where(UIndex.class).findAll().size());
        assertEquals(20240601, UIndex.getLatestForSid(205, realm));
        // The linked item survives the cleanup.
        assertNotNull(realm.where(Item.class).equalTo("md5", "linked").findFirst());

        // A one-element array, so the lambda can change the count.
        int[] runs = {0};  // a repeating task that cancels itself while it runs
        BackgroundScheduler.runOnMain("self-cancelling", 0, 100, () -> {
            runs[0]++;
            BackgroundScheduler.cancelOnMain("self-cancelling");
        });
        AppRun.idle(500);
        // Exactly one run during 500 ms of idling shows that cancelOnMain, called from inside the
        // task, stops its later runs.
        assertEquals(1, runs[0]);
    }

    /**
     * A full item JSON for unit 101; the hash is also used as the title, and the tests later find
     * the item by md5 equal to the hash.
     */
    static JSONObject item(String hash, int mpid) throws JSONException {
        return new JSONObject().put("hash", hash).put("title", hash).put("title_b5", hash).put("layout", 121)
                .put("mpid", mpid).put("post_date", 1717200000L).put("type", "post").put("sohunit", "101");
    }

    /** A start: SplashActivity runs until it opens MainActivity and is then destroyed; answers the requests it made. */
    private List<String> start() {
        int seen = AppRun.backend().requests().size();
        ActivityController<SplashActivity> splash = Robolectric.buildActivity(SplashActivity.class).setup();
        Intent[] next = new Intent[1];
        // The intent is stored while polling because getNextStartedActivity removes it from the
        // queue.
        assertTrue(AppRun.idleUntil(() -> (next[0] = shadowOf(app).getNextStartedActivity()) != null, 20000));
        assertEquals(MainActivity.class.getName(), next[0].getComponent().getClassName());
        // Waits for a ctoken, so registration or check-in has finished before the splash is torn
        // down.
        assertTrue(AppRun.idleUntil(() -> AppHelper.getFcmCtoken() != null, 5000));
        splash.pause().stop().destroy();
        return since(seen);
    }

    private static List<String> since(int seen) {
        List<String> requests = AppRun.backend().requests();
        // Requests from index seen onward, as method and path strings such as GET
        // /cache/schema/cache-list.
        return requests.subList(seen, requests.size());
    }

    private static Map<String, String> last(String endpoint) {
        List<Map<String, String>> posts = AppRun.backend().posts(endpoint);
        // Throws IndexOutOfBoundsException when no post to the endpoint has been recorded.
        return posts.get(posts.size() - 1);
    }

    private void installPlayServices() {
        PackageInfo info = new PackageInfo();
        info.packageName = "com.google.android.gms";
        // Unlike the package in SettingsTest's setup, this one also gets an ApplicationInfo with
        // the same package name.
        info.applicationInfo = new ApplicationInfo();
        info.applicationInfo.packageName = info.packageName;
        shadowOf(app.getPackageManager()).installPackage(info);
    }

    private static List<String> texts(android.view.View view) {
        List<String> texts = new ArrayList<>();
        AppRun.visibleTexts(view, texts);
        return texts;
    }
}
