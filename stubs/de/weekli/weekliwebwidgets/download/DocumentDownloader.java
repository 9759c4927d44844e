/*
 * Stand-in for the brochure vendor's download SDK (de.weekli.weekliwebwidgets), which can't be had:
 * fetches the items over HTTP, one after the other on a background thread, into the download
 * folder, and reports the outcome on the main thread: onFinished when all are stored, onFailed when
 * the server can't be reached (or there is nothing to fetch), onError(1) for an HTTP error answer
 * and onError(3) when a file can't be written.
 */
package de.weekli.weekliwebwidgets.download;

import android.os.Handler;
import android.os.Looper;

import androidx.fragment.app.FragmentActivity;
import androidx.fragment.app.FragmentManager;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;

public class DocumentDownloader {

    public static final int ERROR_HTTP = 1;
    public static final int ERROR_STORAGE = 3;

    public interface DownloadListener {
        void onFinished();

        void onFailed();

        void onError(int errorCode);

        void onPause();
    }

    private final Handler handler = new Handler(Looper.getMainLooper());
    private String downloadPath;
    private WISDocumentBrowserConf conf;
    private DownloadListener listener;

    public DocumentDownloader(FragmentManager fragmentManager, FragmentActivity activity) {
    }

    public void setDownloadPath(String downloadPath) {
        this.downloadPath = downloadPath;
    }

    public void setConf(WISDocumentBrowserConf conf) {
        this.conf = conf;
    }

    public void setListener(DownloadListener listener) {
        this.listener = listener;
    }

    public void start(ArrayList<DownloadItem> items) {
        new Thread(() -> report(download(items)), "DocumentDownloader").start();
    }

    /** @return 0 when all are stored, -1 when the server can't be reached, else an error code */
    private int download(ArrayList<DownloadItem> items) {
        if (items.isEmpty()) {
            return -1;
        }
        File dir = new File(downloadPath);
        if (!dir.isDirectory() && !dir.mkdirs()) {
            return ERROR_STORAGE;
        }
        for (DownloadItem item : items) {
            HttpURLConnection connection;
            InputStream in;
            try {
                connection = (HttpURLConnection) new URL(item.getUrl()).openConnection();
                if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) {
                    return ERROR_HTTP;
                }
                in = connection.getInputStream();
            } catch (IOException e) {
                return -1;
            }
            try (InputStream source = in; OutputStream out = new FileOutputStream(new File(dir, item.getFileName()))) {
                byte[] buffer = new byte[8192];
                for (int n; (n = source.read(buffer)) > 0; ) {
                    out.write(buffer, 0, n);
                }
            } catch (IOException e) {
                return ERROR_STORAGE;
            } finally {
                connection.disconnect();
            }
        }
        return 0;
    }

    private void report(int result) {
        handler.post(() -> {
            if (listener == null) {
                return;
            }
            if (result == 0) {
                listener.onFinished();
            } else if (result < 0) {
                listener.onFailed();
            } else {
                listener.onError(result);
            }
        });
    }
}
