/*
 * Loads purchased documents in the background and widens the request to the unloaded members of
 * each document's bundle. The enlarged list is registered with the purchase store, saved and added
 * to the issue store. Each document then gets its download task started and a queued notice. Last,
 * any brochures given to the dialog constructor are reported as loaded.
 */
package com.obnomex.baseapp;

import android.app.Dialog;

import com.obnomex.baseapp.subscription.bundles.DocumentBundle;
import com.obnomex.p4p.App;
import com.obnomex.p4p.LoadTask;
import com.obnomex.p4p.model.Document;
import com.obnomex.p4p.model.Issue;
import com.obnomex.p4p.notification.DocumentNotifier;

import ext.app.core.brochure.BrochureCenter;
import app.document.BrochureItem;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

public class ArticleLoadTask extends LoadTask {
    private Collection<BrochureItem> brochures = null;

    public ArticleLoadTask(Collection<Document> toLoad, Dialog d, Collection<BrochureItem> brochures) {
        super(toLoad, d);
        this.brochures = brochures;
    }

    /**
     * Used without a dialog; brochures stays null, so no brochure is reported.
     */
    public ArticleLoadTask(Collection<Document> toLoad, LoadTask.Listener c) {
        super(toLoad, c);
    }

    @Override
    protected Void doInBackground(Void... params) {
            /*
            Documents of the same bundle as a document to load that are not loaded yet
            are loaded as well
             */

        List<Document> extraDocs = new ArrayList<Document>();
        for( Document doc : documents ) {
            DocumentBundle docBundle = BaseApp.getInstance().getDocumentBundlesManager().findBundle(doc);
            if( docBundle != null ) {
                // Every bundle found is activated, even when all its members are already loaded.
                BaseApp.getInstance().getDocumentBundlesManager().activate(docBundle);
                for( Document docToLoad : docBundle.getDocuments() ) {
                    if( !BaseApp.getInstance().getDocumentBundlesManager().isLoaded(docToLoad) ) {
                        extraDocs.add(docToLoad);
                    }
                }
            }
        }
        // The extra documents are appended to the inherited list itself, so every later step sees
        // them too.
        documents.addAll(extraDocs);

        App.getInstance().getPurchaseStore().addDocuments(documents, callback);
        if( DocumentNotifier.getInstance() != null )
            DocumentNotifier.getInstance().refresh();

        App.getInstance().getPurchaseStore().saveDocuments(documents);
        App.getInstance().getIssueStore().addIssues(documents);

		/* Download and notify */
        for( int i = 0; i < documents.size(); i++ ) {
            try {
                Document issue = documents.get(i);
                // Each document is cast to Issue here. A failure is swallowed per document, so one
                // bad entry does not stop the downloads of the rest.
                App.getInstance().getDownloadAdd((Issue) issue).getTask(true).start();

                if( DocumentNotifier.getInstance() != null )
                    DocumentNotifier.getInstance().onDownloadQueued(issue.getId());

            }
            catch( Throwable t ) {

            }
        }

        // brochures is null when the task is created with the Listener constructor.
        if( brochures != null ) {
            BrochureCenter center = BrochureCenter.getInstance();
            for( BrochureItem brochure : brochures ) {
                center.notifyLoaded( App.getInstance(), brochure.getKey() );
            }
        }
        return null;
    }
}
