/*
 * Stores one Realm-persisted unit keyed by sid. The unit holds feed metadata (titles, cap, path,
 * hash), a data version in date, page-size info and per-page signatures, and drives paged loading
 * of its SUnitItem rows. updateOnePage is the entry point. Inside a Realm transaction it does one
 * of three things: reports state from local data, promotes a page of older cached rows whose
 * signature matches, or fetches a page from the server and merges it through appendItems. Every
 * content row carries a version (the unit's date when placed) and an order, and each content row
 * is followed by an ad row. Static helpers find, create, update from JSON and delete units.
 */
package org.telrirex.windbroadcasting.database;

import android.text.TextUtils;

import com.androidnetworking.AndroidNetworking;
import com.androidnetworking.common.Priority;
import com.androidnetworking.error.ANError;
import com.androidnetworking.interfaces.JSONObjectRequestListener;

import io.realm.OrderedRealmCollectionSnapshot;
import io.realm.Realm;
import io.realm.RealmList;
import io.realm.RealmObject;
import io.realm.RealmResults;
import io.realm.Sort;
import io.realm.annotations.Ignore;
import io.realm.annotations.PrimaryKey;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.telrirex.windbroadcasting.util.AppConst;
import org.telrirex.windbroadcasting.util.AppHelper;
import org.telrirex.windbroadcasting.util.BackgroundScheduler;
import org.telrirex.windbroadcasting.util.LogUtil;
import org.telrirex.windbroadcasting.util.LogUtil.LogModule;

public class SUnit extends RealmObject {

    private static final String TAG = "SUnit";

    /**
     * Primary key. A unit created with sid 0 gets no refresh row in findSingleSUnit.
     */
    @PrimaryKey
    private int sid;
    private String title;
    private String title_b5;
    private String path;
    /**
     * appendItems passes cap plus one page size as the limit when trimming inactive rows.
     */
    private int cap;
    private boolean order_l2h;
    /**
     * One signature per page, indexed by page number. They are replaced only when page 0 is
     * fetched, and extendItems checks cached rows against them.
     */
    private RealmList<Signature> signatures;

    private Tab tab;

    /**
     * Hash of the unit metadata. updateOrCreateSingleSUnit rewrites the metadata only when the
     * incoming hash differs.
     */
    private String md5;

    // 是否正在更新
    @Ignore private boolean isUpdating;

    private int order;

    public int getOrder() {
        return order;
    }

    public void setOrder(int order) {
        this.order = order;
    }

    public SUnit() {
    }

    public int getSid() {
        return sid;
    }

    public void setSid(int sid) {
        this.sid = sid;
    }

    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public String getTitle_b5() {
        return title_b5;
    }

    public void setTitle_b5(String title_b5) {
        this.title_b5 = title_b5;
    }

    public int getCap() {
        return cap;
    }

    public void setCap(int cap) {
        this.cap = cap;
    }

    public boolean isOrder_l2h() {
        return order_l2h;
    }

    public void setOrder_l2h(boolean order_l2h) {
        this.order_l2h = order_l2h;
    }

    public String getPath() {

        return path;
    }

    public void setPath(String path) {
        this.path = path;
    }

    public String getMd5() {
        return md5;
    }

    public void setMd5(String md5) {
        this.md5 = md5;
    }

    public int getDate() {
        return date;
    }

    public void setDate(int date) {
        this.date = date;
    }

    /**
     * Data version of the unit. New or promoted rows are stamped with it, so rows whose version is
     * lower belong to older data.
     */
    private int date;

    public int getNum_total_pages() {
        return num_total_pages;
    }

    public void setNum_total_pages(int num_total_pages) {
        this.num_total_pages = num_total_pages;
    }

    public int getNum_each_page() {
        return num_each_page;
    }

    public void setNum_each_page(int num_each_page) {
        this.num_each_page = num_each_page;
    }

    public int getNum_page_loaded() {
        return num_page_loaded;
    }

