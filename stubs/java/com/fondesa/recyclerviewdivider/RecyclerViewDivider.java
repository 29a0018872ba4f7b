// Stand-in for RecyclerViewDivider (1.x), which no registry here serves. Written from the app's
// caller (UnitFragment): with(context).visibilityFactory(factory).size(px).build().addTo(recyclerView).
// The divider is a support-library ItemDecoration that gives a row a bottom offset of the size when
// the factory answers non-zero for it.
package com.fondesa.recyclerviewdivider;

import android.content.Context;
import android.graphics.Rect;
import android.support.v7.widget.RecyclerView;
import android.view.View;

import com.fondesa.recyclerviewdivider.factory.VisibilityFactory;

public class RecyclerViewDivider extends RecyclerView.ItemDecoration {

    private final VisibilityFactory visibilityFactory;
    private final int size;

    private RecyclerViewDivider(VisibilityFactory visibilityFactory, int size) {
        this.visibilityFactory = visibilityFactory;
        this.size = size;
    }

    public static Builder with(Context context) {
        return new Builder();
    }

    public void addTo(RecyclerView recyclerView) {
        recyclerView.addItemDecoration(this);
    }

    @Override
    public void getItemOffsets(Rect outRect, View view, RecyclerView parent, RecyclerView.State state) {
        int position = parent.getChildAdapterPosition(view);
        if (position != RecyclerView.NO_POSITION
                && visibilityFactory.displayDividerForItem(state.getItemCount(), position) != 0) {
            outRect.set(0, 0, 0, size);
        } else {
            outRect.setEmpty();
        }
    }

    public static class Builder {
        private VisibilityFactory visibilityFactory;
        private int size;

        public Builder visibilityFactory(VisibilityFactory visibilityFactory) {
            this.visibilityFactory = visibilityFactory;
            return this;
        }

        public Builder size(int size) {
            this.size = size;
            return this;
        }

        public RecyclerViewDivider build() {
            return new RecyclerViewDivider(visibilityFactory, size);
        }
    }
}
