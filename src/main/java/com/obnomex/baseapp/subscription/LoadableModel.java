/*
 * Runs a one-shot background load for a model and tracks its lifecycle. startLoading moves a new
 * model to SCHEDULED and queues run on a single-thread executor named after the model. run calls
 * the subclass's loadModel and posts start and finish events. On LOADED it registers the instance
 * so getLoaded can find it by class. Models with the same name load one after another on their
 * shared executor.
 */
package com.obnomex.baseapp.subscription;

import com.obnomex.events.EventTracker;

import java.util.HashMap;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;

public abstract class LoadableModel implements Runnable {
    /**
     * Holds one executor per model name, created on first use and kept from then on.
     */
    private static HashMap<String, ScheduledExecutorService> executors = new HashMap<>();
    /**
     * Keyed by the runtime class name, so a later successful load of the same class replaces the
     * earlier instance.
     */
    private static HashMap<String, LoadableModel> loadedModels = new HashMap<>();
    private ModelState state = ModelState.CREATED;

    /**
     * Returns null until an instance of exactly this class has finished with LOADED. A subclass
     * instance is registered under its own class name, not under its parent's.
     */
    public static <T extends LoadableModel> T getLoaded(Class<T> cls) {
        T model;
        synchronized (loadedModels) {
            model = (T) loadedModels.get(cls.getName());
        }
        return model;
    }

    public static ScheduledExecutorService getExecutor(String name) {
        ScheduledExecutorService executor = executors.get(name);
        if (executor == null) {
            ScheduledExecutorService newExecutor = Executors.newSingleThreadScheduledExecutor();
            executors.put(name, newExecutor);
            return newExecutor;
        }
        return executor;
    }

    public String getModelName() {
        return getClass().getName();
    }

    public abstract ModelState loadModel();

    /**
     * Only a model still in CREATED is scheduled, so each instance loads at most once. Later calls
     * return false, even after ERROR.
     */
    public synchronized boolean startLoading() {
        if (this.state != ModelState.CREATED) {
            return false;
        }
        this.state = ModelState.SCHEDULED;
        getExecutor(getModelName()).execute(this);
        return true;
    }

    public boolean isLoaded() {
        return this.state == ModelState.LOADED;
    }

    @Override
    public final void run() {
        try {
            this.state = ModelState.LOADING;
            EventTracker.postEvent("evModelLoadingStarted", this);
            // Any state other than LOADED, POSTPONED or ERROR is rejected by the throw below and
            // ends as ERROR through the catch.
            this.state = loadModel();
            if (this.state == ModelState.LOADED || this.state == ModelState.POSTPONED || this.state == ModelState.ERROR) {
                if (this.state == ModelState.LOADED) {
                    synchronized (loadedModels) {
                        loadedModels.put(getClass().getName(), this);
                    }
                }
            } else {
                throw new IllegalStateException("loadModel() implementation can only return one of: State.LOADED or State.POSTPONED or State.ERROR");
            }
        } catch (Throwable th) {
            this.state = ModelState.ERROR;
        }
        // Posted whether loadModel returned normally or threw, so listeners learn that loading has
        // ended in either case.
        EventTracker.postEvent("evModelLoadingFinished", this);
    }

    public enum ModelState {
        CREATED,
        SCHEDULED,
        LOADING,
        LOADED,
        POSTPONED,
        ERROR
    }
}
