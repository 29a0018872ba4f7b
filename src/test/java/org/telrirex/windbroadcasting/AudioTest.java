/*
 * Runs the whole app from launch and plays audio items and stations through the main screen. Each
 * test starts with launchOnTab, which registers stream durations with ShadowMediaPlayer, resets
 * statics left over from earlier tests and opens a tab. The test then taps views or sends
 * transport controls through MediaControllerCompat. Results are checked in the controller's state
 * and metadata, the captured player's data source, the texts on screen, the notifications and the
 * stored LogHits. SessionService routes controller calls to the app's session and session updates
 * back to controllers; RealMediaController keeps the framework's own controller in use, so the two
 * meet.
 */
package org.telrirex.windbroadcasting;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.location.LocationManager;
import android.media.MediaMetadata;
import android.media.MediaPlayer;
import android.media.session.ISession;
import android.media.session.ISessionCallback;
import android.media.session.ISessionController;
import android.media.session.ISessionControllerCallback;
import android.media.session.MediaController;
import android.media.session.MediaSession;
import android.media.session.MediaSessionManager;
import android.media.session.PlaybackState;
import android.os.Binder;
import android.os.Bundle;
import android.os.Process;
import android.os.SystemClock;
import android.preference.PreferenceManager;
import android.support.design.widget.BottomNavigationView;
import android.support.v4.media.MediaMetadataCompat;
import android.support.v4.media.session.MediaControllerCompat;
import android.support.v4.media.session.PlaybackStateCompat;
import android.support.v4.view.ViewPager;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowMediaSessionManager;
import org.robolectric.shadows.util.DataSource;
import org.telrirex.android.SOH.R;
import org.telrirex.windbroadcasting.activity.MainActivity;
import org.telrirex.windbroadcasting.component.DebouncedClickListener;
import org.telrirex.windbroadcasting.database.LogHit;
import org.telrirex.windbroadcasting.database.Station;
import org.telrirex.windbroadcasting.fragment.AudioFragment;
import org.telrirex.windbroadcasting.util.AppHelper;
import org.telrirex.windbroadcasting.util.BackgroundScheduler;
import org.telrirex.windbroadcasting.util.LocationFetcher;

import java.io.IOException;
import java.lang.reflect.Field;
import java.lang.reflect.InvocationHandler;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Audio items and stations played from the main screen through MainActivity's media browser, AudioService and Playback. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = {AudioTest.SessionService.class, AudioTest.RealMediaController.class})
public class AudioTest extends AppRun {
    // Every expected data source is built from this host, the back-end address that AppRun serves
    // on.
    private static final String HOST = "http://127.0.0.1:8089";
    // The create listener set in launchOnTab fills this field, so it always holds the latest
    // MediaPlayer; since Playback makes a new player for each new URL, after a skip it holds the
    // new item's player.
    private MediaPlayer player;

