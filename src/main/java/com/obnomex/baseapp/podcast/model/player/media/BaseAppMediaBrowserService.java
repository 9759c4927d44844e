/*
 * Media browser service whose player is the app-wide audio player from BaseApp. Before the
 * inherited start handling runs, it turns play and pause action intents into calls on the media
 * session's transport controls.
 */
package com.obnomex.baseapp.podcast.model.player.media;

import android.content.Intent;

import com.obnomex.baseapp.BaseApp;

public class BaseAppMediaBrowserService extends BaseMediaBrowserService {

    public static final String EV_MEDIA_SESSION_PLAYBACK_STATE_CHANGED = "mediaSessionPlaybackStateChanged";
    public static final String EV_MEDIA_SESSION_METADATA_CHANGED = "mediaSessionMetadataChanged";

    public static final String MEDIA_BROWSER_PLAY_ACTION = "com.obnomex-technologies.audio.action.PLAY";
    public static final String MEDIA_BROWSER_PAUSE_ACTION = "com.obnomex-technologies.audio.action.PAUSE";

    @Override
    public PlayerInterface getPlayerInterface() {
        return BaseApp.getInstance().getAudioPlayer();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Actions match case-insensitively. A null intent, a null action or any other action goes
        // straight to the superclass with no transport call.
        if (intent != null && intent.getAction() != null
                && intent.getAction().equalsIgnoreCase(MEDIA_BROWSER_PAUSE_ACTION)) {
            mMediaSession.getController().getTransportControls().pause();
        } else if (intent != null && intent.getAction() != null
                && intent.getAction().equalsIgnoreCase(MEDIA_BROWSER_PLAY_ACTION)) {
            mMediaSession.getController().getTransportControls().play();
        }

        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    public void onTaskRemoved(Intent rootIntent) {
        super.onTaskRemoved(rootIntent);
    }


}
