/*
 * Binds one search-result row to its views and handles taps on it. The constructor looks up views
 * once, by item type. Date-separator rows keep only the date view; other rows look up every view,
 * and bind null-checks each one because a layout may lack it. bind reads selection and edit mode
 * from the adapter's fragment, then sets texts, visibility and the image. onClick toggles
 * selection in edit mode and otherwise opens the hit; it uses the item from the last bind, so bind
 * has to run before any click.
 */
package com.obnomex.p4p.search;

import android.text.Html;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.bumptech.glide.Glide;
import com.obnomex.p4p.model.Document;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

import de.sz.obnomex.R;

public class SearchResultViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener
{
    protected TMGSResultAdapter adapter;
    /**
     * The same view that is passed to super. onClick compares against it to tell a row tap from a
     * tap on the check view.
     */
    protected View itemView;

    protected TextView dateView;
    protected TextView summaryView;
    protected TextView titleView;
    protected TextView authorView;
    protected TextView bodyView;
    protected View coverView;
    protected View checkView;
    protected View imageContainer;
    protected ImageView imageView;
    protected View actionView;
    protected View bookmarkView;

    protected SimpleDateFormat dateFormat;
    protected ListItem item;
    /**
     * Copied from the fragment on each bind and flipped locally by onClick in edit mode.
     */
    protected boolean selected = false;
    protected boolean enabled = true;

    /**
     * itemType is a layout resource id. tmgs_date_separator gets the separator date pattern and
     * only the date view; every other type gets the article pattern and all views. Both the row
     * and, when present, the check view send their clicks to onClick.
     */
    public SearchResultViewHolder(TMGSResultAdapter adapter, View itemView, int itemType) {
        super(itemView);

        this.adapter = adapter;
        this.itemView = itemView;
        itemView.setOnClickListener(this);

        if(itemType== R.layout.tmgs_date_separator){
            dateFormat=new SimpleDateFormat(itemView.getContext().getString(R.string.tmgs_date_separator_format),Locale.getDefault());
            dateView = itemView.findViewById(R.id.tmgs_date);
        }
        else {
            dateFormat=new SimpleDateFormat(itemView.getContext().getString(R.string.tmgs_article_date_format),Locale.getDefault());
            dateView = itemView.findViewById(R.id.tmgs_date);
            summaryView = itemView.findViewById(R.id.tmgs_summary);
            titleView = itemView.findViewById(R.id.tmgs_title);
            authorView = itemView.findViewById(R.id.tmgs_author);
            bodyView = itemView.findViewById(R.id.tmgs_body);
            coverView = itemView.findViewById(R.id.tmgs_cover);
            checkView = itemView.findViewById(R.id.tmgs_check);
            if (checkView != null)
                checkView.setOnClickListener(this);

            imageContainer = itemView.findViewById(R.id.tmgs_image_container);
            imageView = itemView.findViewById(R.id.tmgs_image);
            actionView = itemView.findViewById(R.id.tmgs_action);
            bookmarkView = itemView.findViewById(R.id.tmgs_bookmark);
        }

    }

    /**
     * Prefers the document found through the item's section, falls back to the bookmark's
     * publication, and turns any exception into null.
     */
    private Document resolveDocument() {
        try {
            Document doc = null;
            if (item.getSection() != null)
                doc = item.getSection().findDocument();
            if (doc == null && item.getBookmark() != null)
                doc = item.getBookmark().getPublication();
            return doc;
        } catch (Throwable ignore) {
            return null;
        }
    }

    /** The name of the hit's issue, empty if the app does not know it. */
    protected String buildAuthorText() {
        Document doc = resolveDocument();
        return doc == null || doc.getName() == null ? "" : doc.getName();
    }

    /**
     * Date patterns may carry star markers for bold. "**" is replaced first, to close the bold,
     * and each remaining "*" then opens it, so "*Mon** 3" becomes "<b>Mon</b> 3". append is added
     * after this and is also read as HTML.
     */
    private void setDateText(TextView text,Date date,String append) {
        text.setText(Html.fromHtml(dateFormat.format(date).replace("**","</b>").replace("*","<b>")+ append), TextView.BufferType.SPANNABLE);
    }

