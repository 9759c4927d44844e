/*
 * Builds bundles on request and records which bundles were activated as a set of main-document
 * ids, persisted through a KeyedDataStore. When a bundle is opened, it starts the downloads that
 * are missing, and it also indexes access states by issue id. The store's key is the first 16
 * bytes of the SHA-256 hash of the given key. load must run before activate, or the first save
 * writes only the ids added since. The id set and the access-state map are guarded by this
 * object's lock.
 */
package com.obnomex.baseapp.subscription.bundles;

import com.obnomex.baseapp.BaseApp;
import com.obnomex.baseapp.subscription.access.AccessState;
import com.obnomex.p4p.App;
import com.obnomex.p4p.model.Document;
import com.obnomex.p4p.model.Issue;
import com.obnomex.util.KeyedDataStore;

import java.nio.ByteBuffer;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * The bundles of tablet documents. A bundle that was activated (its documents are to be kept on
 * the device) is remembered by its tablet document's id in an encrypted store file. It also keeps
 * the access states of the subscription issues the kiosk shows, by issue id.
 */
public class DocumentBundlesManager {
	private static final int ACTIVE_IDS = 1;

	private final KeyedDataStore store;
	private final Set<Integer> active = new LinkedHashSet<Integer>();
	private final Map<Integer, AccessState> accessStates = new HashMap<Integer, AccessState>();

	public DocumentBundlesManager(String path, String key) {
		this.store = new KeyedDataStore(path, deriveKey(key));
	}

	private static byte[] deriveKey(String key) {
		try {
			// String.valueOf turns a null key into the text "null" instead of throwing, and only
			// 16 of the 32 hash bytes are kept.
			byte[] hash = MessageDigest.getInstance("SHA-256").digest(String.valueOf(key).getBytes("UTF-8"));
			byte[] result = new byte[16];
			System.arraycopy(hash, 0, result, 0, 16);
			return result;
		} catch (Exception e) {
			// SHA-256 and UTF-8 are required on every Java platform, so this only wraps the
			// checked exceptions.
			throw new IllegalStateException(e);
		}
	}

	public synchronized void load() {
		active.clear();
		store.load();
		byte[] data = store.getBin(ACTIVE_IDS);
		if (data != null) {
			ByteBuffer buffer = ByteBuffer.wrap(data);
			// Ids are 4-byte big-endian ints, as save writes them; 1 to 3 trailing bytes are
			// ignored and duplicates collapse in the set.
			while (buffer.remaining() >= 4)
				active.add(buffer.getInt());
		}
	}

	private void save() {
		ByteBuffer buffer = ByteBuffer.allocate(active.size() * 4);
		// The LinkedHashSet keeps activation order, so ids are written oldest first.
		for (int id : active)
			buffer.putInt(id);
		store.setBin(ACTIVE_IDS, buffer.array());
		store.save();
	}

	/** The bundle of a tablet document (it may have no editions); null for other documents. */
	public DocumentBundle findBundle(Document doc) {
		if (doc == null || !doc.isTablet())
			return null;
		return new DocumentBundle(doc, BaseApp.getInstance().getPdfEditions(doc));
	}

	public synchronized void activate(DocumentBundle bundle) {
		// add returns false for an id that is already active, which skips a needless rewrite of
		// the store.
		if (active.add(bundle.getMain().getId()))
			save();
	}

	/** Whether the document is kept on the device. */
	public boolean isLoaded(Document doc) {
		return App.getInstance().getPurchaseStore().getIssue(doc.getId()) != null;
	}

	/**
	 * Activates the bundle and downloads what is missing of it. Returns true when it is complete
	 * and can be read at once; otherwise the reader opens it when its downloads are done.
	 */
	public boolean open(DocumentBundle bundle) {
		activate(bundle);
		if (bundle.isComplete())
			return true;
		for (Document doc : bundle.getDocuments()) {
			// Only documents whose status is 0 get a new download; those in any other status are
			// left as they are.
			if (App.getInstance().getDownloadAdd((Issue) doc).getStatus() == 0)
				App.getInstance().downloadIssue((Issue) doc);
		}
		return false;
	}

	public synchronized AccessState findAccessState(Issue issue) {
		return accessStates.get(issue.getId());
	}

	public synchronized void addAccessState(AccessState state) {
		accessStates.put(state.getIssue().getId(), state);
	}

	public void updateAccessState(AccessState state, List<Document> documents) {
		state.update(documents);
	}

	/** Starts again the downloads of the parts that are not stored yet. */
	public void retryDownload(AccessState state) {
		List<Issue> all = new ArrayList<Issue>(state.getIssues());
		// The main issue is put first, so it restarts ahead of its parts; every part not at status
		// 3 has its task started again.
		all.add(0, state.getIssue());
		for (Issue part : all) {
			if (App.getInstance().getDownloadAdd(part).getStatus() != 3)
				App.getInstance().getDownloadAdd(part).getTask(true).start();
		}
	}
}
