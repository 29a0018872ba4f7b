/*
 * Serves the pages of a ViewPager for one SUnitItem's slide row, showing either the Item's own
 * slide_items list or every Station in ascending "order", chosen once from the Item's type.
 * getElement hides that choice from the rest of the class, giving the title, image, count or sid
 * for a position. Realm change listeners set needsReset and notify the pager, which then calls
 * getItemPosition for each live page; the sid and position tags set in instantiateItem let it
 * keep, move or drop each page. finishUpdate then sends a station pager back to its first page,
 * and release removes the listeners.
 */
package org.telrirex.windbroadcasting.component;

import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.squareup.picasso.Picasso;

import io.realm.OrderedCollectionChangeSet;
import io.realm.OrderedRealmCollectionChangeListener;
import io.realm.Realm;
import io.realm.RealmList;
import io.realm.RealmResults;

import org.telrirex.android.SOH.R;
import org.telrirex.windbroadcasting.adapter.BaseRowAdapter.ItemClickListener;
import org.telrirex.windbroadcasting.database.Item;
import org.telrirex.windbroadcasting.database.SUnitItem;
import org.telrirex.windbroadcasting.database.Station;
import org.telrirex.windbroadcasting.util.AppConst;
import org.telrirex.windbroadcasting.util.BackgroundScheduler;

public class SlidePagerAdapter extends PagerAdapter {

    /**
     * Picks which field getElement returns; ITEM_ELEMENT_COUNT ignores the position.
     */
    private enum ElementKey {
        ITEM_ELEMENT_TITLE,
        ITEM_ELEMENT_IMAGE,
        ITEM_ELEMENT_COUNT,
        ITEM_ELEMENT_SID
    }

    private Realm realm;
    private SUnitItem sUnitItem;
    private ItemClickListener clickListener;
    private RealmList<Item> items;
    private RealmResults<Station> stations;
    private String slideType;
    /**
     * Set by either change listener and cleared only by the delayed task in finishUpdate; only
     * station pagers act on it.
     */
    private boolean needsReset;

    public SlidePagerAdapter(Realm realm, SUnitItem sUnitItem, ItemClickListener clickListener) {
        this.realm = realm;
        this.sUnitItem = sUnitItem;

        // slideType is read once here; getElement, getItemPosition and finishUpdate switch on it
        // on every call, and at most one of items and stations is set from it.
        slideType = this.sUnitItem.getItem().getType();
        switch (slideType) {
            case "slide-normal":
                items = this.sUnitItem.getItem().getSlide_items();
                items.addChangeListener(new OrderedRealmCollectionChangeListener() {
                    @Override
                    public void onChange(Object o, OrderedCollectionChangeSet orderedCollectionChangeSet) {
                        onSlidesChanged((RealmList) o, orderedCollectionChangeSet);
                    }
                    void onSlidesChanged(RealmList<Item> items, OrderedCollectionChangeSet changeSet) {
                        // The change set is ignored: any change, even to one slide's field, goes
                        // through notifyDataSetChanged and then getItemPosition for every live
                        // page.
                        needsReset = true;
                        notifyDataSetChanged();
                    }
                });
                break;
            case "slide-station":
                // Station pages are not tied to this SUnitItem: every Station in the Realm is
                // shown, sorted by "order".
                stations = realm.where(Station.class).findAllSorted("order");
                stations.addChangeListener(new OrderedRealmCollectionChangeListener() {
                    @Override
                    public void onChange(Object o, OrderedCollectionChangeSet orderedCollectionChangeSet) {
                        onStationsChanged((RealmResults) o, orderedCollectionChangeSet);
                    }
                    void onStationsChanged(RealmResults<Station> stations, OrderedCollectionChangeSet changeSet) {
                        needsReset = true;
                        notifyDataSetChanged();
                    }
                });
                break;
        }
        this.clickListener = clickListener;
    }

    /**
     * Removes the change listeners the constructor added, for a recycled row.
     */
    public void release() {
        // Only the list that matches slideType was set, so the null checks skip the other.
        if (items != null) items.removeAllChangeListeners();
        if (stations != null) stations.removeAllChangeListeners();
    }

    private Object getElement(ElementKey key, int position) {
        Object element = null;
        switch (slideType) {
            case "slide-normal":
                switch (key) {
                    case ITEM_ELEMENT_TITLE: element = items.get(position).getTitle(); break;
                    case ITEM_ELEMENT_IMAGE: element = items.get(position).getImg0(); break;
                    case ITEM_ELEMENT_COUNT: element = items.size(); break;
                    case ITEM_ELEMENT_SID  : element = items.get(position).getSid(); break;
                }
                break;
            case "slide-station":
                switch (key) {
                    case ITEM_ELEMENT_TITLE: element = stations.get(position).getTitle(); break;
                    case ITEM_ELEMENT_IMAGE: element = stations.get(position).getImg0(); break;
                    case ITEM_ELEMENT_COUNT: element = stations.size(); break;
                    case ITEM_ELEMENT_SID  : element = stations.get(position).getSid(); break;
                }
                break;
        }
        return element;
    }

