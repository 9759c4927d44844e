/*
 * A search filter group for PDF editions; toIdList turns any list of groups into their ids.
 */
package com.obnomex.p4p.model;

import java.util.ArrayList;
import java.util.List;

/**
 * A PDF edition (region) group the search can be narrowed to; the server calls it a pdf place.
 */
public class PdfGroup extends Group {

	public PdfGroup(int groupId, String title) {
		super(groupId, title);
	}

	/** The ids of the groups, in list order. */
	public static ArrayList<Integer> toIdList(List<? extends Group> groups) {
		// An empty list gives an empty list; ids are boxed in the same order.
		ArrayList<Integer> ids = new ArrayList<Integer>();
		for (Group group : groups) {
			ids.add(group.getGroupId());
		}
		return ids;
	}
}
