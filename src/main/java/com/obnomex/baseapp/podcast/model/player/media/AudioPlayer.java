/*
 * Wraps one ExoPlayer that plays an ordered list of PlayableItem objects and tracks which item is
 * current. prepare turns the items into URIs (the downloaded URL if the item is downloaded, else
 * the content URL). prepareUri builds one progressive source or a concatenated source from those
 * URIs and seeks to the requested item, deferring the seek until the timeline has windows if
 * needed. The anonymous listener handles player callbacks, maps the playing window back to an item
 * through mCurrPlaylistUris, and posts state, item, speed, end and error events through
 * EventTracker. The transport methods act on the same player, and attached control views are held
 * by weak reference.
 */
package com.obnomex.baseapp.podcast.model.player.media;

import android.content.Context;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.media.session.MediaSessionCompat;
import android.view.View;

import com.google.android.exoplayer2.C;
import com.google.android.exoplayer2.DefaultLoadControl;
import com.google.android.exoplayer2.DefaultRenderersFactory;
import com.google.android.exoplayer2.ExoPlayer;
import com.google.android.exoplayer2.MediaItem;
import com.google.android.exoplayer2.PlaybackException;
import com.google.android.exoplayer2.PlaybackParameters;
import com.google.android.exoplayer2.Player;
import com.google.android.exoplayer2.SimpleExoPlayer;
import com.google.android.exoplayer2.Timeline;
import com.google.android.exoplayer2.Tracks;
import com.google.android.exoplayer2.ext.mediasession.MediaSessionConnector;
import com.google.android.exoplayer2.source.ConcatenatingMediaSource;
import com.google.android.exoplayer2.source.MediaSource;
import com.google.android.exoplayer2.source.ProgressiveMediaSource;
import com.google.android.exoplayer2.trackselection.DefaultTrackSelector;
import com.google.android.exoplayer2.ui.PlayerControlView;
import com.google.android.exoplayer2.upstream.DefaultDataSourceFactory;
import com.google.android.exoplayer2.upstream.DefaultHttpDataSource;
import com.obnomex.baseapp.BaseApp;
import com.obnomex.events.EventTracker;
import com.obnomex.events.UiEventListener;

import de.sz.obnomex.R;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;

public class AudioPlayer implements PlayerInterface, UiEventListener {

    public static final String TAG = "PodcastPlayer";
    private static final boolean DBG      = false;

    /**
     * Playback speeds as multipliers; index 2 (SPEED_DEFAULT_TEMPO_INDEX) gives 1.0f, normal
     * speed, which initializePlayer applies.
     */
    public static final float[] SPEED_TEMPO = {0.5f, 0.75f, 1.0f, 1.25f, 1.5f, 1.75f, 2.0f};
    public static final int SPEED_DEFAULT_TEMPO_INDEX = 2;

    public static final String PLAYLIST_KEY = "playlist";
    public static final String PLAYBACK_POSITION = "playback_position";
    public static final String PARENT_SECTION_KEY = "parent_section";
    public static final String PARENT_RESSORT_KEY = "parent_ressort";
    public static final String PARENT_ISSUE_KEY = "parent_issue";
    public static final String PARENT_PODCAST_KEY = "parent_podcast";

    /**
     * In milliseconds: goToPrevTrack steps back an item only while the position is at most this,
     * otherwise it restarts the current item.
     */
    private static final int MAX_POSITION_FOR_SEEK_TO_PREVIOUS = 3000;

    public static final String EV_AUDIO_PLAYER_TRACK_ENDED      = "evAudioPlayerTrackEnded";
    public static final String EV_AUDIO_PLAYER_STATE_CHANGED    = "evAudioPlayerStateChanged";
    public static final String EV_AUDIO_PLAYER_ITEM_CHANGED     = "evAudioPlayerItemChanged";
    public static final String EV_AUDIO_PLAYER_PLAYBACK_CHANGED = "evAudioPlayerPlaybackChanged";
    public static final String EV_AUDIO_PLAYER_ERROR            = "evAudioPlayerError";

    protected Context mContext;
    protected ExoPlayer mExoPlayer;

