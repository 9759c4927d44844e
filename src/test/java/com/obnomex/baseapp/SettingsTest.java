/*
 * Runs the settings, app id, voucher, restore, login and buy screens of a launched MainActivity
 * against the stub server. Each test opens a screen through show, acts on its views, and checks
 * the dialog, preference, app state or server answer that follows. show returns only once the
 * wanted fragment is current and resumed, plus a short pause, so the fragment's views and fields
 * are ready. dialogMessage gives the latest AlertDialog's message or null. For actions that reach
 * the server, it is polled until the expected text appears; local checks read it at once. Unlike
 * ScreensTest, the first start's welcome overlay is left up unless a test removes it.
 */
package com.obnomex.baseapp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CompoundButton;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.obnomex.baseapp.support.AnalyticsTracker;
import com.obnomex.events.EventTracker;
import com.obnomex.p4p.App;
import com.obnomex.p4p.ServerApi;
import com.obnomex.p4p.UserContext;
import com.obnomex.p4p.model.Document;
import com.obnomex.p4p.model.Issue;
import com.obnomex.p4p.tracking.EventLogger;
import com.obnomex.stub.StubServer;
import com.obnomex.util.StringUtil;

import de.sz.obnomex.R;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLog;

import java.io.File;
import java.io.FileOutputStream;
import java.util.function.Supplier;

/** The settings, app id, voucher, restore, login and buy screens, run through the whole app against the server stub. */
@RunWith(RobolectricTestRunner.class)
public class SettingsTest {

    private MainActivity activity;

    @Before
    public void startApp() throws Exception {
        StubServer.start();
        // The welcome overlay stays; the mode switch test pops it, and the voucher test closes it
        // with back.
        activity = AppRunner.launchToKiosk();
    }

    @After
    public void stopServer() {
        StubServer.stop();
    }

    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    public void appModeSwitchTogglesPdfAndHtmlAndShowsWhichIsOn() throws Exception {
        activity.popFullscreenFragment(); // the welcome overlay of the first start
        SettingsFragment settings = show(activity::showSettingsFragment, SettingsFragment.class);
        View control = settings.getView().findViewById(R.id.settingsAppModeSwitch);
        // Reads the mode first, so the expected word and final state follow from it in either
        // mode.
        boolean html = BaseApp.getInstance().isHtmlMode();
        // Drawn before the tap for a pixel comparison; NATIVE graphics mode makes the drawing
        // real, so the two bitmaps can differ.
        Bitmap before = draw(control);
        // the words PDF and HTML on its halves; a tap on a word reaches the switch
        ViewGroup halves = (ViewGroup) control.getParent();
        // The child at index 1 or 2 of the switch's parent is the word of the mode that is off. In
        // HTML mode the second child reads PDF; otherwise the third child reads HTML.
        TextView off = (TextView) halves.getChildAt(html ? 1 : 2);
        assertEquals(html ? "PDF" : "HTML", off.getText().toString());
        AppRunner.touch(off);
        AppRunner.waitFor(() -> false, 100);
        assertEquals(!html, BaseApp.getInstance().isHtmlMode());
        // After the tap, the switch is selected exactly when the mode is now PDF: it starts in
        // HTML (true), the tap turns HTML off, and selected is true.
        assertEquals(html, control.isSelected());
        assertFalse(before.sameAs(draw(control)));
    }

    @Test
    public void clearCacheShowsTheSizeAsksAndEmptiesIt() throws Exception {
        // A one-megabyte file in the cache dir, so the label can show a size in MB.
        File file = new File(App.getInstance().getCacheDir(), "settings-test.bin");
        try (FileOutputStream out = new FileOutputStream(file)) {
            out.write(new byte[1024 * 1024]);
        }
        SettingsFragment settings = show(activity::showSettingsFragment, SettingsFragment.class);
        TextView label = settings.getView().findViewById(R.id.settingsRemoveCache);
        // The label's text for a size of zero, which it must show once the cache is emptied.
        String empty = activity.getString(R.string.settingsClearCache, StringUtil.formatFileSize(0));
        // The size appears on the label later than the screen, so the label is polled for up to
        // five seconds.
        assertTrue(AppRunner.waitFor(() -> label.getText().toString().contains("MB"), 5000));

        label.performClick();
        // The click only asks first; the cache stays until the positive button is pressed.
        assertEquals(activity.getString(R.string.removeCacheMessage), dialogMessage());
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        assertTrue(AppRunner.waitFor(() -> label.getText().toString().equals(empty), 5000));
        assertFalse(file.exists());
    }

