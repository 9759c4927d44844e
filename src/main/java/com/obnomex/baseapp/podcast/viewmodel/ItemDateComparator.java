package com.obnomex.baseapp.podcast.viewmodel;

import com.obnomex.baseapp.podcast.model.AudioFeed;
import com.obnomex.baseapp.podcast.model.Item;

import kotlin.collections.CollectionsKt;
import kotlin.comparisons.ComparisonsKt;

import java.util.Comparator;
import java.util.Date;

public final class ItemDateComparator implements Comparator<AudioFeed> {

    // descending order by the publication date of each feed's first item
    @Override
    public final int compare(AudioFeed first, AudioFeed second) {
        // The second feed's date is read first, so the arguments reach compareValues swapped, which reverses
        // the order. A feed without a first item contributes a null date.
        Item item1 = CollectionsKt.firstOrNull(second.getItems());
        Date date = item1 !=null ? item1.getPubDate() : null;
        Item item2 = CollectionsKt.firstOrNull(first.getItems());
        return ComparisonsKt.compareValues(date, item2 !=null ? item2.getPubDate() : null);
    }
}
