/*
 * Holds the settings screen's app mode and cache size as LiveData for the screen to observe. The
 * mode is read from BaseApp synchronously and set on the calling thread, while every file walk
 * runs on one background thread and reports through postValue. Because that executor is
 * single-threaded, the first measurement from the constructor always finishes before a later clear
 * starts, and a clear's new measurement is posted only after its deletion.
 */
package com.obnomex.baseapp;

import androidx.lifecycle.LiveData;
import androidx.lifecycle.MutableLiveData;
import androidx.lifecycle.ViewModel;

import com.obnomex.baseapp.support.DocumentFormat;
import com.obnomex.p4p.App;
import com.obnomex.p4p.cache.CacheManager;

import java.io.File;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * State of the settings screen: the app mode (PDF or HTML edition) and the size of the app's
 * cache folders, which are measured and emptied off the main thread.
 */
public class SettingsViewModel extends ViewModel {

    private final MutableLiveData<DocumentFormat> appMode = new MutableLiveData<>();
    private final MutableLiveData<Long> cacheSize = new MutableLiveData<>();
    private final ExecutorService worker = Executors.newSingleThreadExecutor();

    public SettingsViewModel() {
        appMode.setValue(currentMode());
        // The cache size stays unset (null) until this first walk posts its result.
        worker.execute(() -> cacheSize.postValue(measureCache()));
    }

    public LiveData<DocumentFormat> getAppMode() {
        return appMode;
    }

    public LiveData<Long> getCacheSize() {
        return cacheSize;
    }

    /** Switches between the PDF and the HTML edition. */
    public void toggleAppMode() {
        // Flips whatever mode BaseApp reports, then reads it back, so the LiveData shows what
        // BaseApp holds after the change.
        BaseApp.getInstance().changeAppMode(!BaseApp.getInstance().isHtmlMode());
        appMode.setValue(currentMode());
    }

    /** Deletes the files in the cache folders (the folders stay), then measures again. */
    public void clearCache() {
        worker.execute(() -> {
            for (File dir : cacheDirs()) {
                deleteFiles(dir);
            }
            // Reloads CacheManager after the deletion and before measuring, still on the worker
            // thread.
            CacheManager.getInstance().load();
            cacheSize.postValue(measureCache());
        });
    }

    @Override
    protected void onCleared() {
        // shutdown accepts no new tasks but lets a queued clear or measurement finish.
        worker.shutdown();
    }

    private static DocumentFormat currentMode() {
        return BaseApp.getInstance().isHtmlMode() ? DocumentFormat.HTML : DocumentFormat.PDF;
    }

    private static File[] cacheDirs() {
        return new File[]{App.getInstance().getCacheDir(), App.getInstance().getExternalCacheDir()};
    }

    private static long measureCache() {
        long size = 0;
        for (File dir : cacheDirs()) {
            size += sizeOf(dir);
        }
        return size;
    }

    private static long sizeOf(File file) {
        if (file == null) {
            return 0;
        }
        if (file.isFile()) {
            return file.length();
        }
        long size = 0;
        // listFiles gives null for a missing or unreadable folder, which then counts as 0 bytes; a
        // null external cache folder is already caught above.
        File[] children = file.listFiles();
        if (children != null) {
            for (File child : children) {
                size += sizeOf(child);
            }
        }
        return size;
    }

    private static void deleteFiles(File dir) {
        File[] children = dir != null ? dir.listFiles() : null;
        if (children == null) {
            return;
        }
        for (File child : children) {
            if (child.isDirectory()) {
                deleteFiles(child);
            } else {
                child.delete();
            }
        }
    }
}
