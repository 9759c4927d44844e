/*
 * Exposes a shared static instance and accepts every UI event by returning true without acting on
 * it.
 */
package com.obnomex.p4p.search;

import com.obnomex.events.UiEventListener;

public class InstanceHolder implements UiEventListener {
    protected static InstanceHolder instance;
    public static InstanceHolder getInstance(){return instance;}

    @Override
    public boolean uiEvent(String event, Object data) {
        return true;
    }
}
