/*
 * Pauses the player when the system broadcasts that audio is becoming noisy, such as when
 * headphones are unplugged. The media session handler registers it when playback or seeking starts
 * and unregisters it on pause or stop.
 */
package com.obnomex.baseapp.podcast.model.player.media;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.media.AudioManager;

import java.lang.ref.WeakReference;

public class PlayerBecomingNoisyReceiver extends BroadcastReceiver {
    public static IntentFilter INTENT_FILTER = new IntentFilter(AudioManager.ACTION_AUDIO_BECOMING_NOISY);
    /**
     * Held weakly so the receiver does not keep the player alive; once the player is collected,
     * broadcasts are ignored.
     */
    protected WeakReference<PlayerInterface> mPlayer;

    public PlayerBecomingNoisyReceiver(PlayerInterface player) {
        mPlayer = new WeakReference<>(player);
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        if (AudioManager.ACTION_AUDIO_BECOMING_NOISY.equals(intent.getAction())) {
            PlayerInterface player = mPlayer.get();
            if (player != null) {
                player.pause();
            }
        }
    }
}
