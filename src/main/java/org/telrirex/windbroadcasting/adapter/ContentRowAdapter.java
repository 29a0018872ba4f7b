/*
 * Binds an SUnitItem to a text-only row whose title and hosts come from the item. With a nonzero
 * sunit_id, the row shows that SUnit's title from the Realm. If that SUnit is not stored locally,
 * the row hides the title, blocks clicks and requests the SUnit online. Otherwise the item's type
 * chooses what the length line shows. Every bind installs a new click listener that forwards the
 * item to ItemClickListener or shows a toast.
 */
package org.telrirex.windbroadcasting.adapter;

import android.support.v7.widget.RecyclerView;
import android.text.format.DateFormat;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;
import android.widget.Toast;

import io.realm.Realm;

import java.util.Date;

import org.telrirex.android.SOH.R;
import org.telrirex.windbroadcasting.component.DebouncedClickListener;
import org.telrirex.windbroadcasting.database.SUnit;
import org.telrirex.windbroadcasting.database.SUnitItem;
import org.telrirex.windbroadcasting.util.AppHelper;

public class ContentRowAdapter extends BaseRowAdapter {
    public ContentRowAdapter(Realm realm, ItemClickListener itemClickListener) {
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
        bindContentRow((ContentViewHolder) holder, object);
    }

    public void bindContentRow(final ContentViewHolder holder, final Object object) {
        final SUnitItem sunitItem = (SUnitItem) object;
        // Stored on the holder because the click listener reads holder.item and holder.clickable
        // at click time, so it sees the latest bind.
        holder.item = sunitItem;
        holder.titleView.setText(sunitItem.getItem().getAdaptiveTitle());
        holder.hostsView.setText(sunitItem.getItem().getAdaptiveHosts());

        // Reset on every bind because holders are recycled; otherwise a holder left unclickable by
        // an earlier missing SUnit would stay that way.
        holder.clickable = true;

        final int sunit_id = sunitItem.getItem().getSunit_id();
        // An id of 0 counts as no linked SUnit and goes to the type switch below.
        if (sunit_id != 0) {
            SUnit sunit = SUnit.findSingleSUnit(realm, sunit_id, false);
            if (sunit != null) {
                holder.sunitView.setText(sunit.getAdaptiveTitle());
                holder.sunitView.setVisibility(View.VISIBLE);
            } else {
                // The row stays unclickable until a later bind finds the SUnit locally, because
                // onDone does not touch this holder. Each bind that misses starts another request,
                // so a row scrolled away and back before the reply asks twice.
                holder.clickable = false;
                holder.sunitView.setVisibility(View.INVISIBLE);
                SUnit.updateOrCreateSingleSUnitFromOnline(realm, sunit_id, new SUnit.SyncCallback() {
                    @Override
                    public void onDone() {
                        sunitItem.refreshWithinList();
                    }
                });
            }
            // INVISIBLE rather than GONE keeps these views' space in the layout.
            holder.lengthView.setVisibility(View.INVISIBLE);
            holder.hostsView.setVisibility(View.INVISIBLE);
        } else {
            holder.sunitView.setVisibility(View.INVISIBLE);
            holder.lengthView.setVisibility(View.VISIBLE);
            // A null type throws NullPointerException from the String switch, and unlisted types
            // fall to default.
            switch (sunitItem.getItem().getType()) {
                case "interaction":
                    Date deadlineDate = sunitItem.getItem().getDate();
                    java.text.DateFormat localeDateFormat = DateFormat
                            .getDateFormat(AppHelper.getContext());
                    java.text.DateFormat localeTimeFormat = DateFormat
                            .getTimeFormat(AppHelper.getContext());
                    String deadlineDateStr = localeDateFormat.format(deadlineDate);
                    String deadlineTimeStr = localeTimeFormat.format(deadlineDate);
                    // The text is the locale date and the locale time joined by a space, followed
                    // by a fixed suffix.
                    holder.lengthView.setText(deadlineDateStr + " " + deadlineTimeStr + " \u622a\u6b62");
                    holder.hostsView.setVisibility(View.INVISIBLE);
                    break;
                case "itemaudio":
                    holder.hostsView.setVisibility(View.VISIBLE);
                    // Among rows without an SUnit, only audio items keep the hosts line visible in
                    // this adapter.
                    holder.lengthView.setText(AppHelper.formatMinutes(sunitItem.getItem().getLength()));
                    break;
                case "post":
                    holder.hostsView.setVisibility(View.INVISIBLE);
                    holder.lengthView.setText(sunitItem.getItem().getPrettyDate());
                    break;
                default:
                    holder.lengthView.setText("");
                    holder.lengthView.setVisibility(View.INVISIBLE);
                    holder.hostsView.setVisibility(View.INVISIBLE);
                    break;
            }
        }

        holder.rowView.setOnClickListener(new DebouncedClickListener() {
            @Override
            public void onClicked(View v) {
                // A null listener also takes the toast path, the same as an unclickable row.
                if (itemClickListener != null && holder.clickable) {
                    // The position argument is always 0 here, not the row's adapter position.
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

    public ContentViewHolder inflateRow(ViewGroup parent) {
        View vi = LayoutInflater.from(parent.getContext()).inflate(R.layout.row_content_001, parent, false);
        return new ContentViewHolder(vi);
    }

    static class ContentViewHolder extends RecyclerView.ViewHolder {
        /**
         * Views are looked up once per holder, while item and clickable change on every bind.
         */
        public final View rowView;
        public final TextView titleView;
        public final TextView hostsView;
        public final TextView lengthView;
        public final TextView sunitView;

        public SUnitItem item;
        public boolean clickable;

        public ContentViewHolder(View rowView) {
            super(rowView);
            this.rowView = rowView;
            this.titleView = rowView.findViewById(R.id.title);
            this.hostsView = rowView.findViewById(R.id.hosts);
            this.lengthView = rowView.findViewById(R.id.length);
            this.sunitView = rowView.findViewById(R.id.sunit);
        }
    }
}
