/*
 * Retrofit endpoints for a feed: "feed.rss" under the base URL, or an absolute URL.
 */
package com.obnomex.baseapp.podcast.model;

import retrofit2.Call;
import retrofit2.http.GET;
import retrofit2.http.Url;

public interface AudioFeedbackClient {

    @GET("feed.rss")
    Call<AudioFeed> getAudioFeed();

    @GET
    Call<AudioFeed> getAudioFeed(@Url String url);
}
