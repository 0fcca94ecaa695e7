// A stand-in for the Android support library's LinearLayoutManager, written for this project: a
// vertical list, which the RecyclerView stand-in's ListView lays out; this class scrolls it and
// reports its first fully shown row.
package android.support.v7.widget;

import android.content.Context;

/**
 * Forwards scrolling and visibility queries to the attached RecyclerView; a scroll asked for
 * before attachment waits in pendingPosition until onAttached.
 */
public class LinearLayoutManager extends RecyclerView.LayoutManager
{
    private int pendingPosition = RecyclerView.NO_POSITION;

    public LinearLayoutManager(Context context)
    {
    }

    /**
     * Scrolls the list so that the row at this position is shown. Before the manager is set on a
     * RecyclerView, the position is kept and applied then.
     */
    public void scrollToPosition(int position)
    {
        if (recyclerView != null)
        {
            recyclerView.scrollToPositionInternal(position);
        }
        else
        {
            pendingPosition = position;
        }
    }

    /**
     * The adapter position of the first row shown whole, or RecyclerView.NO_POSITION.
     */
    public int findFirstCompletelyVisibleItemPosition()
    {
        if (recyclerView == null)
        {
            return RecyclerView.NO_POSITION;
        }
        return recyclerView.findFirstCompletelyVisibleItemPositionInternal();
    }

    @Override
    void onAttached()
    {
        if (pendingPosition != RecyclerView.NO_POSITION)
        {
            recyclerView.scrollToPositionInternal(pendingPosition);
            pendingPosition = RecyclerView.NO_POSITION;
        }
    }
}
