/*
 * Reads configuration into static finals once, when the class is first touched, so later fetches
 * and activations do not change these values within the process; each key falls back to the
 * default shown when it is in neither the defaults resource nor the activated config.
 */
package org.telrirex.windbroadcasting.util;

public final class RemoteConfigKeys {

  public static final int interactionSuid =
      RemoteConfigFetcher.getIntConfig("interaction_suid", 77);

  public static final String postLinkParam =
      RemoteConfigFetcher.getStringConfig("post_link_param", "");

  public static final double locationRound =
      RemoteConfigFetcher.getDoubleConfig("location_round", 1000d);

  public static final String locationCountryCodeFor16k =
      RemoteConfigFetcher.getStringConfig("location_countrycode_for_16k", "CN");

  /**
   * Unlike the other keys this default is null, so readers must handle a missing list.
   */
  public static final String uidListFor16k =
      RemoteConfigFetcher.getStringConfig("uid_list_for_16k", null);

  public static final int adNumSameNctaAllowed =
      RemoteConfigFetcher.getIntConfig("ad_num_of_same_ncta_allowed_within_unit", 1);

  public static final int adNumReachedBeforeBackfill =
      RemoteConfigFetcher.getIntConfig("ad_num_reached_of_same_ncta_before_backfill", 4);

  public static final int adFetchRetryBeforeFailure =
      RemoteConfigFetcher.getIntConfig("ad_num_of_fetch_retry_before_failure", 3);

  /**
   * The returned Boolean is unboxed here; the non-null default keeps that unboxing from failing
   * when the key is absent.
   */
  public static final boolean logUnitEnabled =
      RemoteConfigFetcher.getBooleanConfig("log_unit_enabled", false);

  public static final int logMinCountForUser =
      AppHelper.resolveInt("log_min_cnt_for_user",
          RemoteConfigFetcher.getIntConfig("log_min_cnt_for_all", 10));

  /**
   * The result is in milliseconds: the default 600 s becomes 600,000.
   */
  public static final int logIntervalForUser =
      AppHelper.resolveInt("log_interval_for_user",
          RemoteConfigFetcher.getIntConfig("log_interval_for_all", 10 * 60)) * 1000;

  public static final String logLevelForUser =
      AppHelper.resolveStringOrDefault("log_log_level_for_user",
          RemoteConfigFetcher.getStringConfig("log_log_level_for_all", "error"));

  public static final String primaryEndpoint =
      AppHelper.getServerBaseUrl();

  public static final String secondaryEndpoint =
      AppHelper.getCacheServerBaseUrl();

  public static final boolean slideStationTitleHide =
      RemoteConfigFetcher.getBooleanConfig("slide_station_title_hide", true);

  public static final boolean pushFullPathSwitch =
      RemoteConfigFetcher.getBooleanConfig("push_notification_support_full_path_switch", true);
}
