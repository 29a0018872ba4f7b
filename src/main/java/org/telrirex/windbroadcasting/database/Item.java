/*
 * Stores feed entries as Realm objects and builds them from server JSON. An entry is looked up by
 * its "hash" and, if asked, created and filled; a "slide" entry resolves its children the same
 * way. The two @LinkingObjects results say which SUnitItem rows, or which slides, hold an entry.
 * Lookups walk these links to find the owning SUnits, and a periodic background job deletes
 * entries that have neither kind of link. Two placeholder entries are marked by negative sids: the
 * refresh row (-1) and the lazily created ad row (-2). The adaptive getters and getPrettyDate turn
 * stored fields into display values.
 */
package org.telrirex.windbroadcasting.database;

import android.text.format.DateFormat;

import io.realm.Realm;
import io.realm.RealmList;
import io.realm.RealmObject;
import io.realm.RealmResults;
import io.realm.annotations.Index;
import io.realm.annotations.LinkingObjects;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.telrirex.windbroadcasting.util.AppHelper;
import org.telrirex.windbroadcasting.util.BackgroundScheduler;
import org.telrirex.windbroadcasting.util.LogUtil;

public class Item extends RealmObject {

    /**
     * Holds the server's "hash" for the entry; findSingleItem(JSONObject) looks entries up by it,
     * so the same hash never produces a second row.
     */
    @Index
    private String md5; // index is for faster query performance
    private String url;
    private String title;
    private String title_b5;
    private String img0;
    private String img1;
    private String img2;

    /**
     * Filled from the JSON "mpid" key; negative values mark the placeholder rows.
     */
    @Index
    private int sid; // index is for faster query performance

    private int layout;
    private String sohunit;
    private Date date;

    private String type;

    //type: itemaudio
    private String hosts;
    private String hosts_b5;
    private String url_mp3;
    private String url_mp3_16k;
    private int length;

    //type: interaction
    private String sub_type;
    private String submit_title;

    //type: slide[-normal]
    private RealmList<Item> slide_items;

    /**
     * Filled from the optional JSON "suid" key and left at 0 when that key is absent or null.
     */
    private int sunit_id;

    //inverse relationship for reverse query
    @LinkingObjects("item")
    private final RealmResults<SUnitItem> sunititems;

    //inverse relationship for reverse query
    @LinkingObjects("slide_items")
    private final RealmResults<Item> owner_slides;

    /**
     * Realm needs a no-argument constructor; the final link fields start as null because Realm
     * supplies their content itself.
     */
    public Item() {
        this.sunititems = null;
        this.owner_slides = null;
    }

    /**
     * Must run inside a write transaction because it calls createObject. The -1 sid keeps the row
     * apart from real entries, which take their sid from "mpid", and layout 999 singles it out.
     */
    public static Item createRefreshItem(Realm realm) {
        final Item refreshItem = realm.createObject(Item.class);
        refreshItem.setType("refresh");
        refreshItem.setSid(-1); //important
        refreshItem.setLayout(999);
        refreshItem.setTitle("获取数据中……");
        refreshItem.setTitle_b5("獲取數據中……");
        return refreshItem;
    }

    /**
     * Returns the existing "ad" row or creates one with sid -2; the create path needs an open
     * write transaction.
     */
    public static Item findAdItem(Realm realm) {
        final Item adItem = realm.where(Item.class).equalTo("type", "ad").findFirst();
        //The ad item is created lazily, only when it doesn't exist yet.
        if(adItem == null) {
            final Item createdAdItem = realm.createObject(Item.class);
            createdAdItem.setType("ad");
            createdAdItem.setSid(-2); //important
            return createdAdItem;
        }
        return adItem;
    }

    /**
     * Matches on sid and on belonging to the SUnit with parentSid, either through an SUnitItem
     * link or through a slide that is itself linked. If several rows match, the first one is
     * returned; if none match, null.
     */
    public static Item findSingleItem(Realm realm, int parentSid, int sid) {
        final RealmResults<Item> matchingItems = realm.where(Item.class)
                .equalTo("sid", sid)
                .beginGroup()
                .equalTo("sunititems.sunit.sid", parentSid)
                .or()
                .equalTo("owner_slides.sunititems.sunit.sid", parentSid)
                .endGroup()
                .findAll();
        if(matchingItems.size() > 0) {
            return matchingItems.get(0);
        } else {
            return null;
        }
    }

