/*
 * Builds store file names by adding a suffix that is ".test" only when AppConfig.debug is set, so
 * "cart" becomes "cart.test" in debug builds.
 */
package com.obnomex.p4p;

/**
 * Names of the app's store files and of their keys in AppConfig.keys. Debug (test) builds keep their
 * stores apart from those of the released app.
 */
public class StorageNames {

	public static String fileName(String name) {
		return name + keySuffix();
	}

	public static String keySuffix() {
		return AppConfig.debug ? ".test" : "";
	}
}
