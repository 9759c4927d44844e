/*
 * Launches the main activity against the stub server before each test and drives the search screen
 * through its views: a query typed into the main screen, filter popups, taps on hits, the topic
 * monitor tab and the bookmarks list. The helpers find child fragments and filter popups by id or
 * tag and return null until their views exist, so AppRunner.waitFor can poll them. A filter change
 * is detected when the fragment's resultSet is replaced by a new loader that has finished loading.
 */
package com.obnomex.p4p.search;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.DialogInterface;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.RadioButton;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.recyclerview.widget.RecyclerView;

import com.obnomex.baseapp.AppRunner;
import com.obnomex.baseapp.BookmarksFragment;
import com.obnomex.baseapp.MainActivity;
import com.obnomex.baseapp.SearchFragment;
import com.obnomex.baseapp.AppSettings;
import com.obnomex.p4p.App;
import com.obnomex.p4p.ServerApi;
import com.obnomex.p4p.UserContext;
import com.obnomex.p4p.cloud.CloudBookmarks;
import com.obnomex.p4p.cloud.CloudSync;
import com.obnomex.p4p.model.Issue;
import com.obnomex.stub.StubServer;

import de.sz.obnomex.R;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import java.util.Date;
import java.util.List;

/** Search, topic monitor and bookmarks, opened from the main screen against the server stub. */
@RunWith(RobolectricTestRunner.class)
public class SearchTest {

	private MainActivity activity;

	@Before
	public void startApp() throws Exception {
		StubServer.start();
		// Both fields are static, so a filter left by an earlier test would survive into this one;
		// clearing them before launch starts every test unfiltered.
		TMGSSearchFragment.cachedFilter = null;
		TMGSBookmarksFragment.pendingFilter = null;
		activity = AppRunner.launch();
		// searches are the app id's: the device has registered one
		assertTrue(AppRunner.waitFor(() -> App.getInstance().getState() != null
				&& App.getInstance().getState().getCatalog() != null && UserContext.getCurrent().getAppId() != null, 30000));
	}

	@After
	public void stopServer() {
		StubServer.stop();
	}

	private static <T extends Fragment> T child(Fragment host, int id) {
		// Returns null while the host is not added, so polling lambdas keep waiting instead of
		// failing; the cast is unchecked, so a fragment of another type only fails at the caller's
		// assignment.
		return host.isAdded() ? (T) host.getChildFragmentManager().findFragmentById(id) : null;
	}

	/** Types the text into the main screen's search and waits for the search screen's answer. */
	private TMGSSearchFragment search(String text) throws Exception {
		// Never attached to a layout; it only carries the text to showSearchFragment.
		EditText edit = new EditText(activity);
		edit.setText(text);
		activity.showSearchFragment(edit);
		assertTrue(AppRunner.waitFor(() -> activity.getSearchFragment().isAdded(), 3000));
		SearchFragment host = activity.getSearchFragment();
		assertTrue(AppRunner.waitFor(() -> {
			TMGSSearchFragment s = child(host, R.id.search_host_container);
			// A null resultSet means no search was started, as for a blank query, and counts as
			// settled; otherwise the wait lasts until the loader has its answer.
			return s != null && s.getView() != null && (s.resultSet == null || s.resultSet.isLoaded());
		}, 10000));
		return child(host, R.id.search_host_container);
	}

	private static RecyclerView.ViewHolder holderAt(RecyclerView list, int position) throws Exception {
		// Scrolling makes the row bound; the result of the wait is ignored, so a row that never
		// binds returns null and the caller fails on it.
		list.scrollToPosition(position);
		AppRunner.waitFor(() -> list.findViewHolderForAdapterPosition(position) != null, 3000);
		return list.findViewHolderForAdapterPosition(position);
	}