    public void setNum_page_loaded(int num_page_loaded) {
        this.num_page_loaded = num_page_loaded;
    }

    public int getNum_last_page() {
        return num_last_page;
    }

    public void setNum_last_page(int num_last_page) {
        this.num_last_page = num_last_page;
    }

    private int num_total_pages;
    private int num_each_page;
    /**
     * Number of pages loaded in the current version. Because pages are 0-based, it is also the
     * index of the next page to load.
     */
    private int num_page_loaded;
    private int num_last_page;

    // 所属分类
    public Tab getTab() {
        return tab;
    }

    public void setTab(Tab tab) {
        this.tab = tab;
    }

    /**
     * The info value packs decimal fields. For example, info 5031020 decodes as 5 total pages
     * (/1000000), 3 current pages ((/10000)%100), 10 per page ((/100)%100) and 20 on the last page
     * (%100).
     */
    private static int unitItemCntLastPage(int info) {
        return info % 100;
    }

    private static int unitItemCntPerPage(int info) {
        return (info / 100) % 100;
    }

    private static int unitTotalPagesCnt(int info) {
        return info / 1000000;
    }

    private static int unitCurrPagesCnt(int info) {
        return (info / 10000) % 100;
    }

    // 根据页数信息计算总条数
    private int totalItemCountByInfo() {
        // For example, 3 pages of 10 with a last page of 4 gives 2*10+4 = 24 items.
        return (num_total_pages - 1) * num_each_page + num_last_page;
    }

    // 取前 total_item_count 条记录的 md5 拼接后计算摘要，记录不足时返回 null
    private String calculateSignature(OrderedRealmCollectionSnapshot<SUnitItem> items, int total_item_count) {
        // Too few cached rows yields null. extendItems then treats the page as not cached, because
        // expected_sig.equals(null) is false.
        if (items.size() < total_item_count)
            return null;

        String[] md5s = new String[total_item_count];
        for (int i = 0; i < total_item_count; i++) {
            // Only the first total_item_count rows, in snapshot order, are hashed. Their md5s are
            // joined with commas before the digest is taken.
            md5s[i] = items.get(i).getItem().getMd5();
        }

        return AppHelper.md5(TextUtils.join(",", md5s));
    }

    private static final String REFRESH_LOADING_TITLE = "获取数据中……";

    /**
     * Maps the state to placeholder text; UPDATING falls into the default. Pass use_transaction
     * false when the caller already holds a write transaction, since Realm allows only one at a
     * time.
     */
    public void setRefreshTitle(Realm realm, UpdateState state, boolean use_transaction) {
        String new_title;
        switch (state) {
            case MORE_AVAILABLE_TO_FETCH:
                new_title = REFRESH_LOADING_TITLE;
                break;
            case FAIL_RETRY_LATER:
                new_title = "获取数据出错，请稍后再试。";
                break;
            case ALL_FETCHED:
                new_title = "没有更多数据咯";
                break;
            default:
                new_title = REFRESH_LOADING_TITLE;
                break;
        }

        // Only the active refresh row is touched. If it is inactive or absent, as for sid 0,
        // nothing is written.
        SUnitItem refresh_sunit_item = realm.where(SUnitItem.class)
                .equalTo("sunit.sid", getSid())
                .equalTo("item.type", "refresh")
                .equalTo("active", true)
                .findFirst();

        // Writes only when the text actually changes, so a repeated state causes no Realm write.
        if (refresh_sunit_item != null && !TextUtils.equals(refresh_sunit_item.getItem().getTitle(), new_title)) {
            if (use_transaction) {
                realm.beginTransaction();
            }

            refresh_sunit_item.getItem().setTitle(new_title);

            if (use_transaction) {
                realm.commitTransaction();
            }

        }
    }

    /**
     * Called when a new page starts loading, or when a pull-to-refresh is acknowledged from local
     * data.
     */
    public interface PageStartListener {
        void onPageStart();
    }

