// Stand-in for the support library's android.support.v7.widget.LinearLayoutManager (outside code).
// Only the members the app calls, working on the stand-in RecyclerView's vertical rows.
// A scroll position asked for before the rows exist is kept until there are rows to lay out.
package android.support.v7.widget;

import android.content.Context;
import android.view.View;
import android.widget.ScrollView;

public class LinearLayoutManager extends RecyclerView.LayoutManager {

    private int pendingPosition = RecyclerView.NO_POSITION;

    public LinearLayoutManager(Context context) {
    }

    public void scrollToPosition(int position) {
        pendingPosition = position >= 0 ? position : RecyclerView.NO_POSITION;
        if (recyclerView != null) {
            recyclerView.requestLayout();
        }
    }

    public int findFirstCompletelyVisibleItemPosition() {
        // Gives back a pending position as it stands; the library reports only from rows already
        // laid out.
        if (pendingPosition != RecyclerView.NO_POSITION || recyclerView == null) {
            return pendingPosition;
        }
        ScrollView scroller = recyclerView.getScroller();
        if (scroller.getHeight() == 0) {
            return RecyclerView.NO_POSITION;
        }
        int top = scroller.getScrollY();
        int bottom = top + scroller.getHeight();
        for (int i = 0; i < recyclerView.getRowCount(); i++) {
            View row = recyclerView.getRow(i);
            if (row.getTop() >= top && row.getBottom() <= bottom) {
                return i;
            }
        }
        return RecyclerView.NO_POSITION;
    }

    @Override
    void onRowsLaidOut() {
        // Kept while the list is empty; once there are rows it is used, or dropped if out of range.
        if (pendingPosition != RecyclerView.NO_POSITION && recyclerView.getRowCount() > 0) {
            if (pendingPosition < recyclerView.getRowCount()) {
                // Puts the row's top at the top, whereas the library scrolls only as far as needed
                // to show the row.
                recyclerView.getScroller().scrollTo(0, recyclerView.getRow(pendingPosition).getTop());
            }
            pendingPosition = RecyclerView.NO_POSITION;
        }
    }
}
