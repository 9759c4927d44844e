/*
 * Static helpers over java.util.Arrays for writing equals and hashCode.
 */
package com.obnomex.util;

import java.util.Arrays;

/**
 * Null-safe equality and hashing for equals/hashCode implementations.
 */
public class ObjectUtil {

	public static boolean areEqual(Object a, Object b) {
		return a == null ? b == null : a.equals(b);
	}

	/**
	 * A long[] passed to the varargs form would be a single element hashed by identity, so this
	 * overload hashes its contents instead.
	 */
	public static int hash(long[] values) {
		return Arrays.hashCode(values);
	}

	public static int hash(Object... values) {
		return Arrays.hashCode(values);
	}
}
