/*
 * Drives push handling end to end under Robolectric. Each test either hands a message to the
 * messaging service the way FCM delivers one, or launches SplashActivity with a tapped
 * notification's extras or with a link, then idles the looper. It then checks which dialog or
 * fragment is on top and how many notification hits were logged. The helpers read the state the
 * tests assert on: dialogs found by fragment tag, the fragment in main_container, and the item and
 * log realms held by the application. The event bus is reset before every test.
 */
package org.telrirex.windbroadcasting;

import android.app.Instrumentation;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.support.design.widget.BottomNavigationView;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.Fragment;
import android.support.v7.app.AlertDialog;
import android.util.Base64;

import com.google.firebase.messaging.RemoteMessage;

import io.realm.Realm;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowInstrumentation;
import org.telrirex.android.SOH.R;
import org.telrirex.windbroadcasting.activity.MainActivity;
import org.telrirex.windbroadcasting.activity.SplashActivity;
import org.telrirex.windbroadcasting.database.Item;
import org.telrirex.windbroadcasting.database.LogHit;
import org.telrirex.windbroadcasting.database.LogLog;
import org.telrirex.windbroadcasting.database.SUnit;
import org.telrirex.windbroadcasting.database.SUnitItem;
import org.telrirex.windbroadcasting.fragment.ArticleFragment;
import org.telrirex.windbroadcasting.fragment.UnitFragment;
import org.telrirex.windbroadcasting.service.SohFirebaseMessagingService;
import org.telrirex.windbroadcasting.util.BackgroundScheduler;

import java.lang.reflect.Field;
import java.net.URLEncoder;
import java.util.List;
import java.util.Map;

import static org.junit.Assert.*;

/** Job 4: push messages from the messaging service, a tapped notification and a dynamic link. */
@RunWith(RobolectricTestRunner.class)
public class PushTest extends AppRun {

    @Before
    public void freshEventBus() {
        AppRun.resetEventBus();
    }

    /** As the host does: the service is created and handed the message built from FCM's extras. */
    private static void receive(String... keysAndValues) {
        // Keys and values alternate, so the array must have even length; an odd trailing key
        // throws ArrayIndexOutOfBoundsException. For example, receive("id", "5", "name", "n5")
        // puts id=5 and name=n5 into the extras.
        Bundle extras = new Bundle();
        for (int i = 0; i < keysAndValues.length; i += 2) extras.putString(keysAndValues[i], keysAndValues[i + 1]);
        // Each call builds and creates a new service instance before handing it the message.
        Robolectric.buildService(SohFirebaseMessagingService.class).create().get()
                .onMessageReceived(new RemoteMessage(extras));
        // Idling 800 ms lets the work posted for the message run before the caller asserts.
        AppRun.idle(800);
    }

    private static AlertDialog dialog(MainActivity main, String tag) {
        DialogFragment fragment = (DialogFragment) main.getSupportFragmentManager().findFragmentByTag(tag);
        // Returns null while no fragment with the tag is attached, which lets callers poll for a
        // dialog that has not appeared yet. The cast assumes the fragment's dialog is an
        // AlertDialog.
        return fragment == null ? null : (AlertDialog) fragment.getDialog();
    }

    private static List<String> dialogTexts(MainActivity main, String tag) {
        // Throws NullPointerException when no dialog is showing, so call it only once dialog(main,
        // tag) is known to be non-null.
        return SettingsTest.texts(dialog(main, tag).getWindow().getDecorView());
    }

    private static Fragment top(MainActivity main) {
        // The fragment now in main_container, which is the screen the user sees; articles and
        // units opened by a push are expected to land here.
        return main.getSupportFragmentManager().findFragmentById(R.id.main_container);
    }

    private static Realm itemRealm() {
        return SohApplication.getInstance().getItemRealm();
    }

