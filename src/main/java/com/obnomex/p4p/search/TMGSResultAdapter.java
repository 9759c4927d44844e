/*
 * Feeds a result list from the item list of a SearchLoader's result, and maps each item to a
 * layout resource that doubles as its view type. It hands view holder creation and binding to the
 * owning TMGSFragment. Compact mode, switched by the fragment, swaps most cell layouts for compact
 * ones and rebinds every row. Item ids come from each item's sort key with stable ids on. A bound
 * load-more row asks the fragment for the next page once per sort key, and date separator rows are
 * reported as sticky headers.
 */
package com.obnomex.p4p.search;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.obnomex.p4p.R;
import com.obnomex.uilib.StickyHeaderAdapter;

import java.util.List;

public class TMGSResultAdapter extends StickyHeaderAdapter<SearchResultViewHolder> {

    /**
     * Null until setResultSet gets a loader with a result; getItemCount then reports 0.
     */
    protected List<ListItem> items;

    protected TMGSFragment fragment;
    protected int itemLayoutRes;
    protected int compactLayoutRes;
    /**
     * When true, image cells are dropped and compact layouts are picked in getItemViewType.
     */
    protected boolean compactMode;

    // help to prevent duplicate calls
    protected long lastLoadMoreTs;

    /**
     * Stable ids are switched on, so RecyclerView relies on getItemId's sort keys staying the same
     * for the same item across updates.
     */
    public TMGSResultAdapter(int itemLayoutRes, int compactLayoutRes, TMGSFragment fragment) {
        this.fragment = fragment;
        this.itemLayoutRes = itemLayoutRes;
        this.compactLayoutRes = compactLayoutRes;
        setHasStableIds(true);
    }

    public TMGSResultAdapter(TMGSFragment fragment) {
        this(R.layout.product_cell_tv, R.layout.search_result_compact_cell_1_line, fragment);
    }

    public void setCompactMode(boolean compactMode) {
        this.compactMode = compactMode;
        // Every row's view type can change with the mode, so the whole list is rebound rather than
        // single items.
        notifyDataSetChanged();
    }

    public void setResultSet(SearchLoader sl) {
        // Replaces the whole list at once; a loader whose result is still null empties the list.
        items = sl.getResult() != null ? sl.getResult().getItems() : null;
        notifyDataSetChanged();
    }

    @Override
    public int getItemCount() {
        return items == null ? 0 : items.size();
    }

    @Override
    public long getItemId(int position) {
        // Positions past the end get id 0 instead of an index error.
        if (position >= items.size()) {
            return 0;
        }
        return items.get(position).getSortKey();
    }

    @Override
    public int getItemViewType(int position) {
        // Returns a layout resource id, which onCreateViewHolder inflates directly as the view type;
        // out-of-range positions and unlisted types give 0.
        if (position >= items.size()) {
            return 0;
        }
        ListItem li = items.get(position);

        switch (li.getItemType()) {
            case ARTICLE:
                // Example: an ARTICLE with an image path gives search_result_cell_img in normal
                // mode, but compactLayoutRes in compact mode. Without an image it gives
                // itemLayoutRes in normal mode.
                return li.getImagePath() != null && !compactMode ? R.layout.search_result_cell_img : compactMode
                        ? compactLayoutRes
                        : itemLayoutRes;
            case ARTICLE_BOOKMARK:
                return li.getImagePath() != null && !compactMode ? R.layout.search_result_cell_img : compactMode
                        ? R.layout.search_result_compact_cell_bookmark
                        : R.layout.search_result_cell_bookmark;
            case PAGE_BOOKMARK:
                return compactMode ? R.layout.search_result_compact_cell_page_bm : R.layout.search_result_cell_page_bm;
            case PAGE_CUT_BOOKMARK:
                return compactMode ? R.layout.search_result_compact_cell_page_cut_1_line : R.layout
                        .search_result_cell_page_cut;
            case DATE_SEPARATOR:
                return R.layout.tmgs_date_separator;
            case SPEC_LAYOUT_OTHER_RESULTS:
                return R.layout.tmgs_other_results;
            case SPEC_LAYOUT_LOAD_MORE:
                return R.layout.tmgs_load_more;
        }

        return 0;
    }

    @Override
    public boolean isHeaderPosition(int position) {
        ListItem li = items.get(position);
        return li.getItemType() == ListItem.ItemType.DATE_SEPARATOR;
    }

    @Override
    public void onBindViewHolder(SearchResultViewHolder holder, int position) {

        ListItem li = items.get(position);

        // Rebinding the same load-more row, for instance after scrolling back or
        // notifyDataSetChanged, keeps its sort key and so starts no second load. A new load-more
        // row with another key triggers once.
        if (li.getItemType() == ListItem.ItemType.SPEC_LAYOUT_LOAD_MORE && li.getSortKey() != lastLoadMoreTs) {
            lastLoadMoreTs = li.getSortKey();
            fragment.onLoadMoreRequested(position);
        }

        // Without a fragment the holder binds the item itself.
        if (fragment != null) {
            fragment.bindResultItem(holder, li);
        } else {
            holder.bind(li);
        }
    }

    @Override
    public SearchResultViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // viewType is the layout id from getItemViewType, so it is inflated directly.
        View itemView = LayoutInflater.from(parent.getContext()).inflate(viewType, parent, false);
        return fragment.createResultViewHolder(this, itemView, viewType);
    }
}
