/*
 * A process-wide singleton that records brochure keys and posts one event per new key.
 */
package ext.app.core.brochure;

import android.content.Context;

import com.obnomex.events.EventTracker;

import java.util.HashSet;
import java.util.Set;

/**
 * Keeps the keys of the brochures whose documents have been loaded, and tells the app about each
 * new one with the "evBrochureLoaded" event.
 */
public class BrochureCenter {

    private static final BrochureCenter instance = new BrochureCenter();

    private final Set<String> loaded = new HashSet<>();

    public static BrochureCenter getInstance() {
        return instance;
    }

    public synchronized void notifyLoaded(Context context, String key) {
        // Set.add returns false for a key already seen, so each key posts only once while the
        // process runs; the lock keeps two threads from both posting the same key.
        if (loaded.add(key)) {
            EventTracker.postEvent("evBrochureLoaded", key);
        }
    }
}