    @Test
    public void switchesKeepTheirStateAcrossARestart() throws Exception {
        SettingsFragment settings = show(activity::showSettingsFragment, SettingsFragment.class);
        // Flips each switch from whatever state it had, and records the state expected after the
        // restart.
        int[] ids = {R.id.settAutoRemoveOldIssuesSwitch, R.id.settingsTrackingSwitch, R.id.pushEveningSwitch, R.id.pushNewIssueSwitch};
        boolean[] toggled = new boolean[ids.length];
        for (int i = 0; i < ids.length; i++) {
            CompoundButton button = settings.getView().findViewById(ids[i]);
            toggled[i] = !button.isChecked();
            button.performClick();
        }
        // Leaving settings before the restart, so the new start reads what was stored.
        activity.getSupportFragmentManager().popBackStack();
        AppRunner.waitFor(() -> activity.getCurrentFragment() instanceof KioskFragment, 5000);

        // A new start reads the stores from their files again.
        App.getInstance().loadStores(UserContext.getCurrent().getUserId());
        // A second activity stands in for the new start; the rest of the test uses it.
        activity = AppRunner.launch();
        settings = show(activity::showSettingsFragment, SettingsFragment.class);
        for (int i = 0; i < ids.length; i++) {
            assertEquals(toggled[i], ((CompoundButton) settings.getView().findViewById(ids[i])).isChecked());
        }
        // Tracking (on by default) is off now; the event logger of a new start keeps that.
        assertFalse(toggled[1]);
        ShadowLog.clear();
        // A logger created after the restart must write nothing under EventLogger's tag while
        // tracking is off.
        BaseApp.getInstance().createEventLogger().logDownload(1001, false, 0);
        assertTrue(ShadowLog.getLogsForTag(EventLogger.TAG).isEmpty());

        // Showing the settings changes none of them: tracking on with app id sending off stays so.
        AnalyticsTracker.setTrackingEnabled(true);
        activity.getSupportFragmentManager().popBackStack();
        AppRunner.waitFor(() -> activity.getCurrentFragment() instanceof KioskFragment, 5000);
        show(activity::showSettingsFragment, SettingsFragment.class);
        assertFalse(BaseApp.getInstance().isAppIdSendingEnabled());
    }

