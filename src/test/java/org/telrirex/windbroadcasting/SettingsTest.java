/*
 * Tests the settings tab and the location flow under Robolectric. Before each test the device gets
 * an enabled network provider and a Play services package. The LocationFetcher singleton's context
 * and locationManager fields are also set by reflection to this test's Application and shadowed
 * LocationManager, so that simulated fixes reach it. Tests launch MainActivity, switch tabs by
 * clicking the bottom navigation's item views, and tap preference rows by their visible text. They
 * then read the stored station order and the address.php posts the backend recorded to see what a
 * fix or a permission answer did. texts and clickRow are shared with PushTest.
 */
package org.telrirex.windbroadcasting;

import android.Manifest;
import android.app.Application;
import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.location.Location;
import android.location.LocationManager;
import android.support.design.widget.BottomNavigationView;
import android.support.v4.app.Fragment;
import android.support.v7.preference.SwitchPreferenceCompat;
import android.telephony.TelephonyManager;
import android.view.View;
import android.view.ViewGroup;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.telrirex.android.SOH.R;
import org.telrirex.windbroadcasting.activity.MainActivity;
import org.telrirex.windbroadcasting.database.Station;
import org.telrirex.windbroadcasting.fragment.SettingsFragment;
import org.telrirex.windbroadcasting.fragment.UnitFragment;
import org.telrirex.windbroadcasting.util.AppHelper;
import org.telrirex.windbroadcasting.util.LocationFetcher;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

/** Jobs 1 and 2: the settings tab, and the location fix that MainActivity's feature check asks for. */
@RunWith(RobolectricTestRunner.class)
public class SettingsTest extends AppRun {
    /**
     * The one permission the app requests, with request code 333, as the denial test checks.
     */
    private static final String[] COARSE = {Manifest.permission.ACCESS_COARSE_LOCATION};
    private Application app;
    private LocationManager locationManager;

    /**
     * The device has network location on and Play services installed (so the feature check always
     * reaches the location check). LocationFetcher is a process-wide singleton, but each test has
     * its own Application: it is pointed at this one.
     */
    @Before
    public void device() throws Exception {
        AppRun.resetEventBus();
        app = RuntimeEnvironment.getApplication();
        locationManager = (LocationManager) app.getSystemService(Context.LOCATION_SERVICE);
        shadowOf(locationManager).setProviderEnabled(LocationManager.NETWORK_PROVIDER, true);
        PackageInfo gms = new PackageInfo();
        gms.packageName = "com.google.android.gms";
        shadowOf(app.getPackageManager()).installPackage(gms);
        // The singleton sits in the static instance field of a nested InstanceHolder class. The
        // class and the field names are looked up by string, so renaming them in LocationFetcher
        // makes setup fail with ClassNotFoundException or NoSuchFieldException.
        Field holder = Class.forName(LocationFetcher.class.getName() + "$InstanceHolder").getDeclaredField("instance");
        holder.setAccessible(true);
        for (String name : new String[]{"context", "locationManager"}) {
            Field field = LocationFetcher.class.getDeclaredField(name);
            field.setAccessible(true);
            // context receives the Application, and every other listed name receives the shadowed
            // LocationManager.
            field.set(holder.get(null), name.equals("context") ? app : locationManager);
        }
    }

    /** The shown texts under the view. */
    static List<String> texts(View view) {
        List<String> texts = new ArrayList<>();
        AppRun.visibleTexts(view, texts);
        return texts;
    }

    /** Taps the row of the list that shows the text, as a user does. */
    static void clickRow(ViewGroup list, String text) {
        // Every row whose texts contain the text is clicked, not only the first. If no row
        // matches, nothing is clicked and the test fails only at a later assertion.
        for (int i = 0; i < list.getChildCount(); i++) {
            if (texts(list.getChildAt(i)).contains(text)) list.getChildAt(i).performClick();
        }
        // 1.2 s lets the click's effects, such as a preference change or a fragment transaction,
        // settle.
        AppRun.idle(1200);
    }

    private static Fragment selectTab(MainActivity main, int index) {
        // The first child of the BottomNavigationView is the menu view, with one child per item. A
        // negative index picks the last item, which is the settings tab.
        ViewGroup items = (ViewGroup) ((BottomNavigationView) main.findViewById(R.id.navigation)).getChildAt(0);
        items.getChildAt(index < 0 ? items.getChildCount() - 1 : index).performClick();
        AppRun.idle(1200);
        // Returns the tab's content from the main fragment's container_tab; this throws
        // NullPointerException if main_container is empty.
        return main.getSupportFragmentManager().findFragmentById(R.id.main_container)
                .getChildFragmentManager().findFragmentById(R.id.container_tab);
    }

