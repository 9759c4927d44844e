/*
 * Starts the stub server and launches the app to its kiosk before each test, then checks the
 * server's in-app messages dialog, the hello/update/end-of-life dialog, and the rating prompt with
 * its store link and feedback mail. The server is stopped after each test, so every test meets a
 * newly started server.
 */
package com.obnomex.uilib;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.view.View;
import android.webkit.WebView;
import android.widget.TextView;

import com.obnomex.baseapp.AppRater;
import com.obnomex.baseapp.AppRunner;
import com.obnomex.baseapp.BaseApp;
import com.obnomex.baseapp.MainActivity;
import com.obnomex.baseapp.RegionalsHtmlFragment;
import com.obnomex.p4p.P4PActivity;
import com.obnomex.p4p.inappmsg.InappMessageHandler;
import com.obnomex.stub.StubServer;

import de.sz.obnomex.R;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLooper;

/** The server's messages, the rating prompt and the feedback mail, from the start. */
@RunWith(RobolectricTestRunner.class)
public class InAppMessageTest {

	private MainActivity activity;

	@Before
	public void startApp() throws Exception {
		StubServer.start();
		activity = AppRunner.launchToKiosk();
	}

	@After
	public void stopServer() {
		StubServer.stop();
	}

	private InAppMessageDialogFragment dialog() throws InterruptedException {
		// The launch in startApp fetches messages from the stub server, and the dialog fragment
		// tagged "inappMessages" appears once they arrive. The test waits for it for up to 5 s.
		assertTrue(AppRunner.waitFor(() -> activity.getSupportFragmentManager().findFragmentByTag("inappMessages") != null, 5000));
		return (InAppMessageDialogFragment) activity.getSupportFragmentManager().findFragmentByTag("inappMessages");
	}

	@Test
	public void pendingMessagesShowInAPagerAndCountAsShown() throws Exception {
		View v = dialog().getView();
		TextView indicator = v.findViewById(R.id.page_indicator);
		// "1 / 2" means the server delivered two pending messages and the first one is shown.
		assertEquals("1 / 2", indicator.getText().toString());
		assertEquals("Heute im Blatt: Die große Winterbeilage.", ((TextView) v.findViewById(R.id.message_text)).getText().toString());
		v.findViewById(R.id.next_button).performClick();
		assertEquals("2 / 2", indicator.getText().toString());
		// The second message is an HTML page shown in the dialog's WebView.
		WebView page = v.findViewById(R.id.HelloMessageDialog_HelloWebView);
		assertEquals(View.VISIBLE, page.getVisibility());
		assertTrue(shadowOf(page).getLastLoadedUrl().endsWith("pages/message-regions.html"));
		// Once the second message is on screen, the handler holds no pending messages.
		assertTrue(InappMessageHandler.getInstance().getMessages().isEmpty());

		// the page's region link opens the region choice
		shadowOf(page).getWebViewClient().shouldOverrideUrlLoading(page, "showregions://");
		assertTrue(AppRunner.waitFor(() -> activity.getCurrentFragment() instanceof RegionalsHtmlFragment, 2000));
	}

	@Test
	public void helloUpdateAndEolSwitchShowEachText() throws Exception {
		// Closes the messages dialog that the launch in startApp brings up.
		dialog().dismiss();
		// MainActivity shows them only in HTML apps; the base screen does so always.
		P4PActivity screen = Robolectric.buildActivity(P4PActivity.class).setup().get();
		// Called with null.
		screen.layoutShowNewHelloMessages(null);
		assertTrue(AppRunner.waitFor(() -> screen.getSupportFragmentManager().findFragmentByTag("helloMessages") != null, 5000));
		View v = screen.getSupportFragmentManager().findFragmentByTag("helloMessages").getView();
		WebView hello = v.findViewById(R.id.HelloMessageDialog_HelloWebView);
		WebView update = v.findViewById(R.id.HelloMessageDialog_UpdateWebView);
		WebView eol = v.findViewById(R.id.HelloMessageDialog_EOLWebView);
		assertEquals(View.VISIBLE, hello.getVisibility());
		// Each radio button shows its own WebView and makes the previously shown one INVISIBLE,
		// not GONE.
		v.findViewById(R.id.update_radio).performClick();
		assertEquals(View.VISIBLE, update.getVisibility());
		assertEquals(View.INVISIBLE, hello.getVisibility());
		v.findViewById(R.id.eol_radio).performClick();
		assertEquals(View.VISIBLE, eol.getVisibility());
		assertEquals(View.INVISIBLE, update.getVisibility());
	}

	@Test
	public void ratingPromptFromTheFifthLaunchAndNeverStopsIt() throws Exception {
		// Clears the rater's preferences and sets the launch count to 3. If each showIfNeeded
		// counts as one launch, the first call makes 4 and shows nothing, and the second makes 5
		// and shows the prompt.
		activity.getSharedPreferences("apprater", 0).edit().clear().putLong("launch_count", 3).commit();
		AppRater.showIfNeeded(activity);
		// assertNull receives the message "shown too early" only when a dialog is showing, so the
		// failure names the cause.
		assertNull(ShadowAlertDialog.getLatestAlertDialog() != null && ShadowAlertDialog.getLatestAlertDialog().isShowing() ? "shown too early" : null);
		AppRater.showIfNeeded(activity);
		AlertDialog prompt = ShadowAlertDialog.getLatestAlertDialog();
		assertTrue(prompt.isShowing());
		assertEquals("später erinnern", prompt.getButton(DialogInterface.BUTTON_NEUTRAL).getText().toString());

		prompt.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		ShadowLooper.idleMainLooper();
		assertEquals("market://details?id=de.sz.obnomex", shadowOf(activity).getNextStartedActivity().getData().toString());

		// dontshowagain is cleared so that the prompt can appear again after the positive button.
		activity.getSharedPreferences("apprater", 0).edit().putBoolean("dontshowagain", false).commit();
		AppRater.showIfNeeded(activity);
		ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
		ShadowLooper.idleMainLooper();
		Intent mail = shadowOf(activity).getNextStartedActivity();
		assertEquals(Intent.ACTION_SENDTO, mail.getAction());
		String body = mail.getStringExtra(Intent.EXTRA_TEXT);
		// The negative button starts an ACTION_SENDTO feedback mail whose body includes the app id
		// and the Android version. The body is also used as the failure message.
		assertTrue(body, body.contains("App-ID: ") && body.contains("Android "));

		// The shadow's record is reset, so a null latest dialog proves that no new prompt was
		// shown after the negative button.
		ShadowAlertDialog.reset();
		AppRater.showIfNeeded(activity);
		assertNull(ShadowAlertDialog.getLatestAlertDialog());
	}
}
