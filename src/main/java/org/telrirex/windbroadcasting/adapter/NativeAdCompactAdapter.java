/*
 * Shows a Google Mobile Ads custom template native ad as a compact row holding a headline and one
 * wide, short image. inflateHolder builds the row_ad_131_slt view and caches it in
 * NativeAdCompactViewHolder. bindAd then stores the ad on the holder, records an impression, sets
 * the headline text and loads the ad's "image" asset through Picasso. A tap on the row is reported
 * back to the ad through performClick.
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
 * bindViewHolder casts to NativeAdCompactViewHolder, so this adapter must only be given holders
 * from its own createViewHolder.
 */
public class NativeAdCompactAdapter extends BaseRowAdapter {

    public NativeAdCompactAdapter(Realm realm, ItemClickListener itemClickListener) {
        super(realm, itemClickListener);
    }

    @Override
    public RecyclerView.ViewHolder createViewHolder(ViewGroup parent) {
        return inflateHolder(parent);
    }

    @Override
    public void bindViewHolder(RecyclerView.ViewHolder viewHolder, Object item) {
        bindAd((NativeAdCompactViewHolder) viewHolder, item);
    }

    /**
     * The item must be a NativeCustomTemplateAd whose template has a "headline" text and an
     * "image" asset. An impression is recorded on every bind, including when a recycled holder is
     * bound to the same ad again. For a URI that is not http or https, no Picasso request is made
     * on this bind.
     */
    public void bindAd(final NativeAdCompactViewHolder holder, Object item) {
        holder.ad = (NativeCustomTemplateAd) item;
        // 记录展示
        holder.ad.recordImpression();
        // 填充数据
        holder.headlineView.setText(holder.ad.getText("headline"));
        // 广告图
        String imageUrl = holder.ad.getImage("image").getUri().toString();
        // FULL_CARD_WIDTH * 3 / 10 is already a whole int before Math.round receives it: 640 gives
        // 192, and 645 gives 1935 / 10 = 193. Only http or https URIs are loaded.
        if (imageUrl != null && (imageUrl.startsWith("http://") || imageUrl.startsWith("https://"))) {
            // 缩略图
            Picasso.with(holder.imageView.getContext())
                    .load(imageUrl)
                    .placeholder(R.drawable.placeholder_s)
                    .resize(AppConst.FULL_CARD_WIDTH, Math.round(AppConst.FULL_CARD_WIDTH * 3 / 10))
                    .centerCrop()
                    .onlyScaleDown()
                    .into(holder.imageView);
        }

        // The handler uses holder.ad at tap time, so it reports the ad bound last. Every tap on
        // the row is sent as a click on the "headline" asset, whatever part was touched.
        holder.itemView.setOnClickListener(new DebouncedClickListener() {
            @Override
            public void onClicked(View v) {
                // 触发点击事件
                holder.ad.performClick("headline");
            }
        });
    }

    /**
     * attachToRoot false lets the parent's layout params apply while RecyclerView attaches the row
     * itself.
     */
    public NativeAdCompactViewHolder inflateHolder(ViewGroup parent) {
        // 从 layout xml 中创建 View
        View view = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.row_ad_131_slt, parent, false);
        // 返回 ViewHolder
        return new NativeAdCompactViewHolder(view);
    }

    static class NativeAdCompactViewHolder extends RecyclerView.ViewHolder {

        public final View itemView;
        public final TextView headlineView;
        public final ImageView imageView;
        /**
         * The only field that changes after construction. bindAd sets it, and the click handler
         * reads it.
         */
        public NativeCustomTemplateAd ad;

        public NativeAdCompactViewHolder(View itemView) {
            super(itemView);

            this.itemView = itemView;
            headlineView = itemView.findViewById(R.id.headline);
            imageView = itemView.findViewById(R.id.image0);
        }
    }
}