    /**
     * Must run inside a transaction. Deletes only the SUnit object, and an unknown sid does
     * nothing.
     */
    public static void deleteSUnitBySid(Realm realm, int sid) {
        SUnit unit = realm.where(SUnit.class)
                .equalTo("sid", sid)
                .findFirst();

        // 删除对应项目
        if (unit != null) {
            unit.deleteFromRealm();
        }
    }

    // 将获取到的 json 数据清除重复项并插入新 SUnitItem，返回新增的记录数
    private int appendItems(Realm realm, JSONArray items) throws JSONException {
        // Counts appended content rows only; the ad rows inserted alongside them are not counted.
        int added_item_count = 0;

        // 首先取出 items 列表此部分的 MD5 值，判断跟已缓存的部分是否有重复之处
        ArrayList<JSONObject> jitems = new ArrayList<>();
        ArrayList<String> md5s = new ArrayList<>();
        // Entries whose hash is null are dropped here, so they are neither de-duplicated nor
        // inserted.
        for (int i = 0; i < items.length(); i++) {
            JSONObject jitem = items.getJSONObject(i);
            if (!jitem.isNull("hash")) {
                jitems.add(jitem);
                md5s.add(jitem.getString("hash"));
            }
        }

        // Position in md5s of the last incoming item already stored under the current version, or
        // Integer.MIN_VALUE when none is stored.
        int last_duplicate_item_idx = findIndexOfLastDuplicateItem(realm, md5s);

        // Everything after the last duplicate is new. With 5 incoming items and the last duplicate
        // at index 2, items 3 and 4 are appended; a duplicate at index 4 appends nothing; no
        // duplicate appends all 5.
        if (last_duplicate_item_idx < md5s.size() - 1) {
            // 新增

            List<JSONObject> append_items = last_duplicate_item_idx < 0
                    ? jitems
                    : jitems.subList(last_duplicate_item_idx + 1, md5s.size());
            int version = date;

            // New orders continue after the current version's maximum, so sorting by order keeps
            // fetch order across pages.
            int cur_max_idx_of_cur_ver = getMaxOrderValueOfCurrentVersion(realm);

            int new_order_idx = cur_max_idx_of_cur_ver + 1;

            for (JSONObject append_item: append_items) {

                SUnitItem append_unit_item = SUnitItem.findSingleSUnitItem(
                        realm,
                        SUnit.this,
                        Item.findSingleItem(realm, append_item, true),
                        true);

                SUnitItem ad_unit_item = SUnitItem.findSingleSUnitItemForAd(
                        realm,
                        SUnit.this);

                // A row with a real order already exists from an earlier version. Older rows
                // ranked ahead of it are deleted, so the cached sequence resumes at this item
                // instead of repeating skipped rows.
                if (append_unit_item.getOrder() != -1) {
                    deleteItemsDownTo(realm, append_unit_item.getVersion(), append_unit_item.getOrder());
                }

                // The reused or new row moves into the current version at the next free order.
                append_unit_item.setVersion(version);
                append_unit_item.setOrder(new_order_idx);
                append_unit_item.setActive(true);

                new_order_idx++;
                added_item_count++;

                // Each content row is followed by an ad row at the next order. Starting from max
                // order 6, this gives item 7, ad 8, item 9, ad 10.
                ad_unit_item.setVersion(version);
                ad_unit_item.setOrder(new_order_idx);
                ad_unit_item.setActive(true);
                new_order_idx++;
            }

            SUnitItem.deleteOverflownInactiveItems(realm, getSid(), getCap() + getNum_each_page());
        }

        return added_item_count;
    }

