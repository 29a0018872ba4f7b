/*
 * Stores the station list in the Realm database and derives each station's display order.
 * updateStations upserts one Station per JSON entry, keyed by sid, and deletes every stored
 * station whose sid is absent from that list. It then calls asoSortStations, which renumbers order
 * by distance from the saved location. order_from_server keeps the server index, so isAsoActivated
 * can spot any difference and restoreOrderOnServer can copy it back. Only restoreOrderOnServer and
 * asoSortStations (when its flag is true) open their own transaction; the other write paths need
 * the caller to hold one, since Realm refuses writes outside a transaction.
 */
package org.telrirex.windbroadcasting.database;

import io.realm.Realm;
import io.realm.RealmObject;
import io.realm.RealmResults;
import io.realm.Sort;
import io.realm.StationRealmProxyInterface;
import io.realm.annotations.PrimaryKey;
import io.realm.internal.RealmObjectProxy;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.telrirex.windbroadcasting.util.AppHelper;

/**
 * ASO changes the order locally by distance. order_from_server keeps the order
 * retrieved from the server, which is used to restore the order when ASO is undone.
 */
public class Station extends RealmObject implements StationRealmProxyInterface {
    /**
     * Primary key, filled from the server's "mpid" value; copyToRealmOrUpdate uses it to decide
     * whether a station is inserted or replaced.
     */
    @PrimaryKey
    private int sid;
    private String title;
    private String title_b5;
    private String url;
    private String url_16k;
    private String img0;
    /**
     * Display position. updateStations sets it to the index in the server list, and
     * asoSortStations may overwrite it with a distance rank.
     */
    private int order;
    private int order_from_server;
    private String country;
    private String country_b5;
    private String city;
    private String city_b5;
    private String country_c;
    private String city_c;
    private String tz;
    private double latitude;
    private double longitude;
    private boolean is_default;
    /**
     * Filled only by asoSortStations from AppHelper.distanceMeters against the saved location; it
     * stays 0 on new stations until that runs.
     */
    private float distance;

    /**
     * Realm creates managed proxy subclasses of this class; for such an instance the object
     * context is injected here, while a plain `new Station()` skips this and stays an unmanaged,
     * in-memory object.
     */
    public Station() {
        if (this instanceof RealmObjectProxy) {
            ((RealmObjectProxy) this).realm$injectObjectContext();
        }
    }

    public String getAdaptiveCity() {
        return getCity();
    }

    public String getAdaptiveCountry() {
        return getCountry();
    }

    public String getAdaptiveTitle() {
        return getTitle();
    }

    /**
     * Prefers url_16k whenever AppHelper.isWhitelisted accepts it, otherwise falls back to url;
     * with url_16k left null by the import, the result depends on how isWhitelisted treats null.
     */
    public String getAdaptiveUrl() {
        String url = realmGet$url();
        if (AppHelper.isWhitelisted(realmGet$url_16k())) {
            url = realmGet$url_16k();
        }
        return url;
    }

    /**
     * Public accessors go through realmGet$/realmSet$ rather than the fields, so a managed proxy
     * that overrides those methods reads and writes the database while an unmanaged instance uses
     * the plain fields.
     */
    public String getCity() {
        return realmGet$city();
    }

    public String getCity_b5() {
        return realmGet$city_b5();
    }

    public String getCity_c() {
        return realmGet$city_c();
    }

    public String getCountry() {
        return realmGet$country();
    }

    public String getCountry_b5() {
        return realmGet$country_b5();
    }

    public String getCountry_c() {
        return realmGet$country_c();
    }

    public String getImg0() {
        return realmGet$img0();
    }

    public double getLatitude() {
        return realmGet$latitude();
    }

    public double getLongitude() {
        return realmGet$longitude();
    }

    public int getOrder() {
        return realmGet$order();
    }

    public int getSid() {
        return realmGet$sid();
    }

    public String getTitle() {
        return realmGet$title();
    }

    public String getTitle_b5() {
        return realmGet$title_b5();
    }

    public String getTz() {
        return realmGet$tz();
    }

    public String getUrl() {
        return realmGet$url();
    }

    public String getUrl_16k() {
        return realmGet$url_16k();
    }

    public boolean is_default() {
        return realmGet$is_default();
    }

    @Override
    public String realmGet$city() {
        return city;
    }

    @Override
    public String realmGet$city_b5() {
        return city_b5;
    }

    @Override
    public String realmGet$city_c() {
        return city_c;
    }

    @Override
    public String realmGet$country() {
        return country;
    }

    @Override
    public String realmGet$country_b5() {
        return country_b5;
    }

