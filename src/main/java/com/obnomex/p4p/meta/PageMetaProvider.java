/*
 * Adds an isLocalPage query to the controller contract, returning 1 for content that stays in the
 * issue and 0 otherwise.
 */
package com.obnomex.p4p.meta;

import com.obnomex.p4p.handler.AnnotationController;
import com.obnomex.p4p.model.Content.ContentItem;

/**
 * An annotation controller that also knows about the page content: whether a link stays in the
 * issue ("local", 1) or leaves it (0).
 */
public interface PageMetaProvider extends AnnotationController {
	int isLocalPage(ContentItem item);
}
