package com.obnomex.p4p.search;

import com.obnomex.p4p.App;
import com.obnomex.p4p.model.DocumentGroup;
import com.obnomex.p4p.model.PdfGroup;

import java.util.ArrayList;
import java.util.List;

/**
 * Supplies PdfGroup lists for topics through PdfGroupProvider.
 */
public class TopicItemSource implements PdfGroupProvider {

    @Override
    public List<PdfGroup> getGroups() {
        // the catalog's PDF groups; HTML editions ("-H") have no pdf places
        List<PdfGroup> groups = new ArrayList<PdfGroup>();
        for (DocumentGroup group : App.getInstance().getState().getCatalog().getGroups()) {
            if (group.getCode() == null || !group.getCode().endsWith("-H"))
                groups.add(new PdfGroup(group.getId(), group.getDisplayTitle()));
        }
        return groups;
    }
}
