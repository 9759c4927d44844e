/*
 * Adds a sticky section header to a RecyclerView using this same adapter. When the adapter is
 * attached, it installs a decoration that draws over the list after each frame. For the first
 * visible item, it walks back to that item's header position and binds a cached, off-list holder
 * for it. It measures the holder at the top and draws it there, or shifted up when the next header
 * item scrolls into it. A touch listener forwards downward taps in the header area to that holder.
 * Detaching removes both and clears the holder cache.
 */
package com.obnomex.uilib;

import android.graphics.Canvas;
import android.util.SparseArray;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;

import androidx.recyclerview.widget.RecyclerView;

public abstract class StickyHeaderAdapter<T extends RecyclerView.ViewHolder> extends RecyclerView.Adapter<T>
{
    protected StickyHeaderDecoration headerDecoration;
    protected RecyclerView recyclerView;

    /**
     * Keyed by view type, one holder per header type, reused across different header positions of
     * that type.
     */
    protected SparseArray<T> holderCache = new SparseArray<>();
    protected T currentHolder;
    /**
     * Adapter position the current holder is bound to, which lets getHeaderView skip rebinding
     * while the same header stays on top.
     */
    protected int currentPosition;

    protected RecyclerView.AdapterDataObserver dataObserver = new RecyclerView.AdapterDataObserver()
    {
        @Override
        public void onChanged()
        {
            // invalidate cache
            holderCache.clear();
            // Dropping the current holder forces a rebind on the next draw, so header content
            // reflects the new data.
            currentHolder = null;
        }
    };

    @Override
    public void onAttachedToRecyclerView(RecyclerView rv)
    {
        super.onAttachedToRecyclerView(rv);
        headerDecoration = new StickyHeaderDecoration(rv);
        recyclerView = rv;
        rv.addItemDecoration(headerDecoration);
        registerAdapterDataObserver(dataObserver);
    }

    @Override
    public void onDetachedFromRecyclerView(RecyclerView rv)
    {
        super.onDetachedFromRecyclerView(rv);
        rv.removeItemDecoration(headerDecoration);
        // The decoration does not remove its own touch listener, so the adapter removes it here.
        rv.removeOnItemTouchListener(headerDecoration.touchListener);
        recyclerView = null;

        // invalidate cache
        holderCache.clear();
        currentHolder = null;

        unregisterAdapterDataObserver(dataObserver);
    }

    public abstract boolean isHeaderPosition(int position);

    /**
     * Linear walk backwards. For example, with headers at 0 and 5, position 8 gives 5 after four
     * checks. The result is -1 when no header exists at or before the position.
     */
    public int findHeaderPosition(int position)
    {
        while (position >= 0)
        {
            if (isHeaderPosition(position))
                return position;
            --position;
        }
        return -1;
    }

    public class StickyHeaderDecoration extends RecyclerView.ItemDecoration
    {
        private int headerHeight;
        /**
         * Bottom edge of the tap area. It equals the header height, or the pushed header's visible
         * bottom after drawPushedHeader.
         */
        private int headerTop;
        private RecyclerView.OnItemTouchListener touchListener;

        public StickyHeaderDecoration(RecyclerView rv)
        {
            rv.addOnItemTouchListener(touchListener = new RecyclerView.OnItemTouchListener()
            {
                @Override
                public boolean onInterceptTouchEvent(RecyclerView rv, MotionEvent e)
                {
                    if (e.getActionMasked() == MotionEvent.ACTION_DOWN)
                    {
                        // taps on the sticky header area
                        if (e.getY() <= headerTop && currentHolder != null)
                        {
                            // forward tap to currently active header
                            currentHolder.itemView.onTouchEvent(e);
                            return true;
                        }
                    }
                    return false;
                }

                @Override
                public void onTouchEvent(RecyclerView rv, MotionEvent e)
                {
                }

                @Override
                public void onRequestDisallowInterceptTouchEvent(boolean disallowInterceptTouchEvent)
                {
                }
            });
        }

        private void drawHeader(Canvas c, View header)
        {
            c.save();
            c.translate(0, 0);
            header.draw(c);
            c.restore();
        }

