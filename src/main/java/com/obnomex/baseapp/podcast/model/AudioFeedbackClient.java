package com.obnomex.baseapp.podcast.model;

import k.b_2;
import k.p.f_2;
import k.p.x;

public interface AudioFeedbackClient {

    /**
     * Used for entries that serve as base URL; the other method takes the full address.
     */
    @f_2("feed.rss")
    b_2<AudioFeed> getAudioFeed();

    @f_2
    b_2<AudioFeed> getAudioFeed(@x String str);
}
