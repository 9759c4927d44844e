/*
 * Maps one RSS item through TikXml: text elements fill guid, title and pubDate, and attributes of
 * the nested itunes:image and enclosure elements give the two URLs.
 */
package com.obnomex.baseapp.podcast.model;

import com.tickaroo.tikxml.annotation.Attribute;
import com.tickaroo.tikxml.annotation.Path;
import com.tickaroo.tikxml.annotation.PropertyElement;
import com.tickaroo.tikxml.annotation.Xml;

import java.util.Date;

/**
 * One episode of a feed; the audio file is the enclosure, the artwork the itunes:image.
 */
@Xml(name = "item")
public class Item {

    /**
     * The key other code matches on: ContentManager.findItem looks episodes up by it, and the
     * player compares it to tell items apart.
     */
    @PropertyElement(name = "guid")
    String guid;

    @PropertyElement(name = "title")
    String title;

    @PropertyElement(name = "pubDate")
    Date pubDate;

    @Path("itunes:image")
    @Attribute(name = "href")
    String imageUrl;

    /**
     * An item without an enclosure keeps a null audioUrl and is passed over in the podcast list.
     */
    @Path("enclosure")
    @Attribute(name = "url")
    String audioUrl;

    public String getGuid() {
        return guid;
    }

    public String getTitle() {
        return title;
    }

    public Date getPubDate() {
        return pubDate;
    }

    public String getImageUrl() {
        return imageUrl;
    }

    public String getAudioUrl() {
        return audioUrl;
    }
}
