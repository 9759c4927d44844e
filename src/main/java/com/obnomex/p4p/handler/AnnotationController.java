package com.obnomex.p4p.handler;

import com.obnomex.p4p.annotation.AnnotationSet.Annotation;

/**
 * Keeps track of the links the reader has acted on and tells whether a link matches a name.
 */
public interface AnnotationController {

	/** Records that the link was acted on; inReader is true when the reader showed it itself. */
	void markHandled(Annotation annotation, boolean inReader);

	/** True when name is the link's type, or "handled" and the link was acted on. */
	boolean matches(Annotation annotation, String name);
}
