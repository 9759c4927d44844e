/*
 * Runs the thumbnail panel of the PDF reader activity. It supplies page thumbnails to a horizontal
 * strip and handles clicks on the panel's bookmark, navigation, share, zoom and search controls.
 * The constructor takes the activity singleton, loads formats, sizes and the page list, then
 * initViews finds and wires the views and pulls margins in for icons that are gone. The current
 * selection lives in selectedPages; showSelection, setSelection and syncSelection set it, and
 * holder binding and the panel actions read it. Sharing renders each selected page to a JPEG in
 * the external cache, and PageShareTask counts the finished files before it opens the share
 * chooser on the UI thread.
 */
package com.obnomex.pdf;

import android.app.AlertDialog;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.net.Uri;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import androidx.core.content.FileProvider;

import com.obnomex.p4p.App;
import com.obnomex.pdf.engine.PageRenderer;
import com.obnomex.pdf.engine.PdfPage;
import com.obnomex.pdf.engine.cache.PageCache;
import com.obnomex.uilib.HorizontalListView;

import lib.base.permissions.PermissionRequest;
import de.sz.obnomex.R;

import java.io.File;
import java.util.ArrayList;

/**
 * Acts as the strip's adapter and item-click listener and as the click listener of every panel
 * control; onClick picks its branch by comparing the clicked view against the stored fields.
 */
public class PageThumbnailAdapter extends BaseAdapter implements AdapterView.OnItemClickListener, View.OnClickListener {
    public static final String TAG = PageThumbnailAdapter.class.getSimpleName();
    /**
     * Taken from PdfReaderActivity.getInstance() in the constructor; every view lookup, resource
     * read and page action goes through it.
     */
    private PdfReaderActivity activity;

    /**
     * Overwritten from a boolean resource after initViews; when false, hidePanel, toggleMenu and
     * showSelection do nothing, and the zoom branches of onClick return before hiding the panel.
     */
    protected boolean enabled = true;
    /**
     * Format strings read from resources in the constructor; formatTitle uses the single and pair
     * formats.
     */
    protected String titleFormatSingle, titleFormatPair, titleFormatRange;
    /**
     * Export render sizes: the large width is used for double pages, the small width for single
     * pages, and the height for both in the share flow of onClick.
     */
    protected int largeThumbSize, smallThumbSize, thumbHeight;
    protected TextView titleView;

    protected ImageView bookmarkIcon, openActivityIcon, exportIcon, searchIcon;
    protected View zoomOutButton, bookmarkAddButton, exportButton, bookmarkRemoveButton, zoomButton, exportPanel, menuPanel, bookmarkAddPanel, bookmarkRemovePanel, zoomInButton, zoomPanel;
    protected EditText searchField;
    protected ListView searchResults;
    protected View searchPanel, rootView;
    protected InputMethodManager inputMethodManager;
    /**
     * Page indexes of the current selection, null until showSelection or syncSelection sets it;
     * isSelected looks only at the first two entries.
     */
    protected int[] selectedPages;

    /**
     * Read once from the activity at construction; getCount, getView and openPage all index it by
     * adapter position.
     */
    protected PdfPage[] pageList;

    protected HorizontalListView thumbnailStrip;

    /**
     * pageList is assigned before initViews because initViews attaches this adapter to the strip;
     * rootView is still null at that point, so isShowing is false and getCount reports 0 while the
     * views are wired.
     */
    public PageThumbnailAdapter() {
        activity = PdfReaderActivity.getInstance();
        titleFormatSingle = activity.getString(R.string.page_title_single);
        titleFormatPair = activity.getString(R.string.page_title_pair);
        titleFormatRange = activity.getString(R.string.page_title_range);
        largeThumbSize = activity.getResources().getInteger(R.integer.export_width_double);
        smallThumbSize = activity.getResources().getInteger(R.integer.export_width_single);
        thumbHeight = activity.getResources().getInteger(R.integer.export_height);
        pageList = activity.getPdfPages();
        rootView = initViews();
        enabled = activity.getResources().getBoolean(R.bool.thumbnail_panel_enabled);
    }
    
    protected PageThumbnailHolder createHolder(View convertView) {
        return new PageThumbnailHolder(convertView);
    }

