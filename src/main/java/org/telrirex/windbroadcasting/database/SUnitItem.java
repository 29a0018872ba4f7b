/*
 * Realm join object linking one Item to one SUnit, with a per-link version, order and active flag,
 * plus static helpers that find, create and prune these links inside a Realm supplied by the
 * caller. Helpers that create links take ids from a shared static counter, so initializeAutoIncId
 * must run first, and every helper that writes needs the caller's transaction to be open. The
 * transient index field selects one slide of a "slide-normal" item; getDeepestItemLink and
 * getDeepestItemType resolve through it, while getDeepestObject does the same from a stored id and
 * an explicit index and also covers "slide-station" by indexing the stations. Links whose item is
 * of type "ad" or "refresh" are excluded from the content queries.
 */
package org.telrirex.windbroadcasting.database;

import io.realm.OrderedRealmCollectionSnapshot;
import io.realm.Realm;
import io.realm.RealmList;
import io.realm.RealmObject;
import io.realm.RealmResults;
import io.realm.Sort;
import io.realm.annotations.Ignore;
import io.realm.annotations.Index;
import io.realm.annotations.PrimaryKey;

import java.util.Date;
import java.util.concurrent.atomic.AtomicLong;

import org.telrirex.windbroadcasting.util.LogUtil;

/**
 * Links one Item to one SUnit, so that the same Item can have its own
 * order, version and active state in each SUnit.
 */
public class SUnitItem extends RealmObject
{
    private static final String TAG = "SUnitItem";

    @PrimaryKey
    private long    id;

    private SUnit  sunit;
    private Item    item;
    @Index
    private int     version;
    @Index
    private int     order;
    private boolean active;
    /**
     * Not stored in Realm; it is the current position within the item's slide list. It is read
     * only by getDeepestItemLink and getDeepestItemType and starts at 0 on a new instance.
     */
    @Ignore
    public int      index;

    /**
     * Null until initializeAutoIncId runs; nextId throws NullPointerException before that.
     */
    private static AtomicLong primaryKeyValue = null;

    public void setId(long id) { this.id = id; }
    public long getId() { return this.id; }

    public void setSunit(SUnit sunit) { this.sunit = sunit; }
    public SUnit getSunit() { return this.sunit; }

    public void setItem(Item item) { this.item = item; }
    public Item getItem() { return this.item; }

    public void setVersion(int version) { this.version = version; }
    public int getVersion() { return this.version; }

    public void setOrder(int order) { this.order = order; }
    public int getOrder() { return this.order; }

    public void setActive(boolean active) { this.active = active; }
    public boolean isActive() { return this.active; }

    /**
     * Setting the order to its own value still writes this object, so on a managed instance it
     * needs an open transaction.
     */
    public void refreshWithinList() { setOrder(getOrder()); }

    public String getDeepestItemLink()
    {
        String type = item.getType();
        String link = null;
        switch (type)
        {
            case "post":        //fallthrough
            case "itemaudio":   //fallthrough
            case "interaction":
                link = item.getAdaptiveLinkOnType();
                break;
            case "slide-normal":
                RealmList<Item> items = item.getSlide_items();
                // An index outside the slide list leaves the link null; for example, index 3 with
                // three slides gives null.
                if (this.index >= 0 && this.index < items.size())
                    link = items.get(this.index).getAdaptiveLinkOnType();
                break;
            // Station slides have no item link, so the result stays null.
            case "slide-station":
                break;
            default:
                break;
        }
        return link;
    }

    public String getDeepestItemType()
    {
        String type = item.getType();
        switch (type)
        {
            case "post":        //fallthrough
            case "itemaudio":   //fallthrough
            case "interaction":
                break;
            case "slide-normal":
                RealmList<Item> items = item.getSlide_items();
                if (this.index >= 0 && this.index < items.size())
                    type = items.get(this.index).getType();
                else
                    type = null;
                break;
            case "slide-station":
                // Station slides are reported under the single type "station" whatever the current
                // index is.
                type = "station";
                break;
            default:
                LogUtil.error(TAG, LogUtil.LogModule.LM_REALM, "Item type unsupported: " + type);
                type = null;
                break;
        }
        return type;
    }

    private static long nextId() { return primaryKeyValue.incrementAndGet(); }

