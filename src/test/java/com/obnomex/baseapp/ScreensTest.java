/*
 * Drives the navigation bar's other screens of a launched MainActivity under Robolectric. Each
 * test starts the stub server and the app, then stops the server afterwards. Helpers wait for a
 * screen's list to fill, tap a row by its text, read the URL a web view last loaded, and press
 * back until the kiosk shows. The tests combine these helpers: they open a screen, pick a row, and
 * check the fragment, header, started activity or URL that follows. Server and page URLs are read
 * from AppSettings.load() rather than written out, so the checks follow the app's settings.
 */
package com.obnomex.baseapp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.webkit.WebView;
import android.widget.ListView;

import com.obnomex.p4p.App;
import com.obnomex.stub.StubServer;

import de.sz.obnomex.R;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The navigation bar's other screens, opened from the start against the server stub. */
@RunWith(RobolectricTestRunner.class)
public class ScreensTest {

	/**
	 * Set by startApp before any test step; every helper reads the current fragment from it.
	 */
	private MainActivity activity;

	@Before
	public void startApp() throws Exception {
		// The stub runs before the launch, so the app's start goes against it.
		StubServer.start();
		activity = AppRunner.launchToKiosk();
		activity.popFullscreenFragment(); // the welcome overlay of the first start
	}

	@After
	public void stopServer() {
		// JUnit runs this after failing tests too, so the next test's StubServer.start() always
		// finds the stub stopped.
		StubServer.stop();
	}

	/** Shows the screen's list once it holds at least one row. */
	private ListView listOf(Class<? extends BaseFragment> screen) throws InterruptedException {
		// Waits up to ten seconds for both conditions: the current fragment is of the given class,
		// and its screenList has a row. The && puts the type check first, so the cast and lookup
		// only run on that screen. A timeout fails the assertion.
		assertTrue(AppRunner.waitFor(() -> screen.isInstance(activity.getCurrentFragment())
				&& ((ListView) activity.getCurrentFragment().getView().findViewById(R.id.screenList)).getCount() > 0, 10000));
		// The view is looked up again because the lambda keeps nothing.
		return activity.getCurrentFragment().getView().findViewById(R.id.screenList);
	}

	/**
	 * Clicks the first row whose item either prints as the text or is a FeedItem with that title.
	 * A FeedItem titled "Neue Buslinie ab Januar" therefore matches whatever its toString gives.
	 * If no row matches, the test fails with the text in the message.
	 */
	private void tap(ListView list, String text) {
		for (int i = 0; i < list.getCount(); i++) {
			if (text.equals(String.valueOf(list.getItemAtPosition(i))) || list.getItemAtPosition(i) instanceof com.obnomex.baseapp.subscription.FeedItem
					&& text.equals(((com.obnomex.baseapp.subscription.FeedItem) list.getItemAtPosition(i)).getTitle())) {
				// The click goes to the list's item listener with no row view, and with position
				// and id both set to the row index.
				list.performItemClick(null, i, i);
				return;
			}
		}
		throw new AssertionError(text + " not listed");
	}

	private String shownUrl() throws InterruptedException {
		// The condition never holds, so this is a plain 300 ms pause that lets the web view's load
		// run before its URL is read.
		AppRunner.waitFor(() -> false, 300);
		WebView web = activity.getCurrentFragment().getView().findViewById(R.id.screenWebView);
		// The shadow records the URL last handed to the web view.
		return shadowOf(web).getLastLoadedUrl();
	}

	private void backToKiosk() throws InterruptedException {
		// Presses back, pausing 100 ms each time, until the kiosk is current; if back never
		// reaches it, this loop does not end.
		while (!(activity.getCurrentFragment() instanceof KioskFragment)) {
			activity.onBackPressed();
			AppRunner.waitFor(() -> false, 100);
		}
	}

	@Test
	public void newsListsTheFeedAndOpensAnItem() throws Exception {
		activity.newsBtn.performClick();
		ListView list = listOf(NewsFragment.class);
		assertEquals("Nachrichten", ((android.widget.TextView) activity.findViewById(R.id.headerName)).getText().toString());
		tap(list, "Neue Buslinie ab Januar");
		assertTrue(AppRunner.waitFor(() -> activity.getCurrentFragment() instanceof WebViewFragment, 2000));
		// Only the part up to timestamp= is compared, so any timestamp value passes.
		assertTrue(shownUrl().startsWith(AppSettings.load().serverUrl + "pages/news-2.html?mobile=1&timestamp="));
		backToKiosk();
	}