    /**
     * Last playback state seen by the listener and returned by getState; it is Integer.MIN_VALUE
     * until the first callback, so the first non-ended report always counts as a change.
     */
    private int mPrevState = Integer.MIN_VALUE;
    private Player.Listener mExoPlayerEventListener = new Player.Listener() {

        // The listener's own memory of the previous playWhenReady and window index, so that only
        // changes are posted.
        boolean prevPlayWhenReady = false;
        int prev_idx = -1;

        @Override
        public void onTimelineChanged(Timeline timeline, int reason) {
            updateCurrentItem();

            int windowCount = timeline.getWindowCount();
            // A seek that prepareUri could not do because the timeline was still empty is done
            // here once windows exist, and an out-of-range index is dropped without seeking.
            // Either way the pending index is cleared, so this runs once per request.
            if (itemToPlayWhenLoaded != -1 && windowCount > 0)  {
                if (itemToPlayWhenLoaded >= 0 && itemToPlayWhenLoaded < windowCount) {
                    mExoPlayer.seekTo(itemToPlayWhenLoaded, C.TIME_UNSET);
                }

                itemToPlayWhenLoaded = -1;
            }
        }

        @Override
        public void onTracksChanged(Tracks tracks) {
            // Reloads only when the current window maps to a different item than before and a
            // reload has been requested through mNeedsReloadPlaylistAfterChangeItem.
            if (updateCurrentItem() && mNeedsReloadPlaylistAfterChangeItem) {
                reloadPlaylist();
            }
        }

        @Override
        public void onLoadingChanged(boolean isLoading) {
        }

        @Override
        public void onPlayerStateChanged(boolean playWhenReady, int playbackState) {
            // STATE_ENDED posts the track-ended event on every report. Other states post a change
            // only when the state or playWhenReady differs from the last report: READY/true after
            // READY/false posts, while READY/true twice does not.
            if (playbackState == Player.STATE_ENDED) {
                EventTracker.postEvent(EV_AUDIO_PLAYER_TRACK_ENDED, AudioPlayer.this);

            } else if (mPrevState != playbackState ||
                    playWhenReady != prevPlayWhenReady) {
                EventTracker.postEvent(EV_AUDIO_PLAYER_STATE_CHANGED, AudioPlayer.this);
            }

            mPrevState = playbackState;
            prevPlayWhenReady = playWhenReady;

            // Each state report also re-resolves the current item and restarts the progress timer,
            // which stops in IDLE and ENDED.
            updateCurrentItem();
            updateProgressBar();
        }

        @Override
        public void onRepeatModeChanged(int repeatMode) {

        }

        @Override
        public void onShuffleModeEnabledChanged(boolean shuffleModeEnabled) {

        }

        @Override
        public void onPlayerError(PlaybackException exoPlaybackException) {
            // Shows a dialog with fixed resource texts whatever the exception, then posts the
            // error event.
            String errorText = BaseApp.getInstance().getString(R.string.player_error_message);
            BaseApp.getInstance().getDialogFactory().newBuilder(errorText)
                    .setTitleRes(R.string.player_error_title)
                    .negativeButton(BaseApp.getInstance().getString(R.string.player_error_button), null)
                    .show();

            EventTracker.postEvent(EV_AUDIO_PLAYER_ERROR, AudioPlayer.this);
        }

        @Override
        public void onPositionDiscontinuity(int reason) {

        }

        @Override
        public void onPlaybackParametersChanged(PlaybackParameters playbackParameters) {
            // Comparing with the cached speed stops a second event after setPlaybackRate, because
            // that method updates playbackSpeed before the player reports the change.
            if (playbackSpeed != playbackParameters.speed) {
                playbackSpeed = playbackParameters.speed;

                EventTracker.postEvent(EV_AUDIO_PLAYER_PLAYBACK_CHANGED, AudioPlayer.this);
            }
        }

        public void onSeekProcessed() {

        }

        // Synchronized on the listener object. The first playlist item whose chosen URI equals the
        // window's URI wins, so duplicate URIs resolve to the earliest item. If no item matches,
        // mCurrItem keeps its old value, but the change is still posted and true is returned.
        private synchronized boolean updateCurrentItem() {
            int idx = mExoPlayer.getCurrentMediaItemIndex();
            // A pending start index is dropped once the player reports it.
            if (idx == mStartingItemIndex) mStartingItemIndex = -1;
            // While a start index is pending and inside the playlist, it wins over the player's index, so the
            // requested item is reported before the seek lands.
            if (mStartingItemIndex != -1 && mStartingItemIndex < mCurrPlaylist.size()) {
                idx = mStartingItemIndex;
            }

            // The index counts the playlist's items with a URI only, so the item is the one whose
            // URI the window plays. An index outside the URIs (including -1) or a null playlist
            // throws here. mCurrItem and prev_idx then stay unchanged and the method returns false.
            try {
                // A null mCurrItem forces a lookup even when the index is unchanged. prepare
                // clears mCurrItem for a new playlist, so index 0 is resolved again.
                if (prev_idx != idx || mCurrItem == null) {
                    Uri uri = mCurrPlaylistUris.get(idx);
                    for (PlayableItem item : mCurrPlaylist) {
                        if (uri.equals(item.isDownloaded() ? item.getDownloadedUrl() : item.getContentUrl())) {
                            mCurrItem = item;
                            break;
                        }
                    }
                    prev_idx = idx;

                    EventTracker.postEvent(EV_AUDIO_PLAYER_ITEM_CHANGED, AudioPlayer.this);

                    return true;
                }
            } catch (Throwable e) {
                // no item at this index; keep the current one
            }

            return false;
        }
    };