    @Test
    public void tappedAudioItemPlaysAndTheAudioScreenDrivesIt() throws Exception {
        MainActivity main = launchOnTab(2);
        MediaControllerCompat controller = MediaControllerCompat.getMediaController(main);
        // An unknown media id plays nothing, so the state stays NONE, which state() also reports
        // while no state has been set.
        controller.getTransportControls().playFromMediaId("0,0", null);  // no such item, and none before it
        AppRun.idle(300);
        assertEquals(PlaybackStateCompat.STATE_NONE, state(controller));
        tap(main, "晨间节目");
        // idleUntil keeps the looper running while it polls, returning false if 5 s pass without
        // playback.
        assertTrue(AppRun.idleUntil(() -> state(controller) == PlaybackStateCompat.STATE_PLAYING, 5000));
        assertEquals(DataSource.toDataSource(HOST + "/media/2001.mp3"), shadowOf(player).getDataSource());
        assertEquals("主持人甲", controller.getMetadata().getString(MediaMetadataCompat.METADATA_KEY_DISPLAY_SUBTITLE));
        Calendar now = Calendar.getInstance();
        // Calendar.MONTH is zero-based, hence the +1; month index 0 and day 5 give a date text
        // beginning "1/5/".
        assertTrue(screen(main).containsAll(Arrays.asList("晨间节目", "主持人甲",
                (now.get(Calendar.MONTH) + 1) + "/" + now.get(Calendar.DAY_OF_MONTH) + "/" + now.get(Calendar.YEAR))));
        NotificationManager notifications = (NotificationManager) main.getSystemService(Context.NOTIFICATION_SERVICE);
        // The title comes from NotificationController, which copies the metadata's display title.
        assertEquals("晨间节目", shadowOf(notifications).getAllNotifications().get(0).extras.getString(Notification.EXTRA_TITLE));

        main.findViewById(R.id.play_pause).performClick();
        AppRun.idle(300);
        assertEquals(PlaybackStateCompat.STATE_PAUSED, state(controller));
        // The paused MediaPlayer reports not playing, which shows that Playback paused the
        // prepared player and not only its state.
        assertFalse(player.isPlaying());
        main.findViewById(R.id.play_pause).performClick();
        AppRun.idle(300);
        assertEquals(PlaybackStateCompat.STATE_PLAYING, state(controller));
        // A content hit was stored with type audio, item 2001 and container 201.
        assertTrue(hit("audio", 2001, 201));

        // paused, a drag ending at 3 o'clock on the circular bar seeks to a quarter of the 60 s item and plays on
        main.findViewById(R.id.play_pause).performClick();
        View bar = main.findViewById(R.id.csbProgress);
        // Down at the top centre has dx 0, so the angle is 0 and progress 0. Up at the right edge
        // at half height has dy 0, giving π/2, which is 900 of 3600, a quarter: 15000 ms of the 60
        // s item.
        touch(bar, MotionEvent.ACTION_DOWN, bar.getWidth() / 2f, 0);
        touch(bar, MotionEvent.ACTION_UP, bar.getWidth(), bar.getHeight() / 2f);
        AppRun.idle(300);
        assertEquals(PlaybackStateCompat.STATE_PLAYING, state(controller));
        // The 1000 ms tolerance covers playback moving on during the idle.
        assertEquals(15000, player.getCurrentPosition(), 1000);

        // the unit is not reversed, so previous goes down the list and next back up
        controller.getTransportControls().skipToPrevious();
        // Both conditions are awaited because a skip replaces the player and the screen text
        // changes before the new item is buffered.
        assertTrue(AppRun.idleUntil(() -> screen(main).contains("晚间节目") && state(controller) == PlaybackStateCompat.STATE_PLAYING, 5000));
        assertEquals(DataSource.toDataSource(HOST + "/media/2002.mp3"), shadowOf(player).getDataSource());
        controller.getTransportControls().skipToNext();
        assertTrue(AppRun.idleUntil(() -> screen(main).contains("晨间节目") && state(controller) == PlaybackStateCompat.STATE_PLAYING, 5000));

        main.findViewById(R.id.stop).performClick();
        AppRun.idle(300);
        // Stop ends in STOPPED and removes the notification, since stopNotification passes true to
        // stopForeground.
        assertEquals(PlaybackStateCompat.STATE_STOPPED, state(controller));
        assertEquals(0, shadowOf(notifications).size());
    }

