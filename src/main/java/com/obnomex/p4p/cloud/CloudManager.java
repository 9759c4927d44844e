/*
 * Keeps the current provider in a static field; setProvider replaces it while holding the class
 * lock.
 */
package com.obnomex.p4p.cloud;

/**
 * Holds the cloud provider the app's synchronisation talks to.
 */
public class CloudManager {
	private static DefaultCloudProvider provider;

	public static synchronized void setProvider(DefaultCloudProvider p) {
		provider = p;
	}
}
