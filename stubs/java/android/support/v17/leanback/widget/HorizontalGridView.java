// Stand-in for the leanback library's HorizontalGridView (no registry here serves it): a
// RecyclerView that lays its items out in one horizontally scrolling row.
package android.support.v17.leanback.widget;

import android.content.Context;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.util.AttributeSet;

public class HorizontalGridView extends RecyclerView {
    public HorizontalGridView(Context context, AttributeSet attrs) {
        super(context, attrs);
        // Lays items out with a plain horizontal LinearLayoutManager, where leanback's
        // HorizontalGridView uses its own GridLayoutManager.
        setLayoutManager(new LinearLayoutManager(context, LinearLayoutManager.HORIZONTAL, false));
    }
}
