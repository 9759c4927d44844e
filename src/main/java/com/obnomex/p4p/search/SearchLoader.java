/*
 * Runs server searches and topic-monitor requests and turns the JSON replies into list items for
 * the result screen. start makes a loader for a mode, records it as the latest loader of that mode
 * and requests page 0 through load. A reply reaches parseResponse, the ResponseHandler hook, which
 * picks a parser by mode and either keeps it as result or appends it to the earlier pages. The
 * uiEvent whose data is the loader's own pendingResult leads to onResultSetUpdated, which clears
 * the pending request, updates counts and posts EV_QUERY_RESULT_SET_UPDATED. Topic-list replies
 * also become the static folderState, which getFolders and findFolder read.
 */
package com.obnomex.p4p.search;

import android.util.SparseArray;

import com.google.gson.stream.JsonReader;
import com.google.gson.stream.JsonToken;
import com.obnomex.events.EventTracker;
import com.obnomex.events.UiEventListener;
import com.obnomex.p4p.App;
import com.obnomex.p4p.P4PHttp;
import com.obnomex.p4p.UserContext;
import com.obnomex.p4p.data.DataSource;
import com.obnomex.p4p.model.Document;
import com.obnomex.p4p.model.Issue;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import de.sz.obnomex.R;
import com.obnomex.baseapp.AppSettings;
import lombok.SneakyThrows;

public class SearchLoader extends P4PHttp.ResponseHandler implements UiEventListener {
    /**
     * Holds the latest loader for each mode, keyed by the SearchMode ordinal. start overwrites the
     * entry, so get(mode) returns only the most recently started loader of that mode.
     */
    private static SparseArray<SearchLoader> instances = new SparseArray<SearchLoader>();
    /**
     * The latest topic list the server sent (LIST, ADD and DELETE all answer with it).
     */
    private static volatile ResponseParser folderState;

    /**
     * load sends the mode's name as the mode parameter, createParser picks the reply parser from
     * it, and its ordinal is the key in instances.
     */
    public enum SearchMode
    {
        SEARCH,
        TOPIC_MONITOR_GET,
        TOPIC_MONITOR_ADD,
        TOPIC_MONITOR_DELETE,
        TOPIC_MONITOR_LIST,
        TOPIC_MONITOR_NEW_HITS_COUNT,
        TOPIC_MONITOR_MERGE,
        BOOKMARKS_ORGANIZE,
    }
    /**
     * Reads only numFound from a flat reply object, so items stay empty and refresh copies the
     * count into totalCount. A reply without numFound leaves it at -1, and totalCount is then left
     * unchanged.
     */
    class CountResponseParser extends ResponseParser {
        @Override
        public void parseRoot(JsonReader reader) throws IOException {
            reader.beginObject();
            while (reader.hasNext()) {
                String name = reader.nextName();
                if (name.equals("numFound"))
                    numFound = reader.nextInt();
                else
                {
                    reader.skipValue();
                }
            }
            reader.endObject();
        }
    }
    /**
     * A topic-list reply is a bare JSON array of saved searches rather than an object, so the root
     * goes straight to readFolders.
     */
    class FolderListResponseParser extends ResponseParser {
        @Override
        public void parseRoot(JsonReader reader) throws IOException {
            readFolders(reader);
        }
    }
    /**
     * Holds one page of a reply: the raw docs, the highlight entries keyed by doc id, the docs
     * that matched an entry, and the display list built from them. items is derived from
     * matchedItems by rebuildItems, so it has to be rebuilt whenever matchedItems changes.
     */
    public class ResponseParser extends DataSource.StreamParser {
        protected TMGSFilter filterState;
        protected List<ListItem> items = new ArrayList<ListItem>();
        protected List<ListItem> matchedItems = new ArrayList<ListItem>();
        protected Map<String, ListItem> itemsById = new HashMap<String, ListItem>();
        protected List<SavedSearch> folders = new ArrayList<SavedSearch>();
        protected Map<String, SavedSearch> foldersByName = new HashMap<String, SavedSearch>();
        protected Map<String, SavedSearch> foldersById = new HashMap<String, SavedSearch>();
        protected List<TMGSSearchResult> docs = new ArrayList<TMGSSearchResult>();
        protected int start = 0;
        /**
         * Stays -1 until a response count is read; isFirstPage and refresh both treat a negative
         * value as meaning there is no count.
         */
        protected int numFound = -1;
        protected boolean secondSearchFlag = false;
        protected boolean hasMore = false;

