/*
 * Launches MainActivity at 360×640 dp and checks the bottom-navigation tabs, each tab's unit strip
 * and pager, the remembered tab and unit, the title bar, and content screens pushed over the main
 * screen. Before each test, freshProcess replaces the EventBus and empties BackgroundScheduler's
 * task maps, so that nothing from the previous launch keeps running. Helpers find views through
 * the fragment tree: MainFragment is the first fragment, it holds the TabFragment in
 * container_tab, and the unit fragments sit in that fragment's child manager. Other helpers read
 * private state by reflection, namely MainActivity's title stack and the item realm's registered
 * change listeners.
 */
package org.telrirex.windbroadcasting;

import android.os.Handler;
import android.support.design.widget.BottomNavigationView;
import android.support.design.widget.TabLayout;
import android.support.v4.app.Fragment;
import android.support.v4.view.ViewPager;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.webkit.WebView;
import android.widget.TextView;

import io.realm.BaseRealm;
import io.realm.Realm;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.telrirex.android.SOH.R;
import org.telrirex.windbroadcasting.activity.MainActivity;
import org.telrirex.windbroadcasting.component.SlidePagerAdapter;
import org.telrirex.windbroadcasting.database.LogHit;
import org.telrirex.windbroadcasting.database.SUnit;
import org.telrirex.windbroadcasting.fragment.ArticleFragment;
import org.telrirex.windbroadcasting.fragment.MainFragment;
import org.telrirex.windbroadcasting.fragment.TabFragment;
import org.telrirex.windbroadcasting.fragment.UnitFragment;
import org.telrirex.windbroadcasting.util.BackgroundScheduler;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The main screen: tabs of units, what is remembered, the title bar; content screens over it. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h640dp")
public class MainScreenTest extends AppRun {

    @Before
    public void freshStart() throws Exception {
        freshProcess();
    }

    /**
     * What a new process would have: a fresh EventBus, and a BackgroundScheduler singleton without
     * the previous test's tasks (its periodic pollers would otherwise keep their ids taken).
     */
    static void freshProcess() throws Exception {
        AppRun.resetEventBus();
        // The singleton sits in a static field, so it is read with a null receiver.
        Field instance = BackgroundScheduler.class.getDeclaredField("instance");
        instance.setAccessible(true);
        // Each pair names a task map and the handler those tasks were posted to, one for the
        // background queue and one for the main queue.
        for (String[] queue : new String[][]{{"backgroundTasks", "backgroundHandler"}, {"mainTasks", "mainHandler"}}) {
            Field tasks = BackgroundScheduler.class.getDeclaredField(queue[0]);
            Field handler = BackgroundScheduler.class.getDeclaredField(queue[1]);
            tasks.setAccessible(true);
            handler.setAccessible(true);
            Map<?, ?> map = (Map<?, ?>) tasks.get(instance.get(null));
            // Each runnable is removed from its handler before the map is cleared; otherwise an
            // already posted runnable would still fire in the next test.
            for (Object task : map.values()) ((Handler) handler.get(instance.get(null))).removeCallbacks((Runnable) task);
            map.clear();
        }
    }

    @Test
    public void tabsPageTheirUnitsAndTheLastTabAndUnitAreRemembered() throws Exception {
        MainActivity main = AppRun.launchMain();
        // Navigation item ids are tab sids, so 1 is the first tab and the click on id 2 below
        // opens the second.
        assertEquals(1, navigation(main).getSelectedItemId());
        TabLayout units = tabView(main, R.id.indicator);
        ViewPager pager = tabView(main, R.id.pager);
        assertEquals(2, units.getTabCount());
        assertEquals("专题", units.getTabAt(1).getText().toString());
        // The root title follows the selected unit's name, "要闻" first and then "专题" after the
        // switch.
        assertEquals("要闻", rootTitle(main));

        units.getTabAt(1).select();
        AppRun.idle(1000);
        assertEquals(1, pager.getCurrentItem());
        assertEquals("专题", rootTitle(main));
        assertTrue(texts(unitList(main)).contains("专题：老街新貌"));

        navigation(main).findViewById(2).performClick();
        AppRun.idle(1000);
        assertEquals("节目", ((TabLayout) tabView(main, R.id.indicator)).getTabAt(0).getText().toString());
        assertEquals("节目", rootTitle(main));

        // the next start: the first run's other started intents (e.g. the permission request) are let go
        while (shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity() != null) ;
        AppRun.resetEventBus();
        MainActivity again = AppRun.launchMain();
        // The new launch reopens tab 2, the last one selected.
        assertEquals(2, navigation(again).getSelectedItemId());
        navigation(again).findViewById(1).performClick();
        AppRun.idle(1000);
        // Returning to tab 1 restores its last unit, position 1, in both the strip and the pager.
        assertEquals(1, ((TabLayout) tabView(again, R.id.indicator)).getSelectedTabPosition());
        assertEquals(1, ((ViewPager) tabView(again, R.id.pager)).getCurrentItem());
    }