    private static List<Integer> stationOrder() {
        List<Integer> sids = new ArrayList<>();
        // Sids in ascending order field. The tests compare this list with the server's order
        // (7001, 7002) and with the order by distance (7002, 7001).
        for (Station s : SohApplication.getInstance().getItemRealm().where(Station.class).findAllSorted("order")) {
            sids.add(s.getSid());
        }
        return sids;
    }

    private static List<Map<String, String>> addressPosts() {
        // All address.php posts recorded so far, each as a map of field name to value. The tests
        // take index sent as the newest one.
        return AppRun.backend().posts("address.php");
    }

    private void simulateFix() {
        Location fix = new Location(LocationManager.NETWORK_PROVIDER);
        fix.setLatitude(31.23041);   // Shanghai, by station 7002
        fix.setLongitude(121.47374);
        shadowOf(locationManager).simulateLocation(fix);
        // Gives the listeners 0.5 s to handle the fix before callers check the posts.
        AppRun.idle(500);
    }

    @Test
    public void settingsTabShowsTheDeviceIdOpensMyInteractionsAndItsSwitchesTakeEffect() {
        // Coarse location is granted before launch, so the feature check can go on to the location
        // step.
        shadowOf(app).grantPermissions(COARSE);
        MainActivity main = AppRun.launchMain();
        AppHelper.setSavedLatitude(31.23f);   // a fix saved near station 7002
        AppHelper.setSavedLongitude(121.47f);
        selectTab(main, 2);                   // the radio tab stores the server's stations
        assertTrue(AppRun.idleUntil(() -> stationOrder().size() == 2, 5000));
        // 7002 comes first because it is nearer the saved fix.
        assertEquals(Arrays.asList(7002, 7001), stationOrder());

        SettingsFragment settings = (SettingsFragment) selectTab(main, -1);
        // The device id preference shows only the first six characters of the FCM uid.
        assertEquals(AppHelper.getFcmUid().substring(0, 6), settings.findPreference("soh_device_id").getSummary());
        SwitchPreferenceCompat stationOrder = (SwitchPreferenceCompat) settings.findPreference("auto_station_order");
        assertTrue(stationOrder.isChecked());
        // Switching off sets both the switch and isStationOrderUser to false and restores the
        // server's order. Switching back on sets both to true and reapplies the distance order.
        clickRow(settings.getListView(), "电台按距离排序");
        assertFalse(stationOrder.isChecked() || AppHelper.isStationOrderUser());
        assertEquals(Arrays.asList(7001, 7002), stationOrder());   // the server's order
        clickRow(settings.getListView(), "电台按距离排序");
        assertTrue(stationOrder.isChecked() && AppHelper.isStationOrderUser());
        assertEquals(Arrays.asList(7002, 7001), stationOrder());

        AppHelper.setCountryCode("CN");       // a country with 16k streams
        Station music = SohApplication.getInstance().getItemRealm().where(Station.class).equalTo("sid", 7001).findFirst();
        // With the audio quality switch off, the adaptive URL is the plain url.
        assertEquals(music.getUrl(), music.getAdaptiveUrl());
        clickRow(settings.getListView(), "按位置选择音质");
        assertTrue(((SwitchPreferenceCompat) settings.findPreference("auto_audio_quality")).isChecked());
        // Once the switch is on, with country code CN, the adaptive URL becomes url_16k.
        assertEquals(music.getUrl_16k(), music.getAdaptiveUrl());

        clickRow(settings.getListView(), "我的互动");
        // My interactions puts a UnitFragment into main_container.
        assertTrue(main.getSupportFragmentManager().findFragmentById(R.id.main_container) instanceof UnitFragment);
        assertTrue(texts(main.getWindow().getDecorView()).containsAll(Arrays.asList("互动", "听众调查")));
    }

