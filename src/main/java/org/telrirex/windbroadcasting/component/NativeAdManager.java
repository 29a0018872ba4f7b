/*
 * Feeds a scrolling list with ads, one per list position, fetched one at a time: custom-template
 * native ads (NCTA) first, then a configured backfill of native app-install or content ads, or a
 * banner, once NCTA fails or keeps repeating creatives. Positions waiting to be filled sit in
 * indexQueue and are taken lowest first. Each accepted ad is stored at its position in adBuffer
 * and announced through AdFetchListener.onAdReady, after which the next request starts, so
 * fetching runs as a chain of callbacks. onFetchEvent drives a stage machine that decides whether
 * that chain goes on, switches source, stops or restarts. The page calls getAd while binding,
 * which records viewed positions and extends the queue near its end, and calls refreshIfViewed to
 * replace viewed ads.
 */
package org.telrirex.windbroadcasting.component;

import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdLoader;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdSize;
import com.google.android.gms.ads.AdView;
import com.google.android.gms.ads.VideoOptions;
import com.google.android.gms.ads.doubleclick.PublisherAdRequest;
import com.google.android.gms.ads.formats.NativeAdOptions;
import com.google.android.gms.ads.formats.NativeAppInstallAd;
import com.google.android.gms.ads.formats.NativeContentAd;
import com.google.android.gms.ads.formats.NativeCustomTemplateAd;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;

import org.telrirex.windbroadcasting.util.AppConst;
import org.telrirex.windbroadcasting.util.AppHelper;
import org.telrirex.windbroadcasting.util.LogUtil;
import org.telrirex.windbroadcasting.util.RemoteConfigFetcher;
import org.telrirex.windbroadcasting.util.RemoteConfigKeys;

public class NativeAdManager {

    /**
     * Backfill source used once NCTA gives up; each constant's value is the lowercase string that
     * config entries are matched against.
     */
    private enum BackfillType {

        BACKFILL_NONE("none"),
        BACKFILL_NATIVE("native"),
        BACKFILL_BANNER("banner");

        private final String value;

        BackfillType(String value) {
            this.value = value;
        }

        /**
         * The per-placement value wins, then the remote default, then "banner". Example:
         * "video|Native |banner" gives "video", which has no match, then "Native ", which is
         * lowercased and trimmed to "native", so BACKFILL_NATIVE is returned. A list with no valid
         * entry yields BACKFILL_NONE.
         */
        public static BackfillType fromConfig(String placement) {
            //per-placement value
            String stringValueLocal = AppHelper.resolveConfigValue("ad_backfill_type_uu", placement);
            //default value, only looked up when no per-placement value exists
            String stringCombined = (stringValueLocal == null) ? RemoteConfigFetcher.getStringConfig("ad_backfill_type_default", "banner") : stringValueLocal;
            //default type
            BackfillType backfillType = BackfillType.BACKFILL_NONE;
            //first valid entry of a "|"-separated list wins
            String[] types = stringCombined.split("\\|");
            for (String type : types) {
                BackfillType found = findByValue(type);
                if (found != null) {
                    return found;
                }
            }
            return backfillType;
        }

        private static BackfillType findByValue(String value) {
            BackfillType backfillType = null;
            BackfillType[] values = BackfillType.values();
            // The list is built in declaration order, so a position found in it is also that
            // constant's index in values().
            List<String> strings = new ArrayList<>();
            for (int i = 0; i < values.length; i++) {
                strings.add(values[i].value);
            }
            int idx = strings.indexOf(value.toLowerCase().trim());
            if (idx != -1)
                backfillType = values[idx];
            return backfillType;
        }
    }

    /**
     * NCTA fetches custom-template ads and BACKFILL fetches the configured fallback. FULL means
     * the queue ran empty and FAIL means both sources gave up. RESTART means a refresh is waiting
     * for the request in flight to end before fetching begins again.
     */
    private enum FetchStage {

        STAGE_NCTA("STAGE_NCTA"),
        STAGE_BACKFILL("STAGE_BACKFILL"),
        STAGE_FULL("STAGE_FULL"),
        STAGE_FAIL("STAGE_FAIL"),
        STAGE_RESTART("STAGE_RESTART");

        private String label;

        FetchStage(String label) {
            this.label = label;
        }

        public String getLabel() {
            return label;
        }
    }

