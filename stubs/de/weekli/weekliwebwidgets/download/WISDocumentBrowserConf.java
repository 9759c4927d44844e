/*
 * Stand-in for the brochure vendor's download SDK (de.weekli.weekliwebwidgets), which can't be had:
 * the brochure viewer's settings, an offline text and the actions to run after a download.
 */
package de.weekli.weekliwebwidgets.download;

public class WISDocumentBrowserConf {

    private String offlineText;
    private Runnable onDownloadFinished;
    private Runnable onDownloadFailed;
    private Runnable onDownloadError;

    public String getOfflineText() {
        return offlineText;
    }

    public WISDocumentBrowserConf setOfflineText(String offlineText) {
        this.offlineText = offlineText;
        return this;
    }

    public Runnable getOnDownloadFinished() {
        return onDownloadFinished;
    }

    public WISDocumentBrowserConf setOnDownloadFinished(Runnable action) {
        this.onDownloadFinished = action;
        return this;
    }

    public Runnable getOnDownloadFailed() {
        return onDownloadFailed;
    }

    public WISDocumentBrowserConf setOnDownloadFailed(Runnable action) {
        this.onDownloadFailed = action;
        return this;
    }

    public Runnable getOnDownloadError() {
        return onDownloadError;
    }

    public WISDocumentBrowserConf setOnDownloadError(Runnable action) {
        this.onDownloadError = action;
        return this;
    }
}
