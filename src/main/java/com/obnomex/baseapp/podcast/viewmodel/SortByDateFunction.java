package com.obnomex.baseapp.podcast.viewmodel;

import androidx.arch.core.util.Function;

import com.obnomex.baseapp.podcast.model.AudioFeed;

import kotlin.collections.CollectionsKt;

import java.util.List;

/**
 * Passes the feed list with an ItemDateComparator to CollectionsKt.sortedWith. The result becomes PodcastViewModel's
 * feeds.
 */
public final class SortByDateFunction implements Function<List<AudioFeed>, List<AudioFeed>> {

    public final List<AudioFeed> apply(List<AudioFeed> audioFeeds) {
        return CollectionsKt.sortedWith(audioFeeds, new ItemDateComparator());
    }
}