    /**
     * Inputs to onFetchEvent: T_FAIL when a source gives up, T_DONE when the queue runs empty or
     * the awaited request ends, T_APPEND when the page queued more positions, and T_REFRESH when
     * the page asks to replace viewed ads.
     */
    private enum FetchEvent {

        T_FAIL("T_FAIL"),
        T_DONE("T_DONE"),
        T_APPEND("T_APPEND"),
        T_REFRESH("T_REFRESH");

        private String label;

        FetchEvent(String label) {
            this.label = label;
        }

        public String getLabel() {
            return label;
        }
    }

    /**
     * Callback notified when an ad has been placed in the buffer
     *
     */
    public abstract static class AdFetchListener {

        /**
         * an ad is ready for the indexed list item
         *
         * @param index: index in ArrayList of Ad
         */
        abstract public void onAdReady(final int index);
    }

    private AdLoader adLoader;              //NCTA and native backfill use AdLoader as bridge
    private AdFetchListener listener;       //callback to page to fill current ad
    private FetchStage currentStage;        //track fetch stage, ensure valid transition
    private FetchStage loadedStage;         //track last stage has adloader initialized, ensure not to re-init
    private BackfillType backfillType;      //backfill type used when NCTA fails
    private String placement;
    private Boolean nctaEnabled;            //switch for NCTA feature
    private Boolean refreshEnabled;         //switch for refresh on scroll feature
    private String dfpAdUnitId;
    private String backfillBannerAdUnitId;
    private AdView bannerView;              //will be released when clean up

    /**
     * Maps templateKey to the number of placed copies of that creative; capped by
     * adNumSameNctaAllowed in onAdFetched and lowered again by restartFetching.
     */
    private HashMap<String, Integer> templateCounts;
    /**
     * Consecutive NCTA ads rejected for being over the cap; reset when an ad is accepted or when
     * NCTA is abandoned.
     */
    private int skipCount;

    /**
     * The 999/-999 start values make min greater than max, which means nothing has been viewed;
     * refreshIfViewed tests exactly that, and restartFetching restores it.
     */
    private int impressionMin = 999;            //visible range, could be partially out of screen
    private int impressionMax = -999;           //visible range, could be partially out of screen

    private int failCount = 0;                  //number of current ad fail to load
    private ArrayList<Object> adBuffer = new ArrayList<>(8);       //adBuffer to hold ads for display
    /**
     * Pending positions, kept sorted ascending. The head is removed only when an ad is placed, so
     * a failed request retries the same position.
     */
    private ArrayList<Integer> indexQueue = new ArrayList<>(8);

    public NativeAdManager(String placement, AdFetchListener listener) {
        this.listener = listener;
        this.placement = placement;
        this.nctaEnabled = AppHelper.resolveBoolean("ad_ncta_enabled_uu", this.placement, "ad_ncta_enabled_default", null);
        this.dfpAdUnitId = AppHelper.resolveString("ad_ad_unit_dfp_uu", this.placement, "ad_ad_unit_dfp_default", null);
        this.backfillBannerAdUnitId = AppHelper.resolveString("ad_ad_unit_admod_backfill_banner_uu_android", this.placement, "ad_ad_unit_admod_backfill_banner_default_android", null);
        this.refreshEnabled = AppHelper.resolveBoolean("ad_refresh_enabled_uu", this.placement, "ad_refresh_enabled_default", null);
        this.backfillType = BackfillType.fromConfig(this.placement);
        this.currentStage = FetchStage.STAGE_NCTA;
        this.templateCounts = new HashMap<>(8);
        // Field initializers have already run and the listener is set, so the first request can
        // start here even if a callback arrives before the constructor returns.
        AppHelper.addRange(indexQueue, 0, 6);
        requestNextAd();
    }

    /**
     * The headline is part of the key, so the same template with different text counts as a
     * different creative.
     */
    private String templateKey(NativeCustomTemplateAd ad) {
        return AppHelper.md5(ad.getCustomTemplateId() + ad.getText("headline"));
    }

    /**
     * This queues the range for fetching. Sorting keeps remove(0) on the lowest pending index.
     */
    private void addIndexRange(int min, int max) {
        AppHelper.addRange(indexQueue, min, max);
        Collections.sort(indexQueue);
    }

    private void destroyAd(Object ad) {
        if (ad instanceof NativeAppInstallAd)
            ((NativeAppInstallAd) ad).destroy();
        else if (ad instanceof NativeContentAd)
            ((NativeContentAd) ad).destroy();
        else if (ad instanceof AdView)
            ((AdView) ad).destroy();
    }

