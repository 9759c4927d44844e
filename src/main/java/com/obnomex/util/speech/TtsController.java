/*
 * Keeps one process-wide engine. The init callback sets the language and a progress listener, or
 * releases the engine on failure. A Player splits the text into numbered utterances. The engine
 * reports each finished utterance to onPartDone, which moves the player's position and ends
 * playback after the last one. setText and stop replace or drop the player, and release also
 * clears the singleton.
 */
package com.obnomex.util.speech;

import android.content.Context;
import android.speech.tts.TextToSpeech;
import android.speech.tts.UtteranceProgressListener;

import com.obnomex.events.EventTracker;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

/**
 * Reads an article aloud with Android's TextToSpeech. The engine starts with getInstance; once it
 * is ready, "evTtsInitDone" carries this controller (or null when speech is unavailable).
 * setText loads an article's text into a player, which plays, pauses and resumes it; the player
 * posts "evTtsSynthetizerPlaybackStarted" and "evTtsSynthetizerPlaybackStopped".
 */
public class TtsController {

	/**
	 * Set by getInstance and cleared by release, so a released controller is never handed out
	 * again.
	 */
	private static TtsController instance;

	protected final TextToSpeech tts;
	/**
	 * The current player; setText replaces it and stop sets it to null.
	 */
	protected Player player;

	/** Plays one text in pieces the engine accepts; pause keeps the piece to resume at. */
	public class Player {
		protected final List<String> parts = new ArrayList<String>();
		protected final String id;
		/**
		 * The index of the part that play starts from; onPartDone moves it past each finished
		 * part.
		 */
		protected int next = 0;
		protected boolean playing = false;

		Player(String text, String id) {
			this.id = id;
			// The piece length is the engine's limit minus one, but at least 100; for example, a
			// limit of 4000 gives pieces of up to 3999 characters.
			int max = Math.max(100, TextToSpeech.getMaxSpeechInputLength() - 1);
			// Split after sentence ends, so no piece is longer than the engine takes.
			for (String sentence : text.split("(?<=[.!?])\\s+")) {
				// A sentence that is too long is cut into chunks of max characters; for example,
				// 250 characters with max 100 give 100, 100 and 50.
				while (sentence.length() > max) {
					parts.add(sentence.substring(0, max));
					sentence = sentence.substring(max);
				}
				// Empty pieces, such as those from text that starts with whitespace, are not
				// queued.
				if (!sentence.isEmpty()) parts.add(sentence);
			}
		}

		public boolean isPlaying() {
			return playing;
		}

		public void play() {
			// Does nothing while already playing or when no part is left to play.
			if (playing || next >= parts.size()) return;
			playing = true;
			for (int i = next; i < parts.size(); i++) {
				// The first part flushes whatever the engine had queued and the rest are appended.
				// The id "id#i" lets onPartDone recover each part's index.
				tts.speak(parts.get(i), i == next ? TextToSpeech.QUEUE_FLUSH : TextToSpeech.QUEUE_ADD, null, id + "#" + i);
			}
			EventTracker.postEvent("evTtsSynthetizerPlaybackStarted", TtsController.this);
		}

		public void pause() {
			if (!playing) return;
			playing = false;
			// stop clears the engine's queue. next still points past the last finished part, so a
			// later play repeats the interrupted part from its start.
			tts.stop();
			EventTracker.postEvent("evTtsSynthetizerPlaybackStopped", TtsController.this);
		}
	}

	public static synchronized TtsController getInstance(Context context, String language) {
		if (instance == null) {
			// The application context is kept, so the engine outlives the activity that asked for
			// it.
			instance = new TtsController(context.getApplicationContext(), language);
		}
		return instance;
	}

	protected TtsController(Context context, final String language) {
		tts = new TextToSpeech(context, new TextToSpeech.OnInitListener() {
			@Override
			public void onInit(int status) {
				onEngineReady(status == TextToSpeech.SUCCESS, language);
			}
		});
	}

	protected void onEngineReady(boolean success, String language) {
		if (success) {
			// The language is given as an ISO 639-2 code, such as "DEU".
			for (Locale locale : Locale.getAvailableLocales()) {
				// getISO3Language can throw for some locales; those are skipped. If no locale
				// matches, the engine keeps its default language.
				try {
					if (locale.getISO3Language().equalsIgnoreCase(language)) {
						// Only the language of the first matching locale is used, without its
						// country.
						tts.setLanguage(new Locale(locale.getLanguage()));
						break;
					}
				} catch (Throwable ignored) {
				}
			}
			tts.setOnUtteranceProgressListener(new UtteranceProgressListener() {
				public void onStart(String utteranceId) {}
				// Done and error both advance, so one failed part does not stall playback.
				public void onDone(String utteranceId) { onPartDone(utteranceId); }
				public void onError(String utteranceId) { onPartDone(utteranceId); }
			});
		} else {
			release();
		}
		// Posted in both cases, so a waiting screen always hears back.
		EventTracker.postEvent("evTtsInitDone", success ? this : null);
	}

	/** Moves the player on; after the last piece the playback has stopped. */
	protected synchronized void onPartDone(String utteranceId) {
		Player p = player;
		// Drops reports from an earlier player or from after a pause, because pause sets playing
		// to false.
		if (p == null || !p.playing || !utteranceId.startsWith(p.id + "#")) return;
		// The index follows the '#'; for example, "art#3" sets next to 4.
		p.next = Integer.parseInt(utteranceId.substring(p.id.length() + 1)) + 1;
		if (p.next >= p.parts.size()) {
			p.playing = false;
			// Resetting to 0 makes the next play start again from the first part.
			p.next = 0;
			EventTracker.postEvent("evTtsSynthetizerPlaybackStopped", this);
		}
	}

	/** The player of the loaded text, or null before setText. */
	public Player getPlayer() {
		return player;
	}

	/** Loads a text to read, replacing the one loaded before. */
	public synchronized void setText(String text, String id) {
		// Pausing the old player posts the stopped event if it was playing.
		stop();
		player = new Player(text, id);
	}

	/** Stops reading and drops the loaded text. */
	public synchronized void stop() {
		if (player != null) {
			player.pause();
		}
		player = null;
	}

	/** Stops reading and shuts the engine down; the next getInstance starts a new one. */
	public void release() {
		stop();
		// stop runs first, so the player is paused before the engine shuts down.
		tts.shutdown();
		synchronized (TtsController.class) {
			// Clears the singleton only if it is still this controller.
			if (instance == this) instance = null;
		}
	}
}
