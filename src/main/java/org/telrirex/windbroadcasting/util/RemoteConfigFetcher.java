/*
 * Wraps the FirebaseRemoteConfig singleton: typed getters return the active value of a key or the
 * caller's default, and fetchRemoteConfig starts a repeating background fetch. Each fetch
 * activates the new values on success and may retune both the cache expiration and the repeat
 * period. The first completion after each start posts FBRC_FINISH on the EventBus whether or not
 * the fetch succeeded, and without Google Play that event is posted at once instead.
 */
package org.telrirex.windbroadcasting.util;

import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.Task;
import com.google.firebase.remoteconfig.FirebaseRemoteConfig;
import com.google.firebase.remoteconfig.FirebaseRemoteConfigSettings;

import org.greenrobot.eventbus.EventBus;
import org.telrirex.android.SOH.R;
import org.telrirex.windbroadcasting.message.SyncStatus;

public final class RemoteConfigFetcher {

  private int fetchIntervalSec = 0;
  private boolean userIntervalSet = false;
  private boolean finishEventSent;
  private FirebaseRemoteConfig firebaseConfig = FirebaseRemoteConfig.getInstance();

  private RemoteConfigFetcher() {
    firebaseConfig.setDefaults(R.xml.remote_config_defaults);
  }

  /**
   * Holder idiom: the instance, together with setDefaults from the XML resource, is created on
   * first use of any getter or of fetchRemoteConfig, and class initialisation makes that happen
   * only once.
   */
  private static class InstanceHolder {

    private static final RemoteConfigFetcher INSTANCE = new RemoteConfigFetcher();
  }

  /**
   * A static source means the key is in neither the defaults resource nor the activated fetch;
   * only then is the caller's default returned.
   */
  public static Boolean getBooleanConfig(String key, Boolean defaultValue) {
    if (InstanceHolder.INSTANCE.firebaseConfig.getValue(key).getSource() != FirebaseRemoteConfig.VALUE_SOURCE_STATIC) {
      return InstanceHolder.INSTANCE.firebaseConfig.getBoolean(key);
    }
    return defaultValue;
  }

  public static Double getDoubleConfig(String key, Double defaultValue) {
    if (InstanceHolder.INSTANCE.firebaseConfig.getValue(key).getSource() != FirebaseRemoteConfig.VALUE_SOURCE_STATIC) {
      return InstanceHolder.INSTANCE.firebaseConfig.getDouble(key);
    }
    return defaultValue;
  }

  public static Integer getIntConfig(String key, int defaultValue) {
    if (InstanceHolder.INSTANCE.firebaseConfig.getValue(key).getSource() != FirebaseRemoteConfig.VALUE_SOURCE_STATIC) {
      // The long is narrowed to its low 32 bits, so a remote 4294967297 becomes 1.
      return Long.valueOf(InstanceHolder.INSTANCE.firebaseConfig.getLong(key)).intValue();
    }
    return defaultValue;
  }

  public static Long getLongConfig(String key, Long defaultValue) {
    if (InstanceHolder.INSTANCE.firebaseConfig.getValue(key).getSource() != FirebaseRemoteConfig.VALUE_SOURCE_STATIC) {
      return InstanceHolder.INSTANCE.firebaseConfig.getLong(key);
    }
    return defaultValue;
  }

  public static String getStringConfig(String key, String defaultValue) {
    if (InstanceHolder.INSTANCE.firebaseConfig.getValue(key).getSource() != FirebaseRemoteConfig.VALUE_SOURCE_STATIC) {
      return InstanceHolder.INSTANCE.firebaseConfig.getString(key);
    }
    return defaultValue;
  }
  public static void fetchRemoteConfig() {
    // FBRC requires Google Play service
    if (AppHelper.isGooglePlayAvailable()) {
      InstanceHolder.INSTANCE.startPeriodicFetch();
    } else {
      EventBus.getDefault().post(new SyncStatus(SyncStatus.SyncState.FBRC_FINISH));
    }
  }

  private void applyFetchSettings() {

    FirebaseRemoteConfigSettings configSettings = new FirebaseRemoteConfigSettings.Builder()
        .setDeveloperModeEnabled(true) // for development
        .build();
    firebaseConfig.setConfigSettings(configSettings);
  }

  private void startPeriodicFetch() {

    finishEventSent = false;

    // Any per-user interval, whatever its value, or a DEBUG build sets the cache expiration to 2 s
    // and turns on developer mode; otherwise the expiration is the remote all-user interval, 3600
    // s by default.
    Integer interval = AppHelper.getIntForUser("interval_of_fbrc_fetch_for_user");
    if (interval != null) {
      fetchIntervalSec = 2;
      userIntervalSet = true;
    } else {
      if (AppConst.DEBUG) {
        fetchIntervalSec = 2;
        userIntervalSet = true;
      } else {
        fetchIntervalSec = getIntConfig("interval_of_fbrc_fetch_for_all", 60 * 60);
      }
    }
    if (userIntervalSet) {
      applyFetchSettings();
    }

    // The scheduler period is this interval plus 10 s, e.g. 3600 gives a fetch every 3,610,000 ms;
    // the first run is immediate and any earlier FBRC_fetch task is replaced.
    int secs = AppHelper.resolveInt("interval_of_fbrc_fetch_for_user",
        getIntConfig("interval_of_fbrc_fetch_for_all", 60 * 60));
    LogUtil.debug("FBRC", "fbrc initial interval: " + secs + " sec");

    BackgroundScheduler.rescheduleInBackground("FBRC_fetch", 0, (secs + 10) * 1000, new Runnable() {
      @Override
      public void run() {
        // The argument is the cache expiration in seconds; the completion listener, given no
        // executor, runs on the main thread while this call runs on the scheduler thread.
        firebaseConfig.fetch(fetchIntervalSec)
            .addOnCompleteListener(new OnCompleteListener<Void>() {
              @Override
              public void onComplete(Task<Void> task) {
                if (task.isSuccessful()) {
                  // After config data is successfully fetched, it must be activated before newly fetched
                  // values are returned.
                  firebaseConfig.activateFetched();
                  LogUtil.debug("FBRC", LogUtil.LogModule.LM_FBRC, "fbrc fetched after interval " + fetchIntervalSec + " sec");
                  // try to update fetch interval
                  Integer secInt = AppHelper.getIntForUser("interval_of_fbrc_fetch_for_user");
                  if (secInt != null) {
                    if (!userIntervalSet) {
                      userIntervalSet = true;
                      applyFetchSettings();
                    }
                  } else {
                    secInt = getIntConfig("interval_of_fbrc_fetch_for_all", 60 * 60);
                  }
                  // Here the per-user value itself replaces the 2 s set at start, e.g. a user
                  // value of 30 makes the expiration 30 s and the period 40,000 ms.
                  if (fetchIntervalSec != secInt.intValue()) {
                    fetchIntervalSec = secInt.intValue();
                    BackgroundScheduler.setBackgroundInterval("FBRC_fetch", (fetchIntervalSec + 10) * 1000);
                    LogUtil.debug("FBRC", LogUtil.LogModule.LM_FBRC, "fbrc interval changed to: " + fetchIntervalSec + " sec");
                  }
                } else {
                  LogUtil.warning("FBRC", LogUtil.LogModule.LM_FBRC, "fbrc fetch fail");
                }
                // Reset by each start, so only the first completion after it posts FBRC_FINISH.
                if (!finishEventSent) {
                  finishEventSent = true;
                  EventBus.getDefault().
                      post(new SyncStatus(SyncStatus.SyncState.FBRC_FINISH));
                }
              }
            });
      }
    });

  }

}
