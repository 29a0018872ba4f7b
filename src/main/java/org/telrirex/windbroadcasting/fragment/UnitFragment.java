/*
 * Shows the items of one unit in a RecyclerView inside a pull-to-refresh layout, and loads pages
 * of items through SUnit.updateOnePage. It learns whether it is the visible page from the sticky
 * IdName events that TabFragment posts, comparing the event index with its own position. When
 * shown, it reloads if the list is at its top and logs analytics. When hidden, it calls
 * startRefresh on the adapter if it is still next to the visible page. The adapter calls back here
 * to ask for more data and to report item clicks. A click opens either another unit or the item
 * itself in MainActivity.
 */
package org.telrirex.windbroadcasting.fragment;

import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.Fragment;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.fondesa.recyclerviewdivider.RecyclerViewDivider;
import com.fondesa.recyclerviewdivider.factory.VisibilityFactory;

import io.realm.Realm;

import java.util.Date;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.telrirex.android.SOH.R;
import org.telrirex.windbroadcasting.SohApplication;
import org.telrirex.windbroadcasting.activity.MainActivity;
import org.telrirex.windbroadcasting.component.SUnitItemAdapter;
import org.telrirex.windbroadcasting.database.SUnit;
import org.telrirex.windbroadcasting.database.SUnitItem;
import org.telrirex.windbroadcasting.message.IdName;
import org.telrirex.windbroadcasting.util.AppHelper;
import org.telrirex.windbroadcasting.util.LogUtil;
import org.telrirex.windbroadcasting.util.RemoteConfigKeys;

public class UnitFragment extends Fragment implements SUnitItemAdapter.Callback {

    public static UnitFragment newInstance(int unitSid, int pos) {
        UnitFragment fragment = new UnitFragment();

        Bundle args = new Bundle();
        args.putInt("arg_unit_id", unitSid);
        args.putInt("arg_position", pos);
        fragment.setArguments(args);

        return fragment;
    }

    private SwipeRefreshLayout refreshLayout;
    /**
     * position is this page's index within its tab, as given by TabFragment.
     */
    private int unitId, position;
    /**
     * True while this page is the one named by the last IdName event. It is used to notice the
     * switch away from this page.
     */
    private boolean showing;

    RecyclerView recyclerView;

    private Realm realm;

    /**
     * If the unit no longer exists, only the spinner is stopped. Otherwise onPageStart turns the
     * spinner on and marks the title as having more to fetch. Every later state other than
     * UPDATING stops the spinner and sets the title from that state, passing !skip to
     * setRefreshTitle.
     */
    private void loadUnitPage(int id, boolean loadAll) {
        final SUnit unit = realm.where(SUnit.class)
                .equalTo("sid", unitId).findFirst();
        if (unit == null) {
            refreshLayout.setRefreshing(false);
        } else {
            unit.updateOnePage(realm, loadAll, new SUnit.PageStartListener() {
                @Override
                public void onPageStart() {
                    refreshLayout.setRefreshing(true);
                    unit.setRefreshTitle(realm, SUnit.UpdateState.MORE_AVAILABLE_TO_FETCH, false);
                }
            }, new SUnit.UpdateStateListener() {
                @Override
                public void onStateChanged(SUnit.UpdateState state, boolean skip) {
                    if (state != SUnit.UpdateState.UPDATING) {
                        refreshLayout.setRefreshing(false);
                        unit.setRefreshTitle(realm, state, !skip);
                    }
                }
            });
        }
    }

    private void onUnitShowing(boolean goGA) {
        LogUtil.debug("UnitFragment", "onUnitShowing: " + unitId + " / " + position);

        // A list scrolled down is left alone. From the top, a full load runs (loadAll true).
        if (isListAtTop())
            loadUnitPage(unitId, true);

        // goGA is false for the retry from an adjacent page, so that retry is not logged to
        // analytics.
        if (goGA) {
            SUnit unit = SUnit.findSingleSUnit(realm, unitId, false);
            if (unit != null)
                AppHelper.logUnitAnalytics(unitId, unit.getTitle());
        }
    }

    private void onUnitHiding(boolean nextOK) {
        LogUtil.debug("UnitFragment", "onUnitHiding: " + position +
                (nextOK ? ", and will still be alive." : ", and will be destroyed."));
        // nextOK is true when the new index differs from position by at most one. For example,
        // page 2 hiding for index 3 starts the adapter refresh, while page 2 hiding for index 5
        // does not.
        if (nextOK)
            ((SUnitItemAdapter) recyclerView.getAdapter()).startRefresh();
    }

    private boolean isListAtTop() {
        if (recyclerView != null) {
            LinearLayoutManager manager = (LinearLayoutManager) recyclerView.getLayoutManager();
            // -1, meaning no fully visible row (for example an empty list), also counts as the
            // top.
            if (manager != null && manager.findFirstCompletelyVisibleItemPosition() <= 0)
                return true;
        }
        return false;
    }

