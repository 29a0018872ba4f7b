// Stand-in for io.realm:android-adapters' io.realm.RealmRecyclerViewAdapter, written from the app's callers.
package io.realm;

import android.support.v7.widget.RecyclerView;

/**
 * A RecyclerView adapter over a Realm collection. With autoUpdate it listens to the collection while
 * attached to a RecyclerView and passes each change set on as range notifications.
 */
public abstract class RealmRecyclerViewAdapter<T extends RealmModel, S extends RecyclerView.ViewHolder> extends RecyclerView.Adapter<S> {
    private final boolean hasAutoUpdates;
    private final OrderedRealmCollection<T> adapterData;
    private final OrderedRealmCollectionChangeListener<Object> listener = new OrderedRealmCollectionChangeListener<Object>() {
        @Override
        public void onChange(Object collection, OrderedCollectionChangeSet changeSet) {
            OrderedCollectionChangeSet.Range[] deletions = changeSet.getDeletionRanges();
            for (int i = deletions.length - 1; i >= 0; i--) {
                notifyItemRangeRemoved(deletions[i].startIndex, deletions[i].length);
            }
            for (OrderedCollectionChangeSet.Range range : changeSet.getInsertionRanges()) {
                notifyItemRangeInserted(range.startIndex, range.length);
            }
            for (OrderedCollectionChangeSet.Range range : changeSet.getChangeRanges()) {
                notifyItemRangeChanged(range.startIndex, range.length);
            }
        }
    };

    public RealmRecyclerViewAdapter(OrderedRealmCollection<T> data, boolean autoUpdate) {
        // Unmanaged collections are accepted here, unlike the library's adapter, whose constructor
        // throws IllegalStateException for a non-null collection that is not managed.
        this.adapterData = data;
        this.hasAutoUpdates = autoUpdate;
    }

    @Override
    public void onAttachedToRecyclerView(RecyclerView recyclerView) {
        super.onAttachedToRecyclerView(recyclerView);
        if (hasAutoUpdates && isDataValid()) {
            listen(true);
        }
    }

    @Override
    public void onDetachedFromRecyclerView(RecyclerView recyclerView) {
        super.onDetachedFromRecyclerView(recyclerView);
        if (hasAutoUpdates && isDataValid()) {
            listen(false);
        }
    }

    @Override
    public int getItemCount() {
        return isDataValid() ? adapterData.size() : 0;
    }

    public T getItem(int index) {
        return isDataValid() ? adapterData.get(index) : null;
    }

    @SuppressWarnings({ "unchecked", "rawtypes" })
    private void listen(boolean add) {
        if (adapterData instanceof RealmResults) {
            RealmResults results = (RealmResults) adapterData;
            if (add) {
                results.addChangeListener(listener);
            } else {
                results.removeChangeListener(listener);
            }
        } else if (adapterData instanceof RealmList) {
            RealmList list = (RealmList) adapterData;
            if (add) {
                list.addChangeListener(listener);
            } else {
                list.removeChangeListener(listener);
            }
        } else {
            throw new IllegalArgumentException("RealmCollection not supported: " + adapterData.getClass());
        }
    }

    private boolean isDataValid() {
        return adapterData != null && adapterData.isValid();
    }
}