    /**
     * Uses the ranking version descending, order ascending, within versions below date. It deletes
     * content rows from versions strictly between the given version and date, plus rows of the
     * given version with a smaller order. Example: with date 9 and a row at version 7 order 4, it
     * removes all of version 8 and version-7 rows with order below 4.
     */
    private void deleteItemsDownTo(Realm realm, int version, int order) {
        realm.where(SUnitItem.class)
            .equalTo("sunit.sid", getSid())
                .beginGroup()
                    .beginGroup()
                        .lessThan("version", date)
                        .greaterThan("version", version)
                    .endGroup()
                    .or()
                        .beginGroup()
                        .equalTo("version", version)
                        .lessThan("order", order)
                    .endGroup()
                .endGroup()
            .notEqualTo("item.type", "ad")
            .notEqualTo("item.type", "refresh")
            .findAll()
            .deleteAllFromRealm();
    }

    /**
     * Includes ad rows but excludes the refresh row. Returns 0 when the version has no rows, so
     * the first new order is 1.
     */
    private int getMaxOrderValueOfCurrentVersion(Realm realm) {
        int cur_max_idx_of_cur_ver = 0;
        RealmResults<SUnitItem> cur_max_items = realm.where(SUnitItem.class)
                .equalTo("sunit.sid", getSid())
                .equalTo("version", date)
                .notEqualTo("item.type", "refresh")
                .findAll();
        if (!cur_max_items.isEmpty()) {
            cur_max_idx_of_cur_ver = cur_max_items.max("order").intValue();
        }
        return cur_max_idx_of_cur_ver;
    }

    /**
     * Covers every row of the unit, including ad and refresh rows, and returns 0 for a unit with
     * no rows.
     */
    public int getMinOrderValue(Realm realm) {
        RealmResults<SUnitItem> unit_items = realm.where(SUnitItem.class)
                .equalTo("sunit.sid", getSid())
                .findAll();
        return !unit_items.isEmpty() ? unit_items.min("order").intValue() : 0;
    }

    /**
     * Older rows are only deactivated, not deleted, so extendItems can later promote them when
     * signatures match.
     */
    private void deactivateItemsOfOldVersion(Realm realm) {
        RealmResults<SUnitItem> inactivated_items =  realm.where(SUnitItem.class)
                .equalTo("sunit.sid", getSid())
                .lessThan("version", date)
                .equalTo("active", true)
                .notEqualTo("item.type", "refresh")
                .findAll();
        for (SUnitItem inactivated_item: inactivated_items) {
            inactivated_item.setActive(false);
        }
    }

    /**
     * Only an inactive refresh row is switched on; an already active one is left alone.
     */
    private void activateRefreshSUnitItem(Realm realm) {
        SUnitItem refresh_unit_item = realm.where(SUnitItem.class)
                .equalTo("sunit.sid", getSid())
                .equalTo("item.type", "refresh")
                .equalTo("active", false)
                .findFirst();

        if (refresh_unit_item != null) {
            refresh_unit_item.setActive(true);
        }
    }

    /**
     * Counts active content rows of the current version; updateOnePage compares this with
     * totalItemCountByInfo.
     */
    private int countOfActiveItems(Realm realm) {
        RealmResults<SUnitItem> active_items = realm.where(SUnitItem.class)
                .equalTo("sunit.sid", getSid())
                .equalTo("version", date)
                .equalTo("active", true)
                .notEqualTo("item.type", "refresh")
                .notEqualTo("item.type", "ad")
                .findAll();
        return active_items.size();
    }

    /**
     * Only rows of the current version count as duplicates. lastIndexOf takes the later position
     * if a hash repeats within the incoming page.
     */
    private int findIndexOfLastDuplicateItem(Realm realm, ArrayList<String> md5s) {
        int last_duplicate_item_idx = Integer.MIN_VALUE;
        if (!md5s.isEmpty()) {
            RealmResults<SUnitItem> duplicate_item_examples = realm.where(SUnitItem.class)
                    .equalTo("sunit.sid", sid)
                    .equalTo("version", date)
                    .in("item.md5", md5s.toArray(new String[md5s.size()]))
                    .findAll();
            for (SUnitItem duplicate_item_example: duplicate_item_examples) {
                String md5 = duplicate_item_example.getItem().getMd5();
                last_duplicate_item_idx = Math.max(last_duplicate_item_idx, md5s.lastIndexOf(md5));
            }
        }

        return last_duplicate_item_idx;
    }

