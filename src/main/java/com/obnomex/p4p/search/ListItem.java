/*
 * Represents one row of a search or bookmark list: an article result, a page, cut or article
 * bookmark, a date separator, or a special load-more or other-results row. Each constructor or
 * setter fixes the item's type and a 64-bit sort key; the key's top byte tags the kind and its
 * lower 56 bits order items within that kind. setSection and setBookmark also fill in the date and
 * title from the search result, the bookmark's issue or its publication. getImagePath and the lock
 * checks read from those.
 */
package com.obnomex.p4p.search;

import android.net.Uri;

import de.sz.obnomex.R;

import com.obnomex.p4p.App;
import com.obnomex.p4p.model.Document;
import com.obnomex.p4p.model.PdfDocument;

import java.io.File;
import java.util.Comparator;
import java.util.Date;
import java.util.List;

public class ListItem{
    protected Date date;
    protected String id;
    protected String subtitle;
    protected String body;
    protected String title;
    protected TMGSSearchResult section;
    protected Bookmark bookmark;
    /**
     * Set only through setImagePaths; its first entry takes precedence over any bookmark image.
     */
    private List<String> imagePaths;
    protected ItemType type;

    /**
     * Filled from the bookmark in setBookmark; setSection reads it to build the article sort key.
     */
    protected int pageNumber;
    protected long sortKey;

    /**
     * Newer items come first. Both items need a non-null date, which an item from the public
     * constructor lacks until setSection or setBookmark runs.
     */
    public static Comparator<ListItem> BY_DATE_DESC = new Comparator<ListItem>() {
        @Override
        public int compare(ListItem article, ListItem nextArticle) {
            if (article.getDate().after(nextArticle.getDate())) {
                return -1;
            } else if (nextArticle.getDate().after(article.getDate())) {
                return 1;
            } else {
                return 0;
            }
        }
    };

    public ListItem(String id, String title, String subtitle, String body){
        this.id=id;
        this.type=ItemType.ARTICLE;
        this.title=title;
        this.subtitle=subtitle;
        this.body=body;
    }

    public TMGSSearchResult getSection(){
        return section;
    }

    public Bookmark getBookmark(){
        return bookmark;
    }

    enum ItemType{
        ARTICLE,
        ARTICLE_BOOKMARK,
        PAGE_BOOKMARK,
        PAGE_CUT_BOOKMARK,
        DATE_SEPARATOR,
        SPEC_LAYOUT_LOAD_MORE,
        SPEC_LAYOUT_OTHER_RESULTS
    }

    /**
     * Only the two special layout ids are accepted; for any other key the item keeps a null type
     * and a zero sort key. A load-more row takes the current time as its key, so each new one gets
     * a fresh value, while an other-results row keeps its layout id.
     */
    protected ListItem(long key){
        if(key==R.layout.tmgs_load_more){
            type=ItemType.SPEC_LAYOUT_LOAD_MORE;
            key = System.currentTimeMillis();
        } else if(key==R.layout.tmgs_other_results){
            type=ItemType.SPEC_LAYOUT_OTHER_RESULTS;

        } else {
            return;
        }

        sortKey=key;



    }

    protected ListItem(Date date){
        this.type=ItemType.DATE_SEPARATOR;
        this.date=date;
        // the top byte of the sort key tags the kind of item
        this.sortKey=(date.getTime() & 0x00FFFFFFFFFFFFFFL) | (0xB700000000000000L);
    }

    public Date getDate(){
        return date;
    }

    public String getId(){
        return id;
    }

    /**
     * Lookup order: the first explicit image path, then the bookmark label if it names an existing
     * file, then the bookmark's page image. The label is returned as is if parsing it throws.
     */
    public String getImagePath(){
        if(imagePaths != null && !imagePaths.isEmpty()){
            return imagePaths.get(0);
        } else if(bookmark != null){
            if(bookmark.getLabel() != null){
                try {
                    Uri uri = Uri.parse(bookmark.getLabel());
                    File file = null;
                    if(uri != null){
                        // An opaque label such as "abc:xyz" has no path, so new File(null) throws
                        // and the catch below returns the label itself.
                        file = new File(uri.getPath());
                    }
                    if((file != null) && file.exists()){
                        return bookmark.getLabel();
                    } else if (bookmark.getPageImagePath() != null){
                        return bookmark.getPageImagePath();
                    }
                } catch (Exception ex){
                    return bookmark.getLabel();
                }
            } else if(bookmark.getPageImagePath() != null){
                return bookmark.getPageImagePath();
            }
        }
        return null;
    }

