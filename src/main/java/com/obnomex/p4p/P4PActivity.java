/*
 * Base of the main screens. On create it makes itself the App's current activity and starts app
 * init and a login check; it registers itself again on resume and detaches on destroy only if it
 * is still the current one. The show methods map state statuses to alerts or to the App's
 * reconnect dialog. The two layout methods build the message dialog from the message handler's
 * list or the state's texts. Alerts and dialogs are skipped once the screen is finishing.
 * Scheduled runnables go to a main-thread handler that is cleared on destroy.
 */
package com.obnomex.p4p;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.View;

import com.obnomex.p4p.compat.P4PActivityBase;
import com.obnomex.p4p.inappmsg.InappMessage;
import com.obnomex.p4p.inappmsg.InappMessageHandler;

import com.obnomex.uilib.InAppMessageDialogFragment;

import java.util.ArrayList;
import java.util.Objects;

/**
 * Base of the app's main screens. It attaches itself to the App, starts the app (initApp) and
 * its login, and shows what the App reports: the state's status screens, alerts and the
 * server's messages.
 */
public class P4PActivity extends P4PActivityBase {

	/** Set once a state with status ready was applied. */
	public static boolean appInitialized = false;

	/**
	 * Cleared in onDestroy so delayed runnables never run against a destroyed screen.
	 */
	private final Handler handler = new Handler(Looper.getMainLooper());
	private boolean running = false;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		App app = App.getInstance();
		// Registered first, so the App already refers to this screen when initApp and checkLogin
		// run.
		app.setActivity(this);
		app.initApp(this);
		app.checkLogin(false);
	}

	@Override
	protected void onResume() {
		super.onResume();
		running = true;
		// Registered again because another screen may have taken the slot since onCreate.
		App.getInstance().setActivity(this);
		App.getInstance().onAppResume();
	}

	@Override
	protected void onPause() {
		running = false;
		super.onPause();
	}

	@Override
	protected void onDestroy() {
		handler.removeCallbacksAndMessages(null);
		// Clears the slot only if it still holds this screen, so a newer screen that registered
		// meanwhile is kept.
		if (App.getInstance().getActivity() == this)
			App.getInstance().setActivity(null);
		super.onDestroy();
	}

	/** A navigation drawer that screens may have. */
	public interface Drawer {
		void closeDrawer();
	}

	/** The screen's navigation drawer; the app's screens have none. */
	public Drawer getDrawer() {
		return null;
	}

	/** Between onResume and onPause. */
	public boolean isRunning() {
		return running;
	}

	/** Called when the App applied a state (any status). */
	public void onAppInit(AppState state) {
	}

	/** Shows the app's current state again. */
	public void refresh() {
		App.getInstance().refreshAppState();
	}

	public void schedule(Runnable runnable, long delayMillis) {
		handler.postDelayed(runnable, delayMillis);
	}

	public void showAlert(Drawable icon, String title, String message,
			DialogInterface.OnClickListener ok) {
		// No alert for a screen that is closing; showing a dialog on it would fail to attach a
		// window.
		if (isFinishing())
			return;
		new AlertDialog.Builder(this).setIcon(icon).setTitle(title).setMessage(message)
				.setPositiveButton(R.string.ok, ok).show();
	}

	/** Status 100: the server's error message, and its error page when there is one. */
	public void showErrorPage(String title, String message, String page) {
		// Example: no message and page "X" give the default server error text, a blank line, then
		// "X".
		String text = message != null ? message : getString(R.string.core_server_error);
		if (page != null)
			text = text + "\n\n" + page;
		// A null title falls back to the generic error title.
		showAlert(null, title != null ? title : getString(R.string.core_error_title), text, null);
	}

	/** Status -1: no connection; the reconnect dialog offers retry or quit. */
	public void showOffline() {
		// Offline and network error both lead to the same reconnect dialog.
		App.getInstance().initReconnectDialog();
	}

	/** Status -1000: the server did not answer properly. */
	public void showNetworkError() {
		App.getInstance().initReconnectDialog();
	}

	/** Status -1001. */
	public void showCertificateError() {
		showAlert(null, getString(R.string.core_error_title),
				getString(R.string.core_certificate_error), null);
	}

	/** Status 2. */
	public void showNoDocuments() {
		showAlert(null, null, getString(R.string.core_no_documents), null);
	}

	/** The server's pending messages (coupons aside), in the message dialog's pager. */
	public void layoutShowNewInappMessages(View v) {
		ArrayList<InappMessage> pending = new ArrayList<InappMessage>();
		// COUPON messages are left out; the dialog opens only if at least one other message
		// remains.
		for (InappMessage m : InappMessageHandler.getInstance().getMessages()) {
			if (!"COUPON".equals(m.getType()))
				pending.add(m);
		}
		if (!pending.isEmpty())
			showMessageDialog(AppConfig.inAppDialogLayout, pending, null, null, null);
	}

	/**
	 * The state's hello, update and end-of-life texts, each behind its switch in the message
	 * dialog; shown again only when one of them has changed.
	 */
	public void layoutShowNewHelloMessages(View v) {
		AppState state = App.getInstance().getState();
		if (state == null || state.getHelloMessage() == null && state.getUpdateMessage() == null
				&& state.getEolMessage() == null)
			return;
		// Objects.hash accepts nulls. Changing any one of the three texts, for example only the
		// update text, gives a different hash and so a different key.
		String key = "hello" + Objects.hash(state.getHelloMessage(), state.getUpdateMessage(), state.getEolMessage());
		if (!InappMessageHandler.getInstance().markNew(key))
			return;
		showMessageDialog(AppConfig.helloDialogLayout, null, state.getHelloMessage(), state.getUpdateMessage(),
				state.getEolMessage());
	}

	private void showMessageDialog(int layout, ArrayList<InappMessage> pending, String hello, String update,
			String eol) {
		if (isFinishing())
			return;
		InAppMessageDialogFragment dialog = createInAppMessageDialogFragment(0);
		Bundle args = new Bundle();
		args.putInt("dialogLayoutResId", layout);
		// pending is null for the hello dialog; the fragment tag below also follows that choice.
		args.putParcelableArrayList("pendingMessages", pending);
		args.putString("helloMessageString", hello);
		args.putString("updateMessageString", update);
		args.putString("eolMessageString", eol);
		args.putBoolean("shouldDialogBeFullScreen", AppConfig.fullscreenMessages);
		dialog.setArguments(args);
		dialog.show(getSupportFragmentManager(), pending != null ? "inappMessages" : "helloMessages");
	}

	/** The dialog that shows the in-app messages; the app may use its own kind. */
	protected InAppMessageDialogFragment createInAppMessageDialogFragment(int messageId) {
		return new InAppMessageDialogFragment();
	}
}
