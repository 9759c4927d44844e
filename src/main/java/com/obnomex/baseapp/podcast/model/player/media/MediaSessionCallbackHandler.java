/*
 * Turns media session transport callbacks and raw media-button key presses into calls on the
 * service's player, media session, noisy-audio receiver and foreground notification. It also keeps
 * the session metadata on the current item. Each public callback hands off to a private event
 * method that returns whether it acted, and onMediaButtonEvent reuses those methods for key
 * presses the base class left unhandled. Playing, seeking and skipping first ask for audio focus,
 * and focus changes pause, stop or later resume playback through the same callbacks. Metadata is
 * published without artwork at once, then again when the image has loaded.
 */
package com.obnomex.baseapp.podcast.model.player.media;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;
import android.media.AudioAttributes;
import android.media.AudioFocusRequest;
import android.media.AudioManager;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.media.MediaMetadataCompat;
import android.support.v4.media.session.MediaSessionCompat;
import android.support.v4.media.session.PlaybackStateCompat;
import android.view.KeyEvent;

import com.bumptech.glide.Glide;
import com.bumptech.glide.request.target.CustomTarget;
import com.bumptech.glide.request.transition.Transition;
import com.obnomex.baseapp.BaseApp;
import com.obnomex.baseapp.support.AnalyticsTracker;
import com.obnomex.events.EventTracker;
import com.obnomex.events.UiEventListener;

import java.util.ArrayList;
import java.util.List;

public class MediaSessionCallbackHandler extends MediaSessionCompat.Callback implements AudioManager.OnAudioFocusChangeListener, UiEventListener {
    private static final String DBG_TAG = "MediaSessionCallback";
    protected BaseMediaBrowserService mService;
    /**
     * Set only when a transient focus loss paused audio that was playing, and cleared on every
     * focus gain. Playback therefore resumes after that loss, but not after a pause the user made.
     */
    private boolean mPlayOnAudioFocus = false;
    /**
     * The item most recently passed to createMetaData, possibly null; the artwork callback
     * compares against it by reference.
     */
    private PlayableItem mMetaDataItem;

    public MediaSessionCallbackHandler(BaseMediaBrowserService service) {
        mService = service;
        // Makes uiEvent run whenever the player changes item, so metadata follows track changes
        // that did not pass through this handler.
        EventTracker.addListener("evAudioPlayerItemChanged", this);
    }

    /**
     * Publishes metadata for the item, or clears it when the item is null, and in both cases then
     * refreshes the foreground notification.
     */
    private void createMetaData(PlayableItem currentItem) {
        mMetaDataItem = currentItem;
        if (currentItem != null) {
            MediaMetadataCompat.Builder mmb = new MediaMetadataCompat.Builder();
            mmb.putString(MediaMetadataCompat.METADATA_KEY_MEDIA_ID, currentItem.getGuid());
            mmb.putText(MediaMetadataCompat.METADATA_KEY_DISPLAY_TITLE, currentItem.getTitle());
            mmb.putText(MediaMetadataCompat.METADATA_KEY_DISPLAY_SUBTITLE, currentItem.getSubtitle());
            mmb.putText(MediaMetadataCompat.METADATA_KEY_TITLE, currentItem.getTitle());
            mmb.putText(MediaMetadataCompat.METADATA_KEY_ARTIST, currentItem.getSubtitle());
            // Artwork is fetched only for a non-empty URL; without one the item is published with
            // text only.
            if (currentItem.getArtworkUrl() != null && currentItem.getArtworkUrl().length() > 0) {
                final MediaMetadataCompat.Builder finalMmb = mmb;

                // Glide decodes the image into a 500 by 500 bitmap later; until it arrives, the
                // session shows the text-only metadata published below.
                Glide.with(mService)
                        .asBitmap()
                        .load(currentItem.getArtworkUrl())
                        .into(new CustomTarget<Bitmap>(500, 500) {
                            @Override
                            public void onLoadCleared(Drawable drawable) {

                            }

                            // Runs asynchronously after the first setMetadata. It reuses the same
                            // builder, adds the bitmap as art and display icon, publishes again
                            // and calls startForegroundPlay so the artwork is picked up. Artwork
                            // arriving after metadata of another item was published is dropped.
                            @Override
                            public void onResourceReady(Bitmap resource, Transition<? super Bitmap> transition) {
                                if (currentItem != mMetaDataItem) {
                                    return;
                                }
                                finalMmb.putText(MediaMetadataCompat.METADATA_KEY_DISPLAY_TITLE, currentItem.getTitle());
                                finalMmb.putText(MediaMetadataCompat.METADATA_KEY_DISPLAY_SUBTITLE, currentItem.getSubtitle());
                                finalMmb.putText(MediaMetadataCompat.METADATA_KEY_TITLE, currentItem.getTitle());
                                finalMmb.putText(MediaMetadataCompat.METADATA_KEY_ARTIST, currentItem.getSubtitle());
                                finalMmb.putBitmap(MediaMetadataCompat.METADATA_KEY_ART, resource);
                                finalMmb.putBitmap(MediaMetadataCompat.METADATA_KEY_DISPLAY_ICON, resource);
                                mService.getMediaSession().setMetadata(finalMmb.build());
                                mService.startForegroundPlay();
                            }
                        });
                mService.getMediaSession().setMetadata(mmb.build());
            }
            mService.getMediaSession().setMetadata(mmb.build());
        } else {
            mService.getMediaSession().setMetadata(null);
        }

        mService.startForegroundPlay();
    }

