package com.obnomex.baseapp.podcast.model.player.media;

import java.util.Date;

import org.json.JSONObject;

public class PodcastItem extends AudioItem {
    public PodcastItem(String guid, String title, String subtitle, String xmlAuthor, String artworkUrl, Date releaseDate, String contentUrl, String shareUrl) {
        super(guid, title, subtitle, xmlAuthor, artworkUrl, releaseDate, contentUrl, shareUrl);
    }

    public PodcastItem(JSONObject json) {
        super(json);
    }

    /**
     * Podcast items never restrict access; this always returns true.
     */
    @Override
    public boolean hasAccess() {
        return true;
    }
}
