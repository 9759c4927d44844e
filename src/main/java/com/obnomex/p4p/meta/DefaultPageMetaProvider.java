/*
 * Adds locality to the default controller: a page link counts as staying in the issue, and the
 * name "local" matches such links.
 */
package com.obnomex.p4p.meta;

import com.obnomex.p4p.annotation.AnnotationSet.Annotation;
import com.obnomex.p4p.annotation.AnnotationSet.PageLinkAnnotation;
import com.obnomex.p4p.handler.DefaultAnnotationController;
import com.obnomex.p4p.model.Content.ContentItem;
import com.obnomex.pdf.PdfReaderActivity;

public class DefaultPageMetaProvider extends DefaultAnnotationController implements PageMetaProvider {

	public DefaultPageMetaProvider(PdfReaderActivity reader) {
		super(reader);
	}

	/** Page links stay in the issue. */
	@Override
	public int isLocalPage(ContentItem item) {
		// Only PageLinkAnnotation items give 1; every other content item, including null, gives 0.
		return (item instanceof PageLinkAnnotation) ? 1 : 0;
	}

	/** "local" matches the links that stay in the issue. */
	@Override
	public boolean matches(Annotation annotation, String name) {
		// Checked before the parent, so a link whose type is literally "local" matches by
		// locality, not by type; "handled" and other names keep the parent's rules.
		if ("local".equals(name)) return isLocalPage(annotation) == 1;
		return super.matches(annotation, name);
	}
}