    /**
     * Weak references keep the player from holding views alive; entries are compared by identity.
     */
    protected List<WeakReference<PlayerControlView>>     mPlayerControls = new ArrayList();
    protected Object                                     mCurrParentObject;
    protected List<PlayableItem>                         mCurrPlaylist;
    /**
     * URIs in the same order as the player's windows, one per playlist item that had a URI, so an
     * item without one shifts all later indexes.
     */
    protected List<Uri>                                  mCurrPlaylistUris = new ArrayList<>();
    protected MediaSource                                mMediaSrc;
    protected PlayableItem                               mCurrItem;
    protected float                                      playbackSpeed;
    protected MediaSessionConnector                      mMediaSessionConnector;

    /**
     * Window index to seek to once the timeline has windows; -1 means none is pending.
     */
    protected int itemToPlayWhenLoaded = -1;
    /**
     * Index requested by prepare or prepareUri that the player has not reported yet.
     * updateCurrentItem reports it in the meantime and clears it once the player reaches it; -1
     * means none.
     */
    protected int mStartingItemIndex = -1;

    /**
     * Created without a Looper argument, so progress callbacks run on the thread that constructed
     * the player.
     */
    private Handler     handler = new Handler();

    private final Runnable updateProgressAction = new Runnable() {

        public void run() {
            updateProgressBar();
        }
    };

    /**
     * When set, onTracksChanged rebuilds the source around the new current item.
     */
    private boolean mNeedsReloadPlaylistAfterChangeItem = false;

    public AudioPlayer(Context context) {
        mContext = context;
        initializePlayer();
    }

    private void addPlayerControlView(PlayerControlView pv) {
        for (int i = 0; i < mPlayerControls.size(); ++i)
            if (mPlayerControls.get(i).get() == pv) {
                return;
            }
        mPlayerControls.add(new WeakReference(pv));
    }

    private MediaSource buildMediaSource(Uri uri) {
        ProgressiveMediaSource.Factory mediaSourceFactory = null;
        // Local file URIs go through the default data source. Any other scheme is fetched over
        // HTTP with 8 s connect and read timeouts, and redirects between HTTP and HTTPS are
        // allowed.
        if (uri.getScheme().startsWith("file")) {
            mediaSourceFactory = new ProgressiveMediaSource.Factory(new DefaultDataSourceFactory(getContext(),
                    "AudioClientLib/v0"));
        } else {
            mediaSourceFactory = new ProgressiveMediaSource.Factory(
                    new DefaultHttpDataSource.Factory().setUserAgent("AudioClientLib/v0").setConnectTimeoutMs(8000).setReadTimeoutMs(8000).setAllowCrossProtocolRedirects(true));
        }

        return mediaSourceFactory.createMediaSource(MediaItem.fromUri(uri));
    }

    private MediaSource buildMediaSource(Uri mainUri, List<Uri> uris) {
        // With zero or one URI the list is ignored and only mainUri plays, so the source is not a
        // ConcatenatingMediaSource and the canGoTo methods return false. Otherwise each URI
        // becomes one window in list order, e.g. three URIs give windows 0 to 2; the start item is
        // chosen later by seeking.
        if (uris == null || uris.size() <= 1) {
            return buildMediaSource(mainUri);
        }

        final ConcatenatingMediaSource cs = new ConcatenatingMediaSource();
        for (Uri u : uris) {
            cs.addMediaSource(buildMediaSource(u));
        }

        return cs;
    }

