/*
 * Builds the kiosk lists in loadModel, which reports POSTPONED until BaseApp has a state with a
 * catalog and LOADED after filling them. Editions come from EditionResolver applied to the
 * selected region's documents with the current access rights; supplements come from the catalog's
 * magazine groups.
 */
package com.obnomex.baseapp.subscription;

import com.obnomex.baseapp.BaseApp;
import com.obnomex.p4p.App;
import com.obnomex.p4p.model.Document;
import com.obnomex.p4p.model.DocumentGroup;
import com.obnomex.p4p.model.Edition;
import com.obnomex.p4p.model.EditionResolver;
import com.obnomex.p4p.model.Issue;
import com.obnomex.p4p.model.Supplement;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * What the kiosk shows: the editions of the selected region, newest first, each with the
 * documents that go with it (getMainGroups; getIssues lists the same editions at the same
 * indices), and the newest issue of every magazine (getSupplements).
 */
public class IssueModel extends LoadableModel {

    protected List<ItemGroup> mainGroups;
    protected List<Issue> issues = new ArrayList<>();
    protected List<Supplement> supplements = new ArrayList<>();

    @Override
    public ModelState loadModel() {
        BaseApp app = BaseApp.getInstance();
        if (app.getState() == null || app.getState().getCatalog() == null) {
            return ModelState.POSTPONED;
        }
        DocumentGroup region = app.getSelectedRegionGroup();
        // A copy, so whatever the resolver does to its list never reaches the region group's own
        // list.
        List<Document> documents = new ArrayList<>(region.getDocuments());
        EditionResolver resolver = App.getInstance().getEditionResolver();
        List<Edition> editions = resolver.getEditions(documents, true, App.getInstance().getAccessRights());
        Collections.sort(editions, Document.DATE_COMPARATOR);

        List<ItemGroup> groups = new ArrayList<>();
        for (Edition edition : editions) {
            groups.add(new ItemGroup(edition));
            // groups and issues grow in the same loop, which keeps their indices matched.
            issues.add(edition);
        }
        for (DocumentGroup group : app.getState().getCatalog().getGroups()) {
            // Only a magazine group whose newest document is a Supplement adds an entry; other
            // groups add nothing.
            if (app.isMagazineGroup(group) && group.getLatestDocument() instanceof Supplement) {
                supplements.add((Supplement) group.getLatestDocument());
            }
        }
        Collections.sort(supplements, Document.DATE_COMPARATOR);
        // Assigned last, so mainGroups stays null after a POSTPONED result.
        mainGroups = groups;
        return ModelState.LOADED;
    }

    /** Null until loaded. */
    public List<ItemGroup> getMainGroups() {
        return mainGroups;
    }

    public List<Issue> getIssues() {
        return issues;
    }

    public List<Supplement> getSupplements() {
        return supplements;
    }
}
