/*
 * An Issue subtype with no behaviour of its own; the constructor passes every argument straight to
 * Issue, so it differs only by its type.
 */
package com.obnomex.p4p.model;

import java.util.Date;

/**
 * An issue of a magazine (a group of type "MAGAZINE"), shown in the kiosk's magazine strip and
 * sold on its own.
 */
public class Supplement extends Issue {

	public Supplement(int id, int setId, String name, Date date, boolean free, boolean tablet) {
		super(id, setId, name, date, free, tablet);
	}
}