    /**
     * Stores the items' GUIDs in order under PLAYLIST_KEY, and the position under
     * PLAYBACK_POSITION only when it is 0 or more. A null list or a negative position leaves that
     * key out.
     */
    public static Bundle createPlaybackBundle(List<? extends PlayableItem>items, long position, Object parent_object) {
        Bundle bList = new Bundle();
        if (items != null) {
            ArrayList<String> playlist = new ArrayList<>();
            for (PlayableItem p : items)
                playlist.add(p.getGuid());

            bList.putStringArrayList(AudioPlayer.PLAYLIST_KEY, playlist);
        }
        if (position >= 0) bList.putLong(AudioPlayer.PLAYBACK_POSITION, position);

        return bList;
    }

    private void initializePlayer() {
        final DefaultTrackSelector trackSelector = new DefaultTrackSelector(getContext());
        mExoPlayer = new SimpleExoPlayer.Builder(getContext(), new DefaultRenderersFactory(getContext()))
                .setTrackSelector(trackSelector)
                .setLoadControl(new DefaultLoadControl())
                .build();

        // Playback starts as soon as media is ready unless a later prepareUri clears this.
        mExoPlayer.setPlayWhenReady(true);
        mExoPlayer.addListener(mExoPlayerEventListener);
        playbackSpeed = SPEED_TEMPO[SPEED_DEFAULT_TEMPO_INDEX];
        PlaybackParameters params = new PlaybackParameters(playbackSpeed);
        mExoPlayer.setPlaybackParameters(params);
        mExoPlayer.setShuffleModeEnabled(false);
    }

    private void prepareUri(Uri uri, List<Uri> uris, boolean autoplay, boolean keep_paused) {
        mMediaSrc = buildMediaSource(uri, uris);

        // Replaced before prepare so that callbacks from the new source map windows against the
        // new list.
        mCurrPlaylistUris.clear();
        mCurrPlaylistUris.addAll(uris);
        // Position and state are reset only when autoplay is set; reloadPlaylist passes false to
        // keep them.
        mExoPlayer.prepare(mMediaSrc,  autoplay,  autoplay);
        // The timeline may still have no windows right after prepare. A start index beyond the
        // windows is stored in itemToPlayWhenLoaded and applied in onTimelineChanged.
        Timeline tl = mExoPlayer.getCurrentTimeline();
        int idx = uris.indexOf(uri);
        int windows = tl.getWindowCount();

        // indexOf gives -1 when uri is not in the list, which leaves no pending start index.
        mStartingItemIndex = idx;
        // Traced from prepare (autoplay and keep_paused both true): start item 2 with 3 windows
        // loaded seeks now, with 0 windows it waits in itemToPlayWhenLoaded, and playWhenReady is
        // left as it was. Start item 0 takes the else branch and sets playWhenReady to false.
        if (idx > 0 && autoplay) {
            if (idx < windows)
                mExoPlayer.seekTo(idx, C.TIME_UNSET);
            else
                itemToPlayWhenLoaded = idx;

            if (!keep_paused)
                mExoPlayer.setPlayWhenReady(false);
        } else {
            itemToPlayWhenLoaded = -1;

            // From reloadPlaylist (autoplay false) this pauses only when the player was not
            // playing, so a playing player keeps playing.
            if (autoplay || !keep_paused)
                mExoPlayer.setPlayWhenReady(false);
        }

        EventTracker.postEvent(EV_AUDIO_PLAYER_STATE_CHANGED, this);
    }

    /**
     * Rebuilds the whole source from mCurrPlaylist with the current item as the start. It needs
     * mCurrItem to be set and stops, after clearing the flag, if that item has no URI.
     */
    private void reloadPlaylist() {
        mNeedsReloadPlaylistAfterChangeItem = false;

        Uri uri = mCurrItem.isDownloaded() ? mCurrItem.getDownloadedUrl() : mCurrItem.getContentUrl();
        if (uri == null) return;

        List<Uri> uris = new ArrayList<>();
        if (mCurrPlaylist != null)
            for (PlayableItem next : mCurrPlaylist) {
                Uri u = next.isDownloaded() ? next.getDownloadedUrl() : next.getContentUrl();
                if (u != null)
                    uris.add(u);
            }

        prepareUri(uri, uris, false, isPlaying());
    }

    private void removePlayerControlView(PlayerControlView pv) {
        for (int i = 0; i < mPlayerControls.size(); ++i)
            if (mPlayerControls.get(i).get() == pv) {
                mPlayerControls.remove(i);
                return;
            }
    }