	@Test
	public void queryShowsHitsGroupedByDateWithLoadMore() throws Exception {
		TMGSSearchFragment s = search("der");
		List<ListItem> items = s.resultSet.getResult().getItems();
		// The first page holds 10 of the 16 hits the query matches.
		assertEquals(10, s.resultSet.getResult().getMatchedItems().size());
		assertEquals(16, s.resultSet.getTotalCount());
		Date day = null;
		for (ListItem item : items) {
			if (item.getItemType() == ListItem.ItemType.DATE_SEPARATOR) {
				// before is strict, so two separators may not share a day.
				assertTrue("newest day first", day == null || item.getDate().before(day));
				day = item.getDate();
			} else if (item.getItemType() == ListItem.ItemType.ARTICLE) {
				assertEquals("under its day", day, item.getDate());
				// Every hit has its match wrapped in <b> somewhere in the title, subtitle or body.
				assertTrue(item.getTitle() + item.getSubtitle() + item.getBody(),
						(item.getTitle() + item.getSubtitle() + item.getBody()).contains("<b>"));
			}
		}
		assertEquals(ListItem.ItemType.DATE_SEPARATOR, items.get(0).getItemType());
		// A load-more row closes the list while pages remain.
		assertEquals(ListItem.ItemType.SPEC_LAYOUT_LOAD_MORE, items.get(items.size() - 1).getItemType());
		assertEquals(View.VISIBLE, s.resultList.getVisibility());

		// showing the load-more row asks for the next page
		holderAt(s.resultList, items.size() - 1);
		// Binding that row is what requests the second page; the wait ends when all 16 hits are
		// in.
		assertTrue(AppRunner.waitFor(() -> s.resultSet.getResult().getMatchedItems().size() == 16, 10000));
		List<ListItem> all = s.resultSet.getResult().getItems();
		assertEquals(ListItem.ItemType.ARTICLE, all.get(all.size() - 1).getItemType());
		// A HashSet of size 16 means the appended page repeats no hit of the first, as far as
		// ListItem equality tells.
		assertEquals(16, new java.util.HashSet<ListItem>(s.resultSet.getResult().getMatchedItems()).size());
		assertFalse("stays where it was", s.resultSet.getResult().isFirstPage());

		// an adapter made with its own row layouts uses them; attached again, it keeps one header overlay
		TMGSResultAdapter custom = new TMGSResultAdapter(R.layout.search_result_cell_bookmark, R.layout.search_result_compact_cell_bookmark, s);
		custom.setResultSet(s.resultSet);
		// Item 1 is an article, since item 0 is a date separator, and its view type is the row
		// layout given to the constructor.
		assertEquals(R.layout.search_result_cell_bookmark, custom.getItemViewType(1));
		s.resultList.setAdapter(s.resultAdapter);
		assertEquals(1, s.resultList.getItemDecorationCount());
	}

