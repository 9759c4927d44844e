/*
 * Tags a fill-in page element with its kind, crossword or form, set once at construction.
 */
package com.obnomex.pdf.interactive;

/** An element on a page the reader fills in (a crossword, a form field). */
public class InteractiveElement {

	public enum Type { CROSSWORD, FORM }

	protected final Type type;

	public InteractiveElement(Type type) {
		this.type = type;
	}

	public Type getType() {
		return type;
	}
}