    @Test
    public void aNewFixIsReportedOnceAndTheStationsAreSortedByDistanceFromIt() {
        shadowOf(app).grantPermissions(COARSE);
        MainActivity main = AppRun.launchMain();
        selectTab(main, 2);
        // Waits both for the stations and for a registered location listener, so that simulateFix
        // has a receiver.
        assertTrue(AppRun.idleUntil(() -> stationOrder().size() == 2
                && !shadowOf(locationManager).getLocationUpdateListeners().isEmpty(), 5000));
        // With no fix yet, the stations keep the server's order.
        assertEquals(Arrays.asList(7001, 7002), stationOrder());
        // Counted first because launching may already have posted an address.
        int sent = addressPosts().size();
        simulateFix();
        assertTrue(AppRun.idleUntil(() -> addressPosts().size() == sent + 1, 5000));
        assertEquals("31.23", addressPosts().get(sent).get("latitude"));     // rounded to 1/location_round
        // Longitude 121.47374 rounds to 121.474 (three decimals). Latitude 31.23041 rounds to
        // 31.230, which is sent as 31.23.
        assertEquals("121.474", addressPosts().get(sent).get("longitude"));
        assertEquals(Arrays.asList(7002, 7001), stationOrder());

        // The permission answer asks for a fix again; the same place is not reported twice.
        main.onRequestPermissionsResult(333, COARSE, new int[]{PackageManager.PERMISSION_GRANTED});
        AppRun.idle(300);
        assertTrue(texts(main.getWindow().getDecorView()).contains(main.getString(R.string.location_permission_granted)));
        // Asking again must not register a second listener: there is still exactly one.
        assertEquals(1, shadowOf(locationManager).getLocationUpdateListeners().size());
        simulateFix();
        // Same coordinates as before, so no new post.
        assertEquals(sent + 1, addressPosts().size());
    }

    @Test
    public void withTheNetworkProviderSwitchedOffTheFixIsTakenFromGps() {
        // Both permissions are granted and only GPS is enabled.
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_COARSE_LOCATION, Manifest.permission.ACCESS_FINE_LOCATION);
        shadowOf(locationManager).setProviderEnabled(LocationManager.NETWORK_PROVIDER, false);
        shadowOf(locationManager).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
        // No tab is opened here: the listener is registered on launch alone.
        AppRun.launchMain();
        assertTrue(AppRun.idleUntil(() -> !shadowOf(locationManager).getLocationUpdateListeners().isEmpty(), 5000));
        int sent = addressPosts().size();
        Location fix = new Location(LocationManager.GPS_PROVIDER);
        fix.setLatitude(31.23041);
        fix.setLongitude(121.47374);
        shadowOf(locationManager).simulateLocation(fix);
        assertTrue(AppRun.idleUntil(() -> addressPosts().size() == sent + 1, 5000));
        assertEquals("31.23", addressPosts().get(sent).get("latitude"));
    }

    @Test
    public void withoutPermissionTheRationaleLeadsToTheRequestADenialReportsTheCountryOnlyAndSwitchesAreRefused() {
        // With the rationale flag set, a snackbar with the rationale is expected, and its action
        // makes the request.
        shadowOf(app.getPackageManager()).setShouldShowRequestPermissionRationale(COARSE[0], true);
        // The SIM country cn is reported as CN in the post that follows a denial.
        shadowOf((TelephonyManager) app.getSystemService(Context.TELEPHONY_SERVICE)).setSimCountryIso("cn");
        MainActivity main = AppRun.launchMain();
        String rationale = main.getString(R.string.location_permission_request_rationale);
        assertTrue(AppRun.idleUntil(() -> texts(main.getWindow().getDecorView()).contains(rationale), 6000));
        main.findViewById(android.support.design.R.id.snackbar_action).performClick();
        ShadowActivity.PermissionsRequest request = shadowOf(main).getLastRequestedPermission();
        assertEquals(333, request.requestCode);
        assertArrayEquals(COARSE, request.requestedPermissions);

        int sent = addressPosts().size();
        main.onRequestPermissionsResult(333, COARSE, new int[]{PackageManager.PERMISSION_DENIED});
        assertTrue(AppRun.idleUntil(() -> addressPosts().size() == sent + 1, 5000));
        assertTrue(texts(main.getWindow().getDecorView()).contains(main.getString(R.string.location_permission_denied_explanation)));
        // A denial sends an empty latitude and only the country.
        assertEquals("", addressPosts().get(sent).get("latitude"));
        assertEquals("CN", addressPosts().get(sent).get("isoCountryCode"));

        // Switching on needs a location: refused, but the user's choice is kept.
        SettingsFragment settings = (SettingsFragment) selectTab(main, -1);
        clickRow(settings.getListView(), "按位置选择音质");
        // The switch stays off, yet isAudioQualityUser becomes true and a permission-required
        // message shows.
        assertFalse(((SwitchPreferenceCompat) settings.findPreference("auto_audio_quality")).isChecked());
        assertTrue(AppHelper.isAudioQualityUser());
        assertTrue(texts(main.getWindow().getDecorView()).contains(main.getString(R.string.location_permission_required)));
    }
}
