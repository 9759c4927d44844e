package com.obnomex.p4p.search;

import com.obnomex.baseapp.BaseApp;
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
        // the catalog's PDF groups, each followed by its sub-groups; HTML editions ("-H") have no
        // pdf places. A group is named as the app names it: its display title, else its title.
        List<PdfGroup> groups = new ArrayList<PdfGroup>();
        List<DocumentGroup> all = App.getInstance().getState().getCatalog().getGroups();
        for (int i = 0; i < all.size(); i++) {
            DocumentGroup group = all.get(i);
            all.addAll(i + 1, group.getSubGroups());
            if (group.getCode() == null || !group.getCode().endsWith("-H"))
                groups.add(new PdfGroup(group.getId(), BaseApp.getInstance().getGroupTitle(group)));
        }
        return groups;
    }
}