    public static void initializeAutoIncId(Realm realm)
    {
        if (primaryKeyValue != null)
            return;

        RealmResults<SUnitItem> all = realm.where(SUnitItem.class).findAll();
        if (all.isEmpty())
        {
            // Unlike the log counter, nothing is persisted here, so ids restart at 1 once the
            // table is empty.
            primaryKeyValue = new AtomicLong(0);
        }
        else
        {
            primaryKeyValue = new AtomicLong(all.max("id").longValue());
        }
    }

    //@param order: order of an item within an active SUnit
    //@output: found SUnitItem instance
    public static SUnitItem findSingleSUnitItem(Realm realm, SUnit mUnit, int order)
    {
         // Only active links match; if several share the same order, the first one found is
         // returned.
         return realm.where(SUnitItem.class)
                .equalTo("sunit.sid", mUnit.getSid())
                .equalTo("active", true)
                .equalTo("order", order).findFirst();
    }

    /**
     * findSingleSUnitItem()
     * Find an SUnitItem for item which is supposed to be already in a SUnit.
     * @return SUnitItem instance which contains item, SID of which is {itemSid};
     *         null if not found
     */
    public static SUnitItem findSingleSUnitItem(Realm realm, int sid, int itemSid)
    {
        SUnitItem sui = null;
        // Goes through the Item: it finds the item by SUnit and item sid, then asks the item for
        // its link to that SUnit; the result is null when the item is missing.
        Item item = Item.findSingleItem(realm, sid, itemSid);
        if (item != null)
            sui = item.getSUnitItemBelongingTo(sid);
        return sui;
    }

    /**
     * findSingleSUnitItem()
     * Find a SUnitItem instance.
     * @note Primary key based.
     * @return SUnitItem if it can be found, otherwise null
     */
    public static SUnitItem findSingleSUnitItem(Realm realm, long id)
    {
        return realm.where(SUnitItem.class)
                .equalTo("id", id)
                .findFirst();
    }
    public static void deleteAllItemsFromSUnit(Realm realm, int sid)
    {
        // Removes only the links of that SUnit; the Items themselves remain.
        realm.where(SUnitItem.class)
                .equalTo("sunit.sid", sid)
                .findAll().deleteAllFromRealm();
    }

    /**
     * deleteItems
     * Remove all SUnitItem instances of the SUnit {sid} that hold the item
     * with SID {itemSid}.
     */

    private static void deleteItems(Realm realm, int sid, int itemSid)
    {
        realm.where(SUnitItem.class)
                .equalTo("sunit.sid", sid)
                .equalTo("item.sid", itemSid)
                .findAll()
                .deleteAllFromRealm();
    }

    /**
     * deleteItemsExpired
     * Remove all SUnitItem instances that are expired within the given SUnit.
     * @param lastWork items dated before this are removed.
     */
    public static void deleteItemsExpired(Realm realm, int sid, Date lastWork)
    {
        // The comparison is strict: an item dated exactly at lastWork is kept.
        realm.where(SUnitItem.class)
                .equalTo("sunit.sid", sid)
                .lessThan("item.date", lastWork)
                .findAll()
                .deleteAllFromRealm();
    }

    //Keeps the first {maxCount} inactive content items (newest version first, then by order)
    //and deletes the other inactive ones; active items stay.
    public static void deleteOverflownInactiveItems(Realm realm, int sid, int maxCount)
    {
        // Sorted newest version first, then by ascending order. Example: with maxCount 2 and
        // inactive links of versions 5, 5 and 4, the two version-5 links stay and the version-4
        // link is deleted.
        RealmResults<SUnitItem> suis
                = realm.where(SUnitItem.class)
                .equalTo("sunit.sid", sid)
                .equalTo("active", false)
                .not().in("item.type", new String[] {"ad", "refresh"})
                .findAllSorted("version", Sort.DESCENDING, "order", Sort.ASCENDING);

        // A snapshot is needed because live results drop deleted rows at once and would shift the
        // positions still to be deleted; the snapshot keeps index i pointing at the same element.
        OrderedRealmCollectionSnapshot<SUnitItem> snap = suis.createSnapshot();
        int total = snap.size();
        if (total > maxCount)
        {
            for (int i = maxCount; i < total; ++i)
                snap.deleteFromRealm(i);

            LogUtil.debug(TAG, "deleteOverflownInactiveItems: " + (total - maxCount));
        }
    }

