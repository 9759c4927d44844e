/*
 * Loads, as a LoadableModel, the list of editions shown to the user. It copies the catalog's
 * documents, drops those the edition resolver does not support, and resolves editions for the rest
 * with the current access rights. It then keeps editions with the wanted document status that are
 * not excluded, and sorts them. The result lives in items, which getItems exposes directly.
 */
package com.obnomex.baseapp.subscription;

import com.obnomex.p4p.App;
import com.obnomex.p4p.model.AccessRights;
import com.obnomex.p4p.model.SetCatalog;
import com.obnomex.p4p.model.Document;
import com.obnomex.p4p.model.Edition;
import com.obnomex.p4p.model.EditionResolver;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;

public class ItemListModel extends LoadableModel {
    protected List<Edition> items = new ArrayList<>();

    @Override
    public LoadableModel.ModelState loadModel() {
        // loadItems prints a failure and passes it on, so a failed load reports ERROR.
        try {
            loadItems();
            return LoadableModel.ModelState.LOADED;
        } catch (Throwable e) {
            return LoadableModel.ModelState.ERROR;
        }
    }

    public List<Edition> getItems() {
        return this.items;
    }

    protected void loadItems() {
        try {
            // The list is cleared first, so a load that throws partway leaves it empty or only
            // partly filled.
            this.items.clear();

            EditionResolver resolver = App.getInstance().getEditionResolver();
            SetCatalog catalog = App.getInstance().getState().getCatalog();
            AccessRights accessRights = App.getInstance().getAccessRights();
            // Filtering works on a copy, so removing unsupported documents leaves the catalog's
            // own list unchanged.
            List<Document> documents = new ArrayList<>(catalog.getDocuments());
            Iterator<Document> it = documents.iterator();
            while (it.hasNext()) {
                if (!resolver.isSupported(it.next())) {
                    it.remove();
                }
            }

            List<Edition> editions = resolver.getEditions(documents, true, accessRights);
            Iterator<Edition> it2 = editions.iterator();
            while (it2.hasNext()) {
                Edition next = it2.next();
                // Status 3 marks the editions that are listed here
                if (App.getInstance().getDocumentState(next).getStatus() == 3 && !next.isExcluded()) {
                    this.items.add(next);
                }
            }
            // Sorting happens after filtering, so only the kept editions are ordered by
            // Document.DEFAULT_ORDER.
            Collections.sort(this.items, Document.DEFAULT_ORDER);
        } catch (Throwable th) {
            th.printStackTrace();
            throw new RuntimeException(th);
        }
    }
}