    /**
     * When copyToRealmIfNecessary is false, a hash not yet stored yields null. When it is true, a
     * new row is created and filled, which needs a write transaction. An existing row is returned
     * as it is and is not refreshed from the JSON.
     */
    public static Item findSingleItem(final Realm realm, final JSONObject itemJSONObject, final boolean copyToRealmIfNecessary) throws JSONException {
        final String itemMd5Hash = itemJSONObject.getString("hash");
        Item realmItem = realm.where(Item.class).equalTo("md5", itemMd5Hash).findFirst();
        if(realmItem == null && copyToRealmIfNecessary) {
            realmItem = realm.createObject(Item.class);
            realmItem.populateWithJsonObject(realm, itemJSONObject);
        }
        return realmItem;
    }

    /**
     * title, title_b5, layout, mpid, post_date, hash and type are required, and getString or
     * getInt throws JSONException if one is missing. The optional keys are read only when present
     * and non-null.
     */
    private void populateWithJsonObject(final Realm realm, final JSONObject itemJSONObject) throws JSONException {
        final String newMd5 = itemJSONObject.getString("hash");
        // A row that already carries this hash is left untouched; a freshly created row has a null
        // md5, so it always gets filled.
        if(newMd5.equals(this.getMd5())) {
            return;
        }
        this.setTitle(itemJSONObject.getString("title"));
        this.setTitle_b5(itemJSONObject.getString("title_b5"));
        this.setLayout(itemJSONObject.getInt("layout"));
        this.setSid(itemJSONObject.getInt("mpid"));
        // post_date is given in seconds
        this.setDate(new Date(itemJSONObject.getLong("post_date") * 1000));
        this.setMd5(newMd5);

        final String currentItemType = itemJSONObject.getString("type");

        //optional elements
        if(!itemJSONObject.isNull("suid")) {
            this.setSunit_id(itemJSONObject.getInt("suid"));
        }
        if(!itemJSONObject.isNull("image0")) {
            this.setImg0(itemJSONObject.getString("image0"));
        }
        if(!itemJSONObject.isNull("image1")) {
            this.setImg1(itemJSONObject.getString("image1"));
        }
        if(!itemJSONObject.isNull("image2")) {
            this.setImg2(itemJSONObject.getString("image2"));
        }
        // Known types fill their own fields. An unknown type is logged and kept as it is, so that
        // the switches on the type take their default branch.
        switch (currentItemType) {
            case "post":
                this.setType(currentItemType);
                if(!itemJSONObject.isNull("url")) {
                    this.setUrl(itemJSONObject.getString("url"));
                }
                // Assigned straight to the field, since there is no setter for sohunit.
                if(!itemJSONObject.isNull("sohunit")) {
                    this.sohunit = itemJSONObject.getString("sohunit");
                }
                break;
            case "itemaudio":
                this.setType(currentItemType);
                if(!itemJSONObject.isNull("hosts")) {
                    this.setHosts(itemJSONObject.getString("hosts"));
                }
                if(!itemJSONObject.isNull("hosts_b5")) {
                    this.setHosts_b5(itemJSONObject.getString("hosts_b5"));
                }
                if(!itemJSONObject.isNull("url_mp3")) {
                    this.setUrl_mp3(itemJSONObject.getString("url_mp3"));
                }
                if(!itemJSONObject.isNull("url_mp3_16k")) {
                    this.setUrl_mp3_16k(itemJSONObject.getString("url_mp3_16k"));
                }
                if(!itemJSONObject.isNull("length")) {
                    this.setLength(itemJSONObject.getInt("length"));
                }
                if(!itemJSONObject.isNull("sohunit")) {
                    this.sohunit = itemJSONObject.getString("sohunit");
                }
                break;
            case "interaction":
                this.setType(currentItemType);
                if (!itemJSONObject.isNull("sub_type")) {
                    this.setSub_type(itemJSONObject.getString("sub_type"));
                }
                // An interaction without a sub-type switches on "null" and takes the default.
                switch (String.valueOf(this.getSub_type())) {
                    case "survey":
                    case "lottery":
                        if(!itemJSONObject.isNull("submit_title")) {
                            this.setSubmit_title(itemJSONObject.getString("submit_title"));
                        }
                        // Survey and lottery entries always get a path built from their own sid
                        // and ignore any "url" in the JSON.
                        this.setUrl(AppHelper.getInteractionPath(this.getSid()));
                        break;
                    case "event":
                        if(!itemJSONObject.isNull("url")) {
                            this.setUrl(itemJSONObject.getString("url"));
                        } else {
                            //fallback on error
                            this.setUrl(AppHelper.getInteractionPath(this.getSid()));
                        }
                        break;
                    default:
                        break;
                }
                break;
            case "slide":
                // getJSONObject(0) throws JSONException on an empty "items" array, and the
                // exception reaches the caller.
                final JSONArray slideItems = itemJSONObject.getJSONArray("items");
                //the type of the first child decides the kind of slide
                final JSONObject firstItem = slideItems.getJSONObject(0);
                final String firstItemType = firstItem.getString("type");
                if(firstItemType.equals("station")) {
                    this.setType("slide-station");
                    // Station children are handed to Station.updateStations and not stored as
                    // child items, so slide_items stays untouched for this kind of slide.
                    Station.updateStations(realm, slideItems);
                } else {
                    this.setType("slide-normal");
                    // Empties the child list before the children are appended in JSON order.
                    this.setSlide_items(null);
                    for(int i = 0;i < slideItems.length(); i++) {
                        final JSONObject childItemObject = slideItems.getJSONObject(i);
                        // Each child is looked up by its own hash, so a child that is already
                        // stored is reused instead of being duplicated; only new children are
                        // filled, and a child that is itself a slide recurses.
                        final Item childItem = Item.findSingleItem(realm, childItemObject, true);
                        this.getSlide_items().add(childItem);
                    }
                }

                break;
            default:
                this.setType(currentItemType);
                LogUtil.error(TAG, LogUtil.LogModule.LM_REALM, "undefined population for Item of type: " + currentItemType);
                break;
        }
    }

