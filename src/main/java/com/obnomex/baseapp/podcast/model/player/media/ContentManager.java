/*
 * Keeps the app's playable content in memory and persists it in a keyed data store: the latest
 * audio articles, the newest episode of each podcast feed added, and an archive. Per-item playback
 * progress is kept separately in SharedPreferences. The single instance is created lazily and
 * loads the store on the first get(). reload(AudioFeed) and reloadPodcast rebuild the lists from
 * feeds, refresh archived entries that match the new articles, and save. Progress is stored as a
 * fraction of duration per guid, loaded on first use and changed through setPlaybackProgress,
 * which posts an event and schedules at most one delayed save on the main looper.
 */
package com.obnomex.baseapp.podcast.model.player.media;

import android.content.ContentResolver;
import android.content.Context;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;

import com.obnomex.baseapp.podcast.model.AudioFeed;
import com.obnomex.baseapp.podcast.model.Item;
import com.obnomex.events.EventTracker;
import com.obnomex.p4p.App;
import com.obnomex.p4p.KeyCodec;
import com.obnomex.p4p.P4PUtil;
import com.obnomex.util.KeyedDataStore;

import de.sz.obnomex.R;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

public class ContentManager extends KeyedDataStore {

    private static final String DBG_TAG = "ContentManager";

    /**
     * Event posted, carrying the item, on every setPlaybackProgress call.
     */
    public static final String EV_PLAYBACK_PROGRESS_CHANGED = "ContentPlaybackProgressChanged";

    private final static String PREFS = "prefs";
    private final static String PREFS_PLAYBACK_PROGRESS = "prefs_playback_progress";
    /**
     * Set ids in the keyed store: set 1 holds the content JSON that load parses, and set 10 holds
     * the binary archive that save writes and load reads back.
     */
    private final static int CONTENT_DATA_SET_ID = 1;
    private final static int CONTENT_ARCHIVE_SET_ID = 10;

    private static ContentManager mSingleton;

    private List<AudioItem> mAudioItems = new ArrayList<>();
    private List<AudioItem> mPodcastItems = new ArrayList<>();
    private List<PlayableItem> mArchivedItems = new ArrayList<>();

    /**
     * Maps guid to a progress fraction that getPlaybackProgress multiplies by the duration; the
     * map stays null until first loaded.
     */
    private Map<String, Double> mPlaybackProgress;

    private SimpleDateFormat mReleaseDateFormatter;
    /**
     * Bound to the main looper, so the delayed progress save runs on the main thread.
     */
    private Handler handler = new Handler(Looper.getMainLooper());
    /**
     * True while a delayed save is pending; savePlaybackProgress clears it so the next progress
     * change can schedule another save.
     */
    private boolean mSaveScheduled = false;

    private ContentManager(String path, byte[] key) {
        super(path, key);
        // Formats as a two-digit day, a full German month name and the year.
        mReleaseDateFormatter = new SimpleDateFormat("dd. MMMM yyyy", Locale.GERMAN);
    }

    /**
     * Matches case-insensitively, unlike the exact match findItem uses on the live lists; the
     * first match wins, and a null guid or list gives null.
     */
    private PlayableItem findItemWithGuid(String guid, Collection<? extends PlayableItem> items) {

        if (guid != null && items != null) {
            for (PlayableItem item : items) {
                if (guid.equalsIgnoreCase(item.getGuid())) {
                    return item;
                }
            }
        }

        return null;
    }

    /**
     * Synchronized so that only one instance is built; the file name is derived from the storage
     * id plus ".content" inside the app storage dir. The result of load is ignored, so if loading
     * fails the instance still exists with empty lists.
     */
    public static synchronized ContentManager get() {

        if (mSingleton == null) {

            String key = P4PUtil.getKeyBase();
            String id = P4PUtil.getStorageId(App.getInstance());
            byte[] keyBin = KeyCodec.instance.decode(key);
            String fn = P4PUtil.toFileName(id + ".content");
            File f = new File(App.getInstance().getStorageDir(), fn);
            String path = f.getAbsolutePath();
            mSingleton = new ContentManager(path, keyBin);
            mSingleton.load();
        }

        return mSingleton;
    }

