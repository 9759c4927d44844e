/*
 * Application object of a newspaper reader. It sorts the server's catalogue groups into print and
 * tablet lists, decides which documents the reader may open, and keeps mode, region, font and
 * sharing choices in shared preferences. clearSsoState fills primaryGroups, secondaryGroups and
 * the print, HTML and Sunday groups, and the counterpart, region and access lookups read those
 * lists, so they give empty or stale answers until it has run. Groups are paired by code: code X
 * in the primary list matches code X-H in the secondary list. Opening a document records it as
 * pending unless one already is, and onDownloadEvent opens it in the PDF or HTML reader once its
 * download or bundle is ready. createConfig, onDataStoreLoaded and initPush set up configuration,
 * stored managers and push, and getInstance returns null until onCreate has run.
 */
package com.obnomex.baseapp;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.os.Build;
import android.util.Log;
import android.util.SparseArray;

import androidx.multidex.MultiDex;

import com.obnomex.baseapp.podcast.model.player.media.AudioPlayer;
import com.obnomex.baseapp.subscription.ItemListModel;
import com.obnomex.baseapp.subscription.LoadableModel;
import com.obnomex.baseapp.subscription.SubscriptionCheckBase;
import com.obnomex.baseapp.subscription.TokenSubscriptionCheck;
import com.obnomex.baseapp.subscription.bundles.DocumentBundle;
import com.obnomex.baseapp.subscription.bundles.DocumentBundlesManager;
import com.obnomex.baseapp.support.AnalyticsTracker;
import com.obnomex.baseapp.support.DialogFactory;
import com.obnomex.baseapp.xmlfeatures.Article;
import com.obnomex.baseapp.xmlfeatures.ArticlesManager;
import com.obnomex.baseapp.xmlfeatures.FeatureLoader;
import com.obnomex.baseapp.xmlfeatures.FeaturesManager;
import com.obnomex.baseapp.xmlfeatures.HistoricalRestore;
import com.obnomex.baseapp.xmlfeatures.ThemesManager;
import com.obnomex.events.EventTracker;
import com.obnomex.html.ReaderLauncher;
import com.obnomex.p4p.App;
import com.obnomex.p4p.AppConfig;
import com.obnomex.p4p.AppState;
import com.obnomex.p4p.P4PMainActivity;
import com.obnomex.p4p.ServerApi;
import com.obnomex.p4p.SourceUpdateTask;
import com.obnomex.p4p.StateRefreshTask;
import com.obnomex.p4p.StorageMonitor;
import com.obnomex.p4p.StorageNames;
import com.obnomex.p4p.UserContext;
import com.obnomex.p4p.cache.CacheManager;
import com.obnomex.p4p.cloud.CloudManager;
import com.obnomex.p4p.cloud.CloudSync;
import com.obnomex.p4p.cloud.DefaultCloudProvider;
import com.obnomex.p4p.model.AccessListener;
import com.obnomex.p4p.model.AccessManager;
import com.obnomex.p4p.model.AccessStore;
import com.obnomex.p4p.model.ArchiveStore;
import com.obnomex.p4p.model.DefaultDocumentHandler;
import com.obnomex.p4p.model.Document;
import com.obnomex.p4p.model.DocumentGroup;
import com.obnomex.p4p.model.DocumentStore;
import com.obnomex.p4p.model.Issue;
import com.obnomex.p4p.model.PdfDocument;
import com.obnomex.p4p.model.SubscriptionSource;
import com.obnomex.p4p.tracking.EventLogger;
import com.obnomex.p4p.zip.ZipStore;
import com.obnomex.pdf.PdfModule;
import com.obnomex.util.DateUtil;
import com.obnomex.util.download.event.DownloadEvent;
import com.obnomex.util.thumbs.ThumbnailLoader;
import com.obnomex.util.work.WorkQueue;

import de.sz.obnomex.R;

import push.sdk.core.PushRegistration;

import java.io.File;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

/**
 * Registered as listener on the access store in onStoreLoaded and on the issue store in applyState
 * and applyCollections, which is how onDownloadEvent reaches this object.
 */
public class BaseApp extends App implements AccessListener {
	public static final String TAG = BaseApp.class.getSimpleName();
	private static BaseApp instance = null;
	/**
	 * Assigned in clearSsoState from the group codes Post, Post-H and SONN; each stays null when
	 * no catalogue group carries that code.
	 */
	protected DocumentGroup printGroup, htmlGroup, sundayGroup;
	protected boolean featureFlag = false;
	/**
	 * Filled only by clearSsoState. The primary list holds groups whose latest document is not a
	 * tablet document, the secondary list holds those whose latest document is one, and both are
	 * sorted by DocumentGroup.SORT_ORDER while sorting is enabled.
	 */
	protected List<DocumentGroup> primaryGroups = new ArrayList<DocumentGroup>(), secondaryGroups = new ArrayList<DocumentGroup>();
	private HistoricalRestore historicalRestore;
	private DocumentBundlesManager documentBundlesManager;
	private DialogFactory dialogFactory;
	private AudioPlayer audioPlayer;
	/**
	 * Keyed by document id and read by getDocumentTags.
	 */
	private SparseArray<String[]> documentTags = new SparseArray<String[]>();
	public DocumentBundlesManager getDocumentBundlesManager() {
		return documentBundlesManager;
	}

	/**
	 * Merges the documents kept by historicalRestore back into the catalogue, into each top-level
	 * group and into each direct subgroup, so older issues stay listed after a fresh state
	 * arrives. It does nothing while historicalRestore is null, which is the case until
	 * onDataStoreLoaded has run with history enabled.
	 */
	private void restoreHistory(AppState state) {
		if (historicalRestore != null) {
			DocumentStore editor = getPurchaseStore();

				// Only top-level groups and their direct subgroups are visited; deeper subgroups
				// get no restored documents.
				for (DocumentGroup group : state.getCatalog().getGroups()) {
					List<Document> docs = historicalRestore.getDocuments(group);
					if (docs != null) {
						for (Document doc : docs) {
							// The catalogue receives every restored document. Only the group list
							// is guarded by contains, so a document already in the group is
							// neither added twice nor handed to the purchase store again.
							state.getCatalog().addDocument(doc);
							if (!group.getDocuments().contains(doc)) {
								group.getDocuments().add(doc);
								if (editor != null)
									editor.addDocument(doc, false);
							}
						}
					}
					// The same merge as above, one level down, with a debug log line for each
					// document added.
					if (group.getSubGroups() != null && group.getSubGroups().size() > 0){
						for (DocumentGroup sub : group.getSubGroups()) {
							docs = historicalRestore.getDocuments(sub);
							if (docs != null) {
								for (Document doc : docs) {
									state.getCatalog().addDocument(doc);
									if (!sub.getDocuments().contains(doc)) {
										Log.d("HistRest","add doc "+doc.getId()+" for subgroup "+sub.getId());
										sub.getDocuments().add(doc);
										if (editor != null)
											editor.addDocument(doc, false);
									}
								}
							}
						}
					}
					
				}
				// The purchase store is saved once, after all groups and subgroups have been
				// merged.
				if (editor!=null) editor.save();

		}
	}

