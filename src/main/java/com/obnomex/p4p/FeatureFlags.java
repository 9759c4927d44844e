/*
 * Global static switches that other code reads; as public mutable fields they can be changed at
 * runtime.
 */
package com.obnomex.p4p;

/**
 * Switches of the reader's features. Cloud bookmarks need the cloud sign-in, so they are off
 * and saved pages stay in the local page store; the last page is remembered locally.
 */
public class FeatureFlags {
	public static boolean cloudEnabled = false;
	public static boolean lastPageSyncEnabled = true;
}