    /**
     * Runs only while the map is null. The map is created before reading, so missing or unreadable
     * prefs leave it empty and later calls do not retry. Each array element is an object with "id"
     * and "progress"; a parse error partway keeps the entries read before it.
     */
    private void loadPlaybackProgress() {

        if (mPlaybackProgress == null) {

            mPlaybackProgress = new HashMap<>();

            SharedPreferences prefs = App.getInstance().getSharedPreferences(PREFS, Context.MODE_PRIVATE);
            String jsonStr = prefs.getString(PREFS_PLAYBACK_PROGRESS, null);
            if (jsonStr != null && jsonStr.length() > 0) {

                try {

                    JSONArray ja = new JSONArray(jsonStr);
                    for (int i = 0; i < ja.length(); ++i) {
                        JSONObject obj = ja.getJSONObject(i);
                        mPlaybackProgress.put(obj.getString("id"), obj.getDouble("progress"));
                    }
                }
                catch (Throwable t) {
                    // ignore
                }

            }

        }

    }

    /**
     * A null or empty string returns at once and keeps the current items. The list is cleared only
     * after the JSON parses, so malformed JSON also keeps the old items. Each "audioitems" entry
     * becomes an AudioItem, and an exception partway leaves a partial list.
     */
    private synchronized void reload(String contentJson) {

        if (contentJson == null || contentJson.length() == 0) {
            return;
        }

        try {

            JSONObject r = new JSONObject(contentJson);

            mAudioItems.clear();

            JSONArray items = r.optJSONArray("audioitems");
            if (items != null && items.length() > 0) {

                for (int i = 0; i < items.length(); ++i) {

                    JSONObject jItem = items.optJSONObject(i);
                    AudioItem item = new AudioItem(jItem);
                    mAudioItems.add(item);

                }

            }

        }
        catch (Throwable t) {
            // ignore
        }

    }

    /**
     * Writes the whole map in the format loadPlaybackProgress reads and commits synchronously. It
     * then cancels any pending delayed save and clears the flag, so a direct call also resets the
     * scheduling.
     */
    private synchronized void savePlaybackProgress() {

        if (mPlaybackProgress != null) {

            SharedPreferences prefs = App.getInstance().getSharedPreferences(PREFS, Context.MODE_PRIVATE);
            try {

                JSONArray a = new JSONArray();
                for (String key : mPlaybackProgress.keySet()) {
                    JSONObject obj = new JSONObject();
                    // The object is added before its fields are filled; this works because the
                    // array holds the same object, so the fields appear in the output.
                    a.put(obj);
                    obj.put("id", key);
                    obj.put("progress", mPlaybackProgress.get(key).doubleValue());
                }

                prefs.edit().putString(PREFS_PLAYBACK_PROGRESS, a.toString()).commit();
            }
            catch (Throwable t) {
                // ignore
            }

        }

        handler.removeCallbacks(saveProgressAction);
        mSaveScheduled = false;

    }

    /**
     * Each archived item is compared, via indexOf and equals, with the current article list; when
     * a match's content differs, the archived copy is replaced by the fresh item. Archived items
     * with no match, and podcast episodes, are left as they are.
     */
    private void updateArchivedItems() {

        if (mArchivedItems != null) {
            for (int i = 0; i < mArchivedItems.size(); ++i) {

                PlayableItem ai = mArchivedItems.get(i);

                int j = mAudioItems.indexOf(ai);
                if (j != -1) {

                    AudioItem newAi = mAudioItems.get(j);
                    if (!newAi.equalsContent(ai)) {
                        mArchivedItems.set(i, newAi);
                    }

                }

            }
        }

    }

    /**
     * Posted with a delay by setPlaybackProgress and removed again by savePlaybackProgress.
     */
    private final Runnable saveProgressAction = new Runnable() {
        @Override
        public void run() {
            savePlaybackProgress();
        }
    };

    /**
     * By default the archive is searched as well.
     */
    public PlayableItem findItem(String guid) {
        return findItem(guid, true);
    }

    /**
     * Searches articles first, then podcast episodes, then the archive if asked; the first exact
     * guid match wins.
     */
    public PlayableItem findItem(String guid, boolean searchInArchive) {

        if (guid != null && mAudioItems != null) {

            for (AudioItem item : mAudioItems) {
                if (guid.equals(item.getGuid())) {
                    return item;
                }
            }

            for (AudioItem item : mPodcastItems) {
                if (guid.equals(item.getGuid())) {
                    return item;
                }
            }

            if (searchInArchive) {
                return findItemWithGuid(guid, getArchivedItems());
            }

        }

        return null;
    }

