/*
 * Shows a document as a swipeable pager of pages. On create it reads size resources and builds the
 * pager, then either reuses the document held in static fields or opens the file on a background
 * task that also loads annotations, the page store and a render cache. Once the document is open,
 * onDocumentOpened builds the page item list (one page per item in portrait, spreads in
 * landscape), installs the adapter and jumps to the start page; saved state is held back until
 * then. Each time the adapter's primary position changes, onPageLoaded records the last page,
 * requests page downloads for directory documents and picks the soft-input mode. Inner tasks save
 * page bitmaps to the page store or cloud bookmarks, export pages, and show download progress.
 */
package com.obnomex.pdf;

import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.RectF;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.view.Display;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.core.view.OnApplyWindowInsetsListener;
import androidx.core.view.ViewCompat;
import androidx.core.view.WindowInsetsCompat;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentStatePagerAdapter;
import androidx.viewpager.widget.ViewPager;

import com.obnomex.events.EventTracker;
import com.obnomex.events.UiEventListener;
import com.obnomex.p4p.App;
import com.obnomex.p4p.FeatureFlags;
import com.obnomex.p4p.annotation.AnnotationLoader;
import com.obnomex.p4p.annotation.AnnotationSet;
import com.obnomex.p4p.annotation.AnnotationSet.Annotation;
import com.obnomex.p4p.annotation.AnnotationSet.ArticleAnnotation;
import com.obnomex.p4p.annotation.AnnotationSet.ArticleLinkAnnotation;
import com.obnomex.p4p.annotation.AnnotationSet.Html5Annotation;
import com.obnomex.p4p.annotation.AnnotationSet.IntentAnnotation;
import com.obnomex.p4p.annotation.AnnotationSet.MediaAnnotation;
import com.obnomex.p4p.annotation.AnnotationSet.PageLinkAnnotation;
import com.obnomex.p4p.annotation.AnnotationSet.UrlAnnotation;
import com.obnomex.p4p.cloud.BookmarkRequest;
import com.obnomex.p4p.cloud.CloudBookmarks;
import com.obnomex.p4p.handler.AnnotationController;
import com.obnomex.p4p.handler.DefaultAnnotationController;
import com.obnomex.p4p.store.EmptyPageStore;
import com.obnomex.p4p.store.PageStore;
import com.obnomex.p4p.store.PageStoreManager;
import com.obnomex.p4p.store.StoredPage;
import com.obnomex.pdf.engine.DirectoryDocument;
import com.obnomex.pdf.engine.GalleryRect;
import com.obnomex.pdf.engine.PDFCore;
import com.obnomex.pdf.engine.PageFragment;
import com.obnomex.pdf.engine.PageItem;
import com.obnomex.pdf.engine.PageRenderer;
import com.obnomex.pdf.engine.PdfDocument;
import com.obnomex.pdf.engine.PdfPage;
import com.obnomex.pdf.engine.PdfView;
import com.obnomex.pdf.engine.PdfViewPageFragment;
import com.obnomex.pdf.engine.cache.CachedPageSource;
import com.obnomex.pdf.engine.cache.PageCache;
import com.obnomex.pdf.interactive.InteractiveElement;
import com.obnomex.pdf.interactive.store.InteractiveStore;
import com.obnomex.util.LayoutTemplate;

import de.sz.obnomex.R;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Iterator;
import java.util.List;

public class PdfReaderActivity extends PdfReaderBaseActivity implements PdfPPDService.PPDListener, UiEventListener {

    public static final String TAG=PdfReaderActivity.class.getSimpleName();
    /**
     * Set in onCreate and cleared in onDestroy only when no open task is running, so getInstance
     * can return null before creation or after destruction.
     */
    private static PdfReaderActivity instance=null;
    /**
     * Shared by every instance of the activity: onCreate reuses it when its path equals
     * getDocumentPath() and skips reopening; it is set only in OpenDocumentTask.onPostExecute and
     * cleared by closeReader or a failed open.
     */
    protected static PdfDocument document=null;
    /**
     * Created once in onDocumentOpened when null and kept across instances; closeReader does not
     * reset it.
     */
    protected static PageRenderer renderer;
    /**
     * Written by createPageCache from the background open task; stays null when neither the disk
     * cache nor the memory cache applies.
     */
    protected static PageCache renderCache=null;
    /**
     * Loaded on the background thread only when hasAnnotationData() is true; cleared by
     * closeReader and by a failed open.
     */
    protected static AnnotationSet annotations=null;
    /**
     * Left untouched while cloud bookmarks are enabled; otherwise opened by key or set to an
     * EmptyPageStore during the open task, and set to null by closeReader.
     */
    protected static PageStore pageStore=null;
    protected PageAdapter pagerAdapter;
    protected ViewPager pager;
    /**
     * Pager positions index this list directly: the adapter's count is its size and
     * getItem(position) builds the fragment for pageItems.get(position).
     */
    protected List<PageItem> pageItems;
    /**
     * Read from resources in onCreate, then raised when min_thumb_size is larger than the
     * thumbnail widths; the thumbnail and export code reads these values to size saved bitmaps.
     */
    protected int minThumbSize,maxPageHeight,maxPageWidth,thumbHeight,thumbWidth,maxThumbWidth,minPageWidth;
    protected PageThumbnailAdapter overlayHelper;
    /**
     * Decoded lazily on first request and then returned for every annotation.
     */
    protected Bitmap placeholderBitmap;
    /**
     * Two icons decoded together on first request: index 0 is the inactive icon and index 1 the
     * active one.
     */
    protected Bitmap[] placeholderBitmaps;
    protected LayoutTemplate loadingDialog;
    /**
     * Filled by the insets listener that applySoftInputMode installs; null until the first insets
     * arrive or when that listener was never installed.
     */
    protected WindowInsetsCompat windowInsets;
    /**
     * Created on first use by handleAnnotation or hasAnnotationMatch through
     * createAnnotationController.
     */
    protected AnnotationController annotationHandler;
    /**
     * Captured once in onCreate from the live configuration; onDocumentOpened uses it to choose
     * single pages or spreads.
     */
    private boolean portrait =true;
    /**
     * False until onDocumentOpened has built the page list; while false, onRestoreInstanceState
     * parks the bundle in pendingState instead of navigating.
     */
    private boolean dataReady=false;
    private Bundle pendingState=null;
    protected boolean overlayEnabled=true;
    protected PageExporter exportTask=null;
    /**
     * Non-null while the document is being opened in the background; onDestroy skips the process
     * and store cleanup while it is set.
     */
    protected OpenDocumentTask openTask=null;
    /**
     * Set by getMemoryBudget when the display density exceeds 1.6.
     */
    private boolean dense=false;
    protected ProgressOverlay progressOverlay;
    private PdfPPDService.PPDBroadcastReceiver ppdReceiver;
    /**
     * Guards logPageView so the page view event is sent at most once per activity instance.
     */
    protected boolean pageViewLogged=false;

    /**
     * Reports whether either page of the item carries an interactive crossword element, looking
     * elements up in InteractiveStore by each page's key; a null item gives false.
     */
    private boolean hasCrossword(PageItem item) {
        if (item==null) return false;

        if (item.getFirstPage()!=null) {
            InteractiveStore.PageElements annotations = InteractiveStore.getInstance().getPageElements(item.getFirstPage().getKey());
            if (annotations==null) return false;
            for (InteractiveElement i: annotations.elements) {
                if (i.getType()==InteractiveElement.Type.CROSSWORD) return true;
            }
        }
        if (item.getSecondPage()!=null) {
            InteractiveStore.PageElements annotations=InteractiveStore.getInstance().getPageElements(item.getSecondPage().getKey());
            if (annotations==null) return false;
            for (InteractiveElement i:annotations.elements) {
                if (i.getType()==InteractiveElement.Type.CROSSWORD) return true;
            }
        }
        return false;
    }

