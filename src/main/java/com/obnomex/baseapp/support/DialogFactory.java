/*
 * DialogBuilder collects a message, a title, up to three buttons and options, and show() turns
 * them into an AlertDialog on the current activity's UI thread. The built dialog is kept and
 * reused until the activity changes. With a positive dismissDelay, the builder posts itself as the
 * task that dismisses the dialog later.
 */
package com.obnomex.baseapp.support;

import android.content.DialogInterface;

import androidx.appcompat.app.AlertDialog;

import com.obnomex.events.EventTracker;
import com.obnomex.p4p.App;

public class DialogFactory {

	/**
	 * DialogBuilder is an inner class, so each builder keeps a reference to this factory.
	 */
	public DialogBuilder newBuilder(CharSequence text) {
		return new DialogBuilder(text);
	}

	/**
	 * Implements Runnable so that it can be posted to the view as its own delayed dismiss task.
	 */
	public class DialogBuilder implements Runnable {

		protected CharSequence message;
		protected CharSequence title;

		protected CharSequence negativeText;

		protected CharSequence positiveText;

		protected Runnable negativeAction;

		protected Runnable positiveAction;

		protected Runnable neutralAction;

		protected CharSequence neutralText;

		protected String positiveEventName;

		protected String negativeEventName;
		protected String neutralEventName;

		protected Object positiveEventParam;

		protected Object negativeEventParam;
		protected Object neutralEventParam;

		/**
		 * False blocks every way of cancelling; true lets the back key cancel but still ignores
		 * touches outside the dialog.
		 */
		protected boolean cancelable = false;

		/**
		 * In milliseconds; 0 or less means no automatic dismissal, so 3000 closes the dialog three
		 * seconds after show().
		 */
		protected int dismissDelay = 0;

		protected AlertDialog dialog;

		public DialogBuilder(CharSequence text) {
			this.message = text;
		}

		protected AlertDialog buildDialog() {
			AlertDialog.Builder builder;
			builder = new AlertDialog.Builder(App
					.getInstance().getActivity());

			if (message != null) {
				builder.setMessage(message);
			}
			if (title != null) {
				builder.setTitle(title);
			}
			// Each button uses its Runnable if one is set, otherwise posts its tracker event if a
			// name is set, otherwise only closes the dialog. A button without text is left out
			// entirely.
			if (positiveText != null) {
				if (positiveAction != null) {
					builder.setPositiveButton(positiveText, new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int which) {
							positiveAction.run();
						}
					});

				} else if (positiveEventName != null) {
					builder.setPositiveButton(positiveText, new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int which) {
							EventTracker.postEvent(positiveEventName,
									positiveEventParam);
						}
					});

				} else
					builder.setPositiveButton(positiveText, null);
			}
			if (negativeText != null) {
				if (negativeAction != null) {
					builder.setNegativeButton(negativeText, new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int which) {
							negativeAction.run();
						}
					});

				} else if (negativeEventName != null) {
					builder.setNegativeButton(negativeText, new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int which) {
							EventTracker.postEvent(negativeEventName,
									negativeEventParam);
						}
					});

				} else
					builder.setNegativeButton(negativeText, null);
			}
			if (neutralText != null) {
				if (neutralAction != null) {
					builder.setNeutralButton(neutralText, new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int which) {
							neutralAction.run();
						}
					});

				} else if (neutralEventName != null) {
					builder.setNeutralButton(neutralText, new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int which) {
							EventTracker.postEvent(neutralEventName,
									neutralEventParam);
						}
					});

				} else
					builder.setNeutralButton(neutralText, null);
			}
			if (!cancelable)
				builder.setCancelable(false);
			AlertDialog dialog = builder.create();
			if (cancelable)
				dialog.setCanceledOnTouchOutside(false);
			return dialog;
		}

		/**
		 * Clears the event name and parameter so a stale event cannot be posted; a null action
		 * leaves a button that only closes.
		 */
		public DialogBuilder negativeButton(CharSequence text, Runnable action) {
			this.negativeText = text;
			this.negativeAction = action;
			this.negativeEventName = null;
			this.negativeEventParam = null;
			return this;
		}

		/**
		 * Resolves the string through the App instance, so that instance must exist.
		 */
		public DialogBuilder setTitleRes(int resId) {
			return this.setTitle(App.getInstance()
					.getText(resId));
		}

		public DialogBuilder setTitle(CharSequence text) {
			this.title = text;
			return this;
		}

		/**
		 * Does nothing when there is no App instance or current activity. Building and showing run
		 * on the UI thread, as Android dialogs need.
		 */
		public void show() {
			if (App.getInstance() != null
					&& App.getInstance()
							.getActivity() != null)
				App.getInstance()
						.getActivity().runOnUiThread(new Runnable() {

							public void run() {
								try {
									// rebuild the dialog when missing or bound to another activity
									if (dialog == null
											|| dialog.getContext() != App
													.getInstance()
													.getActivity())
										dialog = buildDialog();
									// Any Throwable from building or showing is printed and
									// dropped, so the caller never sees a failure.
									dialog.show();

									// dismiss automatically after the delay
									if (dismissDelay > 0)
										App
												.getInstance()
												.getActivity().getWindow()
												.getDecorView()
												.postDelayed(DialogBuilder.this, dismissDelay);

								} catch (Throwable e) {
									e.printStackTrace();
								}
							}
						});
		}

		@Override
		public void run() {
			// dismisses the dialog; posted by show() for automatic removal
			try {
				// A null dialog or a failed dismiss is silently ignored.
				dialog.dismiss();
			} catch (Throwable t) {
			}
		}

	}
}
