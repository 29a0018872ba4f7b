/*
 * Binds an SUnitItem to a row with two images and the same title, hosts, length and SUnit lines as
 * the other content rows. Each image URL is checked and loaded with Picasso on its own. The SUnit
 * lookup then either shows the SUnit title or blocks clicks while fetching it online, and hides
 * hosts and length for linked items. For unlinked items, the type fills the length line. Each bind
 * sets a new click listener that forwards the item or shows a toast.
 */
package org.telrirex.windbroadcasting.adapter;

import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.squareup.picasso.Picasso;

import io.realm.Realm;

import org.telrirex.android.SOH.R;
import org.telrirex.windbroadcasting.component.DebouncedClickListener;
import org.telrirex.windbroadcasting.database.SUnit;
import org.telrirex.windbroadcasting.database.SUnitItem;
import org.telrirex.windbroadcasting.util.AppConst;
import org.telrirex.windbroadcasting.util.AppHelper;

public class DualImageRowAdapter extends BaseRowAdapter {
    public DualImageRowAdapter(Realm realm, ItemClickListener itemClickListener) {
        super(realm, itemClickListener);
    }

    @Override
    public RecyclerView.ViewHolder createViewHolder(ViewGroup parent) {
        return inflateRow(parent);
    }

    @Override
    public void bindViewHolder(RecyclerView.ViewHolder holder, Object object) {
        // The cast needs a holder made by this adapter's createViewHolder; any other holder type
        // throws ClassCastException.
        bindDualImageRow((DualImageViewHolder) holder, object);
    }

    public void bindDualImageRow(final DualImageViewHolder holder, final Object object) {
        final SUnitItem sunitItem = (SUnitItem) object;
        // The click listener reads holder.item and holder.clickable when the click happens, so
        // both must be set on every bind.
        holder.item = sunitItem;
        holder.titleView.setText(sunitItem.getItem().getAdaptiveTitle());
        holder.hostsView.setText(sunitItem.getItem().getAdaptiveHosts());

        final String img0 = sunitItem.getItem().getImg0();
        // Only http and https URLs are loaded; null or any other value shows the placeholder
        // and cancels a load still pending for a recycled holder.
        if (null != img0 && (img0.startsWith("http://") || img0.startsWith("https://"))) {
            // Both images use the same size: the height is half of HALF_CARD_WIDTH with integer
            // division, so 360 gives 180 and 361 also gives 180.
            Picasso.with(holder.image0View.getContext())
                    .load(img0)
                    .placeholder(R.drawable.placeholder_s)
                    .resize(AppConst.HALF_CARD_WIDTH, AppConst.HALF_CARD_WIDTH/2)
                    .centerCrop()
                    .onlyScaleDown()
                    .into(holder.image0View);
        } else {
            // The (String) cast selects Picasso's String overload of load, because a bare null
            // would be ambiguous among its overloads.
            Picasso.with(holder.image0View.getContext()).load((String) null).placeholder(R.drawable.placeholder_s).into(holder.image0View);
        }

        final String img1 = sunitItem.getItem().getImg1();
        // img1 is checked on its own, so one image can load while the other view shows the
        // placeholder.
        if (null != img1 && (img1.startsWith("http://") || img1.startsWith("https://"))) {
            // centerCrop fills the whole target box and crops the overflow, and onlyScaleDown
            // leaves a source smaller than the target unenlarged. For example, with a 360 width a
            // 1200x800 image ends up 360x180.
            Picasso.with(holder.image1View.getContext())
                    .load(img1)
                    .placeholder(R.drawable.placeholder_s)
                    .resize(AppConst.HALF_CARD_WIDTH, AppConst.HALF_CARD_WIDTH/2)
                    .centerCrop()
                    .onlyScaleDown()
                    .into(holder.image1View);
        } else {
            Picasso.with(holder.image1View.getContext()).load((String) null).placeholder(R.drawable.placeholder_s).into(holder.image1View);
        }

        // Reset on every bind so that a recycled holder that was unclickable for an earlier item
        // does not stay unclickable.
        holder.clickable = true;

        final int sunit_id = sunitItem.getItem().getSunit_id();
        // Zero counts as no linked SUnit and goes to the type switch.
        if (sunit_id != 0) {
            SUnit sunit = SUnit.findSingleSUnit(realm, sunit_id, false);
            if (sunit != null) {
                holder.sunitView.setText(sunit.getAdaptiveTitle());
                holder.sunitView.setVisibility(View.VISIBLE);
            } else {
                // Clicks stay blocked until a later bind finds the SUnit locally; onDone only
                // calls refreshWithinList and does not change this holder. Every bind that misses
                // issues another online request.
                holder.clickable = false;
                holder.sunitView.setVisibility(View.INVISIBLE);
                SUnit.updateOrCreateSingleSUnitFromOnline(realm, sunit_id, new SUnit.SyncCallback() {
                    @Override
                    public void onDone() {
                        sunitItem.refreshWithinList();
                    }
                });
            }
            // INVISIBLE keeps these views' space in the layout, unlike GONE.
            holder.hostsView.setVisibility(View.INVISIBLE);
            holder.lengthView.setVisibility(View.INVISIBLE);
        } else {
            // There is no interaction case, so interaction items fall to default with an empty
            // length line. A null type throws NullPointerException from the String switch.
            switch (sunitItem.getItem().getType()) {
                case "post":
                    holder.lengthView.setText(sunitItem.getItem().getPrettyDate());
                    break;
                case "itemaudio":
                    holder.lengthView.setText(AppHelper.formatMinutes(sunitItem.getItem().getLength()));
                    break;
                default:
                    holder.lengthView.setText("");
                    break;
            }
            // Set after the switch for every type, which undoes the INVISIBLE state that a
            // recycled holder may carry from a linked item.
            holder.sunitView.setVisibility(View.INVISIBLE);
            holder.hostsView.setVisibility(View.VISIBLE);
            holder.lengthView.setVisibility(View.VISIBLE);
        }

        holder.rowView.setOnClickListener(new DebouncedClickListener() {
            @Override
            public void onClicked(View v) {
                // A null listener also ends in the toast, the same as an unclickable row.
                if (itemClickListener != null && holder.clickable) {
                    // The position argument is always 0 here.
                    itemClickListener.onItemClick(holder.item, 0);
                } else {
                    Toast.makeText(
                            AppHelper.getContext(),
                            R.string.toast_sunit_item_unclickable_info,
                            Toast.LENGTH_SHORT).show();
                }
            }
        });
    }

    public DualImageViewHolder inflateRow(ViewGroup parent) {
        View vi = LayoutInflater.from(parent.getContext()).inflate(R.layout.row_content_221, parent, false);
        return new DualImageViewHolder(vi);
    }

    static class DualImageViewHolder extends RecyclerView.ViewHolder {
        /**
         * The views are found once in the constructor, while item and clickable are rewritten on
         * each bind.
         */
        public final View rowView;
        public final TextView titleView;
        public final TextView hostsView;
        public final TextView lengthView;
        public final TextView sunitView;
        public final ImageView image0View;
        public final ImageView image1View;

        public SUnitItem item;
        public boolean clickable;

        public DualImageViewHolder(View rowView) {
            super(rowView);
            this.rowView = rowView;
            this.titleView = rowView.findViewById(R.id.title);
            this.hostsView = rowView.findViewById(R.id.hosts);
            this.lengthView = rowView.findViewById(R.id.length);
            this.sunitView = rowView.findViewById(R.id.sunit);
            this.image0View = rowView.findViewById(R.id.image0);
            this.image1View = rowView.findViewById(R.id.image1);
        }
    }
}
