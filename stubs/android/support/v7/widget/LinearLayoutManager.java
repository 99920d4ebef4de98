// Stands in for the Android support library (recyclerview-v7): LinearLayoutManager, with only the
// members the app calls. It scrolls and reads the rows of the RecyclerView stand-in it is set on.
package android.support.v7.widget;

import android.content.Context;
import android.view.View;

public class LinearLayoutManager
{
    RecyclerView recyclerView;

    public LinearLayoutManager(Context context)
    {
    }

    /** Brings the row to the top at the next layout. */
    public void scrollToPosition(int position)
    {
        // Before setLayoutManager the request is dropped, where the support manager keeps the
        // position for its first layout.
        if (recyclerView != null)
        {
            recyclerView.pendingScrollPosition = position;
            recyclerView.requestLayout();
        }
    }

    public int findFirstCompletelyVisibleItemPosition()
    {
        if (recyclerView == null)
        {
            return RecyclerView.NO_POSITION;
        }
        int top = recyclerView.getScrollY();
        int bottom = top + recyclerView.getHeight() - recyclerView.getPaddingTop() - recyclerView.getPaddingBottom();
        for (int position = 0; position < recyclerView.rows.getChildCount(); position++)
        {
            View row = recyclerView.rows.getChildAt(position);
            if (row.getTop() >= top && row.getBottom() <= bottom)
            {
                return position;
            }
        }
        return RecyclerView.NO_POSITION;
    }
}
