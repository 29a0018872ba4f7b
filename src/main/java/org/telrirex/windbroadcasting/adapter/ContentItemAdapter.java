/*
 * Fills list rows that show one content entry with a title, a hosts line and three square
 * thumbnails. inflateHolder builds the row and caches its child views in ContentItemViewHolder,
 * and bindItem fills that holder from an SUnitItem. An entry that belongs to a series shows the
 * series title in place of hosts and length. If that series is not yet in the local Realm,
 * bindItem asks for it online and marks the row not ready, so taps show a toast instead of
 * reaching the listener. The holder's item and unitReady fields carry state from binding to the
 * click handler.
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

/**
 * bindViewHolder casts to ContentItemViewHolder, so this adapter must only receive holders that
 * its own createViewHolder made; any other holder type throws ClassCastException.
 */
public class ContentItemAdapter extends BaseRowAdapter {

    public ContentItemAdapter(Realm realm, ItemClickListener itemClickListener) {
        super(realm, itemClickListener);
    }

    @Override
    public RecyclerView.ViewHolder createViewHolder(ViewGroup parent) {
        return inflateHolder(parent);
    }

    @Override
    public void bindViewHolder(RecyclerView.ViewHolder viewHolder, Object item) {
        bindItem((ContentItemViewHolder) viewHolder, item);
    }

    /**
     * Expects an SUnitItem whose getItem() is not null. RecyclerView reuses holders, so each view
     * that ends up visible gets fresh content here, and the views that are not used are hidden
     * rather than left with an old row's values.
     */
    public void bindItem(final ContentItemViewHolder holder, Object item) {
        final SUnitItem sunitItem = (SUnitItem) item;
        // The click handler reads this field at tap time, so it always passes the entry bound
        // last.
        holder.item = sunitItem;

        holder.titleView.setText(sunitItem.getItem().getAdaptiveTitle());
        holder.hostsView.setText(sunitItem.getItem().getAdaptiveHosts());
        String img0 = sunitItem.getItem().getImg0();
        // Only absolute http or https URLs are loaded. A null, empty or relative value skips the
        // load for this slot and shows the placeholder, cancelling a load still pending for a
        // recycled holder. Each slot requests a square thumbnail with THIRD_CARD_WIDTH on both
        // sides.
        if (img0 != null && (img0.startsWith("http://") || img0.startsWith("https://"))) {
            // 缩略图
            Picasso.with(holder.image0View.getContext())
                    .load(img0)
                    .placeholder(R.drawable.placeholder_s)
                    .resize(AppConst.THIRD_CARD_WIDTH, AppConst.THIRD_CARD_WIDTH)
                    .centerCrop()
                    .onlyScaleDown()
                    .into(holder.image0View);
        } else {
            Picasso.with(holder.image0View.getContext()).load((String) null).placeholder(R.drawable.placeholder_s).into(holder.image0View);
        }
        // Each slot is checked on its own, so one missing or relative URL only affects its own
        // image.
        String img1 = sunitItem.getItem().getImg1();
        if (img1 != null && (img1.startsWith("http://") || img1.startsWith("https://"))) {
            // 缩略图
            Picasso.with(holder.image1View.getContext())
                    .load(img1)
                    .placeholder(R.drawable.placeholder_s)
                    .resize(AppConst.THIRD_CARD_WIDTH, AppConst.THIRD_CARD_WIDTH)
                    .centerCrop()
                    .onlyScaleDown()
                    .into(holder.image1View);
        } else {
            Picasso.with(holder.image1View.getContext()).load((String) null).placeholder(R.drawable.placeholder_s).into(holder.image1View);
        }
        String img2 = sunitItem.getItem().getImg2();
        if (img2 != null && (img2.startsWith("http://") || img2.startsWith("https://"))) {
            // 缩略图
            Picasso.with(holder.image2View.getContext())
                    .load(img2)
                    .placeholder(R.drawable.placeholder_s)
                    .resize(AppConst.THIRD_CARD_WIDTH, AppConst.THIRD_CARD_WIDTH)
                    .centerCrop()
                    .onlyScaleDown()
                    .into(holder.image2View);
        } else {
            Picasso.with(holder.image2View.getContext()).load((String) null).placeholder(R.drawable.placeholder_s).into(holder.image2View);
        }
        // Starts as true on every bind and is cleared only when the series lookup misses. A series
        // id of 0 leaves it true.
        holder.unitReady = true;
        int sunit_id = sunitItem.getItem().getSunit_id();
        // Zero takes the standalone layout in the else branch. Any other value, negatives
        // included, goes through the series lookup.
        if (sunit_id != 0) {
            // 系列序列
            SUnit sunit = SUnit.findSingleSUnit(realm, sunit_id, false);
            // findSingleSUnit reads the local Realm. A null result means the series is not stored
            // yet, which starts the online fetch below.
            if (sunit != null) {
                holder.sunitView.setText(sunit.getAdaptiveTitle());
                holder.sunitView.setVisibility(View.VISIBLE);
            } else {
                // Until some later bind finds the series locally, taps on this row only show the
                // toast.
                holder.unitReady = false;
                holder.sunitView.setVisibility(View.INVISIBLE);
                // 尝试加载系列
                SUnit.updateOrCreateSingleSUnitFromOnline(realm, sunit_id, new SUnit.SyncCallback() {
                    @Override
                    public void onDone() {
                        // The callback uses the captured sunitItem, not the holder, so it
                        // refreshes the right entry even if this holder has been rebound to
                        // another row before the fetch ends.
                        sunitItem.refreshWithinList();
                    }
                });
            }
            // INVISIBLE keeps the space of the hosts and length views in the layout. GONE would
            // remove that space.
            holder.hostsView.setVisibility(View.INVISIBLE);
            holder.lengthView.setVisibility(View.INVISIBLE);
        } else {
            // 标题、姓名、长度
            switch (sunitItem.getItem().getType()) {
                // A switch on a null String throws NullPointerException, so the type must be set.
                // A "post" shows its pretty date and an "itemaudio" shows its length through
                // formatMinutes. Any other type clears the text so a recycled row does not keep an
                // old value.
                case "post": {
                    holder.lengthView.setText(sunitItem.getItem().getPrettyDate());
                    break;
                }
                case "itemaudio": {
                    holder.lengthView.setText(AppHelper.formatMinutes(sunitItem.getItem().getLength()));
                    break;
                }
                default:
                    holder.lengthView.setText("");
                    break;
            }
            holder.sunitView.setVisibility(View.INVISIBLE);
            holder.hostsView.setVisibility(View.VISIBLE);
            holder.lengthView.setVisibility(View.VISIBLE);
        }
        // Each bind replaces the listener. It checks holder.unitReady when tapped, not when bound.
        holder.itemView.setOnClickListener(new DebouncedClickListener() {
            @Override
            public void onClicked(View v) {
                // A null listener also falls through to the toast.
                if (itemClickListener != null && holder.unitReady) {
                    itemClickListener.onItemClick(holder.item, 0);
                } else {
                    Toast.makeText(AppHelper.getContext(),
                            R.string.toast_sunit_item_unclickable_info, Toast.LENGTH_SHORT).show();
                }
            }
        });
    }

