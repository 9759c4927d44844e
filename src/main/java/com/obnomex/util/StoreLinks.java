/*
 * Builds a store link from the package name by choosing one of two prefixes.
 */
package com.obnomex.util;

/**
 * The app's page in the Play Store.
 */
public class StoreLinks {

	/**
	 * The store app's link to the package's page; a trial build gets the store's web page, which
	 * also opens where the store app is missing.
	 */
	public static String getStoreUrl(boolean trial, String packageName) {
		return (trial ? "https://play.google.com/store/apps/details?id=" : "market://details?id=") + packageName;
	}
}