	@Test
	public void filtersNarrowHits() throws Exception {
		Issue pdf1001 = App.getInstance().getState().getCatalog().getIssue(1001);
		Issue html2001 = App.getInstance().getState().getCatalog().getIssue(2001);
		// The issues are downloaded first, because the downloaded-only filter below needs them.
		App.getInstance().downloadIssue(pdf1001);
		App.getInstance().downloadIssue(html2001);
		assertTrue(AppRunner.waitFor(() -> App.getInstance().getDownloadAdd(pdf1001).getStatus() == 3
				&& App.getInstance().getDownloadAdd(html2001).getStatus() == 3, 30000));
		TMGSSearchFragment s = search("der");
		assertEquals(16, s.resultSet.getTotalCount());

		// options: downloaded issues only, then all issues but PDF ones only
		options(s, R.id.filterDownloaded);
		// 7 of the 16 hits lie in the two downloaded issues.
		assertEquals(7, s.resultSet.getTotalCount());
		for (ListItem hit : s.resultSet.getResult().getMatchedItems()) {
			assertTrue(hit.getSection().getDocumentId() == 1001 || hit.getSection().getDocumentId() == 2001);
		}
		// Checking filterAllIssues lifts the downloaded-only option; filterPdf then keeps the 12
		// hits whose issues are not HTML.
		options(s, R.id.filterAllIssues, R.id.filterPdf);
		assertEquals(12, s.resultSet.getTotalCount());
		for (ListItem hit : s.resultSet.getResult().getMatchedItems()) {
			assertFalse(hit.getSection().findDocument().isHtml());
		}

		// dates: today only
		s.filterView.datesButton.performClick();
		assertTrue(AppRunner.waitFor(() -> popup(s, "TMGSFilterDatesFragment") != null, 3000));
		TMGSBaseFilterFragment dates = popup(s, "TMGSFilterDatesFragment");
		// Captured before the click, because a date row applies at once, unlike the region popup
		// below, which applies on dismiss; the row at index 1 is the one the checks treat as
		// today.
		SearchLoader pdfOnly = s.resultSet;
		((ViewGroup) dates.getView().findViewById(R.id.filterList)).getChildAt(1).performClick();
		assertTrue(AppRunner.waitFor(() -> s.resultSet != pdfOnly && s.resultSet.isLoaded(), 10000));
		List<ListItem> today = s.resultSet.getResult().getMatchedItems();
		assertEquals(8, today.size());
		for (ListItem hit : today) {
			assertFalse(hit.getSection().findDocument().getDate().before(com.obnomex.util.DateUtil.startOfDay(new Date())));
		}

		// region: group 1 ("Die Post (PDF)") only, in its own popup that names every region
		s.filterView.pdfButton.performClick();
		assertTrue(AppRunner.waitFor(() -> popup(s, "TMGSFilterPdfGroupsFragment") != null, 3000));
		TMGSBaseFilterFragment regions = popup(s, "TMGSFilterPdfGroupsFragment");
		ViewGroup boxes = regions.getView().findViewById(R.id.filterList);
		List<String> names = new java.util.ArrayList<String>();
		for (int i = 0; i < boxes.getChildCount(); i++) {
			names.add(((CheckBox) boxes.getChildAt(i)).getText().toString());
		}
		assertEquals(java.util.Arrays.asList("Die Post (PDF)", "Die Post Regional", "Die Post am Sonntag",
				"D\u00fcsseldorf", "D\u00fcsseldorf Regional", "Essen", "Essen Regional", "Post Magazin"), names);
		((CheckBox) boxes.getChildAt(0)).performClick();
		// Captured after the tick and before dismiss, so the wait sees the search that dismiss
		// starts.
		SearchLoader todayOnly = s.resultSet;
		regions.dismiss();
		assertTrue(AppRunner.waitFor(() -> s.resultSet != todayOnly && s.resultSet.isLoaded(), 10000));
		List<ListItem> region = s.resultSet.getResult().getMatchedItems();
		assertEquals(4, region.size());
		for (ListItem hit : region) {
			assertEquals(1, hit.getSection().findDocument().getGroupId());
		}
	}

	/** Checks the radio buttons in the options popup, closes it and waits for the new hits. */
	private static void options(TMGSSearchFragment s, int... buttons) throws Exception {
		s.filterView.optionsButton.performClick();
		assertTrue(AppRunner.waitFor(() -> popup(s, "TMGSFilterOptionsFragment") != null, 3000));
		TMGSBaseFilterFragment options = popup(s, "TMGSFilterOptionsFragment");
		for (int button : buttons) {
			((RadioButton) options.getView().findViewById(button)).performClick();
		}
		// The snapshot is taken before dismiss, which starts the new search; the wait then needs a
		// different loader that has finished.
		SearchLoader before = s.resultSet;
		options.dismiss();
		assertTrue(AppRunner.waitFor(() -> s.resultSet != before && s.resultSet.isLoaded(), 10000));
	}

	private static TMGSBaseFilterFragment popup(TMGSSearchFragment s, String tag) {
		TMGSBaseFilterFragment f = (TMGSBaseFilterFragment) s.getChildFragmentManager().findFragmentByTag(tag);
		// Returns null until the popup's view exists, so a caller polling with waitFor never
		// clicks into a popup that is not inflated.
		return f != null && f.getView() != null ? f : null;
	}

