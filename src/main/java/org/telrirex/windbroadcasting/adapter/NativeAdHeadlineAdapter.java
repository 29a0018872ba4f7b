/*
 * Shows a custom template native ad as a row with a headline over a 2:1 image. inflateHolder
 * inflates row_ad_121_slt and caches the views in NativeAdHeadlineViewHolder. bindAd then keeps
 * the ad on the holder, records an impression, sets the headline and has Picasso load the "image"
 * asset. Tapping the row calls the ad's performClick with the headline asset name.
 */
package org.telrirex.windbroadcasting.adapter;

import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.google.android.gms.ads.formats.NativeCustomTemplateAd;
import com.squareup.picasso.Picasso;

import io.realm.Realm;

import org.telrirex.android.SOH.R;
import org.telrirex.windbroadcasting.component.DebouncedClickListener;
import org.telrirex.windbroadcasting.util.AppConst;

/**
 * bindViewHolder casts to NativeAdHeadlineViewHolder, so it must only receive holders from this
 * adapter's own createViewHolder.
 */
public class NativeAdHeadlineAdapter extends BaseRowAdapter {

    public NativeAdHeadlineAdapter(Realm realm, ItemClickListener itemClickListener) {
        super(realm, itemClickListener);
    }

    @Override
    public RecyclerView.ViewHolder createViewHolder(ViewGroup parent) {
        return inflateHolder(parent);
    }

    @Override
    public void bindViewHolder(RecyclerView.ViewHolder viewHolder, Object item) {
        bindAd((NativeAdHeadlineViewHolder) viewHolder, item);
    }

    /**
     * The item must be a NativeCustomTemplateAd with "headline" and "image" assets. An impression
     * is recorded each time the row binds, including a rebind of the same ad after scrolling. For
     * a non-http(s) URI, this bind makes no image request.
     */
    public void bindAd(final NativeAdHeadlineViewHolder holder, Object item) {
        holder.ad = (NativeCustomTemplateAd) item;
        // 记录展示
        holder.ad.recordImpression();
        // 填充数据
        holder.headlineView.setText(holder.ad.getText("headline"));
        // 广告图
        String imageUrl = holder.ad.getImage("image").getUri().toString();
        // Height is FULL_CARD_WIDTH / 2 with integer division, so 640 gives 320 and 641 also gives
        // 320. Only http or https URIs are loaded.
        if (imageUrl != null && (imageUrl.startsWith("http://") || imageUrl.startsWith("https://"))) {
            // 缩略图
            Picasso.with(holder.imageView.getContext())
                    .load(imageUrl)
                    .placeholder(R.drawable.placeholder_s)
                    .resize(AppConst.FULL_CARD_WIDTH, AppConst.FULL_CARD_WIDTH / 2)
                    .centerCrop()
                    .onlyScaleDown()
                    .into(holder.imageView);
        }

        // holder.ad is read at tap time, so the click goes to whichever ad this holder shows at
        // that moment.
        holder.itemView.setOnClickListener(new DebouncedClickListener() {
            @Override
            public void onClicked(View v) {
                // 触发点击事件
                holder.ad.performClick("headline");
            }
        });
    }

    /**
     * With attachToRoot false, the view gets the parent's layout params but is attached later by
     * RecyclerView.
     */
    public NativeAdHeadlineViewHolder inflateHolder(ViewGroup parent) {
        // 从 layout xml 中创建 View
        View view = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.row_ad_121_slt, parent, false);
        // 返回 ViewHolder
        return new NativeAdHeadlineViewHolder(view);
    }

    static class NativeAdHeadlineViewHolder extends RecyclerView.ViewHolder {

        public final View itemView;
        public final TextView headlineView;
        public final ImageView imageView;
        /**
         * Written by bindAd and read by the click handler. The only field that changes per bind.
         */
        public NativeCustomTemplateAd ad;

        public NativeAdHeadlineViewHolder(View itemView) {
            super(itemView);

            this.itemView = itemView;
            headlineView = itemView.findViewById(R.id.headline);
            imageView = itemView.findViewById(R.id.image0);
        }
    }
}
