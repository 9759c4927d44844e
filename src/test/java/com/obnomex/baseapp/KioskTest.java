/*
 * Drives the kiosk screen end to end under Robolectric with native graphics mode. Setup starts the
 * stub server, launches MainActivity and waits until the current fragment is a KioskFragment whose
 * IssueModel is loaded and has a selected issue. Tests click kiosk views and then wait on the
 * app's DownloadState objects, on fragments and on recorded intents. The DownloadState that
 * App.getDownloadAdd returns for an issue is shared: tests set or poll its status, and the kiosk's
 * download views follow it. The helpers choose a region through the region popup and select a free
 * issue by posting the calendar's event, each waiting until the kiosk shows the result.
 */
package com.obnomex.baseapp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.obnomex.baseapp.subscription.IssueModel;
import com.obnomex.events.EventTracker;
import com.obnomex.p4p.App;
import com.obnomex.p4p.annotation.AnnotationSet.Annotation;
import com.obnomex.p4p.annotation.AnnotationSet.ArticleAnnotation;
import com.obnomex.p4p.model.DocumentGroup;
import com.obnomex.p4p.model.Issue;
import com.obnomex.pdf.PdfReaderActivity;
import com.obnomex.pdf.PdfReaderBaseActivity;
import com.obnomex.pdf.engine.DirectoryDocument;
import com.obnomex.stub.StubServer;
import com.obnomex.util.download.state.DownloadProgress;
import com.obnomex.util.download.state.DownloadState;

import de.sz.obnomex.R;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;

