package com.obnomex.baseapp.podcast.viewmodel;

import c.b.a.c.a;

import com.obnomex.baseapp.podcast.model.AudioFeed;

import f.s.h_2;

import java.util.List;

/**
 * Passes the feed list with an ItemDateComparator to h_2.q. The result becomes PodcastViewModel's
 * feeds.
 */
public final class SortByDateFunction<I, O> implements a<List<AudioFeed>, List<AudioFeed>> {

    public final List<AudioFeed> a(List<AudioFeed> audioFeeds) {
        List items = h_2.q(audioFeeds, new ItemDateComparator());
        return items;
    }
}