	@Test
	public void hitDownloadsAndOpensItsIssueAtItsPage() throws Exception {
		TMGSSearchFragment s = search("derby");
		List<ListItem> items = s.resultSet.getResult().getItems();
		// For "derby" the first hit lies in PDF issue 1001 and the third in HTML issue 2001, as
		// asserted below.
		ListItem pdfHit = s.resultSet.getResult().getMatchedItems().get(0);
		ListItem htmlHit = s.resultSet.getResult().getMatchedItems().get(2);
		Issue pdf = (Issue) pdfHit.getSection().findDocument();
		Issue html = (Issue) htmlHit.getSection().findDocument();
		assertEquals(1001, pdf.getId());
		assertEquals(2001, html.getId());
		// Neither issue is downloaded yet, so these first taps are expected to start the downloads
		// awaited next.
		holderAt(s.resultList, items.indexOf(pdfHit)).itemView.performClick();
		holderAt(s.resultList, items.indexOf(htmlHit)).itemView.performClick();
		assertTrue(AppRunner.waitFor(() -> App.getInstance().getDownloadAdd(pdf).getStatus() == 3
				&& App.getInstance().getDownloadAdd(html).getStatus() == 3, 30000));

		// Once the issue is downloaded, a tap opens the reader at the hit's page.
		holderAt(s.resultList, items.indexOf(pdfHit)).itemView.performClick();
		Intent reader = shadowOf(activity).getNextStartedActivity();
		assertNotNull(reader);
		assertEquals(3, reader.getIntExtra("PDF_START_RAW_PAGE_IDX", -1)); // page 4
		holderAt(s.resultList, items.indexOf(htmlHit)).itemView.performClick();
		reader = shadowOf(activity).getNextStartedActivity();
		assertEquals(2, reader.getIntExtra("HTML_START_PAGE_IDX", -1)); // third section, "Sport"
	}

	@Test
	public void hitInAnIssueWithoutAccessOffersBuyOrLoginAndDownloadsNothing() throws Exception {
		// The first hit for "Rezepte" lies in paid issue 1002.
		TMGSSearchFragment s = search("Rezepte");
		ListItem hit = s.resultSet.getResult().getMatchedItems().get(0);
		Issue issue = (Issue) hit.getSection().findDocument();
		assertEquals(1002, issue.getId());
		holderAt(s.resultList, s.resultSet.getResult().getItems().indexOf(hit)).itemView.performClick();
		// The tap shows an access-options alert instead of downloading.
		android.app.AlertDialog options = (android.app.AlertDialog) ShadowDialog.getLatestDialog();
		assertTrue(options.isShowing());
		assertEquals(activity.getString(R.string.issueAccessOptionsMessage),
				shadowOf(options).getMessage().toString());
		// A condition that is never true makes waitFor simply wait 500 ms, which gives a wrongly
		// started download time to show.
		AppRunner.waitFor(() -> false, 500);
		// Status 0 and no started activity: the tap neither downloaded nor opened the issue.
		assertEquals(0, App.getInstance().getDownloadAdd(issue).getStatus());
		assertNull(shadowOf(activity).getNextStartedActivity());
	}

	@Test
	public void emptyQueryShowsEmptyState() throws Exception {
		TMGSSearchFragment s = search("   ");
		// A whitespace-only query starts no loader, shows the empty view and hides the progress
		// view.
		assertNull(s.resultSet);
		assertEquals(View.VISIBLE, s.emptyView.getVisibility());
		assertEquals(View.GONE, s.progressView.getVisibility());
	}

