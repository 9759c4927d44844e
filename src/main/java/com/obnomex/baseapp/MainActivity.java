/*
 * Runs the app's main screen: navigation-bar buttons stack class-tagged fragments in the main
 * container, overlays such as the welcome screen sit in a fullscreen container, and a splash view
 * fades out once the app state is ready. onReady receives that state, runs the startup steps,
 * picks the first screen and applies a pending login or logout that onActivityResult can flag.
 * Between onStart and onStop a media browser is connected to the playback service. Its controller
 * callback caches the playback state and rebroadcasts it as an event, and a route callback tracks
 * remote-playback routes. Issue openings are logged to analytics before the inherited reader code
 * runs.
 */
package com.obnomex.baseapp;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ActivityNotFoundException;
import android.content.ComponentName;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentSender;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.media.MediaBrowserCompat;
import android.support.v4.media.session.MediaControllerCompat;
import android.support.v4.media.session.MediaSessionCompat;
import android.support.v4.media.session.PlaybackStateCompat;
import android.util.Log;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import androidx.core.view.ViewCompat;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentTransaction;
import androidx.mediarouter.media.MediaRouteSelector;
import androidx.mediarouter.media.MediaRouter;
import androidx.mediarouter.media.RemotePlaybackClient;

import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.doubleclick.PublisherAdRequest;
import com.google.android.gms.ads.doubleclick.PublisherInterstitialAd;
import com.google.android.gms.auth.api.identity.BeginSignInRequest;
import com.google.android.gms.auth.api.identity.BeginSignInResult;
import com.google.android.gms.auth.api.identity.Identity;
import com.google.android.gms.auth.api.identity.SavePasswordRequest;
import com.google.android.gms.auth.api.identity.SavePasswordResult;
import com.google.android.gms.auth.api.identity.SignInClient;
import com.google.android.gms.auth.api.identity.SignInCredential;
import com.google.android.gms.auth.api.identity.SignInPassword;
import com.google.android.gms.common.api.ApiException;
import com.obnomex.baseapp.helpers.AppStartHelper;
import com.obnomex.baseapp.helpers.DocAccessRefresher;
import com.obnomex.baseapp.helpers.startup.StartupTask;
import com.obnomex.baseapp.podcast.model.Item;
import com.obnomex.baseapp.podcast.model.player.media.AudioPlayer;
import com.obnomex.baseapp.podcast.model.player.media.BaseAppMediaBrowserService;
import com.obnomex.baseapp.podcast.model.player.media.ContentManager;
import com.obnomex.baseapp.podcast.model.player.media.PlayableItem;
import com.obnomex.baseapp.podcast.model.player.media.PodcastItem;
import com.obnomex.baseapp.podcast.model.player.ui.FullScreenPlayerFragment;
import com.obnomex.baseapp.podcast.ui.AudioFragment;
import com.obnomex.baseapp.subscription.bundles.DocumentBundle;
import com.obnomex.baseapp.support.AnalyticsTracker;
import com.obnomex.baseapp.xmlfeatures.XmlFeatureManager;
import com.obnomex.events.EventTracker;
import com.obnomex.events.UiEventListener;
import com.obnomex.p4p.App;
import com.obnomex.p4p.AppConfig;
import com.obnomex.p4p.AppState;
import com.obnomex.p4p.P4PConfig;
import com.obnomex.p4p.P4PMainActivity;
import com.obnomex.p4p.cloud.CloudIssue;
import com.obnomex.p4p.content.ContentIndex;
import com.obnomex.p4p.model.Document;
import com.obnomex.p4p.model.DocumentState;
import com.obnomex.p4p.model.Issue;
import com.obnomex.p4p.model.PdfDocument;
import com.obnomex.p4p.state.AppStateListener;
import com.obnomex.pdf.launch.ReaderIntentBuilder;
import com.obnomex.pushlib.PushManager;
import com.obnomex.uilib.InAppMessageDialogFragment;
import com.obnomex.util.NetworkMonitor;

import de.sz.obnomex.R;

import java.util.List;

/**
 * Implements AppStateListener for onReady, UiEventListener for the events subscribed in onResume,
 * and View.OnClickListener for the navigation-bar buttons, so this one activity instance is the
 * target of all three.
 */
public class MainActivity extends P4PMainActivity implements AppStateListener, UiEventListener, View.OnClickListener {

    public static final String TAG = MainActivity.class.getSimpleName();
    /**
     * Bound once in bindNavigationViews, each with this activity as click listener.
     * updateNavigation sets their visibility for the fragment on top of the main container, and
     * onClick tells them apart by identity.
     */
    protected View menuBtn, kioskBtn, puzzleBtn, newsBtn, appAudioBtn, webBtn, backBtn, galleryBtn, videoGalleryBtn, deleteBtn;
    /**
     * Label of the delete button. It receives clicks too, and its text follows deleteBtn's
     * activated state in setDeleteActivated and onClick.
     */
    protected TextView deleteBtnText;
    /**
     * Covers the screen during startup. showSplash makes it visible, and scheduleSplashHide fades
     * it out and resets its alpha.
     */
    protected View splashView;
    /**
     * Unlike the tag-based getters, the regionals fragments are created once and kept in these
     * fields, so the same instance is handed out for the lifetime of this activity object,
     * attached or not.
     */
    protected RegionalsFragment regionalsFragment;
    protected RegionalsHtmlFragment regionalsHtmlFragment;
    /**
     * Created on the first call to getCalendarFragment and kept afterwards, like the regionals
     * fragments.
     */
    protected CalendarFragment calendarFragment;
    /**
     * Created with its unit id in onCreate. initAds attaches the show-on-load listener and issues
     * the load request.
     */
    private PublisherInterstitialAd interstitialAd;
    /**
     * Client of BaseAppMediaBrowserService, created in onCreate, connected in onStart and
     * disconnected in onStop. Its session token feeds the controller built in
     * mediaBrowserCallback.
     */
    protected MediaBrowserCompat mediaBrowser;
    /**
     * True once an ad request has been made. It is carried across recreation through the
     * "ad_shown_bundle_key" entry written in onSaveInstanceState and read in
     * onRestoreInstanceState, so a recreated activity does not request a second interstitial.
     */
    private boolean adShown = false;
    /**
     * Non-null while a splash hide is scheduled or running. It is read in scheduleSplashHide and
     * cleared from the runnable handed to withEndAction(), which is why it is volatile.
     */
    protected volatile Runnable splashHideTask = null;
    /**
     * The last privacy dialog created. showPrivacyDialog checks it so that only one is on screen
     * at a time.
     */
    AlertDialog privacyDialog = null;
    /**
     * Obtained in onCreate. onStart registers routeCallback for routes matching routeSelector, and
     * onStop removes it.
     */
    private MediaRouter mediaRouter;
    /**
     * Matches only routes that offer the remote-playback control category. It is also handed out
     * through getRouteSelector.
     */
    private MediaRouteSelector routeSelector;
    private boolean playerDialogPending = false;
    /**
     * Last playback state seen, null until the media browser has connected. It is set from the
     * connection callback and from every controller state change, and read through
     * getPlaybackState.
     */
    private PlaybackStateCompat playbackState = null;
    /**
     * The remote-playback route last selected or unselected, paired with the client built for it.
     * routeCallback keeps the two in step.
     */
    private MediaRouter.RouteInfo selectedRoute;
    private RemotePlaybackClient remotePlaybackClient;
    /**
     * Set by requestOneTapSignIn. onActivityResult uses it to read the credential for request code
     * 3258, so that result can only be read after requestOneTapSignIn has run in this activity
     * instance.
     */
    private SignInClient signInClient;
    private BeginSignInRequest signInRequest;
    /**
     * Completes the media connection. Once connected, it builds a controller from the session
     * token, registers it as this activity's controller and reports the current playback state.
     */
    private final MediaBrowserCompat.ConnectionCallback mediaBrowserCallback = new MediaBrowserCompat.ConnectionCallback() {
        @Override
        public void onConnected() {
            try {

                // The session token is only available after connect() has succeeded, which is why
                // the controller is built here and not in onCreate.
                final MediaSessionCompat.Token token = mediaBrowser.getSessionToken();
                MediaControllerCompat mediaController = new MediaControllerCompat(MainActivity.this, token);
                mediaController.registerCallback(mediaControllerCallback);
                // Registering the controller on the activity is what lets playAudioItem and onStop
                // find it through MediaControllerCompat.getMediaController(this).
                MediaControllerCompat.setMediaController(MainActivity.this, mediaController);

                // The current state is read at once, so playbackState and event listeners start
                // with a value instead of waiting for the first change.
                playbackState = mediaController.getPlaybackState();
                EventTracker.postEvent("mediaSessionPlaybackStateChanged", playbackState);
            } catch (Throwable uncaught) {
                // Any throwable while wiring the controller drops the connection instead of
                // leaving a half-built one. The next onStart connects again.
                mediaBrowser.disconnect();
            }
        }


        @Override
        public void onConnectionFailed() {
            // Only logged. No controller is registered, so playAudioItem returns early until a
            // later connection succeeds.
            Log.e(TAG, "onConnectionFailed");
        }

        @Override
        public void onConnectionSuspended() {
            // Only logged. The registered controller and the cached playbackState are left as they
            // are.
            Log.e(TAG, "onConnectionSuspended");
        }


    };
    /**
     * Mirrors each session state change into playbackState and posts it under the same event id as
     * onConnected. Listeners therefore see the initial state and every later one through a single
     * event.
     */
    private MediaControllerCompat.Callback mediaControllerCallback = new MediaControllerCompat.Callback() {
        @Override
        public void onPlaybackStateChanged(PlaybackStateCompat state) {
            playbackState = state;
            EventTracker.postEvent("mediaSessionPlaybackStateChanged", state);
        }
    };
    /**
     * Follows the route chosen through the media router, but only for routes that support remote
     * playback. Other routes leave selectedRoute and remotePlaybackClient untouched.
     */
    private final MediaRouter.Callback routeCallback = new MediaRouter.Callback() {

        @Override
        public void onRouteSelected(MediaRouter router, MediaRouter.RouteInfo info) {
            // For each remote-playback route selected, a RemotePlaybackClient is built on the base
            // context and stored together with the route.
            if (info.supportsControlCategory("android.media.intent.category.REMOTE_PLAYBACK")) {
                selectedRoute = info;
                remotePlaybackClient = new RemotePlaybackClient(getBaseContext(), selectedRoute);
            }
        }


        @Override
        public void onRouteUnselected(MediaRouter router, MediaRouter.RouteInfo info, int reason) {
            // Only remote-playback routes are handled. An existing client is released through release()
            // and dropped before selectedRoute moves to the new route. No replacement client is
            // created here.
            if (info.supportsControlCategory("android.media.intent.category.REMOTE_PLAYBACK")) {
                if (selectedRoute != null && remotePlaybackClient != null) {
                    remotePlaybackClient.release();
                    remotePlaybackClient = null;
                }
                selectedRoute = info;

            }
        }


    };