    private boolean onFastForwardEvent() {
        // Adds 15000 to the current position, so 60000 becomes 75000; a target past the duration
        // can move to the next track in onSeekToEvent.
        return onSeekToEvent(mService.getPlayerInterface().getPosition() + 15000);
    }

    private boolean onPauseEvent() {
        try {
            mService.getPlayerInterface().pause();
            // unregisterReceiver throws when the receiver is not registered, for example when
            // playback is already paused. The catch then skips the state and notification updates
            // and reports false.
            mService.unregisterReceiver(mService.getBecomingNoisyReceiver());
            mService.setMediaPlaybackState(PlaybackStateCompat.STATE_PAUSED);
            mService.stopForegroundPlay();
            return true;
        } catch (Throwable t) {
            return false;
        }
    }

    /**
     * Same sequence as onPlay, but it reports the outcome; when focus is refused nothing changes
     * and false is returned.
     */
    private boolean onPlayEvent() {
        if (requestAudioFocus()) {
            mService.start();
            mService.getMediaSession().setActive(true);
            mService.getPlayerInterface().play();
            mService.registerReceiver(
                    mService.getBecomingNoisyReceiver(),
                    PlayerBecomingNoisyReceiver.INTENT_FILTER
            );
            mService.startForegroundPlay();
            mService.setMediaPlaybackState(PlaybackStateCompat.STATE_PLAYING);

            return true;
        } else {
            return false;
        }
    }

    private boolean onRewindEvent() {
        // Subtracts 15000, so a position of 10000 gives -5000, which onSeekToEvent clamps to 0.
        return onSeekToEvent(mService.getPlayerInterface().getPosition() - 15000);
    }

    private boolean onSeekToEvent(long pos) {
        // Without a current item there is nothing to seek in, so the request is rejected before
        // focus is requested.
        PlayableItem currentItem = mService.getPlayerInterface().getCurrentItem();
        if (currentItem == null) {
            return false;
        }

        if (requestAudioFocus()) {
            mService.start();
            if (!mService.getMediaSession().isActive()) {
                mService.getMediaSession().setActive(true);
            }

            mService.registerReceiver(
                    mService.getBecomingNoisyReceiver(),
                    PlayerBecomingNoisyReceiver.INTENT_FILTER
            );

            // Playback is paused during the jump and resumed only if it was running, so seeking a
            // paused item leaves it paused with its state untouched.
            boolean wasPlaying = mService.getPlayerInterface().isPlaying();
            if (wasPlaying) {
                mService.getPlayerInterface().pause();
            }

            pos = pos < 0 ? 0 : pos;
            // A target past the duration moves to the next track, if there is one, instead of
            // seeking. With duration 100000 and target 110000, the next track starts and the extra
            // 10000 is dropped. Without a next track, the position goes to seekTo unchanged.
            if (pos > mService.getPlayerInterface().getDuration() &&
                    mService.getPlayerInterface().canGoToNextTrack()) {
                // fast forward track over current item length
                mService.getPlayerInterface().goToNextTrack();
                // goToNextTrack changes the item, so metadata is republished here; playback state
                // is not set on this branch.
                createMetaData(mService.getPlayerInterface().getCurrentItem());
            } else {
                mService.getPlayerInterface().seekTo(pos);
                if (wasPlaying) {
                    mService.getPlayerInterface().play();
                    mService.setMediaPlaybackState(PlaybackStateCompat.STATE_PLAYING);
                }
            }

            return true;
        } else {
            return false;
        }
    }


