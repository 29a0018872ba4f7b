/*
 * Binds an SUnitItem to a row with a single short image from img0 and the usual title, hosts,
 * length and SUnit lines. Picasso loads only http or https URLs and otherwise shows the
 * placeholder. A nonzero sunit_id either shows the stored SUnit's title or blocks clicks and
 * fetches the SUnit online. Unlinked items show a type-dependent length line. Each bind sets a new
 * click listener that forwards the item or shows a toast.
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

public class NarrowImageRowAdapter extends BaseRowAdapter {
    public NarrowImageRowAdapter(Realm realm, ItemClickListener itemClickListener) {
        super(realm, itemClickListener);
    }

    @Override
    public RecyclerView.ViewHolder createViewHolder(ViewGroup parent) {
        return inflateRow(parent);
    }

    @Override
    public void bindViewHolder(RecyclerView.ViewHolder holder, Object object) {
        // The cast requires a holder created by this adapter; any other holder type throws
        // ClassCastException.
        bindNarrowImageRow((NarrowImageViewHolder) holder, object);
    }

    public void bindNarrowImageRow(final NarrowImageViewHolder holder, final Object object) {
        final SUnitItem sunitItem = (SUnitItem) object;
        // The click listener reads holder.item at click time, so this assignment must happen on
        // every bind.
        holder.item = sunitItem;
        holder.titleView.setText(sunitItem.getItem().getAdaptiveTitle());
        holder.hostsView.setText(sunitItem.getItem().getAdaptiveHosts());

        final String img0 = sunitItem.getItem().getImg0();
        // Only http and https URLs are loaded; null or any other value shows the placeholder
        // and cancels a load still pending for a recycled holder.
        if (null != img0 && (img0.startsWith("http://") || img0.startsWith("https://"))) {
            // FULL_CARD_WIDTH*3/10 is integer arithmetic, so the height is truncated before
            // Math.round sees it; for example, 720 gives 216 and 725 gives 2175/10 = 217.
            // centerCrop fills that box, and onlyScaleDown avoids enlarging a smaller source.
            Picasso.with(holder.image0View.getContext())
                    .load(img0)
                    .placeholder(R.drawable.placeholder_s)
                    .resize(AppConst.FULL_CARD_WIDTH, Math.round(AppConst.FULL_CARD_WIDTH*3/10))
                    .centerCrop()
                    .onlyScaleDown()
                    .into(holder.image0View);
        } else {
            // The (String) cast selects Picasso's String overload of load, because a bare null
            // would be ambiguous.
            Picasso.with(holder.image0View.getContext()).load((String) null).placeholder(R.drawable.placeholder_s).into(holder.image0View);
        }

        // Reset on each bind because holders are recycled; otherwise an earlier unclickable state
        // would persist.
        holder.clickable = true;

        final int sunit_id = sunitItem.getItem().getSunit_id();
        // Zero is handled as no linked SUnit.
        if (sunit_id != 0) {
            SUnit sunit = SUnit.findSingleSUnit(realm, sunit_id, false);
            if (sunit != null) {
                holder.sunitView.setText(sunit.getAdaptiveTitle());
                holder.sunitView.setVisibility(View.VISIBLE);
            } else {
                // The row stays blocked until a later bind finds the SUnit locally, because onDone
                // only calls refreshWithinList. Each bind that misses starts another online
                // request.
                holder.clickable = false;
                holder.sunitView.setVisibility(View.INVISIBLE);
                SUnit.updateOrCreateSingleSUnitFromOnline(realm, sunit_id, new SUnit.SyncCallback() {
                    @Override
                    public void onDone() {
                        sunitItem.refreshWithinList();
                    }
                });
            }
            holder.lengthView.setVisibility(View.INVISIBLE);
            holder.hostsView.setVisibility(View.INVISIBLE);
        } else {
            // Interaction items have no case and fall to default with empty text. A null type
            // throws NullPointerException from the String switch.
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
            // Set after the switch for every unlinked type, which undoes the INVISIBLE state left
            // on a recycled holder by a linked item.
            holder.sunitView.setVisibility(View.INVISIBLE);
            holder.lengthView.setVisibility(View.VISIBLE);
            holder.hostsView.setVisibility(View.VISIBLE);
        }

        holder.rowView.setOnClickListener(new DebouncedClickListener() {
            @Override
            public void onClicked(View v) {
                // A null listener also leads to the toast, just like an unclickable row.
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

    public NarrowImageViewHolder inflateRow(ViewGroup parent) {
        View vi = LayoutInflater.from(parent.getContext()).inflate(R.layout.row_content_131, parent, false);
        return new NarrowImageViewHolder(vi);
    }

    /**
     * Views are looked up once in the constructor, while item and clickable are rewritten on every
     * bind.
     */
    static class NarrowImageViewHolder extends RecyclerView.ViewHolder {
        public final View rowView;
        public final TextView titleView;
        public final TextView hostsView;
        public final TextView lengthView;
        public final TextView sunitView;
        public final ImageView image0View;

        public SUnitItem item;
        public boolean clickable;

        public NarrowImageViewHolder(View rowView) {
            super(rowView);
            this.rowView = rowView;
            this.titleView = rowView.findViewById(R.id.title);
            this.hostsView = rowView.findViewById(R.id.hosts);
            this.lengthView = rowView.findViewById(R.id.length);
            this.sunitView = rowView.findViewById(R.id.sunit);
            this.image0View = rowView.findViewById(R.id.image0);
        }
    }
}