    /**
     * Resets all ten navigation buttons to GONE. updateNavigation calls this first so each of its
     * branches only switches on what its screen needs. A fragment type without a branch ends with
     * all ten hidden. deleteBtnText is not touched here.
     */
    private void hideNavigationButtons() {

        menuBtn.setVisibility(View.GONE);
        kioskBtn.setVisibility(View.GONE);
        puzzleBtn.setVisibility(View.GONE);
        newsBtn.setVisibility(View.GONE);
        webBtn.setVisibility(View.GONE);
        backBtn.setVisibility(View.GONE);
        galleryBtn.setVisibility(View.GONE);
        videoGalleryBtn.setVisibility(View.GONE);
        deleteBtn.setVisibility(View.GONE);
        appAudioBtn.setVisibility(View.GONE);

    }


    /**
     * Creates the ad object with the unit id from resources. initAds dereferences interstitialAd
     * without a null check, so this must have run before it, which is why onCreate calls it right
     * after binding the views.
     */
    private void setupInterstitialAd() {

        interstitialAd = new PublisherInterstitialAd(this);
        interstitialAd.setAdUnitId(getString(R.string.interstitialAdUnitId));

    }

    /**
     * Launches the pending intent from beginSignIn with request code 3258. onActivityResult picks
     * up that code and reads the credential from the returned data. If the intent cannot be sent,
     * only the stack trace is printed and no result arrives.
     */
    private void launchSignInIntent(BeginSignInResult result) {
        try {
            startIntentSenderForResult(result.getPendingIntent().getIntentSender(), 3258, null, 0, 0, 0);
        } catch (IntentSender.SendIntentException e) {
            e.printStackTrace();
        }
    }

    /**
     * Must run after setContentView, because every view is looked up in the inflated layout. The
     * label deleteBtnText gets the same click listener as deleteBtn, and onClick treats the two
     * alike.
     */
    private void bindNavigationViews() {
        splashView = findViewById(R.id.mainSplash);
        menuBtn = findViewById(R.id.navigationBarMenuBtn);
        menuBtn.setOnClickListener(this);
        kioskBtn = findViewById(R.id.navigationBarKioskBtn);
        kioskBtn.setOnClickListener(this);
        puzzleBtn = findViewById(R.id.navigationBarPuzzleBtn);
        puzzleBtn.setOnClickListener(this);
        newsBtn = findViewById(R.id.navigationBarNewsBtn);
        newsBtn.setOnClickListener(this);
        appAudioBtn = findViewById(R.id.navigationBarAppAudioBtn);
        appAudioBtn.setOnClickListener(this);
        webBtn = findViewById(R.id.navigationBarWebBtn);
        webBtn.setOnClickListener(this);
        backBtn = findViewById(R.id.navigationBarBackBtn);
        backBtn.setOnClickListener(this);
        galleryBtn = findViewById(R.id.navigationBarGalleryBtn);
        galleryBtn.setOnClickListener(this);
        videoGalleryBtn = findViewById(R.id.navigationBarVideoGalleryBtn);
        videoGalleryBtn.setOnClickListener(this);
        deleteBtn = findViewById(R.id.navigationBarDeleteBtn);
        deleteBtn.setOnClickListener(this);
        deleteBtnText = (TextView) findViewById(R.id.navigationBarDeleteBtnText);
        deleteBtnText.setOnClickListener(this);
    }

    /**
     * Rebuilds the navigation bar for whatever BaseFragment is now in the main container. It is
     * registered as the back-stack listener in onResume.
     */
    private void refreshNavigation() {

        updateNavigation(getCurrentFragment());
    }


    /**
     * Same launch as launchSignInIntent but with request code 2258, whose result onActivityResult
     * only logs as ok or canceled.
     */
    private void launchSavePasswordIntent(SavePasswordResult result) {
        try {
            startIntentSenderForResult(result.getPendingIntent().getIntentSender(),
                    2258, null, 0, 0, 0, null);
        } catch (IntentSender.SendIntentException e) {
            e.printStackTrace();
        }
    }

    /**
     * Requests the interstitial at most once while adShown stays true. The listener shows the ad
     * as soon as it has loaded. The flag is set right after the request rather than on display, so
     * a load that fails is not attempted again.
     */
    private void initAds() {
        if (!adShown) {

            // the interstitial is shown as soon as it has been loaded
            interstitialAd.setAdListener(new AdListener() {

                @Override
                public void onAdLoaded() {
                    interstitialAd.show();
                }
            });

            PublisherAdRequest adRequest = new PublisherAdRequest.Builder().build();
            interstitialAd.loadAd(adRequest);

            adShown = true;
        }
    }

    /**
     * Reports the outcome of a subscription restore in a one-button dialog whose text depends on
     * the flag. Any exception while creating or showing the dialog is swallowed, and then no
     * message appears.
     */
    @Override
    public void onRestoreResult(boolean subscriptionsRestored) {

        try {
            AlertDialog.Builder adb = new AlertDialog.Builder(MainActivity.this);
            adb.setMessage((subscriptionsRestored ? R.string.aboRestoredOK : R.string.aboRestoreFailed));
            adb.setPositiveButton(R.string.ok, null);

            adb.create().show();
        } catch (Exception ignored) {
        }
    }

    /**
     * Returns the SearchFragment attached under its class-name tag, or a new detached instance
     * when none is attached. showSearchFragment adds it under that same tag, which lets the next
     * call find it again. The other tag-based getters follow the same rule.
     */
    public SearchFragment getSearchFragment() {
        SearchFragment fragment = (SearchFragment) getSupportFragmentManager().findFragmentByTag(SearchFragment.class.getName());
        if (fragment == null) {
            fragment = new SearchFragment();
        }
        return fragment;
    }

    /**
     * Sets the delete button's activated state and the matching label text, without posting the
     * event that a tap in onClick posts.
     */
    public void setDeleteActivated(boolean activated) {

        deleteBtn.setActivated(activated);
        deleteBtnText.setText(activated ? R.string.navigationBarDeleteBtnActivated : R.string.navigationBarDeleteBtn);

    }

    /**
     * Logs the open with the issue id plus the document's date and group id, and only when a
     * document is present. The inherited opener runs and its result is returned either way.
     */
    @Override
    public boolean openCloudIssueHtml(CloudIssue issue) {

        if (issue.getDocument() != null) {
            AnalyticsTracker.trackIssueOpen("app_event", "open-issue",
                    String.valueOf(issue.getId()), issue.getDocument().getDate(),
                    String.valueOf(issue.getDocument().getGroupId()), "HTML");
        }
        return super.openCloudIssueHtml(issue);
    }

    public SettingsAppIdFragment getSettingsAppIdFragment() {
        SettingsAppIdFragment fragment = (SettingsAppIdFragment) getSupportFragmentManager().findFragmentByTag(SettingsAppIdFragment.class.getName());
        if (fragment == null) {
            fragment = new SettingsAppIdFragment();
        }
        return fragment;
    }

    /**
     * Logs the open with the file's id, date and group id under the label "HTML" before
     * delegating. The PDF variants differ only in that last label.
     */
    @Override
    public boolean openIssueHtml(PdfDocument file, int pageNumber, boolean lastPage) {
        AnalyticsTracker.trackIssueOpen("app_event", "open-issue",
                String.valueOf(file.getId()), file.getDate(), String.valueOf(file.getGroupId()), "HTML");
        return super.openIssueHtml(file, pageNumber, lastPage);
    }

    public SettingsFragment getSettingsFragment() {
        SettingsFragment fragment = (SettingsFragment) getSupportFragmentManager().findFragmentByTag(SettingsFragment.class.getName());
        if (fragment == null) {
            fragment = new SettingsFragment();
        }
        return fragment;
    }