	/**
	 * Font choices live in a preferences file of their own, opened in multi-process mode, apart
	 * from the general app preferences.
	 */
	private SharedPreferences fontPreferences() {
		return getInstance().getSharedPreferences("fontPreferences",
				Context.MODE_MULTI_PROCESS);
	}

	private void setAppModeHtml(boolean value) {
		editPreferences().putBoolean("appModeHtml", value).commit();
	}

	private String getAvShareUrlFormat() {
		return getPreferences().getString("avShareUrlFormat", "");
	}

	/**
	 * Picks the region group to select after switching to HTML mode or PDF mode. Example: in HTML
	 * mode with ABC-H selected, the counterpart is ABC, which has no tablet document, so it is
	 * switched back to ABC's counterpart, ABC-H. With ABC selected, the counterpart ABC-H has a
	 * tablet document and is returned as it is.
	 */
	private DocumentGroup resolveGroup(DocumentGroup selectedGroup, boolean htmlMode) {
		DocumentGroup result;
		DocumentGroup counterpart = getCounterpartGroup(selectedGroup);
		if (counterpart != null) {
			boolean needsSwitch;
			if (htmlMode)
				needsSwitch = isPortraitGroup(counterpart);
			else
				needsSwitch = hasTabletDocument(counterpart);
			if (needsSwitch) {
				// the counterpart does not fit the requested mode, switch back
				result = getCounterpartOrDefault(counterpart);
			} else {
				result = counterpart;
			}
		} else {
			// Without a counterpart, the first group of the selected group's own list is used, so
			// that list must not be empty.
			List<DocumentGroup> groups;
			if (isPortraitGroup(selectedGroup))
				groups = secondaryGroups;
			else
				groups = primaryGroups;
			result = groups.get(0);
		}
		return result;
	}

	public static BaseApp getInstance() {
		return instance;
	}

	@Override
	protected void onIdentityChanged(String oldIdentity, String newIdentity) {
		super.onIdentityChanged(oldIdentity, newIdentity);
		if(isHistoryEnabled()) {
			ThemesManager.getInstance().select(null);
			FeaturesManager.getInstance().clear();
			FeaturesManager.getInstance().reload();
		}
	}

	/**
	 * Returns at most one edition: the latest document of the first Prisma group in the catalogue,
	 * wrapped by the purchase store. An empty list means there is no such group or it has no
	 * latest document.
	 */
	public List<Issue> getPrismaEditions(Document doc) {
		List<Issue> result = new ArrayList<Issue>();
		DocumentGroup group = findPrismaGroup(doc);
		if (group == null) {
			return result;
		}

		DocumentStore store = getInstance().getPurchaseStore();
		if (group.getLatestDocument() != null) {
			result.add(store.getInfo(group.getLatestDocument()));
		}
		return result;
	}

	public boolean isMagazineDocument(Document doc) {
		DocumentGroup group = doc.getGroup();
		return isMagazineGroup(group);
	}

	@Override
	protected void onDataStoreLoaded(ArchiveStore store){
		super.onDataStoreLoaded(store);
		if(isHistoryEnabled()) {
			FeaturesManager.init(getApplicationContext());
			String restoreName = ".historicalRestore";
			restoreName = StorageNames.fileName(restoreName);
			File hfile = new File(getStorageDir(), restoreName);
			// The restore file's key is looked up in AppConfig.keys under a name extended by
			// StorageNames.keySuffix, the same scheme used for the bundle manager below.
			historicalRestore = new HistoricalRestore(hfile.getAbsolutePath(), AppConfig.keys.get("historicalRestore" + StorageNames.keySuffix()));
			historicalRestore.load();
			String articlesName = ".articles";
			articlesName = StorageNames.fileName(articlesName);
			ArticlesManager.init(new File(getStorageDir(), articlesName).getAbsolutePath());
			CacheManager.getInstance().load();
			String themesName = ".themen";
			themesName = StorageNames.fileName(themesName);
			ThemesManager.init(new File(getStorageDir(), themesName).getAbsolutePath());
			FeatureLoader.load();
		}
		// Created outside the history branch because onOpenDocument and onDownloadEvent use the
		// bundle manager for every tablet document.
		String bundMan = ".documentBundlesManager";
		bundMan = StorageNames.fileName(bundMan);
		File bfile = new File(getStorageDir(), bundMan);
		documentBundlesManager = new DocumentBundlesManager(bfile.getAbsolutePath(), AppConfig.keys.get("documentBundlesManager" + StorageNames.keySuffix()));
		documentBundlesManager.load();
	}

	/**
	 * The catalogue is searched in its own order and the first Prisma group wins; a null or empty
	 * group list gives null.
	 */
	public DocumentGroup findPrismaGroup(Document doc) {
		DocumentGroup result = null;
		List<DocumentGroup> groups = getState().getCatalog().getGroups();
		if (groups != null && groups.size() > 0) {
			for (DocumentGroup g : groups) {
				if (isPrismaGroup(g)) {
					result = g;
					break;
				}
			}
		}
		return result;
	}

	public boolean isMagazineGroup(DocumentGroup group) {
		// Compared without regard to case; the group and its type must not be null.
		if (group.getType().getName().equalsIgnoreCase("MAGAZINE")) {
			return true;
		}
		return false;
	}

	public String getAppId() {
		return AppSettings.current.appId;
	}

	public boolean isPrpDocument(Document doc) {
		DocumentGroup group = doc.getGroup();
		return isPrpGroup(group);
	}

	public boolean isChangeToPdfFromReader() {
		return getPreferences().getBoolean("change_mode_to_pdf_from_reader_key", false);
	}

