/*
 * Holds the two ints given to the constructor and returns them unchanged; nothing checks that
 * value stays within 0..max.
 */
package com.obnomex.util.download.state;

/**
 * How far a download is: bytes received (value) of the bytes expected (max).
 */
public class DownloadProgress {

	private final int max;
	private final int value;

	public DownloadProgress(int max, int value) {
		this.max = max;
		this.value = value;
	}

	public int getMax() {
		return max;
	}

	public int getValue() {
		return value;
	}
}