	@Test
	public void savedQueryBecomesATopicOfTheMonitor() throws Exception {
		TMGSSearchFragment s = search("Schnee");
		assertFalse(s.alertSwitch.isChecked());
		s.alertSwitch.performClick();
		// The topic is found by the lower-cased phrase, while the monitor lists it as typed.
		assertTrue(AppRunner.waitFor(() -> SearchLoader.findFolder("schnee") != null, 10000));
		assertTrue(s.alertSwitch.isChecked());

		TMGSTopicMonitorFragment monitor = showMonitor();
		assertEquals("Schnee", monitor.folderAdapter.items.get(0).getPhrase());
		assertTrue(monitor.resultSet.getResult().getMatchedItems().size() > 0);
		for (ListItem hit : monitor.resultSet.getResult().getMatchedItems()) {
			// Hits are lower-cased before the check, so the highlighted term matches in any case.
			assertTrue((hit.getTitle() + hit.getBody()).toLowerCase().contains("<b>schnee</b>"));
		}
	}

	private TMGSTopicMonitorFragment showMonitor() throws Exception {
		SearchFragment host = activity.getSearchFragment();
		host.getView().findViewById(R.id.monitor_tab).performClick();
		// Waits for the tab's fragment to replace the search one and for both its result and its
		// topic list to be loaded.
		assertTrue(AppRunner.waitFor(() -> {
			Fragment f = child(host, R.id.search_host_container);
			return f instanceof TMGSTopicMonitorFragment && ((TMGSTopicMonitorFragment) f).resultSet != null
					&& ((TMGSTopicMonitorFragment) f).folderAdapter.items != null;
		}, 10000));
		return child(host, R.id.search_host_container);
	}

	@Test
	public void longPressDeletesTopicAfterConfirming() throws Exception {
		// The search opens the search host whose monitor tab showMonitor taps; the topic is then
		// added from the monitor's own input.
		search("Ostsee");
		TMGSTopicMonitorFragment monitor = showMonitor();
		monitor.searchInput.setText("Ostsee");
		// Snapshot of the list loader, so the wait below needs a newer, loaded one that is bound
		// to the adapter.
		SearchLoader listBefore = SearchLoader.get(SearchLoader.SearchMode.TOPIC_MONITOR_LIST);
		monitor.searchButton.performClick();
		// the new topic reruns the monitor, whose result lists the topics again
		assertTrue(AppRunner.waitFor(() -> {
			SearchLoader list = SearchLoader.get(SearchLoader.SearchMode.TOPIC_MONITOR_LIST);
			// Identity check: the adapter must hold exactly the folders of the newest list result.
			return list != listBefore && list.isLoaded() && monitor.folderAdapter.items == list.getResult().folders;
		}, 10000));
		assertEquals(1, monitor.folderAdapter.items.size());

		// performLongClick returns whether a listener consumed the press.
		assertTrue("the long press is consumed, no tap follows", holderAt(monitor.folderList, 1).itemView.performLongClick());
		FragmentManager fm = monitor.getChildFragmentManager();
		assertTrue(AppRunner.waitFor(() -> fm.findFragmentByTag("TMGSDeleteTopicConfirmFragment") != null, 3000));
		// The long press only asks; the topic stays until the deletion is confirmed.
		assertEquals(1, monitor.folderAdapter.items.size());
		TMGSDeleteTopicConfirmFragment confirm = (TMGSDeleteTopicConfirmFragment) fm.findFragmentByTag("TMGSDeleteTopicConfirmFragment");
		confirm.confirmButton.performClick();
		assertTrue(AppRunner.waitFor(() -> monitor.folderAdapter.items.isEmpty(), 10000));
		// After the deletion the confirm fragment must also be gone.
		assertTrue(AppRunner.waitFor(() -> fm.findFragmentByTag("TMGSDeleteTopicConfirmFragment") == null, 3000));
	}

