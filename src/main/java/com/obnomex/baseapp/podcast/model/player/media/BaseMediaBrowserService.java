/*
 * A base Android media browser service that owns one MediaSessionCompat, publishes its token to
 * browsing clients, and turns player events into session state and a media-style notification.
 * onCreate registers for three player events, builds the session with an initial action set,
 * attaches the callback from createMediaSessionCallbackHandler and creates the becoming-noisy
 * receiver, which is not registered here. Subclasses supply the player through getPlayerInterface.
 * startForegroundPlay and stopForegroundPlay build the notification from the session's current
 * metadata, so nothing is shown until metadata has been set on the session. Browsing gives this
 * app a root named after the app and any other client an empty root, and neither root lists
 * children.
 */
package com.obnomex.baseapp.podcast.model.player.media;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.media.MediaBrowserCompat;
import android.support.v4.media.MediaDescriptionCompat;
import android.support.v4.media.MediaMetadataCompat;
import android.support.v4.media.session.MediaSessionCompat;
import android.support.v4.media.session.PlaybackStateCompat;
import android.text.TextUtils;

import androidx.core.app.NotificationCompat;
import androidx.core.content.ContextCompat;
import androidx.media.MediaBrowserServiceCompat;
import androidx.media.session.MediaButtonReceiver;

import com.obnomex.baseapp.BaseApp;
import com.obnomex.baseapp.MainActivity;
import com.obnomex.baseapp.NotificationDismissedReceiver;
import com.obnomex.events.EventTracker;
import com.obnomex.events.UiEventListener;

import de.sz.obnomex.R;

import java.util.ArrayList;
import java.util.List;

public abstract class BaseMediaBrowserService extends MediaBrowserServiceCompat implements UiEventListener {

    private static final String TAG = "ZeitAudio-BaseMediaBrowserService";
    /**
     * Root id given to clients that fail allowBrowsing; onLoadChildren answers it with an empty
     * list.
     */
    private static final String EMPTY_MEDIA_ROOT_ID = "empty_root_id";

    protected MediaSessionCompat mMediaSession;
    protected PlaybackStateCompat.Builder mStateBuilder;
    protected NotificationChannel mMediaPlayerNotificationChannel;
    protected BroadcastReceiver mBecomingNoisyReceiver;

    /**
     * Only a client whose package name equals this app's own package may browse, and clientUid is
     * not consulted; clientPackageName must not be null because equals is called on it.
     */
    protected boolean allowBrowsing(String clientPackageName, int clientUid) {

        String basePkg = getPackageName();
        return clientPackageName.equals(basePkg);

    }

    /**
     * Factory hook that onCreate calls once and subclasses may override; because it calls
     * getPlayerInterface, the subclass player must already be available when onCreate runs.
     */
    protected BroadcastReceiver createBecomingNoisyReceiver() {
        return new PlayerBecomingNoisyReceiver(getPlayerInterface());
    }

    /**
     * Factory hook for the session callback, installed in onCreate; the default handler is given
     * this service.
     */
    protected MediaSessionCompat.Callback createMediaSessionCallbackHandler() {
        return new MediaSessionCallbackHandler(this);
    }

    /**
     * Builds the broadcast sent to NotificationDismissedReceiver when the user dismisses the
     * notification; the notification id doubles as the request code, so each id gets its own
     * PendingIntent.
     */
    private PendingIntent createOnDismissedIntent(Context context, int notificationId) {

        Intent intent = new Intent(context, NotificationDismissedReceiver.class);
        return PendingIntent.getBroadcast(context.getApplicationContext(), notificationId, intent, PendingIntent.FLAG_IMMUTABLE);

    }

    public BroadcastReceiver getBecomingNoisyReceiver() {
        return mBecomingNoisyReceiver;
    }