    public String formatReleaseDate(Date d) {

        if (d != null) {
            return mReleaseDateFormatter.format(d);
        }

        return null;
    }

    /**
     * These getters return the internal lists themselves, not copies, so changes made through them
     * show here and are written by the next save.
     */
    public synchronized List<PlayableItem> getArchivedItems() {
        return mArchivedItems;
    }

    public synchronized List<AudioItem> getAudioItems() {
        return mAudioItems;
    }

    /**
     * Converts the stored fraction to a position: for a stored 0.25 and a duration of 200000, it
     * returns 50000. Returns -1 for a null item or when no progress is stored for its guid.
     */
    public int getPlaybackProgress(PlayableItem item, long duration) {

        if (item == null) {
            return -1;
        }

        if (mPlaybackProgress == null) {
            loadPlaybackProgress();
        }

        if (mPlaybackProgress != null) {

            Double val = mPlaybackProgress.get(item.getGuid());
            if (val != null) {
                return (int) (val * (float) duration);
            }

        }

        return -1;
    }

    public synchronized List<AudioItem> getPodcastItems() {
        return mPodcastItems;
    }

    public boolean isLoaded() {
        return mAudioItems != null;
    }

    /**
     * Only after the base load succeeds, the articles are rebuilt from set 1 and the archive from
     * set 10, read as an int count followed by that many UTF JSON strings, matching save. Returns
     * true only when the whole archive parses; a failure partway leaves a partial archive and
     * returns false.
     */
    @Override
    public synchronized boolean load() {

        if (super.load()) {

            try {

                reload(getString(CONTENT_DATA_SET_ID));

                mArchivedItems.clear();

                byte[] arr = getBin(CONTENT_ARCHIVE_SET_ID);
                if (arr != null) {

                    DataInputStream s = new DataInputStream(new ByteArrayInputStream(arr));
                    int len = s.readInt();
                    for (int i = 0; i < len; ++i) {

                        String json = s.readUTF();
                        JSONObject obj = new JSONObject(json);
                        AudioItem item = new AudioItem(obj);

                        mArchivedItems.add(item);

                    }

                }

                return true;

            }
            catch (Throwable t) {
                // ignore
            }

        }

        return false;
    }

    /**
     * Assigns a fresh list instead of clearing the old one, so a list returned earlier by
     * getAudioItems keeps its old items. Each item is tagged with the type "AUDIO-ARTIKEL", then
     * the archive is refreshed and the store saved. Exceptions are swallowed after items already
     * added stay in place.
     */
    public synchronized void reload(AudioFeed feed) {

        try {

            mAudioItems = new ArrayList<>();

            List<Item> items = feed.getItems();
            // Keeps at most the first five feed items: a feed of 8 yields 5 articles.
            if (items.size() > 5) {
                items = items.subList(0, 5);
            }

            for (Item item : items) {

                String bgImageUrl;
                // The image falls back from the item's URL to the feed's URL when the item's is
                // null; an empty item URL is used as it is.
                if (item.getImageUrl() != null) {
                    bgImageUrl = item.getImageUrl();
                }
                else {
                    bgImageUrl = feed.getImageUrl();
                }

                // set a default placeholder for the background image if nothing else is available
                if (bgImageUrl == null) {

                    // Builds an android.resource URI from the placeholder drawable's package, type
                    // and entry name.
                    bgImageUrl = new Uri.Builder()
                            .scheme(ContentResolver.SCHEME_ANDROID_RESOURCE)
                            .authority(App.getInstance().getResources().getResourcePackageName(R.drawable.audio_article_placeholder))
                            .appendPath(App.getInstance().getResources().getResourceTypeName(R.drawable.audio_article_placeholder))
                            .appendPath(App.getInstance().getResources().getResourceEntryName(R.drawable.audio_article_placeholder))
                            .build().toString();

                }

                AudioItem ai = new AudioItem(item.getGuid(), item.getTitle(),
                        null, null, item.getAudioUrl(), item.getPubDate(), bgImageUrl, "AUDIO-ARTIKEL");
                mAudioItems.add(ai);

            }

            updateArchivedItems();
            save();

        }
        catch (Throwable t) {
            // ignore
        }

    }

