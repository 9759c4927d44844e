package com.obnomex.p4p;

/**
 * The app's abo data, created on first use by App.getAboStore. The engine keeps the abos
 * themselves in its access store; nothing else is asked of this one yet.
 */
public class AboStore {
}