    private void loadImage(final ImageView imageView, int position) {
        String imageUrl = (String) getElement(ElementKey.ITEM_ELEMENT_IMAGE, position);
        // Only http and https URLs are loaded; a null or any other value leaves the inflated
        // ImageView as it is, without the placeholder. Picasso resizes to the full card width by
        // half of it, centre-cropped, and onlyScaleDown keeps smaller images from being enlarged.
        if (imageUrl != null && (imageUrl.startsWith("http://") || imageUrl.startsWith("https://")))
        Picasso.with(imageView.getContext())
                .load(imageUrl)
                .placeholder(R.drawable.placeholder_s)
                .resize(AppConst.FULL_CARD_WIDTH, AppConst.FULL_CARD_WIDTH / 2)
                .centerCrop()
                .onlyScaleDown()
                .into(imageView);
    }

    @Override
    public int getCount() {
        // getElement returns the size boxed as an Integer, which the cast unboxes; position 0 is
        // ignored for this key.
        return (int) getElement(ElementKey.ITEM_ELEMENT_COUNT, 0);
    }

    @Override
    public int getItemPosition(Object object) {
        // Returns POSITION_UNCHANGED, POSITION_NONE or the page's new index; both constants are
        // negative, which is why only a real index is written back to the tag below.
        int position = POSITION_UNCHANGED;
        Integer oldSid = (Integer) ((View) object).getTag(R.id.tag_sid);
        Integer oldPosition = (Integer) ((View) object).getTag(R.id.tag_position);
        switch (slideType) {
            case "slide-normal":
                // Pages are matched by sid, not by position: a page with old position 2 whose sid
                // is now at index 0 returns 0, one still at index 2 returns POSITION_UNCHANGED,
                // and one whose sid is gone returns POSITION_NONE so the pager destroys it.
                Item item = items.where().equalTo("sid", oldSid).findFirst();
                if (item != null) {
                    position = items.indexOf(item);
                    position = (position == oldPosition) ? POSITION_UNCHANGED : position;
                } else {
                    position = POSITION_NONE;
                }
                break;
            case "slide-station":
                Station station = stations.where().equalTo("sid", oldSid).findFirst();
                if (station != null) {
                    int newPosition = stations.indexOf(station);
                    position = (newPosition == oldPosition) ? POSITION_UNCHANGED : newPosition;
                } else {
                    position = POSITION_NONE;
                }
                break;
            default:
                position = POSITION_NONE;
                break;
        }
        // A moved page keeps its new index, which its click reports.
        if (position >= 0) ((View) object).setTag(R.id.tag_position, position);
        return position;
    }

    @Override
    public CharSequence getPageTitle(int position) {
        return (String) getElement(ElementKey.ITEM_ELEMENT_TITLE, position);
    }

    @Override
    public Object instantiateItem(final ViewGroup container, final int position) {
        // The view is inflated without attaching and then added at index 0; the view itself is
        // returned as the page key, which isViewFromObject compares with equals and destroyItem
        // removes.
        View view = LayoutInflater.from(container.getContext()).inflate(R.layout.slide_image, container, false);
        ImageView imageView = view.findViewById(R.id.image0);
        container.addView(view, 0);

        loadImage(imageView, position);
        view.setOnClickListener(new DebouncedClickListener() {
            @Override
            public void onClicked(View view) {
                // Passes the row's SUnitItem with the slide's current index, not the slide's own
                // Item or Station.
                clickListener.onItemClick(sUnitItem, (Integer) view.getTag(R.id.tag_position));
            }
        });
        // These tags must be set on every page, because getItemPosition reads them after a data
        // change to match old pages to new indexes, and moves tag_position along.
        view.setTag(R.id.tag_sid, getElement(ElementKey.ITEM_ELEMENT_SID, position));
        view.setTag(R.id.tag_position, position);

        return view;
    }

    @Override
    public void destroyItem(ViewGroup container, int position, Object object) {
        // object is the view returned by instantiateItem, so it can be removed from the container
        // directly.
        container.removeView((View) object);
    }

    @Override
    public boolean isViewFromObject(View view, Object object) {
        return view.equals(object);
    }

    @Override
    public void finishUpdate(final ViewGroup container) {
        super.finishUpdate(container);

        // after a station list update, jump back to the first page
        if (needsReset && TextUtils.equals(slideType, "slide-station")) {
            // The jump runs after a delay of 1000 under a named key, and needsReset stays true
            // until it runs, so any finishUpdate before then calls runOnMain again with the same
            // key.
            BackgroundScheduler.runOnMain("viewpager_reset_after_db_update", 1000, 0, new Runnable() {
                @Override
                public void run() {
                    ((ViewPager) container).setCurrentItem(0);
                    // The flag is cleared only after the jump, so a slide-normal pager, which
                    // never reaches this task, keeps it set with no effect.
                    needsReset = false;
                }
            });
        }
    }
}
