/*
 * Opens the audio screen from the kiosk and builds BaseAppMediaBrowserService with Robolectric,
 * taking its session callback. Tests then play and steer items by calling that callback, and check
 * the AudioPlayer BaseApp holds, the session and its metadata. setUp waits until the podcast list
 * shows two rows. The waitFor helper advances the main looper 10 ms at a time and sleeps 20 ms
 * between checks. Most tests call tapFirst before checking the player, since it turns a row tap
 * into playback. tearDown stops the player and the server.
 */
package com.obnomex.baseapp.podcast.model.player.media;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.media.AudioManager;
import android.os.Bundle;
import android.os.Looper;
import android.support.v4.media.MediaMetadataCompat;
import android.support.v4.media.session.MediaSessionCompat;
import android.support.v4.media.session.PlaybackStateCompat;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import androidx.fragment.app.DialogFragment;
import androidx.recyclerview.widget.RecyclerView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.request.target.CustomTarget;
import com.bumptech.glide.request.transition.Transition;
import com.obnomex.baseapp.AppRunner;
import com.obnomex.baseapp.BaseApp;
import com.obnomex.baseapp.KioskFragment;
import com.obnomex.baseapp.MainActivity;
import com.obnomex.baseapp.podcast.model.Item;
import com.obnomex.events.EventTracker;
import com.obnomex.events.UiEventListener;
import com.obnomex.stub.StubServer;

import de.sz.obnomex.R;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.util.ReflectionHelpers;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;