/** The kiosk's jobs, run through the whole app against the server stub. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class KioskTest {

    private MainActivity activity;
    /**
     * Taken from the activity once setup's wait succeeds; every test works on this fragment.
     */
    private KioskFragment kiosk;

    @Before
    public void startApp() throws Exception {
        StubServer.start();
        activity = AppRunner.launch();
        // Fragment, loaded model and selection all arrive asynchronously, so all three are checked
        // together, for at most 30 s.
        assertTrue("kiosk shows an issue", AppRunner.waitFor(() -> {
            Object f = activity.getCurrentFragment();
            return f instanceof KioskFragment && ((KioskFragment) f).issueModel != null
                    && ((KioskFragment) f).issueModel.isLoaded() && ((KioskFragment) f).selectedDocSet != null;
        }, 30000));
        kiosk = (KioskFragment) activity.getCurrentFragment();
    }

    @After
    public void stopServer() {
        StubServer.stop();
    }

    @Test
    public void kioskShowsNewestIssueWithDateRegionCoverAndSupplements() throws Exception {
        IssueModel model = kiosk.issueModel;
        Issue shown = kiosk.getSelectedDocSet().getItem();
        // The newest issue is shown: no issue of the model has a date after the shown one, and
        // equal dates pass.
        for (Issue other : model.getIssues()) {
            assertFalse(other.getDate().after(shown.getDate()));
        }
        // Contains rather than equals, so the label may carry text around the formatted date or
        // region title.
        assertTrue(kiosk.dateView.getText().toString().contains(kiosk.formatDate(shown.getDate())));
        assertTrue(kiosk.regionView.getText().toString().contains(BaseApp.getInstance().getGroupTitle(shown.getGroup())));
        assertTrue("cover loaded", AppRunner.waitFor(() -> kiosk.coverImage.getDrawable() != null, 10000));
        assertTrue(model.getSupplements().size() > 0);
        assertEquals(View.VISIBLE, kiosk.magazinesGrid.getVisibility());
        // The magazine grid shows exactly one entry per supplement of the model.
        assertEquals(model.getSupplements().size(), kiosk.magazinesGrid.getAdapter().getItemCount());
    }

    @Test
    public void choosingDateAndRegionChangesTheIssue() throws Exception {
        // The stub's regions: Düsseldorf (shown first, its newest issue free) and Essen (for
        // subscribers). Changed today, the region stays locked (greyed) on a subscription issue.
        DocumentGroup essen = chooseRegion(1);
        // Identity with the chosen group is already awaited in chooseRegion; here the label must
        // also show that group's title.
        assertTrue(kiosk.regionView.getText().toString().contains(BaseApp.getInstance().getGroupTitle(essen)));
        assertTrue(kiosk.regionView.isActivated());
        chooseRegion(0);
        assertFalse(kiosk.regionView.isActivated());

        Issue first = kiosk.getSelectedDocSet().getItem();
        // The calendar popup lists days in the model's order, so its second row selects
        // issues.get(1); the wait compares by identity until the selection changes.
        kiosk.dateView.performClick();
        AppRunner.waitFor(() -> activity.getCalendarFragment().isAdded(), 2000);
        LinearLayout days = activity.getCalendarFragment().getView().findViewById(R.id.popupListItems);
        days.getChildAt(1).performClick();
        AppRunner.waitFor(() -> kiosk.getSelectedDocSet().getItem() != first, 2000);
        Issue second = kiosk.getSelectedDocSet().getItem();
        assertEquals(kiosk.issueModel.getIssues().get(1), second);
        assertTrue(kiosk.dateView.getText().toString().contains(kiosk.formatDate(second.getDate())));

        // The subscription issue has its bundle's access state; a download that has started
        // without a progress yet shows an empty bar.
        App.getInstance().getDownloadAdd(second).setStatus(1, null);
        // Idling the main looper runs the kiosk's posted update before the bar is read.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(0, kiosk.downloadProgress.getProgress());

        // A region without issues leaves the kiosk without a selected issue.
        IssueModel empty = new IssueModel() {
            @Override
            public ModelState loadModel() {
                mainGroups = new ArrayList<>();
                return ModelState.LOADED;
            }
        };
        empty.startLoading();
        AppRunner.waitFor(empty::isLoaded, 2000);
        kiosk.applyIssueModel(empty);
        assertNull(kiosk.getSelectedDocSet());
    }

    @Test
    public void tappingASupplementDownloadsThenOpensIt() throws Exception {
        assertEquals(View.VISIBLE, kiosk.beilagenGrid.getVisibility());
        // The first of the selected issue's items, as the first cell of the supplement grid is
        // expected to show it.
        Issue supplement = kiosk.getSelectedDocSet().getAllItems().get(0);
        assertTrue(AppRunner.waitFor(() -> kiosk.beilagenGrid.getChildCount() > 0, 2000));
        View item = kiosk.beilagenGrid.getChildAt(0);
        item.performClick();
        // The first click starts the download and the second, after status 3, opens the reader.
        assertTrue("downloaded", AppRunner.waitFor(() -> App.getInstance().getDownloadAdd(supplement).getStatus() == 3, 30000));
        item.performClick();
        // The reader is started for a result, so the intent is taken from the for-result record;
        // -1 is the default when the issue-id extra is missing.
        Intent reader = shadowOf(activity).getNextStartedActivityForResult().intent;
        assertEquals(PdfActivity.class.getName(), reader.getComponent().getClassName());
        assertEquals(supplement.getId(), reader.getIntExtra(PdfReaderBaseActivity.EXTRA_ISSUE_ID, -1));
    }

    @Test
    public void tappingAFreeCoverDownloadsWithProgressThenOpensTheReader() throws Exception {
        Issue free = selectFreeIssue();
        // The stub's files arrive within one turn of the looper, so the bar is shown for a
        // download in progress as the downloader reports it, before the real one starts.
        DownloadState download = App.getInstance().getDownloadAdd(free);
        // Progress 400 out of 1000 must appear as 400 on the bar, with the frame and layer
        // visible.
        download.setStatus(2, new DownloadProgress(1000, 400));
        AppRunner.waitFor(() -> kiosk.downloadProgressFrame.getVisibility() == View.VISIBLE, 2000);
        assertEquals(View.VISIBLE, kiosk.downloadLayer.getVisibility());
        assertEquals(400, kiosk.downloadProgress.getProgress());
        // Status 0 is restored before the cover is tapped; the archive test expects the same
        // status after a delete.
        download.setStatus(0, null);

        kiosk.coverImage.performClick();
        assertTrue("downloaded", AppRunner.waitFor(() -> download.getStatus() == 3, 30000));
        // Once the download completes, the layer over the cover turns INVISIBLE.
        assertTrue(AppRunner.waitFor(() -> kiosk.downloadLayer.getVisibility() == View.INVISIBLE, 2000));

        kiosk.coverImage.performClick();
        Intent reader = shadowOf(activity).getNextStartedActivityForResult().intent;
        assertEquals(PdfActivity.class.getName(), reader.getComponent().getClassName());
        assertEquals(free.getId(), reader.getIntExtra(PdfReaderBaseActivity.EXTRA_ISSUE_ID, -1));
        assertTrue(new File(reader.getStringExtra(PdfReaderBaseActivity.EXTRA_FILE_PATH)).isFile());
        // The cover URL's value is not checked, only that the extra is present; the group name
        // must equal the issue's group title.
        assertNotNull(reader.getStringExtra("extra_pdf_cover_url"));
        assertEquals(free.getGroup().getTitle(), reader.getStringExtra("extra_pdf_group_name"));

        // The download brought the issue's links, articles, pictures and HTML5 pages: a tap on an
        // article area opens the article view with the articles of its page.
        for (String name : new String[]{"radweg.jpg", "html5/umfrage/index.html"})
            assertTrue(name, new File(download.getFolder(), name).isFile());
        PdfActivity pdf = Robolectric.buildActivity(PdfActivity.class, reader).setup().get();
        // Annotations load asynchronously after setup; the test handles the first article
        // annotation of page 0.
        assertTrue(AppRunner.waitFor(() -> pdf.getAnnotationsForPage(0) != null, 30000));
        for (Annotation a : pdf.getAnnotationsForPage(0)) {
            if (a instanceof ArticleAnnotation) {
                assertTrue(pdf.handleAnnotation(Collections.singletonList(a)));
                break;
            }
        }
        Intent article = shadowOf(pdf).getNextStartedActivity();
        PdfArticleActivity articles = Robolectric.buildActivity(PdfArticleActivity.class, article).setup().get();
        // The article view must hold both articles of that page.
        assertTrue(AppRunner.waitFor(() -> articles.getArticles() != null && articles.getArticles().size() == 2, 10000));
        // Closes the reader so its document is released before the next test.
        pdf.closeReader();
    }

    @Test
    public void aMagazineServedPageByPageOpensAtOnceAndItsPagesArriveWhileRead() throws Exception {
        AppRunner.waitFor(() -> kiosk.magazinesGrid.getChildCount() > 0, 10000);
        // The kiosk opens the magazine grid's first cell, which the test takes to be the first
        // supplement.
        DownloadState download = App.getInstance().getDownloadAdd(kiosk.issueModel.getSupplements().get(0));
        View magazine = kiosk.magazinesGrid.getChildAt(0);
        magazine.performClick();
        // For a page-by-page magazine the finished download holds only the index; page1.pdf is
        // still absent.
        assertTrue("index downloaded", AppRunner.waitFor(() -> download.getStatus() == 3, 30000));
        assertFalse(new File(download.getFolder(), "page1.pdf").exists());

        magazine.performClick();
        Intent intent = shadowOf(activity).getNextStartedActivityForResult().intent;
        PdfActivity reader = Robolectric.buildActivity(PdfActivity.class, intent).setup().get();
        TextView progress = reader.findViewById(R.id.progress_top).findViewById(R.id.progress_text);
        // The reader is open while pages are still arriving; the progress text reaches "5 / 5"
        // once all have come, and the last page's file then exists.
        assertTrue(AppRunner.waitFor(() -> "5 / 5".equals(progress.getText().toString()), 30000));
        assertTrue(new File(download.getFolder(), "page5.pdf").isFile());
        // Such a magazine is read as a DirectoryDocument rather than as a single PDF file.
        assertTrue(PdfReaderActivity.getCurrentDocument() instanceof DirectoryDocument);
        reader.closeReader();
    }

    @Test
    public void archiveListsTheDownloadedIssueAndDeletesIt() throws Exception {
        Issue free = selectFreeIssue();
        kiosk.coverImage.performClick();
        assertTrue(AppRunner.waitFor(() -> App.getInstance().getDownloadAdd(free).getStatus() == 3, 30000));
        // The file is kept so the test can check that the delete removed it from disk.
        File file = App.getInstance().getDownloadAdd(free).getFile();

        activity.showArchivFragment();
        AppRunner.waitFor(() -> activity.getCurrentFragment() instanceof ArchivFragment, 2000);
        ArchivFragment archiv = (ArchivFragment) activity.getCurrentFragment();
        androidx.recyclerview.widget.RecyclerView list = archiv.getView().findViewById(R.id.archivList);
        // Exactly one downloaded issue must be listed, and the delete button must be shown.
        assertEquals(1, list.getAdapter().getItemCount());
        assertEquals(View.VISIBLE, activity.deleteBtn.getVisibility());

        // The delete button switches the list into delete mode; the following tap on the row
        // deletes that issue.
        activity.deleteBtn.performClick();
        AppRunner.waitFor(() -> false, 200);
        list.getChildAt(0).performClick();
        AppRunner.waitFor(() -> false, 200);
        assertEquals(0, list.getAdapter().getItemCount());
        // After a delete, the download status is 0 again and the file is gone.
        assertEquals(0, App.getInstance().getDownloadAdd(free).getStatus());
        assertFalse(file.exists());
    }

    @Test
    public void aTapOnTheReloadWordLoadsTheAppStateAgain() throws Exception {
        activity.popFullscreenFragment(); // the welcome overlay of the first start
        // Runs the pop at once, so the overlay is gone before the word is touched.
        activity.getSupportFragmentManager().executePendingTransactions();
        Object before = App.getInstance().getState();
        ViewGroup bar = (ViewGroup) kiosk.reloadButton.getParent();
        // The reload word is the view right after the reload button in the same parent, found by
        // its index plus one.
        TextView word = (TextView) bar.getChildAt(bar.indexOfChild(kiosk.reloadButton) + 1);
        assertEquals(activity.getString(R.string.kioskReload), word.getText().toString());
        AppRunner.touch(word);
        // The reload spinner shows at once; the button coming back marks the end of the reload,
        // after which the app must hold a new state object.
        assertEquals(View.VISIBLE, kiosk.reloadProgress.getVisibility());
        assertTrue(AppRunner.waitFor(() -> kiosk.reloadButton.getVisibility() == View.VISIBLE, 30000));
        assertNotSame(before, App.getInstance().getState());

        // The app was ready again with no splash to hide; a splash shown later (as a resume
        // after enableSplashFlag shows it) hides once the app is ready.
        activity.showSplash();
        // A second reload, started while the splash is shown, must hide it.
        kiosk.reloadButton.performClick();
        assertTrue(AppRunner.waitFor(() -> activity.splashView.getVisibility() != View.VISIBLE, 30000));
    }

    @Test
    public void webButtonOpensTheHomePage() throws Exception {
        activity.webBtn.performClick();
        Intent web = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, web.getAction());
        // The web button opens the homeUrl of the loaded config through ACTION_VIEW.
        assertEquals(App.getInstance().getState().getConfig().getProperty("homeUrl"), web.getDataString());
    }

    /** Picks the region at that place of the region choice; returns it once the kiosk shows it. */
    private DocumentGroup chooseRegion(int index) throws InterruptedException {
        kiosk.regionView.performClick();
        AppRunner.waitFor(() -> activity.getRegionalsFragment().isAdded(), 2000);
        LinearLayout regions = activity.getRegionalsFragment().getView().findViewById(R.id.popupListItems);
        // Assumes the popup's rows come in the order of getPrimaryGroups, so one index picks both
        // the row and the expected group.
        DocumentGroup chosen = BaseApp.getInstance().getPrimaryGroups().get(index);
        regions.getChildAt(index).performClick();
        // Compares by identity, so the kiosk must show the same DocumentGroup object.
        assertTrue(AppRunner.waitFor(() -> kiosk.getSelectedDocSet().getItem().getGroup() == chosen, 10000));
        return chosen;
    }

    /** Shows the newest free issue of the region, as picking its day in the calendar does. */
    private Issue selectFreeIssue() throws InterruptedException {
        IssueModel model = kiosk.issueModel;
        for (int i = 0; i < model.getIssues().size(); i++) {
            if (model.getIssues().get(i).isFree()) {
                // One index is used for getIssues and getMainGroups, so the two lists must line
                // up; posting the event stands in for the calendar tap.
                EventTracker.postEvent("eventCalendarDocSetSelected", model.getMainGroups().get(i));
                final int idx = i;
                // mainDocIdx reaching the index signals that the kiosk has applied the selection;
                // the wait runs for at most 2 s.
                AppRunner.waitFor(() -> kiosk.mainDocIdx == idx, 2000);
                return model.getIssues().get(i);
            }
        }
        throw new AssertionError("the stub's catalog has no free issue in the region");
    }
}
