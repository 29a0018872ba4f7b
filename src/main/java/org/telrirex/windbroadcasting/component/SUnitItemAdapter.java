/*
 * Feeds a RecyclerView with the active SUnitItem rows of one SUnit, read from Realm in ascending
 * "order" and kept live, and puts ads into fixed slots of that list. Each row's view type is
 * either an ad type asked from NativeAdManager, for slot positions worked out from two
 * region-based spacing values, or the layout code of the row's Item. That type is mapped through
 * ContentType to one of the per-type row adapters registered in the constructor, which create and
 * bind the holders. When an ad arrives, the row at its slot is touched inside a Realm write so the
 * live results can redraw it, and clicks and refresh-row binds go to the Callback.
 */
package org.telrirex.windbroadcasting.component;

import android.support.v7.widget.RecyclerView;
import android.view.ViewGroup;

import io.realm.Realm;
import io.realm.RealmRecyclerViewAdapter;
import io.realm.Sort;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.telrirex.windbroadcasting.adapter.AdRowAdapter;
import org.telrirex.windbroadcasting.adapter.AppInstallAdAdapter;
import org.telrirex.windbroadcasting.adapter.BaseRowAdapter;
import org.telrirex.windbroadcasting.adapter.BannerAdAdapter;
import org.telrirex.windbroadcasting.adapter.ContentAdAdapter;
import org.telrirex.windbroadcasting.adapter.ContentItemAdapter;
import org.telrirex.windbroadcasting.adapter.ContentItemWideAdapter;
import org.telrirex.windbroadcasting.adapter.ContentRowAdapter;
import org.telrirex.windbroadcasting.adapter.DualImageRowAdapter;
import org.telrirex.windbroadcasting.adapter.ImageRowAdapter;
import org.telrirex.windbroadcasting.adapter.NarrowImageRowAdapter;
import org.telrirex.windbroadcasting.adapter.NativeAdCompactAdapter;
import org.telrirex.windbroadcasting.adapter.NativeAdFullAdapter;
import org.telrirex.windbroadcasting.adapter.NativeAdHeadlineAdapter;
import org.telrirex.windbroadcasting.adapter.NativeAdSlimAdapter;
import org.telrirex.windbroadcasting.adapter.NativeAdSplitAdapter;
import org.telrirex.windbroadcasting.adapter.PagerItemAdapter;
import org.telrirex.windbroadcasting.adapter.RefreshTitleAdapter;
import org.telrirex.windbroadcasting.adapter.ThreeImageTemplateAdAdapter;
import org.telrirex.windbroadcasting.adapter.TwoImageTemplateAdAdapter;
import org.telrirex.windbroadcasting.adapter.WideImageRowAdapter;
import org.telrirex.windbroadcasting.adapter.WideThreeImageTemplateAdAdapter;
import org.telrirex.windbroadcasting.database.SUnit;
import org.telrirex.windbroadcasting.database.SUnitItem;
import org.telrirex.windbroadcasting.util.AppHelper;
import org.telrirex.windbroadcasting.util.LogUtil;

public class SUnitItemAdapter extends RealmRecyclerViewAdapter<SUnitItem, RecyclerView.ViewHolder> {

    /**
     * Each constant carries the integer used as a RecyclerView view type; getItemViewType returns
     * these codes and onCreateViewHolder and onBindViewHolder map them back with fromCode.
     */
    enum ContentType {
        CONTENT_001(1),
        CONTENT_121(121),
        CONTENT_131(131),
        CONTENT_143(143),
        CONTENT_221(221),
        CONTENT_311(311),
        CONTENT_343(343),
        CONTENT_921(921),
        CONTENT_REFRESH_999(999),
        AD_EMPTY(0),
        AD_BANNER(90000002),
        AD_NATIVE_143NML(10129728),
        AD_NATIVE_143SPL(10129848),
        AD_NATIVE_143SLT(10129968),
        AD_NATIVE_131SLT(10130088),
        AD_NATIVE_121SLT(10130208),
        AD_NATIVE_221SLT(10131288),
        AD_NATIVE_343SLT(10131408),
        AD_NATIVE_311SLT(10131528),

        AD_NATIVE_APPINS(90000000),
        AD_NATIVE_CONTNT(90000001);

        private final int code;

        ContentType(int code) {
            this.code = code;
        }

        /**
         * Linear lookup over values(). Any code not listed here gives AD_EMPTY, so such a row is
         * drawn as an empty ad row.
         */
        public static ContentType fromCode(int code) {
            ContentType[] types = values();
            List<Integer> codes = new ArrayList<>();
            for(int i = 0; i < types.length; i ++) {
                codes.add(types[i].code);
            }

            // indexOf boxes code and matches by equals, so the match is by value, and since codes
            // follows values() order, pos indexes types directly.
            int pos = codes.indexOf(code);
            return (pos != -1) ? types[pos] : AD_EMPTY;
        }
    }

    /**
     * One adapter instance per ContentType, shared by every holder of that type; it is filled once
     * in the constructor and only read afterwards.
     */
    private Map<ContentType, BaseRowAdapter> contentAdapters = new HashMap<>();

