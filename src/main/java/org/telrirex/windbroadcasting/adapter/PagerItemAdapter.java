/*
 * Shows one list row holding a horizontal ViewPager of slides, with a title above it that follows
 * the current page. bindItem builds a new SlidePagerAdapter from the Realm and the row's
 * SUnitItem, attaches it to the pager and keeps it on the holder so the next bind can release it
 * first. A page-change listener copies each selected page's title into the title view. For
 * "slide-station" entries, a remote config flag can hide that title.
 */
package org.telrirex.windbroadcasting.adapter;

import android.support.v4.view.ViewPager;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import io.realm.Realm;

import org.telrirex.android.SOH.R;
import org.telrirex.windbroadcasting.component.SlidePagerAdapter;
import org.telrirex.windbroadcasting.database.SUnitItem;
import org.telrirex.windbroadcasting.util.RemoteConfigKeys;

/**
 * bindViewHolder casts to PagerItemViewHolder, so only holders from this adapter's
 * createViewHolder may be bound.
 */
public class PagerItemAdapter extends BaseRowAdapter {

    /**
     * Passed to each SlidePagerAdapter that bindItem creates.
     */
    private Realm realm;

    public PagerItemAdapter(Realm realm, ItemClickListener itemClickListener) {
        super(realm, itemClickListener);
        this.realm = realm;
    }

    @Override
    public RecyclerView.ViewHolder createViewHolder(ViewGroup parent) {
        return inflateHolder(parent);
    }

    @Override
    public void bindViewHolder(RecyclerView.ViewHolder viewHolder, Object item) {
        bindItem((PagerItemViewHolder) viewHolder, item);
    }

    public void bindItem(final PagerItemViewHolder holder, Object item) {
        SUnitItem sunitItem = (SUnitItem) item;
        // TextUtils.equals treats a null type as unequal rather than throwing. The title is hidden
        // only when the type is "slide-station" and the config flag is set. Every other case makes
        // it visible again, which a recycled holder needs.
        if (TextUtils.equals(sunitItem.getItem().getType(), "slide-station") && RemoteConfigKeys.slideStationTitleHide) {
            holder.titleView.setVisibility(View.INVISIBLE);
        } else {
            holder.titleView.setVisibility(View.VISIBLE);
        }
        // A holder bound again without being recycled first drops its previous pager's listeners.
        if (holder.pagerAdapter != null) holder.pagerAdapter.release();
        // Built anew on every bind, so pages always match the current entry. The click listener is
        // handed on, so slide taps are handled inside SlidePagerAdapter.
        final SlidePagerAdapter pagerAdapter = new SlidePagerAdapter(realm, sunitItem, itemClickListener);
        holder.pagerView.setAdapter(pagerAdapter);
        // Kept so that a later bind of this holder can release it before replacing it.
        holder.pagerAdapter = pagerAdapter;
        // Shows page 0's title so the label matches the first page of the new adapter before any
        // swipe.
        holder.titleView.setText(pagerAdapter.getPageTitle(0));
        // setOnPageChangeListener holds a single listener, so this replaces the one from the
        // previous bind, whose closure pointed at the old adapter.
        holder.pagerView.setOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            @Override
            public void onPageScrollStateChanged(int state) {

            }

            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {

            }

            @Override
            public void onPageSelected(int position) {
                // Titles are looked up in the adapter captured at bind time, which is the one now
                // set on this pager.
                holder.titleView.setText(pagerAdapter.getPageTitle(position));
            }
        });
    }

    /**
     * attachToRoot false applies the parent's layout params while RecyclerView attaches the row.
     */
    public PagerItemViewHolder inflateHolder(ViewGroup parent) {
        // 从 layout xml 中创建 View
        View view = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.row_content_921, parent, false);
        // 返回 ViewHolder
        return new PagerItemViewHolder(view);
    }

    public static class PagerItemViewHolder extends RecyclerView.ViewHolder {

        public final View itemView;
        public final ViewPager pagerView;
        public final TextView titleView;
        /**
         * The adapter currently set on pagerView. bindItem releases it before making a new one.
         */
        public SlidePagerAdapter pagerAdapter;

        public PagerItemViewHolder(View itemView) {
            super(itemView);

            this.itemView = itemView;
            pagerView = itemView.findViewById(R.id.pager);
            titleView = itemView.findViewById(R.id.title);
        }
    }
}