    @Override
    public boolean openCloudIssuePdf(CloudIssue issue) {
        if (issue.getDocument() != null) {
            AnalyticsTracker.trackIssueOpen("app_event", "open-issue",
                    String.valueOf(issue.getId()), issue.getDocument().getDate(),
                    String.valueOf(issue.getDocument().getGroupId()), "PDF");
        }
        return super.openCloudIssuePdf(issue);
    }

    public SettingsRedeemCodeFragment getSettingsRedeemCodeFragment() {
        SettingsRedeemCodeFragment fragment = (SettingsRedeemCodeFragment) getSupportFragmentManager().findFragmentByTag(SettingsRedeemCodeFragment.class.getName());
        if (fragment == null) {
            fragment = new SettingsRedeemCodeFragment();
        }
        return fragment;
    }

    @Override
    public boolean openIssuePdf(PdfDocument file, int pageNumber, boolean lastPage) {
        AnalyticsTracker.trackIssueOpen("app_event", "open-issue",
                String.valueOf(file.getId()), file.getDate(), String.valueOf(file.getGroupId()), "PDF");
        return super.openIssuePdf(file, pageNumber, lastPage);
    }

    public VideoGalleryFragment getVideoGalleryFragment() {
        VideoGalleryFragment fragment = (VideoGalleryFragment) getSupportFragmentManager().findFragmentByTag(VideoGalleryFragment.class.getName());
        if (fragment == null) {
            fragment = new VideoGalleryFragment();
        }
        return fragment;
    }

    public WelcomeDialogFragment getWelcomeDialogFragment() {
        WelcomeDialogFragment fragment = (WelcomeDialogFragment) getSupportFragmentManager().findFragmentByTag(WelcomeDialogFragment.class.getName());
        if (fragment == null) {
            fragment = new WelcomeDialogFragment();
        }
        return fragment;
    }

    /**
     * Brings the archive screen forward. When the fragment is not attached, it is added on top of
     * the main container without replacing what is there, using the class name as both tag and
     * back-stack name. When it is attached, popBackStack(name, 0) pops every entry above that name
     * and keeps the named one. Example: with entries Kiosk, Archiv and Settings, the call pops
     * Settings and leaves Archiv on top. The other show methods repeat this scheme.
     */
    public void showArchivFragment() {

        Fragment f = getArchivFragment();

        if (!f.isAdded()) {


            FragmentTransaction ft = getSupportFragmentManager().beginTransaction();
            ft.add(R.id.mainContainer, f, ArchivFragment.class.getName());
            ft.addToBackStack(ArchivFragment.class.getName());
            ft.commit();

        } else {

            // popBackStack only enqueues the pop. The back-stack listener registered in onResume
            // rebuilds the navigation once the pop has happened.
            getSupportFragmentManager().popBackStack(ArchivFragment.class.getName(), 0);

        }

    }

    public void showAudioFragment() {

        Fragment f = getAudioFragment();

        if (!f.isAdded()) {


            FragmentTransaction ft = getSupportFragmentManager().beginTransaction();
            ft.add(R.id.mainContainer, f, AudioFragment.class.getName());
            ft.addToBackStack(AudioFragment.class.getName());
            ft.commit();

        } else {

            getSupportFragmentManager().popBackStack(AudioFragment.class.getName(), 0);

        }

    }

    public void showBookmarksFragment() {

        Fragment f = getBookmarksFragment();

        if (!f.isAdded()) {


            FragmentTransaction ft = getSupportFragmentManager().beginTransaction();
            ft.add(R.id.mainContainer, f, BookmarksFragment.class.getName());
            ft.addToBackStack(BookmarksFragment.class.getName());
            ft.commit();

        } else {

            getSupportFragmentManager().popBackStack(BookmarksFragment.class.getName(), 0);

        }

    }

    public void showContactFragment() {

        Fragment f = getContactFragment();

        if (!f.isAdded()) {


            FragmentTransaction ft = getSupportFragmentManager().beginTransaction();
            ft.add(R.id.mainContainer, f, ContactFragment.class.getName());
            ft.addToBackStack(ContactFragment.class.getName());
            ft.commit();

        } else {

            getSupportFragmentManager().popBackStack(ContactFragment.class.getName(), 0);

        }

    }

    public void showGalleryFragment() {

        Fragment f = getGalleryFragment();

        if (!f.isAdded()) {


            FragmentTransaction ft = getSupportFragmentManager().beginTransaction();
            ft.add(R.id.mainContainer, f, GalleryFragment.class.getName());
            ft.addToBackStack(GalleryFragment.class.getName());
            ft.commit();

        } else {

            getSupportFragmentManager().popBackStack(GalleryFragment.class.getName(), 0);

        }

    }

    public void showKioskFragment() {

        Fragment f = getKioskFragment();

        if (!f.isAdded()) {


            FragmentTransaction ft = getSupportFragmentManager().beginTransaction();
            ft.add(R.id.mainContainer, f, KioskFragment.class.getName());
            ft.addToBackStack(KioskFragment.class.getName());
            ft.commit();

        } else {

            getSupportFragmentManager().popBackStack(KioskFragment.class.getName(), 0);

        }

    }

    /**
     * Extends the inherited reader intent with cover and group extras, then starts the reader for
     * request code 5324 before returning the builder. Callers therefore receive a builder whose
     * activity has already been launched.
     */
    @Override
    public ReaderIntentBuilder createReaderIntent(PdfDocument file, int pageNumber, boolean lastPage, boolean cover) {
        ReaderIntentBuilder readerIntent = super.createReaderIntent(file, pageNumber, lastPage, cover);

        // By default the cover is the one of the file being opened.
        PdfDocument coverFile = file;

        // Files that use the main or latest issue cover take it from the selected region group's
        // latest document instead. When that document is not a PDF, its print counterpart is used.
        // Such a file therefore opens showing the cover of the newest document in the selected
        // region group.
        if (BaseApp.getInstance().usesMainIssueCover(file) || BaseApp.getInstance().usesLatestIssueCover(file)) {
            coverFile = (PdfDocument) BaseApp.getInstance().getSelectedRegionGroup().getLatestDocument();
            if (!coverFile.isPdf()) {
                coverFile = (PdfDocument) BaseApp.getInstance().getPrintCounterpart(coverFile);
            }
        }

        // The tag is the cover file's last-modification time in milliseconds as a decimal string,
        // so a time of 1500 ms becomes "1500". It changes whenever the cover file is modified.
        readerIntent.getIntent().putExtra("extra_pdf_cover_url", coverFile.getCoverUrl(true));
        readerIntent.getIntent().putExtra("extra_pdf_cover_tag",
                Long.toString(coverFile.getLastModified().getTime()));

        // With HTML enabled, the HTML counterpart of the chosen cover file supplies a second cover
        // URL and tag in the same form.
        if (BaseApp.getInstance().isHtmlEnabled()) {
            PdfDocument htmlCoverFile = (PdfDocument) BaseApp.getInstance().getHtmlCounterpart(coverFile);
            readerIntent.getIntent().putExtra("extra_html_cover_url", htmlCoverFile.getCoverUrl(true));
            readerIntent.getIntent().putExtra("extra_html_cover_tag",
                    Long.toString(htmlCoverFile.getLastModified().getTime()));
        }
        // The group title comes from the opened file, not from the cover file, even when the cover
        // was taken from another document.
        readerIntent.getIntent().putExtra("extra_pdf_group_name", file.getGroup().getTitle());

        readerIntent.startForResult(this, 5324);
        return readerIntent;
    }

    public LoginFragment getLoginFragment() {
        LoginFragment fragment = (LoginFragment) getSupportFragmentManager().findFragmentByTag(LoginFragment.class.getName());
        if (fragment == null) {
            fragment = new LoginFragment();
        }
        return fragment;
    }

    public void showLoginFragment() {

        Fragment f = getLoginFragment();

        if (!f.isAdded()) {


            FragmentTransaction ft = getSupportFragmentManager().beginTransaction();
            ft.add(R.id.mainContainer, f, LoginFragment.class.getName());
            ft.addToBackStack(LoginFragment.class.getName());
            ft.commit();

        } else {

            getSupportFragmentManager().popBackStack(LoginFragment.class.getName(), 0);

        }

    }

    public void showMenuFragment() {

        Fragment f = getMenuFragment();

        if (!f.isAdded()) {


            FragmentTransaction ft = getSupportFragmentManager().beginTransaction();
            ft.add(R.id.mainContainer, f, MenuFragment.class.getName());
            ft.addToBackStack(MenuFragment.class.getName());
            ft.commit();

        } else {

            getSupportFragmentManager().popBackStack(MenuFragment.class.getName(), 0);

        }

    }

    public void showNewsFragment() {

        Fragment f = getNewsFragment();

        if (!f.isAdded()) {


            FragmentTransaction ft = getSupportFragmentManager().beginTransaction();
            ft.add(R.id.mainContainer, f, NewsFragment.class.getName());
            ft.addToBackStack(NewsFragment.class.getName());
            ft.commit();

        } else {

            getSupportFragmentManager().popBackStack(NewsFragment.class.getName(), 0);

        }

    }

    public void showPuzzleFragment() {

        Fragment f = getPuzzleFragment();

        if (!f.isAdded()) {


            FragmentTransaction ft = getSupportFragmentManager().beginTransaction();
            ft.add(R.id.mainContainer, f, PuzzleFragment.class.getName());
            ft.addToBackStack(PuzzleFragment.class.getName());
            ft.commit();

        } else {

            getSupportFragmentManager().popBackStack(PuzzleFragment.class.getName(), 0);

        }

    }