    /**
     * Holders are reused for other items, so every view's state is set again here rather than
     * relying on an earlier bind.
     */
    public void bind(ListItem itm) {
        item = itm;
        selected = adapter.fragment.isSelected(itm);

        switch (item.getItemType()) {
            case ARTICLE:
            case ARTICLE_BOOKMARK:
            case PAGE_BOOKMARK:
            case PAGE_CUT_BOOKMARK:
                if(dateView!=null)
                    setDateText(dateView,item.getDate(),", ");

                if (authorView != null)
                    authorView.setText(buildAuthorText());
                if (titleView != null)
                    titleView.setText(Html.fromHtml(item.getTitle()));

                // The summary view shows the subtitle and is hidden when the subtitle is null or
                // empty.
                if (summaryView != null) {
                    if (item.getSubtitle() != null && !item.getSubtitle().isEmpty()) {
                        summaryView.setVisibility(View.VISIBLE);
                        summaryView.setText(Html.fromHtml(item.getSubtitle()));
                    } else {
                        summaryView.setVisibility(View.GONE);
                    }
                }

                if (bodyView != null)
                    bodyView.setText(Html.fromHtml(item.getBody()));

                // The cover marks hits whose issue is at hand in the app.
                if (coverView != null) {
                    coverView.setVisibility(resolveDocument() != null ? View.VISIBLE : View.GONE);
                }


                // The check view's activated state shows isArticleLocked here; a tap on the check
                // view sets it again from isArticleRestricted in onClick.
                if (checkView != null)
                    checkView.setActivated(item.isArticleLocked());

                // Without an image path, the bitmap is cleared so a reused holder does not keep
                // the previous row's picture.
                if (imageContainer != null && imageView != null) {
                    if (item.getImagePath() != null) {
                        imageContainer.setVisibility(View.VISIBLE);
                        Glide.with(imageView).load(item.getImagePath()).into(imageView);
                    } else {
                        imageContainer.setVisibility(View.GONE);
                        imageView.setImageBitmap(null);
                    }
                }

                // In edit mode, the bookmark marker's activated state mirrors the selection and
                // the check view is hidden.
                if (adapter.fragment.isEditMode()) {
                    if (actionView != null)
                        actionView.setVisibility(View.VISIBLE);
                    if (bookmarkView != null) {
                        bookmarkView.setVisibility(View.VISIBLE);
                        bookmarkView.setActivated(selected);
                    }
                    if (checkView != null)
                        checkView.setVisibility(View.GONE);
                } else {
                    if (actionView != null)
                        actionView.setVisibility(View.GONE);
                    if (bookmarkView != null)
                        bookmarkView.setVisibility(View.GONE);

                    // Outside edit mode, only ARTICLE rows show the check view. Bookmark rows make
                    // it INVISIBLE, which keeps its space, but a check view that is already GONE,
                    // for example from an earlier edit-mode bind, stays GONE.
                    if (checkView != null) {
                        if (item.getItemType() == ListItem.ItemType.ARTICLE)
                            checkView.setVisibility(View.VISIBLE);
                        else if (checkView.getVisibility() != View.GONE)
                            checkView.setVisibility(View.INVISIBLE);
                    }
                }

                break;
            case DATE_SEPARATOR:
                setDateText(dateView,item.getDate(),"");
                break;
            default:
                break;
        }
    }

    /**
     * A row tap in edit mode flips the selection both locally and in the fragment, then redraws
     * the bookmark marker. Outside edit mode, a row tap opens the article section if the item has
     * no bookmark, and the bookmark otherwise. Separator, load-more and other-results rows ignore
     * taps.
     */
    @Override
    public void onClick(View v) {
        switch (item.getItemType()) {
            default:
                if (v == itemView) {
                    if (adapter.fragment.isEditMode()) {
                        boolean newSelected = !selected;
                        selected = newSelected;
                        adapter.fragment.setSelected(item, newSelected);
                        if (bookmarkView != null) {
                            bookmarkView.setActivated(newSelected);
                            bookmarkView.postInvalidate();
                        }
                    } else {
                        if (item.getBookmark() == null)
                            adapter.fragment.openArticle(item.getSection());
                        else
                            adapter.fragment.openBookmark(item.getBookmark());
                    }
                } else if (v == checkView)
                    checkView.setActivated(item.isArticleRestricted());

                break;

            case DATE_SEPARATOR:
            case SPEC_LAYOUT_LOAD_MORE:
            case SPEC_LAYOUT_OTHER_RESULTS:
                break;
        }
    }
}