    @Test
    public void titleBarPlayButtonShowsWhilePlayingAndOpensTheAudioScreen() throws Exception {
        MainActivity main = launchOnTab(2);
        View playButton = main.findViewById(R.id.btn_right);
        // Before anything plays, the title bar's right button is disabled.
        assertFalse(playButton.isEnabled());
        tap(main, "晚间节目");
        MediaControllerCompat controller = MediaControllerCompat.getMediaController(main);
        assertTrue(AppRun.idleUntil(() -> state(controller) == PlaybackStateCompat.STATE_PLAYING, 5000));
        // After btn_left the button is enabled and fully opaque while playback continues.
        main.findViewById(R.id.btn_left).performClick();
        AppRun.idle(800);
        assertTrue(playButton.isEnabled());
        assertEquals(1f, playButton.getAlpha(), 0.01f);

        // The button reopens the audio screen, shown here by the item's subtitle.
        playButton.performClick();
        AppRun.idle(500);
        assertTrue(screen(main).contains("主持人乙"));
        main.findViewById(R.id.stop).performClick();
        main.findViewById(R.id.btn_left).performClick();
        AppRun.idle(800);
        // Once stopped, the button is disabled again and fully transparent.
        assertFalse(playButton.isEnabled());
        assertEquals(0f, playButton.getAlpha(), 0.01f);
    }

    @Test
    public void anAudioScreenThatStartsBeforeTheBrowserConnectsFollowsThePlayerOnceItDoes() throws Exception {
        MainActivity first = launchOnTab(2);
        tap(first, "晨间节目");
        // The first activity's playback keeps running in AudioService, which the second activity
        // then connects to.
        assertTrue(AppRun.idleUntil(() -> state(MediaControllerCompat.getMediaController(first)) == PlaybackStateCompat.STATE_PLAYING, 5000));
        // as when the activity is made again with the audio screen open: the screen starts first
        ActivityController<MainActivity> again = Robolectric.buildActivity(MainActivity.class).create().start();
        // The fragment is added after create and start but before resume, so it starts before the
        // new activity's browser connects; commitNow attaches it at once rather than on a later
        // looper pass.
        again.get().getSupportFragmentManager().beginTransaction().add(R.id.main_container, AudioFragment.newInstance()).commitNow();
        again.resume().visible();
        // The screen gets its texts only through the connection made later, so they can appear
        // only if the late screen follows the player.
        assertTrue(AppRun.idleUntil(() -> screen(again.get()).containsAll(Arrays.asList("晨间节目", "主持人甲")), 5000));
    }

