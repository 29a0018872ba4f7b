/*
 * Supplies a fixed ad row: createViewHolder inflates row_ad_0 into a bare holder, and binding
 * neither reads the object nor changes the view, so the row shows only what the layout holds and
 * gets no click handling here.
 */
package org.telrirex.windbroadcasting.adapter;

import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import io.realm.Realm;

import org.telrirex.android.SOH.R;

public class AdRowAdapter extends BaseRowAdapter {
    public AdRowAdapter(Realm realm, ItemClickListener itemClickListener) {
        super(realm, itemClickListener);
    }

    @Override
    public RecyclerView.ViewHolder createViewHolder(ViewGroup parent) {
        return inflateRow(parent);
    }

    @Override
    public void bindViewHolder(RecyclerView.ViewHolder holder, Object object) {
        bindAdViewHolder((AdViewHolder) holder, object);
    }

    public void bindAdViewHolder(final AdViewHolder holder, final Object object) {
    }

    public AdViewHolder inflateRow(ViewGroup parent) {
        // attachToRoot is false because the RecyclerView attaches the row itself; passing parent
        // still applies its layout params.
        View vi = LayoutInflater.from(parent.getContext()).inflate(R.layout.row_ad_0, parent, false);
        return new AdViewHolder(vi);
    }

    static class AdViewHolder extends RecyclerView.ViewHolder {
        public AdViewHolder(View rowView) {
            super(rowView);
        }
    }
}
