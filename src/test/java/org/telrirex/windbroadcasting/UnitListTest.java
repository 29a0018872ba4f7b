/*
 * Robolectric tests of a unit's list in MainActivity, run against the local back end that AppRun
 * provides. Each test first resets through MainScreenTest.freshProcess. It then drives the screen
 * by scrolling, tapping and pulling, and checks three things: the rows drawn, the requests in
 * AppRun.backend().requests(), and the Realm rows. The helpers scrollToEnd, pull, field and texts
 * turn the list into strings, fire the refresh listener and read private members by reflection.
 */
package org.telrirex.windbroadcasting;

import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.support.v4.app.Fragment;
import android.support.v4.view.ViewPager;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.google.android.gms.ads.formats.NativeAd;
import com.google.android.gms.ads.formats.NativeCustomTemplateAd;

import io.realm.Realm;

import org.json.JSONObject;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowToast;
import org.telrirex.android.SOH.R;
import org.telrirex.windbroadcasting.activity.MainActivity;
import org.telrirex.windbroadcasting.adapter.BaseRowAdapter;
import org.telrirex.windbroadcasting.adapter.ContentItemAdapter;
import org.telrirex.windbroadcasting.adapter.ContentItemWideAdapter;
import org.telrirex.windbroadcasting.component.NativeAdManager;
import org.telrirex.windbroadcasting.component.SUnitItemAdapter;
import org.telrirex.windbroadcasting.database.Item;
import org.telrirex.windbroadcasting.database.SUnit;
import org.telrirex.windbroadcasting.database.SUnitItem;
import org.telrirex.windbroadcasting.fragment.ArticleFragment;
import org.telrirex.windbroadcasting.fragment.UnitFragment;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