	/**
	 * Null-safe and case-insensitive, unlike the exact PRP match in findPrpGroup.
	 */
	public boolean isPrpGroup(DocumentGroup group) {
		boolean result = false;
		if (group != null && group.getCode() != null
				&& group.getCode().equalsIgnoreCase("PRP")) {
			result = true;
		}
		return result;
	}

	public boolean isChangeToHtmlFromReader() {
		return getPreferences().getBoolean("change_mode_to_html_from_reader_key", false);
	}

	/**
	 * Compares two integer resources: the layout counts as a tablet layout when the actual value
	 * is at least the configured minimum.
	 */
	public boolean isTabletLayout() {
		int min = getResources().getInteger(R.integer.min_tablet_swdp);
		int actual = getResources().getInteger(R.integer.swdp);
		return actual >= min;
	}

	/**
	 * Uses the device's default time zone, so a document dated near midnight can fall on a
	 * different weekday on another device.
	 */
	public boolean isSundayDocument(Document doc) {
		Date date = doc.getDate();
		Calendar calendar = Calendar.getInstance();
		calendar.setTime(date);
		return calendar.get(Calendar.DAY_OF_WEEK) == Calendar.SUNDAY;
	}

	public DocumentGroup getDefaultGroup() {
		DocumentGroup result;
		if (isHtmlMode())
			result = htmlGroup;
		else
			result = printGroup;
		return result;
	}

	/**
	 * Where the HTML reader keeps the bookmarks of the issue's articles (null would hide the
	 * bookmark button): the bookmark store, kept on the device until it is synchronised.
	 */
	public com.obnomex.p4p.cloud.CloudBookmarks getBookmarkSettings(com.obnomex.p4p.model.Issue issue) {
		return com.obnomex.p4p.cloud.CloudBookmarks.getInstance();
	}

	public boolean isPhone() {
		return !isTabletLayout();
	}

	public String getTermsUrl() {
		return AppSettings.current.termsUrl;
	}

	public String getContactUrl() {
		return AppSettings.current.contactUrl;
	}

	/**
	 * Free, PRP and Prisma documents are always available. Any other document must belong to
	 * primaryGroups or secondaryGroups and must be covered by one of the entitlements the issue
	 * store holds for its date.
	 */
	protected boolean isDocumentAvailable(Document doc) {
		if (isPrpDocument(doc)) {
			return true;
		}
		if (isPrismaDocument(doc)) {
			return true;
		}
		if (doc.isFree()) {
			return true;
		}
		boolean result = false;
		if (belongsToAppGroup(doc)) {
			List<AccessManager.Entitlement> prods = getIssueStore().getEntitlements(doc.getDate());
			for (AccessManager.Entitlement attempt
					: prods) {
				// A document entitlement counts when the entitled document is itself in an app
				// group and falls on the same calendar day as the requested one.
				if (attempt instanceof AccessManager.DocumentEntitlement) {
					Document actual = getInstance().getState().getCatalog()
							.getDocument(((AccessManager.DocumentEntitlement) attempt).getDocumentId());

					boolean isAccessible = belongsToAppGroup(actual)
							&& DateUtil.isSameDay(actual.getDate(), doc.getDate());
					if (isAccessible) {
						result = true;
						break;
					}
				} else {
					// A group entitlement counts only for a group listed in this app. That group
					// needs a document on the same date, and it must be a tablet document for a
					// tablet request or an HTML document otherwise.
					DocumentGroup actual = getInstance().getState().getCatalog().getGroup(attempt.getGroupId());
					if (actual != null && getInstance().containsGroup(actual)) {
						Document actualDocument = actual.getDocumentByDate(doc.getDate());
						// Missing documents are skipped, and a later entitlement may still grant
						// access.
						if (actualDocument == null) {
							continue;
						}
						if (doc.isTablet()) {
							result = actualDocument.isTablet();
						} else {
							result = actualDocument.isHtml();
						}
						if (result)
							break;
					}
				}
			}
		}
		return result;
	}

	/**
	 * The server's externalAboUrl is used when it is set and not empty, unless the caller asks for
	 * the fallback. In every other case the URL from AppSettings is returned.
	 */
	public String getAboUrl(boolean preferFallback) {
		String externalUrl = getInstance().getState().getConfig().getProperty("externalAboUrl");

		if (!preferFallback) {
			if (externalUrl != null && !externalUrl.isEmpty())
				return externalUrl;
		}
		return AppSettings.current.aboUrl;
	}

	public DialogFactory getDialogFactory() {
		return dialogFactory;
	}

	/**
	 * Picks one article per category, preferring articles the reader may open and then the
	 * selected region, and returns the picks in the articles' natural order.
	 */
	public List<Article> pickArticlesPerGroup(List<Article> overall) {
		List<Article> result = new ArrayList<Article>();
		if (overall == null)
			return result;

		// Articles are grouped by category in input order; articles without a document are left
		// out.
		Map<String, List<Article>> perTheme = new HashMap<String, List<Article>>(
				200);
		for (int i = 0; i < overall.size(); i++) {
			Article next = overall.get(i);
			if (next.getDocument() == null)
				continue;

			List<Article> slice = perTheme.get(next.getCategory());
			if (slice == null) {
				slice = new ArrayList<Article>();
				perTheme.put(next.getCategory(), slice);
			}
			slice.add(next);
		}

		// Without a selected region the whole input list is returned unsorted, including articles
		// that have no document.
		DocumentGroup pref = getSelectedRegionGroup();
		if (pref == null) {
			result.addAll(overall);
			return result;
		}

		Iterator<Map.Entry<String, List<Article>>> it = perTheme.entrySet()
				.iterator();
		while (it.hasNext()) {
			Map.Entry<String, List<Article>> nextEntry = it.next();
			List<Article> al = nextEntry.getValue();

			Article selected = null;
			// accessible articles first, preferring the selected region
			for (int i = 0; i < al.size(); i++) {
				Article candidate = al.get(i);
				if (!getInstance().getIssueStore().hasAccess(candidate.getDocument()))
					continue;
				if (selected == null) {
					if (candidate.getDocument().getGroupId() != pref.getId()) {
						selected = candidate;
						continue;
					}
				} else if (candidate.getDocument().getGroupId() != pref.getId()) {
					continue;
				}

				selected = candidate;
				break;
			}

			// When no article in the category is accessible, the same preference is applied again
			// while ignoring access.
			if (selected == null) {
				for (int i = 0; i < al.size(); i++) {
					Article candidate = al.get(i);
					if (selected == null) {
						if (candidate.getDocument().getGroupId() != pref.getId()) {
							selected = candidate;
							continue;
						}
					} else if (candidate.getDocument().getGroupId() != pref.getId()) {
						continue;
					}

					selected = candidate;
					break;
				}
			}
			// Each category list holds at least one article, so the fallback loop always picks one
			// and no null is added.
			result.add(selected);
		}

		// Requires Article to be Comparable; this also removes the random order of the HashMap
		// iteration.
		Collections.sort(result);

		return result;
	}