    /**
     * Used by showRegionSelection. Its getter returns the instance kept in regionalsHtmlFragment,
     * so isAdded reflects whether that single instance is in the manager.
     */
    public void showRegionalsHtmlFragment() {

        Fragment f = getRegionalsHtmlFragment();

        if (!f.isAdded()) {


            FragmentTransaction ft = getSupportFragmentManager().beginTransaction();
            ft.add(R.id.mainContainer, f, RegionalsHtmlFragment.class.getName());
            ft.addToBackStack(RegionalsHtmlFragment.class.getName());
            ft.commit();

        } else {

            getSupportFragmentManager().popBackStack(RegionalsHtmlFragment.class.getName(), 0);

        }

    }

    /**
     * Runs the search first when an input field is given. If search rejects the text, nothing is
     * shown and the field keeps its text. Only an accepted search hides the keyboard and clears
     * the field. With a null field, the search screen is simply brought forward.
     */
    public void showSearchFragment(EditText searchEdit) {

        SearchFragment f = getSearchFragment();

        if (searchEdit != null) {
            String searchText = searchEdit.getText().toString();

            if (!f.search(searchText)) {
                return;
            }
            hideKeyboard(searchEdit);
            searchEdit.setText("");
        }

        if (!f.isAdded()) {


            FragmentTransaction ft = getSupportFragmentManager().beginTransaction();
            ft.add(R.id.mainContainer, f, SearchFragment.class.getName());
            ft.addToBackStack(SearchFragment.class.getName());
            ft.commit();

        } else {

            getSupportFragmentManager().popBackStack(SearchFragment.class.getName(), 0);

        }

    }

    public void showSettingsAppIdFragment() {

        Fragment f = getSettingsAppIdFragment();

        if (!f.isAdded()) {


            FragmentTransaction ft = getSupportFragmentManager().beginTransaction();
            ft.add(R.id.mainContainer, f, SettingsAppIdFragment.class.getName());
            ft.addToBackStack(SettingsAppIdFragment.class.getName());
            ft.commit();

        } else {

            getSupportFragmentManager().popBackStack(SettingsAppIdFragment.class.getName(), 0);

        }

    }

    public void showSettingsFragment() {

        Fragment f = getSettingsFragment();

        if (!f.isAdded()) {


            FragmentTransaction ft = getSupportFragmentManager().beginTransaction();
            ft.add(R.id.mainContainer, f, SettingsFragment.class.getName());
            ft.addToBackStack(SettingsFragment.class.getName());
            ft.commit();

        } else {

            getSupportFragmentManager().popBackStack(SettingsFragment.class.getName(), 0);

        }

    }

    /**
     * Unlike the other show methods, the redeem-code screen is added without a back-stack entry,
     * and a call while it is attached does nothing. Adding it therefore does not trigger the
     * back-stack listener.
     */
    public void showSettingsRedeemCodeFragment() {

        Fragment f = getSettingsRedeemCodeFragment();

        if (!f.isAdded()) {


            FragmentTransaction ft = getSupportFragmentManager().beginTransaction();
            ft.add(R.id.mainContainer, f, SettingsRedeemCodeFragment.class.getName());
            ft.commit();

        }

    }

    public void showVideoGalleryFragment() {

        Fragment f = getVideoGalleryFragment();

        if (!f.isAdded()) {


            FragmentTransaction ft = getSupportFragmentManager().beginTransaction();
            ft.add(R.id.mainContainer, f, VideoGalleryFragment.class.getName());
            ft.addToBackStack(VideoGalleryFragment.class.getName());
            ft.commit();

        } else {

            getSupportFragmentManager().popBackStack(VideoGalleryFragment.class.getName(), 0);
        }

    }


    /**
     * Removes whatever sits in the fullscreen container and reports whether there was anything to
     * remove. onBackPressed tries this first, so an overlay closes before the main stack is
     * touched. The removal creates no back-stack entry.
     */
    public boolean popFullscreenFragment() {
        Fragment currentFullscreenFragment = getFullscreenFragment();

        if (currentFullscreenFragment == null) {
            return false;
        }
        getSupportFragmentManager()
                .beginTransaction()
                .remove(currentFullscreenFragment)
                .commit();
        return true;
    }

    /**
     * Performs the same removal as popFullscreenFragment and returns the same flag.
     */
    public boolean dismissFullscreenFragment() {
        Fragment currentFullscreenFragment = getFullscreenFragment();

        if (currentFullscreenFragment == null) {
            return false;
        }
        getSupportFragmentManager()
                .beginTransaction()
                .remove(currentFullscreenFragment)
                .commit();
        return true;
    }


    /**
     * Fades the splash out, with only one fade scheduled at a time: while splashHideTask is
     * non-null, calls return at once. runOnUiThread runs the task immediately on the UI thread, or
     * posts it there from another thread, so the view is only touched on the UI thread.
     */
    public void scheduleSplashHide() {

        if (splashHideTask != null) {
            return;
        } else {

            splashHideTask = new Runnable() {
                @Override
                public void run() {

                    // The fade runs only when the splash is visible. splashHideTask is cleared
                    // by the end runnable below, or at once when there is nothing to hide, so
                    // until then further calls to scheduleSplashHide return early.
                    if (splashView != null && splashView.getVisibility() == View.VISIBLE) {
                        // A 1000 ms fade to transparent. The end action then hides the view and
                        // restores alpha 1, so a later showSplash, which only changes visibility,
                        // shows the view fully opaque again.
                        ViewCompat.animate(splashView).setDuration(1000L).alpha(0.0F).withEndAction(
                                new Runnable() {
                                    @Override
                                    public void run() {
                                        splashView.setVisibility(View.INVISIBLE);
                                        splashView.setAlpha(1f);
                                        splashHideTask = null;
                                    }
                                }

                        );

                    } else {
                        splashHideTask = null;
                    }


                }
            };
            runOnUiThread(splashHideTask);

        }

    }


    /**
     * Each call builds a new BuyFragment carrying the PDF id under "argPdfId" and adds it under
     * the BuyFragment tag with a back-stack entry.
     */
    public void showBuyFragment(PdfDocument pdfFile) {

        Fragment f = new BuyFragment();
        Bundle bundle = new Bundle();
        bundle.putInt("argPdfId", pdfFile.getId());
        f.setArguments(bundle);

        if (!f.isAdded()) {


            FragmentTransaction ft = getSupportFragmentManager().beginTransaction();
            ft.add(R.id.mainContainer, f, BuyFragment.class.getName());
            ft.addToBackStack(BuyFragment.class.getName());
            ft.commit();

        } else {

            getSupportFragmentManager().popBackStack(BuyFragment.class.getName(), 0);

        }

    }

    /**
     * Same as showBuyFragment, but also sets "argMagazineMode" to true in the arguments.
     */
    public void showMagazineBuyFragment(PdfDocument pdfFile) {

        Fragment f = new BuyFragment();
        Bundle bundle = new Bundle();
        bundle.putInt("argPdfId", pdfFile.getId());
        bundle.putBoolean("argMagazineMode", true);
        f.setArguments(bundle);

        if (!f.isAdded()) {


            FragmentTransaction ft = getSupportFragmentManager().beginTransaction();
            ft.add(R.id.mainContainer, f, BuyFragment.class.getName());
            ft.addToBackStack(BuyFragment.class.getName());
            ft.commit();

        } else {

            getSupportFragmentManager().popBackStack(BuyFragment.class.getName(), 0);

        }

    }

    public ArchivFragment getArchivFragment() {
        ArchivFragment fragment = (ArchivFragment) getSupportFragmentManager().findFragmentByTag(ArchivFragment.class.getName());

        if (fragment == null) {
            fragment = new ArchivFragment();
        }

        return fragment;
    }

    public AudioFragment getAudioFragment() {
        AudioFragment fragment = (AudioFragment) getSupportFragmentManager().findFragmentByTag(AudioFragment.class.getName());

        if (fragment == null) {
            fragment = new AudioFragment();
        }

        return fragment;
    }

    /**
     * The message id is not passed on: each in-app message gets a new
     * RPInAppMessageDialogFragment.
     */
    @Override
    protected InAppMessageDialogFragment createInAppMessageDialogFragment(int messageId) {
        return new RPInAppMessageDialogFragment();
    }

    public BookmarksFragment getBookmarksFragment() {
        BookmarksFragment fragment = (BookmarksFragment) getSupportFragmentManager().findFragmentByTag(BookmarksFragment.class.getName());
        if (fragment == null) {
            fragment = new BookmarksFragment();
        }
        return fragment;

    }