        @Override
        public void parseStream(long contentLength, InputStream in) throws IOException {
            // Closing the JsonReader also closes the InputStreamReader and the stream under it.
            JsonReader reader = new JsonReader(new InputStreamReader(in,"utf-8"));
            parseRoot(reader);
            reader.close();
        }
        /**
         * Lays out items as: an optional other-results header row, then each matched item with a
         * date separator before it whenever its date differs from the previous one, then an
         * optional load-more row. For example, dates A, A, B with hasMore give [sep A, item, item,
         * sep B, item, load more].
         */
        protected void rebuildItems() {
            items.clear();
            if (secondSearchFlag)
                items.add(new ListItem(R.layout.tmgs_other_results));
            Date prevDate = new Date((long)0);

            for(int i =0,l=matchedItems.size();i< l;i++){
                ListItem item = matchedItems.get(i);
                // Date.equals compares exact millisecond values, so two items a minute apart on
                // the same day each get their own separator. prevDate starts at epoch 0, so the
                // first item gets a separator.
                if (!prevDate.equals(item.getDate())) {
                    items.add(new ListItem(item.getDate()));
                    prevDate = item.getDate();
                }
                items.add(item);
            }

            if (hasMore)
                items.add(new ListItem(R.layout.tmgs_load_more));
        }
        public List<ListItem> getMatchedItems() {
            return matchedItems;
        }

        public List<ListItem> getItems() {
            return items;
        }

        public TMGSFilter getFilterState() {
            return filterState;
        }

        /** A merged result carries no counts (numFound stays -1), so it is past the first page. */
        public boolean isFirstPage() {
            // A reply with start 0 and numFound 42 counts as the first page; a reply with start 10
            // does not.
            return start == 0 && numFound >= 0;
        }

