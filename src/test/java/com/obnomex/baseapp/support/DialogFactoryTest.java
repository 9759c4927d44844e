/*
 * Shows a DialogFactory dialog built from a message, a title resource and a negative button, then
 * checks that it is showing, cannot be cancelled and carries the title and message in its alert
 * views.
 */
package com.obnomex.baseapp.support;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.os.Looper;
import android.widget.TextView;

import com.obnomex.p4p.P4PActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import de.sz.obnomex.R;

@RunWith(RobolectricTestRunner.class)
public class DialogFactoryTest {

	@Test
	public void showsTitleAndMessageOnTheAppsActivityAndIsNotCancelable() {
		// The builder is never handed this activity, so the activity must be running before show
		// is called.
		P4PActivity activity = Robolectric.buildActivity(P4PActivity.class).setup().get();
		DialogFactory.DialogBuilder builder = new DialogFactory().newBuilder("Keine Verbindung")
				.setTitleRes(R.string.player_error_title)
				.negativeButton("Schließen", null);
		builder.show();
		// Idling the main looper runs anything that show posted before the dialog is inspected.
		shadowOf(Looper.getMainLooper()).idle();

		Dialog dialog = builder.dialog;
		assertTrue(dialog.isShowing());
		assertEquals(activity.getString(R.string.player_error_title),
				((TextView) dialog.findViewById(androidx.appcompat.R.id.alertTitle)).getText().toString());
		assertEquals("Keine Verbindung",
				((TextView) dialog.findViewById(android.R.id.message)).getText().toString());
		assertFalse(shadowOf(dialog).isCancelable());
	}
}
