/*
 * Shows a custom template native ad in a split row holding a headline, a body text and a 4:3
 * image, using the row_ad_143_spl layout. inflateHolder caches these views in
 * NativeAdSplitViewHolder. bindAd stores the ad on the holder, records an impression, fills both
 * texts and loads the "image" asset with Picasso. Taps on the row are sent to the ad with
 * performClick on the headline asset.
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
 * bindViewHolder casts to NativeAdSplitViewHolder, so only holders from this adapter's
 * createViewHolder may be passed in.
 */
public class NativeAdSplitAdapter extends BaseRowAdapter {

    public NativeAdSplitAdapter(Realm realm, ItemClickListener itemClickListener) {
        super(realm, itemClickListener);
    }

    @Override
    public RecyclerView.ViewHolder createViewHolder(ViewGroup parent) {
        return inflateHolder(parent);
    }

    @Override
    public void bindViewHolder(RecyclerView.ViewHolder viewHolder, Object item) {
        bindAd((NativeAdSplitViewHolder) viewHolder, item);
    }

    /**
     * The item must be a NativeCustomTemplateAd offering "headline", "body" and "image". An
     * impression is recorded on every bind, including repeat binds of the same ad. A URI that is
     * not http or https gets no image request on this bind.
     */
    public void bindAd(final NativeAdSplitViewHolder holder, Object item) {
        holder.ad = (NativeCustomTemplateAd) item;
        // 记录展示
        holder.ad.recordImpression();
        // 填充数据
        holder.headlineView.setText(holder.ad.getText("headline"));
        // The body text comes from the template's "body" asset. The full card layout also shows
        // it, but the slim and compact ones do not.
        holder.bodyView.setText(holder.ad.getText("body"));
        // 广告图
        String imageUrl = holder.ad.getImage("image").getUri().toString();
        // Height is FULL_CARD_WIDTH * 3 / 4 with the multiply done first: 300 gives 225, and 303
        // gives 909 / 4 = 227. Only http or https URIs are loaded.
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

        // Reads holder.ad when tapped, so the click always refers to the ad most recently bound
        // here, whichever part of the row was touched.
        holder.itemView.setOnClickListener(new DebouncedClickListener() {
            @Override
            public void onClicked(View v) {
                // 触发点击事件
                holder.ad.performClick("headline");
            }
        });
    }

    /**
     * attachToRoot false applies the parent's layout params and leaves attaching to RecyclerView.
     */
    public NativeAdSplitViewHolder inflateHolder(ViewGroup parent) {
        // 从 layout xml 中创建 View
        View view = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.row_ad_143_spl, parent, false);
        // 返回 ViewHolder
        return new NativeAdSplitViewHolder(view);
    }

    static class NativeAdSplitViewHolder extends RecyclerView.ViewHolder {

        public final View itemView;
        public final TextView headlineView;
        public final TextView bodyView;
        public final ImageView imageView;
        /**
         * Changed by each bindAd call and read by the click handler.
         */
        public NativeCustomTemplateAd ad;

        public NativeAdSplitViewHolder(View itemView) {
            super(itemView);

            this.itemView = itemView;
            headlineView = itemView.findViewById(R.id.headline);
            bodyView = itemView.findViewById(R.id.body);
            imageView = itemView.findViewById(R.id.image0);
        }
    }
}
