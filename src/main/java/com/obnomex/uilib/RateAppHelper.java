/*
 * Decides when to show a "rate this app" dialog, using static state shared across the process.
 * onUserInteraction counts interactions only while rating is enabled, not yet consumed, ready and
 * past the minimum sessions. The dialog appears once the count reaches the threshold and the allow
 * time has passed. Its buttons either open the store and mark it consumed, postpone it by
 * remindDelayMs, or mark it consumed. The consumed version code and the allow time go to
 * SharedPreferences. With the initial values here, the gate in onUserInteraction stays closed.
 */
package com.obnomex.uilib;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.util.Log;

import com.obnomex.p4p.App;
import com.obnomex.util.StoreLinks;

import de.sz.obnomex.R;

// Helper class for providing rate dialog
public class RateAppHelper
{
	private static boolean rateEnabled = false;
	private static boolean rateReady = false;
	private static boolean consumed = true;

	private static int interactionThreshold = Integer.MAX_VALUE;
	private static int interactionCount = 0;

	private static long allowTimeMs = 0;
	private static long remindDelayMs = 0;
	private static int minSessions = 0;

	private static int sessionCount = 0;

	/**
	 * Any failure, including a missing package, yields 0.
	 */
	public static int getVersionCode(Context con)
	{
		try
		{
			return con.getPackageManager().getPackageInfo(con.getPackageName(), 0).versionCode;
		}
		catch (Throwable e)
		{

		}
		return 0;
	}


	private static void markConsumed(Activity activity)
	{
		consumed = true;
		putIntPreference(activity, "consumedVC", getVersionCode(activity));
		// Resetting the stored allow time to 0 means a stale reminder does not delay a later
		// prompt.
		putLongPreference(activity, "timeToAllowMs", 0);
	}

	private static void remindLater(Activity activity)
	{
		// For example, with remindDelayMs of 86,400,000 the dialog is held back for one day.
		// interactionCount is not reset, so the first interaction after that time shows it again.
		allowTimeMs = System.currentTimeMillis() + remindDelayMs;
		putLongPreference(activity, "timeToAllowMs", allowTimeMs);
	}

	private static void onDeclined(Activity activity)
	{
		markConsumed(activity);
	}

	private static void openStoreListing(Activity activity)
	{
		try
		{
			App app = App.getInstance();
			boolean ov = app.isTrialMode();

			activity.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(StoreLinks.getStoreUrl(ov, activity.getPackageName()))));
			// The prompt is marked consumed only when startActivity did not throw. A failure is
			// swallowed and leaves the prompt eligible.
			markConsumed(activity);
		}
		catch (Throwable e)
		{

		}
	}


	private static void showRateDialog(final Activity activity)
	{
		// Posted to the UI thread because onUserInteraction may be called from elsewhere and
		// dialogs must be built on the main thread.
		activity.runOnUiThread(new Runnable()
		{
			@Override
			public void run()
			{
				AlertDialog.Builder builder = new AlertDialog.Builder(activity);
				String rateAppTitle = activity.getString(R.string.rate_app_title);
				String appName = activity.getString(R.string.app_name);
				// The title resource is used as a format string taking the app name, and an empty
				// title means no title is set.
				if (rateAppTitle.length() > 0)
					builder.setTitle(String.format(rateAppTitle, appName));
				builder.setMessage(R.string.rate_app_message);
				builder.setPositiveButton(R.string.rate_app_now, new DialogInterface.OnClickListener()
				{
					@Override
					public void onClick(DialogInterface dialog, int which)
					{
						dialog.dismiss();
						openStoreListing(activity);
					}
				});
				// The "later" button is offered only when a positive reminder delay exists.
				if (remindDelayMs > 0)
				{
					builder.setNeutralButton(R.string.rate_app_later, new DialogInterface.OnClickListener()
					{
						@Override
						public void onClick(DialogInterface dialog, int which)
						{
							dialog.dismiss();
							remindLater(activity);
						}
					});
				}

				builder.setNegativeButton(R.string.rate_app_never, new DialogInterface.OnClickListener()
				{
					@Override
					public void onClick(DialogInterface dialog, int which)
					{
						dialog.dismiss();
						onDeclined(activity);
					}
				});
				// Not cancelable, so the user must choose one of the buttons and every dismissal
				// updates the state.
				builder.setCancelable(false);
				builder.create().show();
			}
		});
	}

	public static void onUserInteraction(Activity activity)
	{
		if (rateEnabled && !consumed && rateReady && sessionCount >= minSessions)
		{
			interactionCount++;
            Log.i("rate", "onUserInteractionCount=" + interactionCount);
			if (interactionCount >= interactionThreshold && System.currentTimeMillis() > allowTimeMs)
				showRateDialog(activity);
		}
	}

	private static void putIntPreference(Context context, String pref, int val)
	{
		SharedPreferences.Editor editor =
				context.getSharedPreferences("rpspstore", Context.MODE_PRIVATE).edit();
		editor.putInt(pref, val);
		// commit writes synchronously on the calling thread, here the UI thread from the button
		// handlers.
		editor.commit();
	}

	private static void putLongPreference(Context context, String pref, long val)
	{
		SharedPreferences.Editor editor =
				context.getSharedPreferences("rpspstore", Context.MODE_PRIVATE).edit();
		editor.putLong(pref, val);
		editor.commit();
	}
}