    // 用服务器返回的签名列表替换本地保存的签名
    private void updateSignature(JSONArray jsignatures, Realm realm) throws JSONException {
        // Old Signature objects are deleted from Realm before new ones are created, and the JSON
        // position j becomes page index j.
        signatures.deleteAllFromRealm();
        for (int j = 0; j < jsignatures.length(); j++) {
            Signature signature = realm.createObject(Signature.class);
            signature.setValue(jsignatures.getString(j));
            signatures.add(signature);
        }
    }

    private boolean hasValidSignature() {
        // An empty list is treated as invalid, which makes updateOnePage refetch the first page.
        return !signatures.isEmpty();
    }

    private void invalidateSignature() {
        // Clearing the list also disables cache promotion in extendItems until page 0 is fetched
        // again.
        signatures.deleteAllFromRealm();
    }

    private String getSignature(int idx) {
        // Out-of-range indices, including negatives, give null instead of throwing.
        return idx >=0 && idx < signatures.size() ? signatures.get(idx).getValue() : null;
    }

    // 从本地缓存中找到签名相符的以 page 为单位的记录，
    // 加到当前已有数据尾部，返回加入的记录数
    private int extendItems(Realm realm, int page_idx) {
        int added_item_count = 0;

        // A page with no signature cannot be verified, so 0 is returned and the caller goes to the
        // network.
        String expected_sig = getSignature(page_idx);
        if (expected_sig == null) {
            return added_item_count;
        }

        // The last page uses its own size. With 3 pages of 10 and 4 on the last, page 2 needs 4
        // rows.
        int items_cnt_per_page = (page_idx == num_total_pages - 1) ? num_last_page : num_each_page;

        // Candidates are content rows of older versions, newest version first. A snapshot is
        // needed because the loop changes their version to date, which would drop them from a live
        // result mid-iteration.
        OrderedRealmCollectionSnapshot<SUnitItem> ordered_items = realm.where(SUnitItem.class)
                .equalTo("sunit.sid", sid)
                .notEqualTo("version", date)
                .not()
                .in("item.type", new String[] { "ad", "refresh" })
                .findAllSorted("version", Sort.DESCENDING, "order", Sort.ASCENDING)
                .createSnapshot();

        String signature = calculateSignature(ordered_items, items_cnt_per_page);

        // Rows are promoted only if the hash of the first page-sized run equals the server's
        // signature for this page.
        if (!expected_sig.equals(signature)) {
            return added_item_count;
        }

        int next_version = date;
        int new_order_idx = getMaxOrderValueOfCurrentVersion(realm) + 1;

        // Promotes the matched rows into the current version and gives each one a fresh ad row, in
        // the same layout appendItems produces.
        for (int i = 0; i < items_cnt_per_page; i++) {
            SUnitItem unit_item = ordered_items.get(i);

            unit_item.setVersion(next_version);
            unit_item.setOrder(new_order_idx);
            unit_item.setActive(true);

            new_order_idx++;

            SUnitItem unit_item_ad = SUnitItem.findSingleSUnitItemForAd(
                    realm,
                    SUnit.this);
            unit_item_ad.setVersion(next_version);
            unit_item_ad.setOrder(new_order_idx);
            unit_item_ad.setActive(true);

            new_order_idx++;
            added_item_count++;
        }

        return added_item_count;
    }

