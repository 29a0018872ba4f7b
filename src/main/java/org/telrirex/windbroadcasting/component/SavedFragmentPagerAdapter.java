/*
 * Pages fragments into a ViewPager and keeps at most one live fragment per position in a
 * position-keyed sparse array. instantiateItem and destroyItem queue their adds and removes on one
 * shared transaction, which finishUpdate commits and executes. When keepStates is set, a destroyed
 * page's instance state is stored by position and handed to the next fragment created there.
 * saveState and restoreState carry both the stored states and the live fragments through a Bundle.
 */
package org.telrirex.windbroadcasting.component;

import android.os.Bundle;
import android.os.Parcelable;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.support.v4.util.SparseArrayCompat;
import android.support.v4.view.PagerAdapter;
import android.view.View;
import android.view.ViewGroup;

import org.telrirex.windbroadcasting.util.LogUtil;

import java.util.ArrayList;
import java.util.Iterator;

/**
 * A modified FragmentPagerAdapter that only keeps one Fragment alive for each page
 * and, when keepStates is set, saves/restores the states of removed pages.
 */
public abstract class SavedFragmentPagerAdapter extends PagerAdapter {
	private final FragmentManager fragmentManager;
	/**
	 * Created lazily by whichever of instantiateItem or destroyItem runs first in an update, and
	 * cleared by finishUpdate.
	 */
	private FragmentTransaction currentTransaction = null;
	private boolean keepStates;

	/**
	 * Indexed by page position; positions never destroyed hold null.
	 */
	private ArrayList<Fragment.SavedState> savedStates = new ArrayList<>();
	private SparseArrayCompat<Fragment> fragments = new SparseArrayCompat<>();
	private Fragment currentPrimaryItem = null;

	public SavedFragmentPagerAdapter(FragmentManager fm, boolean keepStates) {
		this.fragmentManager = fm;
		this.keepStates = keepStates;
	}

	/**
	 * Return the Fragment associated with a specified position.
	 */
	public abstract Fragment getItem(int position);

	@Override
	public void startUpdate(ViewGroup container) {
	}

	@Override
	public Object instantiateItem(ViewGroup container, int position) {
		// If we already have this item instantiated, there is nothing
		// to do.  This can happen when we are restoring the adapter
		// from a saved state.
		Fragment f = fragments.get(position);
		if (f == null) {
			if (currentTransaction == null) {
				currentTransaction = fragmentManager.beginTransaction();
			}
			f = getItem(position);
			LogUtil.verbose("FSPA", "Adding item #" + position + ": f=" + f);
			// Stored state is applied only when this position has a slot; a null slot means the
			// page was never destroyed.
			if (keepStates && savedStates.size() > position) {
				Fragment.SavedState fss = savedStates.get(position);
				if (fss != null) {
					f.setInitialSavedState(fss);
				}
			}
			// Only the primary page gets menu and user-visible hints; setPrimaryItem switches them
			// on later.
			if (f != currentPrimaryItem) {
				setFragmentVisible(f, false);
			}
			fragments.put(position, f);
			currentTransaction.add(container.getId(), f);
		}

		return f;
	}

	@Override
	public void destroyItem(ViewGroup container, int position, Object object) {
		Fragment f = (Fragment) object;

		if (currentTransaction == null) {
			currentTransaction = fragmentManager.beginTransaction();
		}
		LogUtil.verbose("FSPA", "Removing item #" + position + ": f=" + object + " v=" + ((Fragment) object).getView());
		if (keepStates) {
			// Pads with nulls so set() works. Destroying position 4 with two entries first grows
			// the list to five.
			while (savedStates.size() <= position) {
				savedStates.add(null);
			}
			savedStates.set(position, fragmentManager.saveFragmentInstanceState(f));
		}
		fragments.remove(position);
		currentTransaction.remove(f);
	}

	@Override
	public void finishUpdate(ViewGroup container) {
		if (currentTransaction != null) {
			// Commits with state loss allowed so an update after state saving does not throw.
			// Pending transactions are executed so the fragments are attached before the pager
			// continues.
			currentTransaction.commitAllowingStateLoss();
			currentTransaction = null;
			fragmentManager.executePendingTransactions();
		}
	}

	@Override
	public boolean isViewFromObject(View view, Object object) {
		return ((Fragment) object).getView() == view;
	}

	@Override
	public Parcelable saveState() {
		Bundle state = null;
		// The Bundle holds the state array under "states" and each live fragment under "f" plus
		// its position. It stays null when nothing needs saving.
		if (keepStates && savedStates.size() > 0) {
			state = new Bundle();
			Fragment.SavedState[] fss = new Fragment.SavedState[savedStates.size()];
			savedStates.toArray(fss);
			state.putParcelableArray("states", fss);
		}
		for (int i = 0; i < fragments.size(); i++) {
			int key = fragments.keyAt(i);
			Fragment f = fragments.valueAt(i);
			if (state == null) {
				state = new Bundle();
			}
			String keyStr = "f" + key;
			fragmentManager.putFragment(state, keyStr, f);
		}
		return state;
	}

	@Override
	public void restoreState(Parcelable state, ClassLoader loader) {
		if (state != null) {
			Bundle bundle = (Bundle) state;
			bundle.setClassLoader(loader);
			fragments.clear();
			if (keepStates) {
				Parcelable[] fss = bundle.getParcelableArray("states");
				savedStates.clear();
				if (fss != null) {
					for (int i = 0; i < fss.length; i++) {
						savedStates.add((Fragment.SavedState) fss[i]);
					}
				}
			}
			Iterator<String> keys = bundle.keySet().iterator();
			while (keys.hasNext()) {
				String key = keys.next();
				if (key.startsWith("f")) {
					// Takes the position back from the key: "f3" gives 3. Restored fragments start
					// hidden until setPrimaryItem picks one.
					int index = Integer.parseInt(key.substring(1));
					Fragment f = fragmentManager.getFragment(bundle, key);
					if (f != null) {
						setFragmentVisible(f, false);
						fragments.put(index, f);
					} else {
						LogUtil.warning("FSPA", "Bad fragment at key " + key);
					}
				}
			}
		}
	}

	public void setFragmentVisible(Fragment f, boolean visible) {
		f.setMenuVisibility(visible);
		f.setUserVisibleHint(visible);
	}

	@Override
	public void setPrimaryItem(ViewGroup container, int position, Object object) {
		Fragment fragment = (Fragment) object;
		if (fragment != currentPrimaryItem) {
			if (currentPrimaryItem != null) {
				setFragmentVisible(currentPrimaryItem, false);
			}
			if (fragment != null) {
				setFragmentVisible(fragment, true);
			}
			currentPrimaryItem = fragment;
		}
	}

	/**
	 * Re-keys the live fragments by their new positions and drops those reported as {@link #POSITION_NONE}.
	 */
	@Override
	public void notifyDataSetChanged() {
		SparseArrayCompat<Fragment> snapshot = new SparseArrayCompat<>(fragments.size());
		for (int i = 0; i < fragments.size(); i++) {
			int key = fragments.keyAt(i);
			Fragment value = fragments.valueAt(i);
			int newKey = getItemPosition(value);
			if (newKey != POSITION_NONE) {
				// POSITION_UNCHANGED is negative, so any negative value other than POSITION_NONE
				// keeps the old key. A fragment at key 2 reported at 1 moves to key 1.
				if (newKey < 0) {
					newKey = key;
				}
				snapshot.put(newKey, value);
			}
		}
		fragments = snapshot;
		super.notifyDataSetChanged();
	}

}