    @Test
    public void aPostRowOpensItsArticleRecordsTheHitAndBackReturns() throws Exception {
        MainActivity main = AppRun.launchMain();
        RecyclerView list = unitList(main);
        // The row at position 2 is a post whose article page is 1002.
        list.findViewHolderForAdapterPosition(2).itemView.performClick();
        AppRun.idle(1000);

        Fragment top = main.getSupportFragmentManager().findFragmentById(R.id.main_container);
        assertTrue(top instanceof ArticleFragment);
        WebView web = top.getView().findViewById(R.id.articleView);
        assertEquals("http://127.0.0.1:8089/pages/1002.html", shadowOf(web).getLastLoadedUrl());
        // On an article the left button is fully shown and the title text is empty.
        assertEquals(1f, titleBar(main, R.id.btn_left).getAlpha(), 0f);
        assertEquals("", ((TextView) titleBar(main, R.id.title)).getText().toString());
        // The hit records the type "news", the item sid 1002 and the unit sid 101 as cid.
        JSONObject hit = LogHit.findAllItems().getJSONObject(0);
        assertEquals("news", hit.getString("tpe"));
        assertEquals(1002, hit.getInt("sid"));
        assertEquals(101, hit.getInt("cid"));

        main.onBackPressed();
        AppRun.idle(1000);
        assertEquals(0, main.getSupportFragmentManager().getBackStackEntryCount());
        assertTrue(list.isShown());

        // The row at position 0 is a slide, which has its own pager.
        ViewPager slides = list.findViewHolderForAdapterPosition(0).itemView.findViewById(R.id.pager);
        slides.setCurrentItem(1);
        // A ViewPager's children need not be in page order, so the page is found by its position
        // tag instead of its child index.
        for (int i = 0; i < slides.getChildCount(); i++) {
            if (Integer.valueOf(1).equals(slides.getChildAt(i).getTag(R.id.tag_position))) slides.getChildAt(i).performClick();
        }
        AppRun.idle(1000);
        top = main.getSupportFragmentManager().findFragmentById(R.id.main_container);
        assertEquals("http://127.0.0.1:8089/pages/1012.html",
                shadowOf((WebView) top.getView().findViewById(R.id.articleView)).getLastLoadedUrl());
        // The slide child's article page is recorded as the second hit.
        assertEquals(1012, LogHit.findAllItems().getJSONObject(1).getInt("sid"));
        AppRun.idle(500);
    }

    @Test
    public void aUnitOpenedFromAPathShowsOverTheMainScreenAndTheBackButtonPopsIt() {
        MainActivity main = AppRun.launchMain();
        main.openSunit(205);  // not a known unit: nothing opens
        main.openSunit(77);
        AppRun.idle(2000);

        Fragment top = main.getSupportFragmentManager().findFragmentById(R.id.main_container);
        assertTrue(top instanceof UnitFragment);
        assertEquals(1, main.getSupportFragmentManager().getBackStackEntryCount());
        // A pushed unit shows its own title at full opacity and hides the background image; going
        // back reverses both.
        assertEquals("互动", ((TextView) titleBar(main, R.id.title)).getText().toString());
        assertEquals(1f, titleBar(main, R.id.title).getAlpha(), 0f);
        assertEquals(0f, titleBar(main, R.id.bkgImage).getAlpha(), 0f);
        assertTrue(texts(top.getView()).contains("听众调查"));

        titleBar(main, R.id.btn_left).performClick();
        AppRun.idle(1000);
        assertEquals(0, main.getSupportFragmentManager().getBackStackEntryCount());
        assertEquals(0f, titleBar(main, R.id.title).getAlpha(), 0f);
        assertEquals(1f, titleBar(main, R.id.bkgImage).getAlpha(), 0f);
    }

