/*
 * Parses and formats dates through one shared SimpleDateFormat; Locale.US keeps day and month
 * names in English on any device. synchronized keeps two threads from using the format at once.
 */
package com.obnomex.baseapp.xml.converter;

import com.tickaroo.tikxml.TypeConverter;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

/**
 * Reads and writes the RSS date form (RFC 822, e.g. "Tue, 15 Dec 2026 06:00:00 +0100").
 */
public class DateTypeConverter implements TypeConverter<Date> {

    private final SimpleDateFormat format = new SimpleDateFormat("EEE, dd MMM yyyy HH:mm:ss Z", Locale.US);

    @Override
    public synchronized Date read(String value) throws Exception {
        // Surrounding whitespace is trimmed before parsing.
        return format.parse(value.trim());
    }

    @Override
    public synchronized String write(Date value) throws Exception {
        return format.format(value);
    }
}
