/*
 * Shows the units of one tab as ViewPager pages, with a TabLayout strip, sorted by their "order"
 * field. The live RealmResults feed the adapter. A change listener rebuilds the pager when units
 * are inserted or deleted. Selecting a tab does three things: stores the unit sid as the tab's
 * last visited block, posts a sticky IdName event with the page index, and sets the activity
 * title. UnitFragment pages compare that index with their own position to tell which page is
 * visible. onCreate must run before onCreateView, since the view code reads units.
 */
package org.telrirex.windbroadcasting.fragment;

import android.os.Bundle;
import android.support.design.widget.TabLayout;
import android.support.v4.app.Fragment;
import android.support.v4.view.ViewPager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import io.realm.OrderedCollectionChangeSet;
import io.realm.OrderedRealmCollectionChangeListener;
import io.realm.Realm;
import io.realm.RealmResults;

import org.greenrobot.eventbus.EventBus;
import org.telrirex.android.SOH.R;
import org.telrirex.windbroadcasting.SohApplication;
import org.telrirex.windbroadcasting.activity.MainActivity;
import org.telrirex.windbroadcasting.component.SavedFragmentPagerAdapter;
import org.telrirex.windbroadcasting.database.SUnit;
import org.telrirex.windbroadcasting.message.IdName;
import org.telrirex.windbroadcasting.util.AppHelper;
import org.telrirex.windbroadcasting.util.LogUtil;

public class TabFragment extends Fragment {

    private ViewPager viewPager;
    private TabLayout tabLayout;

    /**
     * Null when the fragment has no arguments. onCreateView reads it without a check, so
     * newInstance must be used.
     */
    private RealmResults<SUnit> units;
    private int tabId;

    /**
     * Index of the unit with this sid in the sorted results, or defaultPos when none matches.
     */
    private int findUnitPosition(int sid, int defaultPos) {
        // Searches the live results and maps the hit back to its index. For units ordered with
        // sids 7, 3, 9: sid 3 gives 1, and sid 5 gives defaultPos.
        SUnit unit = units.where().equalTo("sid", sid).findFirst();
        return unit == null ? defaultPos : units.indexOf(unit);
    }

    public static TabFragment newInstance(int tabId) {
        TabFragment fragment = new TabFragment();

        Bundle args = new Bundle();
        args.putInt("arg_tab_id", tabId);
        fragment.setArguments(args);

        return fragment;
    }

    private void setupPager() {
        // A new adapter is made on each call; this is how the change listener forces every page to
        // be rebuilt.
        SavedFragmentPagerAdapter adapter = new SavedFragmentPagerAdapter(getChildFragmentManager(),
                false) {
            @Override
            public int getCount() {
                return units.size();
            }

            @Override
            public CharSequence getPageTitle(int position) {
                return units.get(position).getTitle();
            }

            @Override
            public Fragment getItem(int position) {
                // Each page gets its unit sid and its index. The index is what UnitFragment
                // compares with the IdName events.
                return UnitFragment.newInstance(units.get(position).getSid(), position);
            }
        };

        viewPager.setAdapter(adapter);
    }

    private int getUnitSid(int pos) {
        return units.get(pos).getSid();
    }

    private String getUnitTitle(int pos) {
        // The activity title uses getAdaptiveTitle, while the tab strip uses getTitle.
        return units.get(pos).getAdaptiveTitle();
    }

    public int getTabId() {
        return tabId;
    }

    /**
     * Unknown sids are ignored. -1 marks "not found" because no real index is negative.
     */
    public void selectUnitTab(int unitSid) {
        int unitPos = findUnitPosition(unitSid, -1);
        if (unitPos != -1) {
            tabLayout.getTabAt(unitPos).select();
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (getArguments() != null) {
            tabId = getArguments().getInt("arg_tab_id");
            Realm realm = SohApplication.getInstance().getItemRealm();
            // The results stay live, so later Realm writes change units, and with it the page
            // count and positions the pager uses.
            units = realm.where(SUnit.class)
                    .equalTo("tab.sid", tabId).findAll().sort("order");
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        View view = inflater.inflate(R.layout.fragment_tab, container, false);

        viewPager = view.findViewById(R.id.pager);
        setupPager();

        tabLayout = view.findViewById(R.id.indicator);
        tabLayout.setupWithViewPager(viewPager);

        int initPageIdx = 0;
        if (!units.isEmpty()) {
            // Falls back to the first unit's sid when nothing is stored for this tab. A stored sid
            // that no longer exists opens page 0.
            int visitSid = AppHelper.getBlockVisitedInTab(tabId, units.get(0).getSid());
            initPageIdx = findUnitPosition(visitSid, 0);
        }
        tabLayout.addOnTabSelectedListener(new TabLayout.OnTabSelectedListener() {
            @Override
            public void onTabSelected(TabLayout.Tab tab) {
                int idx = tab.getPosition();
                LogUtil.debug("TabFragment", "onTabSelected: " + idx);
                // Stored on every selection, so the next onCreateView for this tab opens the same
                // page.
                AppHelper.setBlockVisitedInTab(tabId, getUnitSid(idx));
                // Posted as sticky, so a UnitFragment that registers later still gets the current
                // index.
                EventBus.getDefault().postSticky(new IdName(idx, getUnitTitle(idx)));
                ((MainActivity) getActivity()).setTitleText(getUnitTitle(idx));
            }

            @Override
            public void onTabUnselected(TabLayout.Tab tab) {
                LogUtil.debug("TabFragment", "onTabUnselected: " + tab.getPosition());
            }

            @Override
            public void onTabReselected(TabLayout.Tab tab) {

            }
        });
        // setupWithViewPager has already selected tab 0 before the listener was attached. If the
        // saved page is that tab, the listener's work is repeated here; otherwise select() fires
        // the listener. With no units there is no tab to select.
        if (tabLayout.getSelectedTabPosition() == initPageIdx) {
            EventBus.getDefault().postSticky(new IdName(initPageIdx, getUnitTitle(initPageIdx)));
            ((MainActivity) getActivity()).setTitleText(getUnitTitle(initPageIdx));
        } else if (!units.isEmpty()) {
            tabLayout.getTabAt(initPageIdx).select();
        }

        OrderedRealmCollectionChangeListener<RealmResults<SUnit>> listener =
                new OrderedRealmCollectionChangeListener<RealmResults<SUnit>>() {
                    @Override
                    public void onChange(RealmResults<SUnit> sUnits, OrderedCollectionChangeSet changeSet) {
                        OrderedCollectionChangeSet.Range[] deleted = changeSet.getDeletionRanges();
                        OrderedCollectionChangeSet.Range[] inserted = changeSet.getInsertionRanges();
                        // Changes that only modify units, such as an edited title, do not rebuild
                        // the pager. Only insertions or deletions shift the count and positions.
                        if (deleted.length > 0 || inserted.length > 0) {
                            setupPager();
                        }
                    }
                };
        // The listener fires on later Realm writes that touch this tab's units.
        units.addChangeListener(listener);

        return view;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // The listener added in onCreateView would otherwise rebuild the pager of this fragment.
        units.removeAllChangeListeners();
    }


}
