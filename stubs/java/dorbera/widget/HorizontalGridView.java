// Stand-in for the bundled horizontal grid (no registry here serves it): every item in one
// horizontally scrolling row, rebuilt whenever the adapter says its data changed.
package dorbera.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.HorizontalScrollView;
import android.widget.LinearLayout;

public class HorizontalGridView extends HorizontalScrollView {
    private final LinearLayout row;
    private RecyclerView.a adapter;

    public HorizontalGridView(Context context, AttributeSet attrs) {
        super(context, attrs);
        row = new LinearLayout(context);
        addView(row);
    }

    public void setAdapter(RecyclerView.a adapter) {
        this.adapter = adapter;
        adapter.observer = new Runnable() {
            @Override
            public void run() {
                rebuild();
            }
        };
        rebuild();
    }

    private void rebuild() {
        row.removeAllViews();
        for (int i = 0; i < adapter.ʻ(); i++) {
            RecyclerView.s holder = adapter.ʻ(row, 0);
            holder.position = i;
            adapter.ʻ(holder, i);
            row.addView(holder.ʿ);
        }
    }
}
