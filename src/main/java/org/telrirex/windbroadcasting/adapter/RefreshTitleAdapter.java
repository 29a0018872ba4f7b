/*
 * Renders a row whose one text view shows the adaptive title of the item held by an SUnitItem. The
 * holder finds that text view once, when the row is inflated.
 */
package org.telrirex.windbroadcasting.adapter;

import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import io.realm.Realm;

import org.telrirex.android.SOH.R;
import org.telrirex.windbroadcasting.database.SUnitItem;

public class RefreshTitleAdapter extends BaseRowAdapter {

  public RefreshTitleAdapter(Realm realm, ItemClickListener clickListener) {
    super(realm, clickListener);
  }

  @Override
  public RecyclerView.ViewHolder createViewHolder(ViewGroup parent) {
    return inflateHolder(parent);
  }

  @Override
  public void bindViewHolder(RecyclerView.ViewHolder holder, Object data) {
    bindTitle((ViewHolder) holder, data);
  }

  public void bindTitle(ViewHolder holder, Object data) {
    // The data must be an SUnitItem, or this cast throws ClassCastException; its item supplies the
    // text.
    SUnitItem unitItem = (SUnitItem) data;
    holder.infoView.setText(unitItem.getItem().getAdaptiveTitle());
  }

  public ViewHolder inflateHolder(ViewGroup parent) {
    View rowView = LayoutInflater.from(parent.getContext())
            .inflate(R.layout.row_refresh, parent, false);
    return new ViewHolder(rowView);
  }

  static class ViewHolder extends RecyclerView.ViewHolder {
    public final View rootView;
    public final TextView infoView;

    public ViewHolder(View rowView) {
      super(rowView);

      this.rootView = rowView;
      // Looked up once here, so that binding skips repeated findViewById calls.
      this.infoView = rowView.findViewById(R.id.info);
    }
  }
}
