/*
 * Renders a native content ad as one RecyclerView row. inflateHolder inflates the row as a
 * NativeContentAdView, and the holder registers its headline, body, action and image children with
 * that view. bindAd then fills those children from the ad and attaches the ad to the view.
 */
package org.telrirex.windbroadcasting.adapter;

import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.google.android.gms.ads.formats.NativeContentAd;
import com.google.android.gms.ads.formats.NativeContentAdView;
import com.squareup.picasso.Picasso;

import io.realm.Realm;

import org.telrirex.android.SOH.R;
import org.telrirex.windbroadcasting.util.AppConst;

public class ContentAdAdapter extends BaseRowAdapter {

  public ContentAdAdapter(Realm realm, ItemClickListener clickListener) {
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

  public void bindAd(ViewHolder holder, Object data) {
    // The data must be a NativeContentAd, or this cast throws ClassCastException.
    holder.ad = (NativeContentAd) data;

    ((TextView) holder.adView.getHeadlineView()).setText(holder.ad.getHeadline());
    ((TextView) holder.adView.getBodyView()).setText(holder.ad.getBody());
    ((TextView) holder.adView.getCallToActionView()).setText(holder.ad.getCallToAction());

    // Only the first entry of the ad's image list is used, and it goes into the main image view.
    String url = holder.ad.getImages().get(0).getUri().toString();
    // Only http and https URIs are loaded; with any other scheme, the image view keeps its current
    // drawable.
    if (url != null && (url.startsWith("http://") || url.startsWith("https://"))) {
      // An icon size of 100 gives a 100 by 75 box in integer math, and centerInside fits the image
      // within it uncropped.
      Picasso.with(holder.adView.getContext())
              .load(url)
              .placeholder(R.drawable.placeholder_s)
              .resize(AppConst.ICON_SIZE, AppConst.ICON_SIZE * 3/4)
              .centerInside()
              .into((ImageView) holder.adView.getImageView());
    }

    // This is called after the views are registered and filled, so the ad is tied to a populated
    // view.
    holder.adView.setNativeAd(holder.ad);
  }

  public ViewHolder inflateHolder(ViewGroup parent) {
    NativeContentAdView adView = (NativeContentAdView) LayoutInflater.from(parent.getContext())
            .inflate(R.layout.row_ad_contnt, parent, false);
    return new ContentAdAdapter.ViewHolder(adView);
  }

  static class ViewHolder extends RecyclerView.ViewHolder {
    public final NativeContentAdView adView;
    public NativeContentAd ad;

    public ViewHolder(NativeContentAdView adView) {
      super(adView);

      this.adView = adView;
      this.adView.setHeadlineView(adView.findViewById(R.id.headline));
      this.adView.setBodyView(adView.findViewById(R.id.body));
      this.adView.setCallToActionView(adView.findViewById(R.id.action));
      this.adView.setImageView(adView.findViewById(R.id.image0));
    }
  }
}
