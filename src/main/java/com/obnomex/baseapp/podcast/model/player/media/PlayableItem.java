/*
 * Contract for an item the player and media session work with: an identity, display text and
 * artwork for metadata, content and download locations, access and search checks, and JSON
 * serialization.
 */
package com.obnomex.baseapp.podcast.model.player.media;

import android.net.Uri;

import java.util.Date;

import org.json.JSONException;
import org.json.JSONObject;

public interface PlayableItem {
    /**
     * Used as the session's media ID and as the key onPlayFromMediaId looks items up by.
     */
    String getGuid();

    boolean hasAccess();

    boolean containsString(String search);

    String getTitle();

    String getSubtitle();

    String getAuthor();

    String getArtworkUrl();

    Date getReleaseDate();

    String getReleaseDateString();

    long getLength();

    String getLengthString();

    Uri getContentUrl();

    long getContentSize();

    String getSectionName();

    String getFileExtension();

    boolean isDownloaded();

    String getFilename();

    Uri getDownloadedUrl();

    boolean isDownloading();

    int getDownloadProgress(int extDownloadProgress);

    boolean isUpdated();

    String getShareUrl();

    JSONObject toJSONObject() throws JSONException;

    Object getParent();

    boolean equalsContent(PlayableItem test);
}