/**
 * The podcasts from the main screen's audio button, against the stub's two feeds: the list, and
 * the player driven through BaseAppMediaBrowserService's session callbacks. Robolectric passes
 * no MediaController call on to a session, so the test calls the service's callbacks where
 * MainActivity's transport controls would reach them on a device.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = ShadowSpeakerAudioTrack.class)
public class PodcastPlayerTest {

	StubServer server;
	MainActivity activity;
	RecyclerView list;
	BaseAppMediaBrowserService service;
	MediaSessionCompat.Callback session;
	AudioPlayer player;
	Item tapped;
	/**
	 * Records the tapped row's item as the event's data.
	 */
	final UiEventListener tapListener = (event, data) -> {
		tapped = (Item) data;
		return true;
	};

	@Before
	public void setUp() throws Exception {
		server = StubServer.start();
		activity = AppRunner.launch();
		// The audio button is only tapped once the kiosk is current.
		waitFor(() -> activity.getCurrentFragment() instanceof KioskFragment);
		activity.findViewById(R.id.navigationBarAppAudioBtn).performClick();
		waitFor(() -> activity.findViewById(R.id.podcastList) != null
				&& ((RecyclerView) activity.findViewById(R.id.podcastList)).getChildCount() == 2);
		list = activity.findViewById(R.id.podcastList);
		// A service created through Robolectric's lifecycle, so its media session exists for the
		// callback and the checks.
		service = Robolectric.buildService(BaseAppMediaBrowserService.class).create().get();
		session = service.createMediaSessionCallbackHandler();
		// The same player the session callback acts on, as the position checks below show.
		player = BaseApp.getInstance().getAudioPlayer();
	}

	@After
	public void tearDown() {
		player.stop();
		server.stop();
	}

	/**
	 * At most 1000 rounds of 10 ms looper time plus 20 ms real sleep, about thirty seconds in all.
	 * Each check follows the looper advance, so posted work is seen.
	 */
	static void waitFor(Callable<Boolean> done) throws Exception {
		for (int i = 0; i < 1000; i++) {
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(10));
			if (done.call()) return;
			Thread.sleep(20);
		}
		throw new AssertionError("timed out");
	}

	String rowTitle(int position) {
		return ((TextView) list.findViewHolderForAdapterPosition(position).itemView
				.findViewById(R.id.podcastItemTitle)).getText().toString();
	}

	/** Taps the first row and plays what it posts, as MainActivity does with the podcast list. */
	void tapFirst() throws Exception {
		// The listener fills tapped when the row posts its item.
		EventTracker.addListener("ev_play_audio_item", tapListener);
		list.findViewHolderForAdapterPosition(0).itemView.performClick();
		waitFor(() -> tapped != null);
		// Plays the tapped guid with a playlist bundle built from all podcast items.
		session.onPlayFromMediaId(tapped.getGuid(),
				AudioPlayer.createPlaybackBundle(ContentManager.get().getPodcastItems(), 0L, null));
		waitFor(() -> player.isPlaying());
	}

	/** The session's metadata, which Robolectric's MediaController doesn't pass back. */
	MediaMetadataCompat shownMetadata() {
		// Reads the metadata held in the compat session's mImpl field by name.
		return ReflectionHelpers.getField(ReflectionHelpers.getField(service.getMediaSession(), "mImpl"), "mMetadata");
	}

	@Test
	public void listShowsTheNewestEpisodeOfEachFeedNewestFirst() {
		// The first row is the newest episode of one feed, the second the newest of the other.
		assertEquals("Wirtschaft kompakt: Die Zinsen sinken", rowTitle(0));
		assertEquals("Der Morgen: Haushaltsstreit und Wintereinbruch", rowTitle(1));
	}

	/** Drawn with real text measures: on a phone each button of the player shows whole, on one line. */
	@Test
	@GraphicsMode(GraphicsMode.Mode.NATIVE)
	public void playerShowsEveryButtonWhole() throws Exception {
		tapFirst();
		activity.showPlayerDialog(); // as MainActivity.playAudioItem does after playFromMediaId
		// Runs the pending work that shows the dialog.
		shadowOf(Looper.getMainLooper()).idle();
		View player = ((DialogFragment) activity.getSupportFragmentManager().findFragmentByTag("playerDialog")).requireView();
		for (int id : new int[]{R.id.playerPreviousButton, R.id.playerRewindButton, R.id.playerPlayPauseButton,
				R.id.playerForwardButton, R.id.playerNextButton}) {
			Button button = player.findViewById(id);
			Rect shown = new Rect();
			assertTrue(button.getText() + " shown", button.getGlobalVisibleRect(shown));
			// The visible rect's width must equal the button's width, meaning no part is clipped.
			assertEquals(button.getText() + " whole", button.getWidth(), shown.width());
			assertEquals(button.getText() + " on one line", 1, button.getLineCount());
		}
	}

	@Test
	public void tapPlaysTheEpisodeInTheActiveSession() throws Exception {
		tapFirst();

		// The first row's guid, which is the item now playing.
		assertEquals("podcast-zwei-3", player.getCurrentItem().getGuid());
		assertTrue(service.getMediaSession().isActive());
		assertEquals(PlaybackStateCompat.STATE_PLAYING,
				service.getMediaSession().getController().getPlaybackState().getState());
		// While playing, a receiver for the noisy broadcast must be registered.
		assertTrue(shadowOf(RuntimeEnvironment.getApplication()).hasReceiverForIntent(
				new Intent(AudioManager.ACTION_AUDIO_BECOMING_NOISY)));
	}

	@Test
	public void controlsActOnThePlayerAndKeepThePosition() throws Exception {
		tapFirst();

		session.onSeekTo(20000);
		// Positions are checked within 500 ms, since playback moves them between calls.
		assertEquals(20000, player.getPosition(), 500);
		session.onPause();
		waitFor(() -> !player.isPlaying());
		long paused = player.getPosition();
		// Two seconds of looper time pass while paused, and the position must not move.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
		assertEquals(paused, player.getPosition());
		session.onPlay();
		waitFor(() -> player.isPlaying());
		assertEquals(paused, player.getPosition(), 500);

		session.onFastForward();
		// Fast forward moves 15 seconds: from a pause at 20000 it goes to about 35000. Rewind then
		// returns to the paused position.
		assertEquals(paused + 15000, player.getPosition(), 500);
		session.onRewind();
		assertEquals(paused, player.getPosition(), 500);

		session.onSkipToNext();
		// The next item after podcast-zwei-3 is podcast-eins-3, matching the list's second row.
		waitFor(() -> "podcast-eins-3".equals(player.getCurrentItem().getGuid()));
		// the last item has no next one: the position stays
		session.onSeekTo(10000);
		session.onSkipToNext();
		assertEquals(10000, player.getPosition(), 500);
		session.onSeekTo(0);
		// From position 0, skipping back goes to the previous item.
		session.onSkipToPrevious();
		waitFor(() -> "podcast-zwei-3".equals(player.getCurrentItem().getGuid()));
	}

	/** A tap on another episode before the first one's artwork arrived: that artwork is not shown. */
	@Test
	public void lateArtworkKeepsTheCurrentEpisode() throws Exception {
		tapFirst();
		// The first episode's artwork must arrive before the race is staged.
		waitFor(() -> shownMetadata().getBitmap(MediaMetadataCompat.METADATA_KEY_ART) != null);

		Bundle playlist = AudioPlayer.createPlaybackBundle(ContentManager.get().getPodcastItems(), 0L, null);
		// Paused loads keep the first episode's artwork from arriving until the second episode
		// plays.
		Glide.with(service).pauseRequests(); // the artwork arrives once the player is on the second episode
		session.onPlayFromMediaId("podcast-eins-3", playlist);
		session.onPlayFromMediaId("podcast-zwei-3", playlist);
		waitFor(() -> player.isPlaying() && "podcast-zwei-3".equals(player.getCurrentItem().getGuid()));
		Glide.with(service).resumeRequests();
		// the same load once more: it ends after the one of the first tap
		boolean[] loaded = {false};
		// Loads the same artwork into a 500×500 target; once it is ready, the resumed load has
		// been delivered too.
		Glide.with(service).asBitmap().load(ContentManager.get().findItem("podcast-eins-3").getArtworkUrl())
				.into(new CustomTarget<Bitmap>(500, 500) {
					@Override public void onResourceReady(Bitmap bitmap, Transition<? super Bitmap> transition) { loaded[0] = true; }
					@Override public void onLoadCleared(Drawable placeholder) {}
				});
		waitFor(() -> loaded[0]);
		// The metadata still names the second episode, so the late artwork did not switch it back.
		assertEquals("podcast-zwei-3", shownMetadata().getString(MediaMetadataCompat.METADATA_KEY_MEDIA_ID));
	}

	/** An item without audio before the played one in the playlist: the played one is current. */
	@Test
	public void itemWithoutAudioBeforeThePlayedOne() throws Exception {
		List<PlayableItem> playlist = new ArrayList<>(ContentManager.get().getPodcastItems());
		// An item with no audio at the head of the playlist; get(2) is then what was the second
		// podcast item.
		playlist.add(0, new AudioItem("ohne-ton", "Ohne Ton", null, null, null, null, null, ""));
		player.prepare(playlist.get(2), playlist, null);
		waitFor(() -> player.getCurrentItem() != null);
		// The prepared item must be current, even though an item without audio comes first.
		assertEquals(playlist.get(2).getGuid(), player.getCurrentItem().getGuid());
	}

	/** An episode kept in the archive is saved and read back whole. */
	@Test
	public void archivedEpisodeIsReadBackWhole() throws Exception {
		ContentManager content = ContentManager.get();
		AudioItem episode = content.getPodcastItems().get(0);
		content.getArchivedItems().add(episode);
		assertTrue(content.save());
		// Saves and loads again, so the archived item read back comes from storage.
		assertTrue(content.load());
		PlayableItem restored = content.getArchivedItems().get(0);
		assertEquals(episode.getGuid(), restored.getGuid());
		assertEquals(episode.getReleaseDateString(), restored.getReleaseDateString());
		assertEquals(episode.getSectionName(), restored.getSectionName());
		// JSON without a release date gives a null date string.
		assertNull(new AudioItem(new JSONObject("{\"guid\":\"ohne-datum\"}")).getReleaseDateString());
	}

	@Test
	public void noisyBroadcastPauses() throws Exception {
		tapFirst();

		// The broadcast is sent as the system would send it, and the player must pause.
		RuntimeEnvironment.getApplication().sendBroadcast(new Intent(AudioManager.ACTION_AUDIO_BECOMING_NOISY));
		waitFor(() -> !player.isPlaying());
	}
}