    /**
     * Forwards to the onPageReady hook; the adapter calls it only for fragments that are not PDF
     * page views, and only when the position changes.
     */
    private void notifyPageReady(PageFragment p,int idx) {
        onPageReady(p,idx);
    }

    /**
     * Called by the adapter when the last pager position becomes primary; custom pages never get
     * the notice, and the dialog is shown through runOnUiThread only when the last-page dialog is
     * enabled.
     */
    private void showNoticeIfNeeded(PageFragment fragment) {
        if (isCustomPage(fragment)) {
            return;
        }
        if (isLastPageDialogEnabled()) {
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    PdfReaderActivity.this.getLastPageDialog().show();
                }
            });
        }
    }

    /**
     * Runs when a PDF page fragment becomes primary at a new position. The order is refresh,
     * subclass hook, thumbnail selection, automatic HTML5 launch, last-page bookkeeping, page
     * download request and finally the soft-input mode. The three arrays are the current page
     * indexes that setPrimaryItem passes in, and index 0 of each is treated as the first page of
     * the item.
     */
    private void onPageLoaded(final PdfViewPageFragment fragment, final int idx, final int[] pageIndexes, final int[] rawPageIndexes, final int[] logicalPageIndexes) {
        try {
            fragment.refresh(500);
            onPageLoading(fragment, idx,pageIndexes,rawPageIndexes,logicalPageIndexes);
            if (overlayHelper!=null) overlayHelper.setSelection(pageIndexes);
            handleHtmlLink(fragment,idx,pageIndexes,rawPageIndexes,logicalPageIndexes);
            // Last-page bookkeeping happens only when getCurrentMillis() is non-negative; cloud
            // storage takes the first entry of pageIndexes and local config the first entry of
            // rawPageIndexes.
            if (getCurrentMillis()>=0) {
                if (FeatureFlags.cloudEnabled)
                    CloudBookmarks.getInstance().setLastPage(getCurrentMillis(), pageIndexes[0]);
                if (FeatureFlags.lastPageSyncEnabled)
                    PdfConfig.getInstance().saveLastPage(getCurrentMillis(), rawPageIndexes[0]);
            }
            // Only directory documents load pages in pieces, so only they request downloads here.
            if (document!=null && document instanceof DirectoryDocument && getPageItemsForPages()!=null) {
                // the current pages plus the same number of following pages
                int[] ppds=new int[getPageItemsForPages().length*2];
                boolean p=false;
                int max=-1;
                for (int i = 0; i < getPageItemsForPages().length; i++) {
                    ppds[i]=((DirectoryDocument)document).getPpdIndex(getPageItemsForPages()[i]);
                    if (((DirectoryDocument)document).isPpdLoaded(ppds[i]))
                        ppds[i]=-1;
                    if (ppds[i]>-1) p=true;
                    if (getPageItemsForPages()[i]>max) max=getPageItemsForPages()[i];
                }
                // max stays -1 only when every current page index is negative, and then no
                // following pages are looked up.
                if (max>-1) {
                    for (int i = getPageItemsForPages().length; i < getPageItemsForPages().length*2; i++) {
                        max++;
                        ppds[i] = ((DirectoryDocument) document).getPpdIndex(max);
                        if (((DirectoryDocument) document).isPpdLoaded(ppds[i]))
                            ppds[i] = -1;
                        if (ppds[i] > -1) p = true;
                    }
                }
                if (p) {
                    PdfPPDService.requestPages(this,getPpdId(),getPpdGroup(),getPpdToken(),getPpdOptions(),ppds);
                }
            }
            // Crossword pages need the keyboard, so they switch to the resize mode; every other
            // page goes back to pan and hides the keyboard.
            if (hasCrossword(fragment.getDisplayedItem())) applySoftInputMode(true);
            else applySoftInputMode(false);
        } catch (Exception e) {

        }
    }

    public static PdfReaderActivity getInstance() {
        return instance;
    }

    public static PdfDocument getCurrentDocument() {
        return document;
    }

    /**
     * Does nothing when no overlay exists or overlays are disabled by resources; update(false)
     * moves the download progress bar to the top view.
     */
    public void hideOverlay(){
        if (overlayHelper==null || !overlayEnabled) return;
        overlayHelper.hidePanel();
        if (progressOverlay!=null) progressOverlay.update(false);
    }

    public void dismissOverlay() {
        hideOverlay();
    }

    /**
     * Called from OpenDocumentTask on the background thread, right before the page store is
     * opened.
     */
    protected void initSdk() {
        PageStoreManager.init(PdfReaderActivity.this.getBaseContext());
    }

    /**
     * Only PDF page fragments can zoom; custom pages and a missing current fragment give false.
     * pagerAdapter is dereferenced, so this needs onDocumentOpened to have run.
     */
    public boolean zoomIn() {
        PageFragment p=pagerAdapter.currentFragment;
        if (p!=null && p instanceof PdfViewPageFragment) {
            ((PdfViewPageFragment)p).zoomIn();
            return true;
        }
        return false;
    }

    public boolean zoomOut() {
        PageFragment p=pagerAdapter.currentFragment;
        if (p!=null && p instanceof PdfViewPageFragment) {
            ((PdfViewPageFragment)p).zoomOut();
            return true;
        }
        return false;
    }

    protected PageThumbnailAdapter createOverlay() {
        return new PageThumbnailAdapter();
    }

    protected ProgressOverlay createProgressOverlay() {
        return new ProgressOverlay(R.id.progress_top,R.id.progress_bottom);
    }

    /**
     * Chooses in this order: a disk-backed cache when disk caching is enabled and the cache
     * directory source reports itself available; otherwise an in-memory cache when memory caching
     * is enabled and the document supports it. The result is also stored in the static renderCache
     * field.
     */
    protected PageCache createPageCache(final PdfDocument doc) {
        if (isDiskCacheEnabled()) {
            final CachedPageSource tmp = new CachedPageSource(getCacheDirectory(), doc);
            if (tmp.isAvailable()) {
                renderCache = new PageCache(tmp);
            } else if (isMemoryCacheEnabled() && doc.supportsRenderCache()) {
                renderCache = new PageCache(doc);
            }
        } else if (isMemoryCacheEnabled() && doc.supportsRenderCache()) {
            renderCache = new PageCache(doc);
        } else {
            renderCache = null;
        }
        return renderCache;
    }

    public boolean isOverlayVisible() {
        if (overlayHelper==null) return false;
        return overlayHelper.isShowing();
    }

    /**
     * Returns the orientation captured in onCreate; isPortrait reads the live configuration
     * instead.
     */
    public boolean isPortraitMode() {
        return portrait;
    }

    /**
     * Called on the BitmapCacheTask background thread after a bitmap is stored, and from the
     * PageExporter constructor for each page it re-renders.
     */
    protected void onPageCached(StoredPage file) {}

    protected void onPageReady(PageFragment page,int idx) {}

    /**
     * Called after bookmarks or stored pages were removed, before the thumbnail selection is
     * resynced.
     */
    protected void onPagesRemoved(int[] pages) {}

    /**
     * Returning true suppresses the last-page notice for that fragment.
     */
    protected boolean isCustomPage(PageFragment page) {
        return false;
    }

    /**
     * Called at the end of onDocumentOpened; a failed open finishes the activity and returns
     * earlier, so this hook only ever receives true.
     */
    protected void onLoadComplete(boolean result) {}

    /**
     * Acts on the first annotation only, so the list must not be empty. Intent, media and URL
     * annotations return true even when their action fails and are marked with false only on
     * success. Article, HTML5 and page-link annotations reach the shared markHandled(i,true) at
     * the end, while an article or HTML5 activity that cannot start, or an unknown type, returns
     * false unmarked. A null first entry returns false.
     */
    public boolean handleAnnotation(List<Annotation> list) {
        Annotation i=list.get(0);
        if (i!=null) {
            if (annotationHandler==null) annotationHandler=createAnnotationController();
            if (i instanceof IntentAnnotation) {
                if (((IntentAnnotation)i).open(this,getText(R.string.open_with))) annotationHandler.markHandled(i,false);
                return true;
            } else if (i instanceof ArticleAnnotation || i instanceof ArticleLinkAnnotation){
                if (PdfConfig.getInstance().getArticleActivityClass()!=null) {
                    // Starting the article activity falls through to the common markHandled call
                    // below; a missing activity class or a failed start returns false.
                    if (PdfArticleViewActivity.startArticleActivity(this, i, annotations)) {}
                    else return false;
                } else return false;
            } else if (i instanceof Html5Annotation) {
                if (PdfHTML5Activity.startHtml5Activity(this,(Html5Annotation)i,getAnnotations())) {

                } else return false;
            } else if (i instanceof MediaAnnotation) {
                if (((MediaAnnotation)i).play(this)) annotationHandler.markHandled(i,false);
                return true;
            } else if (i instanceof PageLinkAnnotation) {
                // Jumps without animation; whether the target page was found is not checked.
                goToLogicalPage(new int[]{((PageLinkAnnotation)i).getTargetPage()},false);
            } else if (i instanceof UrlAnnotation) {
                // openUrl throws when no activity can view the URL; the error is swallowed, the
                // annotation stays unmarked, and true is still returned.
                try {
                    openUrl(((UrlAnnotation) i).getUrl());
                    annotationHandler.markHandled(i,false);
                } catch (Throwable e) {
                }
                return true;
            } else {
                return false;
            }
            annotationHandler.markHandled(i,true);
            return true;
        }
        return false;
    }

    /**
     * True as soon as the annotation controller matches any entry against the name; an empty list
     * gives false.
     */
    public boolean hasAnnotationMatch(List<Annotation> list,String name) {
        if (annotationHandler==null) annotationHandler=createAnnotationController();
        for (Annotation i : list) {
            if (annotationHandler.matches(i,name)) return true;
        }
        return false;
    }

    /**
     * Scans the annotations of every page of the displayed item and launches the first HTML5
     * annotation it finds, returning whether that launch succeeded. Because onPageLoaded calls
     * this on each page change, such an annotation opens on its own when its page becomes current.
     */
    protected boolean handleHtmlLink(PdfViewPageFragment fragment, int idx, int[] pageIndexes, int[] rawPageIndexes, int[] logicalPageIndexes) {
        for (int i=0;i<pageIndexes.length;i++) {
            List<Annotation> list=fragment.getPageAnnotations(pageIndexes[i]);
            if (list!=null) {
                for (int j = 0; j < list.size(); j++) {
                    Annotation annotation=list.get(j);
                    if (annotation instanceof Html5Annotation) {
                        return PdfHTML5Activity.startHtml5Activity(PdfReaderActivity.this,(Html5Annotation)annotation,getAnnotations());
                    }
                }
            }
        }
        return false;
    }

    public AnnotationController createAnnotationController() {
        return new DefaultAnnotationController(this);
    }

    /**
     * Subclass hook run right after the fragment refresh and before the thumbnail selection is
     * updated.
     */
    protected void onPageLoading(PdfViewPageFragment pdfViewPageFragment, int idx, int[] pageIndexes, int[] rawPageIndexes, int[] logicalPageIndexes) {

    }

    protected boolean isPortrait() {
        return (getResources().getConfiguration().orientation==Configuration.ORIENTATION_PORTRAIT);
    }

    /**
     * Runs in onCreate after the pager and progress overlay exist and before the document starts
     * loading, with the saved state bundle.
     */
    protected void initViews(Bundle b) {
    }

    public void drawAnnotation(Canvas c, Annotation a,RectF bounds,float scaleFactor) {

    }

    /**
     * Runs before any resource sizes are read and before createViewPager sets the content view.
     */
    protected void onBeforeCreate(Bundle b) {

    }

    public void onDocumentReady() {

    }

    /**
     * Starts an ACTION_VIEW intent for the parsed URL; startActivity throws when nothing can
     * handle it, and callers such as handleAnnotation catch that.
     */
    public void openUrl(String url) {
        final Intent i = new Intent(Intent.ACTION_VIEW);
        i.setData(Uri.parse(url));
        startActivity(i);
    }

    /**
     * Called synchronously from onCreate with the saved bundle when the document was already open,
     * or from OpenDocumentTask with a null bundle. The order matters: pageItems must exist before
     * the adapter, because getCount reads it, and the adapter must be installed before navigating.
     * dataReady is set only after the start page is chosen, so a pending saved state overrides the
     * intent's start page.
     */
    protected void onDocumentOpened(boolean success,Bundle b) {
        if (!success) {
            finish();
            return;
        }
        // Portrait uses one page per item; landscape uses the spread list from buildPageList.
        pageItems=(portrait)?buildSimplePageList(document):buildPageList(document);
        if (renderer==null) renderer=new PageRenderer(getCacheDirectory(),getMemoryBudget(),getBitmapCacheLimit());
        PdfView.reset();
        // The adapter takes its starting currentIndex from the viewPageIdx entry in the bundle, if
        // present.
        pagerAdapter=new PageAdapter(b);
        pager.setAdapter(pagerAdapter);
        overlayHelper=createOverlay();
        renderer.resume();
        // Start page priority: logical index extra, then raw index extra, then raw page 0; the
        // page view is logged only when an intent exists.
        if (getIntent()!=null) {
            if (getIntent().hasExtra("PDF_START_LOGICAL_PAGE_IDX")) {
                goToLogicalPage(new int[]{getIntent().getIntExtra("PDF_START_LOGICAL_PAGE_IDX",0)},false);
            } else if (getIntent().hasExtra("PDF_START_RAW_PAGE_IDX")) {
                goToRawPage(new int[]{getIntent().getIntExtra("PDF_START_RAW_PAGE_IDX",0)},false);
            } else {
                goToRawPage(new int[]{0},false);
            }
            logPageView();
        }
        dataReady=true;
        if (pendingState!=null) {
            onRestoreInstanceState(pendingState);
            pendingState=null;
        }

        // The thumbnail selection is synced now and again one second later; failures of the
        // delayed sync are ignored.
        if (overlayHelper != null)
            overlayHelper.syncSelection();
        pager.postDelayed(new Runnable() {
            @Override
            public void run() {
                try {
                    overlayHelper.syncSelection();
                } catch (Throwable t) { }
            }
        }, 1000);
        onLoadComplete(success);
    }

    /**
     * Runs on the open task's background thread and returns null when the document fails to open.
     * A directory opens as a DirectoryDocument only when a ppd token exists, and page download
     * updates start only after a successful open; every other path is opened as a single PDF file
     * with the configured flags.
     */
    protected PdfDocument openDocument(final File f) {
        if (f.isDirectory() && getPpdToken()!=null) {
            PdfDocument rc=new DirectoryDocument(f);
            if (!rc.open()) return null;
            PdfPPDService.startUpdates(this,getPpdId(),getPpdGroup(),getPpdToken(),getPpdOptions(),true);
            return rc;
        } else {
            PdfDocument rc=new PDFCore(f.getAbsolutePath(),PdfConfig.pdfFlags);
            if (!rc.open()) return null;
            return rc;
        }
    }

    protected void onOpenStarted() {

    }

    /**
     * Returns false when the path does not exist or any error occurs, and onCreate then finishes
     * the activity; onOpenStarted runs after the task has been queued.
     */
    protected boolean startLoading() {
        try {
            File file=new File(getDocumentPath());
            if (!file.exists()) return false;
            openTask=new OpenDocumentTask();
            openTask.execute(file);
            onOpenStarted();
            return true;
        } catch (Throwable e) {
            return false;
        }
    }

    /**
     * Builds landscape spreads. On tablets, and for landscape, first and last pages, each page
     * gets its own item. Any other page is paired with the next page when that one is pairable,
     * and the loop skips the partner. Example for six pairable portrait pages on a phone: items
     * {0}, {1,2}, {3,4}, {5}. Each item's offset is the previous item's getNextOffset(), starting
     * at 0.
     */
    protected List<PageItem> buildPageList(PdfDocument document) {
        ArrayList<PageItem> r=new ArrayList<PageItem>();
        int offset=0;
        for (int i = 0; i < document.getPageCount(); i++) {
            PdfPage p1=document.getPage(i);
            if (isTablet() || p1.isLandscape() || i==0 || i==document.getPageCount()-1) {
                PageItem it=new PageItem(p1,offset);
                r.add(it);
                offset=it.getNextOffset();
            } else {
                if (i<document.getPageCount()-1) {
                    PdfPage p2 = document.getPage(i + 1);
                    if (p2.isPairable()) {
                        PageItem it = new PageItem(p1, p2, offset);
                        r.add(it);
                        offset = it.getNextOffset();
                        i++;
                    } else {
                        PageItem it = new PageItem(p1, offset);
                        r.add(it);
                        offset = it.getNextOffset();
                    }
                }
            }
        }
        return r;
    }

    /**
     * One item per page in document order, with offsets chained the same way as in buildPageList.
     */
    protected List<PageItem> buildSimplePageList(PdfDocument document) {
        ArrayList<PageItem> r=new ArrayList<PageItem>();
        int offset=0;
        for (int i = 0; i < document.getPageCount(); i++) {
            PdfPage p1=document.getPage(i);
            PageItem it=new PageItem(p1,offset);
            r.add(it);
            offset=it.getNextOffset();
        }
        return r;
    }

    /**
     * Needs an open document, since document is dereferenced.
     */
    public PdfPage[] getPdfPages() {
        return document.getPages();
    }

    public boolean onViewTapped(PdfView view) {
        return false;
    }

    /**
     * May arrive off the UI thread, so the view work is posted. Progress shows the 1-based
     * position of the last true state, not the number of true states: {true,true,false,true,false}
     * gives 4 of 5, and an all-false array still gives 1.
     */
    @Override
    public void onPageStatesChanged(final int availableCount,final int totalPages,final boolean[] pageStates) {
        if (document!=null && document instanceof DirectoryDocument) ((DirectoryDocument)document).setPpdStates(pageStates);
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                int result=1;
                for (int i = 0; i < pageStates.length; i++) {
                    if (pageStates[i]) result=i+1;
                }
                if (progressOverlay!=null) progressOverlay.setProgress(pageStates.length,result);
                if (isOverlayVisible()) if (overlayHelper!=null) overlayHelper.notifyDataSetChanged();
            }
        });
    }

    /**
     * Null before the adapter exists and while currentIndex is still -1 or past the end of the
     * list.
     */
    public PageItem getCurrentPageItem() {
        if (pagerAdapter!=null) {
            if (pagerAdapter.currentIndex>=0 && pagerAdapter.currentIndex<pageItems.size()) {
                return pageItems.get(pagerAdapter.currentIndex);
            }
        }
        return null;
    }

    public boolean onPageLongPress(int pageIndex) {
        return false;
    }

    public WindowInsetsCompat getWindowInsets() {
        return windowInsets;
    }

    public boolean onViewLongPress(PdfView view) {
        return false;
    }

    /**
     * Closes the shared document, drops the page store, records the first page index as the last
     * page and flushes cloud bookmarks; any error there is only printed. The static document and
     * annotations are cleared whatever happened, while the renderer and render cache stay.
     */
    @Override
    public void closeReader() {
        try {
            if (document!=null) document.close(true);
            pageStore=null;
            if (FeatureFlags.cloudEnabled) {
                CloudBookmarks.getInstance().setLastPage(getCurrentMillis(), getPageItemsForPages()[0]);
                CloudBookmarks.getInstance().flush();
            }
        } catch (Throwable e) {
            e.printStackTrace();
        }
        document=null;
        annotations =null;
        finish();

    }

    /**
     * The adapter returns this fragment for custom page items, so a subclass that puts custom
     * items into pageItems needs to return a fragment here.
     */
    protected PageFragment createCustomPage(final int idx,final PageItem item) {
        return null;
    }

    /**
     * Posts a refresh of the current fragment after the given delay; a missing adapter or fragment
     * at that moment is ignored.
     */
    public void scrollToPageDelayed(final int delay) {
        if (pager==null) return;
        pager.postDelayed(new Runnable() {
            @Override
            public void run() {
                try {
                pagerAdapter.currentFragment.refresh(delay);
                    } catch (Throwable e) {}
            }
        },delay);
    }

    protected PdfViewPageFragment createPageFragment(final int idx) {
        return PdfViewPageFragment.newInstance(idx);
    }


    /**
     * Matches a one-element array against either page of a non-custom item, and a two-element
     * array only by its second element; example with items {0},{1,2},{3,4}: {4} and {3,4} both
     * select position 2. Any other length is handled only when its first element is -1000,
     * matching a custom item whose logical page array is equal. The current page arrays are
     * updated before the pager moves, and the result says whether an item was found. An empty
     * array throws.
     */
    public boolean goToLogicalPage(int[] logicalPages, boolean animate) {
        if (pageItems==null) return false;
        if (logicalPages.length==1) {
            boolean b=false;
            for (int i = 0; i < pageItems.size(); i++) {
                PageItem item = pageItems.get(i);
                if (item.isCustom()) continue;
                int[] itemLocalPage=item.getLogicalPages();
                if (itemLocalPage.length == 1) {
                    if (itemLocalPage[0] == logicalPages[0]) {
                        b = true;
                        currentRawPages=item.getRawPages();
                        currentLogicalPages=item.getLogicalPages();
                        currentViewPages=item.getViewPages();
                        pager.setCurrentItem(i,animate);
                        break;
                    }
                } else if (itemLocalPage.length == 2) {
                    if (itemLocalPage[0] == logicalPages[0] || itemLocalPage[1] == logicalPages[0]) {
                        b = true;
                        currentRawPages=item.getRawPages();
                        currentLogicalPages=item.getLogicalPages();
                        currentViewPages=item.getViewPages();
                        pager.setCurrentItem(i, animate);
                        break;
                    }
                }
            }
            return b;
        } else if (logicalPages.length==2) {
            boolean b=false;
            for (int i = 0; i < pageItems.size(); i++) {
                PageItem item = pageItems.get(i);
                if (item.isCustom()) continue;
                int[] itemLocalPage=item.getLogicalPages();
                if (itemLocalPage.length==1) {
                    if (itemLocalPage[0] == logicalPages[1]) {
                        b=true;
                        currentRawPages=item.getRawPages();
                        currentLogicalPages=item.getLogicalPages();
                        currentViewPages=item.getViewPages();
                        pager.setCurrentItem(i,animate);
                        break;
                    }
                } else if (itemLocalPage.length==2) {
                    if (itemLocalPage[0]==logicalPages[1]||itemLocalPage[1]==logicalPages[1]) {
                        b=true;
                        currentRawPages=item.getRawPages();
                        currentLogicalPages=item.getLogicalPages();
                        currentViewPages=item.getViewPages();
                        pager.setCurrentItem(i,animate);
                        break;
                    }
                }
            }
            return b;
        } else {
            if (logicalPages[0]==-1000) { // -1000 marks the pages of custom items
                boolean b=false;
                for (int i = 0; i < pageItems.size(); i++) {
                    PageItem item = pageItems.get(i);
                    if (!item.isCustom()) continue;
                    if (Arrays.equals(logicalPages,item.getLogicalPages())) {
                        b = true;
                        currentRawPages = item.getRawPages();
                        currentLogicalPages = item.getLogicalPages();
                        currentViewPages = item.getViewPages();
                        pager.setCurrentItem(i,animate);
                        break;
                    }
                }
                return b;
            }
        }
        return false;
    }

    /**
     * Same matching rules as goToLogicalPage, applied to the raw page arrays of the items.
     */
    public boolean goToRawPage(int[] rawPages, boolean animate) {
        if (pageItems==null) return false;
        if (rawPages.length==1) {
            boolean b=false;
            for (int i = 0; i < pageItems.size(); i++) {
                PageItem item = pageItems.get(i);
                if (item.isCustom()) continue;
                int[] itemLocalPage=item.getRawPages();
                if (itemLocalPage.length == 1) {
                    if (itemLocalPage[0] == rawPages[0]) {
                        b = true;
                        currentRawPages=item.getRawPages();
                        currentLogicalPages=item.getLogicalPages();
                        currentViewPages=item.getViewPages();
                        pager.setCurrentItem(i,animate);
                        break;
                    }
                } else if (itemLocalPage.length == 2) {
                    if (itemLocalPage[0] == rawPages[0] || itemLocalPage[1] == rawPages[0]) {
                        b = true;
                        currentRawPages=item.getRawPages();
                        currentLogicalPages=item.getLogicalPages();
                        currentViewPages=item.getViewPages();
                        pager.setCurrentItem(i, animate);
                        break;
                    }
                }
            }
            return b;
        } else if (rawPages.length==2) {
            boolean b=false;
            for (int i = 0; i < pageItems.size(); i++) {
                PageItem item = pageItems.get(i);
                if (item.isCustom()) continue;
                int[] itemLocalPage=item.getRawPages();
                if (itemLocalPage.length==1) {
                    if (itemLocalPage[0] == rawPages[1]) {
                        b=true;
                        currentRawPages=item.getRawPages();
                        currentLogicalPages=item.getLogicalPages();
                        currentViewPages=item.getViewPages();
                        pager.setCurrentItem(i,animate);
                        break;
                    }
                } else if (itemLocalPage.length==2) {
                    if (itemLocalPage[0]==rawPages[1]||itemLocalPage[1]==rawPages[1]) {
                        b=true;
                        currentRawPages=item.getRawPages();
                        currentLogicalPages=item.getLogicalPages();
                        currentViewPages=item.getViewPages();
                        pager.setCurrentItem(i,animate);
                        break;
                    }
                }
            }
            return b;
        } else {
            if (rawPages[0]==-1000) { // -1000 marks the pages of custom items
                boolean b=false;
                for (int i = 0; i < pageItems.size(); i++) {
                    PageItem item = pageItems.get(i);
                    if (!item.isCustom()) continue;
                    if (Arrays.equals(rawPages,item.getRawPages())) {
                        b = true;
                        currentRawPages = item.getRawPages();
                        currentLogicalPages=item.getLogicalPages();
                        currentViewPages = item.getViewPages();
                        pager.setCurrentItem(i,animate);
                        break;
                    }
                }
                return b;
            }
        }
        return false;
    }

    /**
     * Half the heap limit, capped first at Integer.MAX_VALUE, and never less than 24,000,000 bytes
     * or 32 bytes per screen pixel. Example: a 512 MiB heap gives 268,435,456, and a 1080x2400
     * screen gives 82,944,000, so the result is 268,435,456. Also sets dense as a side effect.
     */
    protected int getMemoryBudget() {
        long i = Runtime.getRuntime().maxMemory();
        if (i > Integer.MAX_VALUE) i = Integer.MAX_VALUE;
        i >>= 1;
        Display d = getWindowManager().getDefaultDisplay();
        DisplayMetrics dm = new DisplayMetrics();
        d.getMetrics(dm);
        if (dm.density > 1.6f) dense = true;
        return Math.max(24 * 1000 * 1000, Math.max(dm.widthPixels * dm.heightPixels * 4 * 8, (int) i));
    }

    /**
     * Saves the bitmap for the page through a BitmapCacheTask; as an AsyncTask it must be started
     * from the UI thread.
     */
    public void cachePageBitmap(final PdfPage page,final Bitmap bitmap) {
        final BitmapCacheTask task=new BitmapCacheTask(bitmap,page);
        task.execute((Void) null);
    }

    /**
     * The smallest of a third of the memory budget, cacheSizeMb in bytes and 64 MiB; example:
     * cacheSizeMb 32 with the 268,435,456 budget gives min(89,478,485, 33,554,432, 67,108,864) =
     * 33,554,432.
     */
    protected int getBitmapCacheLimit() {
        int maxSize = PdfConfig.cacheSizeMb<<20;
        return Math.min(getMemoryBudget() / 3, Math.min(maxSize, 64 << 20));
    }

    /**
     * Takes logical page indexes. With cloud bookmarks each page becomes a bookmark and no
     * progress is shown; otherwise a page store is required, progress is shown, and the
     * PageExporter constructor queues the renders whose callbacks later hide it.
     */
    public void exportPages(int[] i) {
        if (FeatureFlags.cloudEnabled) {
            for (int j = 0; j < i.length; j++) {
                CloudBookmarks.getInstance().addBookmark(getCurrentMillis(),getTitleId(),getIssueName(),i[j]);
            }
            return;
        }
        if (pageStore==null) return;
        showProgress(R.string.exporting_pages);
        exportTask=new PageExporter(i,pageStore);
    }

    /**
     * The annotation argument does not affect the result; every caller shares one decoded
     * placeholder.
     */
    public Bitmap getPlaceholderBitmap(Annotation annotation) {
        if (placeholderBitmap==null) {
            placeholderBitmap= BitmapFactory.decodeResource(getResources(),R.drawable.annotation_placeholder);
        }
        return placeholderBitmap;
    }

    /**
     * Sets the content view as well as returning the pager, so a subclass overriding it has to set
     * its own layout.
     */
    protected ViewPager createViewPager() {
        setContentView(R.layout.activity_pdf_reader);
        return (ViewPager)findViewById(R.id.pdf_pager);
    }

    public Bitmap[] getPlaceholderBitmaps(Annotation annotation) {
        if (placeholderBitmaps==null) {
            placeholderBitmaps=new Bitmap[]{BitmapFactory.decodeResource(getResources(), R.drawable.annotation_icon_inactive),
            BitmapFactory.decodeResource(getResources(), R.drawable.annotation_icon_active)};
        }
        return placeholderBitmaps;
    }

    /**
     * Needs overlays enabled and current page indexes; update(true) moves the download progress
     * bar to the bottom view.
     */
    public void showOverlay() {
        if (overlayHelper==null || getPageItemsForPages()==null || !overlayEnabled) return;
        overlayHelper.showSelection(getPageItemsForPages());
        if (progressOverlay!=null) progressOverlay.update(true);
    }

    /**
     * These layout methods take a View parameter so they can be bound as click handlers from a
     * layout.
     */
    public void layoutCloseReader(View v) {
        closeReader();
    }

    public void layoutHideOverlay(View v) {
        hideOverlay();
    }

    public void layoutOverlayBack(View v){
        if (overlayHelper!=null) overlayHelper.toggleMenu();
    }

    public void layoutShowOverlay(View v) {
        showOverlay();
    }

    public AnnotationSet getAnnotations() {
        return annotations;
    }

    public PageThumbnailAdapter getOverlayHelper() {
        return overlayHelper;
    }

    /**
     * Only ever shows the overlay; hiding goes through hideOverlay or the back key.
     */
    public void toggleOverlay() {
        showOverlay();
    }

    public int getPageWidthLimit() {
        return minPageWidth;
    }

    /**
     * The position sent is the first current page index plus one; a failure leaves pageViewLogged
     * false, so a later call tries again.
     */
    protected void logPageView() {
        if (pageViewLogged) return;
        try {
            int pos=getPageItemsForPages()[0]+1;
            App.getInstance().getEventLogger().trackPageView(getCurrentMillis(),getTitleId(),pos,"pdf");
            pageViewLogged=true;
        } catch (Throwable t) {
        }
    }

    public PdfDocument getDocument() {
        return document;
    }

    /**
     * Indexes are positions in getPdfPages(). With cloud bookmarks each is removed by logical
     * page; otherwise every page id of each page is removed from the page store, and a missing
     * store returns before the hook and resync.
     */
    protected void removePages(int[] logicalPages) {
        if (FeatureFlags.cloudEnabled) {
            for (int i = 0; i < logicalPages.length; i++) {
                CloudBookmarks.getInstance().removeBookmark(getCurrentMillis(), logicalPages[i]);
            }
        } else {
            if (pageStore==null) return;
            for (int i = 0; i < logicalPages.length; i++) {
                PdfPage pages=getPdfPages()[logicalPages[i]];
                for (int j = 0; j < pages.getPageIds().length; j++) {
                    pageStore.remove(pages.getPageIds()[j]);
                }
            }
        }
        onPagesRemoved(logicalPages);
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (overlayHelper!=null) {
                    overlayHelper.syncSelection();
                }
            }
        });
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // The overlay gets the first chance at results and consumes the ones it reports as
        // handled.
        if (overlayHelper!=null && overlayHelper.onActivityResult(requestCode, resultCode, data)) return;
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onBackPressed() {
        // Back first closes the overlay menu, then lets the current page consume it, and only then
        // closes the reader.
        if (overlayEnabled && isOverlayVisible() && overlayHelper!=null) {
            if (overlayHelper!=null) overlayHelper.toggleMenu();
            return;
        }
        if (pagerAdapter!=null) {
            if (pagerAdapter.currentFragment!=null && pagerAdapter.currentFragment.handleBackPressed()) return;
        }
        closeReader();
    }

    @Override
    protected final void onCreate(Bundle b) {
        super.onCreate(b);
        instance=this;
        // A document left open for a different path is closed before anything else; one for the
        // same path is reused and reaches onDocumentOpened synchronously at the end of this
        // method.
        if (document!=null && (document.getPath()==null || !document.getPath().equals(getDocumentPath()))) closeReader();
        // Reset here because a recreated activity must not replay deferred state from an earlier
        // one.
        dataReady=false;
        pendingState=null;
        onBeforeCreate(b);
        minPageWidth =getResources().getDimensionPixelSize(R.dimen.min_page_width);
        thumbWidth=getResources().getDimensionPixelSize(R.dimen.thumb_width);
        maxPageHeight=getResources().getDimensionPixelSize(R.dimen.max_page_height);
        maxThumbWidth=getResources().getDimensionPixelSize(R.dimen.max_thumb_width);
        maxPageWidth=getResources().getDimensionPixelSize(R.dimen.max_page_width);
        thumbHeight=getResources().getDimensionPixelSize(R.dimen.thumb_height);
        minThumbSize=getResources().getInteger(R.integer.min_thumb_size);
        // If minThumbSize exceeds thumbWidth, maxPageHeight is scaled by the same ratio and both
        // widths are raised. With thumbWidth 100, maxPageHeight 400 and minThumbSize 150, this
        // gives 600, 150 and 300. Integer division truncates.
        if (minThumbSize>thumbWidth) {
            maxPageHeight = (maxPageHeight * minThumbSize) / thumbWidth;
            thumbWidth = minThumbSize;
            minPageWidth =minThumbSize<<1;
        }
        // Same scaling for the larger thumbnail box: thumbHeight grows by minThumbSize /
        // maxThumbWidth, and maxPageWidth becomes twice minThumbSize.
        if (minThumbSize>maxThumbWidth) {
            thumbHeight = (thumbHeight * minThumbSize) / maxThumbWidth;
            maxThumbWidth = minThumbSize;
            maxPageWidth =minThumbSize<<1;
        }
        // Resource switch checked by showOverlay and hideOverlay.
        overlayEnabled=getResources().getBoolean(R.bool.overlay_enabled);
        pager=createViewPager();
        pager.setSaveEnabled(false);
        if (pager==null) {
            finish();
            return;
        }

        portrait =isPortrait();
        progressOverlay=createProgressOverlay();
        // The progress bars only matter for secure downloads, whose page states drive setProgress.
        if (!isSecureDownload()) progressOverlay.hide();

        // Pan without the keyboard is the default; applySoftInputMode switches it per page when a
        // crossword page is shown.
        if (getWindow()!=null) getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN|WindowManager.LayoutParams.SOFT_INPUT_ADJUST_PAN);

        initViews(b);
        // Loading happens only when no document is shared; a failed start finishes the activity.
        if (document==null) {
            if (!startLoading()) {
                finish();
                return;
            }
        }
        if (document!=null) onDocumentOpened(true, b);
    }

    @Override
    protected void onDestroy() {
        // While an open task is still running nothing here but the gallery cleanup happens.
        // Otherwise, with no document and no pending interactive work, System.exit(0) ends the
        // whole process; with a document the interactive store is detached. All errors are
        // ignored.
        super.onDestroy();
        if (openTask==null) {
            instance=null;
            try {
                if (document == null) {
                    if (!InteractiveStore.getInstance().hasPendingWork()) {
                        System.exit(0);
                    }
                } else {
                    InteractiveStore.getInstance().attach(null, null);
                }
            } catch (Throwable t) {
            }
        }
        try {
            GalleryRect r=GalleryRect.getInstance();
            if (r!=null) r.clear();
        } catch (Throwable t) {}
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        if (!dataReady) {
            pendingState=savedInstanceState;
            return;
        }
        int[] key=savedInstanceState.getIntArray("logicalPageIdx");
        if (key!=null) goToLogicalPage(key,false);
        if(savedInstanceState.getBoolean("isOverlayShown",false)) showOverlay();
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Registers for bookmark updates, which uiEvent answers by resyncing the thumbnail
        // selection.
        EventTracker.addListener("evBookmarksUpdated", this);
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // The logical indexes feed onRestoreInstanceState, and viewPageIdx is read back by the
        // PageAdapter constructor.
        outState.putIntArray("logicalPageIdx",getLogicalPageIndexes());
        outState.putBoolean("isOverlayShown",isOverlayVisible());
        if (pagerAdapter!=null) {
            outState.putInt("viewPageIdx",pagerAdapter.currentIndex);
        }
    }

    @Override
    protected void onStart() {
        super.onStart();
        // Only secure downloads register for page state broadcasts and start updates; onStop
        // unregisters the receiver.
        if (isSecureDownload()) {
            ppdReceiver = PdfPPDService.register(this, getPpdId(), this);
            PdfPPDService.startUpdates(this,getPpdId(),getPpdGroup(),getPpdToken(),getPpdOptions(),true);
        }
        if (progressOverlay!=null) progressOverlay.update(isOverlayVisible());
    }

    @Override
    protected void onStop() {
        // Errors from super.onStop and from unregistering are both swallowed.
        try {
            super.onStop();
            if (ppdReceiver!=null) {
                unregisterReceiver(ppdReceiver);
                ppdReceiver = null;
            }
        } catch (Throwable t) {}
    }

    /**
     * With set true, insets support and API level 21 or higher, the window resizes for the
     * keyboard and the insets are kept in windowInsets. Any other case pans, and only set false
     * also hides the keyboard; so set true without insets support pans but leaves the keyboard as
     * it is.
     */
    public void applySoftInputMode(boolean set) {
        if (getWindow()==null) return;
        if (set && supportsInsets() && Build.VERSION.SDK_INT>=21) {
            getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN|WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE);
            ViewCompat.setOnApplyWindowInsetsListener(getWindow().getDecorView().getRootView(), new OnApplyWindowInsetsListener() {
                @Override
                public WindowInsetsCompat onApplyWindowInsets(View view, WindowInsetsCompat insets) {
                    windowInsets=insets;
                    return ViewCompat.onApplyWindowInsets(view,insets);
                }
            });
        } else {
            getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN|WindowManager.LayoutParams.SOFT_INPUT_ADJUST_PAN);
            if (!set) {
                try {
                    hideKeyboard(getWindow().getDecorView());
                } catch (Exception e) {}
            }
        }
    }

    public List<Annotation> getAnnotationsForPage(int page) {
        if (annotations==null) return null;
        return annotations.getForPage(page);
    }

    /**
     * Default false, so crossword pages keep the pan mode unless a subclass returns true.
     */
    public boolean supportsInsets() {
        return false;
    }

    public int getPageHeightLimit() {
        return maxPageHeight;
    }

    /**
     * Returns thumbWidth, which onCreate may have raised to minThumbSize.
     */
    public int getMinPageWidth() {
        return thumbWidth;
    }

    /**
     * Built once from the layout and shared by every annotation.
     */
    public LayoutTemplate getLoadingDialog(Annotation annotation) {
        if (loadingDialog==null) loadingDialog= LayoutTemplate.fromLayout(R.layout.annotation_loading).build();
        return loadingDialog;
    }

    public PageCache getRenderCache() {
        return renderCache;
    }

    public PageRenderer getRenderer() {
        return renderer;
    }

    @Override
    public boolean uiEvent(String event, Object data) {
        // Inactive readers return false; any other event returns true, and only the bookmark
        // update triggers a resync.
        if (!isReaderActive()) return false;
        if (event.equals("evBookmarksUpdated")) {
            if (overlayHelper!=null) overlayHelper.syncSelection();
        }
        return true;
    }

    public PageItem getPageItem(int idx) {
        // Null when the list does not exist yet or the index is past the end.
        if (pageItems!=null && idx<pageItems.size()) return pageItems.get(idx);
        return null;
    }

    /**
     * Needs pageItems, which exists only after onDocumentOpened.
     */
    public int getPageCount() {
        return pageItems.size();
    }

    protected boolean isPageCached(PdfPage page) {
        // With cloud bookmarks a page counts as cached when it is bookmarked by key; otherwise
        // only its first page id is looked up in the store.
        if (FeatureFlags.cloudEnabled) {
            return CloudBookmarks.getInstance().hasBookmark(getCurrentMillis(),page.getKey());
        }
        if (pageStore==null) return false;
        return pageStore.contains(page.getPageIds()[0]);
    }

    /**
     * True only when every listed page is cached; null, empty input or any error, such as an index
     * outside getPdfPages(), gives false.
     */
    protected boolean arePagesCached(int[] logicalPages) {
        try {
            if (logicalPages==null || logicalPages.length<1) return false;
            for (int i = 0; i < logicalPages.length; i++) {
                if (!isPageCached(getPdfPages()[logicalPages[i]])) return false;
            }
            return true;
        } catch (Throwable t) {
            return false;
        }
    }

    /**
     * Builds page fragments on demand from pageItems and tracks which one is primary, so the
     * activity's current page arrays follow the visible item.
     */
    protected class PageAdapter extends FragmentStatePagerAdapter {

        /**
         * Stays -1 until a primary item is set, unless the saved state held viewPageIdx.
         */
        int currentIndex=-1;
        PageFragment currentFragment;

        public PageAdapter(final Bundle b) {
            super(PdfReaderActivity.this.getSupportFragmentManager());
            if (b!=null) {
                if (b.containsKey("viewPageIdx")) currentIndex=b.getInt("viewPageIdx");
            }
        }

        @Override
        public void setPrimaryItem(final ViewGroup container, final int pos, final Object obj) {
            super.setPrimaryItem(container, pos, obj);
            // positionChanged is true only when the position changes. Repeated calls for the same
            // position refresh the current page arrays but skip the load, selection and notice
            // callbacks.
            boolean positionChanged=currentIndex!=pos;
            currentIndex=pos;
            PageFragment oldPrimary=currentFragment;
            currentFragment=(PageFragment)obj;
            // PDF fragments supply their pages from the displayed item, other fragments from their
            // page item; a null item leaves the previous arrays in place.
            if (obj instanceof PdfViewPageFragment) {
                final PdfViewPageFragment f=(PdfViewPageFragment)obj;
                if (f.getDisplayedItem()!=null) {
                    currentRawPages = f.getDisplayedItem().getRawPages();
                    currentLogicalPages = f.getDisplayedItem().getLogicalPages();
                    currentViewPages = f.getDisplayedItem().getViewPages();
                }
                if (positionChanged) {
                    onPageLoaded(f, pos, getPageItemsForPages(), getLogicalPageIndexes(), getViewPageIndexes());
                }
            } else {
                final PageFragment f = (PageFragment) obj;
                if (f.getPageItem() != null) {
                    currentRawPages = f.getPageItem().getRawPages();
                    currentLogicalPages = f.getPageItem().getLogicalPages();
                    currentViewPages = f.getPageItem().getViewPages();
                }
                if (positionChanged) notifyPageReady(f, pos);
            }
            // The old primary is deselected before the new one is selected, each told about the
            // other; reaching the last position may show the last-page notice.
            if (positionChanged) {
                if (oldPrimary!=null) oldPrimary.onDeselected(currentFragment);
                if (currentFragment!=null) currentFragment.onSelected(oldPrimary);
                if (pos>=getCount()-1) showNoticeIfNeeded(currentFragment);
            }
        }

        @Override
        public Fragment getItem(final int position) {
            PageItem item=pageItems.get(position);
            final Fragment r;
            if (item.isCustom()) {
                r=createCustomPage(position,item);
            } else {
                r =createPageFragment(position);
            }
            return r;
        }

        @Override
        public int getCount() {
            return getPageCount();
        }

        @Override
        public int getItemPosition(Object object) {
            if (object instanceof PageFragment) return ((PageFragment)object).getItemPosition(pageItems);
            else return POSITION_NONE;
        }

    }

    /**
     * Opens the document off the UI thread. The task keeps its own document field, so the shared
     * static is set only in onPostExecute on the UI thread, while annotations, the page store and
     * the render cache are written from the background thread.
     */
    public class OpenDocumentTask extends AsyncTask<File, Void, Boolean> {

        PdfDocument document=null;

        @Override
        protected Boolean doInBackground(File... params) {
            try {
                File f = params[0];
                document=openDocument(f);
                if (document==null) return false;
                if (hasAnnotationData()) {
                    // Annotation data sits next to the document file: the parent directory is
                    // prepared before the file's annotations are loaded.
                    AnnotationLoader.prepare(document.getFile().getParentFile());
                    annotations= AnnotationLoader.load(document.getFile());
                }
                // A local page store is only needed when cloud bookmarks are off; without a store
                // key an EmptyPageStore is used.
                if (!FeatureFlags.cloudEnabled) {
                    if (pageStore==null && getPageStoreKey()!=null) {
                        initSdk();
                        pageStore = PageStoreManager.getInstance().open(getPageStoreKey());
                    } else pageStore=new EmptyPageStore();
                }
                renderCache=createPageCache(document);
                return true;
            } catch (Throwable t) {
                return false;
            }
        }

        @Override
        protected void onPostExecute(Boolean result) {
            // A failed open resets every shared field so a later start reloads from scratch;
            // openTask is cleared after onDocumentOpened has run.
            if (result) {
                PdfReaderActivity.document=document;
            } else {
                pageStore=null;
                PdfReaderActivity.document=null;
                PdfReaderActivity.annotations=null;
            }
            onDocumentOpened(result,null);
            openTask=null;
        }

    }

    /**
     * Stores one page bitmap: the unscaled bitmap is sent as a cloud bookmark when cloud is
     * enabled, otherwise it is scaled to fit the thumbnail box and put into the page store.
     */
    public class BitmapCacheTask extends AsyncTask<Void, Void, Boolean> {

        PdfPage page;
        Bitmap bitmap;
        int pageIndex;

        public BitmapCacheTask(Bitmap bitmap,PdfPage page) {
            this.bitmap=bitmap;
            // The store entry is keyed by the page's first page id.
            this.pageIndex=page.getPageIds()[0];
            this.page=page;
        }

        @Override
        protected Boolean doInBackground(Void... params) {
            if (FeatureFlags.cloudEnabled) {
                BookmarkRequest req=CloudBookmarks.getRequestFactory().createRequest(bitmap, getCurrentMillis(),getTitleId(),getIssueName(),page.getKey());
                return CloudBookmarks.getInstance().submit(req);
            }
            if (pageStore==null) return false;
            try {
                // Pages taller than wide, or square, fit maxThumbWidth by thumbHeight; wider pages
                // fit maxPageWidth by thumbHeight. Bitmaps already inside the box are stored as
                // they are, never enlarged.
                int w=maxThumbWidth,h = thumbHeight;
                int bmW=bitmap.getWidth(),bmH=bitmap.getHeight();
                if (bmW>bmH) {
                    w=maxPageWidth;
                }
                final Bitmap scaledBitmap;
                if (bmW <= w && bmH <= h) {
                    scaledBitmap=bitmap;
                } else {
                    // Compares aspect ratios to choose the limiting side. Example: 2000x1000 into
                    // 600x400 gives sr 2.0 against tr 1.5, so the width is fitted and the result
                    // is 600x300; 1200x1600 into 300x400 has equal ratios and becomes 300x400.
                    float sr = bmW / (float) bmH, tr = w / (float) h;
                    if (sr >= tr) {
                        scaledBitmap = Bitmap.createScaledBitmap(bitmap, w, (bmH * w) / bmW, true);
                    } else {
                        scaledBitmap = Bitmap.createScaledBitmap(bitmap, (bmW * h) / bmH, h, true);
                    }
                }

                // A null result from the store means nothing was saved and the task reports false.
                StoredPage file = pageStore.put(scaledBitmap, pageIndex);
                if (file!=null) onPageCached(file);
                return file!=null;
            } catch (Throwable t) {
                return false;
            }
        }

        @Override
        protected void onPostExecute(Boolean input) {
            hideProgress();
            showMessageDialog(0,R.string.page_saved,R.string.ok,null);
        }

        @Override
        protected void onPreExecute() {
            showProgress(R.string.saving_page);
        }

    }

    /**
     * Re-renders each selected page that already has a stored file into that same file as a PNG at
     * full quality, sized like BitmapCacheTask's box. Written files are ticked off in
     * pendingFiles, and the export finishes when that list is empty.
     */
    public class PageExporter implements FileWriteCallback {

        List<File> pendingFiles=new ArrayList<File>();
        String currentName="";
        int[] pages;

        public PageExporter(int[] pages,PageStore store) {

            this.pages = pages;

            for (int j = 0; j < pages.length; j++) {

                PdfPage page=getPdfPages()[pages[j]];
                int pdfId=page.getPageIds()[0];
                StoredPage file=pageStore.find(null,pdfId);
                if (file!=null && file.getFile()!=null) {
                    File f=file.getFile();
                    pendingFiles.add(f);
                    // Landscape pages render up to maxPageWidth wide and other pages up to
                    // maxThumbWidth, both at thumbHeight high; the first argument is the page's
                    // index in getPdfPages().
                    getRenderer().renderToFile(this.pages[j],(page.isLandscape())?maxPageWidth:maxThumbWidth,thumbHeight,f,Bitmap.CompressFormat.PNG,100,this);
                    onPageCached(file);
                }
            }
        }

        @Override
        public synchronized void onFileWritten(File input,int w,int h) {
            if (input==null) {
                onFailed();
                pendingFiles=null;
                pages=null;
            } else {
                for (Iterator<File> it = pendingFiles.iterator(); it.hasNext(); ) {
                    File next = it.next();
                    if (input.equals(next)) it.remove();
                }
                if (pendingFiles.isEmpty()) {
                    onFinished();
                }
            }
        }

        /**
         * Ends the export the same way onFinished does: clears exportTask, hides progress and
         * resyncs the thumbnail selection on the UI thread.
         */
        public void onFailed() {
            exportTask=null;
            hideProgress();
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    if (overlayHelper!=null) {
                        overlayHelper.syncSelection();
                    }
                }
            });
        }


        protected void onFinished() {
            exportTask=null;
            hideProgress();
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    if (overlayHelper!=null) {
                        overlayHelper.syncSelection();
                    }
                }
            });
        }

    }

    /**
     * Download progress shown in two places, top and bottom. At most one is visible: the bottom
     * one while the tool overlay is showing, the top one otherwise, and neither when no download
     * is in progress.
     */
    public class ProgressOverlay {

        protected View topView,bottomView;
        protected TextView topLabel,bottomLabel;
        protected ProgressBar topProgress,bottomProgress;
        protected boolean inProgress=false;

        /**
         * Either view may be missing from the layout; every later use checks it for null.
         */
        public ProgressOverlay(int topViewId,int bottomViewId) {
            topView=findViewById(topViewId);
            if (topView!=null) {
                topProgress=(ProgressBar)topView.findViewById(R.id.progress_bar);
                topLabel=(TextView)topView.findViewById(R.id.progress_text);
            }
            bottomView=findViewById(bottomViewId);
            if (bottomView!=null) {
                bottomProgress=(ProgressBar)bottomView.findViewById(R.id.progress_bar);
                bottomLabel=(TextView)bottomView.findViewById(R.id.progress_text);
            }
        }

        public void hide() {
            inProgress=false;
            if (topView!=null) topView.setVisibility(View.GONE);
            if (bottomView!=null) bottomView.setVisibility(View.GONE);
        }

        /**
         * Chooses visibility from inProgress and whether the tool overlay is shown, in that order.
         */
        public void update(boolean toolsVisible) {
            if (!inProgress) {
                if (topView!=null) topView.setVisibility(View.GONE);
                if (bottomView!=null) bottomView.setVisibility(View.GONE);
            } else if (toolsVisible) {
                if (topView!=null) topView.setVisibility(View.GONE);
                if (bottomView!=null) bottomView.setVisibility(View.VISIBLE);
            } else {
                if (topView!=null) topView.setVisibility(View.VISIBLE);
                if (bottomView!=null) bottomView.setVisibility(View.GONE);
            }
        }

        public void setProgress(int total, int current) {
            // Progress counts as running only while current is below total: 4 of 5 stays visible
            // with the label "4 / 5", while 5 of 5, or any current with total 0, hides both views.
            inProgress=(current>=total)?false:true;
            if (topProgress!=null) {
                topProgress.setMax(total);
                topProgress.setProgress(current);
            }
            if (bottomProgress!=null) {
                bottomProgress.setMax(total);
                bottomProgress.setProgress(current);
            }
            String label=current+" / "+total;
            if (topLabel!=null) topLabel.setText(label);
            if (bottomLabel!=null) bottomLabel.setText(label);
            update(isOverlayVisible());
        }

    }

}