    /**
     * Keeps the loader while the stage is unchanged and rebuilds it on a switch. Only NCTA and
     * native backfill build one; banner backfill uses its own AdView. Both loaders route failures
     * to onAdFetchFailed.
     */
    private void prepareLoader(FetchStage stage) {
        if (adLoader == null || loadedStage != stage) {
            AdListener defaultListener = new AdListener() {
                @Override
                public void onAdFailedToLoad(int errorCode) {
                    onAdFetchFailed(errorCode);
                }
            };
            if (stage == FetchStage.STAGE_NCTA) {
                VideoOptions videoOptions = new VideoOptions.Builder().setStartMuted(true).build();
                NativeAdOptions adOptions = new NativeAdOptions.Builder().setVideoOptions(videoOptions).setReturnUrlsForImageAssets(true).build();
                NativeCustomTemplateAd.OnCustomTemplateAdLoadedListener customListener = new NativeCustomTemplateAd.OnCustomTemplateAdLoadedListener() {
                    @Override
                    public void onCustomTemplateAdLoaded(NativeCustomTemplateAd customTemplateAd) {
                        onAdFetched(customTemplateAd);
                    }
                };
                // Every listed template id shares one listener, so an ad of any of them lands in
                // onAdFetched. Image assets are requested as URLs rather than loaded drawables.
                AdLoader.Builder adLoaderBuilder = new AdLoader.Builder(AppHelper.getContext(), dfpAdUnitId)
                        .forCustomTemplateAd("10129728", customListener, null)
                        .forCustomTemplateAd("10129848", customListener, null)
                        .forCustomTemplateAd("10129968", customListener, null)
                        .forCustomTemplateAd("10130088", customListener, null)
                        .forCustomTemplateAd("10130208", customListener, null)
                        .forCustomTemplateAd("10131288", customListener, null)
                        .forCustomTemplateAd("10131408", customListener, null)
                        .forCustomTemplateAd("10131528", customListener, null)
                        .withNativeAdOptions(adOptions)
                        .withAdListener(defaultListener);
                adLoader = adLoaderBuilder.build();
                loadedStage = stage;
            } else if (stage == FetchStage.STAGE_BACKFILL && backfillType == BackfillType.BACKFILL_NATIVE) {
                VideoOptions videoOptions = new VideoOptions.Builder().setStartMuted(true).build();
                NativeAdOptions adOptions = new NativeAdOptions.Builder().setVideoOptions(videoOptions).setReturnUrlsForImageAssets(true).build();
                AdLoader.Builder adLoaderBuilder = new AdLoader.Builder(AppHelper.getContext(), dfpAdUnitId)
                        .forAppInstallAd(new NativeAppInstallAd.OnAppInstallAdLoadedListener() {
                            @Override
                            public void onAppInstallAdLoaded(NativeAppInstallAd nativeAppInstallAd) {
                                onAdFetched(nativeAppInstallAd);
                            }
                        })
                        .forContentAd(new NativeContentAd.OnContentAdLoadedListener() {
                            @Override
                            public void onContentAdLoaded(NativeContentAd nativeContentAd) {
                                onAdFetched(nativeContentAd);
                            }
                        })
                        .withNativeAdOptions(adOptions)
                        .withAdListener(defaultListener);
                adLoader = adLoaderBuilder.build();
                loadedStage = stage;
            }
        }
    }