    private void updateProgressBar() {
        // A null player counts as idle, with zero duration and position.
        long duration = mExoPlayer == null ? 0 : mExoPlayer.getDuration();
        long position = mExoPlayer == null ? 0 : mExoPlayer.getCurrentPosition();
        // Removing pending callbacks first keeps at most one tick scheduled, however often this is
        // called.
        handler.removeCallbacks(updateProgressAction);
        int playbackState = mExoPlayer == null ? Player.STATE_IDLE : mExoPlayer.getPlaybackState();
        if (playbackState != Player.STATE_IDLE && playbackState != Player.STATE_ENDED) {
            long delayMs;
            if (mExoPlayer.getPlayWhenReady() && playbackState == Player.STATE_READY) {
                // While playing, the next tick lands just after the next whole second of position,
                // and a gap under 200 ms moves it a second further. For example, position 1350
                // gives 650 ms, and 1850 gives 150 + 1000 = 1150 ms. Otherwise it polls once a
                // second.
                delayMs = 1000 - (position % 1000);
                if (delayMs < 200) {
                    delayMs += 1000;
                }
            } else {
                delayMs = 1000;
            }
            handler.postDelayed(updateProgressAction, delayMs);
        }
    }

    public void attachUi(View v) {
        if (v != null && v instanceof PlayerControlView) {
            PlayerControlView pv = (PlayerControlView)v;
            pv.setPlayer(mExoPlayer);
            // A negative timeout keeps the controls visible with no auto-hide.
            pv.setShowTimeoutMs(-1);
            pv.show();
            addPlayerControlView(pv);
        }
    }

    @Override
    public boolean canGoToNextTrack() {
        // Only a ConcatenatingMediaSource can have several windows; the answer is true when the
        // current window is not the last.
        if ((mMediaSrc instanceof ConcatenatingMediaSource)) {
            Timeline tl = mExoPlayer.getCurrentTimeline();

            if (tl.isEmpty()) {
                return false;
            } else if (mExoPlayer.getCurrentMediaItemIndex() < tl.getWindowCount() - 1)
                return true;
        }

        return false;
    }

    @Override
    public boolean canGoToPrevTrack() {
        // True only for a ConcatenatingMediaSource whose current index is above 0. A single source always
        // gets false.
        if ((mMediaSrc instanceof ConcatenatingMediaSource)) {
            if (mExoPlayer.getCurrentTimeline().isEmpty()) {
                return false;
            } else if (mExoPlayer.getCurrentMediaItemIndex() > 0)
                return true;
        }

        return false;
    }

    @Override
    public void connectToMediaSession(MediaSessionCompat mediaSession) {
        // Replaces any earlier connector held in the field and binds the session to mExoPlayer.
        mMediaSessionConnector = new MediaSessionConnector(mediaSession);
        mMediaSessionConnector.setPlayer(mExoPlayer);
    }

    public void detachUi(View v) {
        if(v != null && v instanceof PlayerControlView) {
            PlayerControlView pv = (PlayerControlView)v;
            pv.setShowTimeoutMs(-1);
            pv.setPlayer(null);
            removePlayerControlView(pv);
        }
    }

    public Context getContext() { return mContext; };

    @Override
    public PlayableItem getCurrentItem() {
        return mCurrItem;
    }

    public List<PlayableItem> getCurrentPlaylist() {
        return mCurrPlaylist;
    }

    @Override
    public long getDuration() { return mExoPlayer.getDuration(); }

    public Object getParentObject() {
        return mCurrParentObject;
    }

    public float getPlaybackRate() {
        return playbackSpeed;
    }

    @Override
    public long getPosition() { return mExoPlayer.getCurrentPosition(); }

    public boolean getShuffleModeEnabled() {
        return mExoPlayer.getShuffleModeEnabled();
    }

    public int getState() {
        return mPrevState;
    }

    @Override
    public boolean goToNextTrack() {
        // Unlike canGoToNextTrack, this also acts on a single source: on the last window it seeks
        // to that window's default position. It returns true whenever the timeline has windows.
        Timeline tl = mExoPlayer.getCurrentTimeline();
        if (tl.isEmpty()) {
            return false;
        } else {
            int idx = mExoPlayer.getCurrentMediaItemIndex();
            if (idx < tl.getWindowCount() - 1)
                mExoPlayer.seekTo(idx + 1, C.TIME_UNSET);
            else
                mExoPlayer.seekTo(idx, C.TIME_UNSET);
        }

        return true;
    }

