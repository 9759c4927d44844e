/*
 * Shared instance that decodes Base64 key text with NO_WRAP into raw bytes; malformed input makes
 * Base64.decode throw IllegalArgumentException.
 */
package com.obnomex.p4p;

import android.util.Base64;

/**
 * Turns a stored key text (Base64) into the key bytes of a data store.
 */
public class KeyCodec {

	public static final KeyCodec instance = new KeyCodec();

	public byte[] decode(String key) {
		return Base64.decode(key, Base64.NO_WRAP);
	}
}
