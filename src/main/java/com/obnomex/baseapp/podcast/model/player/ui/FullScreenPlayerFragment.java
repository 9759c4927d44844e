/*
 * Shows a full-screen dialog for the podcast player and sends every user action to the activity's
 * MediaControllerCompat transport controls, never to the player directly. The display reads
 * AudioPlayer: onStart subscribes to its state and item events through EventTracker and draws
 * once, and updatePosition then reschedules itself every second on the main-thread handler while
 * the fragment is started. The dragging flag links the seek bar listener and that refresh loop,
 * and shownGuid keeps the title and artwork from being reloaded for the same item.
 */
package com.obnomex.baseapp.podcast.model.player.ui;

import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.support.v4.media.session.MediaControllerCompat;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.SeekBar;
import android.widget.TextView;

import androidx.fragment.app.DialogFragment;

import com.bumptech.glide.Glide;
import com.obnomex.baseapp.BaseApp;
import com.obnomex.baseapp.podcast.model.player.media.AudioPlayer;
import com.obnomex.baseapp.podcast.model.player.media.PlayableItem;
import com.obnomex.events.EventTracker;
import com.obnomex.events.UiEventListener;

import de.sz.obnomex.R;

/**
 * The full-screen player: title and artwork of the current item, play/pause, a seek bar, 15 s
 * back and forward, previous and next. Every action goes to the media session's transport
 * controls; the display follows the app's AudioPlayer.
 */
public class FullScreenPlayerFragment extends DialogFragment implements UiEventListener {

    private final Handler handler = new Handler(Looper.getMainLooper());
    /**
     * One Runnable instance, so removeCallbacks can find and cancel the pending refresh.
     */
    private final Runnable updateAction = this::updatePosition;

    private ImageView artwork;
    private TextView title;
    private SeekBar seekBar;
    private Button playPause;
    private String shownGuid;
    /**
     * True while the user holds the seek bar thumb; the refresh loop then leaves the bar alone.
     */
    private boolean dragging;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setStyle(STYLE_NO_TITLE, android.R.style.Theme_Black_NoTitleBar_Fullscreen);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.fragment_fullscreen_player, container, false);
        artwork = v.findViewById(R.id.playerArtwork);
        title = v.findViewById(R.id.playerTitle);
        seekBar = v.findViewById(R.id.playerSeekBar);
        playPause = v.findViewById(R.id.playerPlayPauseButton);

        playPause.setOnClickListener(b -> {
            // getTransportControls is null while the activity has no media controller; the tap
            // then does nothing.
            MediaControllerCompat.TransportControls controls = getTransportControls();
            if (controls == null) return;
            // The choice follows AudioPlayer's own playing flag, not the session's playback state.
            if (getPlayer().isPlaying()) {
                controls.pause();
            } else {
                controls.play();
            }
        });
        v.findViewById(R.id.playerRewindButton).setOnClickListener(b -> {
            if (getTransportControls() != null) getTransportControls().rewind();
        });
        v.findViewById(R.id.playerForwardButton).setOnClickListener(b -> {
            if (getTransportControls() != null) getTransportControls().fastForward();
        });
        v.findViewById(R.id.playerPreviousButton).setOnClickListener(b -> {
            if (getTransportControls() != null) getTransportControls().skipToPrevious();
        });
        v.findViewById(R.id.playerNextButton).setOnClickListener(b -> {
            if (getTransportControls() != null) getTransportControls().skipToNext();
        });
        seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar bar, int progress, boolean fromUser) {
            }

            @Override
            public void onStartTrackingTouch(SeekBar bar) {
                dragging = true;
            }

            @Override
            public void onStopTrackingTouch(SeekBar bar) {
                dragging = false;
                if (getTransportControls() != null) {
                    // The bar's progress is sent as the seek position, so it carries the same unit
                    // as the position and duration set in updatePosition.
                    getTransportControls().seekTo(bar.getProgress());
                }
            }
        });
        return v;
    }

    @Override
    public void onStart() {
        super.onStart();
        EventTracker.addListener(AudioPlayer.EV_AUDIO_PLAYER_STATE_CHANGED, this);
        EventTracker.addListener(AudioPlayer.EV_AUDIO_PLAYER_ITEM_CHANGED, this);
        // Listeners are added here but not removed in onStop; uiEvent drops them once the view is
        // gone.
        updateUi();
    }

    @Override
    public void onStop() {
        super.onStop();
        // Stops the refresh loop; the next onStart restarts it through updateUi.
        handler.removeCallbacks(updateAction);
    }

    private AudioPlayer getPlayer() {
        return BaseApp.getInstance().getAudioPlayer();
    }

    private MediaControllerCompat.TransportControls getTransportControls() {
        MediaControllerCompat controller = getActivity() != null
                ? MediaControllerCompat.getMediaController(getActivity()) : null;
        return controller != null ? controller.getTransportControls() : null;
    }

    private void updateUi() {
        PlayableItem item = getPlayer().getCurrentItem();
        // getGuid is dereferenced, so a current item needs a non-null guid; with no item the last
        // title and artwork stay.
        if (item != null && !item.getGuid().equals(shownGuid)) {
            shownGuid = item.getGuid();
            title.setText(item.getTitle());
            Glide.with(this).load(item.getArtworkUrl())
                    .placeholder(R.drawable.audio_article_placeholder)
                    .into(artwork);
        }
        playPause.setText(getPlayer().isPlaying() ? R.string.playerPause : R.string.playerPlay);
        updatePosition();
    }

    private void updatePosition() {
        // Clearing first keeps at most one refresh pending, even when updateUi and the loop both
        // call this.
        handler.removeCallbacks(updateAction);
        long duration = getPlayer().getDuration();
        if (!dragging) {
            // A duration of zero or below gives max 0, and a negative position is shown as 0.
            seekBar.setMax(duration > 0 ? (int) duration : 0);
            seekBar.setProgress((int) Math.max(0, getPlayer().getPosition()));
        }
        // Only a started fragment with a view reschedules, so after onStop no further update is
        // queued.
        if (isStarted()) {
            handler.postDelayed(updateAction, 1000);
        }
    }

    private boolean isStarted() {
        return isAdded() && getView() != null && getLifecycle().getCurrentState().isAtLeast(androidx.lifecycle.Lifecycle.State.STARTED);
    }

    @Override
    public boolean uiEvent(String event, Object data) {
        // false unsubscribes once the dialog is gone
        if (!isAdded() || getView() == null) {
            return false;
        }
        // Any event, state or item change, redraws the whole display and restarts the refresh
        // timer.
        updateUi();
        return true;
    }
}
