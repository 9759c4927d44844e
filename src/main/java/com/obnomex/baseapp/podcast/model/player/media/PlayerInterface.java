/*
 * Playback operations the media session handler drives: transport controls, position and duration
 * for seeking, track navigation, and binding to a media session.
 */
package com.obnomex.baseapp.podcast.model.player.media;

import android.support.v4.media.session.MediaSessionCompat;

public interface PlayerInterface {
    void stop();

    PlayableItem getCurrentItem();

    void pause();

    boolean play();

    void connectToMediaSession(MediaSessionCompat mediaSession);

    long getPosition();

    boolean isPlaying();

    void seekTo(long pos);

    boolean canGoToNextTrack();

    boolean canGoToPrevTrack();

    /**
     * The handler ignores the returned flag and checks canGoToNextTrack beforehand instead.
     */
    boolean goToNextTrack();

    boolean goToPrevTrack();

    long getDuration();
}
