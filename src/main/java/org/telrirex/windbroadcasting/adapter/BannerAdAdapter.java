/*
 * Shows a prebuilt AdView, passed in as the row data, inside a FrameLayout row inflated from the
 * banner layout. On each bind the AdView is moved out of any earlier parent.
 */
package org.telrirex.windbroadcasting.adapter;

import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import com.google.android.gms.ads.AdView;

import io.realm.Realm;

import org.telrirex.android.SOH.R;

public class BannerAdAdapter extends BaseRowAdapter {

  public BannerAdAdapter(Realm realm, ItemClickListener clickListener) {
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
    // Data that is not an AdView is ignored, and the row keeps its current child.
    if (data instanceof AdView) {
      AdView adView = (AdView) data;

      // A view can have only one parent, so the AdView is detached from its previous row before it
      // is added here; the code expects that parent to be a FrameLayout.
      FrameLayout parent = (FrameLayout) adView.getParent();
      if (parent != null) {
        parent.removeView(adView);
      }

      // Empties the recycled container so it holds only this banner.
      holder.container.removeAllViews();
      holder.container.addView(adView);
    }
  }

  public ViewHolder inflateHolder(ViewGroup parent) {
    FrameLayout container = (FrameLayout) LayoutInflater.from(parent.getContext())
            .inflate(R.layout.row_ad_banner, parent, false);
    return new BannerAdAdapter.ViewHolder(container);
  }

  static class ViewHolder extends RecyclerView.ViewHolder {
    public final FrameLayout container;

    public ViewHolder(FrameLayout container) {
      super(container);

      this.container = container;
    }
  }
}
