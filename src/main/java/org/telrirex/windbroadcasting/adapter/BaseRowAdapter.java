/*
 * Base for the row binders: it keeps the Realm and the click listener that subclasses use while
 * binding, and it declares the create and bind pair that is called for each row type.
 */
package org.telrirex.windbroadcasting.adapter;

import android.support.v7.widget.RecyclerView;
import android.view.ViewGroup;

import io.realm.Realm;

import org.telrirex.windbroadcasting.database.SUnitItem;

public abstract class BaseRowAdapter<T extends RecyclerView.ViewHolder> {
    protected final Realm realm;
    protected final ItemClickListener itemClickListener;

    protected BaseRowAdapter(Realm realm, ItemClickListener itemClickListener) {
        this.realm = realm;
        this.itemClickListener = itemClickListener;
    }

    public abstract T createViewHolder(ViewGroup parent);
    public abstract void bindViewHolder(T holder, Object object);

    public interface ItemClickListener {
        void onItemClick(SUnitItem item, int position);
    }
}