    @Test
    public void finishedItemMovesOnToTheNextAndAStreamThatFailsIsAnError() throws Exception {
        // A 2 s duration with a 100 ms preparation delay lets 2001 finish within the timeout.
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(HOST + "/media/2001.mp3"), new ShadowMediaPlayer.MediaInfo(2000, 100));
        // setDataSource throws for 2004, so Playback.play catches the IOException and reports
        // "Cannot play <url>: gone".
        ShadowMediaPlayer.addException(DataSource.toDataSource(HOST + "/media/2004.mp3"), new IOException("gone"));
        MainActivity main = launchOnTab(2);
        tap(main, "晨间节目");
        MediaControllerCompat controller = MediaControllerCompat.getMediaController(main);
        // the unit is not reversed, so the first item's next is the unit's last
        assertTrue(AppRun.idleUntil(() -> state(controller) == PlaybackStateCompat.STATE_ERROR, 6000));
        // The metadata has already moved on to the failing item, so its title is shown even though
        // it never played.
        assertEquals("故事会系列", controller.getMetadata().getString(MediaMetadataCompat.METADATA_KEY_DISPLAY_TITLE));
        assertEquals("Cannot play " + HOST + "/media/2004.mp3: gone", controller.getPlaybackState().getErrorMessage());
        assertEquals(View.VISIBLE, main.findViewById(R.id.indicator).getVisibility());
    }

    @Test
    public void stationPlaysItsSixteenKStreamWhenSelectedAndIsRecordedAsAHit() throws Exception {
        MainActivity main = launchOnTab(0);
        // the inputs that select it: a location provider, the user's switch and a listed country
        // (LocationFetcher, a process-wide singleton, keeps the application of the class's first test)
        Application located = (Application) field(LocationFetcher.class.getName(), "context")
                .get(field(LocationFetcher.class.getName() + "$InstanceHolder", "instance").get(null));
        // Permission and provider go to the application that LocationFetcher holds, as the current
        // one would not be read.
        shadowOf(located).grantPermissions(Manifest.permission.ACCESS_COARSE_LOCATION);
        shadowOf((LocationManager) located.getSystemService(Context.LOCATION_SERVICE)).setProviderEnabled(LocationManager.NETWORK_PROVIDER, true);
        Application app = RuntimeEnvironment.getApplication();
        tap(main, app.getString(R.string.settings_auto_audio_quality));
        // commit writes synchronously, so the country is stored before the slide is clicked.
        PreferenceManager.getDefaultSharedPreferences(app).edit().putString(app.getString(R.string.pkey_country_code), "CN").commit();
        ((BottomNavigationView) main.findViewById(R.id.navigation)).setSelectedItemId(3);
        AppRun.idle(1000);
        // Clicking the page the pager shows starts that station.
        currentSlide(main.getWindow().getDecorView()).performClick();
        MediaControllerCompat controller = MediaControllerCompat.getMediaController(main);
        assertTrue(AppRun.idleUntil(() -> state(controller) == PlaybackStateCompat.STATE_PLAYING, 5000));
        // With all three inputs present, the 16k stream is chosen for 7001.
        assertEquals(DataSource.toDataSource(HOST + "/live/7001_16k.mp3"), shadowOf(player).getDataSource());
        assertTrue(screen(main).containsAll(Arrays.asList("音乐台", "中国 ･北京")));
        // Station hits are recorded with container 0.
        assertTrue(hit("radio", 7001, 0));

        // the unit is not reversed, so previous moves on to the second station, which has no 16k stream
        controller.getTransportControls().skipToPrevious();
        assertTrue(AppRun.idleUntil(() -> screen(main).contains("新闻台"), 5000));
        // 7002 has no 16k stream, so the plain URL is used despite the setting.
        assertEquals(DataSource.toDataSource(HOST + "/live/7002.mp3"), shadowOf(player).getDataSource());

        // a fix near the second station sorts it first: its page moves to the front, and a tap plays it
        AppHelper.setSavedLatitude(31.23f);
        AppHelper.setSavedLongitude(121.47f);
        controller.getTransportControls().skipToNext();
        assertTrue(AppRun.idleUntil(() -> screen(main).contains("音乐台"), 5000));
        // The sort runs directly, and the idle lets the pager rebuild its pages before they are
        // searched.
        Station.asoSortStations(SohApplication.getInstance().getItemRealm(), true);
        AppRun.idle(1500);
        View news = slideOf(main.getWindow().getDecorView(), 7002);
        // Position 0 confirms that the page moved to the front.
        assertEquals(0, news.getTag(R.id.tag_position));
        news.performClick();
        assertTrue(AppRun.idleUntil(() -> screen(main).contains("新闻台"), 5000));
        assertEquals(DataSource.toDataSource(HOST + "/live/7002.mp3"), shadowOf(player).getDataSource());
    }

    /** Starts the app with the stand-in's streams known to the player (60 s unless set), and opens the tab. */
    private MainActivity launchOnTab(int tabId) throws ReflectiveOperationException {
        // A stream is registered only when it has no info yet, so durations set before launch,
        // like the 2 s for 2001, survive; the default is 60000 ms with a 100 ms preparation delay.
        for (String path : new String[]{"media/2001", "media/2002", "media/2003", "media/2004", "live/7001", "live/7001_16k", "live/7002"}) {
            DataSource stream = DataSource.toDataSource(HOST + "/" + path + ".mp3");
            if (ShadowMediaPlayer.getMediaInfo(stream) == null) ShadowMediaPlayer.addMediaInfo(stream, new ShadowMediaPlayer.MediaInfo(60000, 100));
        }
        ShadowMediaPlayer.setCreateListener((player, shadow) -> this.player = player);
        // A fresh EventBus keeps subscribers from earlier tests' activities from receiving this
        // test's events.
        AppRun.resetEventBus();
        // statics outlive the last test's looper: the debounce flag whose re-enabling task died
        // with it, and the scheduler's record of main-looper tasks no longer queued
        field(DebouncedClickListener.class.getName(), "enabled").set(null, true);
        String scheduler = BackgroundScheduler.class.getName();
        ((Map<?, ?>) field(scheduler, "mainTasks").get(field(scheduler, "instance").get(null))).clear();
        MainActivity main = AppRun.launchMain();
        ((BottomNavigationView) main.findViewById(R.id.navigation)).setSelectedItemId(tabId);
        AppRun.idle(1500);
        return main;
    }

    private static int state(MediaControllerCompat controller) {
        PlaybackStateCompat state = controller.getPlaybackState();
        // A controller with no state yet reads as NONE, so tests can compare it without checking
        // for null.
        return state == null ? PlaybackStateCompat.STATE_NONE : state.getState();
    }

    /** A content hit of that type, item and container is stored. */
    private static boolean hit(String type, int item, int container) {
        // Matches against the text of all stored hits: any idd is accepted, and the trailing comma
        // needs another field after cid, so cid 20 does not match a stored 201.
        return LogHit.findAllItems().toString().matches(".*\\{\"tpe\":\"" + type + "\",\"idd\":\\d+,\"sid\":" + item + ",\"cid\":" + container + ",.*");
    }

    /** Texts of the screen on top: the audio screen once an item plays. */
    private static List<String> screen(MainActivity main) {
        List<String> texts = new ArrayList<>();
        // Only the fragment in main_container is read, so texts of other screens never count.
        AppRun.visibleTexts(main.getSupportFragmentManager().findFragmentById(R.id.main_container).getView(), texts);
        return texts;
    }

    private static void tap(Activity activity, String text) {
        View view = activity.getWindow().getDecorView();
        List<View> found = new ArrayList<>();
        view.findViewsWithText((ArrayList<View>) found, text, View.FIND_VIEWS_WITH_TEXT);
        // The first view whose text matches is taken, and the search climbs to its nearest
        // ancestor with a click listener, so rows whose text view is not itself clickable still
        // respond.
        view = found.get(0);
        while (!view.hasOnClickListeners()) view = (View) view.getParent();
        view.performClick();
        // The idle lets the click's posted work run before the caller checks anything.
        AppRun.idle(300);
    }

    private static void touch(View view, int action, float x, float y) {
        // A single-pointer event with down time 0 and metaState 0; dispatchTouchEvent sends it
        // through normal dispatch to onTouchEvent.
        MotionEvent event = MotionEvent.obtain(0, SystemClock.uptimeMillis(), action, x, y, 0);
        view.dispatchTouchEvent(event);
        // recycle hands the event back to the pool once dispatched.
        event.recycle();
    }

    private static Field field(String className, String name) throws ReflectiveOperationException {
        // getDeclaredField finds private fields, static ones included, only in the named class
        // itself; setAccessible allows reading and writing them.
        Field field = Class.forName(className).getDeclaredField(name);
        field.setAccessible(true);
        return field;
    }

    /** The page the station slide shows. */
    private static View currentSlide(View view) {
        // A tagged page matches when its Integer position equals the boxed current item of its
        // ViewPager parent; the search is depth-first and returns the first match.
        if (view.getTag(R.id.tag_position) != null && view.getTag(R.id.tag_position).equals(((ViewPager) view.getParent()).getCurrentItem())) return view;
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                View found = currentSlide(((ViewGroup) view).getChildAt(i));
                if (found != null) return found;
            }
        }
        return null;
    }

    /** The station slide's page of that station. */
    private static View slideOf(View view, int sid) {
        // Boxing sid and calling equals on it keeps views without a tag from matching, without a
        // null check.
        if (Integer.valueOf(sid).equals(view.getTag(R.id.tag_sid))) return view;
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                View found = slideOf(((ViewGroup) view).getChildAt(i), sid);
                if (found != null) return found;
            }
        }
        return null;
    }

    /**
     * Stands in for the system's media session service, which Robolectric leaves out (its sessions
     * and controllers are not joined): a session's controller binder hands each transport control
     * xxx(package, args) to the session as onXxx(package, pid, uid, args), and the session's state
     * and metadata to the controllers' callbacks.
     */
    @Implements(MediaSessionManager.class)
    public static class SessionService extends ShadowMediaSessionManager {
        @Implementation
        protected ISession createSession(MediaSession.CallbackStub session, String tag, Bundle info) {
            // A copy-on-write list lets callbacks register or unregister while updates are being
            // sent.
            List<ISessionControllerCallback> callbacks = new CopyOnWriteArrayList<>();
            // Keeping the latest values lets a controller that connects late still read the
            // current metadata and state.
            Object[] current = new Object[2]; // metadata, playback state
            ISessionController controller = binder(ISessionController.class, (p, m, a) -> {
                String name = m.getName();
                switch (name) {
                    // Callbacks register with the package first and the callback second, but
                    // unregister with the callback alone.
                    case "registerCallback": callbacks.add((ISessionControllerCallback) a[1]); return null;
                    case "unregisterCallback": callbacks.remove(a[0]); return null;
                    case "getMetadata": return current[0];
                    case "getPlaybackState": return current[1];
                    case "getPackageName": return RuntimeEnvironment.getApplication().getPackageName();
                }
                // Any other call is a transport control whose name maps to a session method, e.g.
                // play becomes onPlay.
                String on = "on" + Character.toUpperCase(name.charAt(0)) + name.substring(1);
                for (Method target : ISessionCallback.class.getMethods()) {
                    if (target.getName().equals(on)) {
                        // The package stays first, the caller's pid and uid are inserted after it,
                        // and the remaining arguments follow. playFromMediaId(pkg, "0,0", extras)
                        // thus becomes onPlayFromMediaId(pkg, pid, uid, "0,0", extras).
                        Object[] args = new Object[a.length + 2];
                        args[0] = a[0];
                        args[1] = Process.myPid();
                        args[2] = Process.myUid();
                        System.arraycopy(a, 1, args, 3, a.length - 1);
                        target.invoke(session, args);
                    }
                }
                // Unmatched calls answer with a default value instead of failing.
                return zero(m.getReturnType());
            });
            return binder(ISession.class, (p, m, a) -> {
                switch (m.getName()) {
                    case "getController": return controller;
                    case "setMetadata":
                        current[0] = a[0];
                        // Each update is stored and then sent synchronously to every registered
                        // controller callback.
                        for (ISessionControllerCallback cb : callbacks) cb.onMetadataChanged((MediaMetadata) a[0]);
                        break;
                    case "setPlaybackState":
                        current[1] = a[0];
                        for (ISessionControllerCallback cb : callbacks) cb.onPlaybackStateChanged((PlaybackState) a[0]);
                        break;
                }
                return zero(m.getReturnType());
            });
        }

        private static <T> T binder(Class<T> type, InvocationHandler handler) {
            Binder binder = new Binder();
            // asBinder answers a real Binder and Object methods are forwarded to it, so the proxy
            // has a working identity for equals and hashCode.
            return type.cast(java.lang.reflect.Proxy.newProxyInstance(type.getClassLoader(), new Class<?>[]{type},
                    (p, m, a) -> m.getName().equals("asBinder") ? binder
                            : m.getDeclaringClass() == Object.class ? m.invoke(binder, a) : handler.invoke(p, m, a)));
        }

        private static Object zero(Class<?> type) {
            // A proxy whose handler returns null for a primitive return type throws, so boolean,
            // long and int get false, 0L and 0; all other types get null.
            return type == boolean.class ? (Object) false : type == long.class ? (Object) 0L : type == int.class ? (Object) 0 : null;
        }
    }

    /** The framework's own MediaController, talking to SessionService (Robolectric's shadow keeps a state of its own). */
    @Implements(MediaController.class)
    public static class RealMediaController {
    }
}
