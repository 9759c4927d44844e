/*
 * Shared base for subscription checks that limits checking to once a day and turns error codes
 * into dialogs. A passed check records the current day in shared preferences; for the rest of that
 * day shouldCheck returns false before asking the parent class. showErrorForCode reads errorCode,
 * which subclasses set. It builds a dialog whose main button opens a configured page, a mail app
 * or a feedback mail. Day keys follow the server date when the app has one.
 */
package com.obnomex.baseapp.subscription;

import android.app.AlertDialog;
import android.content.ActivityNotFoundException;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Typeface;
import android.net.Uri;

import com.obnomex.baseapp.MainActivity;
import com.obnomex.p4p.App;
import com.obnomex.p4p.model.SubscriptionCheck;

import de.sz.obnomex.R;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.concurrent.TimeUnit;

public abstract class SubscriptionCheckBase extends SubscriptionCheck {
    /**
     * Empty by default, which leads to the plain message dialog in showErrorForCode.
     */
    protected String errorCode = "";

    public SubscriptionCheckBase(int mode, boolean fromLogin) {
        super(mode, fromLogin);
    }

    private SharedPreferences getPreferences() {
        // Opens the app's private preferences file (mode 0), which holds one boolean entry per
        // checked day.
        return App.getInstance().getSharedPreferences("ABO_CHECK_DAYS", 0);
    }

    /**
     * One key per calendar day of the server date (the device's date while no server time is
     * known), formatted day-month-year. On a new day the key is absent, so isCheckedToday reads
     * false.
     */
    private String getTodayKey() {
        Date serverDate = App.getInstance().getServerDate();
        return new SimpleDateFormat("dd-MM-yyyy", Locale.GERMANY).format(serverDate != null ? serverDate : new Date());
    }

    /**
     * The message always comes from getErrorMessage. The title is omitted when null or empty, and
     * the cancel button only dismisses.
     */
    private void showDialog(final MainActivity activity, String title, String buttonText, DialogInterface.OnClickListener onClickListener) {
        AlertDialog.Builder builder = new AlertDialog.Builder(activity);
        if (title != null && !title.isEmpty()) {
            builder.setTitle(title);
        }
        builder.setMessage(getErrorMessage()).setPositiveButton(buttonText, onClickListener).setNegativeButton("ABBRECHEN", new DialogInterface.OnClickListener() {
            @Override
            public final void onClick(DialogInterface dialogInterface, int which) {
                dialogInterface.dismiss();
            }
        });
        AlertDialog create = builder.create();
        // Runs on show because the dialog's buttons exist only from then. It sets the negative
        // button (BUTTON_NEGATIVE, -2) to the normal default typeface.
        create.setOnShowListener(new DialogInterface.OnShowListener() {
            @Override
            public final void onShow(DialogInterface dialogInterface) {
                ((AlertDialog) dialogInterface).getButton(-2).setTypeface(Typeface.DEFAULT, 0);
            }
        });
        create.show();
    }

    public abstract String getEmail();

    /**
     * Does nothing for a null activity. Codes "1" and "2" share the wrong-credentials dialog at
     * the end. "7", "101" and "error_no_abo" each get their own dialog. Any other code, including
     * the empty default, shows the error message with a single OK button.
     */
    public void showErrorForCode(final MainActivity mainActivity) {
        DialogInterface.OnClickListener onClickListener;
        if (mainActivity != null) {
            String title;
            String buttonText;
            // This block runs only when the code is neither "1" nor "2". Every branch inside
            // returns, so control reaches the code after the block only for those two codes.
            if (!this.errorCode.equals("1")) {
                if (!this.errorCode.equals("2")) {
                    if (this.errorCode.equals("7")) {
                        title = "Bestätigung erforderlich";
                        buttonText = mainActivity.getString(R.string.ssoErrorInfoMessageOpenUrlBtn);
                        onClickListener = new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialogInterface, int which) {
                                // The URL is read from config at click time, not when the dialog
                                // is built.
                                mainActivity.openUrl(App.getInstance().getState().getConfig().getProperty("ssoErrorCode7Url"));
                            }
                        };
                    } else if (this.errorCode.equals("101")) {
                        title = "Zu viele Geräte";
                        buttonText = mainActivity.getString(R.string.ssoErrorInfoMessageSendMailBtn);
                        onClickListener = new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialogInterface, int which) {
                                String mailAddress = App.getInstance().getState().getConfig().getProperty("ssoErrorMail");
                                Intent intent = new Intent("android.intent.action.SENDTO");
                                intent.setType("message/rfc822");
                                intent.setData(Uri.parse("mailto:" + mailAddress));
                                // When no app can handle the intent, the click does nothing.
                                try {
                                    mainActivity.startActivity(intent);
                                } catch (ActivityNotFoundException ignored) {
                                }
                            }
                        };
                    } else if (this.errorCode.equals("error_no_abo")) {
                        title = "Kein aktives Abo";
                        buttonText = mainActivity.getString(R.string.ssoErrorInfoMessageContactBtn);
                        onClickListener = new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialogInterface, int which) {
                                try {
                                    // If no mail app is found, the exception is swallowed and the
                                    // click has no effect.
                                    mainActivity.sendFeedbackMail(R.string.app_name, R.string.feedbackMailSubject, R.string.feedbackMailBodyTemplate, App.getInstance().getState().getConfig().getProperty("redaktionFeedbac"));
                                } catch (ActivityNotFoundException ignored) {
                                }
                            }
                        };
                    } else {
                        // Fallback for unknown codes. It returns here so that the shared
                        // credentials dialog below is not shown.
                        mainActivity.showMessageDialog(null, getErrorMessage(), mainActivity.getResources().getString(R.string.OK), null);
                        return;
                    }
                    showDialog(mainActivity, title, buttonText, onClickListener);
                    return;
                }
            }
            title = "Falsche Zugangsdaten";
            buttonText = mainActivity.getString(R.string.ssoErrorInfoMessageRemindPasswordUrlBtn);
            onClickListener = new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialogInterface, int which) {
                    mainActivity.openUrl(App.getInstance().getState().getConfig().getProperty("ssoErrorCode1Url"));
                }
            };
            showDialog(mainActivity, title, buttonText, onClickListener);
        }
    }

    /**
     * Reads false for any day never recorded, including the first run.
     */
    private boolean isCheckedToday() {
        return getPreferences().getBoolean(getTodayKey(), false);
    }

    @Override
    protected void onCheckPassed() {
        // Called when a check succeeds. From then on shouldCheck returns false until the day key
        // changes.
        getPreferences().edit().putBoolean(getTodayKey(), true).apply();
    }

    @Override
    public long getRefreshInterval() {
        // Five hours, i.e. 18,000,000 ms. Subclasses may override this.
        return TimeUnit.HOURS.toMillis(5L);
    }

    @Override
    public boolean shouldCheck() {
        // The daily flag is tested before the parent's rule, so once a day has passed a check,
        // further checks are skipped even if the parent would allow them.
        if (isCheckedToday()) {
            return false;
        }
        return super.shouldCheck();
    }
}