	@Override
	public AppState identityState(AppState state) {
		
		if(isHistoryEnabled())
			restoreHistory(state);
		if (!state.isFromCache()) {
			if(getActivity() != null) {
				getActivity().runOnUiThread(new Runnable() {

					@Override
					public void run() {
						new RecentArticleSelector().start(new Void[]{null});
					}
				});
			}
		}
		return state;
	}

	public String getGroupTitle(DocumentGroup group) {
		String result = group.getDisplayTitle();
		if (result == null || result.isEmpty()) {
			result = group.getTitle();
		}
		return result;
	}

	public boolean isAppIdSendingEnabled() {
		return getPreferences().getBoolean("prefSendingAppIdEnabled", true);
	}

	public List<DocumentGroup> getSecondaryGroups() {
		return secondaryGroups;
	}

	public HistoricalRestore getHistoricalRestore() {
		return historicalRestore;
	}

	public void setBoardingDone(boolean done) {
		editPreferences().putBoolean("boardingDone", done).commit();
	}

	@Override
	protected String getProcessNamePrefix() {
		return "de.sz.obnomex";
	}

	@Override
	public boolean applyState(AppState state, AccessStore app, ArchiveStore ds,
			boolean processRelated, boolean processMeta) {
		// After the base class applies the state, this object registers as listener on the current
		// issue store.
		boolean result = super.applyState(state, app, ds, processRelated,
				processMeta);
		getIssueStore().addListener(this);
		return result;
	}

	public Set<String> getEmptyTagSet() {
		return new HashSet<String>();
	}

	public void setChangeToPdfFromReader(boolean val) {
		editPreferences().putBoolean("change_mode_to_pdf_from_reader_key", val).commit();
	}

	@Override
	public synchronized boolean applyCollections(
			List<ServerApi.Collection> collections, AppState state,
			AccessStore app, ArchiveStore ds,
			boolean processRelated, boolean processMeta) {
		boolean result = super.applyCollections(collections, state, app, ds,
				processRelated, processMeta);
		getIssueStore().addListener(this);
		// The themes are updated only when the collections were applied successfully and the
		// ThemesManager has been initialised.
		if(result && isHistoryEnabled() && ThemesManager.getInstance()!= null) {
			ThemesManager.getInstance().update(state, app);
		}
		return result;
	}

	public synchronized Date getLastChangedLocalRegionDate() {
		// When nothing is stored, the default is a time far before today, so
		// isLocalRegionChangedToday is false.
		return new Date(getPreferences().getLong("lastChangedLocalRegionDate",
				Integer.MIN_VALUE));
	}

	public void setChangeToHtmlFromReader(boolean val) {
		editPreferences().putBoolean("change_mode_to_html_from_reader_key", val).commit();
	}

	public String getAppTitle() {
		return AppSettings.current.appTitle;
	}

	public void updateLastChangedLocalRegionDate() {
		editPreferences().putLong("lastChangedLocalRegionDate",
				System.currentTimeMillis()).commit();
	}

	public List<DocumentGroup> getPrimaryGroups() {
		return primaryGroups;
	}

	public void setSelectedFontLevel(int level) {
		fontPreferences().edit().putInt("selectedFontLevel", level).commit();
	}

	public AudioPlayer getAudioPlayer() {
		return audioPlayer;
	}

	/**
	 * Stores the group ids as a comma-separated string, which getAdditionalPdfGroups reads back,
	 * and records the time of the change.
	 */
	public void setAdditionalPdfGroups(List<DocumentGroup> groups) {
		StringBuilder builder = new StringBuilder();
		for (int i = 0; i < groups.size(); i++) {
			builder.append(groups.get(i).getId());
			if (i < groups.size()) {
				builder.append(",");
			}
		}
		editPreferences().putString("selectedAdditionalPdfGroupsId",
				builder.toString()).commit();
		updateLastChangedLocalRegionDate();
	}

	/**
	 * Returns the documents of the PRP subgroup whose Date equals the given document's date
	 * exactly, each wrapped by the purchase store; without a PRP subgroup the list is empty.
	 */
	public List<Issue> getPdfEditions(Document doc) {
		List<Issue> result = new ArrayList<Issue>();
		DocumentGroup group = findPrpGroup(doc);
		if (group == null) {
			return result;
		}
		DocumentStore store = getInstance().getPurchaseStore();
		List<Document> docs = group.getDocuments();
		for (Document td : docs) {
			if (doc.getDate().equals(td.getDate())) {
				result.add(store.getInfo(td));
			}
		}
		return result;
	}

	public void setSelectedRegion(DocumentGroup group) {
		// The code is stored rather than the id; getSelectedRegionGroup matches it against the
		// group codes without regard to case.
		editPreferences().putString("selectedRegionCode", group.getCode())
				.commit();
	}

	/**
	 * A tablet document is first mapped to its counterpart group, since the PRP subgroup sits
	 * under that group. The result is null when there is no counterpart, no subgroups or no
	 * subgroup coded exactly PRP.
	 */
	public DocumentGroup findPrpGroup(Document doc) {
		boolean isTabletDoc = doc.isTablet();
		DocumentGroup group = doc.getGroup();
		if (isTabletDoc) {
			group = getCounterpartGroup(group);
		}
		if (group != null && group.getSubGroups() != null) {
			for (DocumentGroup g : group.getSubGroups()) {
				if (g.getCode().equals("PRP")) {
					return g;
				}
			}
		}
		return null;
	}

	public void setAppIdSendingEnabled(boolean enabled) {
		editPreferences().putBoolean("prefSendingAppIdEnabled", enabled).commit();

		// The subscription source is asked to update so the new setting reaches the server;
		// getCloudSource can return null here.
		new SourceUpdateTask(getCloudSource(), null).execute();
	}

