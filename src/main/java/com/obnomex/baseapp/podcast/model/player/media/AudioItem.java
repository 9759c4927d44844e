/*
 * Represents one playable podcast episode behind the PlayableItem interface. Items are built
 * either from explicit field values or from a JSONObject, and toJSONObject writes them back in the
 * same key and date layout, so that an item can be rebuilt from its output. Most playback and
 * download queries return fixed defaults; the real data is the metadata, the content URL with its
 * file extension, the release date as a stored value and as display text, and an access check
 * against the currently selected region group.
 */
package com.obnomex.baseapp.podcast.model.player.media;

import android.net.Uri;

import com.obnomex.baseapp.BaseApp;
import com.obnomex.p4p.App;
import com.obnomex.p4p.model.DocumentGroup;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

import org.json.JSONException;
import org.json.JSONObject;

public class AudioItem implements PlayableItem {

    /**
     * Shared by all instances; read by the JSON constructor and written by toJSONObject.
     */
    private static SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.getDefault());

    /**
     * Per instance, for display only; gives a two-digit day, the full month name in the default
     * locale, then the year.
     */
    private final SimpleDateFormat releaseDateStringSDF = new SimpleDateFormat("dd.MMMM yyyy", Locale.getDefault());

    private String mGuid;
    private String mTitle;
    private String mSubtitle;
    private String mAuthor;
    private String mContentUrl;
    private Date mReleaseDate;
    private String mArtworkUrl;
    private String mSectionName;
    private String mLength;
    private long mSize;

    /**
     * Items built here keep mLength null and mSize 0.
     */
    public AudioItem(String guid, String title, String subtitle, String author, String contentUrl, Date releaseDate, String artworkUrl, String sectionName) {
        this.mGuid = guid;
        this.mTitle = title;
        this.mSubtitle = subtitle;
        this.mAuthor = author;
        this.mContentUrl = contentUrl;
        this.mReleaseDate = releaseDate;
        this.mArtworkUrl = artworkUrl;
        this.mSectionName = sectionName;
    }

    /*******************************************************************
     *
     * Konstruktor für Deserialisierung ---> public JSONObject toJSONObject()
     *
     * *****************************************************************/

    public AudioItem(JSONObject json) {
        // A missing guid becomes "-1".
        mGuid = json.optString("guid", "-1");
        mTitle = json.optString("title", null);
        // With Android's org.json, a JSON null read through optString comes back as the text
        // "null", so it is turned back into a real null here and for subtitle and author.
        if (mTitle != null && mTitle.equalsIgnoreCase("null")) {
            mTitle = null;
        }
        mSubtitle = json.optString("subtitle", null);
        if (mSubtitle != null && mSubtitle.equalsIgnoreCase("null")) {
            mSubtitle = null;
        }
        mAuthor = json.optString("author", null);
        if (mAuthor != null && mAuthor.equalsIgnoreCase("null")) {
            mAuthor = null;
        }
        // Without a fallback, a missing key yields "", not null, so getContentUrl then parses an
        // empty string.
        mContentUrl = json.optString("contentUrl");
        mLength = json.optString("length");
        mSize = json.optLong("size", 0);
        if (dateFormat == null) {
            dateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.getDefault());
        }
        mReleaseDate = null;
        String rdStr = json.optString("releaseDate", null);
        if (rdStr != null) {
            try {
                // The text uses the same pattern toJSONObject writes; text that fails to parse
                // leaves the date null.
                mReleaseDate = dateFormat.parse(rdStr);
            } catch (ParseException ignored) {
            }
        }
        mArtworkUrl = json.optString("artworkUrl");
        // Defaults to "" so getSectionName can upper-case it for items read from JSON.
        mSectionName = json.optString("sectionName", "");
    }

    @Override
    public String getGuid() {
        return this.mGuid;
    }

    @Override
    public String getTitle() {
        return this.mTitle;
    }

    @Override
    public String getSubtitle() {
        return mSubtitle;
    }

    @Override
    public Object getParent() {
        return null;
    }

    @Override
    public String getFilename() {
        return null;
    }

    @Override
    public long getLength() {
        return 0;
    }

    @Override
    public String getLengthString() {
        return null;
    }

    @Override
    public String getShareUrl() {
        return null;
    }

    @Override
    public boolean hasAccess() {
        // Access needs both a selected region group and the issue store's approval for it; without
        // a group the answer is false.
        DocumentGroup regionGroup = BaseApp.getInstance().getSelectedRegionGroup();
        if (regionGroup != null) {
            return App.getInstance().getIssueStore().hasAccessTo(regionGroup);
        }
        return false;
    }

    @Override
    public String getSectionName() {
        // Upper-cases with the default locale.
        return this.mSectionName.toUpperCase();
    }

    @Override
    public Date getReleaseDate() {
        return this.mReleaseDate;
    }

    @Override
    public String getReleaseDateString() {
        return mReleaseDate != null ? releaseDateStringSDF.format(mReleaseDate) : null;
    }

    @Override
    public boolean isDownloaded() {
        return false;
    }

    @Override
    public boolean isDownloading() {
        return false;
    }

    @Override
    public Uri getDownloadedUrl() {
        return null;
    }

    @Override
    public int getDownloadProgress(int fileId) {
        return 0;
    }

    @Override
    public Uri getContentUrl() {
        return this.mContentUrl != null ? Uri.parse(mContentUrl) : null;
    }

    @Override
    public long getContentSize() {
        return mSize;
    }

    @Override
    public String getFileExtension() {
        // The text after the last dot of the last path segment is used: "show.final.m4a" gives
        // "m4a", and a segment with no dot, or no URL, gives "mp3".
        Uri uri = getContentUrl();
        if (uri != null && uri.getLastPathSegment() != null) {
            String lps = uri.getLastPathSegment();
            int doti = lps.lastIndexOf('.');
            if (doti != -1) {
                return lps.substring(doti + 1);
            }
        }
        return "mp3";
    }

    @Override
    public String getAuthor() {
        return mAuthor;
    }

    @Override
    public String getArtworkUrl() {
        return this.mArtworkUrl;
    }

    @Override
    public boolean isUpdated() {
        return false;
    }

    @Override
    public boolean equalsContent(PlayableItem pItem) {
        return false;
    }

    @Override
    public boolean containsString(String string) {
        return false;
    }

    @Override
    public JSONObject toJSONObject() throws JSONException {
        JSONObject obj = new JSONObject();

        // org.json's put drops the key when the value is null, so a null guid is read back as
        // "-1".
        obj.put("guid", mGuid);
        if (mTitle != null) {
            obj.put("title", mTitle);
        }
        if (mSubtitle != null) {
            obj.put("subtitle", mSubtitle);
        }
        if (mAuthor != null) {
            obj.put("author", mAuthor);
        }
        if (mContentUrl != null) {
            obj.put("contentUrl", mContentUrl);
        }
        if (mLength != null) {
            obj.put("length", mLength);
        }
        obj.put("size", mSize);
        if (mReleaseDate != null) {
            // The pattern keeps only whole seconds, so milliseconds are lost on the way back
            // through the JSON constructor.
            obj.put("releaseDate", dateFormat.format(mReleaseDate));
        }
        // Stores the runtime simple class name; the JSON constructor does not read this key.
        obj.put("class", getClass().getSimpleName());
        if (mArtworkUrl != null) {
            obj.put("artworkUrl", mArtworkUrl);
        }
        obj.put("sectionName", mSectionName);

        return obj;
    }
}