	@Test
	public void galleriesOpenPicturesAndVideosInTheViewer() throws Exception {
		activity.galleryBtn.performClick();
		// The gallery row starts an activity rather than a fragment, so the check reads the next
		// started intent.
		tap(listOf(GalleryFragment.class), "Der Hafen im Winter");
		Intent pictures = shadowOf(activity).getNextStartedActivity();
		assertEquals(PictureViewActivity.class.getName(), pictures.getComponent().getClassName());
		assertEquals("openimage://" + AppSettings.load().serverUrl + "gallery/img/hafen-1.png?description=Morgens%20am%20Kai"
				+ "openimage://" + AppSettings.load().serverUrl + "gallery/img/hafen-2.png?description=Eisschollen%20vor%20der%20Mole",
				pictures.getStringExtra("extraPictureUrl"));

		activity.videoGalleryBtn.performClick();
		tap(listOf(VideoGalleryFragment.class), "Derby im Regen");
		// A video gallery row also starts an activity, but its extra holds only the video page's
		// plain URL.
		assertEquals(AppSettings.load().serverUrl + "gallery/video/derby.html",
				shadowOf(activity).getNextStartedActivity().getStringExtra("extraPictureUrl"));
		backToKiosk();
	}

	@Test
	public void menuOpensThePublishersPagesAndTheContactPage() throws Exception {
		activity.menuBtn.performClick();
		tap(listOf(MenuFragment.class), "Impressum");
		assertTrue(AppRunner.waitFor(() -> activity.getCurrentFragment() instanceof MenuWebViewFragment, 2000));
		// The imprint is shown in a MenuWebViewFragment loading the configured imprint URL, and
		// the tapped row's text becomes its header.
		assertEquals(AppSettings.load().imprintUrl, shownUrl());
		assertEquals("Impressum", ((android.widget.TextView) activity.getCurrentFragment().getView().findViewById(R.id.headerName)).getText().toString());
		// A single back returns to the menu, so listOf finds its list again for the next tap.
		activity.onBackPressed();
		tap(listOf(MenuFragment.class), "Kontakt");
		assertTrue(AppRunner.waitFor(() -> activity.getCurrentFragment() instanceof ContactFragment, 2000));
		assertEquals(AppSettings.load().contactUrl, shownUrl());
		backToKiosk();
	}

	@Test
	public void puzzleShowsTheCrosswordPage() throws Exception {
		activity.puzzleBtn.performClick();
		assertTrue(AppRunner.waitFor(() -> activity.getCurrentFragment() instanceof PuzzleFragment, 2000));
		WebView web = activity.getCurrentFragment().getView().findViewById(R.id.puzzleWebView);
		// The crossword page is the crosswordsUrl of the config held by the app state; with the
		// stub, that URL ends in pages/puzzle.html.
		assertEquals(App.getInstance().getState().getConfig().getProperty("crosswordsUrl"), shadowOf(web).getLastLoadedUrl());
		assertTrue(shadowOf(web).getLastLoadedUrl().endsWith("pages/puzzle.html"));
		// the navigation bar's kiosk button leads back and is hidden on the kiosk
		assertEquals(android.view.View.VISIBLE, activity.kioskBtn.getVisibility());
		activity.kioskBtn.performClick();
		assertTrue(AppRunner.waitFor(() -> activity.getCurrentFragment() instanceof KioskFragment, 2000));
		// assertNotEquals accepts both INVISIBLE and GONE.
		assertNotEquals(android.view.View.VISIBLE, activity.kioskBtn.getVisibility());
	}

	@Test
	public void regionChoiceOfTheHtmlEditionSelectsARegion() throws Exception {
		activity.showRegionSelection();
		ListView list = listOf(RegionalsHtmlFragment.class);
		// Picks a row other than the checked one. If row 0 is checked, row 1 is picked; otherwise
		// row 0. With nothing checked the position is -1, which gives row 0.
		int other = list.getCheckedItemPosition() == 0 ? 1 : 0;
		list.performItemClick(null, other, other);
		assertTrue(AppRunner.waitFor(() -> activity.getCurrentFragment() instanceof KioskFragment, 2000));
		// The clicked index must select the group at that index of getPrimaryGroups(), so the list
		// shows the groups in that order.
		assertEquals(BaseApp.getInstance().getPrimaryGroups().get(other), BaseApp.getInstance().getSelectedRegionGroup());
	}

	@Test
	public void welcomeShowsUntilItsButtonIsPressed() throws Exception {
		// setUp only put the overlay aside: the next start shows it again
		MainActivity second = AppRunner.launchToKiosk();
		// The overlay appears again on this second launch because setUp only popped it and never
		// pressed its button.
		assertTrue(AppRunner.waitFor(() -> second.findViewById(R.id.welcomeStartButton) != null, 5000));
		second.findViewById(R.id.welcomeStartButton).performClick();
		assertTrue(AppRunner.waitFor(() -> second.getFullscreenFragment() == null, 2000));
		assertNull(second.findViewById(R.id.welcomeStartButton));

		MainActivity third = AppRunner.launchToKiosk();
		// There is nothing to wait for when the overlay must stay away, so this is a one-second
		// pause before checking it stayed hidden.
		AppRunner.waitFor(() -> false, 1000);
		assertNull(third.getFullscreenFragment());
		assertNull(third.findViewById(R.id.welcomeStartButton));
	}
}
