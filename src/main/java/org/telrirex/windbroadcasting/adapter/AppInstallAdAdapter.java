/*
 * Renders a native app-install ad as one RecyclerView row. inflateHolder inflates the row as a
 * NativeAppInstallAdView, and the holder registers its headline, body, action and icon children
 * with that view. bindAd then fills those children from the ad and attaches the ad to the view.
 */
package org.telrirex.windbroadcasting.adapter;

import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.google.android.gms.ads.formats.NativeAppInstallAd;
import com.google.android.gms.ads.formats.NativeAppInstallAdView;
import com.squareup.picasso.Picasso;

import io.realm.Realm;

import org.telrirex.android.SOH.R;
import org.telrirex.windbroadcasting.util.AppConst;

public class AppInstallAdAdapter extends BaseRowAdapter {

  public AppInstallAdAdapter(Realm realm, ItemClickListener clickListener) {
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
    // The data must be a NativeAppInstallAd, or this cast throws ClassCastException.
    holder.ad = (NativeAppInstallAd) data;

    ((TextView) holder.adView.getHeadlineView()).setText(holder.ad.getHeadline());
    ((TextView) holder.adView.getBodyView()).setText(holder.ad.getBody());
    ((TextView) holder.adView.getCallToActionView()).setText(holder.ad.getCallToAction());

    String url = holder.ad.getIcon().getUri().toString();
    // Only http and https URIs are loaded; with any other scheme, the icon view keeps whatever
    // drawable it already shows.
    if (url != null && (url.startsWith("http://") || url.startsWith("https://"))) {
      // The integer math runs left to right, so an icon size of 100 gives a 100 by 300/4 = 75 box;
      // centerInside fits the whole icon inside it without cropping.
      Picasso.with(holder.adView.getContext())
              .load(url)
              .placeholder(R.drawable.placeholder_s)
              .resize(AppConst.ICON_SIZE, AppConst.ICON_SIZE * 3/4)
              .centerInside()
              .into((ImageView) holder.adView.getIconView());
    }

    // This runs last, after the asset views were registered in the holder and filled above, so the
    // ad is tied to a populated view.
    holder.adView.setNativeAd(holder.ad);
  }

  public ViewHolder inflateHolder(ViewGroup parent) {
    NativeAppInstallAdView adView = (NativeAppInstallAdView) LayoutInflater.from(parent.getContext())
            .inflate(R.layout.row_ad_appins, parent, false);
    return new ViewHolder(adView);
  }

  static class ViewHolder extends RecyclerView.ViewHolder {
    public final NativeAppInstallAdView adView;
    public NativeAppInstallAd ad;

    public ViewHolder(NativeAppInstallAdView adView) {
      super(adView);

      this.adView = adView;
      this.adView.setHeadlineView(adView.findViewById(R.id.headline));
      this.adView.setBodyView(adView.findViewById(R.id.body));
      this.adView.setCallToActionView(adView.findViewById(R.id.action));
      this.adView.setIconView(adView.findViewById(R.id.image0));
    }
  }
}
