/*
 * Starts the app as Robolectric does from the manifest and drives its login against the stub
 * server. startApp checks the Application instance and the config, registers a listener for the
 * init event before the activity exists, builds the activity and polls until the state is loaded.
 * The tests then check the loaded catalog and access rules, the retry after an offline start, and
 * that a refused purchase grants nothing.
 */
package com.obnomex.p4p;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.DialogInterface;

import com.obnomex.baseapp.AppRunner;
import com.obnomex.baseapp.BaseApp;
import com.obnomex.baseapp.KioskFragment;
import com.obnomex.baseapp.MainActivity;
import com.obnomex.events.EventTracker;
import com.obnomex.events.UiEventListener;
import com.obnomex.p4p.model.DocumentGroup;
import com.obnomex.p4p.model.Issue;
import com.obnomex.p4p.model.Purchase;
import com.obnomex.stub.StubServer;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

import java.util.ArrayList;
import java.util.List;

/**
 * The app's start: the Application from the manifest, an activity that attaches itself and
 * starts the login, the LoginTask loading the state from the server stub.
 */
@RunWith(RobolectricTestRunner.class)
public class AppLoginTest {

	/**
	 * Holds the data of every evAppInitDone event in arrival order; the last entry is compared
	 * with the app's state.
	 */
	private final List<Object> initDone = new ArrayList<>();
	// held here: the event bus keeps its listeners weakly
	private final UiEventListener listener = (event, data) -> initDone.add(data);

	@After
	public void stopStub() {
		// Stops the stub after every test, the offline one included, so no server is still running
		// in the next test.
		StubServer.stop();
	}

	private App startApp() throws InterruptedException {
		App app = (App) RuntimeEnvironment.getApplication();
		assertSame(app, App.getInstance());
		assertTrue(app instanceof BaseApp);
		assertNotNull(AppConfig.current);
		// Registered before the activity is built, so an init event fired during setup is not
		// missed.
		EventTracker.addListener("evAppInitDone", listener);
		P4PActivity activity = Robolectric.buildActivity(P4PActivity.class).setup().get();
		assertSame(activity, app.getActivity());
		// initApp ran to its end (it swallows its failures)
		assertNotNull(app.getStorage());
		// Polls the condition for up to 20000 ms and returns whether it became true.
		assertTrue(AppRunner.waitFor(() -> app.getState() != null, 20000));
		return app;
	}

	@Test
	public void loginLoadsTheStateFromTheServer() throws InterruptedException {
		StubServer.start();
		App app = startApp();
		// at the first start the state is loaded again once the device has its app id: the one
		// announced last is the app's
		assertTrue(AppRunner.waitFor(() -> !initDone.isEmpty() && initDone.get(initDone.size() - 1) == app.getState(), 5000));

		AppState state = app.getState();
		assertSame(state, initDone.get(initDone.size() - 1));
		assertEquals(1, state.getStatus());
		assertTrue(state.isCurrent());
		assertTrue(P4PActivity.appInitialized);
		assertNotNull(app.getIssueStore());

		List<String> codes = new ArrayList<>();
		for (DocumentGroup g : state.getCatalog().getGroups())
			codes.add(g.getCode());
		// Uses contains rather than equals, so the catalog may hold more groups than these four.
		assertTrue(codes.containsAll(List.of("Post", "Post-H", "SONN", "D\u00fcs")));
		Issue free = state.getCatalog().getIssue(1001);
		Issue paid = state.getCatalog().getIssue(1002);
		assertEquals("Post", free.getGroup().getCode());
		// Issue 1001 is free and therefore accessible; 1002 is neither free nor unlocked without a
		// purchase.
		assertTrue(free.isFree() && app.getIssueStore().hasAccess(free));
		assertFalse(paid.isFree() || app.getIssueStore().hasAccess(paid));
		assertTrue(state.getCatalog().getIssue(2001).isHtml());
	}

	@Test
	public void startedOfflineTheRetryLoadsTheAppOnceTheServerAnswers() throws Exception {
		// Stopped before launch, so the login cannot reach the server and the offline alert
		// appears.
		StubServer.stop();
		MainActivity activity = AppRunner.launch();
		String offline = activity.getString(R.string.ALERT_NETWORK_UNAVAILABLE);
		assertTrue(AppRunner.waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != null
				&& offline.equals(String.valueOf(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage())), 20000));
		assertNull(App.getInstance().getState());

		StubServer.start();
		// The stub answers again before the alert's positive button is tapped, so this retry
		// succeeds.
		ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		assertTrue(AppRunner.waitFor(() -> activity.getCurrentFragment() instanceof KioskFragment, 30000));
		assertEquals(1, App.getInstance().getState().getStatus());
	}

	@Test
	public void aPurchaseTheServerRefusesUnlocksNothing() throws InterruptedException {
		StubServer.start();
		App app = startApp();
		Issue paid = app.getState().getCatalog().getIssue(1002);
		Purchase purchase = new Purchase(paid.getSingleBundle(), paid, "receipt", "signature");

		// The stub refuses this receipt, so processPurchase returns false and access stays
		// unchanged.
		assertFalse(app.processPurchase(purchase, "order-1", false, false));
		assertFalse(app.getIssueStore().hasAccess(paid));
		// a definite refusal is kept, so the next sync does not ask again
		assertTrue(app.getIssueStore().getUnvalidatedEntries().isEmpty());
	}
}
