/*
 * Names the publication behind a set (with the set's code as name) and holds whether its issues
 * come in variants.
 */
package com.obnomex.p4p.model;

/**
 * The publication behind an issue set: its name and whether it offers variants.
 */
public class Periodical {

	/** Whether the publication's issues may be read in their variant edition. */
	public static class VariantInfo {
		private final boolean enabled;

		public VariantInfo(boolean enabled) {
			this.enabled = enabled;
		}

		public boolean isEnabled() {
			return enabled;
		}
	}

	private final String name;
	private final IssueSet issueSet;
	private final VariantInfo variantInfo;

	public Periodical(String name, IssueSet issueSet, boolean variants) {
		this.name = name;
		this.issueSet = issueSet;
		this.variantInfo = new VariantInfo(variants);
	}

	public String getName() {
		return name;
	}

	public IssueSet getIssueSet() {
		return issueSet;
	}

	public VariantInfo getVariantInfo() {
		return variantInfo;
	}
}
