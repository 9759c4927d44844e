/*
 * Turns the feeds from PodcastViewModel into one row per feed: for each feed it picks the first
 * episode that has an audio URL and that ContentManager also returns, and drops feeds with no such
 * episode. Two lists are built in step, the chosen items and their feeds, so index i of one
 * belongs to index i of the other, and the adapter binds both at the same position. Tapping a row
 * posts the item on EventTracker; the fragment itself does no playback.
 */
package com.obnomex.baseapp.podcast.ui;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.lifecycle.ViewModelProvider;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.bumptech.glide.Glide;
import com.obnomex.baseapp.BaseFragment;
import com.obnomex.baseapp.podcast.model.AudioFeed;
import com.obnomex.baseapp.podcast.model.Item;
import com.obnomex.baseapp.podcast.model.player.media.ContentManager;
import com.obnomex.baseapp.podcast.viewmodel.PodcastViewModel;
import com.obnomex.events.EventTracker;

import de.sz.obnomex.R;

import java.util.ArrayList;
import java.util.List;

/**
 * The podcast list of the main screen: one row per feed with its newest episode, the feeds in the
 * order PodcastViewModel gives (newest first). A tap posts ev_play_audio_item, which MainActivity
 * plays through the media session.
 */
public class AudioFragment extends BaseFragment {

    /**
     * Created with the fragment and kept across view recreations; setItems replaces its lists
     * wholesale.
     */
    private final PodcastAdapter adapter = new PodcastAdapter();
    private TextView emptyText;

    @Override
    public String getHeaderTitle() {
        return getString(R.string.podcastListTitle);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_audio, container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        RecyclerView list = view.findViewById(R.id.podcastList);
        list.setLayoutManager(new LinearLayoutManager(getContext()));
        list.setAdapter(adapter);
        emptyText = view.findViewById(R.id.podcastEmptyText);

        // Scoped to this fragment, so the feeds survive a view rebuild; observing with the view
        // lifecycle stops updates once the view is destroyed.
        PodcastViewModel viewModel = new ViewModelProvider(this).get(PodcastViewModel.class);
        viewModel.getPodcastFeeds().observe(getViewLifecycleOwner(), feeds -> {
            List<Item> items = new ArrayList<>();
            List<AudioFeed> itemFeeds = new ArrayList<>();
            for (AudioFeed feed : feeds) {
                // A feed without parsed items is skipped and gets no row.
                if (feed.getItems() == null) continue;
                // the feed's newest episode, the one ContentManager keeps for playback
                Item newest = null;
                for (Item item : feed.getItems()) {
                    // findItem is called with false for each candidate, and an episode it does not
                    // return cannot be picked. Example: items [A without enclosure, B, C] gives B.
                    if (item.getAudioUrl() != null && ContentManager.get().findItem(item.getGuid(), false) != null) {
                        newest = item;
                        break;
                    }
                }
                if (newest != null) {
                    // Added as a pair, so items and itemFeeds keep the same index.
                    items.add(newest);
                    itemFeeds.add(feed);
                }
            }
            adapter.setItems(items, itemFeeds);
            // The empty hint shows when no feed yielded a playable episode, including when there
            // are no feeds at all.
            emptyText.setVisibility(items.isEmpty() ? View.VISIBLE : View.GONE);
        });
    }

    private static class PodcastViewHolder extends RecyclerView.ViewHolder {
        final ImageView image;
        final TextView feed;
        final TextView title;
        final TextView date;

        PodcastViewHolder(View v) {
            super(v);
            image = v.findViewById(R.id.podcastItemImage);
            feed = v.findViewById(R.id.podcastItemFeed);
            title = v.findViewById(R.id.podcastItemTitle);
            date = v.findViewById(R.id.podcastItemDate);
        }
    }

    private static class PodcastAdapter extends RecyclerView.Adapter<PodcastViewHolder> {
        private List<Item> items = new ArrayList<>();
        private List<AudioFeed> feeds = new ArrayList<>();

        /**
         * Takes the caller's lists without copying and redraws every row; both lists must have the
         * same length.
         */
        void setItems(List<Item> items, List<AudioFeed> feeds) {
            this.items = items;
            this.feeds = feeds;
            notifyDataSetChanged();
        }

        @Override
        public PodcastViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            return new PodcastViewHolder(LayoutInflater.from(parent.getContext())
                    .inflate(R.layout.podcast_list_item, parent, false));
        }

        @Override
        public void onBindViewHolder(PodcastViewHolder holder, int position) {
            final Item item = items.get(position);
            AudioFeed feed = feeds.get(position);
            holder.feed.setText(feed.getTitle());
            holder.title.setText(item.getTitle());
            holder.date.setText(ContentManager.get().formatReleaseDate(item.getPubDate()));
            // The episode's own artwork wins; a null or empty URL falls back to the feed's image.
            String imageUrl = item.getImageUrl() != null && !item.getImageUrl().isEmpty()
                    ? item.getImageUrl() : feed.getImageUrl();
            Glide.with(holder.image).load(imageUrl)
                    .placeholder(R.drawable.audio_article_placeholder)
                    .into(holder.image);
            // item is captured per row, so the posted event carries the episode bound at this
            // position.
            holder.itemView.setOnClickListener(v -> EventTracker.postEvent("ev_play_audio_item", item));
        }

        @Override
        public int getItemCount() {
            return items.size();
        }
    }
}