    private static int reports(int id) {
        // Counts the logged hits of type notification for the item sid; this is how the tests tell
        // whether a push was reported, and how many times.
        return SohApplication.getInstance().getLogRealm().where(LogHit.class)
                .equalTo("type", "notification").equalTo("item_sid", id).findAll().size();
    }

    @Test
    public void fromTheServiceASimpleMessageShowsOnceResumedAConfirmedOneOpensItsItemAndABadOneRollsBack() {
        MainActivity main = AppRun.launchMain();
        Instrumentation host = ShadowInstrumentation.getInstrumentation();
        // Pausing first makes the simple push arrive while the activity is not resumed, so its
        // dialog must be held back.
        host.callActivityOnPause(main);
        receive("gcm.notification.title", "通知", "gcm.notification.body", "晚上八点直播",
                "id", "5", "name", "n5", "path", "simple-push-notification");
        // While the activity is paused no dialog is shown yet.
        assertNull(dialog(main, "pn_simple"));
        host.callActivityOnResume(main);
        // After resume the dialog appears asynchronously, hence polling for up to 5 s.
        assertTrue(AppRun.idleUntil(() -> dialog(main, "pn_simple") != null, 5000));
        assertTrue(dialogTexts(main, "pn_simple").contains("晚上八点直播"));
        // A simple push is reported as soon as it is shown, unlike the normal push below.
        assertEquals(1, reports(5));
        dialog(main, "pn_simple").getButton(DialogInterface.BUTTON_POSITIVE).performClick();

        // Path 1_101_101_1002 ends in 1002; once the push is confirmed it must open an
        // ArticleFragment for pages/1002.html.
        receive("gcm.notification.title", "新闻", "gcm.notification.body", "地铁新线通车",
                "id", "6", "name", "n6", "path", "1_101_101_1002");
        assertTrue(dialogTexts(main, "pn_normal").contains("地铁新线通车"));
        assertEquals(0, reports(6));          // reported once the user confirms
        dialog(main, "pn_normal").getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        AppRun.idle(800);
        assertEquals(1, reports(6));
        assertTrue(top(main) instanceof ArticleFragment);
        assertEquals("http://127.0.0.1:8089/pages/1002.html", top(main).getArguments().getString("arg_url"));

        // An item whose JSON lacks what an Item needs: logged, and the item it began is rolled back.
        Realm logs = SohApplication.getInstance().getLogRealm();
        // Counted beforehand because earlier work may already have logged push errors; the test
        // expects exactly one more.
        int errors = logs.where(LogLog.class).equalTo("module", "push").findAll().size();
        // The item JSON has only a hash and a title, far fewer fields than the full item in the
        // link test. No Item with md5 p1098 may remain afterwards.
        receive("id", "8", "name", "n8", "path", "-1_0_1098", "item", "{\"hash\":\"p1098\",\"title\":\"缺字段\"}");
        assertNull(itemRealm().where(Item.class).equalTo("md5", "p1098").findFirst());
        assertEquals(errors + 1, logs.where(LogLog.class).equalTo("module", "push").findAll().size());
    }

    @Test
    public void aPushWaitingForResumeOpensNothingOnABadPathAndStopsWaitingWhenTheActivityIsDestroyed() throws Exception {
        MainActivity main = AppRun.launchMain();
        Instrumentation host = ShadowInstrumentation.getInstrumentation();
        host.callActivityOnPause(main);
        // A path with a non-numeric segment: after resume the push is still reported once, but
        // nothing is added to the back stack.
        receive("id", "9", "name", "n9", "path", "1_x_1002");
        host.callActivityOnResume(main);
        AppRun.idle(800);
        assertEquals(1, reports(9));
        assertEquals(0, main.getSupportFragmentManager().getBackStackEntryCount());

        host.callActivityOnPause(main);
        // A second push arrives while the activity is paused, and the activity is destroyed before
        // it ever resumes.
        receive("id", "10", "name", "n10", "path", "1_101_101_1002");
        host.callActivityOnDestroy(main);
        AppRun.idle(800);
        // The scheduler's private singleton and its map of main-thread tasks are read by
        // reflection, so renaming either field breaks this test. The waiting push's
        // notification_scheduler entry must be gone once the activity is destroyed.
        Field instance = BackgroundScheduler.class.getDeclaredField("instance");
        Field tasks = BackgroundScheduler.class.getDeclaredField("mainTasks");
        instance.setAccessible(true);
        tasks.setAccessible(true);
        assertFalse(((Map<?, ?>) tasks.get(instance.get(null))).containsKey("notification_scheduler"));
    }