	/**
	 * Returns the first registered source that is a SubscriptionCheckBase. Any error while listing
	 * the sources gives null.
	 */
	public SubscriptionCheckBase getCloudSource() {
		SubscriptionCheckBase result = null;
		try {
			List<SubscriptionSource> possible = SubscriptionSource.getAll();
			for (SubscriptionSource attempt : possible) {
				if (attempt instanceof SubscriptionCheckBase) {
					result = (SubscriptionCheckBase) attempt;
					break;
				}
			}
		} catch (Throwable t) {

		}
		return result;
	}

	private Document pendingDocument = null;
	private String pendingDocumentKey = null;

	/**
	 * Only one document can be pending at a time: while one waits, further calls are ignored. The
	 * document must be an Issue, and its download task key is what onDownloadEvent matches
	 * against.
	 */
	public void setPendingDocument(Document doc) {
		if (pendingDocument != null)
			return;

		pendingDocument = doc;
		pendingDocumentKey = getDownloadAdd((Issue) doc).getTask(true).getKey();
	}

	/**
	 * Collects the free documents of the same date from the additional PDF groups the reader
	 * chose, leaving out the document's own group.
	 */
	public List<Document> getAlternateDocuments(Document doc) {
		List<Document> result = new ArrayList<Document>();

		List<DocumentGroup> groups = getInstance()
				.getAdditionalPdfGroups();
		for (DocumentGroup g : groups) {
			if (doc.getGroupId() == g.getId())
				continue;

			if (g.getDocumentsByDate(doc.getDate()) == null) {
				// stop at the first group without documents for this date
				break;
			}
			for (Document _doc : g.getDocumentsByDate(doc.getDate())) {
				if (_doc.isFree()) {
					result.add(_doc);
				}
			}
		}
		return result;
	}

	/**
	 * The stored format is replaced only by a non-empty server value, so the last good format
	 * survives a config that lacks one.
	 */
	public void updateShareUrl() {
		String shareUrl = getInstance().getState().getConfig().getProperty("shareUrl");
		if (shareUrl != null && !shareUrl.isEmpty()) {
			editPreferences().putString("avShareUrlFormat", shareUrl).commit();
		}
	}

	public synchronized int getSelectedFontLevel() {
		return fontPreferences().getInt("selectedFontLevel", 0);
	}

	public boolean isSundayEnabled() {
		return false;
	}

	/**
	 * Rebuilds the groups from the stored id list. Entries that are not numbers, or ids the
	 * catalogue no longer knows, are dropped, so an empty preference gives an empty list.
	 */
	public synchronized List<DocumentGroup> getAdditionalPdfGroups() {
		List<DocumentGroup> result = new ArrayList<DocumentGroup>();
		for (String id : getPreferences().getString("selectedAdditionalPdfGroupsId", "").split(",")) {
			try {
				int groupId = Integer.valueOf(id);
				DocumentGroup group = getInstance().getState().getCatalog().getGroup(groupId);
				if (group != null) {
					result.add(group);
				}
			} catch (Throwable t) {
			}
		}
		return result;
	}

	public DocumentGroup getSundayGroupOrNull() {
		return sundayGroup;
	}

	@Override
	public void onDownloadEvent(DownloadEvent event) {
		if (LoadableModel.getLoaded(ItemListModel.class) != null)
			new ItemListModel().startLoading();

		if (pendingDocument == null || pendingDocumentKey == null)
			return;

		try {
			boolean go = true;
			// Tablet documents wait for a complete bundle, whatever download the event reports;
			// other documents wait for the event whose task key matches the stored one.
			if (pendingDocument.isTablet()) {
				DocumentBundle bundle = getInstance()
						.getDocumentBundlesManager().findBundle(pendingDocument);
				if (bundle == null || !bundle.isComplete())
					go = false;
				else {
					((P4PMainActivity) getActivity()).openIssuePdf((PdfDocument) pendingDocument, -1, false);
				}
			} else {
				if (!event.getTask().getKey().equals(pendingDocumentKey))
					go = false;
				else {
					if (pendingDocument.isHtml()) {
						((P4PMainActivity) getActivity()).openIssueHtml((PdfDocument) pendingDocument, -1, false);
					} else {
						((P4PMainActivity) getActivity()).openIssuePdf((PdfDocument) pendingDocument, -1, false);
					}
				}
			}
			// The pending document is cleared only once it has been handed to a reader, so later
			// events can retry it.
			if(go) {
				pendingDocument = null;
				pendingDocumentKey = null;
			}
		} catch (Throwable t){
			// If opening throws, the pending document is dropped only when this event belongs to
			// its own download.
			if (event.getTask().getKey().equals(pendingDocumentKey)){
				pendingDocument = null;
				pendingDocumentKey = null;
			}
		}
	}

	@Override
	public AppState clearSsoState(AppState carrier) {
		super.clearSsoState(carrier);
		// Cleared first, so groups that the new catalogue no longer has do not linger.
		primaryGroups.clear();
		secondaryGroups.clear();
		printGroup = htmlGroup = sundayGroup = null;
		List<DocumentGroup> groups = carrier.getCatalog().getGroups();
		for (int i = 0; i < groups.size(); i++) {
			String ssoCode = groups.get(i).getCode();
			// A missing code is treated as empty, so the group is sorted into a list by its latest
			// document like any other.
			if (ssoCode == null) {
				ssoCode = "";
			}
			DocumentGroup group = groups.get(i);
			boolean isHtml = ssoCode.equals("Post-H");
			boolean isPrint = ssoCode.equals("Post");
			boolean isPrisma = ssoCode.equals("Prisma");
			boolean isSunday = ssoCode.equals("SONN");
			if (isPrint) {
				printGroup = group;
			} else if (isHtml) {
				htmlGroup = group;
			} else if (isPrisma) {
				continue;
			} else {
				// With isSundayEnabled returning false, the Sunday group is only remembered, not
				// listed.
				if (isSunday) {
					sundayGroup = group;
					if (isSundayEnabled()) {
						boolean theseTablet = group.getLatestDocument().isTablet();
						if (theseTablet)
							secondaryGroups.add(group);
						else
							primaryGroups.add(group);
					}
					continue;
				}
				if (group.getLatestDocument() == null
						|| group.getType().getName().equalsIgnoreCase("MAGAZINE")) {
					continue;
				}
				boolean theseTablet = group.getLatestDocument().isTablet();
				if (theseTablet)
					secondaryGroups.add(group);
				else
					primaryGroups.add(group);
			}
		}
		// Sorting errors are ignored, and the lists then keep catalogue order.
		if (isSortingEnabled()) {
			try {
				Collections.sort(primaryGroups, DocumentGroup.SORT_ORDER);
				Collections.sort(secondaryGroups, DocumentGroup.SORT_ORDER);
			} catch (Throwable t) {
			}
		}
		// While the stored or default code is the print default, the resolved group's own code is
		// written back, so the choice is kept in the preferences.
		if (getSelectedRegionCode().equalsIgnoreCase("D\u00fcs")) {
			DocumentGroup sel = getSelectedRegionGroup();
			if (sel != null)
				setSelectedRegion(sel);
		}

		return carrier;
	}

