// Stand-in for the bundled list widget's adapter and view holder (no registry here serves it);
// member names are the ones FeaturedAppActivity calls.
package dorbera.widget;

import android.view.View;
import android.view.ViewGroup;

public final class RecyclerView {
    private RecyclerView() {}

    /** Adapter: ʻ() counts the items, ʻ(parent, type) makes a holder, ʻ(holder, position) binds it. */
    public abstract static class a {
        Runnable observer;

        public abstract int ʻ();

        public abstract s ʻ(ViewGroup parent, int viewType);

        public abstract void ʻ(s holder, int position);

        /** Tells the view that the data changed. */
        public final void ʽ() {
            if (observer != null) {
                observer.run();
            }
        }
    }

    /** View holder: ʿ is the item view, ʼ() its position. */
    public static class s {
        public final View ʿ;
        int position;

        public s(View itemView) {
            ʿ = itemView;
        }

        public final int ʼ() {
            return position;
        }
    }
}
