package com.obnomex.p4p.search;

import com.obnomex.p4p.model.Publication;
import com.obnomex.util.ObjectUtil;

/**
 * Bookmark equality and hashing use only the position, timestamp, key and type. Label, issue and
 * publication are ignored, so attaching an issue later leaves equals and hashCode unchanged.
 */
public class Bookmark{
    protected int pageIndex;
    protected int storedPage;
    protected int sectionIndex;
    protected long timestamp;
    protected String key;
    protected String label;
    protected BookmarkType type;

    protected TMGSSearchResult issue;
    protected Publication publication;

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

    public String getTitle(){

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
     * Order of preference: the attached issue's document id, then the publication's page number,
     * then the stored page.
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
        // Hashes the same fields that equals compares. Type must be non-null here, because
        // ordinal() is called on it.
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
