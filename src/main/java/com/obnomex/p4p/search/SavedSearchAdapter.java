/*
 * Adapts a list of saved searches for a RecyclerView with one header row in front, so adapter
 * position p shows item p - 1. The view types are the two layout ids given to the constructor,
 * which onCreateViewHolder inflates unchanged, and every holder is a TMGSTopicViewHolder tied to
 * this adapter. Item ids come from each search's id hash, with stable ids turned on.
 */
package com.obnomex.p4p.search;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.recyclerview.widget.RecyclerView;

import java.util.List;

import de.sz.obnomex.R;

/**
 * Lists saved searches under one fixed header at position 0, so every item position is offset by
 * one.
 */
public class SavedSearchAdapter extends RecyclerView.Adapter<TMGSTopicViewHolder> {
    /**
     * May be null; the count and id methods treat null as an empty list.
     */
    protected List<SavedSearch> items;
    protected TMGSFragment fragment;
    /**
     * Layout ids, used both as view types and as the layouts that get inflated.
     */
    protected int headerType;
    protected int itemType;
    protected int titlePadding;
    protected int itemPadding;

    public SavedSearchAdapter(TMGSFragment fragment) {
        // Default layouts: the action entry for the header and the topic entry for each search.
        this(R.layout.tmgs_action_entry,R.layout.tmgs_topic_entry,fragment);
    }
    public SavedSearchAdapter(int headerType,int itemType,TMGSFragment fragment) {
        this.fragment = fragment;
        this.headerType = headerType;
        this.itemType = itemType;
        // Stable ids let the RecyclerView keep views across data changes; they depend on getItemId
        // below.
        setHasStableIds(true);
        // Read once here, so the fragment must already have its resources when the adapter is
        // built.
        titlePadding = this.fragment.getResources()
                .getDimensionPixelSize(R.dimen.tmgs_title_padding);
        itemPadding = this.fragment.getResources()
                .getDimensionPixelSize(R.dimen.tmgs_item_padding);
    }

    @Override
    public int getItemCount() {
        // The header is always counted, so a null or empty list still gives 1.
        int res = items == null ? 0 : items.size();
        res++;
        return res;
    }

    @Override
    public long getItemId(int position) {
        // The header and out-of-range positions get -1. Items use idHash, so two searches whose
        // ids hash alike share a stable id.
        long res = -1;
        if (position > 0 && items != null && position - 1 < items.size())
            res = items.get(position - 1).getIdHash();
        return res;
    }
    @Override
    public int getItemViewType(int position) {
        // Only position 0 is the header; every other position uses the item layout.
        return position == 0 ? headerType : itemType;
    }

    @Override
    public void onBindViewHolder(TMGSTopicViewHolder holder, int position) {
        // The header holder is never bound.
        if (position > 0 && position < getItemCount())
            holder.bind(items.get(position - 1));
    }
    @Override
    public TMGSTopicViewHolder onCreateViewHolder (ViewGroup viewGroup, int itemType) {
        // The view type is a layout id and is inflated directly.
        View view = LayoutInflater.from(viewGroup.getContext())
                .inflate(itemType, viewGroup, false);
        // The view type arrives as a layout id and is passed on, so the holder can tell a header
        // from an item.
        return new TMGSTopicViewHolder(view, itemType, this);
    }
}
