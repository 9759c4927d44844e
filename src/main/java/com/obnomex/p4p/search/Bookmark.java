/*
 * Builds a bookmark from one JSON object of a server bookmark list and hands its fields to list
 * and view code. The constructor streams the object field by field. It then looks up the
 * publication in the app's catalog by document id, and falls back to an issue built from the id,
 * group, name and date read alongside it. A search result may be attached later through setIssue,
 * and when present it takes precedence in getPageNumber. Equality and hashing use only the stored
 * position, timestamp, key and type.
 */
package com.obnomex.p4p.search;

import com.google.gson.stream.JsonReader;
import com.obnomex.p4p.App;
import com.obnomex.p4p.model.Issue;
import com.obnomex.p4p.model.Publication;
import com.obnomex.util.ObjectUtil;

import java.io.IOException;
import java.text.DateFormat;
import java.util.Date;

public class Bookmark{
    protected int pageIndex;
    protected int storedPage;
    protected int sectionIndex;
    /**
     * Kept as read from the JSON; ListItem shifts it into the upper bits of its sort key.
     */
    protected long timestamp;
    protected String key;
    protected String label;
    protected BookmarkType type;

    /**
     * Null until setIssue is called; ListItem.setBookmark uses it in place of the publication when
     * it is set.
     */
    protected TMGSSearchResult issue;
    protected Publication publication;

    /**
     * Reads one bookmark of the server's list: key, type (PAGE, CUT, ARTICLE), pageIndex, page,
     * section, timestamp, label and its issue (documentId, groupId, name, date as yyyy-MM-dd).
     * The issue is the app's own when the app knows it.
     */
    public Bookmark(JsonReader reader, DateFormat dateFormat) throws IOException {
        // Defaults for the fallback issue when the JSON lacks these fields: id and group 0, null
        // name and date.
        int documentId = 0;
        int groupId = 0;
        String name = null;
        Date date = null;
        reader.beginObject();
        while (reader.hasNext()) {
            String field = reader.nextName();
            if (field.equals("key"))
                key = reader.nextString();
            else if (field.equals("type"))
                type = BookmarkType.valueOf(reader.nextString());
            else if (field.equals("pageIndex"))
                pageIndex = reader.nextInt();
            else if (field.equals("page"))
                storedPage = reader.nextInt();
            else if (field.equals("section"))
                sectionIndex = reader.nextInt();
            else if (field.equals("timestamp"))
                timestamp = reader.nextLong();
            else if (field.equals("label"))
                label = reader.nextString();
            else if (field.equals("documentId"))
                documentId = reader.nextInt();
            else if (field.equals("groupId"))
                groupId = reader.nextInt();
            else if (field.equals("name"))
                name = reader.nextString();
            else if (field.equals("date")) {
                // A date that the given format cannot parse aborts the whole read, as an
                // IOException wrapping the ParseException.
                try {
                    date = dateFormat.parse(reader.nextString());
                } catch (java.text.ParseException e) {
                    throw new IOException(e);
                }
            } else
                reader.skipValue();
        }
        reader.endObject();
        // Any Throwable from the catalog lookup is swallowed and leads to the fallback below, just
        // like an unknown document.
        try {
            publication = App.getInstance().getState().getCatalog().getIssue(documentId);
        } catch (Throwable ignore) {}
        if (publication == null)
            publication = new Issue(documentId, groupId, name, date, false, false);
    }

    public String getKey() {
        return key;
    }

    public enum BookmarkType{
        PAGE,
        CUT,
        ARTICLE
    }

    public TMGSSearchResult getIssue(){
        return issue;
    }


    public long getTimestamp(){
        return timestamp;
    }

    public String getPageImagePath(){

        // Uses the page index, not the stored page number, to pick the image.
        return publication==null ? null : publication.getPageImagePath(getPageIndex());

    }
    public String getLabel() {
        return label;
    }


    public Publication getPublication(){
        return publication;
    }

    @Override
    public boolean equals(Object o) {
        if(this==o){
            return true;
        }
        if(o==null || Bookmark.class!=o.getClass()){
            return false;
        }
        Bookmark that = (Bookmark)o;
        return pageIndex==that.pageIndex
                && storedPage==that.storedPage
                && sectionIndex==that.sectionIndex
                && timestamp==that.timestamp
                && ObjectUtil.areEqual(key, that.key)
                && type==that.type;
    }

    /**
     * Precedence is an attached issue first, then the publication, then the page read from JSON.
     */
    public int getPageNumber(){
        if(issue!=null){
            return issue.getDocumentId();
        } else  if(publication!=null){
            return publication.getPageNumber();
        } else {
            return storedPage;
        }
    }

    public int getPageIndex(){
        return pageIndex;
    }

    public BookmarkType getType() {
        return type;
    }

    @Override
    public int hashCode() {
        // Mixes the same fields that equals compares, so equal bookmarks hash alike; a null key
        // contributes 0.
        return ObjectUtil.hash(new long[]{pageIndex,
                storedPage,
                sectionIndex,
                timestamp,
                key==null ? 0 : key.hashCode(),
                type.ordinal()});

    }

    public void setIssue(TMGSSearchResult issue) {
        this.issue = issue;
    }
}