        public boolean isSecondSearchFlag() {
            return secondSearchFlag;
        }
        /**
         * Called as newPage.mergeWith(result), so the older pages' items come first and the new
         * page's items follow. Only matchedItems, folders and hasMore carry over. itemsById, docs,
         * filterState and secondSearchFlag stay empty or at their defaults, and numFound stays -1.
         */
        protected ResponseParser mergeWith(ResponseParser other) {
            ResponseParser merged = new ResponseParser();
            merged.matchedItems.addAll(other.matchedItems);
            merged.matchedItems.addAll(this.matchedItems);

            // Shares this page's folder list object by reference; the list is not copied.
            merged.folders = folders;
            // Both sides must hold at least a full page. With pageSize 10, an old 10 and a new 10
            // give true, while an old 20 and a new 7 give false.
            merged.hasMore = matchedItems.size() >= pageSize
                    && other.matchedItems.size() >= pageSize;
            merged.rebuildItems();
            return merged;
        }
        public void parseRoot(JsonReader reader) throws IOException {
            // Any root other than an object throws here; parseResponse catches the error, so
            // result keeps its previous value.
            if (reader.peek() != JsonToken.BEGIN_OBJECT)
                throw new IllegalArgumentException();
            reader.beginObject();

            while (reader.hasNext()) {
                String name = reader.nextName();
                if (name.equalsIgnoreCase("folders"))
                    readFolders(reader);
                else if (name.equalsIgnoreCase("response"))
                    readResponse(reader);
                else if (name.equalsIgnoreCase("responseHeader"))
                    readResponseHeader(reader);
                else if (name.equalsIgnoreCase("filters"))
                    readFilters(reader);
                else if (name.equalsIgnoreCase("highlighting"))
                    readHighlighting(reader);
                else if (name.equalsIgnoreCase("bookmarks"))
                    readBookmarks(reader);
                else if (name.equalsIgnoreCase("secondSearch"))
                    secondSearchFlag = reader.nextBoolean();
                else
                    reader.skipValue();
            }
            reader.endObject();

            // A doc is kept only if it has a highlighting entry and bookmarksByKey knows its
            // bookmark id. Article bookmarks also receive the doc as their issue.
            if (mode == SearchMode.BOOKMARKS_ORGANIZE) {
                Iterator<TMGSSearchResult> it = docs.iterator();
                while (it.hasNext()) {
                    TMGSSearchResult doc = it.next();
                    ListItem itm = itemsById.get(doc.getId());
                    if (itm == null) {
                        it.remove();
                        continue;
                    }
                    Bookmark b = bookmarksByKey.get(doc.getBookmarkId());
                    if (b == null) {
                        it.remove();
                        continue;
                    }
                    if (b.getType() == Bookmark.BookmarkType.ARTICLE)
                        b.setIssue(doc);
                    itm.setBookmark(b);
                    matchedItems.add(itm);
                }
                // Counts the docs left after filtering. With pageSize 10, a reply of 10 docs where
                // one has no highlight entry leaves 9 docs, so hasMore is false.
                hasMore = docs.size() == pageSize;
                rebuildItems();
            } else {
                // In the other modes, a doc is kept only if it has a highlighting entry, and the
                // doc becomes that entry's section. matchedItems follows the order of docs, not
                // the order of highlighting.
                Iterator<TMGSSearchResult> it = docs.iterator();
                while (it.hasNext()) {
                    TMGSSearchResult doc = it.next();
                    ListItem itm = itemsById.get(doc.getId());
                    if (itm == null) {
                        it.remove();
                        continue;
                    }
                    itm.setSection(doc);
                    matchedItems.add(itm);
                }
                hasMore = docs.size() == pageSize;
                rebuildItems();
            }
        }
        /**
         * Expects an array holding at most one string and returns it. An empty array gives "".
         */
        protected String readString(JsonReader reader) throws IOException {
            String res = "";
            reader.beginArray();
            if (reader.peek() != JsonToken.END_ARRAY) {
                try {
                    res = reader.nextString();
                } catch (Throwable ignore) {}
            }
            reader.endArray();
            return res;
        }
        protected void readDocs(JsonReader reader) throws IOException {
            reader.beginArray();
            // One formatter serves every doc in the array. The X pattern letter accepts ISO 8601
            // zone offsets such as Z or +01:00.
            SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ssX", Locale.US);
            while (reader.hasNext()) {
                docs.add(new TMGSSearchResult(reader, format));
            }
            reader.endArray();
        }
        @SneakyThrows
        protected void readFilters(JsonReader reader) {
            reader.beginObject();
            TMGSFilter.FilterBuilder fb;
            // In BOOKMARKS_ORGANIZE mode, the reply's filter values are laid over the loader's
            // current filter, so keys missing from the reply keep their local values. Every other
            // mode starts from a fresh builder.
            if (getMode() == SearchMode.BOOKMARKS_ORGANIZE && getFilter() != null) {
                fb = getFilter().toBuilder();
            } else {
                fb = new TMGSFilter.FilterBuilder();
            }
            while (reader.hasNext()) {
                String name = reader.nextName();
                if (name.equals("onlyBought")) //accessible only
                    fb.setAccessibleOnly(reader.nextBoolean());
                else if (name.equals("onlyDownloaded")) //downloaded only
                    fb.setDownloadedOnly(reader.nextBoolean());
                else if (name.equals("docType")) {
                    fb.setFormat(reader.nextString());
                } else if (name.equals("dateStart"))
                    fb.setStartDate(dateFormat.parse(reader.nextString()));
                else if (name.equals("dateEnd"))
                    fb.setEndDate(dateFormat.parse(reader.nextString()));
                else if (name.equals("pdfPlacesIds")) {
                    try {
                        // The list "3,,7" selects ids 3 and 7, because empty parts are skipped. A
                        // part that is not a number ends the loop at that point, and ids selected
                        // before it stay selected.
                        String pdfPlacesIds = reader.nextString();
                        String[] ids = pdfPlacesIds.split(",");
                        for (int i = 0; i < ids.length; i++)
                            if (ids[i].length() > 0)
                                fb.setSelectedId(Integer.parseInt(ids[i]), true);
                    } catch (Throwable ignore) {}
                }
                else
                    reader.skipValue();
            }
            reader.endObject();
            // Built only once the whole filters object has been read.
            filterState = fb.build();
        }
        /**
         * foldersByName is keyed by the lower-cased cleanPhrase, so findFolder can match without
         * regard to case. When a key repeats, the later folder replaces the earlier one in the
         * map, while the folders list keeps both.
         */
        protected void readFolders(JsonReader reader) throws IOException {
            reader.beginArray();
            while (reader.hasNext()) {
                try {
                    SavedSearch s = new SavedSearch(reader);
                    folders.add(s);
                    foldersByName.put(s.getCleanPhrase().toLowerCase(), s);
                    foldersById.put(s.getId(), s);
                } catch (Throwable ignore) {
                    reader.skipValue();
                }
            }

            reader.endArray();
        }
        /**
         * Each member name is a doc id that maps to its highlight fields. Each one becomes a
         * ListItem in itemsById, and parseRoot later joins those items with docs. Missing
         * highlight fields stay "", and the image paths are set only when image_src holds at least
         * one string.
         */
        protected void readHighlighting(JsonReader reader) throws IOException {
            reader.beginObject();
            while (reader.hasNext()) {
                String id = reader.nextName();
                reader.beginObject();
                String title = "";
                String subtitle = "";
                String body = "";
                List<String> imagePaths = null;
                while (reader.hasNext()) {
                    String name = reader.nextName();
                    if (name.equals("title_highlight"))
                        title = readString(reader);
                    else if (name.equals("subtitle_highlight"))
                        subtitle = readString(reader);
                    else if (name.equals("body_highlight"))
                        body = readString(reader);
                    else if (name.equals("image_src"))
                        imagePaths = readImageList(reader);
                    else
                        reader.skipValue();
                }
                reader.endObject();
                ListItem itm = new ListItem(id,title,subtitle,body);
                if (imagePaths != null)
                    itm.setImagePaths(imagePaths);
                itemsById.put(itm.getId(), itm);
            }
            reader.endObject();
        }
        /**
         * Returns null rather than an empty list when the array holds no strings.
         */
        private List<String> readImageList(JsonReader reader) throws IOException {
            List<String> res = null;
            reader.beginArray();
            while (reader.peek() != JsonToken.END_ARRAY) {
                try {
                    String i = reader.nextString();
                    if (res == null)
                        res = new ArrayList<String>();
                    res.add(i);
                } catch (Throwable ignore) {
                    // drop the entry that is not a string so the loop moves on
                    reader.skipValue();
                }
            }
            reader.endArray();
            return res;
        }
        /**
         * Takes docs, numFound and start from the response object and skips every other member.
         */
        protected void readResponse(JsonReader reader) throws IOException {
            reader.beginObject();
            while (reader.hasNext()) {
                String name = reader.nextName();
                if (name.equals("docs"))
                    readDocs(reader);
                else if (name.equals("numFound"))
                    numFound = reader.nextInt();
                else if (name.equals("start"))
                    start = reader.nextInt();
                else
                    reader.skipValue();
            }
            reader.endObject();
        }
        /** The bookmarks the reply's docs refer to by bookmarkId. */
        protected void readBookmarks(JsonReader reader) throws IOException {
            // bookmarksByKey belongs to the loader, not to the parser. Bookmarks from earlier
            // pages therefore stay available to later pages, and a key sent again replaces the
            // older Bookmark.
            if (bookmarksByKey == null)
                bookmarksByKey = new HashMap<String, Bookmark>();
            reader.beginArray();
            while (reader.hasNext()) {
                Bookmark b = new Bookmark(reader, dateFormat);
                bookmarksByKey.put(b.getKey(), b);
            }
            reader.endArray();
        }
        protected void readResponseHeader(JsonReader reader) throws IOException {
            reader.skipValue();
        }
    }
    /**
     * Non-null while a request is running. loadMore starts no new request until onResultSetUpdated
     * clears it.
     */
    protected volatile P4PHttp.AsyncRequest pendingResult;
    /**
     * Holds all pages merged so far, replaced on each reply by the new parser or by the merge.
     */
    protected volatile ResponseParser result;
    protected String query;
    protected boolean secondSearch;
    protected TMGSFilter filter;
    protected HashMap<String, Bookmark> bookmarksByKey;
    protected SearchMode mode;
    /**
     * The same yyyy-MM-dd pattern formats the filter dates sent in load and parses the dates that
     * come back in readFilters.
     */
    protected SimpleDateFormat dateFormat=new SimpleDateFormat("yyyy-MM-dd");
    protected int pageSize;
    protected long totalCount;
    protected String lastQuery = null;
    /**
     * Incremented on each successful request and on each cache or server load of the current
     * result.
     */
    protected int version;
    protected Map<String, String> extra;
    private boolean loaded = false;
    /**
     * Listens for finished async requests and data-source loads; start then fills in mode, query,
     * filter and extra before the first load.
     */
    protected SearchLoader() {
        EventTracker.addListener("P4PHttp_asyncReqDone", this);
        EventTracker.addListener("evP4PDataSourceLoaded", this);
        pageSize = 10;
    }

