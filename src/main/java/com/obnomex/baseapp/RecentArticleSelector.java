/*
 * Picks purchased documents for loading. Up to max_highlights downloaded documents dated before
 * the reference are taken out as highlights. The documents older than the last highlight are
 * returned with their bundles activated, and onSelected hands them to ArticleLoadTask.
 */
package com.obnomex.baseapp;

import com.obnomex.baseapp.subscription.bundles.DocumentBundle;
import com.obnomex.p4p.App;
import com.obnomex.p4p.DocumentSelector;
import com.obnomex.p4p.LoadTask;
import com.obnomex.p4p.model.Document;
import com.obnomex.p4p.model.Issue;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.Iterator;
import java.util.List;

public class RecentArticleSelector extends DocumentSelector {
	@Override
	protected List<Document> selectDocuments(Date reference, int max_highlights)
	{
		ArrayList<Document> results = new ArrayList<Document>(App.getInstance().getPurchaseStore().getDocuments());
		Collections.sort(results, Document.DATE_COMPARATOR);
		
		Iterator<Document> iter = results.iterator(); 
		Date oldestDownloaded = reference;
		
		while( iter.hasNext() && max_highlights > 0 ) {
			Document doc = iter.next();
			if( !reference.after(doc.getDate()) ) {
				iter.remove();
				continue;
			}
			
			if( BaseApp.getInstance().isPrpDocument(doc) || BaseApp.getInstance().isPrismaDocument(doc) ) {
				// Prp and Prisma documents are not taken as highlights
            } else if( doc.getDate().before(oldestDownloaded) && App.getInstance().getDownloadAdd((Issue) doc).getStatus() != 0 ) {
				max_highlights--;
				iter.remove();
				oldestDownloaded = doc.getDate();
			}
		}
		
		iter = results.iterator();
		while( iter.hasNext() ) {
			Document doc = iter.next();
			// Keeps only documents strictly older than the cut-off; if no highlight was found, the
			// cut-off stays at reference.
			if( !doc.getDate().before(oldestDownloaded) )
				iter.remove();
		}
		
		iter = results.iterator();
		while( iter.hasNext() ) {
			Document doc = iter.next();
			DocumentBundle docBundle = BaseApp.getInstance().getDocumentBundlesManager().findBundle(doc);
			if( docBundle != null ) {
				BaseApp.getInstance().getDocumentBundlesManager().activate(docBundle);
			}
		}
		
		return results;
	}

	// The selected documents are loaded with the missing documents of their bundles.
	@Override
	protected void onSelected(List<Document> selected) {
		// The cast selects the Listener constructor, so no dialog is used.
		new ArticleLoadTask(selected, (LoadTask.Listener) null).execute();
	}
}