    // 更新一页数据，有需求可以连续更新
    // refreshTriggered 下拉刷新是否触发
    // page_start_listener 开始加载新的一页或者下拉触发时回调
    // update_state_listener 更新状态回调
    public void updateOnePage(Realm realm, boolean refreshTriggered, PageStartListener page_start_listener, UpdateStateListener update_state_listener) {

        // A fetch is already in flight, so UPDATING is reported with showInUi false and Realm is
        // not touched.
        if (isUpdating) {
            update_state_listener.onStateChanged(UpdateState.UPDATING, false);
            return;
        }

        boolean is_first_page = false;

        // 下拉或者是个空 unit
        if (refreshTriggered || getNum_page_loaded() == 0 || (getNum_page_loaded() == 1 && getNum_total_pages() == 1)) {
            // First page means a pull-to-refresh, nothing loaded yet, or a one-page unit already
            // loaded, so such a unit reloads page 0.
            is_first_page = true;
        }

        LogUtil.debug(TAG, "updateOnePage: " + getTitle() + (is_first_page ? " 首页" : "") + " / Refresh Control triggered: " + (refreshTriggered ? "YES" : "NO"));

        // Listeners called synchronously below run inside this transaction and must not begin
        // another. The network callbacks run later and open their own.
        realm.beginTransaction();

        // 首页，本地数据版本不旧于索引且签名有效
        if (is_first_page && date >= UIndex.getLatestForSid(sid, realm) && hasValidSignature()) {
            // Data is treated as current when date is not below UIndex.getLatestForSid and
            // signatures exist; no request is made in that case.
            UpdateState next_update_state = UpdateState.MORE_AVAILABLE_TO_FETCH;
            // ALL_FETCHED needs every page counted and the active content rows to equal the total
            // derived from page info.
            if (num_page_loaded == num_total_pages && countOfActiveItems(realm) == totalItemCountByInfo()) {
                next_update_state = UpdateState.ALL_FETCHED;
            }

            if (refreshTriggered) {
                page_start_listener.onPageStart();

                // 延迟 0.8s 回调结束状态
                final UpdateState delayed_update_state = next_update_state;
                // On pull-to-refresh, the final state is posted to the main thread 800 ms later
                // under a per-sid key, with showInUi false.
                BackgroundScheduler.runOnMain("unit_update_delayed_completion__" + getSid(), 800L, 0L, new Runnable() {
                    @Override
                    public void run() {
                        update_state_listener.onStateChanged(delayed_update_state, false);
                    }
                });
            } else {
                update_state_listener.onStateChanged(next_update_state, true);
            }
        } else {

            // Page index to load: 0 for the first page, otherwise the loaded count. For example, 2
            // pages loaded means page 2 is next.
            int page_to_fill = is_first_page ? 0 : num_page_loaded;

            // 已到数据底部
            if (page_to_fill >= getNum_total_pages() && getNum_total_pages() > 0) {
                // Reached only when total pages is known (above 0) and already covered. A total of
                // 0 means no page info yet, so the branch goes on to fetch.
                update_state_listener.onStateChanged(UpdateState.ALL_FETCHED, true);
            } else {
                page_start_listener.onPageStart();

                // 非首页时先尝试从本地缓存更新
                if (page_to_fill > 0 && extendItems(realm, page_to_fill) > 0) {
                    LogUtil.verbose(TAG, LogModule.LM_SERVER, "fetch " + getTitle() + " of page " + page_to_fill + " from local cache");
                    // Page 0 is never served from cache because page_to_fill must be above 0.
                    num_page_loaded = page_to_fill + 1;
                    update_state_listener.onStateChanged(num_page_loaded == num_total_pages ? UpdateState.ALL_FETCHED : UpdateState.MORE_AVAILABLE_TO_FETCH, true);
                } else {
                    LogUtil.verbose(TAG, LogModule.LM_SERVER, "fetch " + getTitle() + " of page " + page_to_fill + " from server");
                    // Set before the request and cleared in onResponse's finally or in onError, so
                    // at most one request per unit is open.
                    isUpdating = true;

                    final String url = AppHelper.getUindexPath(sid, page_to_fill);
                    final int page = page_to_fill;
                    // The response is taken only from the network, never from the HTTP cache.
                    AndroidNetworking.get(url).setPriority(Priority.HIGH).setOkHttpClient(AppConst.UNIT_CLIENT).getResponseOnlyFromNetwork().build().getAsJSONObject(new JSONObjectRequestListener() {
                        @Override
                        public void onResponse(JSONObject jobj) {
                            // Runs after the outer transaction has committed, so it needs its own.
                            realm.beginTransaction();

                            try {
                                int remote_data_version = jobj.getInt("date");
                                int info = jobj.getInt("info");
                                JSONArray jitems = jobj.getJSONArray("data");

                                // 0. 对于首页获取情况下，更新 signature and date
                                if (page == 0) {
                                    // Page 0 adopts the server's signatures and version before
                                    // appendItems, so the appended rows get the new version.
                                    JSONArray jsignatures = jobj.getJSONArray("signature");
                                    updateSignature(jsignatures, realm);
                                    date = remote_data_version;
                                }

                                LogUtil.verbose(TAG, LogModule.LM_REALM, getTitle() + " page " + page + " updated");

                                // Page info is refreshed on every page, not only on page 0.
                                num_total_pages = unitTotalPagesCnt(info);
                                num_each_page = unitItemCntPerPage(info);
                                num_last_page = unitItemCntLastPage(info);

                                // After page 0 sets date, this can trigger only for later pages.
                                // It fires when the server moved to a newer version, and the
                                // signatures are then cleared.
                                if (remote_data_version > date) {
                                    invalidateSignature();
                                }

                                // Set before appendItems; a later JSONException rolls this back
                                // with everything else.
                                num_page_loaded = page + 1;

                                int added_item_count = appendItems(realm, jitems);

                                if (page == 0) {
                                    // Runs after appending, so only rows of earlier versions are
                                    // deactivated.
                                    deactivateItemsOfOldVersion(realm);
                                }

                                if (page == 0 && added_item_count > 0) {
                                    activateRefreshSUnitItem(realm);
                                }

                                // The listener runs inside the transaction, before commit.
                                update_state_listener.onStateChanged(num_page_loaded == num_total_pages ? UpdateState.ALL_FETCHED : UpdateState.MORE_AVAILABLE_TO_FETCH, true);

                                realm.commitTransaction();
                            } catch (JSONException ex) {
                                LogUtil.warning(TAG, LogModule.LM_REALM, AppHelper.stackTraceToString(ex));
                                // Cancelling the transaction undoes every Realm change made in
                                // this callback, including date and signature updates.
                                realm.cancelTransaction();
                                LogUtil.warning(TAG, LogModule.LM_SERVER, "data invalid: " + getTitle() + " " + url);

                                // A separate transaction keeps the listener's context the same as
                                // on success.
                                realm.beginTransaction();
                                update_state_listener.onStateChanged(UpdateState.FAIL_RETRY_LATER, true);
                                realm.commitTransaction();
                            } finally {
                                // isUpdating is cleared on both success and JSON failure.
                                isUpdating = false;
                            }
                        }

                        @Override
                        public void onError(ANError requestError) {
                            LogUtil.info(TAG, LogModule.LM_SERVER, "fail to fetch: " + getTitle() + " " + url + "\n" + requestError.toString());

                            realm.beginTransaction();
                            update_state_listener.onStateChanged(UpdateState.FAIL_RETRY_LATER, true);
                            realm.commitTransaction();
                            isUpdating = false;

                        }
                    });
                }
            }
        }

        realm.commitTransaction();
    }

