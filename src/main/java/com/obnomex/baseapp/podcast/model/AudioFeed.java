/*
 * Maps an RSS document onto a plain object through TikXml annotations: each @Path names the
 * element under rss whose child or text holds the value.
 */
package com.obnomex.baseapp.podcast.model;

import com.tickaroo.tikxml.annotation.Element;
import com.tickaroo.tikxml.annotation.Path;
import com.tickaroo.tikxml.annotation.PropertyElement;
import com.tickaroo.tikxml.annotation.Xml;

import java.util.List;

/**
 * One podcast RSS feed: the channel's title, its artwork and its episodes in feed order.
 */
@Xml(name = "rss")
public class AudioFeed {

    @Path("channel")
    @PropertyElement(name = "title")
    String title;

    @Path("channel/image")
    @PropertyElement(name = "url")
    String imageUrl;

    /**
     * Every item child of channel becomes an Item; AudioFragment skips a feed whose list is null.
     */
    @Path("channel")
    @Element
    List<Item> items;

    public String getTitle() {
        return title;
    }

    public String getImageUrl() {
        return imageUrl;
    }

    public List<Item> getItems() {
        return items;
    }
}