/** A unit's list: pages from the back end, rows by layout, refresh, items of missing units, ad rows. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h640dp")
@SuppressWarnings("unchecked")
public class UnitListTest extends AppRun {

    @Before
    public void freshStart() throws Exception {
        MainScreenTest.freshProcess();
    }

    /**
     * Position 0 is the slide row; its title view sits outside the pager, yet it changes as soon
     * as the current slide changes. Scrolling past the loaded rows must have requested page 1 of
     * unit 101. Switching the tab pager then shows another unit's list.
     */
    @Test
    public void rowsAreDrawnByTheirLayoutsAndTheRefreshRowLoadsTheNextPage() {
        MainActivity main = AppRun.launchMain();
        RecyclerView list = MainScreenTest.unitList(main);
        ViewPager slides = list.findViewHolderForAdapterPosition(0).itemView.findViewById(R.id.pager);
        TextView slideTitle = list.findViewHolderForAdapterPosition(0).itemView.findViewById(R.id.title);
        assertEquals(2, slides.getAdapter().getCount());
        assertEquals("焦点一：新馆开放", slideTitle.getText().toString());
        slides.setCurrentItem(1);
        assertEquals("焦点二：夏季音乐节", slideTitle.getText().toString());

        // Reaching the refresh row at the end is what triggers the next page, so the request below
        // exists only after this scroll.
        List<String> rows = scrollToEnd(list);
        assertTrue(AppRun.backend().requests().contains("GET /cache/uindex/uindex-101-1"));
        // Each entry is "viewType firstText"; type-0 entries carry no text and are zero-height
        // (checked in scrollToEnd), and the list ends with the type 999 row.
        assertEquals("[921 焦点二：夏季音乐节, 0, 121 城市新闻：地铁新线通车, 0, 131 天气：本周晴到多云, 0, 143 科技：新款手机发布, 0, "
                + "221 体育：两场比赛回顾, 0, 1 简讯：图书馆延长开放, 0, 999 没有更多数据咯]", rows.toString());

        // The list is looked up again after the page change, because the visible unit list is a
        // different RecyclerView now.
        MainScreenTest.tabFragment(main).getView().<ViewPager>findViewById(R.id.pager).setCurrentItem(1);
        AppRun.idle(1000);
        assertEquals("[311 专题：老街新貌, 0, 343 专题：江边步道, 0, 999 没有更多数据咯]",
                scrollToEnd(MainScreenTest.unitList(main)).toString());
    }

    /**
     * A pull reloads page 0 only after ageUnit makes the stored copy older; two quick pulls give
     * one request. With the back end stopped, the last row shows the error title; once it is back,
     * a pull asks again.
     */
    @Test
    public void pullToRefreshReloadsFromTheBackEndOnlyWhenTheIndexIsNewer() throws Exception {
        MainActivity main = AppRun.launchMain();
        SwipeRefreshLayout refresh = (SwipeRefreshLayout) MainScreenTest.unitList(main).getParent();
        SUnitItemAdapter adapter = (SUnitItemAdapter) MainScreenTest.unitList(main).getAdapter();
        // Baseline, so the checks below count only the requests that these pulls made.
        int before = AppRun.backend().requests().size();
        pull(refresh);
        // onRefresh turns the spinner on at once; it goes off when the load ends.
        assertTrue(refresh.isRefreshing());
        AppRun.idle(1500);
        assertFalse(refresh.isRefreshing());
        assertFalse(AppRun.backend().requests().subList(before, AppRun.backend().requests().size())
                .contains("GET /cache/uindex/uindex-101-0"));

        ageUnit(101);  // the stored copy is older than the unit index
        pull(refresh);
        pull(refresh);  // while the first page is on its way: not asked for twice
        AppRun.idle(1500);
        assertFalse(refresh.isRefreshing());
        assertEquals(1, Collections.frequency(AppRun.backend().requests().subList(before, AppRun.backend().requests().size()),
                "GET /cache/uindex/uindex-101-0"));
        // The reload writes the date from the index into the stored unit.
        assertEquals(20240601, SUnit.findSingleSUnit(SohApplication.getInstance().getItemRealm(), 101, false).getDate());

        AppRun.stopBackend();
        ageUnit(101);
        pull(refresh);
        AppRun.idle(1500);
        assertFalse(refresh.isRefreshing());
        assertEquals("获取数据出错，请稍后再试。", adapter.getItem(adapter.getItemCount() - 1).getItem().getTitle());
        // Called on its own so the back end serves again; the assertion on the next request needs
        // it running.
        AppRun.backend();
        pull(refresh);  // the failed request is over: the next pull asks again
        AppRun.idle(1500);
        assertTrue(AppRun.backend().requests().contains("GET /cache/uindex/uindex-101-0"));
        // After the retry the last row carries a different status title from the error one.
        assertEquals("获取数据中……", adapter.getItem(adapter.getItemCount() - 1).getItem().getTitle());
    }

    /**
     * Sets the stored date of unit sid to an earlier fixed value. Realm accepts the change only
     * inside a write transaction.
     */
    private static void ageUnit(int sid) {
        Realm realm = SohApplication.getInstance().getItemRealm();
        realm.beginTransaction();
        SUnit.findSingleSUnit(realm, sid, false).setDate(20240501);
        realm.commitTransaction();
    }

    /**
     * Runs on a shorter screen, so position 6 is the row that scrollBy(0, 300) brings into view. A
     * row of a unit not yet stored shows the placeholder, and a tap shows the toast and pushes
     * nothing. Once uinfo-205 arrives, the row shows the unit and opens UnitFragment.
     */
    @Test
    @Config(qualifiers = "w320dp-h470dp")
    public void anItemOfAMissingUnitFetchesItAndStaysUnclickableUntilThen() {
        MainActivity main = AppRun.launchMain();
        main.findViewById(R.id.navigation).findViewById(2).performClick();
        // Waits up to 5000 ms for the new tab's list to exist and hold rows before reading
        // positions.
        AppRun.idleUntil(() -> MainScreenTest.unitList(main) != null && MainScreenTest.unitList(main).getAdapter().getItemCount() > 0, 5000);
        RecyclerView list = MainScreenTest.unitList(main);
        list.scrollBy(0, 300);  // the row of item a2004 (unit 205) comes into view
        View row = list.findViewHolderForAdapterPosition(6).itemView;
        ImageView image = row.findViewById(R.id.image0);
        assertEquals(48, ((BitmapDrawable) image.getDrawable()).getBitmap().getWidth());  // placeholder_s

        row.performClick();
        assertEquals(main.getString(R.string.toast_sunit_item_unclickable_info), ShadowToast.getTextOfLatestToast());
        // An empty back stack proves the tap opened nothing.
        assertEquals(0, main.getSupportFragmentManager().getBackStackEntryCount());

        AppRun.idle(1500);
        assertTrue(AppRun.backend().requests().contains("GET /cache/uinfo/uinfo-205"));
        assertTrue(texts(list.findViewHolderForAdapterPosition(6).itemView).contains("故事会"));
        image = list.findViewHolderForAdapterPosition(6).itemView.findViewById(R.id.image0);
        Bitmap picture = ((BitmapDrawable) image.getDrawable()).getBitmap();
        // A 2:1 crop gives width = 2 × height, e.g. a height of 100 px means a width of 200 px.
        assertEquals(picture.getHeight() * 2, picture.getWidth());  // news-b.png cropped 2:1
        list.findViewHolderForAdapterPosition(6).itemView.performClick();
        AppRun.idle(1500);
        Fragment top = main.getSupportFragmentManager().findFragmentById(R.id.main_container);
        assertTrue(top instanceof UnitFragment);
        assertEquals("故事会", main.getSupportActionBar().getCustomView().<TextView>findViewById(R.id.title).getText().toString());
        assertTrue(texts(top.getView()).contains("故事会第一集"));
    }

    /**
     * With no ad filled, the ad slots still take positions but show as empty type-0 rows, and item
     * rows keep opening articles.
     */
    @Test
    public void withNoAdFilledTheAdRowsStayEmptyAndTheListStillWorks() throws Exception {
        MainActivity main = AppRun.launchMain();
        AppRun.idle(1500);
        RecyclerView list = MainScreenTest.unitList(main);
        SUnitItemAdapter adapter = (SUnitItemAdapter) list.getAdapter();
        Method adIndexOf = SUnitItemAdapter.class.getDeclaredMethod("adIndexOf", int.class);
        adIndexOf.setAccessible(true);
        // adIndexOf maps an adapter position to an ad slot: 3 → 0 and 7 → 1, while positions 1 and
        // 5 hold no ad and give null.
        assertEquals(0, adIndexOf.invoke(adapter, 3));  // after the 2nd item, then after every 2nd
        assertEquals(1, adIndexOf.invoke(adapter, 7));
        assertNull(adIndexOf.invoke(adapter, 1));
        assertNull(adIndexOf.invoke(adapter, 5));
        // Both the stage and the buffer are private, so they are read through field(). STAGE_FAIL
        // with an empty buffer is the no-fill state.
        assertEquals("STAGE_FAIL", field(field(adapter, "adRefresher"), "currentStage").toString());
        assertTrue(((List<?>) field(field(adapter, "adRefresher"), "adBuffer")).isEmpty());

        // Positions 3 and 7 come out as "0", the empty zero-height ad rows that adIndexOf
        // reported.
        List<String> rows = scrollToEnd(list);
        assertEquals("0", rows.get(3));
        assertEquals("0", rows.get(7));
        list.scrollToPosition(2);
        AppRun.idle(500);
        list.findViewHolderForAdapterPosition(2).itemView.performClick();
        AppRun.idle(1000);
        assertTrue(main.getSupportFragmentManager().findFragmentById(R.id.main_container) instanceof ArticleFragment);
        AppRun.idle(500);  // the debounce of row clicks has passed
    }

    /**
     * Two rows are written straight into Realm for unit 102. One has type video with layout 311,
     * the other an unknown layout 555. Both must still be drawn, and tapping the video row must
     * leave the back stack empty.
     */
    @Test
    public void rowsOfAnUnknownLayoutOrTypeAreDrawnAndATapOnThemOpensNothing() throws Exception {
        MainActivity main = AppRun.launchMain();
        MainScreenTest.tabFragment(main).getView().<ViewPager>findViewById(R.id.pager).setCurrentItem(1);
        AppRun.idle(1000);
        Realm realm = SohApplication.getInstance().getItemRealm();
        realm.beginTransaction();
        SUnit unit = SUnit.findSingleSUnit(realm, 102, false);
        // Orders go below the unit's smallest: x1 gets min−1 and x2 gets min−2. The list shows
        // lower orders first, so x2 ("555", no text) lands at 0 and x1 ("311 x1") at 1.
        int order = unit.getMinOrderValue(realm);
        for (JSONObject json : new JSONObject[]{SyncTest.item("x1", 5401).put("type", "video").put("layout", 311),
                SyncTest.item("x2", 5402).put("layout", 555)}) {
            SUnitItem row = SUnitItem.findSingleSUnitItem(realm, unit, Item.findSingleItem(realm, json, true), true);
            // Version, order and active flag are set here so the new rows take part in the unit's
            // current list.
            row.setVersion(unit.getDate());
            row.setOrder(--order);
            row.setActive(true);
        }
        realm.commitTransaction();
        // Lets the Realm change reach the adapter before the list is read.
        AppRun.idle(500);

        RecyclerView list = MainScreenTest.unitList(main);
        list.scrollToPosition(0);
        AppRun.idle(500);
        List<String> rows = scrollToEnd(list);
        assertEquals("555", rows.get(0));
        assertEquals("311 x1", rows.get(1));
        list.scrollToPosition(1);
        AppRun.idle(500);
        list.findViewHolderForAdapterPosition(1).itemView.performClick();
        AppRun.idle(1000);
        assertEquals(0, main.getSupportFragmentManager().getBackStackEntryCount());
    }

    /**
     * One holder is reused for two items. Binding first an item with pictures, then one without,
     * must reset all three image views to the placeholder rather than leave the earlier pictures.
     */
    @Test
    public void aRowBoundAgainToAnItemWithoutImagesShowsThePlaceholders() throws Exception {
        MainActivity main = AppRun.launchMain();
        Realm realm = SohApplication.getInstance().getItemRealm();
        realm.beginTransaction();
        SUnit unit = SUnit.findSingleSUnit(realm, 102, false);
        SUnitItem bare = SUnitItem.findSingleSUnitItem(realm, unit, Item.findSingleItem(realm, SyncTest.item("bare", 5403), true), true);
        realm.commitTransaction();
        SUnitItem pictured = SUnitItem.findSingleSUnitItem(realm, 102, 1021);
        for (BaseRowAdapter adapter : new BaseRowAdapter[]{new ContentItemAdapter(realm, null), new ContentItemWideAdapter(realm, null)}) {
            RecyclerView.ViewHolder holder = adapter.createViewHolder(MainScreenTest.unitList(main));
            adapter.bindViewHolder(holder, pictured);
            for (int id : new int[]{R.id.image0, R.id.image1, R.id.image2}) {
                ImageView image = holder.itemView.findViewById(id);
                // idleUntil returns false if no real picture replaced the 48-px placeholder within
                // 5000 ms.
                assertTrue(AppRun.idleUntil(() -> image.getDrawable() instanceof BitmapDrawable
                        && ((BitmapDrawable) image.getDrawable()).getBitmap().getWidth() != 48, 5000));
            }
            adapter.bindViewHolder(holder, bare);
            AppRun.idle(300);
            for (int id : new int[]{R.id.image0, R.id.image1, R.id.image2}) {
                ImageView image = holder.itemView.findViewById(id);
                assertEquals(48, ((BitmapDrawable) image.getDrawable()).getBitmap().getWidth());  // placeholder_s
            }
        }
    }

    /**
     * A NativeAdManager holds one shown ad whose template count is 1. A refresh during the pending
     * request restarts fetching, and with no fill it ends in STAGE_FAIL with the count released. A
     * second refresh, while the old ad is still shown, ends in the same stage.
     */
    @Test
    public void aRefreshDuringAnAdRequestRestartsFetchingAndAShownAdIsReleasedOnce() throws Exception {
        AppRun.launchMain();
        NativeAdManager manager = new NativeAdManager("要闻", new NativeAdManager.AdFetchListener() {
            @Override
            public void onAdReady(int index) {
            }
        });
        Field refresh = NativeAdManager.class.getDeclaredField("refreshEnabled");
        refresh.setAccessible(true);
        // The refresh path runs only with refreshEnabled set, so the private flag is forced on.
        refresh.set(manager, true);
        NativeCustomTemplateAd shown = templateAd("10129728", "新品上市 \uD83C\uDF89");  // an emoji in the headline
        ((List<Object>) field(manager, "adBuffer")).add(shown);
        Method key = NativeAdManager.class.getDeclaredMethod("templateKey", NativeCustomTemplateAd.class);
        key.setAccessible(true);
        Map<String, Integer> counts = (Map<String, Integer>) field(manager, "templateCounts");
        // The key comes from the manager's own templateKey, so the count sits under the entry the
        // manager itself looks up; the headline includes an emoji.
        counts.put((String) key.invoke(manager, shown), 1);

        manager.getAd(0);
        manager.refreshIfViewed();  // the first request is still on its way
        // refreshIfViewed during the pending request marks a restart instead of starting a second
        // request.
        assertEquals("STAGE_RESTART", field(manager, "currentStage").toString());
        AppRun.idle(1000);          // it fails: fetching starts over, and ends as no ad is filled
        assertEquals("STAGE_FAIL", field(manager, "currentStage").toString());
        assertTrue(counts.isEmpty());

        manager.getAd(0);           // the old ad is still shown there, its count already released
        manager.refreshIfViewed();
        AppRun.idle(1000);
        assertEquals("STAGE_FAIL", field(manager, "currentStage").toString());
    }

    /**
     * A minimal template ad: the same headline for every asset name, no images, and impressions
     * and clicks that do nothing.
     */
    private static NativeCustomTemplateAd templateAd(String templateId, String headline) {
        return new NativeCustomTemplateAd() {
            public String getCustomTemplateId() { return templateId; }
            public CharSequence getText(String assetName) { return headline; }
            public NativeAd.Image getImage(String assetName) { return null; }
            public void recordImpression() { }
            public void performClick(String assetName) { }
        };
    }

    /** Scrolls down as a finger does to the end, noting each row as "viewType text" ("0": an empty ad row). */
    private static List<String> scrollToEnd(RecyclerView list) {
        // Keyed by adapter position, so a row seen on several passes is kept once, and rows come
        // out in list order.
        TreeMap<Integer, String> rows = new TreeMap<>();
        // Stops after three passes in a row where the list cannot scroll further; any pass that
        // can scroll resets the count. With 200 ms idle per pass, a page loaded by the refresh row
        // gets about 600 ms to extend the list.
        for (int still = 0; still < 3; still = list.canScrollVertically(1) ? 0 : still + 1) {
            for (int c = 0; c < list.getChildCount(); c++) {
                View child = list.getChildAt(c);
                // Children being removed or animated have no adapter position (−1) and are
                // skipped.
                if (list.getChildAdapterPosition(child) < 0) continue;
                List<String> texts = texts(child);
                int type = list.getChildViewHolder(child).getItemViewType();
                if (type == 0) assertEquals(0, child.getHeight());
                // A later pass overwrites the entry, so the last text seen for a position wins.
                rows.put(list.getChildAdapterPosition(child), type + (texts.isEmpty() ? "" : " " + texts.get(0)));
            }
            list.scrollBy(0, 150);
            AppRun.idle(200);
        }
        return new ArrayList<>(rows.values());
    }

    /** What the end of the pull gesture calls (its end animation needs frames the host does not draw). */
    private static void pull(SwipeRefreshLayout layout) throws Exception {
        ((SwipeRefreshLayout.OnRefreshListener) field(layout, "mListener")).onRefresh();
    }

    /**
     * getDeclaredField searches only the runtime class itself, so a field declared in a superclass
     * throws NoSuchFieldException.
     */
    private static Object field(Object owner, String name) throws Exception {
        Field field = owner.getClass().getDeclaredField(name);
        field.setAccessible(true);
        return field.get(owner);
    }

    /**
     * Returns the visible texts in the order AppRun.visibleTexts adds them; scrollToEnd uses only
     * the first.
     */
    private static List<String> texts(View view) {
        List<String> out = new ArrayList<>();
        AppRun.visibleTexts(view, out);
        return out;
    }
}
