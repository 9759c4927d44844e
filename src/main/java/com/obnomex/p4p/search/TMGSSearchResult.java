/*
 * Parses one search hit from a streaming JSON object. Known keys fill the id, the document and PDF
 * place ids, the release date, the article id and the bookmark id. The "page" key goes into a
 * small JSON object of extra fields, and every other key is skipped. The release date is parsed
 * with the caller's DateFormat, while its raw text is kept even when parsing fails. findDocument
 * turns the document id into a Document from the catalog or the purchase store.
 */
package com.obnomex.p4p.search;

import com.obnomex.p4p.App;
import com.obnomex.p4p.model.Document;

import com.google.gson.stream.JsonReader;

import java.io.IOException;
import java.text.DateFormat;
import java.util.Date;

import org.json.JSONException;
import org.json.JSONObject;

public class TMGSSearchResult {

    protected String id;
    protected int documentId;
    protected int pdfPlaceId;
    protected String releaseDateText;
    protected Date releaseDate;
    protected String bookmarkId;
    protected String articleId;

    /**
     * Holds only keys accepted by isExtraKey, stored as strings.
     */
    protected JSONObject extraFields = new JSONObject();

    /**
     * jr must sit before the object's opening brace; on return it is past the closing one, so a
     * caller can read hits from an array one after another.
     */
    public TMGSSearchResult(JsonReader jr, DateFormat dtf) throws IOException {
        jr.beginObject();

        while (jr.hasNext()) {

            String name = jr.nextName();

            if (name.equals("id")) {
                this.id = jr.nextString();
            } else if (name.equals("document_id")) {
                this.documentId = jr.nextInt();
            } else if (name.equals("pdf_place_id")) {
                this.pdfPlaceId = jr.nextInt();
            } else if (name.equals("release_date")) {
                this.releaseDateText = jr.nextString();
                // A date that fails to parse, or a null DateFormat, leaves releaseDate null while
                // releaseDateText keeps the raw string.
                try {
                    this.releaseDate = dtf.parse(releaseDateText);
                } catch (Throwable t1) {
                }
            } else if (name.equals("article_id")) {
                this.articleId = jr.nextString();
            } else if (name.equals("hermesId")) {
                // Order matters: if hermesId comes before article_id, the later article_id
                // overwrites it.
                if (this.articleId == null) { // hermesId only fills in a missing article id
                    this.articleId = jr.nextString();
                } else {
                    jr.skipValue();
                }
            } else if (name.equals("bookmarkId")) {
                this.bookmarkId = jr.nextString();
            } else if (isExtraKey(name)) {
                try {
                    // Kept as a string; getPageNumber's optInt converts it, so "12" reads as 12
                    // and a non-numeric page gives -1.
                    this.extraFields.put(name, jr.nextString());
                } catch (JSONException j) {
                }
            } else {
                // skipValue also steps over nested objects and arrays under unknown keys, keeping
                // the reader aligned.
                jr.skipValue();
            }
        }

        jr.endObject();
    }

    private boolean isExtraKey(String name) {
        if (name != null) {
            return name.equals("page");
        }
        return false;
    }

    /** The hit's page from the extra key "page", -1 if absent. */
    public int getPageNumber() {
        return extraFields.optInt("page", -1);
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

    /**
     * Any exception, such as missing app state or catalog, is swallowed and gives null, as does a
     * document found in neither place.
     */
    public Document findDocument() {
        try {
            // look in the state's documents first, then in the purchase store
            Document d = App.getInstance().getState().getCatalog().getDocument(getDocumentId());
            if (d != null) {
                return d;
            }
            return App.getInstance().getPurchaseStore().getIssue(getDocumentId());
        } catch (Throwable t1) {
        }
        return null;
    }

    public int getDocumentId() {
        return documentId;
    }
}
