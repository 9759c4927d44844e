/*
 * Keeps no state of its own: it returns at once when auto-delete is off, otherwise removes both
 * the download and the archive entry of each issue older than the limit.
 */
package com.obnomex.baseapp.helpers.startup;

import com.obnomex.p4p.App;
import com.obnomex.p4p.model.ArchiveStore;
import com.obnomex.p4p.model.Document;
import com.obnomex.p4p.model.Issue;

import java.util.Date;

/**
 * Housekeeping at start: with "remove old issues" switched on in the settings, the downloaded
 * issues older than the set number of days are deleted from this device.
 */
public class StartupTask {

    public static void run() {
        App app = App.getInstance();
        if (!app.isAutoDeleteEnabled()) {
            return;
        }
        // The 24L makes the product long: 30 days is 2,592,000,000 ms, past the int limit of
        // 2,147,483,647.
        Date limit = new Date(System.currentTimeMillis() - app.getAutoDeleteDays() * 24L * 60 * 60 * 1000);
        ArchiveStore archive = app.getPurchaseStore();
        for (Document doc : archive.getDocuments()) {
            // Only Issue documents are removed; other documents in the store stay whatever their
            // date.
            if (doc instanceof Issue && doc.getDate().before(limit)) {
                app.getDownloadAdd((Issue) doc).remove();
                archive.removeIssue((Issue) doc);
            }
        }
    }
}