    /**
     * An event a stage does not list leaves it unchanged. For example, T_APPEND during NCTA or
     * BACKFILL is ignored, because the running chain will reach the newly queued positions on its
     * own.
     */
    private void onFetchEvent(FetchEvent event) {
        FetchStage previousStage = currentStage;
        switch (currentStage) {
            case STAGE_NCTA:
                switch (event) {
                    case T_REFRESH:
                        currentStage = FetchStage.STAGE_RESTART;
                        break;
                    case T_FAIL:
                        // If backfill is NONE, the stage falls straight through to FAIL, and no
                        // request is made.
                        currentStage = FetchStage.STAGE_BACKFILL;        //change stage BEFORE calling requestNextAd(), in case of sync return
                        // Resetting here gives backfill its own retry budget instead of the
                        // failures NCTA used up.
                        failCount = 0;
                        switch (backfillType) {
                            case BACKFILL_NATIVE:
                            case BACKFILL_BANNER:
                                requestNextAd();
                                break;
                            case BACKFILL_NONE:
                                currentStage = FetchStage.STAGE_FAIL;
                                break;
                        }
                        break;
                    case T_DONE:
                        currentStage = FetchStage.STAGE_FULL;
                        break;
                }
                break;
            case STAGE_BACKFILL:
                switch (event) {
                    case T_REFRESH:
                        currentStage = FetchStage.STAGE_RESTART;
                        break;
                    case T_FAIL:
                        currentStage = FetchStage.STAGE_FAIL;
                        break;
                    case T_DONE:
                        currentStage = FetchStage.STAGE_FULL;
                        break;
                }
                break;
            // A request is still in flight; whichever way it ends triggers a restart that requeues
            // viewed positions, and further refreshes are absorbed meanwhile.
            case STAGE_RESTART:
                switch (event) {
                    case T_REFRESH:
                        break;
                    case T_FAIL:            //FAIL and DONE have the same logic, but default is to log an error, so here we split them
                    case T_DONE:
                        restartFetching(true);
                        break;
                    default:
                        LogUtil.error("NativeAdManager", "fetchStageChange: " + placement + " error: " + currentStage.getLabel() + " - " + event.getLabel());
                }
                break;
            case STAGE_FULL:
                switch (event) {
                    case T_REFRESH:
                        restartFetching(true);
                        break;
                    // Appending after FULL resumes fetching without touching placed ads.
                    case T_APPEND:
                        restartFetching(false);
                        break;
                    default:
                        LogUtil.error("NativeAdManager", "fetchStageChange: " + placement + " error: " + currentStage.getLabel() + " - " + event.getLabel());
                }
                break;
            case STAGE_FAIL:
                switch (event) {
                    // Once failed, appends are ignored, so nothing more is fetched until a refresh
                    // restarts from NCTA.
                    case T_REFRESH:
                        restartFetching(true);
                        break;
                    case T_APPEND:
                        break;
                    default:
                        LogUtil.error("NativeAdManager", "fetchStageChange: " + placement + " error: " + currentStage.getLabel() + " - " + event.getLabel());
                }
                break;
        }
        LogUtil.debug("NativeAdManager", "fetchStageChange: " + placement + " stage change: " + previousStage.getLabel() + " > " + event.getLabel() + " > " + currentStage.getLabel());
    }

    /**
     * With removeCurrentAds, every viewed position is requeued and its template count released, so
     * the same creative may be placed again; the impression range is then reset. A viewed ad whose
     * count an earlier refresh released already has none. Either way, fetching begins again from
     * NCTA.
     */
    private void restartFetching(boolean removeCurrentAds) {
        if (removeCurrentAds) {
            // The range holds only positions that getAd read from the buffer, and the buffer only
            // grows, so get(i) stays in bounds. Only custom-template ads have counts to release.
            for (int i = impressionMin; i <= impressionMax; i++) {
                Object o = adBuffer.get(i);
                if (o instanceof NativeCustomTemplateAd) {
                    String key = templateKey((NativeCustomTemplateAd) o);
                    int count = templateCounts.containsKey(key) ? templateCounts.get(key) : 0;
                    if (count > 1)
                        templateCounts.put(key, count - 1);
                    else
                        templateCounts.remove(key);
                }
            }
            // Example: viewed 2..4 with queue [5, 6] gives [2, 3, 4, 5, 6] after sorting, so
            // viewed positions are refetched first.
            addIndexRange(impressionMin, impressionMax);
            impressionMin = 999;
            impressionMax = -999;
        }
        LogUtil.debug("NativeAdManager", placement + "restartFetching: " + indexQueue.toString());
        currentStage = FetchStage.STAGE_NCTA;
        requestNextAd();
    }