    @Test
    public void appIdIsRegisteredShownMailedAndUnregistered() throws Exception {
        SettingsAppIdFragment screen = show(activity::showSettingsAppIdFragment, SettingsAppIdFragment.class);
        // At its first start the device got an app id of its own.
        String own = UserContext.getCurrent().getAppId();
        assertNotNull(own);
        // The screen shows the id that UserContext holds.
        assertEquals(own, screen.currentAppIdText.getText().toString());

        // Nine digits are refused with the too-short message, which is read at once without
        // polling.
        screen.appIdEdit.setText("123456789");
        screen.registerButton.performClick();
        assertEquals(activity.getString(R.string.settAppIdEnterIdTooShort), dialogMessage());

        String appIdUrl = App.getInstance().getState().getSettings().getAppIdUrl();
        // Asks the stub for the app id of a device named other-device; the test then registers
        // that shared id here.
        String otherDevices = ServerApi.checkAppId(appIdUrl, "other-device").data.appId;
        register(screen, otherDevices);
        assertEquals(otherDevices, screen.currentAppIdText.getText().toString());

        screen.sendByMailButton.performClick();
        Intent mail;
        // Skips activities started earlier until the ACTION_SENDTO intent. If that intent never
        // comes, null ends the loop and fails the next assertion.
        do {
            mail = shadowOf(activity).getNextStartedActivity();
        } while (mail != null && !Intent.ACTION_SENDTO.equals(mail.getAction()));
        assertNotNull(mail);
        assertTrue(mail.getStringExtra(Intent.EXTRA_TEXT).contains(otherDevices));

        screen.unregisterButton.performClick();
        // Confirms the question dialog that unregistering raises.
        confirm();
        assertTrue(AppRunner.waitFor(() -> activity.getString(R.string.settAppIdUnregisterDeviceSuccess).equals(dialogMessage()), 10000));
        // After unregistering, the device must get an id of its own again, different from the
        // shared one.
        ownIdAgain(screen, otherDevices);

        register(screen, otherDevices);
        // The same steps as above, but this button unregisters every device using the id.
        screen.unregisterAllButton.performClick();
        confirm();
        assertTrue(AppRunner.waitFor(() -> activity.getString(R.string.settAppIdUnregisterAllDevicesSuccess).equals(dialogMessage()), 10000));
        ownIdAgain(screen, otherDevices);
        // The other device lost the id too: the server gives it a new one.
        assertNotEquals(otherDevices, ServerApi.checkAppId(appIdUrl, "other-device").data.appId);
    }

    @Test
    public void voucherRefusesAnEmptyCodeAndReportsTheServersRefusalAndBackLeavesIt() throws Exception {
        SettingsFragment settings = show(activity::showSettingsFragment, SettingsFragment.class);
        SettingsRedeemCodeFragment screen = show(settings.getView().findViewById(R.id.settingsRedeemCodeBtn)::performClick, SettingsRedeemCodeFragment.class);
        // With no code entered, the refusal is local and read at once.
        screen.sendButton.performClick();
        assertEquals(activity.getString(R.string.gutschein_code_failed_too_short), dialogMessage());
        screen.codeEdit.setText("GUTSCHEIN-2024");
        screen.sendButton.performClick();
        // A code of the right form goes to the stub, whose refusal arrives within ten seconds.
        assertTrue(AppRunner.waitFor(() -> activity.getString(R.string.gutschein_code_failed).equals(dialogMessage()), 10000));

        activity.onBackPressed(); // closes the first start's welcome overlay
        assertTrue(AppRunner.waitFor(() -> activity.getFullscreenFragment() == null, 2000));
        activity.onBackPressed();
        // The second back leaves the voucher screen and returns to the settings fragment instance
        // itself, which is no longer added.
        assertTrue(AppRunner.waitFor(() -> activity.getCurrentFragment() == settings, 2000));
        assertFalse(screen.isAdded());
    }

    @Test
    public void restorePurchasesReportsNothingRestored() throws Exception {
        SettingsFragment settings = show(activity::showSettingsFragment, SettingsFragment.class);
        settings.getView().findViewById(R.id.settingsAboRestoreBtn).performClick();
        assertTrue(AppRunner.waitFor(() -> activity.getString(R.string.abo_restore_failed).equals(dialogMessage()), 10000));
        // The busy state must be cleared once the failure is reported.
        assertFalse(activity.isBusy());
    }

    @Test
    public void loginIsRefusedWithTheServicesReason() throws Exception {
        LoginFragment login = show(activity::showLoginFragment, LoginFragment.class);
        login.userEdit.setText("leser@example.org");
        login.passwordEdit.setText("geheim");
        login.loginButton.performClick();
        // The reason text comes from the stub's answer and is shown as given; the wait allows
        // twenty seconds.
        assertTrue(AppRunner.waitFor(() -> "Die Anmeldung ist nicht möglich.".equals(dialogMessage()), 20000));
        // A refused login must leave the ABO_CHECK_DAYS preferences empty.
        assertTrue("a refused day is not marked as checked",
                App.getInstance().getSharedPreferences("ABO_CHECK_DAYS", 0).getAll().isEmpty());
    }

