/*
 * Renders a custom-template native ad, made of a headline and three 4:3 images, as one row. The
 * holder finds its headline and three image views once. bindAd records an impression, fills the
 * text, loads each image into its slot, and sets a row click that reports against the headline
 * asset. The holder keeps the ad it was last bound to.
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

public class WideThreeImageTemplateAdAdapter extends BaseRowAdapter {

  public WideThreeImageTemplateAdAdapter(Realm realm, ItemClickListener clickListener) {
    super(realm, clickListener);
  }

  @Override
  public RecyclerView.ViewHolder createViewHolder(ViewGroup parent) {
    return inflateHolder(parent);
  }

  @Override
  public void bindViewHolder(RecyclerView.ViewHolder holder, Object data) {
    bindAd((ViewHolder) holder, data);
  }

  public void bindAd(final ViewHolder holder, Object data) {
    holder.ad = (NativeCustomTemplateAd) data;
    // With custom template ads the app must report impressions itself; this runs on every bind, so
    // rebinding records another.
    holder.ad.recordImpression();
    holder.headlineView.setText(holder.ad.getText("headline"));

    // The template assets image1 to image3 feed the views image0 to image2, in that order.
    String url1 = holder.ad.getImage("image1").getUri().toString();
    String url2 = holder.ad.getImage("image2").getUri().toString();
    String url3 = holder.ad.getImage("image3").getUri().toString();

    if (url1 != null && (url1.startsWith("http://") || url1.startsWith("https://"))) {
      // THIRD_CARD_WIDTH * 3/4 is computed as (width*3)/4 in integer math, so a width of 200 gives
      // a 200 by 150 box; centerCrop fills it, and onlyScaleDown leaves smaller images unenlarged.
      Picasso.with(holder.image0View.getContext())
              .load(url1)
              .placeholder(R.drawable.placeholder_s)
              .resize(AppConst.THIRD_CARD_WIDTH, AppConst.THIRD_CARD_WIDTH * 3/4)
              .centerCrop()
              .onlyScaleDown()
              .into(holder.image0View);
    }
    if (url2 != null && (url2.startsWith("http://") || url2.startsWith("https://"))) {
      Picasso.with(holder.image1View.getContext())
              .load(url2)
              .placeholder(R.drawable.placeholder_s)
              .resize(AppConst.THIRD_CARD_WIDTH, AppConst.THIRD_CARD_WIDTH * 3/4)
              .centerCrop()
              .onlyScaleDown()
              .into(holder.image1View);
    }
    if (url3 != null && (url3.startsWith("http://") || url3.startsWith("https://"))) {
      Picasso.with(holder.image2View.getContext())
              .load(url3)
              .placeholder(R.drawable.placeholder_s)
              .resize(AppConst.THIRD_CARD_WIDTH, AppConst.THIRD_CARD_WIDTH * 3/4)
              .centerCrop()
              .onlyScaleDown()
              .into(holder.image2View);
    }

    // The listener is replaced on each bind and reads holder.ad when the click fires, so the click
    // goes to the ad bound at that moment.
    holder.rootView.setOnClickListener(new DebouncedClickListener() {
      @Override
      public void onClicked(View view) {
        // Reports the click to the SDK under the headline asset name.
        holder.ad.performClick("headline");
      }
    });
  }

  public ViewHolder inflateHolder(ViewGroup parent) {
    View rowView = LayoutInflater.from(parent.getContext())
            .inflate(R.layout.row_ad_343_slt, parent, false);
    return new ViewHolder(rowView);
  }

  static class ViewHolder extends RecyclerView.ViewHolder {
    public final View rootView;
    public final TextView headlineView;
    public final ImageView image0View;
    public final ImageView image1View;
    public final ImageView image2View;
    public NativeCustomTemplateAd ad;

    public ViewHolder(View rowView) {
      super(rowView);

      this.rootView = rowView;
      this.headlineView = rowView.findViewById(R.id.headline);
      this.image0View = rowView.findViewById(R.id.image0);
      this.image1View = rowView.findViewById(R.id.image1);
      this.image2View = rowView.findViewById(R.id.image2);
    }
  }
}
