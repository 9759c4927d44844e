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

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.recyclerview.widget.RecyclerView;

import com.obnomex.baseapp.AppRunner;
import com.obnomex.baseapp.BookmarksFragment;
import com.obnomex.baseapp.MainActivity;
import com.obnomex.baseapp.SearchFragment;
import com.obnomex.p4p.App;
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
		TMGSSearchFragment.cachedFilter = null;
		TMGSBookmarksFragment.pendingFilter = null;
		activity = AppRunner.launch();
		assertTrue(AppRunner.waitFor(() -> App.getInstance().getState() != null
				&& App.getInstance().getState().getCatalog() != null, 30000));
	}

	@After
	public void stopServer() {
		StubServer.stop();
	}

	private static <T extends Fragment> T child(Fragment host, int id) {
		return host.isAdded() ? (T) host.getChildFragmentManager().findFragmentById(id) : null;
	}

	/** Types the text into the main screen's search and waits for the search screen's answer. */
	private TMGSSearchFragment search(String text) throws Exception {
		EditText edit = new EditText(activity);
		edit.setText(text);
		activity.showSearchFragment(edit);
		assertTrue(AppRunner.waitFor(() -> activity.getSearchFragment().isAdded(), 3000));
		SearchFragment host = activity.getSearchFragment();
		assertTrue(AppRunner.waitFor(() -> {
			TMGSSearchFragment s = child(host, R.id.search_host_container);
			return s != null && s.getView() != null && (s.resultSet == null || s.resultSet.isLoaded());
		}, 10000));
		return child(host, R.id.search_host_container);
	}

	private static RecyclerView.ViewHolder holderAt(RecyclerView list, int position) throws Exception {
		list.scrollToPosition(position);
		AppRunner.waitFor(() -> list.findViewHolderForAdapterPosition(position) != null, 3000);
		return list.findViewHolderForAdapterPosition(position);
	}

	@Test
	public void queryShowsHitsGroupedByDateWithLoadMore() throws Exception {
		TMGSSearchFragment s = search("der");
		List<ListItem> items = s.resultSet.getResult().getItems();
		assertEquals(10, s.resultSet.getResult().getMatchedItems().size());
		assertEquals(15, s.resultSet.getTotalCount());
		Date day = null;
		for (ListItem item : items) {
			if (item.getItemType() == ListItem.ItemType.DATE_SEPARATOR) {
				assertTrue("newest day first", day == null || item.getDate().before(day));
				day = item.getDate();
			} else if (item.getItemType() == ListItem.ItemType.ARTICLE) {
				assertEquals("under its day", day, item.getDate());
				assertTrue(item.getSubtitle() + item.getAuthor() + item.getDateText(),
						(item.getSubtitle() + item.getAuthor() + item.getDateText()).contains("<b>"));
			}
		}
		assertEquals(ListItem.ItemType.DATE_SEPARATOR, items.get(0).getItemType());
		assertEquals(ListItem.ItemType.SPEC_LAYOUT_LOAD_MORE, items.get(items.size() - 1).getItemType());
		assertEquals(View.VISIBLE, s.resultList.getVisibility());

		// showing the load-more row asks for the next page
		holderAt(s.resultList, items.size() - 1);
		assertTrue(AppRunner.waitFor(() -> s.resultSet.getResult().getMatchedItems().size() == 15, 10000));
		List<ListItem> all = s.resultSet.getResult().getItems();
		assertEquals(ListItem.ItemType.ARTICLE, all.get(all.size() - 1).getItemType());
	}

	@Test
	public void filtersNarrowHits() throws Exception {
		TMGSSearchFragment s = search("haushalt");
		int all = s.resultSet.getResult().getMatchedItems().size();

		// options: PDF issues only
		s.filterView.optionsButton.performClick();
		assertTrue(AppRunner.waitFor(() -> popup(s, "TMGSFilterOptionsFragment") != null, 3000));
		TMGSBaseFilterFragment options = popup(s, "TMGSFilterOptionsFragment");
		((RadioButton) options.getView().findViewById(R.id.filterPdf)).performClick();
		SearchLoader before = s.resultSet;
		options.dismiss();
		assertTrue(AppRunner.waitFor(() -> s.resultSet != before && s.resultSet.isLoaded(), 10000));
		List<ListItem> pdf = s.resultSet.getResult().getMatchedItems();
		assertTrue(pdf.size() > 0 && pdf.size() < all);
		for (ListItem hit : pdf) {
			assertFalse(hit.getSection().findDocument().isHtml());
		}

		// region: group 1 ("Die Post") only, in its own popup
		s.filterView.pdfButton.performClick();
		assertTrue(AppRunner.waitFor(() -> popup(s, "TMGSFilterPdfGroupsFragment") != null, 3000));
		TMGSBaseFilterFragment regions = popup(s, "TMGSFilterPdfGroupsFragment");
		ViewGroup boxes = regions.getView().findViewById(R.id.filterList);
		for (int i = 0; i < boxes.getChildCount(); i++) {
			if (((com.obnomex.p4p.model.PdfGroup) boxes.getChildAt(i).getTag()).getGroupId() == 1) {
				((CheckBox) boxes.getChildAt(i)).performClick();
			}
		}
		SearchLoader pdfOnly = s.resultSet;
		regions.dismiss();
		assertTrue(AppRunner.waitFor(() -> s.resultSet != pdfOnly && s.resultSet.isLoaded(), 10000));
		List<ListItem> region = s.resultSet.getResult().getMatchedItems();
		assertTrue(region.size() > 0 && region.size() < pdf.size());
		for (ListItem hit : region) {
			assertEquals(1, hit.getSection().findDocument().getGroupId());
		}

		// dates: today only
		s.filterView.datesButton.performClick();
		assertTrue(AppRunner.waitFor(() -> popup(s, "TMGSFilterDatesFragment") != null, 3000));
		TMGSBaseFilterFragment dates = popup(s, "TMGSFilterDatesFragment");
		SearchLoader regionOnly = s.resultSet;
		((ViewGroup) dates.getView().findViewById(R.id.filterList)).getChildAt(1).performClick();
		assertTrue(AppRunner.waitFor(() -> s.resultSet != regionOnly && s.resultSet.isLoaded(), 10000));
		Date today = com.obnomex.util.DateUtil.startOfDay(new Date());
		for (ListItem hit : s.resultSet.getResult().getMatchedItems()) {
			assertFalse(hit.getSection().findDocument().getDate().before(today));
		}
		assertTrue(s.resultSet.getResult().getMatchedItems().size() < region.size());
	}

	private static TMGSBaseFilterFragment popup(TMGSSearchFragment s, String tag) {
		TMGSBaseFilterFragment f = (TMGSBaseFilterFragment) s.getChildFragmentManager().findFragmentByTag(tag);
		return f != null && f.getView() != null ? f : null;
	}

	@Test
	public void hitDownloadsAndOpensItsIssueAtItsPage() throws Exception {
		TMGSSearchFragment s = search("derbysieg");
		List<ListItem> items = s.resultSet.getResult().getItems();
		ListItem hit = s.resultSet.getResult().getMatchedItems().get(0);
		Issue issue = (Issue) hit.getSection().findDocument();
		assertEquals(1001, issue.getId());
		holderAt(s.resultList, items.indexOf(hit)).itemView.performClick();
		assertTrue(AppRunner.waitFor(() -> App.getInstance().getDownloadAdd(issue).getStatus() == 3, 30000));

		holderAt(s.resultList, items.indexOf(hit)).itemView.performClick();
		Intent reader = shadowOf(activity).getNextStartedActivity();
		assertNotNull(reader);
		assertEquals(3, reader.getIntExtra("PDF_START_RAW_PAGE_IDX", -1)); // page 4
	}

	@Test
	public void hitInAnIssueWithoutAccessOffersBuyOrLoginAndDownloadsNothing() throws Exception {
		TMGSSearchFragment s = search("Rezepte");
		ListItem hit = s.resultSet.getResult().getMatchedItems().get(0);
		Issue issue = (Issue) hit.getSection().findDocument();
		assertEquals(1002, issue.getId());
		holderAt(s.resultList, s.resultSet.getResult().getItems().indexOf(hit)).itemView.performClick();
		android.app.AlertDialog options = (android.app.AlertDialog) ShadowDialog.getLatestDialog();
		assertTrue(options.isShowing());
		assertEquals(activity.getString(R.string.issueAccessOptionsMessage),
				shadowOf(options).getMessage().toString());
		AppRunner.waitFor(() -> false, 500);
		assertEquals(0, App.getInstance().getDownloadAdd(issue).getStatus());
		assertNull(shadowOf(activity).getNextStartedActivity());
	}

	@Test
	public void emptyQueryShowsEmptyState() throws Exception {
		TMGSSearchFragment s = search("   ");
		assertNull(s.resultSet);
		assertEquals(View.VISIBLE, s.emptyView.getVisibility());
		assertEquals(View.GONE, s.progressView.getVisibility());
	}

	@Test
	public void savedQueryBecomesATopicOfTheMonitor() throws Exception {
		TMGSSearchFragment s = search("Schnee");
		assertFalse(s.alertSwitch.isChecked());
		s.alertSwitch.performClick();
		assertTrue(AppRunner.waitFor(() -> SearchLoader.findFolder("schnee") != null, 10000));
		assertTrue(s.alertSwitch.isChecked());

		TMGSTopicMonitorFragment monitor = showMonitor();
		assertEquals("Schnee", monitor.folderAdapter.items.get(0).getPhrase());
		assertTrue(monitor.resultSet.getResult().getMatchedItems().size() > 0);
		for (ListItem hit : monitor.resultSet.getResult().getMatchedItems()) {
			assertTrue((hit.getSubtitle() + hit.getDateText()).toLowerCase().contains("<b>schnee</b>"));
		}
	}

	private TMGSTopicMonitorFragment showMonitor() throws Exception {
		SearchFragment host = activity.getSearchFragment();
		host.getView().findViewById(R.id.monitor_tab).performClick();
		assertTrue(AppRunner.waitFor(() -> {
			Fragment f = child(host, R.id.search_host_container);
			return f instanceof TMGSTopicMonitorFragment && ((TMGSTopicMonitorFragment) f).resultSet != null
					&& ((TMGSTopicMonitorFragment) f).folderAdapter.items != null;
		}, 10000));
		return child(host, R.id.search_host_container);
	}

	@Test
	public void longPressDeletesTopicAfterConfirming() throws Exception {
		search("Ostsee");
		TMGSTopicMonitorFragment monitor = showMonitor();
		monitor.searchInput.setText("Ostsee");
		SearchLoader listBefore = SearchLoader.get(SearchLoader.SearchMode.TOPIC_MONITOR_LIST);
		monitor.searchButton.performClick();
		// the new topic reruns the monitor, whose result lists the topics again
		assertTrue(AppRunner.waitFor(() -> {
			SearchLoader list = SearchLoader.get(SearchLoader.SearchMode.TOPIC_MONITOR_LIST);
			return list != listBefore && list.isLoaded() && monitor.folderAdapter.items == list.getResult().folders;
		}, 10000));
		assertEquals(1, monitor.folderAdapter.items.size());

		holderAt(monitor.folderList, 1).itemView.performLongClick();
		FragmentManager fm = monitor.getChildFragmentManager();
		assertTrue(AppRunner.waitFor(() -> fm.findFragmentByTag("TMGSDeleteTopicConfirmFragment") != null, 3000));
		assertEquals(1, monitor.folderAdapter.items.size());
		TMGSDeleteTopicConfirmFragment confirm = (TMGSDeleteTopicConfirmFragment) fm.findFragmentByTag("TMGSDeleteTopicConfirmFragment");
		confirm.confirmButton.performClick();
		assertTrue(AppRunner.waitFor(() -> monitor.folderAdapter.items.isEmpty(), 10000));
		assertTrue(AppRunner.waitFor(() -> fm.findFragmentByTag("TMGSDeleteTopicConfirmFragment") == null, 3000));
	}

	@Test
	public void bookmarksListSelectAndDeleteAfterConfirming() throws Exception {
		activity.showBookmarksFragment();
		assertTrue(AppRunner.waitFor(() -> activity.getBookmarksFragment().isAdded(), 3000));
		BookmarksFragment host = activity.getBookmarksFragment();
		assertTrue(AppRunner.waitFor(() -> {
			TMGSBookmarksFragment b = child(host, R.id.bookmarks_host_container);
			return b != null && b.queryResult != null;
		}, 10000));
		TMGSBookmarksFragment b = child(host, R.id.bookmarks_host_container);
		List<ListItem> items = b.queryResult.getResult().getItems();
		assertEquals(4, b.queryResult.getResult().getMatchedItems().size());
		assertEquals(View.VISIBLE, b.recyclerView.getVisibility());

		b.editButton.performClick();
		holderAt(b.recyclerView, 1).itemView.performClick();
		assertEquals(1, b.selectedItems.size());
		assertTrue(b.deleteButton.isEnabled());
		b.selectAllText.performClick();
		assertEquals(items.size(), b.selectedItems.size());
		assertEquals(activity.getString(R.string.deselect_all), b.selectAllText.getText().toString());

		b.deleteButton.performClick();
		AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
		dialog.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
		AppRunner.waitFor(() -> false, 300);
		assertEquals(4, b.queryResult.getResult().getMatchedItems().size());

		b.editButton.performClick();
		holderAt(b.recyclerView, 1).itemView.performClick();
		b.deleteButton.performClick();
		((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		assertTrue(AppRunner.waitFor(() -> b.queryResult != null && b.queryResult.getResult().getMatchedItems().size() == 3, 10000));
	}
}