    @Override
    public boolean goToPrevTrack() {
        if (mExoPlayer.getCurrentTimeline().isEmpty()) {
            return false;
        } else {
            int idx = mExoPlayer.getCurrentMediaItemIndex();
            // Steps back only from a non-first item within the first 3000 ms, otherwise restarts
            // the current item. For example, item 2 at 2500 ms goes to item 1, and item 2 at 4000
            // ms goes to item 2 at 0 ms.
            if (idx > 0 && mExoPlayer.getCurrentPosition() <= MAX_POSITION_FOR_SEEK_TO_PREVIOUS)
                mExoPlayer.seekTo(idx - 1, C.TIME_UNSET);
            else
                mExoPlayer.seekTo(0);
        }

        return true;
    }

    public boolean isPaused() {
        // Both isPaused and isPlaying need STATE_READY, so a buffering or idle player is neither
        // paused nor playing.
        return mExoPlayer.getPlaybackState() == Player.STATE_READY && !mExoPlayer.getPlayWhenReady();
    }


    @Override
    public boolean isPlaying() {
        int pm = mExoPlayer.getPlaybackState();
        return pm == Player.STATE_READY && mExoPlayer.getPlayWhenReady();
    }

    @Override
    public void pause() {
        mExoPlayer.setPlayWhenReady(false);
    }

    @Override
    public boolean play() {
        // After stop or an error the player is idle, so the kept source is prepared again from its
        // start before playback resumes.
        if (mExoPlayer.getPlaybackState() == Player.STATE_IDLE && mMediaSrc != null) {
            mExoPlayer.prepare(mMediaSrc,  true,  true);
        }

        mExoPlayer.setPlayWhenReady(true);
        return true;
    }

    protected void prepare(PlayableItem item, List<PlayableItem> playlist, Object parent_object) {
        // A missing item is inserted at the front of the caller's own list, so that list is
        // changed.
        if (playlist != null && item != null && !playlist.contains(item)) {
            playlist.add(0, item);
        }

        mCurrParentObject = parent_object;

        // The loaded source is reused when the playlist is equal, the player has not ended or gone
        // idle, and the timeline has at least one window per item. Then playlist and window
        // indexes line up and a seek is enough.
        if (mCurrPlaylist != null && mCurrPlaylist.equals(playlist) && mPrevState != Player.STATE_ENDED && mPrevState != Player.STATE_IDLE && (mExoPlayer.getCurrentTimeline() == null || mExoPlayer.getCurrentTimeline().getWindowCount() >= mCurrPlaylist.size())) {
            if (mCurrItem != null && mCurrItem.equals(item)) {
                return;
            }

            int idx = mCurrPlaylist.indexOf(item);
            // Set even when the item is not found, in which case -1 cancels any pending start
            // index.
            mStartingItemIndex = idx;

            Timeline tl = mExoPlayer.getCurrentTimeline();
            if (idx >= 0 && idx < tl.getWindowCount())
                mExoPlayer.seekTo(idx, C.TIME_UNSET);
            return;
        }

        mCurrPlaylist = playlist;
        mCurrItem = null;

        Uri uri = item.isDownloaded() ? item.getDownloadedUrl() : item.getContentUrl();
        // An item without a URI stops here with the new playlist already stored and no current
        // item, and the previous source stays loaded.
        if (uri == null) return;
        List<Uri> uris = new ArrayList<>();
        if (playlist != null) {
            for (PlayableItem next : playlist) {
                Uri u = next.isDownloaded() ? next.getDownloadedUrl() : next.getContentUrl();
                if (u != null)
                    uris.add(u);
            }
        }

        prepareUri(uri, uris, true, true);
    }

    @Override
    public void seekTo(long positionMs) {
        mExoPlayer.seekTo(positionMs);
    }

    public void setPlaybackRate(float rate) {
        PlaybackParameters params = new PlaybackParameters(rate);
        playbackSpeed = rate;
        mExoPlayer.setPlaybackParameters(params);
        EventTracker.postEvent(EV_AUDIO_PLAYER_PLAYBACK_CHANGED, this);
    }

    public void setShuffleModeEnabled(boolean b) {
        mExoPlayer.setShuffleModeEnabled(b);
    }

    @Override
    public void stop() {
        mExoPlayer.stop();
    }

    @Override
    public boolean uiEvent(String type, Object data) {
        // Accepts every UI event without acting on it.
        return true;
    }

}
