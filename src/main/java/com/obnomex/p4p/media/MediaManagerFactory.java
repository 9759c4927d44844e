/*
 * Chooses the MediaManager implementation: every issue directory gets an AnnotationSet, which
 * subclasses MediaManager.
 */
package com.obnomex.p4p.media;

import com.obnomex.p4p.annotation.AnnotationSet;

import java.io.File;

/**
 * Makes the media manager of an issue directory. Its pages' media are those an AnnotationLoader
 * reads into it; the articles are read from the directory when asked for.
 */
public class MediaManagerFactory {

	public static MediaManager forDirectory(File mediaDir) {
		return new AnnotationSet(mediaDir);
	}
}