    /**
     * With attachToRoot false, the parent's layout params still apply, while RecyclerView attaches
     * the view itself.
     */
    public ContentItemViewHolder inflateHolder(ViewGroup parent) {
        // 从 layout xml 中创建 View
        View view = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.row_content_311, parent, false);
        // 返回 ViewHolder
        return new ContentItemViewHolder(view);
    }

    /**
     * Looks up the child views once per inflation. item and unitReady are written by bindItem and
     * read by the click handler.
     */
    static class ContentItemViewHolder extends RecyclerView.ViewHolder {

        public final View itemView;
        public final TextView titleView;
        public final TextView hostsView;
        public final TextView lengthView;
        public final TextView sunitView;
        public final ImageView image0View;
        public final ImageView image1View;
        public final ImageView image2View;
        public SUnitItem item;
        public boolean unitReady;

        public ContentItemViewHolder(View itemView) {
            super(itemView);

            this.itemView = itemView;
            titleView = itemView.findViewById(R.id.title);
            hostsView = itemView.findViewById(R.id.hosts);
            lengthView = itemView.findViewById(R.id.length);
            sunitView = itemView.findViewById(R.id.sunit);
            image0View = itemView.findViewById(R.id.image0);
            image1View = itemView.findViewById(R.id.image1);
            image2View = itemView.findViewById(R.id.image2);
        }
    }
}
