package com.obnomex.baseapp.podcast.model;

import androidx.lifecycle.t;

import com.obnomex.baseapp.podcast.model.player.media.ContentManager;
import com.obnomex.p4p.App;
import com.tickaroo.tikxml.TikXml;
import com.tickaroo.tikxml.retrofit.TikXmlConverterFactory;

import f.c0.d_2;
import f.f_2;
import f.g_2;
import f.k_2;
import f.s.h_2;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import k.b_2;
import k.l;
import k.m;

/**
 * Holds the podcast feeds named in the app config and publishes them through podcastItems as
 * responses arrive. Companion.getInstance keeps one instance per process.
 */
public final class AudioFeedRepository {

    /**
     * volatile so the unlocked first read in getInstance sees either null or a fully constructed
     * repository.
     */
    private static volatile AudioFeedRepository instance;

    private final f_2 tikXmlDelegate;
    private final t<AudioFeed> audioFeed;
    private final t<Boolean> reloadInProgress;
    private final t<List<AudioFeed>> podcastItems;

    private final CopyOnWriteArrayList<AudioFeed> _audioFeedItems;

    private static final boolean DEBUG = false;

    public static final Companion Companion = new Companion(null);

    public AudioFeedRepository() {
        this.tikXmlDelegate = g_2.a(TikXmlFactory.INSTANCE);
        this.audioFeed = new t<AudioFeed>();
        this.reloadInProgress = new t<Boolean>();
        this.podcastItems = new t<List<AudioFeed>>();
        this._audioFeedItems = new CopyOnWriteArrayList<AudioFeed>();
        // Loading starts in the constructor, so the first getInstance call already sends the feed
        // requests.
        reloadPodcastsItems();
    }

    private final TikXml getTikXml() {
        return (TikXml) tikXmlDelegate.getValue();
    }

    private final void reloadPodcastsItems() {
        // Each load starts from an empty list; items come back only through later responses.
        _audioFeedItems.clear();

        String podcastsFeedUrls = App.getInstance().getConfigManager().getConfig().getString("podcastsFeedUrls");

        ArrayList<m> validURLs = new ArrayList<m>();
        ArrayList<k_2<String, m>> strangeURLs = new ArrayList<>();

        // Without this config entry no request is made and podcastItems is never set.
        if (podcastsFeedUrls != null) {
            Iterable<String> feedUrls = d_2.C(podcastsFeedUrls, new String[]{","}, false, 0, 6, null);
            if (feedUrls != null) {
                for (String feedUrl : feedUrls) {
                    // validUrl, computed from the entry and "/", decides whether the entry itself
                    // is the base URL and is requested with the fixed path.
                    boolean validUrl = d_2.d(feedUrl, "/", false, 2, null);
                    // other entries are requested by full URL against a placeholder base URL
                    String baseUrl = validUrl ? feedUrl : "http://localhost";

                    // Every entry gets its own client, all sharing the one TikXml instance from
                    // tikXmlDelegate.
                    m retrofit = new m.b_2()
                            .b(baseUrl)
                            .a(TikXmlConverterFactory.create(getTikXml()))
                            .d();

                    if (validUrl) {
                        validURLs.add(retrofit);
                    } else {
                        strangeURLs.add(new k_2<>(feedUrl, retrofit));
                    }
                }
            }
        }

        // Requests run independently; a failed call only drops that feed, and the others still
        // publish.
        for (final m retrofit : validURLs) {
            retrofit.d(AudioFeedbackClient.class).getAudioFeed().r(new k.d_2<AudioFeed>() {
                @Override
                public void onFailure(b_2<AudioFeed> call, Throwable t) {
                    log("onFailure - VALID | t: " + t + ", url: " + retrofit.a());
                }

                @Override
                public void onResponse(b_2<AudioFeed> call, l<AudioFeed> response) {
                    log("onResponse - VALID | isSuccessful: " + response.c() + ", url: " + retrofit.a());
                    AudioFeed body = response.a();
                    // A response without a body adds nothing, so an unsuccessful call leaves the
                    // list unchanged.
                    if (body != null) {
                        AudioFeed audiofeed = body;
                        AudioFeedRepository.this.onResponse(audiofeed);
                    }
                }
            });
        }

        for (k_2 it : strangeURLs) {
            final String url = (String) it.a();
            ((m) it.b()).d(AudioFeedbackClient.class).getAudioFeed(url).r(new k.d_2<AudioFeed>() {
                @Override
                public void onFailure(b_2<AudioFeed> call, Throwable t) {
                    log("onFailure - STRANGE | t: " + t + ", url: " + url + "}");
                }

                @Override
                public void onResponse(b_2<AudioFeed> call, l<AudioFeed> response) {
                    log("onResponse - STRANGE | isSuccessful: " + response.c() + ", url: " + url);
                    AudioFeed body = response.a();
                    if (body != null) {
                        AudioFeed audiofeed = body;
                        AudioFeedRepository.this.onResponse(audiofeed);
                    }
                }
            });
        }
    }

    /**
     * Feeds are appended in order of arrival, not config order, and a URL listed twice yields two
     * entries. Each arrival publishes the whole list gathered so far.
     */
    private final void onResponse(AudioFeed parsedAudioFeed) {
        // ContentManager is updated before the item enters the list.
        ContentManager.get().reloadPodcast(parsedAudioFeed);
        synchronized (_audioFeedItems) {
            _audioFeedItems.add(parsedAudioFeed);
        }
        podcastItems.m((getAudioFeedItems()));
    }

    // logging is disabled
    private final void log(String msg) {
    }

    private final synchronized List<AudioFeed> getAudioFeedItems() {
        return h_2.t(_audioFeedItems);
    }

    public final t<AudioFeed> getAudioFeed() {
        return this.audioFeed;
    }

    public final t<Boolean> getReloadInProgress() {
        return this.reloadInProgress;
    }

    public final t<List<AudioFeed>> getPodcastItems() {
        return this.podcastItems;
    }

    public static final class Companion {
        private Companion() {
        }

        public final AudioFeedRepository getInstance() {
            AudioFeedRepository local = AudioFeedRepository.instance;
            if (local == null) {
                // The second read inside the lock stops two threads that both saw null from
                // building two repositories.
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

        /**
         * The argument is ignored; this only delegates to the private constructor.
         */
        public Companion(f.x.c.g_2 marker) {
            this();
        }
    }
}