    @Test
    public void aTappedNotificationSelectsItsTabAndOpensTheUnitCreatedFromItsJson() throws Exception {
        // Makes sure the backend is running before launch; the opened UnitFragment is later
        // expected to show the text 故事会第一集.
        AppRun.backend();
        // The unit JSON the tap carries; SUnit 205 is expected to exist afterwards, created from
        // it.
        JSONObject unit = new JSONObject().put("id", 205).put("title", "故事会").put("title_b5", "故事會")
                .put("cap", 100).put("reverse", false).put("path", "-2-201-205-").put("hash", "u205-1");
        Intent tapped = new Intent(RuntimeEnvironment.getApplication(), SplashActivity.class);
        // Extras as a tapped notification hands them to the launcher activity. The path starts
        // with 2, and the test expects navigation item id 2 to be selected.
        for (String[] kv : new String[][]{{"title", "新节目"}, {"body", "故事会"}, {"id", "7"}, {"name", "n7"},
                {"path", "2_201_205_0"}, {"sig", "SOHPN"}, {"unit", unit.toString()}}) {
            tapped.putExtra(kv[0], kv[1]);
        }
        // Launching SplashActivity with this intent is expected to end in MainActivity, which the
        // cast assumes.
        MainActivity main = (MainActivity) AppRun.launch(tapped);
        assertTrue(AppRun.idleUntil(() -> top(main) instanceof UnitFragment
                && SettingsTest.texts(top(main).getView()).contains("故事会第一集"), 8000));
        assertEquals(2, ((BottomNavigationView) main.findViewById(R.id.navigation)).getSelectedItemId());
        assertNotNull(SUnit.findSingleSUnit(itemRealm(), 205, false));
        assertEquals(1, reports(7));
    }

    @Test
    public void aDynamicLinksItemThatIsNotStoredIsCreatedInUnitZeroAndOpened() throws Exception {
        AppRun.backend();
        // A complete item JSON with mpid 1099 and sohunit 205 that is not yet stored.
        String item = new JSONObject().put("hash", "p1099").put("title", "推送文章").put("title_b5", "推送文章")
                .put("layout", 1).put("mpid", 1099).put("post_date", 1717221600).put("type", "post")
                .put("sohunit", "205").put("url", "http://127.0.0.1:8089/pages/1002.html").toString();
        // The link carries a JSON object holding path and info, Base64-encoded without line wraps
        // and then URL-encoded into the item query parameter. URL encoding is needed because
        // Base64 output can contain +, / and =.
        byte[] payload = new JSONObject().put("path", "1_101_1099").put("info", item).toString().getBytes("UTF-8");
        Intent link = new Intent(RuntimeEnvironment.getApplication(), SplashActivity.class);
        link.setData(Uri.parse("https://soh.page.link/open?item="
                + URLEncoder.encode(Base64.encodeToString(payload, Base64.NO_WRAP), "UTF-8")));
        MainActivity main = (MainActivity) AppRun.launch(link);
        assertTrue(AppRun.idleUntil(() -> top(main) instanceof ArticleFragment, 5000));
        // The item is expected to be linked under unit 0, even though its sohunit field says 205.
        assertNotNull(SUnitItem.findSingleSUnitItem(itemRealm(), 0, 1099));
        assertEquals("http://127.0.0.1:8089/pages/1002.html", top(main).getArguments().getString("arg_url"));
    }
}