    private void onAdFetched(Object ad) {
        failCount = 0;
        switch (currentStage) {
            case STAGE_NCTA:
                if (ad instanceof NativeCustomTemplateAd) {
                    String key = templateKey((NativeCustomTemplateAd) ad);
                    Integer count = templateCounts.get(key);
                    if (count == null) count = 0;
                    // With adNumSameNctaAllowed at 2, the first two copies of a creative are
                    // placed and a third is rejected without using up a queue position.
                    if (count < RemoteConfigKeys.adNumSameNctaAllowed) {
                        skipCount = 0;
                        templateCounts.put(key, count + 1);
                        handleAdReceived(ad);
                    } else {
                        skipCount++;
                        // Example: with 3 creatives counted and adNumReachedBeforeBackfill at 2,
                        // the sixth rejection in a row (6 > 5) abandons NCTA for backfill.
                        if (skipCount > templateCounts.size() + RemoteConfigKeys.adNumReachedBeforeBackfill) {
                            skipCount = 0;
                            onFetchEvent(FetchEvent.T_FAIL);
                        } else
                            requestNextAd();
                    }
                } else {
                    LogUtil.warning("NativeAdManager", LogUtil.LogModule.LM_AD, "invalid ncta ad, should never happen");
                    requestNextAd();
                }
                break;
            case STAGE_BACKFILL:
                handleAdReceived(ad);
                break;
            case STAGE_RESTART:
                // The ad that arrives after a refresh is destroyed and discarded; it only signals
                // that the pending request has finished.
                destroyAd(ad);
                onFetchEvent(FetchEvent.T_DONE);
                break;
        }
    }

    private void requestNextAd() {
        // FULL, FAIL and RESTART issue no request, which is what ends the chain.
        if (currentStage == FetchStage.STAGE_NCTA || currentStage == FetchStage.STAGE_BACKFILL)       //STAGE_FAIL should stop fetching
        {
            if (indexQueue.size() > 0) {
                if (currentStage == FetchStage.STAGE_NCTA) {
                    // With NCTA switched off, this moves straight to backfill and makes no network
                    // call.
                    if (nctaEnabled) {
                        prepareLoader(FetchStage.STAGE_NCTA);
                        adLoader.loadAd(new PublisherAdRequest.Builder().build());      //NCTA use adLoader as bridge
                    } else {
                        onFetchEvent(FetchEvent.T_FAIL);
                    }
                } else if (currentStage == FetchStage.STAGE_BACKFILL) {
                    switch (backfillType) {
                        case BACKFILL_BANNER:
                            // Each banner request gets a new AdView; the field holds the latest
                            // one, and that is the one onAdLoaded hands on.
                            bannerView = new AdView(AppHelper.getContext());        //Banner use bannerView
                            bannerView.setAdUnitId(backfillBannerAdUnitId);
                            bannerView.setAdSize(AdSize.SMART_BANNER);
                            bannerView.setAdListener(new AdListener() {         //set the listener before request()
                                @Override
                                public void onAdFailedToLoad(int errorCode) {
                                    super.onAdFailedToLoad(errorCode);
                                    onAdFetchFailed(errorCode);
                                }

                                @Override
                                public void onAdLoaded() {                      //adLoader passes back ad object, bannerView use onAdLoaded() instead
                                    super.onAdLoaded();
                                    onAdFetched(bannerView);
                                }
                            });
                            bannerView.loadAd(new AdRequest.Builder().addTestDevice("C9382370A7E8AAFCF3F1DD31EEC8F176").build());
                            break;
                        case BACKFILL_NATIVE:
                            prepareLoader(FetchStage.STAGE_BACKFILL);
                            // Debug builds mark the native backfill request with a test device.
                            if (AppConst.DEBUG)
                                adLoader.loadAd(new PublisherAdRequest.Builder().addTestDevice("C9382370A7E8AAFCF3F1DD31EEC8F176").build());
                            else
                                adLoader.loadAd(new PublisherAdRequest.Builder().build());
                            break;
                        case BACKFILL_NONE:
                            onFetchEvent(FetchEvent.T_FAIL);
                            break;
                    }
                }
            } else {
                // An empty queue in NCTA or BACKFILL moves the stage to FULL.
                onFetchEvent(FetchEvent.T_DONE);
            }
        }
    }

    /**
     * Counts consecutive failures only. With adFetchRetryBeforeFailure at 3, the first two
     * failures retry and the third fails the stage. While a refresh waits in RESTART, any failure
     * ends the pending request, so fetching restarts at once.
     */
    private void onAdFetchFailed(int errorCode) {
        failCount++;
        if (failCount >= RemoteConfigKeys.adFetchRetryBeforeFailure || currentStage == FetchStage.STAGE_RESTART) {
            LogUtil.debug("NativeAdManager", "onAdFailedToLoad: " + placement + " fetch fail, current stage: " + currentStage.getLabel() + " / number of ad received: " + adBuffer.size() + " / ad index to fetch: " + indexQueue.toString());
            onFetchEvent(FetchEvent.T_FAIL);
        } else {
            LogUtil.debug("NativeAdManager", "onAdFailedToLoad: " + placement + " fail " + failCount);
            requestNextAd();
        }
    }