    public static void runPeriodicCleanup() {
        //delete items no longer referenced by any SUnitItem or slide
        BackgroundScheduler.runInBackground("item-cleanup-periodically", 30 * 1000L, 10 * 60 * 1000L, new Runnable() {
            @Override
            public void run() {
                // Runs on a background thread, so it opens its own Realm instance and closes it
                // after the transaction.
                final Realm realm = Realm.getDefaultInstance();
                realm.executeTransaction(new Realm.Transaction() {
                    @Override
                    public void execute(Realm realm) {
                        // Selects rows with no SUnitItem link and no owning slide, which includes
                        // the placeholder refresh and ad rows once nothing links to them.
                        final RealmResults<Item> itemsToBeDeleted = realm.where(Item.class).isEmpty("sunititems").isEmpty("owner_slides").findAll();
                        int itemCount = itemsToBeDeleted.size();
                        if(itemCount > 0) {
                            itemsToBeDeleted.deleteAllFromRealm();
                            LogUtil.info(TAG, "cleanup item of total: " + itemCount);
                        }
                    }
                });
                realm.close();
            }
        });
    }

    public String getAdaptiveHosts() {
        return this.getHosts();
    }

    /**
     * post and interaction give the stored url, and itemaudio gives the chosen mp3 url; every
     * other type gives null.
     */
    public String getAdaptiveLinkOnType() {
        String ret = null;
        switch (this.getType()) {
            case "post":
                ret = this.getUrl();
                break;
            case "itemaudio":
                ret = this.getAdaptiveMp3();
                break;
            case "interaction":
                ret = this.getUrl();
                break;
        }
        return ret;
    }

    /**
     * Takes the 16k url only when AppHelper.isWhitelisted accepts it; otherwise it falls back to
     * url_mp3, which may itself be null.
     */
    public String getAdaptiveMp3() {
        final String mp3Url = this.getUrl_mp3();
        final String mp316kUrl = this.getUrl_mp3_16k();
        if (AppHelper.isWhitelisted(mp316kUrl)) {
            return mp316kUrl;
        } else {
            return mp3Url;
        }
    }

    public String getAdaptiveTitle() {
        return this.getTitle();
    }

    public Date getDate() {
        return date;
    }

    public String getHosts() {
        return hosts;
    }

    public String getHosts_b5() {
        return hosts_b5;
    }

    public String getImg0() {
        return img0;
    }

    public String getImg1() {
        return img1;
    }

    public String getImg2() {
        return img2;
    }

    public int getLayout() {
        return layout;
    }

    public int getLength() {
        return length;
    }

    public String getMd5() {
        return md5;
    }

    public RealmResults<Item> getOwner_slides() {
        return owner_slides;
    }

    /**
     * Gives a relative age. For example, a 12 000 000 ms gap gives 12000000 / 3600000 = 3 and so
     * "3小时前". A gap of exactly 3 600 000 ms is not above one hour, so it falls to the minute
     * branch and gives "60分钟前". A gap over 48 hours gives a month-day string from DateFormat, and
     * a future date or one under a minute old gives "刚刚发布".
     */
    public String getPrettyDate() {

        final Date pDate = this.getDate();
        final long now = new Date().getTime();
        final long pDateAsLong = pDate.getTime();
        final long OneHourInMilliseconds = 60 * 60 * 1000L;
        final long TwoDaysInMilliseconds = 48 * OneHourInMilliseconds;
        String prettyDateStr;
        if(now > pDateAsLong) {
            long dateDifference = now - pDateAsLong;
            if(dateDifference > TwoDaysInMilliseconds) {
                prettyDateStr = (String) DateFormat.format("M-d", pDate);
            } else if(dateDifference > OneHourInMilliseconds) {
                prettyDateStr = (dateDifference / OneHourInMilliseconds) + "小时前";
            } else if(dateDifference > 60 * 1000L) {
                prettyDateStr = (dateDifference / (60 * 1000L)) + "分钟前";
            } else {
                // within 1 min
                prettyDateStr = "刚刚发布";
            }
        } else {
            prettyDateStr = "刚刚发布";
        }
        return prettyDateStr;
    }

