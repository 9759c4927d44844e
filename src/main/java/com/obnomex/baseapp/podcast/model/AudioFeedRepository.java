/*
 * Reads a comma-separated list of podcast feed URLs from the app config, fetches each RSS feed
 * asynchronously with Retrofit and a lazily built TikXml converter, and publishes the parsed feeds
 * through LiveData. A single shared instance comes from Companion.getInstance, and because the
 * constructor starts the reload, the first call to getInstance also starts the network requests.
 * Entries ending in "/" become Retrofit base URLs and request "feed.rss" under them; any other
 * entry is requested as a full URL against a placeholder base. Each successful response goes to
 * ContentManager, is appended to a shared list, and a snapshot of that list is posted to
 * podcastItems, so the list grows in whatever order the responses arrive.
 */
package com.obnomex.baseapp.podcast.model;

import androidx.lifecycle.MutableLiveData;

import com.obnomex.baseapp.podcast.model.player.media.ContentManager;
import com.obnomex.p4p.App;
import com.tickaroo.tikxml.TikXml;
import com.tickaroo.tikxml.retrofit.TikXmlConverterFactory;

import kotlin.Lazy;
import kotlin.LazyKt;
import kotlin.Pair;
import kotlin.collections.CollectionsKt;
import kotlin.text.StringsKt;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;
import retrofit2.Retrofit;

public final class AudioFeedRepository {

    /**
     * Volatile so that the unsynchronized first read in getInstance sees a fully built instance
     * once another thread has assigned it.
     */
    private static volatile AudioFeedRepository instance;

    /**
     * The TikXml parser is built on first use by TikXmlFactory, then reused by every Retrofit
     * instance created in one reload.
     */
    private final Lazy tikXmlDelegate;
    private final MutableLiveData<AudioFeed> audioFeed;
    private final MutableLiveData<Boolean> reloadInProgress;
    private final MutableLiveData<List<AudioFeed>> podcastItems;

    /**
     * Holds each parsed feed in arrival order; a copy-on-write list lets snapshots be taken while
     * network callbacks are adding to it.
     */
    private final CopyOnWriteArrayList<AudioFeed> _audioFeedItems;

    private static final boolean DEBUG = false;

    public static final Companion Companion = new Companion();

    public AudioFeedRepository() {
        this.tikXmlDelegate = LazyKt.lazy(TikXmlFactory.INSTANCE);
        this.audioFeed = new MutableLiveData<AudioFeed>();
        this.reloadInProgress = new MutableLiveData<Boolean>();
        this.podcastItems = new MutableLiveData<List<AudioFeed>>();
        this._audioFeedItems = new CopyOnWriteArrayList<AudioFeed>();
        reloadPodcastsItems();
    }

    private final TikXml getTikXml() {
        return (TikXml) tikXmlDelegate.getValue();
    }

    private final void reloadPodcastsItems() {
        _audioFeedItems.clear();

        // When the property is absent, no request is made and podcastItems keeps no value.
        String podcastsFeedUrls = App.getInstance().getState().getConfig().getProperty("podcastsFeedUrls");

        ArrayList<Retrofit> validURLs = new ArrayList<Retrofit>();
        ArrayList<Pair<String, Retrofit>> strangeURLs = new ArrayList<>();

        if (podcastsFeedUrls != null) {
            // The split does not trim, so an entry after ", " keeps its leading space and is used
            // with that space.
            Iterable<String> feedUrls = StringsKt.split(podcastsFeedUrls, new String[]{","}, false, 0);
            if (feedUrls != null) {
                for (String feedUrl : feedUrls) {
                    // Retrofit only accepts a base URL whose path ends in "/", so only such
                    // entries can be bases; for example, an entry "host/pod/" requests
                    // "host/pod/feed.rss".
                    boolean validUrl = StringsKt.endsWith(feedUrl, "/", false);
                    // other entries are requested by full URL against a placeholder base URL
                    String baseUrl = validUrl ? feedUrl : "http://localhost";

                    Retrofit retrofit = new Retrofit.Builder()
                            .baseUrl(baseUrl)
                            .addConverterFactory(TikXmlConverterFactory.create(getTikXml()))
                            .build();

                    if (validUrl) {
                        validURLs.add(retrofit);
                    } else {
                        strangeURLs.add(new Pair<>(feedUrl, retrofit));
                    }
                }
            }
        }

        for (final Retrofit retrofit : validURLs) {
            retrofit.create(AudioFeedbackClient.class).getAudioFeed().enqueue(new Callback<AudioFeed>() {
                @Override
                public void onFailure(Call<AudioFeed> call, Throwable t) {
                    log("onFailure - VALID | t: " + t + ", url: " + retrofit.baseUrl());
                }

                @Override
                public void onResponse(Call<AudioFeed> call, Response<AudioFeed> response) {
                    log("onResponse - VALID | isSuccessful: " + response.isSuccessful() + ", url: " + retrofit.baseUrl());
                    AudioFeed body = response.body();
                    // A non-2xx reply or an empty body gives a null body, which is dropped; only
                    // the disabled log records it.
                    if (body != null) {
                        AudioFeedRepository.this.onResponse(body);
                    }
                }
            });
        }

        for (Pair it : strangeURLs) {
            final String url = (String) it.getFirst();
            ((Retrofit) it.getSecond()).create(AudioFeedbackClient.class).getAudioFeed(url).enqueue(new Callback<AudioFeed>() {
                @Override
                public void onFailure(Call<AudioFeed> call, Throwable t) {
                    log("onFailure - STRANGE | t: " + t + ", url: " + url + "}");
                }

                @Override
                public void onResponse(Call<AudioFeed> call, Response<AudioFeed> response) {
                    log("onResponse - STRANGE | isSuccessful: " + response.isSuccessful() + ", url: " + url);
                    AudioFeed body = response.body();
                    if (body != null) {
                        AudioFeedRepository.this.onResponse(body);
                    }
                }
            });
        }
    }

    /**
     * ContentManager gets the feed before it is listed, and the post comes last so the snapshot
     * includes this feed; if posts come quickly, LiveData may deliver only the latest snapshot.
     */
    private final void onResponse(AudioFeed parsedAudioFeed) {
        ContentManager.get().reloadPodcast(parsedAudioFeed);
        synchronized (_audioFeedItems) {
            _audioFeedItems.add(parsedAudioFeed);
        }
        podcastItems.postValue(getAudioFeedItems());
    }

    // logging is disabled
    private final void log(String msg) {
    }

    /**
     * Returns a copy, so observers holding a posted list never see later additions.
     */
    private final synchronized List<AudioFeed> getAudioFeedItems() {
        return CollectionsKt.toList(_audioFeedItems);
    }

    public final MutableLiveData<AudioFeed> getAudioFeed() {
        return this.audioFeed;
    }

    public final MutableLiveData<Boolean> getReloadInProgress() {
        return this.reloadInProgress;
    }

    public final MutableLiveData<List<AudioFeed>> getPodcastItems() {
        return this.podcastItems;
    }

    public static final class Companion {
        private Companion() {
        }

        public final AudioFeedRepository getInstance() {
            AudioFeedRepository local = AudioFeedRepository.instance;
            if (local == null) {
                // The second read inside the lock stops two threads that both saw null from each
                // building an instance.
                synchronized (this) {
                    local = AudioFeedRepository.instance;
                    if (local == null) {
                        local = new AudioFeedRepository();
                        AudioFeedRepository.instance = local;
                    }
                }
            }

            return local;
        }
    }
}