    public String getSubtitle(){
        return subtitle;
    }

    public String getBody(){
        return body;
    }

    public String getTitle(){
        return title;
    }

    public ItemType getItemType(){
        return type;
    }

    public long getSortKey(){
        return sortKey;
    }

    /**
     * Only plain article rows can be locked. They are locked when there is no section, when the
     * document is not a PdfDocument (null included), or when that PDF document is not accessible.
     */
    public boolean isArticleLocked(){
        if(type == ItemType.ARTICLE){
            Document doc = section == null ? null : section.findDocument();
            return !(doc instanceof PdfDocument) || !((PdfDocument) doc).isAccessible();
        }
        return false;
    }

    /**
     * The section must not be null. With page number 3 and an article-id hash of 0x12345678, 3 <<
     * 32 gives 0x0000000300000000, the hash fills the lower half, and the tag yields
     * 0xA700000312345678. Only the low 24 bits of the page number survive the 56-bit mask.
     */
    public void setSection(TMGSSearchResult section){
        this.section=section;
        this.date=section.getReleaseDate();
        this.sortKey=pageNumber;
        this.sortKey<<=32;
        this.sortKey|=section.getArticleId().hashCode() & 0xFFFFFFFFL;
        this.sortKey&=0x00FFFFFFFFFFFFFFL;
        this.sortKey|=(0xA700000000000000L);
    }

    public void setBookmark(Bookmark bookmark) {
        this.bookmark = bookmark;
        // A bookmark without an issue must have a publication. Its title shows the page number
        // (the page index plus one).
        if(bookmark.getIssue()==null){
            date = bookmark.getPublication().getReleaseDate();
            title= App.getInstance().getString(R.string.pageNumberLabel, bookmark.getPageIndex() + 1);
        } else {
            // setSection also stores the issue as the section and sets the date; the sort key it
            // builds is overwritten below.
            setSection(bookmark.getIssue());
        }

        this.pageNumber=bookmark.getPageNumber();
        // timestamp, page number (26 bits) and page index (12 bits) packed into the sort key
        this.sortKey=bookmark.getTimestamp();
        this.sortKey= (this.sortKey << 26) | (this.pageNumber & 0x03FFFFFF);
        // After the 56-bit mask that follows, bits 0 to 11 hold the page index, bits 12 to 37 the
        // page number, and bits 38 to 55 the lowest 18 bits of the timestamp.
        this.sortKey=(this.sortKey << 12) | (bookmark.getPageIndex() & 0x0FFF);

        switch(this.bookmark.getType()) {
            case PAGE:
                this.sortKey = (this.sortKey & 0x00FFFFFFFFFFFFFFL) | (0xC700000000000000L);
                this.type = ItemType.PAGE_BOOKMARK;
                break;
            case CUT:
                this.sortKey = (this.sortKey & 0x00FFFFFFFFFFFFFFL) | (0xC800000000000000L);
                this.type = ItemType.PAGE_CUT_BOOKMARK;
                break;
            case ARTICLE:
                this.sortKey = (this.sortKey & 0x00FFFFFFFFFFFFFFL) | (0xA700000000000000L);
                this.type = ItemType.ARTICLE_BOOKMARK;
                break;
        }
    }

    public void setImagePaths(List<String> imagePaths) {
        this.imagePaths = imagePaths;
    }

    /**
     * Article rows count as restricted when no document is found or the document is not free;
     * other types never do.
     */
    public boolean isArticleRestricted(){
        if(type == ItemType.ARTICLE){
            Document doc = section == null ? null : section.findDocument();
            return doc == null || !doc.isFree();
        }
        return false;
    }
}