    @Override
    public void onRefreshRequested() {
        // Called by the adapter. Nothing happens at the top of the list. Elsewhere a partial load
        // (loadAll false) is posted 10 ms later, so it runs outside the current call.
        if (!isListAtTop()) {
            new Handler().postDelayed(new Runnable() {
                @Override
                public void run() {
                    loadUnitPage(unitId, false);
                }
            }, 10);
        }
    }

    @Override
    public void onItemClicked(SUnitItem item, int position) {
        int sunitId = item.getItem().getSunit_id();
        // A nonzero sunit_id marks the item as a link to another unit. With 0, the item itself is
        // opened, and its list index is stored on it first.
        if (sunitId != 0) {
            ((MainActivity) getActivity()).openSunit(sunitId);
        } else {
            item.index = position;
            ((MainActivity) getActivity()).openItem(item);
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (getArguments() != null) {
            unitId = getArguments().getInt("arg_unit_id");
            position = getArguments().getInt("arg_position");
        }
        realm = SohApplication.getInstance().getItemRealm();
        // The removal runs synchronously on the shared Realm before onCreateView builds the
        // adapter, so expired items are never listed.
        if (unitId == RemoteConfigKeys.interactionSuid) {
            // special case: delete expired items
            realm.beginTransaction();
            SUnitItem.deleteItemsExpired(realm, unitId, new Date());
            realm.commitTransaction();
        }
        LogUtil.debug("UnitFragment", "onCreate: " + unitId + " / " + position);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        View view = inflater.inflate(R.layout.fragment_unit, container, false);
        // The cast below needs the root view to be the SwipeRefreshLayout, so a wrong layout fails
        // here with a clear message.
        if (!(view instanceof SwipeRefreshLayout)) {
            throw new RuntimeException("fragment_unit.xml top element must be SwipeRefreshLayout.");
        }

        refreshLayout = (SwipeRefreshLayout) view;
        refreshLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                // Pull-to-refresh always does a full load (loadAll true).
                loadUnitPage(unitId, true);
            }
        });

        recyclerView = view.findViewById(R.id.recycler_view);

        LinearLayoutManager layoutManager = new LinearLayoutManager(getActivity());
        recyclerView.setLayoutManager(layoutManager);
        // The adapter gets the same Realm and unit id, and reports back through this fragment's
        // Callback methods.
        recyclerView.setAdapter(new SUnitItemAdapter(realm, unitId, this));

        RecyclerViewDivider.with(getContext())
                .visibilityFactory(new VisibilityFactory() {
                    @Override
                    public int displayDividerForItem(int groupCount, int idx) {
                        SUnitItemAdapter adapter = (SUnitItemAdapter) recyclerView.getAdapter();
                        // Content rows and other rows get different visibility codes, so dividers
                        // follow adapter.isContentPosition.
                        return adapter.isContentPosition(idx) ? 2 : 0;
                    }
                })
                .size(Math.round(AppHelper.dpToPx(8.0F)))
                .build()
                .addTo(recyclerView);

        // Registered here and unregistered in onDestroyView, so events arrive only while the view
        // exists. Because the event is sticky, the last IdName is delivered right after
        // registering.
        EventBus.getDefault().register(this);

        return view;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // onDestroy runs after onDestroyView, but the recyclerView field still holds the list, so
        // its adapter can be stopped here.
        SUnitItemAdapter adapter = (SUnitItemAdapter) recyclerView.getAdapter();
        adapter.stopRefresh();
        // Recycles the rows, so that slide rows release their pagers' change listeners.
        recyclerView.setAdapter(null);
        LogUtil.debug("UnitFragment", "onDestroy: " + unitId + " / " + position);
    }

    @Override
    public void onDestroyView() {
        EventBus.getDefault().unregister(this);
        refreshLayout.removeAllViews();
        super.onDestroyView();
    }

    @Subscribe(sticky = true)
    public void onMessageEvent(IdName message) {
        // Example with position 2: index 2 shows this page. Index 3 right after that hides it with
        // nextOK true, while index 5 hides it with nextOK false. Index 1 or 3 while hidden only
        // retries the load when the list is empty.
        int idx = message.getId();
        if (idx == position) {
            showing = true;
            onUnitShowing(true);
        } else if (showing) {
            showing = false;
            boolean nextOK = Math.abs(idx - position) <= 1;
            onUnitHiding(nextOK);
        } else if (Math.abs(idx - position) == 1) {
            if (this.recyclerView.getAdapter().getItemCount() == 0) {
                // when there is no items in this tab and we are scrolling from
                // adjacent units to this one, try to load items of this unit again.
                onUnitShowing(false);
            }
        } else if (position == Integer.MAX_VALUE) {
            onUnitShowing(true);
        }
    }

}