	/** A state that names the app id (status 3) makes it this app's id; the state is loaded anew. */
	@Override
	public void setAppId(String newId) {
		UserContext.getCurrent().setAppId(newId);
		changeAppId(newId, UserContext.getCurrent().getSsoId());
		checkLogin(true);
	}

	/** The reader enters the app id in the settings. */
	@Override
	public void requestAppId(boolean fail) {
		if (getActivity() instanceof MainActivity)
			((MainActivity) getActivity()).showSettingsAppIdFragment();
	}

	public boolean isSortingEnabled() {
		return true;
	}

	@Override
	public boolean hasDocumentAccess(Document doc) {
		if (isPrpDocument(doc)) {
			return true;
		}
		if (isPrismaDocument(doc)) {
			return true;
		}
		if (doc.isFree()) {
			return true;
		}

		boolean result = false;
		if (isPrintOrHtmlDocument(doc)) {
			List<AccessManager.Entitlement> prods = getIssueStore().getEntitlements(doc.getDate());
			for (AccessManager.Entitlement attempt
					: prods) {
				DocumentGroup actual = getInstance().getState().getCatalog().getGroup(attempt.getGroupId());
				if (actual == null)
					continue;
				Document actualDocument = actual.getDocumentByDate(doc.getDate());
				if (actualDocument == null) {
					continue;
				}

				// A tablet request needs a tablet document in the entitled group, any other
				// request an HTML document; the first match ends the search.
				if (doc.isTablet()) {
					result = actualDocument.isTablet();
				} else {
					result = actualDocument.isHtml();
				}
				if (result)
					break;
			}
		}
		return result;
	}

	@Override
	public Locale getLocale() {
		return Locale.GERMAN;
	}

	public boolean isPdfOnlyEnabled() {
		return false;
	}

	public boolean isHtmlEnabled() {
		return true;
	}

	/**
	 * Never returns null: a document without tags gets an empty array.
	 */
	public String[] getDocumentTags(Document doc) {
		String[] result = documentTags.get(doc.getId());
		if (result == null) {
			result = new String[0];
		}
		return result;
	}

	public boolean isDarkTheme() {
		return false;
	}

	public boolean isSearchEnabled() {
		return true;
	}

	public boolean isShareEnabled() {
		return true;
	}

	public boolean isBookmarkEnabled() {
		return true;
	}

	public boolean isCompactLayout() {
		return false;
	}

	public boolean isLocalRegionChangedToday() {
		return DateUtil.isSameDay(getLastChangedLocalRegionDate(),
				new Date());
	}

	public boolean isCloudSyncEnabled() {
		return true;
	}
	@Override
	protected void initPush() {
		super.initPush();
		if(AppConfig.debug) {
			PushRegistration.registerDefault(getApplicationContext(), false);
		}else {
			PushRegistration.register(getApplicationContext(), AppSettings.current.pushKey, false);
		}
		if(dialogFactory == null)
			dialogFactory = new DialogFactory();
		if(audioPlayer ==null)
			audioPlayer = new AudioPlayer(this);
	}

	public void changeAppMode(boolean isHtml) {
		// The current region is resolved before the mode is written, because getSelectedRegionCode
		// falls back to a mode-dependent default and would otherwise read the new mode.
		DocumentGroup origSel = getSelectedRegionGroup();
		DocumentGroup newSel = resolveGroup(origSel, isHtml);
		setAppModeHtml(isHtml);
		setSelectedRegion(newSel);
		// Listeners receive the newly selected group as event payload.
		EventTracker.postEvent("ev_region_selected",
				newSel);
	}

	public boolean isHistoryEnabled() {
		return true;
	}

	public SubscriptionSource createDefaultSource() {
		return new TokenSubscriptionCheck();
	}

	public boolean isDocumentSyncEnabled() {
		return true;
	}

	public SubscriptionSource createSource(String productKey,
			String tokenKey) {
		return new TokenSubscriptionCheck(productKey, tokenKey);
	}

	public boolean isHtmlMode() {
		return getPreferences().getBoolean("appModeHtml", false);
	}
	@Override
	public void onCreate(){
		super.onCreate();
		// getInstance returns null until this line has run.
		instance = this;
	}

	/** The event logger keeps the reader's stored tracking choice from the start on. */
	@Override
	protected EventLogger createEventLogger() {
		EventLogger logger = super.createEventLogger();
		logger.setOptOut(!AnalyticsTracker.isTrackingEnabled());
		return logger;
	}

	/**
	 * Finds the secondary group coded like the document's group plus -H, or the first secondary
	 * group when none matches. It returns that group's first document of the same date, or its
	 * latest document.
	 */
	public Document getHtmlCounterpart(Document doc) {
		DocumentGroup result = secondaryGroups.get(0);
		String code = doc.getGroup().getCode()+"-H";
		for(DocumentGroup cand : secondaryGroups){
			if(cand.getCode().equals(code)){
				result = cand;
				break;
			}
		}
		List<Document> docs = result.getDocumentsByDate(doc.getDate());
		if (docs != null && docs.size() > 0) {
			return docs.get(0);
		}
		return result.getLatestDocument();
	}

	public boolean isPrismaDocument(Document doc) {
		DocumentGroup group = doc.getGroup();
		return isPrismaGroup(group);
	}

	public Document getPrintCounterpart(Document doc) {
		DocumentGroup result = primaryGroups.get(0);
		// The last two characters of the code are dropped to undo the -H suffix; codes shorter
		// than two characters throw.
		String code = doc.getGroup().getCode().substring(0, doc.getGroup().getCode().length() - 2);
		for (DocumentGroup cand : primaryGroups) {
			if (cand.getCode().equals(code)) {
				result = cand;
				break;
			}
		}
		List<Document> docs = result.getDocumentsByDate(doc.getDate());
		if (docs != null && docs.size() > 0) {
			return docs.get(0);
		}
		return result.getLatestDocument();
	}

