/*
 * Shows a custom template native ad as a slim row with a headline and a 4:3 image, using the
 * row_ad_143_slt layout. inflateHolder caches the views in NativeAdSlimViewHolder. bindAd then
 * stores the ad, records an impression, sets the headline and loads the "image" asset with
 * Picasso. A tap on the row goes back to the ad as a headline click.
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
 * Every holder bound here must be a NativeAdSlimViewHolder from createViewHolder, or
 * bindViewHolder's cast throws ClassCastException.
 */
public class NativeAdSlimAdapter extends BaseRowAdapter {

    public NativeAdSlimAdapter(Realm realm, ItemClickListener itemClickListener) {
        super(realm, itemClickListener);
    }

    @Override
    public RecyclerView.ViewHolder createViewHolder(ViewGroup parent) {
        return inflateHolder(parent);
    }

    @Override
    public void bindViewHolder(RecyclerView.ViewHolder viewHolder, Object item) {
        bindAd((NativeAdSlimViewHolder) viewHolder, item);
    }

    /**
     * Needs a NativeCustomTemplateAd exposing "headline" and "image". The impression is recorded
     * on each bind, so rebinding the same ad records it again. A URI that is neither http nor
     * https leads to no Picasso request.
     */
    public void bindAd(final NativeAdSlimViewHolder holder, Object item) {
        holder.ad = (NativeCustomTemplateAd) item;
        // 记录展示
        holder.ad.recordImpression();
        // 填充数据
        holder.headlineView.setText(holder.ad.getText("headline"));
        // 广告图
        String imageUrl = holder.ad.getImage("image").getUri().toString();
        // Height is FULL_CARD_WIDTH * 3 / 4 in int arithmetic: 300 gives 225, and 302 gives 906 / 4
        // = 226. Only http or https URIs are loaded.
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

        // The tap handler looks up holder.ad only when tapped, so it follows the latest bind of
        // this holder.
        holder.itemView.setOnClickListener(new DebouncedClickListener() {
            @Override
            public void onClicked(View v) {
                // 触发点击事件
                holder.ad.performClick("headline");
            }
        });
    }

    /**
     * attachToRoot false keeps the parent's layout params, and RecyclerView adds the view to the
     * parent.
     */
    public NativeAdSlimViewHolder inflateHolder(ViewGroup parent) {
        // 从 layout xml 中创建 View
        View view = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.row_ad_143_slt, parent, false);
        // 返回 ViewHolder
        return new NativeAdSlimViewHolder(view);
    }

    static class NativeAdSlimViewHolder extends RecyclerView.ViewHolder {

        public final View itemView;
        public final TextView headlineView;
        public final ImageView imageView;
        /**
         * Assigned in bindAd and used by the click handler. The views above never change after
         * construction.
         */
        public NativeCustomTemplateAd ad;

        public NativeAdSlimViewHolder(View itemView) {
            super(itemView);

            this.itemView = itemView;
            headlineView = itemView.findViewById(R.id.headline);
            imageView = itemView.findViewById(R.id.image0);
        }
    }
}
