package com.obnomex.p4p.search;

import com.obnomex.p4p.model.PdfGroup;

import java.util.List;

/**
 * Supplies PdfGroup lists for topics through PdfGroupProvider.
 */
public class TopicItemSource implements PdfGroupProvider {

    @Override
    public List<PdfGroup> getGroups() {
        InstanceHolder.getInstance();
        throw null;
    }
}
