/*
 * Pairs one edition with two lists of issues, which are fetched from the app for that edition when
 * the group is created; getAllItems returns both lists joined.
 */
package com.obnomex.baseapp.subscription;

import com.obnomex.baseapp.BaseApp;
import com.obnomex.p4p.model.Edition;
import com.obnomex.p4p.model.Issue;

import java.util.ArrayList;
import java.util.List;

public class ItemGroup {
    protected Edition item;
    protected List<Issue> linkedItems;
    protected List<Issue> bundleItems;

    public ItemGroup(Edition item) {
        this.item = item;
        this.linkedItems = BaseApp.getInstance().getPrismaEditions(this.item);
        this.bundleItems = BaseApp.getInstance().getPdfEditions(this.item);
    }

    public Edition getItem() {
        return this.item;
    }

    /**
     * Returns a new list with linked items first, then bundle items, so changing it does not touch
     * the group's lists. Both lists must be non-null for addAll.
     */
    public List<Issue> getAllItems() {
        ArrayList<Issue> allItems = new ArrayList<>();
        allItems.addAll(this.linkedItems);
        allItems.addAll(this.bundleItems);
        return allItems;
    }
}