    /**
     * Starts a request of the mode and keeps the loader as the latest one of its mode. query is
     * the search phrase (SEARCH, TOPIC_MONITOR_ADD) or the topic id (TOPIC_MONITOR_DELETE); extra
     * holds further request parameters.
     */
    public static SearchLoader start(SearchMode mode, String query, TMGSFilter filter, Map<String, String> extra) {
        SearchLoader loader = new SearchLoader();
        loader.mode = mode;
        loader.query = query;
        loader.filter = filter;
        loader.extra = extra;
        // Recorded before load, so get(mode) already returns this loader while its first page is
        // pending.
        instances.put(mode.ordinal(), loader);
        loader.load(0);
        return loader;
    }

    /** The saved topics as last listed by the server; empty before the first list. */
    public static List<SavedSearch> getFolders() {
        // Returns the live list of the latest topic reply, not a copy, or a new empty list if no
        // reply has come yet.
        return folderState == null ? new ArrayList<SavedSearch>() : folderState.folders;
    }

    /** The saved topic with the phrase (case ignored), or null. */
    public static SavedSearch findFolder(String phrase) {
        // Trimming and lower-casing match the lower-cased cleanPhrase keys built by readFolders,
        // so " Tax " finds a folder whose clean phrase is "tax".
        return folderState == null || phrase == null ? null : folderState.foldersByName.get(phrase.trim().toLowerCase());
    }

