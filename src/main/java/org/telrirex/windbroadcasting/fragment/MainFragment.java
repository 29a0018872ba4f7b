/*
 * Hosts a bottom navigation bar and puts a child fragment into the tab container for whichever
 * item is selected. The bar has one item per Tab record in Realm, plus a fixed settings item with
 * id 0. Id 0 shows SettingsFragment, and any other id shows a TabFragment for that Tab sid. The
 * chosen id is stored through AppHelper on each switch and read back when the bar is built.
 * selectTab lets callers jump to a tab and, for content tabs, to one unit inside it.
 */
package org.telrirex.windbroadcasting.fragment;

import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.design.widget.BottomNavigationView;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.content.ContextCompat;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;

import io.realm.Realm;
import io.realm.RealmResults;

import java.util.ArrayList;
import java.util.List;

import org.telrirex.android.SOH.R;
import org.telrirex.windbroadcasting.SohApplication;
import org.telrirex.windbroadcasting.database.Tab;
import org.telrirex.windbroadcasting.util.AppHelper;

public class MainFragment extends Fragment {

    private BottomNavigationView navigation;
    private Realm realm;

    /**
     * Each menu item id is the Tab sid, or 0 for settings, so the id alone decides which fragment
     * to create.
     */
    private BottomNavigationView.OnNavigationItemSelectedListener navListener =
            new BottomNavigationView.OnNavigationItemSelectedListener() {
                @Override
                public boolean onNavigationItemSelected(@NonNull MenuItem item) {
                    int tabId = item.getItemId();
                    FragmentManager manager = getChildFragmentManager();
                    Fragment currentFrag = manager.findFragmentById(R.id.container_tab);
                    // Reselecting the tab already shown keeps its fragment. getTabId maps any
                    // other fragment type to Integer.MAX_VALUE, so such a fragment never matches a
                    // normal tab id and is replaced.
                    if (currentFrag == null || getTabId(currentFrag) != tabId) {
                        AppHelper.setVisitedTabId(tabId);
                        Fragment nextFrag = tabId == 0
                                ? SettingsFragment.newInstance(tabId)
                                : TabFragment.newInstance(tabId);
                        manager.beginTransaction()
                            .replace(R.id.container_tab, nextFrag)
                            .commit();
                        // Runs the replace at once, so that code running right after
                        // setSelectedItemId, such as selectTab, finds the new fragment in the
                        // container.
                        manager.executePendingTransactions();
                    }
                    return true;
                }
            };

    private int getTabId(Fragment f) {
        if (f instanceof TabFragment)
            return ((TabFragment) f).getTabId();
        if (f instanceof SettingsFragment)
            return ((SettingsFragment) f).getTabId();
        return Integer.MAX_VALUE;
    }

    public static MainFragment newInstance() {
        return new MainFragment();
    }

    /**
     * Looks up the drawable by resource name at run time. The name comes from the Tab record, or
     * is "btn_tab_me" for the settings item.
     */
    private void addTab(int id, String title, String icon) {
        Drawable drawable = ContextCompat.getDrawable(getActivity(),
                getResources().getIdentifier(icon, "drawable", getActivity().getPackageName()));
        navigation.getMenu().add(Menu.NONE, id, Menu.NONE, title)
                .setIcon(drawable);
    }

    private void setupNavigation(View view) {
        navigation = view.findViewById(R.id.navigation);
        navigation.setOnNavigationItemSelectedListener(navListener);

        List<Integer> tabIds = new ArrayList<>();
        RealmResults<Tab> tabs = realm.where(Tab.class).findAll();
        for (Tab tab : tabs) {
            int id = tab.getSid();
            addTab(id, tab.getTitle(), tab.getIcon());
            tabIds.add(id);
        }
        // The settings item is added after all Realm tabs and always uses id 0, which navListener
        // maps to SettingsFragment.
        addTab(0, "我", "btn_tab_me");

        // tabIds.get(0) needs at least one Tab record in Realm, or it throws. A stored id is used
        // only if it is still one of the Realm tabs. Id 0 is never in tabIds, so a stored settings
        // visit reopens the first tab instead.
        int defaultId = AppHelper.getVisitedTabId(tabIds.get(0));
        if (!tabIds.contains(defaultId))
            defaultId = tabIds.get(0);

        // Fires navListener, which creates the first child fragment.
        navigation.setSelectedItemId(defaultId);
    }

    /**
     * Returns 2 when the shown fragment is a TabFragment and the unit id was passed to it. Returns
     * 1 otherwise, for example when tabId is 0 and settings are shown.
     */
    public int selectTab(int tabId, int sunitId) {
        if (navigation.getSelectedItemId() != tabId)
            navigation.setSelectedItemId(tabId);
        Fragment tabFrag = getChildFragmentManager().findFragmentById(R.id.container_tab);
        int returnVal;
        if (tabFrag instanceof TabFragment) {
            ((TabFragment) tabFrag).selectUnitTab(sunitId);
            returnVal = 2;
        } else {
            returnVal = 1;
        }
        return returnVal;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The Realm comes from the application object and is not closed by this fragment.
        realm = SohApplication.getInstance().getItemRealm();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        View view = inflater.inflate(R.layout.fragment_main, container, false);

        // Setup the tab bar.
        setupNavigation(view);

        return view;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }

}