    /**
     * Returns null when the session has no metadata, and callers treat null as nothing to show.
     * The flag doubles as a playing flag: true yields previous, pause and next actions, while
     * false yields a single play action.
     */
    public Notification getForegroundNotification(boolean showNextPrevActions) {

        MediaMetadataCompat metadata = mMediaSession.getController().getMetadata();
        if (metadata == null) {

            return null;
        }

        MediaDescriptionCompat description = metadata.getDescription();

        Intent openIntent = new Intent(BaseApp.getInstance(), MainActivity.class);
        PendingIntent pi = PendingIntent.getActivity(BaseApp.getInstance(), -1, openIntent, PendingIntent.FLAG_IMMUTABLE);

        // Play/pause goes through MediaButtonReceiver, so a tap reaches the session callback as a
        // media button event.
        PendingIntent playPauseIntent = MediaButtonReceiver.buildMediaButtonPendingIntent(this, PlaybackStateCompat.ACTION_PLAY_PAUSE);

        // Title, subtitle, description and icon come from the session metadata; tapping opens
        // MainActivity and dismissing fires the dismissed broadcast. Visibility 1 is
        // NotificationCompat.VISIBILITY_PUBLIC, so the content shows on the lock screen.
        NotificationCompat.Builder builder = new NotificationCompat.Builder(getBaseContext(), getForegroundNotificationChannelId())
                .setContentTitle(description.getTitle())
                .setContentText(description.getSubtitle())
                .setSubText(description.getDescription())
                .setLargeIcon(description.getIconBitmap())
                .setContentIntent(pi)
                .setDeleteIntent(createOnDismissedIntent(BaseApp.getInstance(), R.id.mediaBrowserServiceForegroundNotificationId))
                .setVisibility(1)
                .setSmallIcon(android.R.drawable.ic_media_play)
                .setColor(ContextCompat.getColor(this, R.color.colorPrimaryDark));

        if (showNextPrevActions) {
            PendingIntent prevIntent = MediaButtonReceiver.buildMediaButtonPendingIntent(this, PlaybackStateCompat.ACTION_SKIP_TO_PREVIOUS);
            builder.addAction(new NotificationCompat.Action(R.drawable.prev_notification, getString(R.string.notification_prev_track), prevIntent));
        }

        // The middle action follows the flag: a pause icon and label while playing, and a play
        // icon and label when not playing.
        builder.addAction(new NotificationCompat.Action(showNextPrevActions ? R.drawable.pause_notification : R.drawable.play_notification,
                getString(showNextPrevActions ? R.string.notification_pause : R.string.notification_play),
                playPauseIntent));

        if (showNextPrevActions) {
            PendingIntent nextIntent = MediaButtonReceiver.buildMediaButtonPendingIntent(this, PlaybackStateCompat.ACTION_SKIP_TO_NEXT);
            builder.addAction(new NotificationCompat.Action(R.drawable.next_notification, getString(R.string.notification_next_track), nextIntent));
        }

        // media style
        androidx.media.app.NotificationCompat.MediaStyle ms = new androidx.media.app.NotificationCompat.MediaStyle()
                .setMediaSession(mMediaSession.getSessionToken())
                .setShowCancelButton(true)
                .setCancelButtonIntent(MediaButtonReceiver.buildMediaButtonPendingIntent(this, PlaybackStateCompat.ACTION_STOP));
        // Compact-view indices follow the order in which actions were added: with the flag, 0, 1
        // and 2 are previous, pause and next; without it, only index 0 exists, which is the play
        // action.
        if (showNextPrevActions) {
            ms.setShowActionsInCompactView(0, 1, 2);
        }
        else {
            ms.setShowActionsInCompactView(0);
        }
        builder.setStyle(ms);

        return builder.build();
    }

