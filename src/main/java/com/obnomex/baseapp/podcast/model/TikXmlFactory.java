/*
 * Supplies the feed repository's lazily built TikXml parser as a Kotlin no-argument function,
 * whose invoke creates a parser that reads Date fields with DateTypeConverter and skips XML
 * elements that have no mapping instead of throwing.
 */
package com.obnomex.baseapp.podcast.model;

import com.obnomex.baseapp.xml.converter.DateTypeConverter;
import com.tickaroo.tikxml.TikXml;

import kotlin.jvm.functions.Function0;
import kotlin.jvm.internal.Lambda;

import java.util.Date;

final class TikXmlFactory extends Lambda<TikXml> implements Function0<TikXml> {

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
