/*
 * Holds process-wide constants computed once, when the class is first loaded: build flags, shared
 * OkHttp clients with 10 s or 120 s timeouts, the device id, two Realm configurations and card
 * sizes derived from the screen width. Every value is a static final, so anything read from the
 * device or from AppHelper stays fixed for the life of the process.
 */
package org.telrirex.windbroadcasting.util;

import android.content.res.Resources;

import io.realm.RealmConfiguration;
import io.realm.annotations.RealmModule;

import java.util.concurrent.TimeUnit;

import okhttp3.OkHttpClient;

import org.telrirex.windbroadcasting.database.Item;
import org.telrirex.windbroadcasting.database.LogHit;
import org.telrirex.windbroadcasting.database.LogLog;
import org.telrirex.windbroadcasting.database.SUnit;
import org.telrirex.windbroadcasting.database.SUnitItem;
import org.telrirex.windbroadcasting.database.Signature;
import org.telrirex.windbroadcasting.database.Station;
import org.telrirex.windbroadcasting.database.Tab;
import org.telrirex.windbroadcasting.database.UIndex;

public final class AppConst {

  /**
   * Both operands are the same literal, so RELEASE is true and DEBUG is false, which means
   * RemoteConfigFetcher's DEBUG branch is not taken.
   */
  public static final boolean RELEASE = "release".equals("release");

  public static final boolean DEBUG = !RELEASE;

  /**
   * Connect, read and write each time out after 120 s; UNIT_CLIENT is this client, and the other
   * named clients use the 10 s one below.
   */
  public static final OkHttpClient LONG_TIMEOUT_CLIENT = new OkHttpClient()
      .newBuilder()
      .connectTimeout(120, TimeUnit.SECONDS)
      .readTimeout(120, TimeUnit.SECONDS)
      .writeTimeout(120, TimeUnit.SECONDS)
      .build();

  public static final OkHttpClient SHORT_TIMEOUT_CLIENT = new OkHttpClient()
      .newBuilder()
      .connectTimeout(10, TimeUnit.SECONDS)
      .readTimeout(10, TimeUnit.SECONDS)
      .writeTimeout(10, TimeUnit.SECONDS)
      .build();

  // global client handed to the networking library at start-up
  public static final OkHttpClient GLOBAL_CLIENT = SHORT_TIMEOUT_CLIENT;

  // per-request client of the start-up downloads (fail fast)
  public static final OkHttpClient SYNC_CLIENT = SHORT_TIMEOUT_CLIENT;

  // per-request client of the unit page downloads
  public static final OkHttpClient UNIT_CLIENT = LONG_TIMEOUT_CLIENT;

  // key agreed with the server, sent as "aes_key" at registration
  public static final String aesKey = "soh-dev-aes-key";

  public static final String ANDROID_ID = AppHelper.getAndroidId();

  /**
   * Main and log data live in separate Realm files, each limited to the classes of its module, so
   * the schema of one file can change without touching the other.
   */
  public static final RealmConfiguration MAIN_REALM_CONFIG = new RealmConfiguration.Builder()
          .name("soh-main.realm")
          .modules(new MainModule())
          .build();

  public static final RealmConfiguration LOG_REALM_CONFIG = new RealmConfiguration.Builder()
          .name("soh-log.realm")
          .modules(new LogModule())
          .build();

  /**
   * System display metrics are read once at class load, so later rotation or resizing does not
   * update these sizes.
   */
  public static final int SCREEN_WIDTH = Resources.getSystem().getDisplayMetrics().widthPixels;
  public static final int SCREEN_HEIGHT = Resources.getSystem().getDisplayMetrics().heightPixels;

  /**
   * Trace: on a 1080 px wide screen where dpToPx(16) gives 48, the full card is 1080 - 48 = 1032
   * px.
   */
  public static final int FULL_CARD_WIDTH =
      SCREEN_WIDTH - Math.round(AppHelper.dpToPx(16));

  /**
   * Integer division truncates before the margin is subtracted: with a 1080 px screen and
   * dpToPx(10) giving 30, the width is 360 - 30 = 330 px.
   */
  public static final int THIRD_CARD_WIDTH =
      SCREEN_WIDTH / 3 - Math.round(AppHelper.dpToPx(5 * 2));

  public static final int HALF_CARD_WIDTH =
      SCREEN_WIDTH / 2 - Math.round(AppHelper.dpToPx(6 * 2));

  public static final int ICON_SIZE =
      Math.round(AppHelper.dpToPx(100));

  @RealmModule(classes = { Item.class, Signature.class, Station.class, SUnit.class, SUnitItem.class,
          Tab.class, UIndex.class })
  public static class MainModule {}

  @RealmModule(classes = { LogHit.class, LogLog.class })
  public static class LogModule {}
}
