/*
 * Stops the app's AudioPlayer when it receives a broadcast, here the player notification's delete
 * intent; when the app holds no player there is nothing to stop.
 */
package com.obnomex.baseapp;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.obnomex.baseapp.podcast.model.player.media.AudioPlayer;

/**
 * Receives the delete intent of the player notification: once the user swipes the (paused)
 * notification away, playback is stopped.
 */
public class NotificationDismissedReceiver extends BroadcastReceiver {

	@Override
	public void onReceive(Context context, Intent intent) {
		AudioPlayer player = BaseApp.getInstance().getAudioPlayer();
		if (player != null)
			player.stop();
	}
}
