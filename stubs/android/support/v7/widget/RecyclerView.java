// A stand-in for the Android support library's RecyclerView, written for this project. It is a
// FrameLayout holding a platform ListView; the adapter's view holders are made and bound through a
// BaseAdapter, and views scrolled off are handed back as convert views for reuse.
package android.support.v7.widget;

import android.content.Context;
import android.database.DataSetObservable;
import android.database.DataSetObserver;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.FrameLayout;
import android.widget.ListView;

import java.util.WeakHashMap;

/**
 * Lays rows out in a platform ListView through Bridge, which makes a holder only when the recycled
 * convert view has none and binds every row on each getView; adapter notifications reach the list
 * because Bridge registers its observers on the adapter's observable, and setLayoutManager links
 * the manager back to this view.
 */
public class RecyclerView extends FrameLayout
{
    public static final int NO_POSITION = -1;

    private final ListView listView;
    private Adapter<?> adapter;
    private LayoutManager layoutManager;

    public RecyclerView(Context context)
    {
        this(context, null);
    }

    public RecyclerView(Context context, AttributeSet attrs)
    {
        this(context, attrs, 0);
    }

    public RecyclerView(Context context, AttributeSet attrs, int defStyleAttr)
    {
        super(context, attrs, defStyleAttr);
        listView = new ListView(context);
        // Dividers are removed so rows sit flush, as RecyclerView draws none by default.
        listView.setDivider(null);
        listView.setDividerHeight(0);
        addView(listView, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
    }

    /**
     * A layout hint only; the list view measures itself the same way either way, so it does
     * nothing.
     */
    public void setHasFixedSize(boolean hasFixedSize)
    {
    }

    public void setLayoutManager(LayoutManager layout)
    {
        if (layoutManager != null)
        {
            layoutManager.recyclerView = null;
        }
        layoutManager = layout;
        if (layout != null)
        {
            layout.recyclerView = this;
            layout.onAttached();
        }
    }

    public Adapter<?> getAdapter()
    {
        return adapter;
    }

    public void setAdapter(Adapter<?> adapter)
    {
        this.adapter = adapter;
        listView.setAdapter(adapter == null ? null : bridge(adapter));
    }

    private static <VH extends ViewHolder> Bridge<VH> bridge(Adapter<VH> adapter)
    {
        return new Bridge<VH>(adapter);
    }

    void scrollToPositionInternal(int position)
    {
        listView.setSelection(position);
    }

    int findFirstCompletelyVisibleItemPositionInternal()
    {
        int top = listView.getPaddingTop();
        int bottom = listView.getHeight() - listView.getPaddingBottom();
        int count = listView.getChildCount();
        for (int i = 0; i < count; i++)
        {
            View child = listView.getChildAt(i);
            if (child.getTop() >= top && child.getBottom() <= bottom)
            {
                return listView.getFirstVisiblePosition() + i;
            }
        }
        return NO_POSITION;
    }

    /**
     * Shows an Adapter to the ListView: each row's view is a holder's itemView.
     */
    private static final class Bridge<VH extends ViewHolder> extends BaseAdapter
    {
        private final Adapter<VH> adapter;
        private final WeakHashMap<View, VH> holders = new WeakHashMap<View, VH>();

        Bridge(Adapter<VH> adapter)
        {
            this.adapter = adapter;
        }

        @Override
        public int getCount()
        {
            return adapter.getItemCount();
        }

        @Override
        public Object getItem(int position)
        {
            return null;
        }

        @Override
        public long getItemId(int position)
        {
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent)
        {
            VH holder = convertView == null ? null : holders.get(convertView);
            if (holder == null)
            {
                // The view type is always 0 here, unlike the library, which passes the adapter's
                // getItemViewType result.
                holder = adapter.onCreateViewHolder(parent, 0);
                holders.put(holder.itemView, holder);
            }
            holder.position = position;
            adapter.onBindViewHolder(holder, position);
            return holder.itemView;
        }

        // The list view watches the stand-in adapter's notifications.
        @Override
        public void registerDataSetObserver(DataSetObserver observer)
        {
            adapter.observable.registerObserver(observer);
        }

        @Override
        public void unregisterDataSetObserver(DataSetObserver observer)
        {
            adapter.observable.unregisterObserver(observer);
        }
    }

    public static abstract class Adapter<VH extends ViewHolder>
    {
        final DataSetObservable observable = new DataSetObservable();

        public abstract VH onCreateViewHolder(ViewGroup parent, int viewType);

        public abstract void onBindViewHolder(VH holder, int position);

        public abstract int getItemCount();

        /**
         * Makes the list ask for its rows again.
         */
        public final void notifyDataSetChanged()
        {
            observable.notifyChanged();
        }
    }

    public static abstract class ViewHolder
    {
        public final View itemView;
        int position = NO_POSITION;

        public ViewHolder(View itemView)
        {
            if (itemView == null)
            {
                throw new IllegalArgumentException("itemView may not be null");
            }
            this.itemView = itemView;
        }

        /**
         * The adapter position this holder was last bound to, or NO_POSITION.
         */
        public final int getAdapterPosition()
        {
            return position;
        }
    }

    public static abstract class LayoutManager
    {
        RecyclerView recyclerView;

        void onAttached()
        {
        }
    }
}