        private void layoutHeader(ViewGroup rv, View header)
        {
            int widthSpec = View.MeasureSpec.makeMeasureSpec(rv.getWidth(), View.MeasureSpec.EXACTLY);
            // Width is exact, minus padding. Height is unspecified, so the header's own layout
            // params decide it. The header must already have layout params.
            int heightSpec = View.MeasureSpec.makeMeasureSpec(rv.getHeight(), View.MeasureSpec.UNSPECIFIED);

            int childWidthSpec = ViewGroup.getChildMeasureSpec(widthSpec,
                    rv.getPaddingLeft() + rv.getPaddingRight(),
                    header.getLayoutParams().width);
            int childHeightSpec = ViewGroup.getChildMeasureSpec(heightSpec,
                    rv.getPaddingTop() + rv.getPaddingBottom(),
                    header.getLayoutParams().height);

            header.measure(childWidthSpec, childHeightSpec);

            // Resets headerTop to the full height on every frame before any push shortens it.
            headerTop = headerHeight = header.getMeasuredHeight();
            header.layout(0, 0, header.getMeasuredWidth(), headerHeight);
        }

        private View findChildAtY(RecyclerView rv, int y)
        {
            for (int i = 0; i < rv.getChildCount(); i++)
            {
                View child = rv.getChildAt(i);
                // Finds the child spanning y, where top is inclusive and bottom exclusive.
                if (child.getBottom() > y && child.getTop() <= y)
                    return child;
            }
            return null;
        }

        private View getHeaderView(int position, RecyclerView rv)
        {
            // The holder lives outside the RecyclerView's child list and is drawn by hand onto the
            // canvas, so it never takes part in recycling.
            int headerPos = findHeaderPosition(position);
            if (headerPos < 0)
                return null;

            if (currentHolder != null && currentPosition == headerPos)
            {
                // re-use view
                return currentHolder.itemView;
            }

            // find header type
            int type = getItemViewType(headerPos);
            T holder = holderCache.get(type);
            if (holder == null)
            {
                // recyclerView is passed as parent only so the layout params can be inflated
                // correctly. The view is not added to it.
                holder = onCreateViewHolder(recyclerView, type);
                holderCache.put(type, holder);
            }

            onBindViewHolder(holder, headerPos);
            currentHolder = holder;
            currentPosition = headerPos;

            return currentHolder.itemView;
        }

        private View findNextHeader(RecyclerView rv, int y)
        {
            View nextHeader = null;
            for (int i = 0; i < rv.getChildCount(); i++)
            {
                View child = rv.getChildAt(i);
                // Only header items whose top lies between the list top and the sticky header's
                // bottom count.
                if (child.getTop() >= 0 && child.getTop() <= y)
                {
                    int pos = rv.getChildAdapterPosition(child);
                    if (pos >= 0 && isHeaderPosition(pos))
                    {
                        // When several qualify, the one lying entirely above the current pick
                        // replaces it.
                        if (nextHeader == null || nextHeader.getTop() > child.getBottom())
                            nextHeader = child;
                    }
                }
            }
            return nextHeader;
        }

        private void drawPushedHeader(Canvas c, View header, View nextHeader)
        {
            c.save();

            int nextTop = nextHeader.getTop();
            // For example, with a header height of 48 and the next header's top at 30, the sticky
            // header is drawn shifted by -18, so its bottom meets the next header and the tap area
            // shrinks to 30.
            int translateY = (nextTop - header.getHeight());
            headerTop = nextTop;
            c.translate(0, translateY);
            header.draw(c);

            c.restore();
        }

        @Override
        public void onDrawOver(Canvas c, RecyclerView rv, RecyclerView.State state)
        {
            super.onDrawOver(c, rv, state);

            // draw header overlay
            // find visible top item
            View firstChild = rv.getChildAt(0);
            if (firstChild == null)
                return;
            int adapterPos = rv.getChildAdapterPosition(firstChild);
            // The first child may have no adapter position, for example while it is being removed.
            // Nothing is drawn in that frame.
            if (adapterPos == RecyclerView.NO_POSITION)
                return;

            // get / bind header view from adapter
            View header = getHeaderView(adapterPos, rv);
            if (header != null)
            {
                // layout and measure
                layoutHeader(rv, header);

                // find top item
                int headerBottom = header.getBottom();
                // If nothing lies under the header's bottom edge, for example in a very short
                // list, no header is drawn.
                View visibleChild = findChildAtY(rv, headerBottom);
                if (visibleChild == null)
                    return;

                // check for next header view, if visible
                View nextHeader = findNextHeader(rv, headerBottom);
                int nextPos = nextHeader == null ? RecyclerView.NO_POSITION : rv.getChildAdapterPosition(nextHeader);
                if (nextPos >= 0 && isHeaderPosition(nextPos))
                {
                    // draw pushed header
                    drawPushedHeader(c, header, nextHeader);
                }
                else
                {
                    // draw current header at top
                    drawHeader(c, header);
                }
            }
        }
    }
}
