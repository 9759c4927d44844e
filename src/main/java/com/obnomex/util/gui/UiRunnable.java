/*
 * Runs runOnUi directly when already on the main thread, or otherwise posts itself to the main
 * looper so that the next run takes that direct branch.
 */
package com.obnomex.util.gui;

import android.os.Handler;
import android.os.Looper;

/**
 * A task for the UI thread: run from any thread, it does its work in runOnUi on the main looper.
 */
public abstract class UiRunnable implements Runnable {

	@Override
	public void run() {
		if (Looper.myLooper() == Looper.getMainLooper())
			runOnUi();
		else
			new Handler(Looper.getMainLooper()).post(this);
	}

	protected abstract void runOnUi();
}