    /**
     * Opens a mail app with a prefilled feedback mail and reports the outcome. It returns false
     * when the app state is not loaded yet or no app can handle the intent. It returns true when
     * the mail app was started, and also true, without opening anything, when the state has no
     * config yet.
     */
    public boolean sendFeedbackMail(int mailAdresStringId, int subjectStringId,
                                    int contentStringId, String contactMail) {

        if (App.getInstance().getState() == null) {
            //App not ready
            return false;
        }

        if (App.getInstance().getState().getConfig() == null) {
            return true;
        }


        // A content id of 0 leaves the body empty. A subject id of 0 adds no subject.
        String content = "";

        if (contentStringId != 0) {
            String appChannelCode;
            String appChannelSendCode = "";
            appChannelCode = AppConfig.get().getChannelCode();
            // The app-id line stays empty unless P4PConfig.showAppIdInFeedback is set.
            if (P4PConfig.showAppIdInFeedback) {
                appChannelSendCode = getString(R.string.feedbackMailAppIdTemplate, AppConfig.get().getAppId());
            }

            // The content resource is a format string filled in this order: app version, OS
            // version, device name, channel code, the text of mailAdresStringId, and the app-id
            // line. The recipient is contactMail; the mailAdresStringId text only goes into the
            // body.
            content = String.format(getResources().getText(contentStringId).toString(),
                    P4PConfig.deviceInfo.getAppVersion(getApplicationContext()),
                    P4PConfig.deviceInfo.getOsVersion(),
                    P4PConfig.deviceInfo.getDeviceName(),
                    appChannelCode,
                    getString(mailAdresStringId),
                    appChannelSendCode);

        }

        // ACTION_SENDTO with a bare mailto: URI limits the handlers to apps that handle mail. The
        // recipient goes in EXTRA_EMAIL rather than in the URI.
        Intent emailIntent = new Intent(Intent.ACTION_SENDTO);
        emailIntent.setData(Uri.parse("mailto:"));

        emailIntent.putExtra(Intent.EXTRA_EMAIL, new String[]{contactMail});
        if (subjectStringId != 0) {
            emailIntent.putExtra(Intent.EXTRA_SUBJECT, getResources().getText(subjectStringId));
        }

        emailIntent.putExtra(Intent.EXTRA_TEXT, content);

        try {
            startActivity(emailIntent);
            return true;
        } catch (ActivityNotFoundException e) {
            return false;
        }
    }

    public CalendarFragment getCalendarFragment() {
        if (calendarFragment == null) {
            calendarFragment = new CalendarFragment();
        }
        return calendarFragment;
    }

    public ContactFragment getContactFragment() {
        ContactFragment fragment = (ContactFragment) getSupportFragmentManager().findFragmentByTag(ContactFragment.class.getName());
        if (fragment == null) {
            fragment = new ContactFragment();
        }
        return fragment;
    }

    /**
     * When NetworkMonitor reports no connection, shows the no-connection dialog and returns true,
     * telling the caller to stop. When connected, it returns false and shows nothing.
     */
    public boolean warnIfOffline() {
        if (!NetworkMonitor.getInstance().isConnected()) {
            showMessageDialog(0, R.string.noInternetConnection, R.string.OK, null);
            return true;
        }

        return false;
    }


    /**
     * The base-class hello-message layout is applied only in the HTML edition. Otherwise the view
     * is left unchanged.
     */
    @Override
    public void layoutShowNewHelloMessages(View v) {
        if (BaseApp.getInstance().isHtmlApp()) {
            super.layoutShowNewHelloMessages(v);
        }

    }


    /**
     * The fragment in the fullscreen container, or null. onBackPressed and onReady decide on this
     * value.
     */
    public Fragment getFullscreenFragment() {
        return getSupportFragmentManager().findFragmentById(R.id.mainFullscreenContainer); //may be null
    }


    /**
     * Asks the media session to play the item by its guid, with a playback bundle that AudioPlayer
     * builds from the surrounding list and the origin. A null item makes the call a no-op, as does
     * a missing controller, which is the case before the media browser has connected or when
     * connecting failed.
     */
    public void playAudioItem(PlayableItem item, List<? extends PlayableItem> itemList, Object origin, boolean allowListToActivateMiniplayer) {

        if (item == null) return;
        if (MediaControllerCompat.getMediaController(this) == null) {
            // Not connected to the media session, nothing to do.
            return;
        }

        MediaControllerCompat.getMediaController(this)
                .getTransportControls()
                .playFromMediaId(item.getGuid(), AudioPlayer.createPlaybackBundle(itemList, 0L, origin));


        // The full-screen player opens only when the caller allows it; uiEvent passes true.
        if (allowListToActivateMiniplayer) {
            showPlayerDialog();
        }


    }

    /**
     * Returns the main container's fragment as a plain Fragment. onReady uses a null result here
     * to detect that no screen has been added yet.
     */
    public Fragment getMainFragment() {

        return getSupportFragmentManager().findFragmentById(R.id.mainContainer);

    }


    /**
     * Sets the shared splash flag, so the next onResume, which swaps it back to false, shows the
     * splash.
     */
    public void enableSplashFlag() {

        App.getInstance().swapSplashFlag(true);
    }

    /**
     * Same lookup as getMainFragment but cast to BaseFragment, so the main container must only
     * hold BaseFragment subclasses or this cast throws. The result is null when the container is
     * empty.
     */
    public BaseFragment getCurrentFragment() {


        return (BaseFragment) getSupportFragmentManager().findFragmentById(R.id.mainContainer);


    }

    public void hideDeleteButton() {

        deleteBtn.setVisibility(View.GONE);

    }