    private NativeAdManager adRefresher;
    /**
     * firstOffset and stepSize are set once from the SUnit's title and read by both adIndexOf and
     * positionOf, which must stay inverse to each other.
     */
    private int firstOffset;
    private int stepSize;

    private final Callback callback;
    public SUnitItemAdapter(final Realm realm, int sUnitId, Callback callback) {
        // The second argument turns on auto-update, so changes to the matching rows, including the
        // writes made in onAdReady, are pushed to this adapter.
        super(
                realm.where(SUnitItem.class).equalTo("sunit.sid", sUnitId)
                        .equalTo("active", true)
                        .findAllSorted("order", Sort.ASCENDING),
                true
        );
        this.callback = callback;

        // The SUnit's title serves as the region key, both for the ad spacing and for the
        // NativeAdManager.
        String region = SUnit.findSingleSUnit(realm, sUnitId, false).getTitle();
        this.firstOffset = AppHelper.getAdFirstIndex(region);
        this.stepSize = AppHelper.getAdInterval(region);

        this.adRefresher = new NativeAdManager(region, new NativeAdManager.AdFetchListener() {
            @Override
            public void onAdReady(int index) {
                // 광고가 도착하면, 해당 인덱스를 노티할 텐데, 이 때 해당 인덱스가 포지션에 들어는 있을 수도 있다.
                // 또는 해당 인덱스가 아직 포지션에 추가되지 않았거나, 이미 위치만 다른 곳으로 옮겨지고 더는 표시되지 않을 수도 있다.
                if (!realm.isClosed()) {
                    // isClosed is checked first because a Realm transaction cannot begin on a
                    // closed Realm, and the ad callback may come after the screen closed it.
                    realm.beginTransaction();

                    int position = positionOf(index);
                    // The slot is worked out again from the ad index because the list may have
                    // changed since the ad was asked for; a slot past the end has no row to
                    // redraw, so the write is cancelled instead of committed.
                    if (position < getItemCount()) {
                        getItem(position).refreshWithinList();
                        realm.commitTransaction();
                    } else {
                        realm.cancelTransaction();
                    }
                    LogUtil.debug("SUnitItemRViewAdapter", "ad of index: " + index + " / position: " + position + " / total list item cnt: " + getItemCount());
                }
            }
        });

        // One listener shared by every content adapter; it forwards the SUnitItem and position the
        // row adapter reports.
        BaseRowAdapter.ItemClickListener clickListener = new BaseRowAdapter.ItemClickListener() {
            @Override
            public void onItemClick(SUnitItem sUnitItem, int position) {
                SUnitItemAdapter.this.callback.onItemClicked(sUnitItem, position);
            }
        };

        putAdapter(ContentType.CONTENT_001, new ContentRowAdapter(realm, clickListener));
        putAdapter(ContentType.CONTENT_121, new ImageRowAdapter(realm, clickListener));
        putAdapter(ContentType.CONTENT_131, new NarrowImageRowAdapter(realm, clickListener));
        putAdapter(ContentType.CONTENT_143, new WideImageRowAdapter(realm, clickListener));
        putAdapter(ContentType.CONTENT_221, new DualImageRowAdapter(realm, clickListener));
        putAdapter(ContentType.CONTENT_311, new ContentItemAdapter(realm, clickListener));
        putAdapter(ContentType.CONTENT_343, new ContentItemWideAdapter(realm, clickListener));
        putAdapter(ContentType.CONTENT_921, new PagerItemAdapter(realm, clickListener));

        // Ad and refresh adapters are built without a Realm or the shared click listener.
        putAdapter(ContentType.AD_EMPTY, new AdRowAdapter(null, null));
        putAdapter(ContentType.AD_NATIVE_143NML, new NativeAdFullAdapter(null, null));
        putAdapter(ContentType.AD_NATIVE_143SPL, new NativeAdSplitAdapter(null, null));
        putAdapter(ContentType.AD_NATIVE_143SLT, new NativeAdSlimAdapter(null, null));
        putAdapter(ContentType.AD_NATIVE_131SLT, new NativeAdCompactAdapter(null, null));
        putAdapter(ContentType.AD_NATIVE_121SLT, new NativeAdHeadlineAdapter(null, null));
        putAdapter(ContentType.AD_NATIVE_221SLT, new TwoImageTemplateAdAdapter(null, null));
        putAdapter(ContentType.AD_NATIVE_343SLT, new WideThreeImageTemplateAdAdapter(null, null));
        putAdapter(ContentType.AD_NATIVE_311SLT, new ThreeImageTemplateAdAdapter(null, null));

        putAdapter(ContentType.AD_NATIVE_APPINS, new AppInstallAdAdapter(null, null));
        putAdapter(ContentType.AD_NATIVE_CONTNT, new ContentAdAdapter(null, null));
        putAdapter(ContentType.AD_BANNER, new BannerAdAdapter(null, null));

        putAdapter(ContentType.CONTENT_REFRESH_999, new RefreshTitleAdapter(null, null));
    }