    private void handleAdReceived(Object ad) {
        // The queue is sorted, so this takes the lowest pending position. Example: with a buffer
        // of size 5, position 3 replaces and destroys the old ad, position 5 appends, and position
        // 7 cannot be placed.
        int index = indexQueue.remove(0);
        boolean inserted = true;
        if (adBuffer.size() > index) {
            destroyAd(adBuffer.get(index));         //real-time destroy old ads
            adBuffer.set(index, ad);
            LogUtil.debug("NativeAdManager", placement + "handleAdReceived: replace ad " + index);
        } else if (adBuffer.size() == index) {
            adBuffer.add(ad);
            LogUtil.debug("NativeAdManager", placement + "handleAdReceived: append ad " + index);
        } else {
            LogUtil.warning("NativeAdManager", LogUtil.LogModule.LM_AD, placement + "ad of index " + index + " cannot be inserted to mAdBuffer of size " + adBuffer.size());
            inserted = false;
        }
        if (inserted) {
            // The page is told before the next request starts, and requestNextAd may call back
            // here again within the same call.
            listener.onAdReady(index);
            requestNextAd();
        }
    }

    /**
     * Returns the ad for the index and extends the prefetch range when near its end
     *
     * @param index index in ArrayList of Ad
     * @return the fetched Ad, could be null if:
     * [1] ad still in queue, but have not been fetched (with fetch logic to guarantee it will be fetched soon after this call)
     * [2] index out of bound
     */
    public Object getAd(int index) {
        Object ad = null;
        // Only positions already in the buffer count as viewed.
        if (adBuffer.size() > index) {
            ad = adBuffer.get(index);
            impressionMin = Math.min(impressionMin, index);
            impressionMax = Math.max(impressionMax, index);
            LogUtil.debug("NativeAdManager", "getAd: impression range: [" + impressionMin + ", " + impressionMax + "]");
        }

        // Example: buffer 0..6 and an empty queue give maxIndex 6. Index 4 (greater than 3) queues
        // 7..9, after which maxIndex becomes 9, so a repeat call with 4 adds nothing. Index 3 adds
        // nothing.
        int maxIndex = Math.max(adBuffer.size() - 1, AppHelper.maxOrDefault(indexQueue, 0));
        if (index > maxIndex - 3) {
            LogUtil.debug("NativeAdManager", "getAd: add prefetch range: [" + (maxIndex + 1) + ", " + (maxIndex + 3) + "]");
            addIndexRange(maxIndex + 1, maxIndex + 3);
            onFetchEvent(FetchEvent.T_APPEND);
        }
        return ad;
    }

    /**
     * Refreshes ads if refresh is enabled and any item has been viewed
     */
    public void refreshIfViewed() {
        // Does nothing until some position has been read through getAd since the last restart.
        if (refreshEnabled && impressionMin <= impressionMax)
            onFetchEvent(FetchEvent.T_REFRESH);
    }

    /**
     * get AdType for view type. The function binds to the value of customTemplateId.
     *
     * @param pos position
     * @return int-version of customTemplateId
     */
    public int getAdType(int pos) {
        // Returns 0 for an unfilled position. A custom-template ad returns its numeric template
        // id, which parseInt would reject if it were not numeric; each other kind returns a fixed
        // code, giving one view type per ad kind.
        int adType = 0;
        if (adBuffer.size() > pos) {
            Object object = adBuffer.get(pos);
            if (object instanceof NativeCustomTemplateAd) {
                NativeCustomTemplateAd nativeCustomTemplateAd = (NativeCustomTemplateAd) object;
                adType = Integer.parseInt(nativeCustomTemplateAd.getCustomTemplateId());
            } else if (object instanceof NativeAppInstallAd)
                adType = 90000000;
            else if (object instanceof NativeContentAd)
                adType = 90000001;
            else if (object instanceof AdView)
                adType = 90000002;
        }
        return adType;
    }

    /**
     * destroys all the buffered ads
     */
    public void destroyAll() {
        // Custom-template ads match no branch of destroyAd, and the buffer itself is left as it
        // is.
        for (Object ad : adBuffer)
            destroyAd(ad);
    }

    @Override
    protected void finalize() throws Throwable {
        super.finalize();
        LogUtil.debug("NativeAdManager", "finalize: " + placement);
    }
}