    /**
     * On API 26 and above, the channel is taken from the cached field, then looked up in the
     * system by id, and created only when both are missing, so repeated calls reuse one channel.
     * Below API 26 channels do not exist and NotificationCompat ignores the id.
     */
    protected String getForegroundNotificationChannelId() {

        if (Build.VERSION.SDK_INT >= 26) {

            if (mMediaPlayerNotificationChannel != null) {
                return mMediaPlayerNotificationChannel.getId();
            }

            String channelId = "mediaPlayerForegroundNotification";
            NotificationManager notificationManager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
            mMediaPlayerNotificationChannel = notificationManager.getNotificationChannel(channelId);
            if (mMediaPlayerNotificationChannel != null) {
                return mMediaPlayerNotificationChannel.getId();
            }

            // The channel is created silent, with no sound, lights or vibration, so frequent
            // playback updates do not disturb the user.
            mMediaPlayerNotificationChannel = new NotificationChannel(channelId, "Media player", NotificationManager.IMPORTANCE_DEFAULT);
            mMediaPlayerNotificationChannel.setDescription("Displays media player status and playback controls.");
            mMediaPlayerNotificationChannel.enableLights(false);
            mMediaPlayerNotificationChannel.setSound(null, null);
            mMediaPlayerNotificationChannel.enableVibration(false);
            notificationManager.createNotificationChannel(mMediaPlayerNotificationChannel);

            return channelId;
        }
        else {
            return "miscellaneous";
        }

    }

    protected MediaSessionCompat getMediaSession() {
        return mMediaSession;
    }

    public abstract PlayerInterface getPlayerInterface();

    @Override
    public void onCreate() {

        super.onCreate();

        // Of these three events, uiEvent acts only on track-ended and error; state-changed falls
        // through to the final return.
        EventTracker.addListener("evAudioPlayerStateChanged", this);
        EventTracker.addListener("evAudioPlayerTrackEnded", this);
        EventTracker.addListener("evAudioPlayerError", this);

        mMediaSession = new MediaSessionCompat(BaseApp.getInstance(), TAG);
        // These flags let the session receive hardware media buttons and transport-control
        // commands.
        mMediaSession.setFlags(MediaSessionCompat.FLAG_HANDLES_MEDIA_BUTTONS | MediaSessionCompat.FLAG_HANDLES_TRANSPORT_CONTROLS);

        // setup state handling
        mStateBuilder = new PlaybackStateCompat.Builder().setActions(PlaybackStateCompat.ACTION_STOP
                | PlaybackStateCompat.ACTION_PAUSE | PlaybackStateCompat.ACTION_SKIP_TO_PREVIOUS
                | PlaybackStateCompat.ACTION_SKIP_TO_NEXT | PlaybackStateCompat.ACTION_PLAY_PAUSE);
        // The first published state carries only the allowed actions; no state value is set, so it
        // keeps the builder default.
        mMediaSession.setPlaybackState(mStateBuilder.build());

        // set media session callback to handle incoming media key commands
        mMediaSession.setCallback(createMediaSessionCallbackHandler());

        // Publishing the token is what lets MediaBrowser clients connect to this session, so it
        // must follow the session's creation.
        setSessionToken(mMediaSession.getSessionToken());

        // create a playback state receiver for the output changed (headsets disconnected, bluetooth unpaired, etc.)
        mBecomingNoisyReceiver = createBecomingNoisyReceiver();

    }

    @Override
    public void onCustomAction(String action, Bundle extras, Result<Bundle> result) {
        super.onCustomAction(action, extras, result);
    }

    @Override
    public BrowserRoot onGetRoot(
            String clientPackageName, int clientUid, Bundle rootHints) {

        // The app's root id is the app name string, and onLoadChildren compares against the same
        // string.
        if (allowBrowsing(clientPackageName, clientUid)) {
            return new BrowserRoot(getString(R.string.app_name), null);
        }

        return new BrowserRoot(EMPTY_MEDIA_ROOT_ID, null);
    }