	@Test
	public void readersBookmarksAreListedAndTheNavBarDeletesThem() throws Exception {
		// Waits for CloudSync to run before bookmarks are added, so the empty change list awaited
		// below reflects a sync of them.
		assertTrue(AppRunner.waitFor(CloudSync::isRunning, 10000));
		// what the readers' "Merken" does: the HTML reader (issue 2001) and the PDF article view (1001)
		CloudBookmarks.getInstance().addBookmark(2, 2001, "a101");
		CloudBookmarks.getInstance().addBookmark(-1, 1001, "30001");
		// a page bookmark of this app id made elsewhere: page 3 of issue 1001
		assertTrue(ServerApi.sendBookmarks(AppSettings.current.serverUrl + "search", UserContext.getCurrent().getAppId(),
				"[{\"key\":\"page-1\",\"type\":\"PAGE\",\"documentId\":1001,\"pageIndex\":2,\"page\":3,\"timestamp\":1}]", "").success);
		// Waits until no local bookmark change is pending.
		assertTrue(AppRunner.waitFor(() -> CloudBookmarks.getInstance().getChanges().isEmpty(), 10000));

		activity.showBookmarksFragment();
		assertTrue(AppRunner.waitFor(() -> activity.getBookmarksFragment().isAdded(), 3000));
		BookmarksFragment host = activity.getBookmarksFragment();
		assertTrue(AppRunner.waitFor(() -> {
			TMGSBookmarksFragment b = child(host, R.id.bookmarks_host_container);
			return b != null && b.queryResult != null;
		}, 10000));
		TMGSBookmarksFragment b = child(host, R.id.bookmarks_host_container);
		List<ListItem> hits = b.queryResult.getResult().getMatchedItems();
		// Three hits: the two added here plus the one posted to the server.
		assertEquals(3, hits.size());
		assertEquals(View.VISIBLE, b.recyclerView.getVisibility());
		ListItem page = null, a101 = null;
		for (ListItem hit : hits) {
			// Picks the page bookmark by its type and the HTML article by the suffix of its key.
			page = hit.getItemType() == ListItem.ItemType.PAGE_BOOKMARK ? hit : page;
			a101 = hit.getBookmark().getKey().endsWith("/2001/a101") ? hit : a101;
		}
		assertEquals("Seite 3", page.getTitle());

		// the nav bar's "Löschen" starts the edit mode and reads "Fertig" while it lasts
		TextView navDelete = activity.findViewById(R.id.navigationBarDeleteBtnText);
		assertEquals(View.VISIBLE, activity.findViewById(R.id.navigationBarDeleteBtn).getVisibility());
		navDelete.performClick();
		assertTrue(AppRunner.waitFor(() -> b.isEditMode(), 3000));
		assertEquals("Fertig", navDelete.getText().toString());
		// a second tap on a row before the list is bound again deselects it
		View pageRow = holderAt(b.recyclerView, b.queryResult.getResult().getItems().indexOf(page)).itemView;
		pageRow.performClick();
		pageRow.performClick();
		assertTrue(b.selectedItems.isEmpty());
		// Rows are looked up again in case the list was rebound after the taps.
		holderAt(b.recyclerView, b.queryResult.getResult().getItems().indexOf(page)).itemView.performClick();
		holderAt(b.recyclerView, b.queryResult.getResult().getItems().indexOf(a101)).itemView.performClick();
		assertEquals(2, b.selectedItems.size());
		// Delete asks first; the dialog's positive button runs the deletion.
		b.deleteButton.performClick();
		((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		// Only the PDF article bookmark remains, and edit mode ends with the deletion.
		assertTrue(AppRunner.waitFor(() -> b.queryResult != null && b.queryResult.getResult().getMatchedItems().size() == 1, 10000));
		assertFalse(b.isEditMode());
		assertEquals("L\u00f6schen", navDelete.getText().toString());
		// the readers show the deleted article unmarked, the listed one marked; nothing more is sent
		assertFalse(CloudBookmarks.getInstance().isBookmarked(2, 2001, "a101"));
		assertTrue(CloudBookmarks.getInstance().isBookmarked(-1, 1001, "30001"));
		// No change is left pending after the deletion.
		assertTrue(CloudBookmarks.getInstance().getChanges().isEmpty());
	}
}