    private boolean onSkipToNextEvent() {
        // Returns false when there is no next track or focus is refused, leaving the player
        // untouched.
        if (mService.getPlayerInterface().canGoToNextTrack()) {
            if (requestAudioFocus()) {
                mService.start();
                if (!mService.getMediaSession().isActive()) {
                    mService.getMediaSession().setActive(true);
                }

                mService.getPlayerInterface().goToNextTrack();
                mService.registerReceiver(
                        mService.getBecomingNoisyReceiver(),
                        PlayerBecomingNoisyReceiver.INTENT_FILTER
                );
                // The session is marked playing right after the track change, whatever the player
                // itself reports.
                createMetaData(mService.getPlayerInterface().getCurrentItem());
                mService.setMediaPlaybackState(PlaybackStateCompat.STATE_PLAYING);

                return true;
            }
        }

        return false;
    }

    private boolean onSkipToPreviousEvent() {
        // Mirrors onSkipToNextEvent for the previous track.
        if (mService.getPlayerInterface().canGoToPrevTrack()) {
            if (requestAudioFocus()) {
                mService.start();
                if (!mService.getMediaSession().isActive()) {
                    mService.getMediaSession().setActive(true);
                }

                mService.getPlayerInterface().goToPrevTrack();
                mService.registerReceiver(
                        mService.getBecomingNoisyReceiver(),
                        PlayerBecomingNoisyReceiver.INTENT_FILTER
                );
                createMetaData(mService.getPlayerInterface().getCurrentItem());
                mService.setMediaPlaybackState(PlaybackStateCompat.STATE_PLAYING);

                return true;
            }
        }

        return false;
    }

    private boolean onStopEvent() {
        // Releasing focus also unregisters the noisy receiver, so unplugging headphones after a
        // stop no longer reaches the player. The method returns true in every case.
        releaseAudioFocus();
        mService.stopForegroundPlay();
        mService.stopSelf();
        mService.getMediaSession().setActive(false);
        mService.getPlayerInterface().stop();
        mService.setMediaPlaybackState(PlaybackStateCompat.STATE_STOPPED);

        return true;
    }

    private boolean releaseAudioFocus() {
        AudioManager am = (AudioManager) mService.getSystemService(Context.AUDIO_SERVICE);
        try {
            if (am != null) {
                am.abandonAudioFocus(this);
            }

            // Unregistering a receiver that is not registered throws; the catch lets a stop that
            // follows a pause go through without failing.
            mService.unregisterReceiver(mService.getBecomingNoisyReceiver());
        } catch (Throwable t) {
            // ignored
        }

        return true;
    }