	public boolean isPrismaGroup(DocumentGroup group) {
		boolean result = false;
		if (group != null && group.getCode() != null
				&& group.getCode().equalsIgnoreCase("Prisma")) {
			result = true;
		}
		return result;
	}

	/**
	 * A Sunday tablet document maps to the Sunday group when one exists; otherwise the counterpart
	 * group is used. The result is that group's first document of the same date, or null.
	 */
	public Document getGroupDocument(Document doc) {
		Document result = null;
		
		DocumentGroup group = null;
		if(isSundayDocument(doc) && doc.isTablet())
			group = getSundayGroupOrNull();
		if(group == null)
			group = getCounterpartGroup(doc.getGroup());
		if (group == null) {
			return result;
		}
		List<Document> docs = group.getDocumentsByDate(doc.getDate());
		if (docs != null && docs.size() > 0) {
			result = docs.get(0);
		}
		return result;
	}

	public boolean isBoardingDone() {
		return getPreferences().getBoolean("boardingDone", false);
	}

	/**
	 * Update mode 3 is set back to 1 before checkLogin runs, so the login check is not requested
	 * again by the next version check.
	 */
	public void onAppVersionChecked(boolean isAppVersionValid) {
		getActivity().refresh();
		if(getState().getUpdateMode() == 3){ getState().setUpdateMode(1);checkLogin(true);}
	}

	/**
	 * Maps a group to its pair by code. Example: portrait ABC is matched with ABC-H in
	 * secondaryGroups, and ABC-H loses two characters to become ABC in primaryGroups. The code
	 * must not be null, and a non-portrait code needs at least two characters.
	 */
	public DocumentGroup getCounterpartGroup(DocumentGroup group) {

		String code = group.getCode();
		DocumentGroup result = null;
		boolean portraitGroup = isPortraitGroup(group);
		if (portraitGroup) {
			String counterpartCode = code + "-H";
			for (DocumentGroup cand : secondaryGroups) {
				if (cand.getCode().equals(counterpartCode)) {
					result = cand;
					break;
				}
			}
		} else {
			String counterpartCode = code.substring(0,
					code.length() - 2);
			for (DocumentGroup cand : primaryGroups) {
				if (cand.getCode().equals(counterpartCode)) {
					result = cand;
					break;
				}
			}
		}
		return result;
	}

	public boolean isPrintOrHtmlDocument(Document doc) {
		return isPostGroup(doc.getGroup()) || isHtmlGroup(doc.getGroup());
	}

	@Override
	public void onRefreshRequested(String sub) {
		try {
			new StateRefreshTask(getState()).execute(new Void[]{null});
		} catch (Exception ex) {

		}
	}

	/**
	 * The counterpart when there is one, otherwise the first group of the given group's own list,
	 * which must not be empty.
	 */
	public DocumentGroup getCounterpartOrDefault(DocumentGroup group) {
		DocumentGroup result;
		DocumentGroup counterpart = getCounterpartGroup(group);
		if (counterpart != null) {
			result = counterpart;
		} else {
			List<DocumentGroup> groups;
			if (isPortraitGroup(group))
				groups = secondaryGroups;
			else
				groups = primaryGroups;
			result = groups.get(0);
		}
		return result;
	}

	public boolean isHtmlGroup(DocumentGroup group) {
		// Exact, case-sensitive match; a null code never matches.
		String t = group.getCode() != null ? group.getCode() : "";
		return t.equals("Post-H");
	}

	public boolean isPostGroup(DocumentGroup group) {
		String t = group.getCode() != null ? group.getCode() : "";
		return t.equals("Post");
	}

	/**
	 * Only the latest document decides, so a group counts as a tablet group as long as its newest
	 * issue is a tablet document.
	 */
	public boolean hasTabletDocument(DocumentGroup group) {
		boolean result = false;
		if (group != null && group.getLatestDocument() != null) {
			result = group.getLatestDocument().isTablet();
		}
		return result;
	}

	/**
	 * The format receives the document id as first argument and the page as second. The server's
	 * format stored by updateShareUrl wins over the format from AppSettings.
	 */
	public String formatPageRange(int docId, int page) {
		String shareUrl = getAvShareUrlFormat();
		if (shareUrl == null || shareUrl.isEmpty()) {
			shareUrl = AppSettings.current.shareUrlFormat;
		}
		return String.format(shareUrl, docId, page);
	}

	/**
	 * A null group, or one without a latest document, counts as portrait.
	 */
	public boolean isPortraitGroup(DocumentGroup group) {
		return !hasTabletDocument(group);
	}

	@Override
	protected void onStoreLoaded(AccessStore store) {
		super.onStoreLoaded(store);
		store.addListener(this);
		createDefaultSource();
	}

	public String formatPageRangeText(int docId, String pageTag) {
		// pageTag must be a decimal integer; anything else throws NumberFormatException.
		return formatPageRange(docId, Integer.valueOf(pageTag));
	}

	public boolean isLandscape() {
		return getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE;
	}

	@Override
	public boolean onOpenDocument(Document doc) {
		if (doc.isTablet()) {
			try {
				if (StorageMonitor.getInstance().isLowOnMemory(doc)) {
					((P4PMainActivity) getActivity()).showMessageDialog(
							null,
							getString(R.string.lowMemoryWarning),
							getString(R.string.ok),
							null);
					return false;
				}
			} catch (Throwable t) {
			}
			DocumentBundle bundle = getInstance()
					.getDocumentBundlesManager().findBundle(doc);
			// Marked pending before the bundle is opened, so a download event that arrives quickly
			// already finds it.
			setPendingDocument(doc);
			return getInstance().getDocumentBundlesManager().open(bundle);
		} else {
			setPendingDocument(doc);
			return super.onOpenDocument(doc);
		}
	}

	public String getPageLabel(int docId, String pageTag, boolean searchRootDoc) {
		if (searchRootDoc) {
			// The document must exist in the catalogue; a tablet document is labelled with the
			// page of its root document when one is found.
			Document doc = getInstance().getState().getCatalog().getDocument(docId);
			if (doc.isTablet()) {
				Document rootDoc = getGroupDocument(doc);
				if (rootDoc != null) {
					docId = rootDoc.getId();
				}
			}
		}
		return formatPageRangeText(docId, pageTag);
	}