    @Override
    public String realmGet$country_c() {
        return country_c;
    }

    @Override
    public float realmGet$distance() {
        return distance;
    }

    @Override
    public String realmGet$img0() {
        return img0;
    }

    @Override
    public boolean realmGet$is_default() {
        return is_default;
    }

    @Override
    public double realmGet$latitude() {
        return latitude;
    }

    @Override
    public double realmGet$longitude() {
        return longitude;
    }

    @Override
    public int realmGet$order() {
        return order;
    }

    @Override
    public int realmGet$order_from_server() {
        return order_from_server;
    }

    @Override
    public int realmGet$sid() {
        return sid;
    }

    @Override
    public String realmGet$title() {
        return title;
    }

    @Override
    public String realmGet$title_b5() {
        return title_b5;
    }

    @Override
    public String realmGet$tz() {
        return tz;
    }

    @Override
    public String realmGet$url() {
        return url;
    }

    @Override
    public String realmGet$url_16k() {
        return url_16k;
    }

    @Override
    public void realmSet$city(String city) {
        this.city = city;
    }

    @Override
    public void realmSet$city_b5(String city_b5) {
        this.city_b5 = city_b5;
    }

    @Override
    public void realmSet$city_c(String city_c) {
        this.city_c = city_c;
    }

    @Override
    public void realmSet$country(String country) {
        this.country = country;
    }

    @Override
    public void realmSet$country_b5(String country_b5) {
        this.country_b5 = country_b5;
    }

    @Override
    public void realmSet$country_c(String country_c) {
        this.country_c = country_c;
    }

    @Override
    public void realmSet$distance(float distance) {
        this.distance = distance;
    }

    @Override
    public void realmSet$img0(String img0) {
        this.img0 = img0;
    }

    @Override
    public void realmSet$is_default(boolean is_default) {
        this.is_default = is_default;
    }

    @Override
    public void realmSet$latitude(double latitude) {
        this.latitude = latitude;
    }

    @Override
    public void realmSet$longitude(double longitude) {
        this.longitude = longitude;
    }

    @Override
    public void realmSet$order(int order) {
        this.order = order;
    }

    @Override
    public void realmSet$order_from_server(int order_from_server) {
        this.order_from_server = order_from_server;
    }

    @Override
    public void realmSet$sid(int sid) {
        this.sid = sid;
    }

    @Override
    public void realmSet$title(String title) {
        this.title = title;
    }

    @Override
    public void realmSet$title_b5(String title_b5) {
        this.title_b5 = title_b5;
    }

    @Override
    public void realmSet$tz(String tz) {
        this.tz = tz;
    }

    @Override
    public void realmSet$url(String url) {
        this.url = url;
    }

    @Override
    public void realmSet$url_16k(String url_16k) {
        this.url_16k = url_16k;
    }

    public void setCity(String city) {
        realmSet$city(city);
    }

    public void setCity_b5(String city_b5) {
        realmSet$city_b5(city_b5);
    }

    public void setCity_c(String city_c) {
        realmSet$city_c(city_c);
    }

    public void setCountry(String country) {
        realmSet$country(country);
    }

    public void setCountry_b5(String country_b5) {
        realmSet$country_b5(country_b5);
    }

    public void setCountry_c(String country_c) {
        realmSet$country_c(country_c);
    }

    public void setImg0(String img0) {
        realmSet$img0(img0);
    }

    public void setIs_default(boolean is_default) {
        realmSet$is_default(is_default);
    }

    public void setLatitude(double latitude) {
        realmSet$latitude(latitude);
    }

    public void setLongitude(double longitude) {
        realmSet$longitude(longitude);
    }

    public void setOrder(int order) {
        realmSet$order(order);
    }

    public void setOrder_from_server(int order_from_server) {
        realmSet$order_from_server(order_from_server);
    }

    public void setSid(int sid) {
        realmSet$sid(sid);
    }

    public void setTitle(String title) {
        realmSet$title(title);
    }

    public void setTitle_b5(String title_b5) {
        realmSet$title_b5(title_b5);
    }

    public void setTz(String tz) {
        realmSet$tz(tz);
    }

    public void setUrl(String url) {
        realmSet$url(url);
    }

    public void setUrl_16k(String url_16k) {
        realmSet$url_16k(url_16k);
    }

