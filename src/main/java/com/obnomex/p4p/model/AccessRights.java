package com.obnomex.p4p.model;
// created by baseapp; owner: core

/**
 * What the reader may read.
 */
public interface AccessRights {
	boolean canRead(Document doc);
}
