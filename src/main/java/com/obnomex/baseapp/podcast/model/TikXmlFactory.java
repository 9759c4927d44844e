package com.obnomex.baseapp.podcast.model;

import com.obnomex.baseapp.xml.converter.DateTypeConverter;
import com.tickaroo.tikxml.TikXml;

import f.x.b.a;
import f.x.c.j_2;

import java.util.Date;

/**
 * Supplies the TikXml instance that AudioFeedRepository uses for every feed.
 */
final class TikXmlFactory extends j_2<TikXml> implements a<TikXml> {

    public static final TikXmlFactory INSTANCE = new TikXmlFactory();

    TikXmlFactory() {
        super(0);
    }

    @Override
    public final TikXml invoke() {

        return new TikXml.Builder()
                .addTypeConverter(Date.class, new DateTypeConverter())
                .exceptionOnUnreadXml(false)
                .build();
    }
}