	/**
	 * Matched by group id against both lists, so only listed groups count; Prisma, magazine and
	 * unlisted groups do not.
	 */
	public boolean belongsToAppGroup(Document doc) {
		for (DocumentGroup group : primaryGroups) {
			if (doc.getGroupId() == group.getId()) {
				return true;
			}
		}
		for (DocumentGroup group : secondaryGroups) {
			if (doc.getGroupId() == group.getId()) {
				return true;
			}
		}
		return false;
	}

	/**
	 * A new list, primary groups first, so callers may change it without touching the stored
	 * lists.
	 */
	public List<DocumentGroup> getAllGroups() {
		List<DocumentGroup> result = new ArrayList<DocumentGroup>();
		result.addAll(primaryGroups);
		result.addAll(secondaryGroups);
		return result;
	}

	public boolean containsGroup(DocumentGroup group) {
		for (DocumentGroup g : primaryGroups) {
			if(group.getId() == g.getId()){
				return true;
			}
		}
		for (DocumentGroup g : secondaryGroups) {
			if(group.getId() == g.getId()){
				return true;
			}
		}
		return false;
	}

	public boolean isSingleRegionMode() {
		return false;
	}

	public synchronized String getSelectedRegionCode() {
		// The default depends on the current mode: the print region code, or the same code with -H
		// in HTML mode.
		return getPreferences().getString("selectedRegionCode",
				isHtmlMode() ? "D\u00fcs-H" : "D\u00fcs");
	}

	public boolean isRegionSwitchEnabled() {
		return false;
	}

	@Override
	protected AppConfig createConfig() {
		AppSettings.load();
		AppConfig result;

		AppSettings data = AppSettings.current;
		result = new AppConfig(
				getAppId(), data.serverUrl,
				data.cdnUrl, data.shopUrl, data.apiKey,
				data.clientId, data.clientSecret,
				data.trackingId,
				data.publisherId,
				"",
				"", data.catalogUrl,
				data.feedUrl, data.imprintUrl, data.privacyUrl,
				data.helpUrl, data.faqUrl,
				getAppTitle());
		result.setAppId(getAppId());
		// Debug builds get no analytics key.
		result.analyticsKey = AppConfig.debug ? null : AppSettings.current.analyticsKey;

		AppConfig.fullscreenMessages = true;
		AppConfig.helloDialogLayout = R.layout.hello_message_dialog_fullscreen;
		AppConfig.inAppDialogLayout = R.layout.in_app_message_dialog_fullscreen;
		AppConfig.maxMessages = 10;

		AppConfig.adminMode = true;

		AppConfig.splashEnabled = isSplashEnabled();

		setActivityClass(MainActivity.class);

		ThumbnailLoader.maxSize = 2048;
		ThumbnailLoader.memorySize = 32768;

		Document.setHandler(new DefaultDocumentHandler());

		// Registers the PDF reader and its article screen; the HTML reader is registered further
		// below.
		PdfModule.ReaderRegistrar pdfConfig = new PdfModule.ReaderRegistrar(this,  PdfActivity.class);
		pdfConfig.setArticleActivity(PdfArticleActivity.class);
		pdfConfig.register();

		AppConfig.cloudAvailable = true;
		AppConfig.cloudEnabled = true;

		CloudManager.setProvider(new DefaultCloudProvider());
		// cloudEnabled is set just above, so CloudSync is always initialized here.
		if (AppConfig.cloudEnabled) {
			CloudSync.init(getApplicationContext());
		}

		// Zip files are kept in the app's external files directory.
		ZipStore.setDirectory(new File(getExternalFilesDir(null), ".zips"));
		new ReaderLauncher.ReaderRegistrar(BaseApp.this, HtmlActivity.class)
				.register();

		App.configLevel = 14;
		WorkQueue.threadCount = 2;

		return result;
	}

	/**
	 * Returns the group whose code matches the stored code, ignoring case. Without a match it
	 * falls back to the last print default group seen, else the first group of the lists. Both
	 * lists together must hold at least one group, or get(0) throws.
	 */
	public synchronized DocumentGroup getSelectedRegionGroup() {
		DocumentGroup result = null;
		String code = getSelectedRegionCode();
		List<DocumentGroup> all = getAllGroups();
		result = all.get(0);
		for (int i = 0; i < all.size(); i++) {
			DocumentGroup g = all.get(i);
			if (g.getCode() != null && g.getCode().equalsIgnoreCase(code)) {
				result = g;
				break;
			} else if ("D\u00fcs".equalsIgnoreCase(g.getCode())) {
				result = g;
			}
		}
		return result;
	}

	public boolean isSplashEnabled() {
		return true;
	}

	/** A PDF-first app: the HTML edition is a mode of it, not the app itself. */
	public boolean isHtmlApp() {
		return false;
	}

	public boolean isAudioEnabled() {
		return true;
	}

	public boolean isNewsEnabled() {
		return true;
	}

	public boolean isWebButtonEnabled() {
		return true;
	}

	public boolean isGalleryEnabled() {
		return true;
	}

	public boolean isVideoGalleryEnabled() {
		return true;
	}

	/** The XML features (articles, themes) come with the reading history. */
	public boolean isXmlFeaturesEnabled() {
		return isHistoryEnabled();
	}

	/** The PRP edition is read with the main issue's cover. */
	public boolean usesMainIssueCover(Document doc) {
		return isPrpDocument(doc);
	}

	/** Prisma has no cover of its own; the latest issue's is shown. */
	public boolean usesLatestIssueCover(Document doc) {
		return isPrismaDocument(doc);
	}

	private volatile boolean loginPending = false;
	private volatile boolean logoutPending = false;

	/** Set when the sign-in screen reports a login; the main screen acts on it when ready. */
	public boolean isLoginPending() {
		return loginPending;
	}

	public void setLoginPending(boolean pending) {
		loginPending = pending;
	}

	public boolean isLogoutPending() {
		return logoutPending;
	}

	public void setLogoutPending(boolean pending) {
		logoutPending = pending;
	}

	/** After a login or logout the reader's rights changed: the screens check access again. */
	public void onLoginStateChanged(boolean loggedIn) {
		notifyDocAccessUpdated();
	}

	/** The main screen has the app's state: the server's share link format is taken over. */
	public void onMainActivityReady() {
		updateShareUrl();
	}

	public void setPrivacyInfoAccepted(boolean accepted) {
		editPreferences().putBoolean("privacyInfoAccepted", accepted).commit();
	}

	@Override
	protected void attachBaseContext(Context base) {
		super.attachBaseContext(base);
		// MultiDex must be installed here, before any class from a secondary dex file is loaded.
		MultiDex.install(this);
	}
}
