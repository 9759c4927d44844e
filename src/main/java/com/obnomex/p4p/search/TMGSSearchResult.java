package com.obnomex.p4p.search;

import com.obnomex.p4p.App;
import com.obnomex.p4p.model.Document;

import java.io.IOException;
import java.text.DateFormat;
import java.util.Date;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * One search hit read from a JSON object. Known keys fill fields, keys accepted by isExtraKey go
 * into extraFields as strings, and all other values are skipped.
 */
public class TMGSSearchResult {

    protected String id;
    protected int documentId;
    protected int pdfPlaceId;
    protected String releaseDateText;
    protected Date releaseDate;
    protected String bookmarkId;
    protected String articleId;

    protected JSONObject extraFields = new JSONObject();

    public TMGSSearchResult(d.b.e.z.a jr, DateFormat dtf) throws IOException {
        jr.d();

        while (jr.H()) {

            String name = jr.f0();

            if (name.equals("id")) {
                this.id = jr.j0();
            } else if (name.equals("document_id")) {
                this.documentId = jr.d0();
            } else if (name.equals("pdf_place_id")) {
                this.pdfPlaceId = jr.d0();
            } else if (name.equals("release_date")) {
                this.releaseDateText = jr.j0();
                // An unparsable or null date leaves releaseDate null while releaseDateText keeps
                // the raw text; every throwable is swallowed.
                try {
                    this.releaseDate = dtf.parse(releaseDateText);
                } catch (Throwable t1) {
                }
            } else if (name.equals("article_id")) {
                // Key order matters: when hermesId comes first, a later article_id still
                // overwrites it.
                this.articleId = jr.j0();
            } else if (name.equals("hermesId")) {
                if (this.articleId == null) { // hermesId only fills in a missing article id
                    this.articleId = jr.j0();
                } else {
                    jr.v0();
                }
            } else if (name.equals("bookmarkId")) {
                this.bookmarkId = jr.j0();
            } else if (isExtraKey(name)) {
                try {
                    // A JSONException drops only this key.
                    this.extraFields.put(name, jr.j0());
                } catch (JSONException j) {
                }
            } else {
                jr.v0();
            }
        }

        jr.u();
    }

    private boolean isExtraKey(String name) {
        if (name != null) {
            InstanceHolder.getInstance();
            throw null;
        }
        return false;
    }

    public String getArticleId() {
        return articleId;
    }

    public String getBookmarkId() {
        return bookmarkId;
    }

    public Date getReleaseDate() {
        return releaseDate;
    }

    public String getId() {
        return id;
    }

    public Document findDocument() {
        // Any exception from either lookup returns null, the same as not found.
        try {
            // look in the state's documents first, then in the purchase store
            Document d = App.getInstance().getState().getDocuments().findById(getDocumentId());
            if (d != null) {
                return d;
            }
            return App.getInstance().getPurchaseStore().findById(getDocumentId());
        } catch (Throwable t1) {
        }
        return null;
    }

    /**
     * 0 when document_id was absent from the object.
     */
    public int getDocumentId() {
        return documentId;
    }
}