    @Test
    public void savedCredentialFromOneTapSignsInAndIsRefused() throws Exception {
        LoginFragment login = show(activity::showLoginFragment, LoginFragment.class);
        // Posts the event that a one-tap credential raises. The login screen fills both fields
        // from the event data and signs in with them.
        EventTracker.postEvent("ev_one_tap_cre", new String[]{"leser@example.org", "geheim"});
        assertTrue(AppRunner.waitFor(() -> "Die Anmeldung ist nicht möglich.".equals(dialogMessage()), 20000));
        assertEquals("leser@example.org", login.userEdit.getText().toString());
        assertEquals("geheim", login.passwordEdit.getText().toString());
    }

    @Test
    public void buyingReportsUnpaid() throws Exception {
        Issue issue = null;
        // Keeps the last document that is a paid Issue with a single bundle, since each later
        // match overwrites the earlier one.
        for (Document doc : App.getInstance().getState().getCatalog().getDocuments()) {
            if (doc instanceof Issue && !doc.isFree() && ((Issue) doc).getSingleBundle() != null) {
                issue = (Issue) doc;
            }
        }
        // An effectively final copy is needed for the lambda below.
        Issue toBuy = issue;
        BuyFragment buy = show(() -> activity.showBuyFragment(toBuy), BuyFragment.class);
        LinearLayout offers = buy.productList;
        assertTrue(offers.getChildCount() > 0);
        // Buying the first offer is answered by the unpaid message, read at once.
        offers.getChildAt(0).performClick();
        assertEquals(activity.getString(R.string.buyNotPaid), dialogMessage());
    }

    private <T extends BaseFragment> T show(Runnable show, Class<T> cls) throws InterruptedException {
        show.run();
        Supplier<BaseFragment> current = activity::getCurrentFragment;
        // Requires resumed as well as current, so views and listeners exist before the test
        // touches them.
        assertTrue(AppRunner.waitFor(() -> cls.isInstance(current.get()) && current.get().isResumed(), 5000));
        // A 200 ms pause, because the wait condition never holds.
        AppRunner.waitFor(() -> false, 200); // what the screen loads on opening arrives
        return cls.cast(current.get());
    }

    private void register(SettingsAppIdFragment screen, String appId) throws InterruptedException {
        screen.appIdEdit.setText(appId);
        screen.registerButton.performClick();
        // Registration succeeds once UserContext carries the entered id.
        assertTrue(AppRunner.waitFor(() -> appId.equals(UserContext.getCurrent().getAppId()), 10000));
        // The app loads its state for the new id.
        assertTrue(AppRunner.waitFor(() -> App.getInstance().getState() != null, 10000));
    }

    /** Out of the shared id, the device is given an id of its own again, and the screen shows it. */
    private void ownIdAgain(SettingsAppIdFragment screen, String shared) throws InterruptedException {
        // Waits for three things: an id of the device's own, different from the shared one, and a
        // loaded app state.
        assertTrue(AppRunner.waitFor(() -> UserContext.getCurrent().getAppId() != null
                && !shared.equals(UserContext.getCurrent().getAppId()) && App.getInstance().getState() != null, 10000));
        // Checked separately, because the screen may show the new id after UserContext has it.
        assertTrue(AppRunner.waitFor(() -> UserContext.getCurrent().getAppId().equals(screen.currentAppIdText.getText().toString()), 10000));
    }

    /**
     * Works only on a laid-out view; Bitmap.createBitmap rejects a zero width or height.
     */
    private static Bitmap draw(View view) {
        Bitmap bitmap = Bitmap.createBitmap(view.getWidth(), view.getHeight(), Bitmap.Config.ARGB_8888);
        view.draw(new Canvas(bitmap));
        return bitmap;
    }

    private static void confirm() {
        // Clicks the positive button of the latest dialog.
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
    }

    private static String dialogMessage() {
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        // Null when no dialog was shown yet or the dialog has no message; this lets pollers
        // compare with equals on the expected text.
        return dialog == null || shadowOf(dialog).getMessage() == null ? null : shadowOf(dialog).getMessage().toString();
    }
}
