/*
 * Fetches, lists and deletes the brochure viewer's documents, and opens links and checks the
 * network for it. findDocument fetches a document's JSON and records its URL under "source".
 * getDownloadItems turns that JSON into the list of files to download. getDocuments reads back
 * what was stored under getDownloadDirectory, one subfolder per document id, and points each "url"
 * at the stored index.html. Every path builds its items through create, which picks the item class
 * by type.
 */
package app.document;

import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;

import com.obnomex.p4p.InappBrowserActivity;

import de.weekli.weekliwebwidgets.download.DownloadItem;

import org.json.JSONArray;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.net.URL;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * The brochure viewer's documents: each one is described by a JSON file on the server (id, title,
 * url, files) and is stored for offline reading in downloads/weekli/TYPE/ID, with its JSON saved
 * there as document.json and its viewer page as index.html.
 */
public class DocumentHelper {

    static final String DOCUMENT_FILE = "document.json";
    static final String INDEX_FILE = "index.html";

    public static String getDownloadDirectory(Context context, ProductType type) {
        // The folder lies in the app's private files directory, e.g. files/weekli/brochures for
        // brochures; nothing here creates it.
        return new File(context.getFilesDir(), "weekli/" + type.getFolder()).getAbsolutePath();
    }

    /**
     * The stored documents of a type, ordered by id, each pointing at its stored viewer page.
     */
    public static List<?> getDocuments(Context context, ProductType type) {
        List<BrochureItem> items = new ArrayList<>();
        // listFiles gives null when the folder does not exist yet, so having no downloads gives an
        // empty list.
        File[] dirs = new File(getDownloadDirectory(context, type)).listFiles();
        if (dirs == null) {
            return items;
        }
        // Sorting File objects compares path names as text, so folder "10" comes before folder
        // "9".
        Arrays.sort(dirs);
        for (File dir : dirs) {
            JSONObject document = read(new File(dir, DOCUMENT_FILE));
            // A folder without a readable, valid document.json is skipped instead of failing the
            // whole list.
            if (document == null) {
                continue;
            }
            try {
                // Swaps the server URL for a file: URI of the stored viewer page, so opening the
                // item shows the offline copy; if put fails, the old url stays.
                document.put("url", Uri.fromFile(new File(dir, INDEX_FILE)).toString());
            } catch (Exception ignored) {
            }
            items.add(create(type, document));
        }
        return items;
    }

    /** The stored JSON of a document, or null if it is not stored. */
    public static JSONObject getOfflineDocument(Context context, ProductType type, int documentId) {
        // Reads ID/document.json under the type's folder; a missing or malformed file gives null
        // through read.
        return read(new File(getDownloadDirectory(context, type), documentId + "/" + DOCUMENT_FILE));
    }

    /**
     * Fetches the JSON that describes the document at url. Runs on the caller's thread (the web
     * page's bridge thread) and gives null when it can't be had.
     */
    public static Object findDocument(Context context, ProductType type, String url) {
        // Opens a blocking connection; on Android's main thread this access throws, and the catch
        // below turns that into null as well.
        try (InputStream in = new URL(url).openStream()) {
            JSONObject document = new JSONObject(new String(readAll(in), "UTF-8"));
            // "source" keeps the JSON's own address, which getDownloadItems needs to fetch the
            // JSON again and to find the files next to it.
            document.put("source", url);
            return create(type, document);
        } catch (Exception e) {
            // Any failure, such as a bad URL, a network error or a body that is not JSON, ends in
            // null.
            return null;
        }
    }

    /**
     * The files to fetch for a document: its JSON first, then each file named in it, relative to
     * the folder named like the JSON file without its extension.
     */
    public static ArrayList<DownloadItem> getDownloadItems(Object item, ProductType type, Context context) {
        ArrayList<DownloadItem> items = new ArrayList<>();
        // Anything other than a BrochureItem, null included, yields an empty list.
        if (!(item instanceof BrochureItem)) {
            return items;
        }
        JSONObject document = ((BrochureItem) item).getJson();
        String source = document.optString("source");
        // The JSON is saved as document.json, the name that getDocuments and getOfflineDocument
        // read back.
        items.add(new DownloadItem(source, DOCUMENT_FILE));
        // Only a trailing ".json" is replaced: a source ending in 12.json gives a base ending in
        // 12/, so file index.html is fetched from .../12/index.html; a source without .json is
        // used unchanged, with no slash added.
        String base = source.replaceAll("\\.json$", "/");
        JSONArray files = document.optJSONArray("files");
        // A missing "files" array adds nothing; each entry serves as the path under base and also
        // as the name to store the file under.
        for (int i = 0; files != null && i < files.length(); i++) {
            items.add(new DownloadItem(base + files.optString(i), files.optString(i)));
        }
        return items;
    }

    public static void removeDownload(Context context, ProductType type, int documentId) {
        // Removes the document's folder with everything in it; a missing folder leaves nothing to
        // do.
        delete(new File(getDownloadDirectory(context, type), String.valueOf(documentId)));
    }

    public static void openExternalBrowser(Context context, String url) {
        try {
            // If no app can open the URL, the ActivityNotFoundException is swallowed and nothing
            // happens.
            context.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(url)));
        } catch (ActivityNotFoundException ignored) {
        }
    }

    public static void openInternalBrowser(Context context, String url) {
        context.startActivity(new Intent(context, InappBrowserActivity.class).putExtra(InappBrowserActivity.EXTRA_URL, url));
    }

    public static boolean isOnline(Context context) {
        // Without a ConnectivityManager or an active network this reports offline; isConnected
        // also counts a network that is still connecting as offline.
        ConnectivityManager manager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo info = manager == null ? null : manager.getActiveNetworkInfo();
        return info != null && info.isConnected();
    }

    private static BrochureItem create(ProductType type, JSONObject document) {
        // Only the publication type gives a PublicationItem, whose key starts with "publication-";
        // every other type gives a BrochureItem.
        return type == ProductType.WISProductTypePublication ? new PublicationItem(document) : new BrochureItem(document);
    }

    private static JSONObject read(File file) {
        try (InputStream in = new FileInputStream(file)) {
            // A missing file or invalid JSON gives null instead of an exception.
            return new JSONObject(new String(readAll(in), "UTF-8"));
        } catch (Exception e) {
            return null;
        }
    }

    private static byte[] readAll(InputStream in) throws java.io.IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buffer = new byte[8192];
        // Copies 8 KB blocks until read reports the end of the stream.
        for (int n; (n = in.read(buffer)) > 0; ) {
            out.write(buffer, 0, n);
        }
        return out.toByteArray();
    }

    private static void delete(File file) {
        // listFiles gives null for a plain file or a missing path, which ends the recursion;
        // children go first because File.delete removes only empty directories.
        File[] children = file.listFiles();
        if (children != null) {
            for (File child : children) {
                delete(child);
            }
        }
        // A failed delete is not reported.
        file.delete();
    }
}