    public enum UpdateState {
        /**
         * Reported only when a fetch is already in flight.
         */
        UPDATING,
        MORE_AVAILABLE_TO_FETCH,
        ALL_FETCHED,
        FAIL_RETRY_LATER,
    }

    public interface UpdateStateListener {
        /**
         * showInUi is false for the in-flight case and for the delayed completion after
         * pull-to-refresh.
         */
        void onStateChanged(UpdateState newState, boolean showInUi);
    }

    /**
     * Returns null when the unit is missing and do_create is false. Creating requires an open
     * transaction.
     */
    public static SUnit findSingleSUnit(Realm realm, int sid, boolean do_create) {
        SUnit unit = realm.where(SUnit.class)
                .equalTo("sid", sid)
                .findFirst();

        if (unit == null && do_create) {
            unit = new SUnit();
            unit.setSid(sid);
            unit = realm.copyToRealmOrUpdate(unit);

            if (sid != 0) {
                SUnitItem.setupSingleSUnitItemForRefresh(realm, unit);
            }
        }

        return unit;
    }

    /**
     * True when no unit of the tab still has a null title, including when the tab has no units.
     */
    public static boolean isAllSUnitReadyForTab(Realm realm, int tab_sid) {
        return realm.where(SUnit.class)
                .equalTo("tab.sid", tab_sid)
                .isNull("title")
                .findAll()
                .isEmpty();
    }

