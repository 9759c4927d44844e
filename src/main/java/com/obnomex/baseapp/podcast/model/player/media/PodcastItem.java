/*
 * An AudioItem built from field values or from JSON; its only change is that access is always
 * granted.
 */
package com.obnomex.baseapp.podcast.model.player.media;

import java.util.Date;

import org.json.JSONObject;

public class PodcastItem extends AudioItem {
    public PodcastItem(String guid, String title, String subtitle, String author, String contentUrl, Date releaseDate, String artworkUrl, String sectionName) {
        super(guid, title, subtitle, author, contentUrl, releaseDate, artworkUrl, sectionName);
    }

    public PodcastItem(JSONObject json) {
        super(json);
    }

    @Override
    public boolean hasAccess() {
        // Fixed to true, so no podcast item is ever treated as access-restricted.
        return true;
    }
}
