/*
 * An issue whose excluded flag is false until EditionResolver marks it; only code in this package
 * can set it.
 */
package com.obnomex.p4p.model;

import java.util.Date;

/**
 * An issue of a newspaper group (a region's daily edition), as the kiosk lists it. An edition the
 * reader's access does not cover can be marked excluded.
 */
public class Edition extends Issue {
	private boolean excluded;

	public Edition(int id, int setId, String name, Date date, boolean free, boolean tablet) {
		super(id, setId, name, date, free, tablet);
	}

	public boolean isExcluded() {
		return excluded;
	}

	void setExcluded(boolean excluded) {
		this.excluded = excluded;
	}
}