    public static void setupSingleSUnitItemForRefresh(Realm realm, SUnit mUnit)
    {
        SUnitItem sui = realm.where(SUnitItem.class)
                .equalTo("sunit.sid", mUnit.getSid())
                .equalTo("item.type", "refresh")
                .findFirst();
        // At most one refresh link is created per SUnit. It is inactive and has order
        // Integer.MAX_VALUE, so it sorts after every other link by order.
        if (sui == null)
        {
            sui = new SUnitItem();
            sui.setId(nextId());
            sui.setSunit(mUnit);
            sui.setItem(Item.createRefreshItem(realm));
            sui.setOrder(Integer.MAX_VALUE);
            sui.setActive(false);
            realm.copyToRealmOrUpdate(sui);
        }
    }

    public static SUnitItem findSingleSUnitItemForAd(Realm realm, SUnit mUnit)
    {
        // Reuses an existing inactive ad link if there is one; otherwise it creates a new one with
        // order -1.
        SUnitItem sui = realm.where(SUnitItem.class)
                .equalTo("sunit.sid", mUnit.getSid())
                .equalTo("item.type", "ad")
                .equalTo("active", false)
                .findFirst();
        if (sui == null)
        {
            sui = new SUnitItem();
            sui.setId(nextId());
            sui.setSunit(mUnit);
            sui.setItem(Item.findAdItem(realm));
            sui.setOrder(-1);
            // The managed copy returned by copyToRealmOrUpdate is what the caller receives, so
            // later changes made through it are stored in Realm.
            sui = realm.copyToRealmOrUpdate(sui);
        }
        return sui;
    }

    /**
     * findSingleSUnitItem()
     * Find the SUnitItem of {mUnit} holding {item} (matched by md5);
     * create one if there is none and {createIfNone} is set.
     * @return found or created SUnitItem; null if none found and none created
     */
    public static SUnitItem findSingleSUnitItem(Realm realm, SUnit mUnit, Item item,
                                                boolean createIfNone)
    {
        // The match is on md5, so if an item's md5 changed, its old link is not found. With
        // createIfNone, the links to the same item sid are then deleted and replaced by a single
        // new link.
        SUnitItem sui = realm.where(SUnitItem.class)
                .equalTo("sunit.sid", mUnit.getSid())
                .equalTo("item.md5", item.getMd5())
                .findFirst();

        if (sui == null && createIfNone)
        {
            //Remove existing SUnitItem instances of this item in the SUnit first.
            deleteItems(realm, mUnit.getSid(), item.getSid());

            sui = new SUnitItem();
            sui.setId(nextId());
            sui.setSunit(mUnit);
            sui.setItem(item);
            // A new link starts inactive, because active defaults to false, and with order -1.
            sui.setOrder(-1);

            sui = realm.copyToRealmOrUpdate(sui);
        }
        return sui;
    }

    public static RealmObject getDeepestObject(Realm realm, long id, int curIndex)
    {
        RealmObject object = null;
        // Primary-key lookup; an unknown id returns null without logging.
        SUnitItem sui = SUnitItem.findSingleSUnitItem(realm, id);
        if (sui != null)
        {
            Item    item = sui.getItem();
            String  type = item.getType();

            switch (type)
            {
                case "post":        //fallthrough
                case "itemaudio":   //fall through
                case "interaction":
                    object = item;
                    break;
                case "slide-normal":
                    RealmList<Item> items = item.getSlide_items();
                    if (curIndex >= 0 && curIndex < items.size())
                        object = items.get(curIndex);
                    break;
                case "slide-station":
                    // Stations are indexed by their position among all stations sorted by order,
                    // not through the item.
                    RealmResults<Station> stations
                        = realm.where(Station.class).findAllSorted("order", Sort.ASCENDING);
                    if (curIndex >= 0 && curIndex < stations.size())
                        object = stations.get(curIndex);
                    break;
                default:
                    LogUtil.error(TAG, LogUtil.LogModule.LM_REALM, "Item type unsupported: " + type);
                    break;
            }
        }
        return object;
    }

    public static SUnitItem findLastActiveContentSUnitItem(Realm realm, SUnit mUnit)
    {
        RealmResults<SUnitItem> allContentSUIs
                = realm.where(SUnitItem.class)
                .equalTo("sunit.sid", mUnit.getSid())
                .equalTo("active", true)
                .not()
                .in("item.type", new String[] {"ad", "refresh"})
                .findAllSorted("order", Sort.ASCENDING);
        // Returns the active content link with the highest order.
        return allContentSUIs.last();
    }
}