    // manageTransaction: begin and commit a transaction here
    public static void asoSortStations(Realm realm, boolean manageTransaction) {
        // When manageTransaction is false, the caller must already hold a write transaction, as
        // updateStations does. When no location is saved, nothing is changed, but a managed
        // transaction is still opened and committed.
        if (manageTransaction) {
            realm.beginTransaction();
        }
        Float latitude = AppHelper.getSavedLatitude();
        Float longitude = AppHelper.getSavedLongitude();
        if (latitude != null && longitude != null) {
            // The query is sorted by the stored distance values, and the second loop numbers
            // stations in the sequence these results yield.
            RealmResults<Station> stations = realm.where(Station.class).findAllSorted("distance", Sort.ASCENDING);
            for(Station s: stations) {
                // Latitude and longitude are saved as Float and unboxed here; the null check above
                // keeps this from failing when only one of them is missing.
                s.realmSet$distance(AppHelper.distanceMeters(latitude.floatValue(), longitude.floatValue(), s.getLatitude(), s.getLongitude()));
            }
            // Ranks are dense from 0, e.g. three stations yield orders 0, 1, 2 in result sequence,
            // replacing the server-given order but leaving order_from_server untouched.
            int i = 0;
            for(Station s: stations) {
                s.setOrder(i++);
            }
        }
        if (manageTransaction) {
            realm.commitTransaction();
        }
    }

    // returns the station's `sid`
    private static int createOrUpdateSingleStation(Realm realm, JSONObject stationData, int order) throws JSONException {
        // Built unmanaged, then copied in; copyToRealmOrUpdate replaces every field of an existing
        // row with the same sid, so a field not set here ends up at its default on update as well.
        Station s = new Station();
        // Each getString/getInt/getDouble/getBoolean throws JSONException when its key is missing,
        // which aborts the whole updateStations call partway through its loop.
        s.setSid(stationData.getInt("mpid"));
        s.setImg0(stationData.getString("image0"));
        s.setUrl(stationData.getString("url"));
        s.setTitle(stationData.getString("title"));
        s.setTitle_b5(stationData.getString("title_b5"));
        s.setCountry(stationData.getString("country"));
        s.setCountry_b5(stationData.getString("country_b5"));
        s.setCity(stationData.getString("city"));
        s.setCity_b5(stationData.getString("city_b5"));
        s.setCountry_c(stationData.getString("country_c"));
        s.setCity_c(stationData.getString("city_c"));
        s.setLatitude(stationData.getDouble("latitude"));
        s.setLongitude(stationData.getDouble("longitude"));
        s.setTz(stationData.getString("tz"));
        s.setIs_default(stationData.getBoolean("default"));
        s.setOrder(order);
        // Both order fields start equal, so isAsoActivated reports false until asoSortStations
        // changes a rank.
        s.setOrder_from_server(order);
        // url_16k is optional: a JSON null or absent key leaves it null rather than failing.
        if (!stationData.isNull("url_16k")) {
            s.setUrl_16k(stationData.getString("url_16k"));
        }
        realm.copyToRealmOrUpdate(s);
        return s.getSid();
    }

    private static void deleteAllExceptThose(Realm realm, List<Integer> keepList) {
        // Deletion is a single bulk query: every Station whose sid is not in keepList is removed.
        realm.where(Station.class).not().in("sid", AppHelper.toIntegerArray(keepList)).findAll().deleteAllFromRealm();
    }

    public static int getMaxOrder(Realm realm) {
        return realm.where(Station.class).findAll().max("order").intValue();
    }

    /**
     * Returns true as soon as any station's order differs from its server order; an empty table
     * yields false.
     */
    public static boolean isAsoActivated(Realm realm) {
        for(Station s: realm.where(Station.class).findAll()) {
            if (s.getOrder() != s.realmGet$order_from_server()) {
                return true;
            }
        }
        return false;
    }

    /**
     * Opens and commits its own transaction, so it must not be called while one is already open on
     * this Realm.
     */
    public static void restoreOrderOnServer(Realm realm) {
        realm.beginTransaction();
        for(Station s: realm.where(Station.class).findAll()) {
            s.setOrder(s.realmGet$order_from_server());
        }
        realm.commitTransaction();
    }

    // stationsData: JSONArray of station objects, expires old ones
    public static void updateStations(Realm realm, JSONArray stationsData) throws JSONException {
        // Example: an array of three entries with mpid 7, 3, 9 gives sids [7, 3, 9] with orders 0,
        // 1, 2; any other stored station is then deleted, and the remaining ones may be reranked
        // by distance.
        List<Integer> newStationSids = new ArrayList<>();
        for(int i=0; i < stationsData.length(); i++) {
            newStationSids.add(createOrUpdateSingleStation(realm, stationsData.getJSONObject(i), i));
        }
        Station.deleteAllExceptThose(realm, newStationSids);
        // Passing false reuses the caller's transaction, so the upserts, deletions and reordering
        // commit together.
        Station.asoSortStations(realm, false);
    }

}