    /** The latest loader started in the mode, or null. */
    public static SearchLoader get(SearchMode mode) {
        return instances.get(mode.ordinal());
    }

    /**
     * GET serverUrl + "search" with mode, q, start, rows, appId, the filter (dateStart, dateEnd,
     * docType, onlyBought, onlyDownloaded with downloadedIds, pdfPlacesIds) and the extra
     * parameters.
     */
    protected void load(int start) {
        Map<String, String> params = new HashMap<String, String>();
        params.put("mode", mode.name());
        params.put("q", query);
        params.put("start", String.valueOf(start));
        params.put("rows", String.valueOf(pageSize));
        params.put("appId", UserContext.getCurrent().getAppId());
        if (filter != null) {
            // a filter whose dates were not changed searches all dates
            if (filter.hasDateChange()) {
                params.put("dateStart", dateFormat.format(filter.getStartDate()));
                params.put("dateEnd", dateFormat.format(filter.getEndDate()));
            }
            if (filter.getFormatType() != TMGSFilter.FormatType.ALL_ISSUES)
                params.put("docType", filter.getFormatType() == TMGSFilter.FormatType.PDF_ISSUES ? "pdf" : "html");
            // Both flags are sent whenever a filter is set, and at most one of them is true, since
            // the access type has a single value.
            params.put("onlyBought", String.valueOf(filter.getAccessType() == TMGSFilter.AccessType.ACCESSIBLE_ISSUES));
            params.put("onlyDownloaded", String.valueOf(filter.getAccessType() == TMGSFilter.AccessType.DOWNLOADED_ISSUES));
            if (filter.getAccessType() == TMGSFilter.AccessType.DOWNLOADED_ISSUES)
                params.put("downloadedIds", downloadedIds());
            StringBuilder ids = new StringBuilder();
            // Joins every key of selectedFlags with commas, whatever the value stored for it. Keys
            // 3 and 7 give "3,7", and no keys give an empty string.
            for (int i = 0; i < filter.selectedFlags.size(); i++)
                ids.append(i > 0 ? "," : "").append(filter.selectedFlags.keyAt(i));
            params.put("pdfPlacesIds", ids.toString());
        }
        // extra is added last, so its entries override any parameter of the same name built above.
        if (extra != null)
            params.putAll(extra);
        // The loader passes itself as the response handler, and the returned request is kept for
        // matching in uiEvent.
        pendingResult = P4PHttp.getAsync(AppSettings.current.serverUrl + "search", params, this);
    }

