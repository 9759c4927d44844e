package com.obnomex.p4p;

/**
 * The readers' helper, created on first use by App.getHelper; subclasses of App may supply
 * their own through createReaderHelper. Nothing is asked of it yet.
 */
public class ReaderHelper {
}
