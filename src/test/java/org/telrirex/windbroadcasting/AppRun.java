package org.telrirex.windbroadcasting;

import android.app.Activity;
import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.support.v4.media.MediaBrowserServiceCompat;
import android.widget.TextView;

import org.greenrobot.eventbus.EventBus;
import org.junit.BeforeClass;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;
import org.telrirex.backend.BackendServer;
import org.telrirex.windbroadcasting.activity.MainActivity;
import org.telrirex.windbroadcasting.activity.SplashActivity;
import org.telrirex.windbroadcasting.service.AudioService;

import java.lang.reflect.Field;
import java.util.List;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

import static org.robolectric.Shadows.shadowOf;

/**
 * Runs the app as a user starts it: the back-end stand-in, SohApplication, SplashActivity, MainActivity.
 * Test classes that start the app extend it, so that the back end listens before SohApplication's first poll.
 */
public class AppRun {
    private static BackendServer backend;

    @BeforeClass
    public static void backendBeforeTheApplication() {
        backend();
    }

    /** The back-end stand-in on 127.0.0.1:8089, where res/xml/remote_config_defaults.xml points. */
    public static synchronized BackendServer backend() {
        if (backend == null) {
            try {
                backend = new BackendServer();
                backend.start();
            } catch (Exception e) {
                throw new RuntimeException(e);
            }
        }
        return backend;
    }

    public static synchronized void stopBackend() {
        if (backend != null) {
            backend.stop();
            backend = null;
        }
    }

    /** Runs the main looper (and its clock) while the network threads answer. */
    public static void idle(long millis) {
        long end = System.currentTimeMillis() + millis;
        do {
            ShadowLooper.idleMainLooper(10, TimeUnit.MILLISECONDS);
            try {
                Thread.sleep(10);
            } catch (InterruptedException e) {
                throw new RuntimeException(e);
            }
        } while (System.currentTimeMillis() < end);
    }

    public static boolean idleUntil(BooleanSupplier done, long timeoutMillis) {
        long end = System.currentTimeMillis() + timeoutMillis;
        while (!done.getAsBoolean()) {
            if (System.currentTimeMillis() > end) return false;
            idle(20);
        }
        return true;
    }

    /** A fresh EventBus per run: the default one is static and outlives a test's activities. */
    public static void resetEventBus() {
        try {
            Field f = EventBus.class.getDeclaredField("defaultInstance");
            f.setAccessible(true);
            f.set(null, null);
        } catch (ReflectiveOperationException e) {
            throw new RuntimeException(e);
        }
    }

    /** Starts SplashActivity and follows it to MainActivity; answers the activity left in front. */
    public static Activity launch(Intent launchIntent) {
        Robolectric.buildActivity(SplashActivity.class, launchIntent).setup();
        Intent[] next = new Intent[1];
        idleUntil(() -> (next[0] = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity()) != null, 20000);
        if (next[0] == null || !MainActivity.class.getName().equals(next[0].getComponent().getClassName())) {
            return null;
        }
        bindAudioService();
        Activity main = Robolectric.buildActivity(MainActivity.class, next[0]).setup().get();
        idle(1500);
        return main;
    }

    /** As the system does: AudioService is created and its binder handed to MediaBrowserCompat's bindService. */
    public static AudioService bindAudioService() {
        Intent intent = new Intent(MediaBrowserServiceCompat.SERVICE_INTERFACE);
        AudioService service = Robolectric.buildService(AudioService.class, intent).create().get();
        Application app = RuntimeEnvironment.getApplication();
        shadowOf(app).setComponentNameAndServiceForBindService(
                new ComponentName(app, AudioService.class), service.onBind(intent));
        return service;
    }

    public static MainActivity launchMain() {
        backend();
        return (MainActivity) launch(new Intent(RuntimeEnvironment.getApplication(), SplashActivity.class));
    }

    /** Texts of the shown TextViews under the view, in drawing order. */
    public static void visibleTexts(View view, List<String> out) {
        if (!view.isShown()) return;
        if (view instanceof TextView) {
            CharSequence text = ((TextView) view).getText();
            if (text != null && text.length() > 0) out.add(text.toString());
        }
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) visibleTexts(group.getChildAt(i), out);
        }
    }
}