    @Test
    public void anotherTabReleasesTheOldTabsListenersAndATabWithoutUnitsShowsEmpty() throws Exception {
        MainActivity main = AppRun.launchMain();
        // One listener comes from the TabFragment of the first tab.
        assertEquals(1, listenersOf(TabFragment.class));
        assertTrue(listenersOf(SlidePagerAdapter.class) > 0);  // the first unit's slide row
        Realm realm = SohApplication.getInstance().getItemRealm();
        realm.beginTransaction();
        // The unit is removed before switching, so the second tab opens with no units.
        SUnit.deleteSUnitBySid(realm, 201);  // the second tab's only unit
        realm.commitTransaction();

        navigation(main).findViewById(2).performClick();
        AppRun.idle(1000);
        assertEquals(0, ((TabLayout) tabView(main, R.id.indicator)).getTabCount());
        // Still one: the old tab's listener was released and the new tab's listener was
        // registered.
        assertEquals(1, listenersOf(TabFragment.class));
        // The first tab's slide rows released their listeners when their tab was left.
        assertEquals(0, listenersOf(SlidePagerAdapter.class));
    }

    /** Change listeners on the item realm that instances of the class registered (read from the Realm stand-in). */
    private static int listenersOf(Class<?> owner) throws Exception {
        Field shared = BaseRealm.class.getDeclaredField("shared");
        shared.setAccessible(true);
        Object store = shared.get(SohApplication.getInstance().getItemRealm());
        // The shared store's listener list; each entry wraps the actual listener in a field named
        // listener.
        Field listeners = store.getClass().getDeclaredField("listeners");
        listeners.setAccessible(true);
        int count = 0;
        for (Object registration : (Iterable<?>) listeners.get(store)) {
            Field listener = registration.getClass().getDeclaredField("listener");
            listener.setAccessible(true);
            // Lambdas and inner classes are named after their outer class followed by "$", so this
            // prefix counts the listeners that the class created.
            if (listener.get(registration).getClass().getName().startsWith(owner.getName() + "$")) count++;
        }
        return count;
    }

    private static BottomNavigationView navigation(MainActivity main) {
        return main.findViewById(R.id.navigation);
    }

    static Fragment tabFragment(MainActivity main) {
        // Relies on MainFragment being the first fragment in the activity's manager.
        MainFragment mainFragment = (MainFragment) main.getSupportFragmentManager().getFragments().get(0);
        return mainFragment.getChildFragmentManager().findFragmentById(R.id.container_tab);
    }

    private static <T extends View> T tabView(MainActivity main, int id) {
        return tabFragment(main).getView().findViewById(id);
    }

    /** The list of the unit the tab's pager shows. */
    static RecyclerView unitList(MainActivity main) {
        int current = ((ViewPager) tabView(main, R.id.pager)).getCurrentItem();
        for (Fragment f : tabFragment(main).getChildFragmentManager().getFragments()) {
            // The unit fragment is matched by the position argument it was created with, not by
            // its index in the child manager; null if none matches.
            if (f.getArguments().getInt("arg_position") == current) return f.getView().findViewById(R.id.recycler_view);
        }
        return null;
    }

    private static View titleBar(MainActivity main, int id) {
        // The title bar is the action bar's custom view, so its children are found there rather
        // than in the activity layout.
        return main.getSupportActionBar().getCustomView().findViewById(id);
    }

    /** The title kept for the main screen (the root of MainActivity's title stack). */
    private static String rootTitle(MainActivity main) throws Exception {
        Field field = MainActivity.class.getDeclaredField("titleStack");
        field.setAccessible(true);
        Object stack = field.get(main);
        Method peek = stack.getClass().getDeclaredMethod("peek");
        // The stack's class is reached only by reflection, so its peek method is made accessible
        // before it is called.
        peek.setAccessible(true);
        return (String) peek.invoke(stack);
    }

    private static List<String> texts(View view) {
        List<String> out = new ArrayList<>();
        // Collects the texts under the view that AppRun.visibleTexts reports.
        AppRun.visibleTexts(view, out);
        return out;
    }
}
