/*
 * Stand-in for the brochure vendor's download SDK (de.weekli.weekliwebwidgets), which can't be had:
 * one file to fetch, from its URL to a name inside the download folder.
 */
package de.weekli.weekliwebwidgets.download;

public class DownloadItem {

    private final String url;
    private final String fileName;

    public DownloadItem(String url, String fileName) {
        this.url = url;
        this.fileName = fileName;
    }

    public String getUrl() {
        return url;
    }

    public String getFileName() {
        return fileName;
    }
}
