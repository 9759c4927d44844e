/*
 * Decides on each launch whether to ask the user to rate the app, and shows a three-button dialog;
 * its counters live in the private "apprater" preferences. showIfNeeded counts launches, stores
 * the first-launch time and passes its own editor to showRatingDialog, so the button handlers
 * write to the same preferences. The positive and negative buttons set "dontshowagain", which
 * stops all later prompts. The neutral button sets "isdelayed" and resets the launch count, which
 * raises the threshold for the next prompt.
 */
package com.obnomex.baseapp;

import android.app.AlertDialog;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;

import com.obnomex.p4p.App;

import de.sz.obnomex.R;

public class AppRater {
	public static void showIfNeeded (final Context context) {		
		SharedPreferences preferences = context.getSharedPreferences ("apprater", Context.MODE_PRIVATE);
		if (preferences.getBoolean ("dontshowagain", false)) { 
			return ; 
		}
		SharedPreferences.Editor editor = preferences.edit();
		
		// The count goes up before any check, so the fifth call is the first that can show the
		// dialog.
		long launch_count = preferences.getLong ("launch_count", 0) + 1;
		editor.putLong("launch_count", launch_count);
		
		Long date_firstLaunch = preferences.getLong("date_firstlaunch", 0);
		if (date_firstLaunch == 0) {
			date_firstLaunch = System.currentTimeMillis();
			editor.putLong("date_firstlaunch", date_firstLaunch);
		}		
		
		long ignoreDays = 0;
		long ignoreLaunches = 5;
		
		if (launch_count >= 5) {	
			// ignoreDays is 0, so the time test passes on every launch once the first time is
			// stored. Without a delay the dialog shows from launch 5 on. After the neutral button
			// resets the count to 0, the prompt needs ignoreLaunches + 5, that is 10 further
			// launches.
			if (System.currentTimeMillis () >= date_firstLaunch + ignoreDays && (!isDelayed(context) || launch_count >= ignoreLaunches + 5) ) {
				showRatingDialog(context, editor, false);
			}
		}
		// Commits the new count and first-launch time at once; a button tapped later commits again
		// through the same editor.
		editor.commit();
	}
	
	private static boolean isDelayed(final Context context) {
		SharedPreferences preferences = context.getSharedPreferences ("apprater", Context.MODE_PRIVATE);
		return preferences.getBoolean ("isdelayed", false);
	}
	
	/**
	 * With a null editor the dialog still shows but no choice is stored; disableDelay hides the
	 * neutral button.
	 */
	public static void showRatingDialog(final Context context, final SharedPreferences.Editor editor, boolean disableDelay) {
		AlertDialog.Builder builder = new AlertDialog.Builder (context);
		builder.setTitle ("Sind Sie mit der App zufrieden?");
		
		builder.setPositiveButton ("Ja", new DialogInterface.OnClickListener () {
			@Override
			public void onClick (DialogInterface dialog, int which) {
				if (editor != null) {
					editor.putBoolean ("dontshowagain", true);
					editor.commit ();
				}
				try {
					context.startActivity (new Intent (Intent.ACTION_VIEW, Uri.parse ("market://details?id=de.sz.obnomex")));
				} catch (ActivityNotFoundException e) {
				}
				dialog.dismiss ();
			}
		});
		
		if( !disableDelay ) {
			builder.setNeutralButton ("sp\u00e4ter erinnern", new DialogInterface.OnClickListener () {
				@Override
				public void onClick (DialogInterface dialog, int which) {
					if (editor != null) {
						editor.putBoolean("isdelayed", true);
						editor.putLong ("launch_count", 0);
						editor.commit ();
					}
					dialog.dismiss ();
				}
			});
		}
		
		builder.setNegativeButton ("nein", new DialogInterface.OnClickListener () {
			@Override
			public void onClick (DialogInterface dialog, int which) {
				if (editor != null) {
					editor.putBoolean ("dontshowagain", true);
					editor.commit ();
				}
				
				MainActivity mainActivity = (MainActivity)App.getInstance().getActivity();
				mainActivity.sendFeedbackMail(R.string.app_name, R.string.feedbackMailSubject, R.string.feedbackMailBodyTemplate, App.getInstance().getState().getConfig().getProperty("redaktionFeedbac"));
				
				dialog.dismiss ();
			}
		});
		builder.setCancelable(false);
		AlertDialog dialog = builder.create();
		dialog.show();		
	}
}
