/*
 * Assembles the reader's launch intent step by step: the constructor sets the target class and the
 * file path, chained calls add issue data, the start page and page-by-page download details, and
 * the intent is then fetched or started for a result.
 */
package com.obnomex.pdf.launch;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;

import com.obnomex.pdf.PdfConfig;
import com.obnomex.pdf.PdfReaderBaseActivity;

import java.io.File;
import java.util.Date;

/**
 * Builds the intent that opens a downloaded PDF in the reader screen registered in PdfConfig
 * (PdfModule.ReaderRegistrar), with the extras PdfReaderBaseActivity reads.
 */
public class ReaderIntentBuilder {

    protected final Intent intent;

    public ReaderIntentBuilder(Context context, File file) {
        intent = new Intent(context, PdfConfig.getInstance().getReaderClass());
        intent.putExtra(PdfReaderBaseActivity.EXTRA_FILE_PATH, file.getAbsolutePath());
    }

    /** The issue: its id and name, the title (group) it belongs to and its release date. */
    public ReaderIntentBuilder issue(int issueId, String issueName, int titleId, String title, Date releaseDate) {
        intent.putExtra(PdfReaderBaseActivity.EXTRA_ISSUE_ID, issueId);
        intent.putExtra(PdfReaderBaseActivity.EXTRA_ISSUE_NAME, issueName);
        intent.putExtra(PdfReaderBaseActivity.EXTRA_TITLE_ID, titleId);
        intent.putExtra(PdfReaderBaseActivity.EXTRA_TITLE, title);
        // The date travels as epoch milliseconds, so it must not be null.
        intent.putExtra(PdfReaderBaseActivity.EXTRA_RELEASE_DATE, releaseDate.getTime());
        return this;
    }

    /**
     * The raw page to open at; a negative one keeps the reader's default (the first page). With
     * lastPage the reader offers to go on at the page last read.
     */
    public ReaderIntentBuilder startPage(int pageIndex, boolean lastPage) {
        if (pageIndex >= 0) {
            // Stored under its literal key; a negative index leaves the extra out instead of
            // storing it.
            intent.putExtra("PDF_START_RAW_PAGE_IDX", pageIndex);
        }
        // The flag is stored in every case, false included.
        intent.putExtra(PdfReaderBaseActivity.EXTRA_LAST_PAGE_DIALOG, lastPage);
        return this;
    }

    /**
     * An issue served page by page: the file is its index (ppd.json), so the reader opens its
     * folder at once and fetches the pages listed there from beside the index's url, with the
     * token, while they are read.
     */
    public ReaderIntentBuilder pageByPage(String indexUrl, String token) {
        // Replaces the file path with its parent folder, reading the path the constructor stored.
        intent.putExtra(PdfReaderBaseActivity.EXTRA_FILE_PATH, new File(intent.getStringExtra(PdfReaderBaseActivity.EXTRA_FILE_PATH)).getParent());
        // Keeps the url up to and including its last slash, so "a/b/ppd.json" becomes "a/b/".
        intent.putExtra(PdfReaderBaseActivity.EXTRA_PPD_URL, indexUrl.substring(0, indexUrl.lastIndexOf('/') + 1));
        intent.putExtra(PdfReaderBaseActivity.EXTRA_PPD_TOKEN, token);
        // Secure download is switched on whenever this is called.
        intent.putExtra(PdfReaderBaseActivity.EXTRA_PPD_SECURE_DOWNLOAD, true);
        return this;
    }

    public Intent getIntent() {
        return intent;
    }

    public void startForResult(Activity activity, int requestCode) {
        activity.startActivityForResult(intent, requestCode);
    }
}
