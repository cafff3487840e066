// Stand-in for the support library's LinearLayoutManager, which this machine's registries don't
// serve. It scrolls the RecyclerView stand-in's column of rows.
package android.support.v7.widget;

import android.content.Context;
import android.view.View;

public class LinearLayoutManager extends RecyclerView.LayoutManager {

    public LinearLayoutManager(Context context) {
    }

    /**
     * The request is dropped when no RecyclerView is set yet. The support library keeps it as a
     * pending position for the next layout.
     */
    public void scrollToPosition(int position) {
        final View row = recyclerView == null ? null : recyclerView.getRow(position);
        if (row != null) {
            recyclerView.post(new Runnable() {
                @Override
                public void run() {
                    recyclerView.scrollTo(0, row.getTop());
                }
            });
        }
    }

    public int findFirstCompletelyVisibleItemPosition() {
        if (recyclerView == null) {
            return RecyclerView.NO_POSITION;
        }
        int top = recyclerView.getScrollY();
        int bottom = top + recyclerView.getHeight();
        for (int i = 0; i < recyclerView.getRowCount(); i++) {
            View row = recyclerView.getRow(i);
            if (row.getTop() >= top && row.getBottom() <= bottom) {
                return i;
            }
        }
        return RecyclerView.NO_POSITION;
    }
}
