/*
 * Fills list rows for one content entry with a title, a hosts line and three thumbnails cropped to
 * a 4:3 box, using the row_content_343 layout. inflateHolder caches the child views in
 * ContentItemWideViewHolder, and bindItem casts each item to SUnitItem and fills them. For an
 * entry linked to a series, it shows the Realm copy's title or, if none is stored, fetches the
 * series online and blocks clicks with a toast until a later bind finds it. Standalone entries
 * show hosts and a length or date line instead.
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
 * Holders come only from inflateHolder, and bindViewHolder casts to ContentItemWideViewHolder; a
 * foreign holder type throws ClassCastException.
 */
public class ContentItemWideAdapter extends BaseRowAdapter {

    public ContentItemWideAdapter(Realm realm, ItemClickListener itemClickListener) {
        super(realm, itemClickListener);
    }

    @Override
    public RecyclerView.ViewHolder createViewHolder(ViewGroup parent) {
        return inflateHolder(parent);
    }

    @Override
    public void bindViewHolder(RecyclerView.ViewHolder viewHolder, Object item) {
        bindItem((ContentItemWideViewHolder) viewHolder, item);
    }

    /**
     * The item must be an SUnitItem with a non-null getItem(). Each bind rewrites the text,
     * images, visibility, ready flag and click listener, because the holder may still carry
     * another row's state.
     */
    public void bindItem(final ContentItemWideViewHolder holder, Object item) {
        final SUnitItem sunitItem = (SUnitItem) item;
        // Read back by the click handler when tapped, so the handler sees the latest bound entry.
        holder.item = sunitItem;

        holder.titleView.setText(sunitItem.getItem().getAdaptiveTitle());
        holder.hostsView.setText(sunitItem.getItem().getAdaptiveHosts());
        String img0 = sunitItem.getItem().getImg0();
        // The height is THIRD_CARD_WIDTH * 3 / 4 in int arithmetic with the multiply first: 200
        // gives 150, and 201 gives 603 / 4 = 150. Only http or https URLs are loaded. Other values,
        // including null, show the placeholder and cancel a load still pending for this slot.
        if (img0 != null && (img0.startsWith("http://") || img0.startsWith("https://"))) {
            // 缩略图
            Picasso.with(holder.image0View.getContext())
                    .load(img0)
                    .placeholder(R.drawable.placeholder_s)
                    .resize(AppConst.THIRD_CARD_WIDTH, AppConst.THIRD_CARD_WIDTH * 3 / 4)
                    .centerCrop()
                    .onlyScaleDown()
                    .into(holder.image0View);
        } else {
            Picasso.with(holder.image0View.getContext()).load((String) null).placeholder(R.drawable.placeholder_s).into(holder.image0View);
        }
        // This slot is decided independently of the other two, and so is the third below.
        String img1 = sunitItem.getItem().getImg1();
        if (img1 != null && (img1.startsWith("http://") || img1.startsWith("https://"))) {
            // 缩略图
            Picasso.with(holder.image1View.getContext())
                    .load(img1)
                    .placeholder(R.drawable.placeholder_s)
                    .resize(AppConst.THIRD_CARD_WIDTH, AppConst.THIRD_CARD_WIDTH * 3 / 4)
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
                    .resize(AppConst.THIRD_CARD_WIDTH, AppConst.THIRD_CARD_WIDTH * 3 / 4)
                    .centerCrop()
                    .onlyScaleDown()
                    .into(holder.image2View);
        } else {
            Picasso.with(holder.image2View.getContext()).load((String) null).placeholder(R.drawable.placeholder_s).into(holder.image2View);
        }
        // Reset to ready on every bind. Only a local miss on a non-zero series id turns it off.
        holder.unitReady = true;
        int sunit_id = sunitItem.getItem().getSunit_id();
        // An id of 0 picks the standalone branch. Every other value, including a negative one, is
        // looked up as a series.
        if (sunit_id != 0) {
            // 系列序列
            SUnit sunit = SUnit.findSingleSUnit(realm, sunit_id, false);
            // Non-null means findSingleSUnit found the series in the local Realm, so its title can
            // be shown at once.
            if (sunit != null) {
                holder.sunitView.setText(sunit.getAdaptiveTitle());
                holder.sunitView.setVisibility(View.VISIBLE);
            } else {
                // Blocks onItemClick for this bind. The toast appears instead until the series is
                // stored and the row is bound again.
                holder.unitReady = false;
                holder.sunitView.setVisibility(View.INVISIBLE);
                // 尝试加载系列
                SUnit.updateOrCreateSingleSUnitFromOnline(realm, sunit_id, new SUnit.SyncCallback() {
                    @Override
                    public void onDone() {
                        // Refreshes through the captured entry rather than the holder, which may
                        // already show a different row when the fetch finishes.
                        sunitItem.refreshWithinList();
                    }
                });
            }
            // INVISIBLE hides these views but keeps their space in the layout, unlike GONE.
            holder.hostsView.setVisibility(View.INVISIBLE);
            holder.lengthView.setVisibility(View.INVISIBLE);
        } else {
            // 标题、姓名、长度
            switch (sunitItem.getItem().getType()) {
                // Switching on a String throws NullPointerException for null, so getType() must
                // return a value. "itemaudio" formats its length through AppHelper.formatMinutes,
                // "post" uses its pretty date, and unknown types get an empty string so no stale
                // text survives recycling.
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
        // The new listener replaces the one from any earlier bind. It reads holder.item and
        // holder.unitReady when tapped.
        holder.itemView.setOnClickListener(new DebouncedClickListener() {
            @Override
            public void onClicked(View v) {
                // A missing listener also leads to the toast, as does a series not yet stored.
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
     * Inflated with attachToRoot false, so the parent supplies layout params while RecyclerView
     * does the attaching.
     */
    public ContentItemWideViewHolder inflateHolder(ViewGroup parent) {
        // 从 layout xml 中创建 View
        View view = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.row_content_343, parent, false);
        // 返回 ViewHolder
        return new ContentItemWideViewHolder(view);
    }

    /**
     * Caches the row's child views once per inflation. bindItem writes item and unitReady, and the
     * click handler reads them.
     */
    static class ContentItemWideViewHolder extends RecyclerView.ViewHolder {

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

        public ContentItemWideViewHolder(View itemView) {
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
