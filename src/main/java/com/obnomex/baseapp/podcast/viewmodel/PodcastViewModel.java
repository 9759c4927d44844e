/*
 * Adapts the audio feed repository for the UI. Whenever the repository's podcast feed list
 * changes, it is re-sorted newest-first through SortByDateFunction, and the reload flag is passed
 * through unchanged. The current feed is also mapped to its first five items.
 */
package com.obnomex.baseapp.podcast.viewmodel;

import androidx.lifecycle.LiveData;
import androidx.lifecycle.Transformations;
import androidx.lifecycle.ViewModel;

import com.obnomex.baseapp.podcast.model.AudioFeed;
import com.obnomex.baseapp.podcast.model.AudioFeedRepository;
import com.obnomex.baseapp.podcast.model.Item;

import kotlin.collections.CollectionsKt;

import java.text.SimpleDateFormat;
import java.util.List;
import java.util.Locale;

public final class PodcastViewModel extends ViewModel {

    /**
     * Must stay declared above the LiveData fields, because field initializers run in textual
     * order and those fields read it.
     */
    private final AudioFeedRepository repository = AudioFeedRepository.Companion.getInstance();

    private final LiveData<AudioFeed> audioFeed = repository.getAudioFeed();
    private final LiveData<Boolean> reloadInProgress = repository.getReloadInProgress();


    /**
     * Transformations.map reruns getAudioItems on each new feed value while the result is
     * observed.
     */
    private final LiveData<List<Item>> items = Transformations.map(audioFeed, this::getAudioItems);
    private final LiveData<List<AudioFeed>> feeds = Transformations.map(repository.getPodcastItems(),
            new SortByDateFunction());

    private final SimpleDateFormat dateFormat = new SimpleDateFormat("dd.MMMM yyyy",
            Locale.getDefault());

    // first five items of the feed
    public final List<Item> getAudioItems(AudioFeed audioFeed) {
        return CollectionsKt.take(audioFeed.getItems(), 5);
    }

    public final LiveData<List<AudioFeed>> getPodcastFeeds() {
        return this.feeds;
    }

    public final LiveData<Boolean> getReloadInProgress() {
        return this.reloadInProgress;
    }
}
