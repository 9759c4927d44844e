/*
 * Remembers in memory which links were acted on, for the lifetime of this controller, and answers
 * name queries either by that record or by the link's type.
 */
package com.obnomex.p4p.handler;

import com.obnomex.p4p.annotation.AnnotationSet.Annotation;
import com.obnomex.pdf.PdfReaderActivity;

import java.util.HashMap;
import java.util.Map;

public class DefaultAnnotationController implements AnnotationController {

	protected final PdfReaderActivity reader;
	/**
	 * The stored flag is the last inReader value given; matches only looks at whether a key is
	 * present, so marking a link again just overwrites the flag.
	 */
	protected final Map<Annotation, Boolean> handled = new HashMap<Annotation, Boolean>();

	public DefaultAnnotationController(PdfReaderActivity reader) {
		this.reader = reader;
	}

	@Override
	public void markHandled(Annotation annotation, boolean inReader) {
		handled.put(annotation, inReader);
	}

	@Override
	public boolean matches(Annotation annotation, String name) {
		// A null name matches nothing, so callers need no null check.
		if (name == null) return false;
		if (name.equals("handled")) return handled.containsKey(annotation);
		return name.equals(annotation.getType());
	}
}