    /** The ids of the issues downloaded to this device, comma-separated. */
    protected static String downloadedIds() {
        StringBuilder ids = new StringBuilder();
        for (Document doc : App.getInstance().getPurchaseStore().getDocuments()) {
            if (doc instanceof Issue && App.getInstance().getDownloadAdd((Issue) doc).getStatus() == 3)
                ids.append(ids.length() > 0 ? "," : "").append(doc.getId());
        }
        return ids.toString();
    }

    /**
     * Requests the next page unless a request is running or there is no more. While there is
     * more, every page so far was full, so the next one starts after the matched items.
     */
    public void loadMore() {
        // With pageSize 10 and 20 matched items, the next request uses start 20.
        if (pendingResult == null && result != null && result.hasMore)
            load(result.matchedItems.size());
    }

    /** Takes the total hit count of the current result. */
    public void refresh() {
        // Merged results keep numFound at -1, so totalCount keeps the count from the first page.
        if (result != null && result.numFound >= 0)
            totalCount = result.numFound;
    }
    
    private ResponseParser createParser() {
        // ADD and DELETE also answer with the topic list, so they share the folder parser.
        // NEW_HITS_COUNT gets the count parser, and every other mode gets the full search parser.
        switch (mode) {
            case TOPIC_MONITOR_LIST:
            case TOPIC_MONITOR_ADD:
            case TOPIC_MONITOR_DELETE:
                return new FolderListResponseParser();

            case TOPIC_MONITOR_NEW_HITS_COUNT:
                return new CountResponseParser();

            default:
                return new ResponseParser();
        }
    }

    @Override
    public void parseResponse(JsonReader reader) {
        // A new parser is made for every reply. The first reply becomes result, and each later one
        // is appended through mergeWith. A parse failure is caught here and leaves result
        // unchanged.
        ResponseParser p = createParser();
        try {
            p.parseRoot(reader);
            if (result == null)
                result = p;
            else
                result = p.mergeWith(result);
        } catch (Throwable ignore) {}
    }
    protected void onResultSetUpdated() {
        // loaded and version change only on success, but pendingResult is cleared either way, so
        // loadMore can run again. A folder-list result is stored in the static folderState before
        // EV_TOPIC_FOLDERS_UPDATED is posted.
        if (pendingResult.getResponse().isSuccess()) {
            loaded = true;
            version++;
        }
        pendingResult = null;
        refresh();
        EventTracker.postEvent("EV_QUERY_RESULT_SET_UPDATED", this);
        if (result instanceof FolderListResponseParser) {
            folderState = result;
            EventTracker.postEvent("EV_TOPIC_FOLDERS_UPDATED", this);
        }
    }
    protected void onDataSourceLoaded(DataSource<ResponseParser> ld) {
        // Acts only when the loaded DataSource holds this loader's current result. LOADED_CACHE
        // and LOADED_SERVER mark the result as loaded and raise version; other states only post
        // the update event again.
        if (ld.getData() != result)
            return;
        switch (ld.getState()) {
            case LOADED_CACHE:
            case LOADED_SERVER:
                loaded = true;
                version++;
                break;
        }
        EventTracker.postEvent("EV_QUERY_RESULT_SET_UPDATED", this);
    }
    public TMGSFilter getFilter() {
        return filter;
    }

    public String getQuery() {
        return query;
    }

    public ResponseParser getResult() {
        return result;
    }

    public long getTotalCount() {
        return totalCount;
    }
    public SearchMode getMode()
    {
        return mode;
    }
    public boolean isSecondSearch() {
        return secondSearch;
    }
    public boolean isLoaded() {
        return loaded;
    }
    @Override
    public boolean uiEvent(String event, Object data) {
        // Checks pendingResult first and matches it by identity, whatever the event name. Any
        // other evP4PDataSourceLoaded event goes to onDataSourceLoaded, which checks whether the
        // data is this loader's result.
        if (data == pendingResult)
            onResultSetUpdated();
        else if (event.equals("evP4PDataSourceLoaded"))
            onDataSourceLoaded((DataSource<ResponseParser>) data);
        return true;
    }

}