    /**
     * Result codes 9473 and 9474 are checked before any request code, so either result from any
     * launched activity marks a login or logout as pending for onReady to apply. Only after that
     * are the request codes of the password-save launch (2258) and the one-tap sign-in launch
     * (3258) handled.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (resultCode == 9473) {
            BaseApp.getInstance().setLoginPending(true);
        } else if (resultCode == 9474) {
            BaseApp.getInstance().setLogoutPending(true);
        } else if (requestCode == 2258) {
            switch (resultCode) {
                case Activity.RESULT_OK:
                    Log.d(TAG, "result ok");
                    break;
                case Activity.RESULT_CANCELED:
                    Log.d(TAG, "result canceled");
                    break;
            }
        } else if (requestCode == 3258) {
            try {
                // An ApiException while reading the credential from the data is swallowed, and
                // then no event is posted.
                SignInCredential credential = signInClient.getSignInCredentialFromIntent(data);
                // The payload is a two-element array built from credential.getId() and credential.getPassword(),
                // in that order.
                EventTracker.postEvent("ev_one_tap_cre", new String[]{credential.getId(), credential.getPassword()});
            } catch (ApiException e) {
            }
        }

    }

    /**
     * Back is handled in a fixed order. An overlay in the fullscreen container is removed first.
     * Next, the current fragment may consume back through handleBack, and with no fragment in the
     * main container back is consumed as well. With one back-stack entry left, the user is asked
     * before finishing; otherwise the default back runs. Example: with entries Kiosk and Menu,
     * back pops Menu and the bar is rebuilt for Kiosk.
     */
    @Override
    public void onBackPressed() {
        if (popFullscreenFragment()) {

        } else if (getCurrentFragment() == null || getCurrentFragment().handleBack()) {
        } else if (getSupportFragmentManager().getBackStackEntryCount() == 1) {
            // The exit confirmation appears only when the back stack holds one entry.
            // Otherwise the default back runs and the navigation bar is rebuilt for the fragment
            // that is now on top.
            new AlertDialog.Builder(this)
                    .setMessage("Sind Sie sicher, dass Sie die App verlassen m\u00f6chten?")
                    .setPositiveButton("JA",
                            new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int id) {
                                    // Only the positive answer finishes the activity. The negative
                                    // button has no listener and just closes the dialog.
                                    finish();
                                }
                            }

                    )
                    .setNegativeButton("NEIN", null
                    )
                    .create()
                    .show();
        } else {
            super.onBackPressed();
            // The navigation is rebuilt right after the default back. The back-stack listener
            // registered in onResume also rebuilds it when the stack changes.
            updateNavigation(getCurrentFragment());
        }
    }

    @Override
    public void onClick(View v) {

        // Buttons are told apart by identity against the fields set in bindNavigationViews.
        if (v == menuBtn) {
            showMenuFragment();
        } else if (v == kioskBtn) {
            // In non-HTML editions each kiosk tap shows the privacy notice again, without the
            // privacy link, before the kiosk is brought forward. A notice already on screen is not
            // shown a second time.
            if (!BaseApp.getInstance().isHtmlApp()) {
                //show message again for non-HTML Apps
                showPrivacyDialog(false);
            }
            showKioskFragment();

        } else if (v == puzzleBtn) {
            showPuzzleFragment();
        } else if (v == newsBtn) {
            showNewsFragment();
        } else if (v == appAudioBtn) {
            showAudioFragment();
        } else if (v == webBtn) {
            // The link comes from the "homeUrl" config property. Any exception while reading it,
            // such as when the state or config is not loaded yet, leaves the empty string. An
            // empty or null value then falls back to the string resource, and only a non-empty
            // result opens an ACTION_VIEW intent.
            String externalUrl = "";
            try {
                externalUrl = App.getInstance().getState().getConfig().getProperty("homeUrl");
            } catch (Exception ignore) {
            }
            if (externalUrl == null || externalUrl.isEmpty()) {
                externalUrl = getString(R.string.bottomNavigationBarButtonExternalUrl);
            }

            if (externalUrl != null && !externalUrl.isEmpty()) {
                Intent openURL = new Intent(Intent.ACTION_VIEW);
                openURL.setData(Uri.parse(externalUrl));
                startActivity(openURL);
            }
        } else if (v == backBtn) {
            onBackPressed();
        } else if (v == galleryBtn) {
            showGalleryFragment();
        } else if (v == videoGalleryBtn) {
            showVideoGalleryFragment();
        } else if (v == deleteBtn || v == deleteBtnText) {
            // The event carries the state the button is about to take, the negation of the current
            // one, and is posted before the toggle. Taps on the button and on its label both land
            // here.
            EventTracker.postEvent("ev_navigation_delete_btn_clicked", !deleteBtn.isActivated());
            if (deleteBtn.isActivated()) {
                deleteBtn.setActivated(false);
                deleteBtnText.setText(R.string.navigationBarDeleteBtn);
            } else {
                deleteBtn.setActivated(true);
                deleteBtnText.setText(R.string.navigationBarDeleteBtnActivated);
            }
        }


    }


    /**
     * Order matters: the layout must exist before the views are bound, and the ad object is
     * created here so that initAds finds it. AppLaunchHandler runs only for a fresh creation, not
     * when the activity is recreated from saved state.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);

        bindNavigationViews();

        setupInterstitialAd();
        if (savedInstanceState == null) {
            AppLaunchHandler.onFirstCreate(this);
        }
        // Create the client of the media browser service
        mediaBrowser = new MediaBrowserCompat(this,
                new ComponentName(this, BaseAppMediaBrowserService.class),
                mediaBrowserCallback, null);


        // The router and the remote-playback selector are only set up here. Discovery starts when
        // onStart registers routeCallback.
        mediaRouter = MediaRouter.getInstance(this);
        // Create a route selector for the type of routes your app supports.
        routeSelector = new MediaRouteSelector.Builder()
                .addControlCategory("android.media.intent.category.REMOTE_PLAYBACK")
                .build();
    }

    @Override
    protected void onPause() {
        super.onPause();
    }

    @Override
    protected void onPostCreate(Bundle savedInstanceState) {
        super.onPostCreate(savedInstanceState);
    }

    /**
     * Restores the ad flag, so initAds does not request another interstitial after recreation.
     */
    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
        if (savedInstanceState != null) {
            adShown = savedInstanceState.getBoolean("ad_shown_bundle_key", false);
        }
    }

    /**
     * Subscribes this activity to document-access, region and audio-play events each time it
     * resumes. uiEvent acts on the first and the last of these.
     */
    @Override
    protected void onResume() {
        super.onResume();
        EventTracker.addListener("evDocAccessUpdated", this);

        EventTracker.addListener("ev_region_selected", this);
        EventTracker.addListener("ev_play_audio_item", this);

        // The splash appears only when swapSplashFlag(false) returns true. enableSplashFlag passes
        // true to the same call.
        if (App.getInstance().swapSplashFlag(false)) {
            showSplash();

        }


        // Each back-stack change rebuilds the navigation bar for the fragment that ends up on top,
        // which covers the enqueued pops in the show methods.
        getSupportFragmentManager().addOnBackStackChangedListener(() -> refreshNavigation());

    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Pairs with onRestoreInstanceState under the same key.
        outState.putBoolean("ad_shown_bundle_key", adShown);
    }

    @Override
    protected void onStart() {

        super.onStart();
        // The connection completes asynchronously in mediaBrowserCallback.onConnected, where the
        // controller is registered.
        mediaBrowser.connect();
        // CALLBACK_FLAG_REQUEST_DISCOVERY asks the router to actively scan for matching routes
        // while this callback is registered.
        mediaRouter.addCallback(routeSelector,
                routeCallback, MediaRouter.CALLBACK_FLAG_REQUEST_DISCOVERY);


    }

    @Override
    protected void onStop() {
        super.onStop();
        // The controller callback is detached before mediaBrowser.disconnect(). It is the same callback
        // attached in the connection callback.
        if (mediaControllerCallback != null && MediaControllerCompat.getMediaController(this) != null) {
            MediaControllerCompat.getMediaController(this).unregisterCallback(mediaControllerCallback);
        }

        mediaBrowser.disconnect();

        // Balances the route callback registration made in onStart.
        mediaRouter.removeCallback(routeCallback);


    }

    public GalleryFragment getGalleryFragment() {
        GalleryFragment fragment = (GalleryFragment) getSupportFragmentManager().findFragmentByTag(GalleryFragment.class.getName());
        if (fragment == null) {
            fragment = new GalleryFragment();
        }
        return fragment;

    }

    /**
     * Asks the credential-saving client to store the username and password. On success, the
     * returned pending intent is launched for the user to confirm, and its result comes back under
     * request code 2258. Failures are ignored.
     */
    public void savePassword(String username, String password) {
        SignInPassword signInPassword = new SignInPassword(username, password);
        SavePasswordRequest savePasswordRequest = SavePasswordRequest.builder()
                .setSignInPassword(signInPassword)
                .build();

        Identity.getCredentialSavingClient(this)
                .savePassword(savePasswordRequest)
                .addOnSuccessListener(savePasswordResult -> {

                    launchSavePasswordIntent(savePasswordResult);

                })
                .addOnFailureListener(e -> {

                });
    }

    public KioskFragment getKioskFragment() {
        KioskFragment fragment = (KioskFragment) getSupportFragmentManager().findFragmentByTag(KioskFragment.class.getName());
        if (fragment == null) {
            fragment = new KioskFragment();
        }
        return fragment;
    }

    /**
     * Rebuilds the navigation bar for the given main fragment. All buttons are hidden first; then
     * the branch for the fragment's type turns some back on, partly depending on feature switches
     * in BaseApp. A null fragment, or a type without a branch, leaves every button hidden.
     * INVISIBLE, used for some buttons, keeps the button's space in the layout, while GONE removes
     * it.
     */
    public void updateNavigation(BaseFragment mainFragment) {

        hideNavigationButtons();

        // Kiosk example: with audio enabled, news disabled and the web button disabled, menu,
        // audio and puzzle are visible, while news and web stay gone.
        if (mainFragment instanceof KioskFragment) {


            menuBtn.setVisibility(View.VISIBLE);
            if (BaseApp.getInstance().isAudioEnabled()) {
                appAudioBtn.setVisibility(View.VISIBLE);
            }
            puzzleBtn.setVisibility(View.VISIBLE);
            if (BaseApp.getInstance().isNewsEnabled()) {
                newsBtn.setVisibility(View.VISIBLE);
            } else {
                newsBtn.setVisibility(View.GONE);
            }


            if (BaseApp.getInstance().isWebButtonEnabled()) {
                webBtn.setVisibility(View.VISIBLE);
            } else {
                webBtn.setVisibility(View.GONE);
            }


        } else if ((mainFragment instanceof ContactFragment)
                || (mainFragment instanceof SettingsFragment)
                || (mainFragment instanceof SettingsRedeemCodeFragment)
                || (mainFragment instanceof SettingsAppIdFragment)
                || (mainFragment instanceof WebViewFragment)
                || (mainFragment instanceof BuyFragment)
                || (mainFragment instanceof SearchFragment)
                || (mainFragment instanceof LoginFragment)
                || (mainFragment instanceof RegionalsHtmlFragment)) {


            // Detail screens get a back button. Puzzle and news are INVISIBLE, keeping their
            // layout space without showing, and the web button keeps its space only when it is
            // enabled.
            backBtn.setVisibility(View.VISIBLE);

            puzzleBtn.setVisibility(View.INVISIBLE);
            newsBtn.setVisibility(View.INVISIBLE);

            if (BaseApp.getInstance().isWebButtonEnabled()) {
                webBtn.setVisibility(View.INVISIBLE);
            } else {
                webBtn.setVisibility(View.GONE);
            }

        } else if (mainFragment instanceof MenuFragment) {

            // The menu screen matches a detail screen, except that an enabled web button is
            // actually shown.
            backBtn.setVisibility(View.VISIBLE);

            puzzleBtn.setVisibility(View.INVISIBLE);
            newsBtn.setVisibility(View.INVISIBLE);
            if (BaseApp.getInstance().isWebButtonEnabled()) {
                webBtn.setVisibility(View.VISIBLE);
            } else {
                webBtn.setVisibility(View.GONE);
            }


        } else if (mainFragment instanceof ArchivFragment) {

            // In the archive, exactly one of puzzle and web is shown: web when the web button is
            // enabled, puzzle otherwise.
            menuBtn.setVisibility(View.VISIBLE);
            kioskBtn.setVisibility(View.VISIBLE);
            if (BaseApp.getInstance().isAudioEnabled()) {
                appAudioBtn.setVisibility(View.VISIBLE);
            }

            if (BaseApp.getInstance().isWebButtonEnabled()) {
                puzzleBtn.setVisibility(View.GONE);
                webBtn.setVisibility(View.VISIBLE);

            } else {
                puzzleBtn.setVisibility(View.VISIBLE);
            }

            // The delete button depends on the archive fragment itself. The cast holds because of
            // the instanceof test above.
            if (((ArchivFragment) mainFragment).isDeleteModeAvailable()) {

                deleteBtn.setVisibility(View.VISIBLE);

            } else {
                deleteBtn.setVisibility(View.GONE);
            }

        } else if (mainFragment instanceof PuzzleFragment) {

            menuBtn.setVisibility(View.VISIBLE);
            kioskBtn.setVisibility(View.VISIBLE);
            if (BaseApp.getInstance().isAudioEnabled()) {
                appAudioBtn.setVisibility(View.VISIBLE);
            }

            if (BaseApp.getInstance().isNewsEnabled()) {
                newsBtn.setVisibility(View.VISIBLE);
            } else {
                newsBtn.setVisibility(View.GONE);
            }

            if (BaseApp.getInstance().isWebButtonEnabled()) {
                webBtn.setVisibility(View.VISIBLE);
            } else {
                webBtn.setVisibility(View.GONE);
            }


        } else if (mainFragment instanceof NewsFragment) {

            menuBtn.setVisibility(View.VISIBLE);
            kioskBtn.setVisibility(View.VISIBLE);
            if (BaseApp.getInstance().isAudioEnabled()) {
                appAudioBtn.setVisibility(View.VISIBLE);
            }

            if (BaseApp.getInstance().isGalleryEnabled()) {
                galleryBtn.setVisibility(View.VISIBLE);
            } else {
                galleryBtn.setVisibility(View.GONE);
            }


            if (BaseApp.getInstance().isVideoGalleryEnabled()) {
                videoGalleryBtn.setVisibility(View.VISIBLE);
            } else {
                videoGalleryBtn.setVisibility(View.GONE);
            }


            if (BaseApp.getInstance().isWebButtonEnabled()) {
                webBtn.setVisibility(View.VISIBLE);
            } else {
                webBtn.setVisibility(View.GONE);
            }


        } else if (mainFragment instanceof AudioFragment) {

            // On the audio screen the puzzle button stays gone, while kiosk, menu and any enabled
            // news and web buttons are shown.
            menuBtn.setVisibility(View.VISIBLE);
            puzzleBtn.setVisibility(View.GONE);
            kioskBtn.setVisibility(View.VISIBLE);

            if (BaseApp.getInstance().isAudioEnabled()) {
                appAudioBtn.setVisibility(View.VISIBLE);
            }

            if (BaseApp.getInstance().isNewsEnabled()) {
                newsBtn.setVisibility(View.VISIBLE);
            } else {
                newsBtn.setVisibility(View.GONE);
            }

            if (BaseApp.getInstance().isWebButtonEnabled()) {
                webBtn.setVisibility(View.VISIBLE);
            } else {
                webBtn.setVisibility(View.GONE);
            }

        } else if (mainFragment instanceof BookmarksFragment) {

            // Bookmarks always show puzzle and delete, with no feature check.
            menuBtn.setVisibility(View.VISIBLE);
            kioskBtn.setVisibility(View.VISIBLE);
            if (BaseApp.getInstance().isAudioEnabled()) {
                appAudioBtn.setVisibility(View.VISIBLE);
            }

            puzzleBtn.setVisibility(View.VISIBLE);
            deleteBtn.setVisibility(View.VISIBLE);

        } else if (mainFragment instanceof GalleryFragment) {

            menuBtn.setVisibility(View.VISIBLE);
            kioskBtn.setVisibility(View.VISIBLE);

            if (BaseApp.getInstance().isAudioEnabled()) {
                appAudioBtn.setVisibility(View.VISIBLE);
            }


            if (BaseApp.getInstance().isNewsEnabled()) {
                newsBtn.setVisibility(View.VISIBLE);
            } else {
                newsBtn.setVisibility(View.GONE);
            }

            videoGalleryBtn.setVisibility(View.VISIBLE);

            // With video galleries disabled, the button ends up INVISIBLE rather than GONE,
            // keeping its space.
            if (BaseApp.getInstance().isVideoGalleryEnabled()) {
                videoGalleryBtn.setVisibility(View.VISIBLE);
            } else {
                videoGalleryBtn.setVisibility(View.INVISIBLE);
            }


        } else if (mainFragment instanceof VideoGalleryFragment) {

            menuBtn.setVisibility(View.VISIBLE);
            kioskBtn.setVisibility(View.VISIBLE);

            if (BaseApp.getInstance().isAudioEnabled()) {
                appAudioBtn.setVisibility(View.VISIBLE);
            }
            if (BaseApp.getInstance().isNewsEnabled()) {
                newsBtn.setVisibility(View.VISIBLE);
            } else {
                newsBtn.setVisibility(View.GONE);
            }


            // With galleries disabled, the gallery button likewise stays INVISIBLE rather than
            // GONE.
            if (BaseApp.getInstance().isGalleryEnabled()) {
                galleryBtn.setVisibility(View.VISIBLE);
            } else {
                galleryBtn.setVisibility(View.INVISIBLE);
            }


        } else if ((mainFragment instanceof MenuWebViewFragment) && BaseApp.getInstance().isHtmlApp()) {
            // The menu web view is treated as a detail screen only in the HTML edition. Elsewhere
            // it shows just the kiosk button.
            backBtn.setVisibility(View.VISIBLE);
            puzzleBtn.setVisibility(View.INVISIBLE);
            newsBtn.setVisibility(View.INVISIBLE);
        } else if (mainFragment instanceof MenuWebViewFragment && !BaseApp.getInstance().isHtmlApp()) {
            kioskBtn.setVisibility(View.VISIBLE);
        }

    }

    /**
     * Null until the media browser has connected.
     */
    public PlaybackStateCompat getPlaybackState() {
        return playbackState;
    }

    /**
     * Rebuilds the navigation 100 ms later on the looper of the calling thread, so the bar
     * reflects the main container as it is at that moment. new Handler() needs a Looper on the
     * calling thread, normally the UI thread.
     */
    public void refreshFragmentDelayed() {
        Handler handler = new Handler();
        handler.postDelayed(new Runnable() {
            public void run() {
                updateNavigation(getCurrentFragment());
            }
        }, 100);
    }


    /**
     * Starts a one-tap sign-in limited to saved passwords and keeps the client for
     * onActivityResult. The listeners are bound to this activity, so they are dropped once it
     * stops. On success the returned pending intent is launched; on failure nothing happens.
     */
    public void requestOneTapSignIn() {
        signInClient = Identity.getSignInClient(this);
        signInRequest = BeginSignInRequest.builder()
                .setPasswordRequestOptions(BeginSignInRequest.PasswordRequestOptions.builder()
                        .setSupported(true)
                        .build())
                .build();
        signInClient.beginSignIn(signInRequest)
                .addOnSuccessListener(this, result -> launchSignInIntent(result))
                .addOnFailureListener(this, e -> {
                });
    }

    /**
     * Shows the full-screen player unless a fragment tagged "playerDialog" is already present, so
     * repeated calls do not stack players.
     */
    public void showPlayerDialog() {
        if (getSupportFragmentManager().findFragmentByTag("playerDialog") == null) {
            new FullScreenPlayerFragment().show(getSupportFragmentManager(), "playerDialog");
        }
        playerDialogPending = false;
    }

    /**
     * Runs once the app state arrives, and only when isAppReady allows it. Startup helpers run
     * first, then the interstitial request, and then the kiosk as first screen when the main
     * container is empty. The edition picks the next step and the splash is faded. A pending login
     * or logout is applied with the kiosk brought forward, and BaseApp and analytics are informed
     * last.
     */
    @Override
    public void onReady(AppState state) {

        if (!isAppReady()) {
            return;
        }

        PushManager.onAppReady(state);
        AppStartHelper.start();
        StartupTask.run();
        initAds();
        if (getMainFragment() == null) {
            showKioskFragment();
        }
        if (BaseApp.getInstance().isHtmlApp()) {


            // XML features are updated and applied only on a first start whose state was not
            // served from cache, and only when they are enabled.
            if (!state.isFromCache() && App.getInstance().isFirstStart() && BaseApp.getInstance().isXmlFeaturesEnabled()) {
                XmlFeatureManager.getInstance().update();
                XmlFeatureManager.getInstance().apply();
            }

        } else {
            // welcome
            Fragment f = getFullscreenFragment();
            if (f != null && f instanceof WelcomeDialogFragment) {
                // dont create the dialog again if it is already showing
            } else {
                showFullscreenWelcome();
            }

        }
        scheduleSplashHide();

        // Login takes precedence: when both flags are set, only the login is applied, and the
        // logout flag stays set for a later onReady.
        if (BaseApp.getInstance().isLoginPending()) {
            if (!(getCurrentFragment() instanceof KioskFragment)) {
                showKioskFragment();
            }

            // Each flag is cleared right after it has been applied, so the change is announced
            // only once.
            BaseApp.getInstance().onLoginStateChanged(true);
            BaseApp.getInstance().setLoginPending(false);

        } else if (BaseApp.getInstance().isLogoutPending()) {
            if (!(getCurrentFragment() instanceof KioskFragment)) {
                showKioskFragment();
            }
            BaseApp.getInstance().onLoginStateChanged(false);
            BaseApp.getInstance().setLogoutPending(false);
        }

        BaseApp.getInstance().onMainActivityReady();

        AnalyticsTracker.applyTrackingPreference();
    }

    /**
     * Each call adds a new WebViewFragment whose URL is passed under "urlBundle". A null URL shows
     * nothing.
     */
    public void showWebView(String url) {

        if (url == null) {
            return;
        }


        Fragment f = new WebViewFragment();
        Bundle bundle = new Bundle();
        bundle.putString("urlBundle", url);
        f.setArguments(bundle);

        if (!f.isAdded()) {


            FragmentTransaction ft = getSupportFragmentManager().beginTransaction();
            ft.add(R.id.mainContainer, f, WebViewFragment.class.getName());
            ft.addToBackStack(WebViewFragment.class.getName());
            ft.commit();

        } else {

            getSupportFragmentManager().popBackStack(WebViewFragment.class.getName(), 0);

        }

    }

    public MenuFragment getMenuFragment() {
        MenuFragment fragment = (MenuFragment) getSupportFragmentManager().findFragmentByTag(MenuFragment.class.getName());
        if (fragment == null) {
            fragment = new MenuFragment();
        }
        return fragment;
    }

    /**
     * Same as showWebView but with MenuWebViewFragment, which updateNavigation treats differently
     * per edition. showPrivacyDialog passes "privacy" here as the value.
     */
    public void showMenuWebView(String url) {

        if (url == null) {
            return;
        }


        Fragment f = new MenuWebViewFragment();
        Bundle bundle = new Bundle();
        bundle.putString("urlBundle", url);
        f.setArguments(bundle);

        if (!f.isAdded()) {

            FragmentTransaction ft = getSupportFragmentManager().beginTransaction();
            ft.add(R.id.mainContainer, f, MenuWebViewFragment.class.getName());
            ft.addToBackStack(MenuWebViewFragment.class.getName());
            ft.commit();

        } else {

            getSupportFragmentManager().popBackStack(MenuWebViewFragment.class.getName(), 0);

        }

    }

    /**
     * Returns false and does nothing while the activity is finishing or the app is not ready.
     * Otherwise it returns true, also for events that have no branch here.
     */
    @Override
    public boolean uiEvent(String eventId, Object payload) {

        if (isFinishing() || !isAppReady()) return false;


        if ("evDocAccessUpdated".equalsIgnoreCase(eventId)) {
            new DocAccessRefresher().refresh();
        } else if (eventId.equals("ev_play_audio_item")) {
            // The payload must be an Item. Its guid selects the playable item from ContentManager.
            // The list handed to playback is the podcast list for a PodcastItem and the audio list
            // otherwise, and items without access only get the no-access message.
            PlayableItem item = ContentManager.get().findItem(((Item) payload).getGuid());
            if (item.hasAccess()) {
                playAudioItem(item, item instanceof PodcastItem ? ContentManager.get().getPodcastItems() : ContentManager.get().getAudioItems(), null, true);
            } else {
                showMessageDialog(0, R.string.audioNoAccessInfoMessage, R.string.ok, null);
            }
        }
        return true;
    }

    public NewsFragment getNewsFragment() {
        NewsFragment fragment = (NewsFragment) getSupportFragmentManager().findFragmentByTag(NewsFragment.class.getName());
        if (fragment == null) {
            fragment = new NewsFragment();
        }
        return fragment;
    }

    /**
     * Like showMenuWebView, plus a flag under "showLastFragmentOnBackPressedBundle" for the
     * fragment to read.
     */
    public void showMenuWebViewWithBack(String url, boolean shouldShowLastFragmentOnBackPressed) {

        if (url == null) {
            return;
        }


        Fragment f = new MenuWebViewFragment();
        Bundle bundle = new Bundle();
        bundle.putString("urlBundle", url);
        bundle.putBoolean("showLastFragmentOnBackPressedBundle", shouldShowLastFragmentOnBackPressed);
        f.setArguments(bundle);

        if (!f.isAdded()) {


            FragmentTransaction ft = getSupportFragmentManager().beginTransaction();
            ft.add(R.id.mainContainer, f, MenuWebViewFragment.class.getName());
            ft.addToBackStack(MenuWebViewFragment.class.getName());
            ft.commit();

        } else {

            getSupportFragmentManager().popBackStack(MenuWebViewFragment.class.getName(), 0);

        }
    }

    public PuzzleFragment getPuzzleFragment() {
        PuzzleFragment fragment = (PuzzleFragment) getSupportFragmentManager().findFragmentByTag(PuzzleFragment.class.getName());
        if (fragment == null) {
            fragment = new PuzzleFragment();
        }
        return fragment;
    }

    public void showDeleteButton() {

        deleteBtn.setVisibility(View.VISIBLE);

    }

    /**
     * For a document that belongs to a bundle, each stored member is removed, and members that are
     * not stored are skipped. Removal covers the purchase-store entry (saving the store after each
     * removal), the files, and the content-index entry when an index exists; the member's state is
     * then reset. Example: a bundle of three with two stored leads to two removals and two saves.
     * The deletion is then reported once for the given file. Documents outside any bundle go to
     * the inherited delete.
     */
    @Override
    protected void deleteIssue(PdfDocument file, Object payload) {

        DocumentBundle issue = BaseApp.getInstance().getDocumentBundlesManager().findBundle(file);
        if (issue != null) {
            // remove every stored document that belongs to the bundle
            for (Document subfile : issue.getDocuments()) {
                DocumentState doc = App.getInstance().getPurchaseStore().getState(subfile);
                if (doc.isStored()) {
                    App.getInstance().getPurchaseStore().remove(doc);
                    App.getInstance().getPurchaseStore().save();
                    App.getInstance().getFileStore(doc).remove();
                    if (ContentIndex.getInstance() != null) {
                        ContentIndex.getInstance().removeDocument(doc.getId());
                    }
                    doc.reset();
                }
            }

            App.getInstance().onIssueDeleted(file);

        } else {
            super.deleteIssue(file, payload);
        }


    }

    public RegionalsFragment getRegionalsFragment() {
        if (regionalsFragment == null) {
            regionalsFragment = new RegionalsFragment();
        }
        return regionalsFragment;
    }

    /**
     * Shows the privacy notice unless one is already showing. It cannot be cancelled by back or by
     * outside taps, so it ends through OK, which records acceptance in BaseApp, or through the
     * optional privacy button. That button opens the "privacy" menu web view without recording
     * acceptance.
     */
    public void showPrivacyDialog(boolean showMenuWebView) {

        if (privacyDialog != null && privacyDialog.isShowing()) {
            return;
        }

        AlertDialog.Builder adb = new AlertDialog.Builder(this);
        adb.setTitle(R.string.privacyInfoDialogTitle);
        adb.setMessage(R.string.privacyInfoDialogMessage);

        adb.setPositiveButton(R.string.OK, new DialogInterface.OnClickListener() {

            public void onClick(DialogInterface dialog, int which) {
                BaseApp.getInstance().setPrivacyInfoAccepted(true);
                dialog.dismiss();
            }
        });

        if (showMenuWebView) {
            adb.setNeutralButton(R.string.privacyInfoDialogShowPrivacyBtn, new DialogInterface.OnClickListener() {

                public void onClick(DialogInterface dialog, int which) {
                    showMenuWebView("privacy");
                }
            });
        }

        adb.setCancelable(false);
        privacyDialog = adb.create();
        privacyDialog.show();

    }

    public RegionalsHtmlFragment getRegionalsHtmlFragment() {
        if (regionalsHtmlFragment == null) {
            regionalsHtmlFragment = new RegionalsHtmlFragment();
        }
        return regionalsHtmlFragment;
    }

    /**
     * Only changes visibility. The fade in scheduleSplashHide restores alpha to 1, so the view is
     * opaque here.
     */
    public void showSplash() {

        splashView.setVisibility(View.VISIBLE);
    }

    @Override
    public boolean handleAction(int action, int id, int position) {
        return super.handleAction(action, id, position);
    }

    public MediaRouteSelector getRouteSelector() {
        return routeSelector;
    }

    /**
     * Replaces the fullscreen container's content with the welcome fragment and an empty argument
     * bundle, with no tag and no back-stack entry. onReady recognises it by type through
     * getFullscreenFragment, and back removes it through popFullscreenFragment.
     */
    public void showFullscreenWelcome() {
        Fragment newFragment = getWelcomeDialogFragment();
        Bundle args = new Bundle();
        newFragment.setArguments(args);

        getSupportFragmentManager().beginTransaction()
                .replace(R.id.mainFullscreenContainer, newFragment)
                .commit();

    }


    /**
     * Offers what can be done about an issue the reader may not open yet: buy it (magazines on
     * their own, other issues through the shop) or sign in with a subscription.
     */
    public void showIssueAccessOptions(final Issue issue, int position, final boolean magazineMode) {
        // Buy opens the magazine or the regular purchase screen depending on magazineMode. Login
        // opens the login screen, and cancel only closes the dialog.
        new AlertDialog.Builder(this)
                .setMessage(R.string.issueAccessOptionsMessage)
                .setPositiveButton(R.string.issueAccessOptionsBuy, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        if (magazineMode) {
                            showMagazineBuyFragment(issue);
                        } else {
                            showBuyFragment(issue);
                        }
                    }
                })
                .setNeutralButton(R.string.issueAccessOptionsLogin, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        showLoginFragment();
                    }
                })
                .setNegativeButton(R.string.cancel, null)
                .create()
                .show();
    }

    /**
     * The access options of a strip item: magazines are bought on their own.
     */
    public void showSupplementAccessOptions(Issue item, int position, boolean magazineMode) {
        // A magazine document always takes the magazine purchase path, whatever magazineMode says.
        showIssueAccessOptions(item, position, magazineMode || BaseApp.getInstance().isMagazineDocument(item));
    }

    /**
     * Downloads need a connection: without one the message is shown and true returned.
     */
    public boolean isDownloadBlocked() {
        return warnIfOffline();
    }

    /**
     * The region choice of the HTML edition, a screen of its own.
     */
    public void showRegionSelection() {
        showRegionalsHtmlFragment();
    }

    /**
     * Fetches the app state (the catalog) from the server again. Its evAppInitDone makes the kiosk
     * load its issues anew and bring back the reload button.
     */
    public void reloadKiosk() {
        App.getInstance().checkLogin(true);
    }

}
