/*
 * Holds a group's id and title as the search filters use them.
 */
package com.obnomex.p4p.model;

/**
 * A group of the catalog as the search filters see it: its id and its title.
 */
public class Group {
	protected final int groupId;
	protected final String title;

	public Group(int groupId, String title) {
		this.groupId = groupId;
		this.title = title;
	}

	public int getGroupId() {
		return groupId;
	}

	public String getTitle() {
		return title;
	}
}