    /**
     * Keeps one episode per call: among items with an audio URL, the one with the latest pubDate
     * wins, and on equal dates the first one seen stays because before is strict. Each call
     * appends, so reloading the same feed adds another entry. A feed with no audio items adds
     * nothing but still re-sorts and saves.
     */
    public synchronized void reloadPodcast(AudioFeed feed) {

        try {
            PodcastItem podcastItem = null;

            List<Item> items = feed.getItems();
            for (Item item : items) {

                if (item.getAudioUrl() == null) {
                    continue;
                }

                String bgImageUrl;
                // Unlike reload(AudioFeed), an empty item image URL also falls back to the feed
                // image.
                if (item.getImageUrl() != null && !item.getImageUrl().isEmpty()) {
                    bgImageUrl = item.getImageUrl();
                } else {
                    bgImageUrl = feed.getImageUrl();
                }

                // set a default placeholder for the background image if nothing else is available
                if (bgImageUrl == null) {

                    bgImageUrl = new Uri.Builder()
                            .scheme(ContentResolver.SCHEME_ANDROID_RESOURCE)
                            .authority(App.getInstance().getResources().getResourcePackageName(R.drawable.audio_article_placeholder))
                            .appendPath(App.getInstance().getResources().getResourceTypeName(R.drawable.audio_article_placeholder))
                            .appendPath(App.getInstance().getResources().getResourceEntryName(R.drawable.audio_article_placeholder))
                            .build().toString();

                }

                // The feed title serves as the episode's type label.
                String type= feed.getTitle();

                if (podcastItem == null) {
                    podcastItem = new PodcastItem(item.getGuid(), item.getTitle(),
                            null, null, item.getAudioUrl(), item.getPubDate(), bgImageUrl, type);
                }
                else if (podcastItem.getReleaseDate().before(item.getPubDate())) {
                    podcastItem = new PodcastItem(item.getGuid(), item.getTitle(),
                            null, null, item.getAudioUrl(), item.getPubDate(), bgImageUrl, type);
                }
            }

            // a feed without any audio items adds nothing
            if (podcastItem != null) {
                mPodcastItems.add(podcastItem);
            }

            // Sorts newest first: if A is later than B, compare(A, B) returns -1, so A comes
            // before B.
            Collections.sort(mPodcastItems, new Comparator<AudioItem>() {
                @Override
                public int compare(AudioItem lhs, AudioItem rhs) {

                    if(lhs.getReleaseDate().before(rhs.getReleaseDate())){return 1;}
                    if(lhs.getReleaseDate().after(rhs.getReleaseDate())){return -1;}
                    return  0;

                }
            });

            updateArchivedItems();
            save();

        }
        catch (Throwable t) {
            // ignore
        }

    }

    /**
     * Serializes the archive into set 10 as a count followed by one writeUTF JSON string per item,
     * then lets the base class write the store. Any exception returns false, including writeUTF's
     * limit of 65535 encoded bytes per string.
     */
    @Override
    public synchronized boolean save() {

        try {

            if (mArchivedItems != null) {

                ByteArrayOutputStream ba = new ByteArrayOutputStream();
                DataOutputStream s = new DataOutputStream(ba);

                // save archive
                s.writeInt(mArchivedItems.size());
                for (PlayableItem ai : mArchivedItems) {
                    s.writeUTF(ai.toJSONObject().toString());
                }

                setBin(CONTENT_ARCHIVE_SET_ID, ba.toByteArray());

            }

            return super.save();
        }
        catch (Throwable t) {
            return false;
        }
    }

    /**
     * Every call updates the map and posts the event, but at most one save is pending at a time:
     * the first call schedules a save ten seconds out, and later calls in that window only change
     * the map, so three calls within four seconds produce one write.
     */
    public synchronized void setPlaybackProgress(PlayableItem item, float val) {

        if (item == null) {
            return;
        }

        if (mPlaybackProgress == null) {
            loadPlaybackProgress();
        }

        mPlaybackProgress.put(item.getGuid(), (double) val);

        EventTracker.postEvent(EV_PLAYBACK_PROGRESS_CHANGED, item);

        // avoid saving too frequently
        if (!mSaveScheduled) {
            handler.postDelayed(saveProgressAction, 10 * 1000);
            mSaveScheduled = true;
        }

    }

}