    @Override
    public void onLoadChildren(
            String parentId, final Result<List<MediaBrowserCompat.MediaItem>> result) {

        // nothing to show for the known roots, any other parent id gets a null result
        if (TextUtils.equals(EMPTY_MEDIA_ROOT_ID, parentId) || TextUtils.equals(getString(R.string.app_name), parentId)) {
            result.sendResult(new ArrayList<MediaBrowserCompat.MediaItem>());
        }
        else {
            result.sendResult(null);
        }

    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    public void onTaskRemoved(Intent rootIntent) {

        // When the app is swiped from recents, playback stops, foreground mode ends and removes
        // the notification, and the notification is then cancelled by id. Any Throwable is
        // swallowed, so task removal cannot crash the service.
        try {

            if (getPlayerInterface() != null) {
                getPlayerInterface().stop();
            }

            stopForeground(true);

            NotificationManager nm = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
            nm.cancel(R.id.mediaBrowserServiceForegroundNotificationId);

        }
        catch (Throwable e) {
            // ignore
        }

    }

    /**
     * A new builder is used on every call, so this action set replaces the one from onCreate: it
     * omits ACTION_PAUSE and adds ACTION_PLAY_FROM_MEDIA_ID. The position is reported as unknown
     * at normal speed 1.0.
     */
    public void setMediaPlaybackState(int state) {

        PlaybackStateCompat.Builder mediaStateBuilder = new PlaybackStateCompat.Builder();
        mediaStateBuilder.setActions(PlaybackStateCompat.ACTION_STOP | PlaybackStateCompat.ACTION_SKIP_TO_PREVIOUS
                | PlaybackStateCompat.ACTION_SKIP_TO_NEXT | PlaybackStateCompat.ACTION_PLAY_PAUSE
                | PlaybackStateCompat.ACTION_PLAY_FROM_MEDIA_ID);
        mediaStateBuilder.setState(state, PlaybackStateCompat.PLAYBACK_POSITION_UNKNOWN, 1.0f);
        getMediaSession().setPlaybackState(mediaStateBuilder.build());

    }

    public void start() {
        // start the background player service
        try {
            // Starts this same concrete subclass as a started service so that it can keep running
            // without bound clients; any failure is ignored.
            startService(new Intent(getApplicationContext(), getClass()));
        }
        catch (Throwable e) {
            // ignore
        }
    }

    public void startForegroundPlay() {

        // Goes foreground only when the session has metadata; otherwise nothing happens.
        Notification n = getForegroundNotification(true);
        if (n != null) {
            startForeground(R.id.mediaBrowserServiceForegroundNotificationId, n);
        }

    }

    public void stopForegroundPlay() {

        // Passing false leaves the notification posted; it is then replaced under the same id by
        // the not-playing variant with its single play action, or cancelled when there is no
        // metadata.
        stopForeground(false);

        NotificationManager nm = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
        Notification n = getForegroundNotification(false);
        if (n != null) {
            nm.notify(R.id.mediaBrowserServiceForegroundNotificationId, n);
        }
        else {
            nm.cancel(R.id.mediaBrowserServiceForegroundNotificationId);
        }

    }

    @Override
    public boolean uiEvent(String event, Object data) {

        // Track end is routed through the session's transport controls so that the session
        // callback's own stop handling runs.
        if (event.equals("evAudioPlayerTrackEnded")) {

            // playback ended, pass it on to the transport controls
            getMediaSession().getController().getTransportControls().stop();
        }
        else if (event.equals("evAudioPlayerError")) {

            // error occurred, stop and clean up
            getPlayerInterface().stop();

            // The receiver may not be registered at this point, so an exception from unregistering
            // is swallowed before the session is marked as failed and the notification switches to
            // its not-playing form.
            try {
                unregisterReceiver(getBecomingNoisyReceiver());
            }
            catch (Throwable ignore) {
            }
            setMediaPlaybackState(PlaybackStateCompat.STATE_ERROR);
            stopForegroundPlay();
        }

        // Returns true for every event, including ones not handled here such as
        // evAudioPlayerStateChanged.
        return true;
    }

}