    @SuppressWarnings("unchecked")
    private <T extends BaseRowAdapter> T getAdapter(ContentType type) {
        return (T) contentAdapters.get(type);
    }

    private void putAdapter(ContentType type, BaseRowAdapter adapter) {
        contentAdapters.put(type, adapter);
    }

    private Integer adIndexOf(int position) {
        // 포지션 position에 있는 광고의 인덱스를 파악한다. 포지션이 해당 포지션이 아니라면 null이 될 것이다.
        int start = (firstOffset * 2) - 1;
        int period = stepSize * 2;
        // With firstOffset 2 and stepSize 3, start is 3 and period is 6, so positions 3, 9 and 15
        // give ad indexes 0, 1 and 2, while position 5 gives null because (5 - 3) % 6 is 2.
        return ((position >= start) && ((position - start) % period == 0)) ?
                ((position - start) / period) : null;
    }

    /**
     * Inverse of adIndexOf, with ad indexes starting at 0: with firstOffset 2 and stepSize 3, ad
     * index 1 gives 3 + 1 * 6 = 9.
     */
    private int positionOf(int adIndex) {
        // 광고 인덱스 adIndex가 들어갈 포지션을 확인한다.
        return (firstOffset * 2) - 1 + adIndex * (stepSize * 2);
    }

    public void startRefresh() {
        if (adRefresher != null) adRefresher.refreshIfViewed();
    }

    public void stopRefresh() {
        if (adRefresher != null) adRefresher.destroyAll();
    }

    /**
     * Out-of-range positions yield code 0 and so count as non-content; every other code, the
     * native and banner ad codes included, counts as content.
     */
    public boolean isContentPosition(int position) {
        int code = getItemViewType(position);
        return code != ContentType.AD_EMPTY.code && code != ContentType.CONTENT_REFRESH_999.code;
    }

    @Override
    public int getItemViewType(int position) {
        // The range guard keeps getItem from reading past the end of the live results, which can
        // shrink between layout passes.
        if (position < 0 || position >= getItemCount()) {
            return ContentType.AD_EMPTY.code;
        } else {
            Integer adIndex = adIndexOf(position);
            // Ad slots never read the row's Item, so the row stored at a slot only adds to the
            // list length; a layout code that ContentType does not list later becomes an empty ad
            // row through fromCode.
            return adIndex != null ? adRefresher.getAdType(adIndex) : getItem(position).getItem().getLayout();
        }
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        // The type comes from the holder, set when it was created, so it is the value
        // getItemViewType gave and is not worked out again here.
        ContentType type = ContentType.fromCode(holder.getItemViewType());
        switch (type) {
            case CONTENT_001:
            case CONTENT_121:
            case CONTENT_131:
            case CONTENT_143:
            case CONTENT_221:
            case CONTENT_311:
            case CONTENT_343:
            case CONTENT_921:
            case CONTENT_REFRESH_999:
                // The refresh row is bound like content, with the list row at this position.
                getAdapter(type).bindViewHolder(holder, getItem(position));
                break;

            case AD_EMPTY:
            case AD_NATIVE_143NML:
            case AD_NATIVE_143SPL:
            case AD_NATIVE_143SLT:
            case AD_NATIVE_131SLT:
            case AD_NATIVE_121SLT:
            case AD_NATIVE_221SLT:
            case AD_NATIVE_343SLT:
            case AD_NATIVE_311SLT:
            case AD_NATIVE_APPINS:
            case AD_NATIVE_CONTNT:
            case AD_BANNER:
                // A row whose own layout code is an ad code, or any position that is not an ad
                // slot, has no ad index and is bound as an empty ad row.
                Integer adIndex = adIndexOf(position);
                if (adIndex != null) {
                    getAdapter(type).bindViewHolder(holder, adRefresher.getAd(adIndex));
                } else {
                    getAdapter(ContentType.AD_EMPTY).bindViewHolder(holder, null);
                }
                break;

            default:
                getAdapter(ContentType.AD_EMPTY).bindViewHolder(holder, null);
                break;
        }

        // This runs on every bind of the refresh row, so each time it is scrolled back into view a
        // refresh is asked for again.
        if (type == ContentType.CONTENT_REFRESH_999) callback.onRefreshRequested();
    }

    @SuppressWarnings("unchecked")
    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // Every ContentType has an adapter registered in the constructor.
        return getAdapter(ContentType.fromCode(viewType)).createViewHolder(parent);
    }

    @Override
    public void onViewRecycled(RecyclerView.ViewHolder holder) {
        super.onViewRecycled(holder);
        // Releases the pager adapter held by a recycled pager row before the holder is reused for
        // another row.
        if (holder instanceof PagerItemAdapter.PagerItemViewHolder) {
            ((PagerItemAdapter.PagerItemViewHolder) holder).pagerAdapter.release();
        }
    }

    /**
     * Implemented by the owner: onItemClicked gets what the row adapter reports, and
     * onRefreshRequested comes from each bind of the 999 row.
     */
    public interface Callback {
        void onRefreshRequested();
        void onItemClicked(SUnitItem sUnitItem, int position);
    }
}