    /**
     * Direct SUnitItem links are checked first. Only if none matches is the owning slide searched,
     * and then the slide's SUnitItem is returned with index set to this entry's position in the
     * slide's child list. Returns null when neither path matches.
     */
    public SUnitItem getSUnitItemBelongingTo(int sunitId) {
        if (getSunititems() != null) {
            SUnitItem suItem = getSunititems().where().equalTo("sunit.sid", sunitId).findFirst();
            if (suItem != null) {
                return suItem;
            }
        }
        // Now check with slide items
        if (getOwner_slides() != null) {
            //relation: Item -> SUnitItem -> SUnit --> Item(Slide) -> Item
            Item item = getOwner_slides().where().equalTo("sunititems.sunit.sid", sunitId).findFirst();
            if (item != null) {
                SUnitItem suItem = item.getSunititems().where().equalTo("sunit.sid", sunitId).findFirst();
                // "index" is the position of this item within the owning slide
                suItem.index = item.getSlide_items().indexOf(this);
                return suItem;
            }
        }
        // Nothing matched for both cases
        return null;
    }

    /**
     * Collects SUnit sids from direct links and then from every owning slide's links. The list is
     * not deduplicated, so one SUnit reached both ways appears twice.
     */
    public List<Integer> getSidOfAllSUnitsBelongingTo() {
        final List<Integer> sUnitIds = new ArrayList<>(4);
        if(this.getSunititems() != null) {
            for(SUnitItem sunititem : this.getSunititems()) {
                sUnitIds.add(sunititem.getSunit().getSid());
            }
        }
        if(this.getOwner_slides() != null) {
            for(Item parentSlide : this.getOwner_slides()) {
                for(SUnitItem sunititem : parentSlide.getSunititems()) {
                    sUnitIds.add(sunititem.getSunit().getSid());
                }
            }
        }
        return sUnitIds;
    }

    public int getSid() {
        return sid;
    }

    public RealmList<Item> getSlide_items() {
        return slide_items;
    }

    public String getSohunit() {
        return sohunit;
    }

    public String getSub_type() {
        return sub_type;
    }

    public String getSubmit_title() {
        return submit_title;
    }

    public int getSunit_id() {
        return sunit_id;
    }

    public RealmResults<SUnitItem> getSunititems() {
        return sunititems;
    }

    public String getTitle() {
        return title;
    }

    public String getTitle_b5() {
        return title_b5;
    }

    public String getType() {
        return type;
    }

    public String getUrl() {
        return url;
    }

    public String getUrl_mp3() {
        return url_mp3;
    }

    public String getUrl_mp3_16k() {
        return url_mp3_16k;
    }

    public void setDate(Date date) {
        this.date = date;
    }

    public void setHosts(String hosts) {
        this.hosts = hosts;
    }

    public void setHosts_b5(String hosts_b5) {
        this.hosts_b5 = hosts_b5;
    }

    public void setImg0(String img0) {
        this.img0 = img0;
    }

    public void setImg1(String img1) {
        this.img1 = img1;
    }

    public void setImg2(String img2) {
        this.img2 = img2;
    }

    public void setLayout(int layout) {
        this.layout = layout;
    }

    public void setLength(int length) {
        this.length = length;
    }

    public void setMd5(String md5) {
        this.md5 = md5;
    }

    public void setSid(int sid) {
        this.sid = sid;
    }

    public void setSlide_items(RealmList<Item> slide_items) {
        this.slide_items = slide_items;
    }

    public void setSub_type(String sub_type) {
        this.sub_type = sub_type;
    }

    public void setSubmit_title(String submit_title) {
        this.submit_title = submit_title;
    }

    public void setSunit_id(int sunit_id) {
        this.sunit_id = sunit_id;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public void setTitle_b5(String title_b5) {
        this.title_b5 = title_b5;
    }

    public void setType(String type) {
        this.type = type;
    }

    public void setUrl(String url) {
        this.url = url;
    }

    public void setUrl_mp3(String url_mp3) {
        this.url_mp3 = url_mp3;
    }

    public void setUrl_mp3_16k(String url_mp3_16k) {
        this.url_mp3_16k = url_mp3_16k;
    }

    private static final String TAG = "Item";
}