    /**
     * Factory hook called by the export runnable in onClick with one file per selected page and
     * the activity's view page indexes.
     */
    protected PageShareTask createShareTask(File[] files, int[] pages) {
        return new PageShareTask(files, pages);
    }

    /**
     * Expects at least one entry. A single entry uses the single-page format; any longer array
     * uses the pair format with only its first two values, so {3, 4} gives the pair format filled
     * with 3 and 4.
     */
    public String formatTitle(int[] pages) {
        if (pages.length == 1) {
            return String.format(titleFormatSingle, pages[0]);
        } else {
            return String.format(titleFormatPair, pages[0], pages[1]);
        }
    }

    /**
     * Joins all entries with ", ", so {3, 4, 5} gives "3, 4, 5"; at least one entry is needed; the
     * share subject uses it.
     */
    public String joinPages(int[] pages) {
        String r = Integer.toString(pages[0]);
        for (int i = 1; i < pages.length; i++) {
            r += ", " + pages[i];
        }
        return r;
    }

    public PdfReaderActivity getActivity() {
        return activity;
    }

    /**
     * Handles only request code 8922, which the navigation branch of onClick starts. Result code 0
     * (Activity.RESULT_CANCELED) is ignored. Other codes open position resultCode - 1, so 5 opens
     * position 4; negative codes such as RESULT_OK (-1) give a negative page and return false.
     * Returns true only when a page was opened.
     */
    public boolean onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode == 8922) {
            if (resultCode == 0) {
                return false;
            }
            // The result code carries the chosen page index shifted by one
            int page = resultCode - 1;
            if (page >= 0) {
                openPage(page, false);
                return true;
            }
        }
        return false;
    }

    @Override
    public int getCount() {
        // Reporting no items while the panel is not visible keeps the strip from binding holders
        // and requesting thumbnails.
        if (!isShowing()) {
            return 0;
        }
        return pageList.length;
    }

    /**
     * Items are identified only by position; getView reads pageList directly, so no item object or
     * stable id is given.
     */
    @Override
    public Object getItem(int position) {
        return null;
    }

    @Override
    public long getItemId(int position) {
        return 0;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        // A holder is created once per inflated view and stored as its tag; recycled views reuse
        // it, and bind points it at the new page.
        if (convertView == null) {
            LayoutInflater inflater = LayoutInflater.from(getActivity());
            convertView = inflater.inflate(R.layout.page_thumbnail_item, parent, false);
            convertView.setTag(createHolder(convertView));
        }

        PageThumbnailHolder holder = (PageThumbnailHolder) convertView.getTag();
        holder.bind(pageList[position], position);
        return convertView;
    }

    /**
     * Bookmark state comes from the activity's isPageCached; isAllBookmarked asks arePagesCached
     * for the whole selection, which decides the bookmark icon and whether the add or the remove
     * panel opens.
     */
    protected boolean isBookmarked(PdfPage page) {
        return getActivity().isPageCached(page);
    }

    protected boolean isAllBookmarked(int[] pages) {
        return getActivity().arePagesCached(pages);
    }

    /**
     * INVISIBLE keeps the panel's layout space and makes isShowing false, so later refreshes
     * report zero items; onPanelHidden is then called as a subclass hook.
     */
    public void hidePanel() {
        if (enabled) {
            rootView.setVisibility(View.INVISIBLE);
            onPanelHidden();
        }
    }

    /**
     * Dismisses an open overlay by simulating a click on it, which runs the menuPanel branch of
     * onClick and hides every sub-panel.
     */
    public void closePanel() {
        if (menuPanel != null && menuPanel.getVisibility() == View.VISIBLE) {
            menuPanel.performClick();
        }
    }

    /**
     * Most lookups are null-checked so a layout may leave controls out, but the zoom in/out
     * buttons and the search field and list are used unchecked once their zoom or search button
     * exists.
     */
    protected View initViews() {
        View view = activity.findViewById(R.id.thumbnail_panel);
        inputMethodManager = (InputMethodManager) activity.getSystemService(Context.INPUT_METHOD_SERVICE);

        // The footer is hidden with INVISIBLE, so its space stays reserved.
        if (getActivity().hidesThumbnailFooter()) {
            final View footer = activity.findViewById(R.id.thumbnail_footer);
            if (footer != null) {
                footer.setVisibility(View.INVISIBLE);
            }
        }

        thumbnailStrip = (HorizontalListView) activity.findViewById(R.id.thumbnail_list);
        if (thumbnailStrip != null) {
            thumbnailStrip.setAdapter(this);
            thumbnailStrip.setOnItemClickListener(this);
        }

        bookmarkIcon = (ImageView) activity.findViewById(R.id.bookmark_button);
        if (bookmarkIcon != null) {
            // With no bookmarks source the icon is GONE and gets no listener; the margin pass
            // below then reclaims its width.
            if (getActivity().getBookmarks() == null) {//Share gone
                bookmarkIcon.setVisibility(View.GONE);
            } else {
                bookmarkIcon.setOnClickListener(this);
            }
        }
        openActivityIcon = (ImageView) activity.findViewById(R.id.navigation_button);
        if (openActivityIcon != null) {
            // The navigation icon shows only when the configuration names a navigation activity,
            // which the click handler then starts.
            if (PdfConfig.getInstance().getNavigationActivity() == null) {
                openActivityIcon.setVisibility(View.GONE);
            } else {
                openActivityIcon.setOnClickListener(this);
            }
        }

        exportIcon = (ImageView) activity.findViewById(R.id.share_button);
        if (exportIcon != null) {
            // When sharing is disabled the icon becomes INVISIBLE, not GONE, so the margin pass
            // below, which checks for GONE, does not reclaim its width.
            if (activity.isShareEnabled()) {
                exportIcon.setVisibility(View.VISIBLE);
                exportIcon.setOnClickListener(this);
            } else {
                exportIcon.setVisibility(View.INVISIBLE);
            }
        }

        exportPanel = activity.findViewById(R.id.share_panel);
        exportButton = activity.findViewById(R.id.share_confirm_button);
        if (exportButton != null) {
            exportButton.setOnClickListener(this);
        }

        zoomButton = activity.findViewById(R.id.zoom_button);
        // The zoom panel and its in/out buttons are looked up only when the zoom button exists.
        if (zoomButton != null) {
            zoomButton.setOnClickListener(this);
            zoomPanel = activity.findViewById(R.id.zoom_panel);
            zoomOutButton = activity.findViewById(R.id.zoom_out_button);
            zoomOutButton.setOnClickListener(this);
            zoomInButton = activity.findViewById(R.id.zoom_in_button);
            zoomInButton.setOnClickListener(this);
        }
        // The overlay sits behind every sub-panel; tapping it goes to the menuPanel branch of
        // onClick, which closes them all.
        menuPanel = activity.findViewById(R.id.overlay);
        if (menuPanel != null) {
            menuPanel.setOnClickListener(this);
        }
        bookmarkAddPanel = activity.findViewById(R.id.bookmark_add_panel);
        bookmarkRemovePanel = activity.findViewById(R.id.bookmark_remove_panel);

        bookmarkAddButton = activity.findViewById(R.id.bookmark_add_button);
        if (bookmarkAddButton != null) {
            bookmarkAddButton.setOnClickListener(this);
        }
        bookmarkRemoveButton = activity.findViewById(R.id.bookmark_remove_button);
        if (bookmarkRemoveButton != null) {
            bookmarkRemoveButton.setOnClickListener(this);
        }
        titleView = (TextView) activity.findViewById(R.id.document_title);
        if (titleView != null) {
            if (activity.getDocumentTitle() != null) {
                titleView.setText(activity.getDocumentTitle());
            }
        }

        searchIcon = (ImageView) activity.findViewById(R.id.search_button);
        // Search is offered only when the activity has a render cache; the cache receives the
        // field and result list so it can drive the search itself.
        if (searchIcon != null) {
            PageCache cache = activity.getRenderCache();
            if (cache == null) {
                searchIcon.setVisibility(View.GONE);
            } else {
                searchIcon.setOnClickListener(this);
                searchPanel = activity.findViewById(R.id.search_panel);
                searchField = (EditText) searchPanel.findViewById(R.id.search_field);
                searchResults = (ListView) searchPanel.findViewById(R.id.search_results);
                // Touching the result list hides the keyboard; returning false lets the list still
                // handle scrolling and item clicks.
                searchResults.setOnTouchListener(new View.OnTouchListener() {
                    @Override
                    public boolean onTouch(View v, MotionEvent event) {
                        inputMethodManager.hideSoftInputFromWindow(searchField.getApplicationWindowToken(), 0);
                        return false;
                    }
                });
                cache.setSearchField(this.searchField);
                cache.setResultList(this.searchResults);
                // If the field already holds text, simulating a click reopens the search panel
                // through onClick's search branch.
                if (this.searchField.getText().length() > 0) {
                    searchIcon.performClick();
                }
            }
        }
        // Reclaim the space of icons that are not shown
        if (exportIcon != null && exportIcon.getVisibility() == View.GONE) {
            // Each panel's right margin is reduced by the width of the hidden icon. The zoom and
            // bookmark panels are reduced unconditionally, while the title and search panel are
            // reduced only when the margin is at least that width, so theirs never goes negative.
            if (zoomPanel != null) {
                ViewGroup.MarginLayoutParams p = (ViewGroup.MarginLayoutParams) zoomPanel.getLayoutParams();
                p.rightMargin = p.rightMargin - exportIcon.getWidth();
                zoomPanel.setLayoutParams(p);
            }
            if (bookmarkAddPanel != null) {
                ViewGroup.MarginLayoutParams p = (ViewGroup.MarginLayoutParams) bookmarkAddPanel.getLayoutParams();
                p.rightMargin = p.rightMargin - exportIcon.getWidth();
                bookmarkAddPanel.setLayoutParams(p);
            }
            if (bookmarkRemovePanel != null) {
                ViewGroup.MarginLayoutParams p = (ViewGroup.MarginLayoutParams) bookmarkRemovePanel.getLayoutParams();
                p.rightMargin = p.rightMargin - exportIcon.getWidth();
                bookmarkRemovePanel.setLayoutParams(p);
            }
            if (titleView != null) {
                ViewGroup.MarginLayoutParams p = (ViewGroup.MarginLayoutParams) titleView.getLayoutParams();
                if (p.rightMargin >= exportIcon.getWidth()) {
                    p.rightMargin = p.rightMargin - exportIcon.getWidth();
                }
                titleView.setLayoutParams(p);
            }
            if (searchPanel != null) {
                ViewGroup.MarginLayoutParams p = (ViewGroup.MarginLayoutParams) searchPanel.getLayoutParams();
                if (p.rightMargin >= exportIcon.getWidth()) {
                    p.rightMargin = p.rightMargin - exportIcon.getWidth();
                }
                searchPanel.setLayoutParams(p);
            }

        }
        // A gone bookmark icon shifts the zoom panel, title and search panel, but not the bookmark
        // add/remove panels.
        if (bookmarkIcon != null && bookmarkIcon.getVisibility() == View.GONE) {
            if (zoomPanel != null) {
                ViewGroup.MarginLayoutParams p = (ViewGroup.MarginLayoutParams) zoomPanel.getLayoutParams();
                p.rightMargin = p.rightMargin - bookmarkIcon.getWidth();
                zoomPanel.setLayoutParams(p);
            }
            if (titleView != null) {
                ViewGroup.MarginLayoutParams p = (ViewGroup.MarginLayoutParams) titleView.getLayoutParams();
                if (p.rightMargin >= bookmarkIcon.getWidth()) {
                    p.rightMargin = p.rightMargin - bookmarkIcon.getWidth();
                }
                titleView.setLayoutParams(p);
            }
            if (searchPanel != null) {
                ViewGroup.MarginLayoutParams p = (ViewGroup.MarginLayoutParams) searchPanel.getLayoutParams();
                if (p.rightMargin >= bookmarkIcon.getWidth()) {
                    p.rightMargin = p.rightMargin - bookmarkIcon.getWidth();
                }
                searchPanel.setLayoutParams(p);
            }
        }
        // A gone search icon shifts only the zoom panel and the title.
        if (searchIcon != null && searchIcon.getVisibility() == View.GONE) {
            if (zoomPanel != null) {
                ViewGroup.MarginLayoutParams p = (ViewGroup.MarginLayoutParams) zoomPanel.getLayoutParams();
                p.rightMargin = p.rightMargin - searchIcon.getWidth();
                zoomPanel.setLayoutParams(p);
            }
            if (titleView != null) {
                ViewGroup.MarginLayoutParams p = (ViewGroup.MarginLayoutParams) titleView.getLayoutParams();
                if (p.rightMargin >= searchIcon.getWidth()) {
                    p.rightMargin = p.rightMargin - searchIcon.getWidth();
                }
                titleView.setLayoutParams(p);
            }
        }
        return view;
    }

    /**
     * A page counts as selected when its page index equals the first selected entry or, for a
     * two-entry selection, the second.
     */
    protected boolean isSelected(PdfPage page) {
        if (selectedPages == null) {
            return false;
        }
        if (selectedPages[0] == page.getPageIndex()) {
            return true;
        } else if (selectedPages.length > 1 && selectedPages[1] == page.getPageIndex()) {
            return true;
        }
        return false;
    }

    /**
     * Visibility of the root panel is the single source for "showing"; getCount and setSelection
     * both depend on it.
     */
    public boolean isShowing() {
        if (rootView == null) {
            return false;
        } else {
            return rootView.getVisibility() == View.VISIBLE;
        }
    }

    /**
     * Closes an open overlay first; only when none is open does it hide the whole panel. It never
     * shows the panel.
     */
    public void toggleMenu() {
        if (enabled) {
            if (menuPanel != null && menuPanel.getVisibility() == View.VISIBLE) {
                menuPanel.performClick();
            } else {
                hidePanel();
            }
        }
    }

    /**
     * Branches that open a sub-panel return early so the thumbnail panel stays up; action branches
     * fall through to hidePanel at the end.
     */
    @Override
    public void onClick(View v) {
        if (v == bookmarkIcon) {
            menuPanel.setVisibility(View.VISIBLE);
            // The remove panel opens only when the whole selection is already bookmarked;
            // otherwise the add panel opens.
            if (isAllBookmarked(selectedPages)) {
                bookmarkRemovePanel.setVisibility(View.VISIBLE);
            } else {
                bookmarkAddPanel.setVisibility(View.VISIBLE);
            }
            return;

        } else if (v == bookmarkAddButton) {
            menuPanel.setVisibility(View.GONE);
            bookmarkAddPanel.setVisibility(View.GONE);
            // onPrimaryAction defaults to the activity's exportPages and may be overridden.
            onPrimaryAction(selectedPages);

        } else if (v == bookmarkRemoveButton) {
            menuPanel.setVisibility(View.GONE);
            bookmarkRemovePanel.setVisibility(View.GONE);
            // onSecondaryAction defaults to the activity's removePages.
            onSecondaryAction(selectedPages);
        } else if (v == openActivityIcon) {

            // Extras are written by the activity before launch; the request code is matched in
            // onActivityResult.
            Intent intent = new Intent(getActivity(), PdfConfig.getInstance().getNavigationActivity());
            getActivity().writeIntentExtras(intent);
            getActivity().startActivityForResult(intent, 8922);
            getActivity().overridePendingTransition(R.anim.open_enter, 0);
        } else if (v == exportIcon) {
            menuPanel.setVisibility(View.VISIBLE);
            exportPanel.setVisibility(View.VISIBLE);
            return;
        } else if (v == exportButton) {
            menuPanel.setVisibility(View.GONE);
            exportPanel.setVisibility(View.GONE);
            // Work runs only after the storage permission request is resolved. One cache file is
            // named per selected page index; the task and progress display are set up before
            // rendering starts. Each page is then rendered to JPEG at quality 85, with the task as
            // the callback for every file.
            PermissionRequest.getInstance().require(PermissionRequest.STORAGE).then(
                new Runnable() {
                    @Override
                    public void run() {

                        File cacheDir = App.getInstance().getExternalCacheDir();

                        File[] toShare = new File[selectedPages.length];
                        for (int i = 0; i < toShare.length; i++) {
                            toShare[i] = new File(cacheDir, String.format(activity.getString(R.string.export_file_name_format), selectedPages[i]));
                        }
                        PageShareTask task = createShareTask(toShare, getActivity().getViewPageIndexes());
                        activity.showProgress(R.string.export_progress, task);
                        for (int i = 0; i < toShare.length; i++) {
                            // The page is fetched from the document only to choose the wide or
                            // narrow export width.
                            PdfPage page = PdfReaderActivity.getInstance().getDocument().getPage(selectedPages[i]);
                            activity.getRenderer().renderToFile(
                                selectedPages[i],
                                page.isDoublePage() ? largeThumbSize : smallThumbSize,
                                thumbHeight,
                                toShare[i],
                                Bitmap.CompressFormat.JPEG,
                                85,
                                task);
                        }
                    }
                }
            ).start(getActivity());

        } else if (v == zoomButton) {
            menuPanel.setVisibility(View.VISIBLE);
            zoomPanel.setVisibility(View.VISIBLE);
            return;
        } else if (v == zoomOutButton) {
            menuPanel.setVisibility(View.GONE);
            zoomPanel.setVisibility(View.GONE);

            // A zoom step that fails, or a disabled panel, returns before hidePanel, leaving the
            // panel as it is.
            if (!activity.zoomOut() || !enabled) {
                return;
            }

        } else if (v == zoomInButton) {
            menuPanel.setVisibility(View.GONE);
            zoomPanel.setVisibility(View.GONE);
            if (!activity.zoomIn() || !enabled) {
                return;
            }
        } else if (v == searchIcon) {
            if (menuPanel != null) {
                menuPanel.setVisibility(View.VISIBLE);
            }
            searchPanel.setVisibility(View.VISIBLE);
            searchField.requestFocus();
            // The keyboard is shown only when the query is shorter than the cache's minimum length
            // or there are no results yet; otherwise existing results stay visible without it.
            if (searchField.getText().length() < activity.getRenderCache().getMinQueryLength() || activity.getRenderCache().getCount() == 0) {
                inputMethodManager.showSoftInput(searchField, 0);
            }
            return;

        } else if (v == menuPanel) {
            menuPanel.setVisibility(View.GONE);
            if (bookmarkAddPanel != null) {
                bookmarkAddPanel.setVisibility(View.GONE);
            }
            if (bookmarkRemovePanel != null) {
                bookmarkRemovePanel.setVisibility(View.GONE);
            }
            if (exportPanel != null) {
                exportPanel.setVisibility(View.GONE);
            }
            if (zoomPanel != null) {
                zoomPanel.setVisibility(View.GONE);
            }
            if (searchPanel != null) {
                searchPanel.setVisibility(View.GONE);
                if (searchField != null) {
                    inputMethodManager.hideSoftInputFromWindow(searchField.getApplicationWindowToken(), 0);
                    activity.getRenderCache().clear();
                }
            }
            return;
        } else {
            return;
        }
        // Only the bookmark add and remove, export, zoom out and zoom in branches reach this line.
        // The zoom branches get here only when the zoom step succeeded and the panel is enabled.
        hidePanel();

    }

    /**
     * A tapped thumbnail opens its position without asking the activity to close the panel.
     */
    @Override
    public void onItemClick(AdapterView<?> parent, View convertView, int position, long id) {
        openPage(position, false);
    }

    /**
     * Empty hook called by hidePanel after the panel is made invisible.
     */
    protected void onPanelHidden() {
    }

    /**
     * Applies only while the panel is showing: it stores the pages, rebinds the strip, scrolls to
     * the first selected index and swaps the bookmark icon. Any exception thrown on the way is
     * caught and dropped, so a bad array leaves the views as they were.
     */
    public void setSelection(final int[] pages) {
        try {
            if (isShowing()) {
                selectedPages = pages;
                notifyDataSetChanged();
                if (thumbnailStrip != null) {
                    thumbnailStrip.scrollToPosition(selectedPages[0]);
                }
                if (bookmarkIcon != null) {
                    if (isAllBookmarked(pages)) {
                        bookmarkIcon.setImageResource(R.drawable.ic_bookmarked);
                    } else {
                        bookmarkIcon.setImageResource(R.drawable.ic_bookmark);
                    }
                }
            }
        } catch (Throwable e) {
        }
    }

    /**
     * Same refresh as setSelection but without the showing check or exception catch; showSelection
     * calls it right after making the panel visible, and it needs selectedPages to be set.
     */
    protected void refreshViews() {
        notifyDataSetChanged();

        if (thumbnailStrip != null) {
            thumbnailStrip.scrollToPosition(selectedPages[0]);
        }
        if (bookmarkIcon != null) {
            if (isAllBookmarked(selectedPages)) {
                bookmarkIcon.setImageResource(R.drawable.ic_bookmarked);
            } else {
                bookmarkIcon.setImageResource(R.drawable.ic_bookmark);
            }
        }
    }

    /**
     * Takes the activity's page items when nothing is selected or when the stored array is a
     * different reference (not different contents), then reapplies it through setSelection, which
     * acts only while showing.
     */
    public void syncSelection() {
        if (selectedPages == null && getActivity() != null) {
            selectedPages = getActivity().getPageItemsForPages();
        } else if (selectedPages != null && getActivity() != null && selectedPages != getActivity().getPageItemsForPages()) {
            selectedPages = getActivity().getPageItemsForPages();
        }
        if (selectedPages != null) {
            setSelection(selectedPages);
        }

    }

    /**
     * Positions outside pageList return false; others map to the page's logical page, and the
     * activity's goToLogicalPage result is returned with the closePanel flag passed on.
     */
    protected boolean openPage(int index, boolean closePanel) {
        if (index >= 0 && index < pageList.length) {
            return PdfReaderActivity.getInstance().goToLogicalPage(pageList[index].getLogicalPage(), closePanel);
        }
        return false;
    }

    protected void onPrimaryAction(int[] pages) {
        getActivity().exportPages(pages);
    }

    /**
     * Final so the visible-then-refresh order stays fixed; null pages or a disabled panel are
     * ignored.
     */
    public final void showSelection(int[] pages) {
        if (pages != null && enabled) {
            selectedPages = pages;
            rootView.setVisibility(View.VISIBLE);
            refreshViews();
        }
    }

    protected void onSecondaryAction(int[] pages) {
        getActivity().removePages(pages);
    }

    /**
     * Counts outstanding page exports and, when the last one reports, posts itself to the UI
     * thread to build the share intent; onCancel sets a flag so later callbacks skip sharing and
     * run only marks files for deletion.
     */
    public class PageShareTask implements PageExportListener, Runnable, DialogInterface.OnCancelListener {
        boolean cancelled = false;
        File[] files;
        /**
         * Starts at the file count and drops by one per callback whatever its result code: with 2
         * files the first callback leaves 1 and the second reaches 0 and schedules run.
         */
        int pending;
        int[] pageNumbers;

        public PageShareTask(File[] files, int[] pageNumbers) {
            this.files = files;
            pending = files.length;
            this.pageNumbers = pageNumbers;
        }

        @Override
        public void onPageExported(File file, int pageIndex, int resultCode) {
            if (cancelled) {
                // deleteOnExit only marks the file for deletion when the JVM exits; nothing is
                // removed now.
                file.deleteOnExit();
                return;
            }
            // Share once the last page image has been written
            if (--pending == 0) {
                activity.runOnUiThread(this);
            }
        }

        /**
         * Hook for subclasses; a null result adds no EXTRA_TEXT, and a non-null one is parsed as
         * HTML in run.
         */
        protected String getMessageText(int[] pages) {
            return null;
        }

        /**
         * Fills the subject format with the app name and the joined page numbers, for example
         * pages {3, 4} become "3, 4".
         */
        protected String getSubject(int[] pages) {
            return String.format(activity.getString(R.string.share_subject_format), activity.getString(R.string.app_name), joinPages(pages));
        }

        @Override
        public void onCancel(DialogInterface dialog) {
            cancelled = true;
        }

        /**
         * Hides the progress display in every case, cancelled or not. Below API 24 plain file URIs
         * are attached; from 24 on, FileProvider URIs with authority "<package>.fileprovider" are
         * used, which must match a provider declared for the app.
         */
        @Override
        public void run() {
            activity.hideProgress();
            try {
                if (!cancelled) {
                    Intent intent = new Intent(Intent.ACTION_SEND_MULTIPLE);
                    intent.setType("text/html");
                    intent.putExtra(Intent.EXTRA_SUBJECT, getSubject(pageNumbers));
                    String text = getMessageText(pageNumbers);
                    if (text != null) {
                        intent.putExtra(Intent.EXTRA_TEXT, Html.fromHtml(text));
                    }
                    ArrayList<Uri> uris = new ArrayList<>();
                    for (int i = 0; i < files.length; i++) {
                        uris.add(Build.VERSION.SDK_INT < 24 ? Uri.fromFile(files[i])
                                : FileProvider.getUriForFile(getActivity().getApplicationContext(),
                                getActivity().getPackageName() + ".fileprovider", files[i]));
                    }
                    intent.putParcelableArrayListExtra(Intent.EXTRA_STREAM, uris);
                    try {
                        activity.startActivity(Intent.createChooser(intent, activity.getString(R.string.share_chooser_title)));
                    } catch (ActivityNotFoundException e) {
                        AlertDialog.Builder builder = new AlertDialog.Builder(activity);
                        builder.setMessage(R.string.no_app_found);
                        builder.setPositiveButton(R.string.ok, null);
                        AlertDialog dialog = builder.create();
                        if (!activity.isFinishing()) {
                            dialog.show();
                        }
                    }
                }
                // Files are marked for deletion at process exit whether or not they were shared,
                // so receivers can still read them meanwhile.
                for (int i = 0; i < files.length; i++) {
                    files[i].deleteOnExit();
                }
            } catch (Throwable e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * View holder for one thumbnail cell; as a PageBitmapListener it also receives thumbnails that
     * finish rendering after bind.
     */
    public class PageThumbnailHolder implements PageBitmapListener {
        protected PdfPage page;
        protected TextView label;
        protected ImageView wideImage;
        protected ImageView image;
        protected View bookmarkMarker;
        protected View frame;

        public PageThumbnailHolder(View view) {
            label = (TextView) view.findViewById(R.id.thumbnail_label);
            wideImage = (ImageView) view.findViewById(R.id.thumbnail_image_wide);
            image = (ImageView) view.findViewById(R.id.thumbnail_image);
            bookmarkMarker = view.findViewById(R.id.thumbnail_bookmark_marker);
            frame = view.findViewById(R.id.thumbnail_frame);
        }

        /**
         * Sets the bookmark marker, selection background and label, then shows either the wide or
         * the normal image depending on whether the page is double. It requests the thumbnail by
         * position with itself as listener; a bitmap available at once is shown, and otherwise the
         * image is cleared so a recycled cell does not keep a previous page's bitmap.
         */
        public void bind(PdfPage page, int position) {
            this.page = page;
            if (isBookmarked(page)) {
                bookmarkMarker.setVisibility(View.VISIBLE);
            } else {
                bookmarkMarker.setVisibility(View.INVISIBLE);
            }
            if (isSelected(page)) {
                frame.setBackgroundColor(getActivity().getResources().getColor(R.color.thumbnail_selected));
            } else {
                frame.setBackgroundColor(Color.TRANSPARENT);
            }
            label.setText(formatTitle(page.getPageNumbers()));
            if (page.isDoublePage()) {
                image.setVisibility(View.GONE);
                wideImage.setVisibility(View.VISIBLE);
                PageRenderer.RenderResult thumbnail = getActivity().getRenderer().requestThumbnail(position, this);
                if (thumbnail != null && thumbnail.getBitmap() != null) {
                    wideImage.setImageBitmap(thumbnail.getBitmap());
                } else {
                    wideImage.setImageBitmap(null);
                }
            } else {
                image.setVisibility(View.VISIBLE);
                PageRenderer.RenderResult thumbnail = getActivity().getRenderer().requestThumbnail(position, this);
                if (thumbnail != null && thumbnail.getBitmap() != null) {
                    image.setImageBitmap(thumbnail.getBitmap());
                } else {
                    image.setImageBitmap(null);
                }
                // In the single-page case the wide image is hidden with INVISIBLE, while the
                // double-page case hides the normal image with GONE.
                wideImage.setVisibility(View.INVISIBLE);
            }
        }

        /**
         * May be called off the main thread, so each view update is posted to a main-looper
         * Handler; the final thumbnail is captured by the runnable, and postInvalidate redraws the
         * image.
         */
        @Override
        public void onThumbnailLoaded(final PageRenderer.RenderResult thumbnail, boolean fromCache) {
            // Ignore thumbnails that arrive after this holder was rebound to another page
            if (page.getPageIndex() == thumbnail.getPageIndex() && thumbnail.getBitmap() != null) {
                Handler handler;
                Runnable update;
                if (page.isDoublePage()) {
                    handler = new Handler(Looper.getMainLooper());
                    update = new Runnable() {
                        @Override
                        public void run() {
                            wideImage.setImageBitmap(thumbnail.getBitmap());
                            wideImage.postInvalidate();
                        }
                    };
                } else {
                    handler = new Handler(Looper.getMainLooper());
                    update = new Runnable() {
                        @Override
                        public void run() {
                            image.setImageBitmap(thumbnail.getBitmap());
                            image.postInvalidate();
                        }
                    };
                }
                handler.post(update);
            }
        }
    }

}
