// Stands in for the Android support library (recyclerview-v7): RecyclerView, with only the members
// the app calls. It is a framework ScrollView holding a vertical LinearLayout; every item of the
// adapter is a real child row there, created by onCreateViewHolder and bound by onBindViewHolder.
package android.support.v7.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.ScrollView;

import java.util.ArrayList;
import java.util.List;

public class RecyclerView extends ScrollView
{
    public static final int NO_POSITION = -1;

    /** The rows, one child per adapter item, in adapter order. */
    final LinearLayout rows;
    private final List<ViewHolder> holders = new ArrayList<>();
    private Adapter adapter;
    /** Set by LinearLayoutManager.scrollToPosition; applied at the next layout that has an adapter. */
    int pendingScrollPosition = NO_POSITION;

    public RecyclerView(Context context, AttributeSet attrs)
    {
        super(context, attrs);
        rows = new LinearLayout(context);
        rows.setOrientation(LinearLayout.VERTICAL);
        addView(rows, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
    }

    /** Every row is laid out as a child here, so a fixed size changes nothing. */
    public void setHasFixedSize(boolean hasFixedSize)
    {
    }

    public void setLayoutManager(LinearLayoutManager layoutManager)
    {
        // The manager is simply repointed, where the support RecyclerView throws
        // IllegalArgumentException when the manager is already attached to another RecyclerView.
        layoutManager.recyclerView = this;
    }

    public void setAdapter(Adapter adapter)
    {
        if (this.adapter != null)
        {
            this.adapter.recyclerView = null;
        }
        rows.removeAllViews();
        for (ViewHolder holder : holders)
        {
            holder.position = NO_POSITION;
        }
        holders.clear();
        this.adapter = adapter;
        if (adapter != null)
        {
            adapter.recyclerView = this;
        }
        // Rows are built here even with no layout manager set, where the support RecyclerView lays
        // out no children until it has one.
        bindRows();
    }

    public Adapter getAdapter()
    {
        return adapter;
    }

    /** Makes one row per item: a row whose view type still fits is bound again, others are created. */
    @SuppressWarnings("unchecked")
    void bindRows()
    {
        int count = adapter == null ? 0 : adapter.getItemCount();
        while (holders.size() > count)
        {
            holders.remove(holders.size() - 1).position = NO_POSITION;
            rows.removeViewAt(rows.getChildCount() - 1);
        }
        for (int position = 0; position < count; position++)
        {
            int viewType = adapter.getItemViewType(position);
            ViewHolder holder = position < holders.size() ? holders.get(position) : null;
            if (holder == null || holder.viewType != viewType)
            {
                if (holder != null)
                {
                    holder.position = NO_POSITION;
                    holders.remove(position);
                    rows.removeViewAt(position);
                }
                holder = adapter.onCreateViewHolder(rows, viewType);
                holder.viewType = viewType;
                holders.add(position, holder);
                rows.addView(holder.itemView, position);
            }
            holder.position = position;
            adapter.onBindViewHolder(holder, position);
        }
    }

    @Override
    protected void onLayout(boolean changed, int left, int top, int right, int bottom)
    {
        super.onLayout(changed, left, top, right, bottom);
        if (adapter != null && pendingScrollPosition != NO_POSITION)
        {
            if (pendingScrollPosition >= 0 && pendingScrollPosition < rows.getChildCount())
            {
                scrollTo(0, rows.getChildAt(pendingScrollPosition).getTop());
            }
            pendingScrollPosition = NO_POSITION;
        }
    }

    public abstract static class Adapter<VH extends ViewHolder>
    {
        private RecyclerView recyclerView;

        public abstract VH onCreateViewHolder(ViewGroup parent, int viewType);

        public abstract void onBindViewHolder(VH holder, int position);

        public abstract int getItemCount();

        public int getItemViewType(int position)
        {
            return 0;
        }

        /** Rebuilds the rows of the RecyclerView that shows this adapter. */
        public final void notifyDataSetChanged()
        {
            if (recyclerView != null)
            {
                // Every row is rebound at once, inside this call, where the support RecyclerView
                // only marks its views and rebinds them at its next layout pass.
                recyclerView.bindRows();
            }
        }
    }

    public abstract static class ViewHolder
    {
        public final View itemView;
        int position = NO_POSITION;
        int viewType;

        public ViewHolder(View itemView)
        {
            this.itemView = itemView;
        }

        /** The item this row shows, or NO_POSITION once the row is no longer shown. */
        public final int getAdapterPosition()
        {
            return position;
        }
    }
}
