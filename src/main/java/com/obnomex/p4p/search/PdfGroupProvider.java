/*
 * Supplies PdfGroup lists; FilterBar turns them into the id list its group popup receives.
 */
package com.obnomex.p4p.search;

import com.obnomex.p4p.model.PdfGroup;

import java.util.List;

public interface PdfGroupProvider {

    List<PdfGroup> getGroups();
}
