// Stand-in for the RecyclerView divider builder known only by its short name com.b.b.a_2. Written
// from the app's caller (UnitFragment): a_2.a(context).a(provider).a(sizePx).a().a(recyclerView).
// The builder is itself a support-library ItemDecoration that gives a row a bottom offset of the
// size when the provider answers non-zero for it.
package com.b.b;

import android.content.Context;
import android.graphics.Rect;
import android.support.v7.widget.RecyclerView;
import android.view.View;

import com.b.b.a.e;

public class a_2 extends RecyclerView.ItemDecoration {

    private e provider;
    private int size;

    public static a_2 a(Context context) {
        return new a_2();
    }

    public a_2 a(e provider) {
        this.provider = provider;
        return this;
    }

    public a_2 a(int sizePx) {
        size = sizePx;
        return this;
    }

    public a_2 a() {
        return this;
    }

    public void a(RecyclerView recyclerView) {
        recyclerView.addItemDecoration(this);
    }

    @Override
    public void getItemOffsets(Rect outRect, View view, RecyclerView parent, RecyclerView.State state) {
        int position = parent.getChildAdapterPosition(view);
        if (position != RecyclerView.NO_POSITION && provider.a(state.getItemCount(), position) != 0) {
            outRect.set(0, 0, 0, size);
        } else {
            outRect.setEmpty();
        }
    }
}
