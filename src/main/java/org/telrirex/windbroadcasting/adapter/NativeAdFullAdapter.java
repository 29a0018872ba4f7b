/*
 * Shows a custom template native ad as a full card holding a headline, a body text, a
 * call-to-action label and a 4:3 image. inflateHolder inflates row_ad_143_nml and caches its views
 * in NativeAdFullViewHolder. bindAd then stores the ad on the holder, records an impression,
 * copies the three text assets and loads the "image" asset through Picasso. A tap anywhere on the
 * row is forwarded to the ad as a click on its headline.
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
 * Holders passed to bindViewHolder must come from this adapter's createViewHolder, because it
 * casts to NativeAdFullViewHolder.
 */
public class NativeAdFullAdapter extends BaseRowAdapter {

    public NativeAdFullAdapter(Realm realm, ItemClickListener itemClickListener) {
        super(realm, itemClickListener);
    }

    @Override
    public RecyclerView.ViewHolder createViewHolder(ViewGroup parent) {
        return inflateHolder(parent);
    }

    @Override
    public void bindViewHolder(RecyclerView.ViewHolder viewHolder, Object item) {
        bindAd((NativeAdFullViewHolder) viewHolder, item);
    }

    /**
     * Expects a NativeCustomTemplateAd whose template provides "headline", "body", "callToAction"
     * and "image". recordImpression runs on each bind, so binding the same ad again after
     * recycling records again. An image URI that is not http or https issues no Picasso request.
     */
    public void bindAd(final NativeAdFullViewHolder holder, Object item) {
        holder.ad = (NativeCustomTemplateAd) item;
        // 记录展示
        holder.ad.recordImpression();
        // 填充数据
        holder.headlineView.setText(holder.ad.getText("headline"));
        holder.bodyView.setText(holder.ad.getText("body"));
        // The button label comes from the template's "callToAction" text, but the tap handler
        // below is set on the whole row, not on this view alone.
        holder.actionView.setText(holder.ad.getText("callToAction"));
        // 广告图
        String imageUrl = holder.ad.getImage("image").getUri().toString();
        // Height is FULL_CARD_WIDTH * 3 / 4, multiplied before dividing: 300 gives 225, and 301
        // gives 903 / 4 = 225. Only http or https URIs are loaded.
        if (imageUrl != null && (imageUrl.startsWith("http://") || imageUrl.startsWith("https://"))) {
            // 缩略图
            Picasso.with(holder.imageView.getContext())
                    .load(imageUrl)
                    .placeholder(R.drawable.placeholder_s)
                    .resize(AppConst.FULL_CARD_WIDTH, AppConst.FULL_CARD_WIDTH * 3 / 4)
                    .centerCrop()
                    .onlyScaleDown()
                    .into(holder.imageView);
        }

        // The handler reads holder.ad when tapped, so it always reports the most recently bound
        // ad, under the "headline" asset name.
        holder.itemView.setOnClickListener(new DebouncedClickListener() {
            @Override
            public void onClicked(View v) {
                // 触发点击事件
                holder.ad.performClick("headline");
            }
        });
    }

    /**
     * attachToRoot false lets the parent's layout params apply while RecyclerView attaches the
     * view.
     */
    public NativeAdFullViewHolder inflateHolder(ViewGroup parent) {
        // 从 layout xml 中创建 View
        View view = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.row_ad_143_nml, parent, false);
        // 返回 ViewHolder
        return new NativeAdFullViewHolder(view);
    }

    static class NativeAdFullViewHolder extends RecyclerView.ViewHolder {

        public final View itemView;
        public final TextView headlineView;
        public final TextView bodyView;
        public final TextView actionView;
        public final ImageView imageView;
        /**
         * Set by bindAd and read by the click handler. The view fields stay fixed for the holder's
         * life.
         */
        public NativeCustomTemplateAd ad;

        public NativeAdFullViewHolder(View itemView) {
            super(itemView);

            this.itemView = itemView;
            headlineView = itemView.findViewById(R.id.headline);
            bodyView = itemView.findViewById(R.id.body);
            actionView = itemView.findViewById(R.id.action);
            imageView = itemView.findViewById(R.id.image0);
        }
    }
}
