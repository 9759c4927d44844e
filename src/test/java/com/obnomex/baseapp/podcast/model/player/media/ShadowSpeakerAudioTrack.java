/*
 * Makes the playback head advance with wall-clock time: the frames banked at each pause, plus the
 * time since the last play times the sample rate, capped by the head position the Robolectric
 * shadow would report.
 */
package com.obnomex.baseapp.podcast.model.player.media;

import android.media.AudioTrack;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowAudioTrack;

/**
 * Robolectric's AudioTrack counts every frame written as played at once, so ExoPlayer would run
 * through a 40 s episode before the test looks. This one plays the written frames at the pace of
 * a speaker: only while playing, one second of sound per second.
 */
@Implements(AudioTrack.class)
public class ShadowSpeakerAudioTrack extends ShadowAudioTrack {

	@RealObject AudioTrack track;
	/**
	 * Negative while paused or stopped; play sets it and pause clears it, so only time spent
	 * playing counts.
	 */
	private long playingSinceNanos = -1;
	private long playedFrames;

	@Override
	@Implementation
	protected void play() {
		super.play();
		playingSinceNanos = System.nanoTime();
	}

	@Implementation
	protected void native_pause() {
		playedFrames = playedFrames();
		playingSinceNanos = -1;
	}

	@Implementation
	protected void native_stop() {
		native_pause();
	}

	@Override
	@Implementation
	protected void flush() {
		super.flush();
		playedFrames = 0;
	}

	@Override
	@Implementation
	protected int getPlaybackHeadPosition() {
		return (int) Math.min(super.getPlaybackHeadPosition(), playedFrames());
	}

	private long playedFrames() {
		long playing = playingSinceNanos < 0 ? 0 : System.nanoTime() - playingSinceNanos;
		// At 44100 Hz, half a second of playing (500,000,000 ns) adds 44100 * 0.5 = 22050 frames
		// to the banked count.
		return playedFrames + playing * track.getSampleRate() / 1_000_000_000L;
	}
}