    private boolean requestAudioFocus() {
        AudioManager am = (AudioManager) mService.getSystemService(Context.AUDIO_SERVICE);
        // Starts at -1, so a missing audio service or an exception counts as refused.
        int status = -1;
        if (am != null) {
            try {
                // API 26 and later use an AudioFocusRequest. setWillPauseWhenDucked(true) makes
                // the system report duck events to onAudioFocusChange instead of lowering the
                // volume itself, and that method pauses on them.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                    status = am
                            .requestAudioFocus(new AudioFocusRequest.Builder(AudioManager.AUDIOFOCUS_GAIN)
                                    .setAudioAttributes(new AudioAttributes.Builder()
                                            .setUsage(AudioAttributes.USAGE_MEDIA)
                                            .setContentType(AudioAttributes.CONTENT_TYPE_SPEECH)
                                            .setLegacyStreamType(AudioManager.STREAM_MUSIC)
                                            .build())
                                    .setOnAudioFocusChangeListener(this)
                                    .setWillPauseWhenDucked(true)
                                    .build());
                } else {
                    status = am.requestAudioFocus(
                            this, AudioManager.STREAM_MUSIC, AudioManager.AUDIOFOCUS_GAIN);
                }
            } catch (Throwable t) {
            }
        }

        // Only an immediate grant counts; any other result makes the caller give up.
        return (status == AudioManager.AUDIOFOCUS_REQUEST_GRANTED);
    }

    @Override
    public void onAudioFocusChange(int focusChange) {
        // Acts on the app-wide audio player from BaseApp rather than the service's player
        // interface. It then runs the matching session callback, so focus, receiver, notification
        // and state follow.
        switch (focusChange) {
            case AudioManager.AUDIOFOCUS_GAIN:
                // resume playback
                if (mPlayOnAudioFocus &&
                        !BaseApp.getInstance().getAudioPlayer().isPlaying() &&
                        BaseApp.getInstance().getAudioPlayer().getCurrentItem() != null) {
                    // onPlay asks for focus again and calls play a second time after this direct
                    // call.
                    BaseApp.getInstance().getAudioPlayer().play();
                    onPlay();
                }
                mPlayOnAudioFocus = false;
                break;
            case AudioManager.AUDIOFOCUS_LOSS:
                // lost focus for an unbounded amount of time: stop playback
                BaseApp.getInstance().getAudioPlayer().stop();
                // onStop abandons focus, so this listener gets no further focus changes for the
                // request.
                onStop();
                break;
            case AudioManager.AUDIOFOCUS_LOSS_TRANSIENT:
            case AudioManager.AUDIOFOCUS_LOSS_TRANSIENT_CAN_DUCK:
                // Only a loss while playing arms the resume flag; a loss while paused leaves it
                // false.
                if (BaseApp.getInstance().getAudioPlayer().isPlaying()) {
                    mPlayOnAudioFocus = true;
                    BaseApp.getInstance().getAudioPlayer().pause();
                    onPause();
                }
                break;
        }
    }

    @Override
    public void onFastForward() {
        onFastForwardEvent();
    }

    @Override
    public boolean onMediaButtonEvent(Intent mediaButtonEvent) {
        // The base class first maps the key to the session callbacks; the code below runs only
        // when it reports the key as unhandled.
        boolean handled = super.onMediaButtonEvent(mediaButtonEvent);

        if (!handled) {
            Bundle extras = mediaButtonEvent.getExtras();
            // The extras and the key event inside them are used without null checks, so a
            // media-button intent must carry both.
            KeyEvent ke = (KeyEvent) extras.get("android.intent.extra.KEY_EVENT");

            // Only key-down acts, so one press triggers one action; key-up and unlisted keys
            // return false.
            if (ke.getAction() == KeyEvent.ACTION_DOWN) {
                if (ke.getKeyCode() == KeyEvent.KEYCODE_MEDIA_PAUSE) {
                    handled = onPauseEvent();
                } else if (ke.getKeyCode() == KeyEvent.KEYCODE_MEDIA_PLAY) {
                    handled = onPlayEvent();
                } else if (ke.getKeyCode() == KeyEvent.KEYCODE_MEDIA_PLAY_PAUSE) {
                    // Play-pause toggles on the player's own isPlaying, not on the session's
                    // playback state.
                    if (mService.getPlayerInterface().isPlaying()) {
                        handled = onPauseEvent();
                    } else {
                        handled = onPlayEvent();
                    }
                } else if (ke.getKeyCode() == KeyEvent.KEYCODE_MEDIA_NEXT
                        || ke.getKeyCode() == KeyEvent.KEYCODE_MEDIA_SKIP_FORWARD) {
                    handled = onSkipToNextEvent();
                } else if (ke.getKeyCode() == KeyEvent.KEYCODE_MEDIA_PREVIOUS
                        || ke.getKeyCode() == KeyEvent.KEYCODE_MEDIA_SKIP_BACKWARD) {
                    handled = onSkipToPreviousEvent();
                } else if (ke.getKeyCode() == KeyEvent.KEYCODE_MEDIA_FAST_FORWARD) {
                    handled = onFastForwardEvent();
                } else if (ke.getKeyCode() == KeyEvent.KEYCODE_MEDIA_REWIND) {
                    handled = onRewindEvent();
                } else if (ke.getKeyCode() == KeyEvent.KEYCODE_MEDIA_STOP) {
                    handled = onStopEvent();
                }
            }
        }

        return handled;
    }

    @Override
    public void onPause() {
        onPauseEvent();
    }

    @Override
    public void onPlay() {
        // When focus is refused the request is silently dropped; onPlayEvent is the variant that
        // reports the outcome.
        if (requestAudioFocus()) {
            mService.start();
            mService.getMediaSession().setActive(true);
            mService.getPlayerInterface().play();
            mService.registerReceiver(
                    mService.getBecomingNoisyReceiver(),
                    PlayerBecomingNoisyReceiver.INTENT_FILTER
            );
            mService.startForegroundPlay();
            mService.setMediaPlaybackState(PlaybackStateCompat.STATE_PLAYING);
        }
    }

    @Override
    public void onPlayFromMediaId(String mediaId, Bundle extras) {
        PlayableItem playableItem =
                ContentManager.get().findItem(mediaId);
        // An unknown media ID is ignored.
        if (playableItem == null) {
            return;
        }

        // -1 means no seek. Bundle.getLong returns 0 for a missing key, so extras without a
        // position start playback from 0.
        long playbackPos = -1;
        List<PlayableItem> playList = new ArrayList<>();
        if (extras != null) {
            playbackPos = extras.getLong("playback_position");
            ArrayList<String> playListGuids = extras.getStringArrayList("playlist");
            if (playListGuids != null) {
                // Guids that are not found are skipped, so the playlist may be shorter than
                // requested, or empty.
                for (String itemGuid : playListGuids) {
                    PlayableItem item = ContentManager.get()
                            .findItem(itemGuid);
                    if (item != null) {
                        playList.add(item);
                    }
                }
            }
        }

        BaseApp.getInstance().getAudioPlayer().prepare(playableItem, playList, null);
        if (playbackPos >= 0) {
            BaseApp.getInstance().getAudioPlayer().seekTo(playbackPos);
        }
        // Metadata is published before onPlay requests focus; if focus is refused the item stays
        // prepared but does not play.
        createMetaData(playableItem);
        onPlay();
    }

    @Override
    public void onPrepareFromMediaId(String mediaId, Bundle extras) {
        // Does no preparation of its own; the base implementation runs unchanged.
        super.onPrepareFromMediaId(mediaId, extras);
    }

    @Override
    public void onRewind() {
        onRewindEvent();
    }

    @Override
    public void onSeekTo(long pos) {
        onSeekToEvent(pos);
    }

    @Override
    public void onSkipToNext() {
        onSkipToNextEvent();
    }

    @Override
    public void onSkipToPrevious() {
        onSkipToPreviousEvent();
    }

    @Override
    public void onStop() {
        onStopEvent();
    }

    @Override
    public boolean uiEvent(String eventName, Object object) {
        // Returns false only when there is no service; every other event, handled or not, returns
        // true.
        if (mService == null) {
            return false;
        }

        if (eventName.equals(
                "evAudioPlayerItemChanged"
        ) &&
                object instanceof AudioPlayer) {
            PlayableItem currentItem =
                    ((AudioPlayer) object).getCurrentItem();
            // A null current item clears the session metadata; only a non-null item is reported to
            // analytics.
            createMetaData(currentItem);
            if (currentItem != null) {
                AnalyticsTracker.trackEvent("app_event",
                        "play-article",
                        currentItem.getTitle()
                );
            }
        }

        return true;
    }
}