    public abstract static class SyncCallback {
        public abstract void onDone();
    }

    /**
     * On success the unit is updated and onDone is called inside one transaction. A JSON error
     * rolls back and skips onDone, and a network error is ignored, so the callback may never run.
     */
    public static void updateOrCreateSingleSUnitFromOnline(final Realm realm, final int sid, final SyncCallback callback) {
        AndroidNetworking
                .get(AppHelper.getUinfoCachePath(sid))
                .setPriority(Priority.HIGH)
                .setOkHttpClient(AppConst.UNIT_CLIENT)
                .getResponseOnlyFromNetwork()
                .build()
                .getAsJSONObject(new JSONObjectRequestListener() {
                    @Override
                    public void onResponse(JSONObject jobj) {
                        realm.beginTransaction();
                        try {
                            updateOrCreateSingleSUnit(realm, jobj);
                            callback.onDone();
                            realm.commitTransaction();
                        } catch (JSONException ex) {
                            realm.cancelTransaction();
                            LogUtil.warning(TAG, LogModule.LM_REALM, AppHelper.stackTraceToString(ex));
                        }
                    }

                    @Override
                    public void onError(ANError requestError) {
                    }
                });
    }

    /**
     * Each key is required; a missing one makes the getters throw JSONException, which the caller
     * turns into a rollback.
     */
    public static SUnit updateOrCreateSingleSUnit(Realm realm, JSONObject jobj) throws JSONException {
        int sid = jobj.getInt("id");
        String title = jobj.getString("title");
        String title_b5 = jobj.getString("title_b5");
        int cap = jobj.getInt("cap");
        boolean order_l2h = jobj.getBoolean("reverse");
        String path = jobj.getString("path");
        String md5 = jobj.getString("hash");
        SUnit unit = findSingleSUnit(realm, sid, true);
        // A newly created unit has a null md5, so it always receives the metadata; an unchanged
        // hash leaves existing fields untouched.
        if (!md5.equals(unit.getMd5())) {
            unit.setTitle(title);
            unit.setTitle_b5(title_b5);
            unit.setCap(cap);
            unit.setOrder_l2h(order_l2h);
            unit.setPath(path);
            unit.setMd5(md5);
        }
        return unit;
    }

    // 删除所有其他 SUnitModel
    public static void deleteAllExceptThose(Realm realm, List<Integer> sids_to_keep) {
        // Removes every unit whose sid is not listed; only SUnit objects are deleted here.
        RealmResults<SUnit> deletion_models = realm.where(SUnit.class)
                .not()
                .in("sid", AppHelper.toIntegerArray(sids_to_keep))
                .findAll();

        for (SUnit md: deletion_models) {
            md.deleteFromRealm();
        }
    }

    /**
     * Currently returns the plain title; title_b5 is not consulted.
     */
    public String getAdaptiveTitle() {
        return getTitle();
    }
}
