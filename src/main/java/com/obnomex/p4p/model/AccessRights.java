/*
 * Single query deciding whether a document may be read.
 */
package com.obnomex.p4p.model;

/**
 * What the reader may read.
 */
public interface AccessRights {
	boolean canRead(Document doc);
}
