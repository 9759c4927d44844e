/*
 * The Application subclass that owns app-wide state: the current AppState, the per-user access and
 * archive stores, the SSO session and the visible P4PActivity. Billing callbacks (added, aboAdded)
 * lead through purchaseSingle, purchaseOrRenew and processPurchase into AccessStore entries. Those
 * entries are checked against the server by processAccessUpdate, either inline or through
 * startSync and finishSync on a worker thread. applyState and applyCollections rebuild every
 * access grant from the server's collection list. checkLogin starts LoginTask, and refreshAppState
 * turns the resulting status into a screen. onCreate must set up config and stats first;
 * loadStores must run before any store getter is used, and initApp runs once.
 */
package com.obnomex.p4p;

import android.app.Activity;
import android.app.ActivityManager;
import android.app.AlertDialog;
import android.app.Application;
import android.app.backup.BackupManager;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;
import android.webkit.WebView;

import com.bumptech.glide.request.target.ViewTarget;
import com.obnomex.events.EventTracker;
import com.obnomex.p4p.cloud.CloudSync;
import com.obnomex.p4p.history.ReadingHistory;
import com.obnomex.p4p.inappmsg.CouponMessageTask;
import com.obnomex.p4p.inappmsg.InappMessage;
import com.obnomex.p4p.inappmsg.InappMessageHandler;
import com.obnomex.p4p.model.AboPeriod;
import com.obnomex.p4p.model.AccessChecker;
import com.obnomex.p4p.model.AccessRights;
import com.obnomex.p4p.model.AccessStore;
import com.obnomex.p4p.model.AccessSync;
import com.obnomex.p4p.model.ArchiveStore;
import com.obnomex.p4p.model.Bundle;
import com.obnomex.p4p.model.CrossBundle;
import com.obnomex.p4p.model.Document;
import com.obnomex.p4p.model.DocumentState;
import com.obnomex.p4p.model.EditionResolver;
import com.obnomex.p4p.model.Issue;
import com.obnomex.p4p.model.IssueSet;
import com.obnomex.p4p.model.Offer;
import com.obnomex.p4p.model.Purchase;
import com.obnomex.p4p.model.SetCatalog;
import com.obnomex.p4p.model.Settings;
import com.obnomex.p4p.sso.SsoSession;
import com.obnomex.p4p.tracking.EventLogger;
import com.obnomex.pdf.PdfPPDService;
import com.obnomex.pushlib.PushManager;
import com.obnomex.util.DateUtil;
import com.obnomex.util.DebugLog;
import com.obnomex.util.DeviceIdentifier;
import com.obnomex.util.NetworkMonitor;
import com.obnomex.util.ProcessUtils;
import com.obnomex.util.Storage;
import com.obnomex.util.cache.FileCache;
import com.obnomex.util.download.core.DownloadController;
import com.obnomex.util.download.state.DownloadState;
import com.obnomex.util.download.core.DownloadListener;
import com.obnomex.util.download.core.DownloadManager;
import com.obnomex.util.gui.UiRunnable;
import com.obnomex.util.thumbs.ImageLoader;

import kiosk.core.CoreKit;
import kiosk.core.billing.BillingManager;
import kiosk.core.billing.Product;
import kiosk.core.billing.google.GooglePlayBilling;
import de.sz.obnomex.R;
import kiosk.core.stats.StatsClient;
import kiosk.core.stats.StatsConfig;
import kiosk.core.stats.StatsHost;

import java.io.File;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.Vector;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;

import org.json.JSONArray;

public abstract class App extends Application implements Engine.Callbacks,
		DownloadListener, BillingManager.Listener, StatsHost {

	/**
	 * Single-thread scheduled executor: submitted tasks run one at a time in order, on one worker
	 * thread shared by all callers of getExecutor.
	 */
	private static ScheduledExecutorService scheduledExecutor = Executors
			.newSingleThreadScheduledExecutor();

	/**
	 * A second, independent single-thread executor. Work posted here never waits behind tasks
	 * queued on scheduledExecutor, and the reverse also holds.
	 */
	private static ScheduledExecutorService backgroundExecutor = Executors
			.newSingleThreadScheduledExecutor();

	/**
	 * Assigned in onCreate and null before it. Static helpers such as getPreferences and
	 * getAllPurchases dereference it, so they must not run earlier.
	 */
	private static App instance = null;
	/**
	 * Fallback for getAutoDeleteDays when the "autoDeleteOldIssuesDays" preference has never been
	 * written.
	 */
	protected static int defaultAutoDeleteDays = 7;
	public static int graceDays = 3;
	public static int maxDays = 90;
	/**
	 * Fallback for isAutoDeleteEnabled when the "autoDeleteOldIssuesEnabled" preference has never
	 * been written.
	 */
	protected static boolean defaultAutoDeleteEnabled = false;
	public static int configLevel = 0;

	/**
	 * checkLogin resets this to null. While it is null, refreshAppState reports init to the
	 * activity instead of to this listener.
	 */
	private OnInitListener initListener;
	/**
	 * Replaced by setState and dropped by checkLogin when the user's login key no longer matches.
	 * Most status routing in refreshAppState reads it.
	 */
	private AppState appState;
	private AccessStore issueStore;
	private ArchiveStore archStore;
	private P4PActivity activity;
	/**
	 * Read and replaced in one synchronized step by swapSplashFlag, so concurrent callers each see
	 * a consistent previous value.
	 */
	private boolean splashFlag = true;
	private Storage storage;
	private SsoSession ssoState;
	/**
	 * Guards against parallel logins. checkLogin starts a LoginTask only while this is null.
	 * loginFinished, or an incomplete state in refreshAppState, frees it again.
	 */
	private UiTask<Boolean, Void, AppState> loginTask = null;
	private boolean initialized = false;
	/**
	 * Non-null while finishSync runs on a thread started by startSync, which refuses a second sync
	 * until finishSync resets it to null.
	 */
	private Thread syncThread = null;
	private UiTask<Void, Void, Boolean> checkTask = null;
	private Class<?> activityClass = null;
	private ReconnectDialog reconnectDialog = null;
	/**
	 * Lazily filled cache of the whitelist parsed by containsInList. refreshAppState clears it so
	 * that a new state's whitelist is read again.
	 */
	private HashSet<String> appIds = null;
	private EventLogger eventLogger = null;
	private ReaderHelper helper = null;
	/**
	 * Created on first use by getAboStore through the overridable createStore.
	 */
	private AboStore store = null;
	/**
	 * Set to true by markFirstStart only when this device id was not yet recorded in the backup
	 * preferences.
	 */
	protected boolean firstStart = false;

	public static App getInstance() {
		return instance;
	}

	/**
	 * Copies the cross bundles from the current state. The result is empty when the state has no
	 * cross-bundle info, and null when anything throws, for instance before a state exists.
	 * isBundleOwned treats null as owning nothing.
	 */
	public static Vector<CrossBundle> getAllPurchases() {
		Vector<CrossBundle> result = new Vector<CrossBundle>();
		try {
			if (getInstance().getState().getCrossBundleInfo() != null)
				result.addAll(getInstance().getState().getCrossBundleInfo().getBundles());
			return result;
		} catch (Throwable e) {
			return null;
		}
	}

	public static ScheduledExecutorService getBackgroundExecutor() {
		return backgroundExecutor;
	}

	public static ScheduledExecutorService getExecutor() {
		return scheduledExecutor;
	}

	/**
	 * Every app-level setting lives in one private preferences file named "appPreferences". It
	 * needs instance, so it is only usable after onCreate.
	 */
	public static SharedPreferences getPreferences() {
		return getInstance().getSharedPreferences("appPreferences", MODE_PRIVATE);
	}

	public static SharedPreferences.Editor editPreferences() {
		return getPreferences().edit();
	}

	/**
	 * Unpacks the billing purchase into the flat arguments of applyPurchase and returns its
	 * result.
	 */
	public boolean registerPurchase(final Offer purchaseType,
									final Purchase purchase) {
		return applyPurchase(purchaseType, purchase.getOrderId(), purchase.getReceipt(),
				purchase.getSignature(), purchase.getPriceValue(), purchase.getPriceCurrency());
	}

	protected void onIdentityChanged(String appId, String ssoId) {
	}

	/**
	 * Redeems an offer on the server and turns the returned collections into grants. Type 1
	 * collections grant one issue. Other types grant bundle access in every set that sells the
	 * product. The method returns true once a valid response has been processed, even with no
	 * collections. A failed server call stores a pending offer for a later retry. A successful but
	 * invalid response, or a missing catalog, returns false and stores nothing.
	 */
	public boolean applyPurchase(Offer offer, String orderId, String receipt,
			String signature, double price, String currency) {
		ServerApi.Result redeemResult = ServerApi.redeemOffer(offer, orderId,
				appState.getSettings().getApiUrl(), receipt, signature,
				Double.toString(price), currency);
		SetCatalog catalog;
		// Reads the catalog defensively because the state may not exist yet. The server call above
		// has already been made at this point.
		if (getState() == null)
			catalog = null;
		else
			catalog = getState().getCatalog();
		AccessStore accessStore = getIssueStore();
		if (catalog != null && redeemResult.success) {
			ServerApi.AccessResponse response = (ServerApi.AccessResponse) redeemResult.data;
			if (response.valid && response.collections != null) {
				for (int i = 0; i < response.collections.size(); i++) {
					ServerApi.Collection collection = response.collections.get(i);
					IssueSet set = catalog.getSet(collection.setId);
					// A single Calendar is reused for every event. setTime resets it each time, so
					// days from one event never carry over to the next.
					Calendar calendar = Calendar.getInstance();
					for (ServerApi.Event event : collection.events) {
						calendar.setTime(event.date);
						// End of the grant is the event date plus event.days. For example, an
						// event on the 1st with 30 days gives an end on the 31st of a 31-day
						// month.
						calendar.add(Calendar.DAY_OF_YEAR, event.days);
						EventLogger.PurchaseInfo purch = new EventLogger.PurchaseInfo(orderId)
								.setPrice(Double.toString(price)).setCurrency(currency)
								.setSignature(signature).setReceipt(receipt);
						getEventLogger().logPurchase(collection.productId,
								EventLogger.PurchaseType.BUNDLE, collection.issueId,
								collection.setId, event.date, calendar.getTime(), purch);
						// Only type 1 is handled per issue. Any other type is spread across every
						// catalog set that lists the product id.
						if (collection.type != 1) {
							for (IssueSet other : catalog.getSets()) {
								if (other.hasBundle(collection.productId)) {
									accessStore.addBundleAccess(other, collection.productId,
											collection.type, event.date, calendar.getTime(),
											orderId, receipt, signature);
								}
							}
						} else {
							// The issue is looked up in the live set first, then in the archive
							// store, which still holds issues already dropped from the catalog.
							Issue issue = set.getIssue(collection.issueId);
							if (issue == null)
								issue = archStore.getIssue(collection.issueId);
							Bundle singleBundle;
							Issue target;
							// fall back to the issue published on the event date if it is sold by this product
							if (issue != null || (target = set.getIssueAt(event.date)) == null
									|| (singleBundle = target.getSingleBundle()) == null
									|| !singleBundle.getProductId().equalsIgnoreCase(collection.productId)) {
								target = issue;
							}
							if (target != null) {
								getIssueStore().addBundleIssueAccess(target, collection.productId,
										orderId, receipt, signature);
							} else if (AppConfig.trackUnknownIssues) {
								accessStore.addUnknownIssueAccess(set, collection.issueId,
										event.date, collection.productId, orderId, receipt, signature);
							}
						}
					}
				}
				return true;
			}
		}
		// Only transport or server failure (success false) queues the offer. A valid-but-false or
		// invalid reply is not retried.
		if (!redeemResult.success) {
			getIssueStore().addPendingOffer(offer, orderId, receipt, signature,
					Double.toString(price), currency);
		}
		return false;
	}

	protected void onDataStoreLoaded(ArchiveStore store) {
	}

	/**
	 * Grants a probe subscription without payment data. The order id joins the publication name
	 * and the issue date in AppConfig.dateFormat, so repeating it for the same issue yields the
	 * same id. The new entry is left for startSync(true) to validate in the background before the
	 * optional download begins.
	 */
	public void activateProbeAbo(Issue issue, ServerApi.ProbeAbo probeAbo, boolean download) {
		Bundle bundle = issue.getPublication().getIssueSet().getBundle(probeAbo.productId);
		String orderId = "android.probeAbo." + issue.getPublication().getName() + "."
				+ AppConfig.dateFormat.format(issue.getDate());
		AccessStore.Period period = AccessStore.getAboPeriod(bundle, probeAbo.userId, issue);
		getInstance().getIssueStore().addAboPurchase(issue.getPublication().getIssueSet(), bundle,
				period.start, period.end, orderId, null, null, null, null);
		getInstance().startSync(true);
		if (download)
			downloadIssue(issue);
	}

	protected void onUpdateResult(ServerApi.Result<ServerApi.AccessResponse> ticket) {
	}

	/**
	 * A normal (non-trial) purchase; see processPurchase.
	 */
	public boolean buyProduct(final Purchase purchase, final String ordernum,
			final boolean download) {
		return processPurchase(purchase, ordernum, download, false);
	}

	public void onStatusMessage(String message) {
	}

	/**
	 * Records a purchase in the access store and, when validation is on, confirms it with the
	 * server. result starts true when validation is off and false when it is on. Trial purchases
	 * are granted locally without validation. The purchase is confirmed to billing and marked
	 * delivered only when result ends true. A download starts only when download is also true.
	 */
	public boolean processPurchase(final Purchase purchase,
			String ordernum, final boolean download, boolean trial) {

		if (purchase == null)
			return false;
		boolean result = !AppConfig.validatePurchases();

		// The bundle type picks the path: single issues, the six subscription durations, or
		// nothing (default) for other types.
		switch (purchase.getBundle().getType()) {

		case SINGLE_PURCHASE: {
			AccessStore dataStore = getIssueStore();
			Issue targetIssue = purchase.getIssue();
			Bundle targetBundle = purchase.getBundle();
			// Trial access uses the billing order id if present, else orderIdPrefix plus ordernum.
			// No server call is made, so result keeps its initial value.
			if (trial)
				dataStore.addIssueAccess(targetIssue, targetBundle,
						purchase.getOrderId() != null ? purchase.getOrderId()
								: AppConfig.current.orderIdPrefix + ordernum,
						purchase.getReceipt(), purchase.getSignature());
			else {
				AccessStore.Entry updateResult = dataStore.addIssuePurchase(
						targetIssue, targetBundle, ordernum,
						purchase.getReceipt(), purchase.getSignature(),
						purchase.getPrice(), purchase.getCurrency());

				if (AppConfig.validatePurchases()) {
					// An entry the store already marks validated counts as success without
					// contacting the server. Otherwise processAccessUpdate performs the server
					// check inline.
					if (updateResult.isValidated())
						result = true;
					else {
						result = processAccessUpdate(updateResult);
						if (result) {
							getIssueStore().markDelivered(purchase);
							getIssueStore().save();
						}
					}
				}
			}
			// When single purchases are shared and the bundle is an owned cross bundle, the same
			// purchase is also recorded for the issue with the same date in every other set that
			// sells the product.
			if (AppConfig.shareSinglePurchases && isBundleOwned(purchase.getBundle())
					&& purchase.getIssue() != null) {
				AppState state = appState;
				if (state != null && state.getCatalog() != null) {
					for (IssueSet set : appState.getCatalog().getSets()) {
						if (set.hasBundle(purchase.getBundle().getProductId())
								&& purchase.getIssue().getSetId() != set.getId()) {
							Issue e = set.getIssueAt(purchase.getIssue().getDate());
							if (e != null) {
								if (trial) {
									getIssueStore().addIssueAccess(e, purchase.getBundle(),
											purchase.getOrderId() != null ? purchase.getOrderId()
													: AppConfig.current.orderIdPrefix + ordernum,
											purchase.getReceipt(), purchase.getSignature());
									// Trial copies skip validation and continue with the next set.
									continue;
								}
								AccessStore.Entry updateResultA = getIssueStore().addIssuePurchase(
										e, purchase.getBundle(), ordernum,
										purchase.getReceipt(), purchase.getSignature(),
										purchase.getPrice(), purchase.getCurrency());

								if (AppConfig.validatePurchases()) {
									if (updateResultA.isValidated()) {
										result = true;
										continue;
									}
									// result is reassigned for each set that needs validation, so
									// after the loop it reflects the last set processed on this
									// path.
									result = processAccessUpdate(updateResultA);
									if (result) {
										getIssueStore().markDelivered(purchase);
										getIssueStore().save();
									}
								}
							}
						}
					}
				}
			}
			break;
		}
		case ABO_180:
		case ABO_30:
		case ABO_365:
		case ABO_60:
		case ABO_90:
		case ABO_XDAYS: {
			// The subscription period comes from getAboPeriod, based on the bundle, the current
			// user id and the purchased issue, so every duration case shares one code path.
			AccessStore.Period entry = AccessStore.getAboPeriod(
					purchase.getBundle(),
					UserContext.getCurrent().getUserId(),
					purchase.getIssue());
			AccessStore dataStore = getIssueStore();
			IssueSet set = purchase.getIssueSet();
			Bundle bundle = purchase.getBundle();
			Date start = entry.start;
			Date end = entry.end;

			if (trial) {
				dataStore.addAboAccess(set, bundle, start, end,
						purchase.getOrderId() != null ? purchase.getOrderId()
								: AppConfig.current.orderIdPrefix + ordernum,
						purchase.getReceipt(), purchase.getSignature());
				// break leaves the switch only; startSync, the optional download and the billing
				// confirmation below still run for trial subscriptions.
				break;
			}
			AccessStore.AboEntry updateResult = dataStore.addAboPurchase(
					set, bundle, start, end, ordernum,
					purchase.getReceipt(), purchase.getSignature(),
					purchase.getPrice(), purchase.getCurrency());
			if (AppConfig.validatePurchases()) {
				result = processAccessUpdate(updateResult);
				if (result) {
					getIssueStore().markDelivered(purchase);
					getIssueStore().save();
				}
			}
			break;
		}
		default:
			break;
		}
		// Runs on every path. It starts a background validation only if unvalidated entries exist
		// and no sync is already running.
		getInstance().startSync(true);

		if (download && result) {
			downloadIssue(purchase.getIssue());
		}

		if (result) {
			List<Purchase> purchases = new ArrayList<Purchase>();
			purchases.add(purchase);
			// Confirms with billing only after access is granted, so an unconfirmed purchase stays
			// in billing and can come back through the added callback.
			BillingManager.getInstance().confirmPurchases(purchases);
			getIssueStore().markDelivered(purchase);
		}
		return result;
	}

	protected void onSsoIdChanged(String newId) {
	}

	/**
	 * Resumes a running cloud sync before the onAppStart hook, so the hook sees sync active again.
	 */
	protected void onAppResume() {
		if (AppConfig.cloudEnabled && CloudSync.isRunning())
			CloudSync.getInstance().resume();

		onAppStart();
	}

	public AboStore getAboStore() {
		if (this.store == null)
			this.store = createStore();
		return this.store;
	}

	/**
	 * Invalidates the current state. getInstance().getState() must be non-null here, then the
	 * onAppStop hook runs.
	 */
	protected void onStateInvalidated() {
		getInstance().getState().invalidate();
		Log.i("AppLifeCycle", "state invalidated");
		onAppStop();
	}

	public ReaderHelper getHelper() {
		if (this.helper == null)
			this.helper = createReaderHelper();
		return this.helper;
	}

	/**
	 * Turns the current AppState status into UI. 3 goes to setAppId; 100 shows the error page; -1
	 * shows offline; -1000 shows a network error; -1001 shows a certificate error. All of these
	 * return early without posting evAppInitDone. Status 2 shows no documents, status 1 marks the
	 * app initialized, and both continue to the init notifications. The offline and error screens
	 * need an activity; without one the code falls through to the notifications.
	 */
	public synchronized void refreshAppState() {
		// Dismisses any reconnect dialog and forgets it before the new status is shown.
		stopTasks();
		appIds = null;
		// Applies the billing key from the settings before any purchase flow can run for this
		// state.
		handleState(appState);
		if (appState != null && !appState.isComplete())
			loginTask = null;
		if (this.appState == null) {
			// With no state at all, a placeholder with status -1000 is created. Because this skips
			// the else branch, no network screen is shown and listeners get the placeholder.
			appState = new AppState(-1000);
		} else {
			if (appState.getStatus() == 3) {
				try {
					// The base setAppId throws IllegalStateException caused by
					// NoSuchMethodException. That case is rethrown, so a subclass without its own
					// setAppId fails loudly; any other failure is swallowed. The return skips the
					// init notifications.
					setAppId(this.appState.appInfo.appId);
				} catch (IllegalStateException e) {
					if (e.getCause() instanceof NoSuchMethodException)
						throw e;
				} catch (Throwable t) {
				}
				return;
			}
			if (appState.getStatus() == 100 && this.getActivity() != null) {
				Settings set = appState.getSettings();
				String errorPage = set.getErrorPage();
				// Trial mode takes precedence over offline mode when choosing which error page to
				// show.
				if (isTrialMode())
					errorPage = set.getTrialErrorPage();
				else if (isOfflineMode())
					errorPage = set.getOfflineErrorPage();
				this.getActivity().showErrorPage(null, set.getErrorMessage(), errorPage);
				return;
			}
			if (appState.getStatus() == -1 && this.getActivity() != null) {
				this.getActivity().showOffline();
				return;
			}
			if (appState.getStatus() == -1000 && this.getActivity() != null) {
				this.getActivity().showNetworkError();
				return;
			}
			if (appState.getStatus() == -1001 && this.getActivity() != null) {
				this.getActivity().showCertificateError();
				return;
			}
			if (appState.getStatus() == 2 && this.getActivity() != null) {
				this.getActivity().showNoDocuments();
				// Cloud sync is started only once per process; CloudSync.isRunning prevents a
				// second start.
				if (AppConfig.cloudEnabled && !CloudSync.isRunning())
					CloudSync.start();
			} else if (appState.getStatus() == 1) {
				P4PActivity.appInitialized = true;

				if (AppConfig.cloudEnabled && !CloudSync.isRunning())
					CloudSync.start();
			}
		}

		EventTracker.postEvent("evAppInitDone", this.appState);

		// Exactly one receiver is told about init: the listener if set, otherwise the activity if
		// there is one.
		if (this.initListener == null) {
			if (getActivity() != null)
				getActivity().onAppInit(appState);
		} else
			initListener.onAppInit(appState);

		// Needs in-app messages enabled, a running activity and a state that reports messages.
		// Every COUPON message is processed first, then the message layout is refreshed.
		if (AppConfig.inappMessagesMode != 0 && this.getActivity() != null
				&& getActivity().isRunning() && this.appState != null
				&& appState.hasInappMessages()) {
			List<InappMessage> list = InappMessageHandler.getInstance().getMessages();

			for (int i = 0; i < list.size(); i++) {
				InappMessage msg = list.get(i);
				if (msg.getType().equals("COUPON"))
					showCouponMessage(msg);
			}

			this.getActivity().runOnUiThread(new Runnable() {

				@Override
				public void run() {
					// The activity is read again inside the runnable because setActivity may
					// replace it before the UI thread gets to this code.
					if (getActivity() != null)
						getActivity().layoutShowNewInappMessages(null);
				}
			});
		}

		if (AppConfig.helloMessagesMode != 0 && this.getActivity() != null
				&& getActivity().isRunning()) {

			this.getActivity().runOnUiThread(new Runnable() {

				@Override
				public void run() {
					if (getActivity() != null)
						getActivity().layoutShowNewHelloMessages(null);
				}
			});
		}
	}

	public EventLogger getEventLogger() {
		return this.eventLogger;
	}

	public void notifyDocAccessUpdated() {
		EventTracker.postEvent("evDocAccessUpdated", null);
	}

	/**
	 * Always posts, even from the main thread, so the runnable runs after the current main-thread
	 * work finishes.
	 */
	public void runOnMainThread(Runnable runnable) {
		new Handler(Looper.getMainLooper()).post(runnable);
	}

	/**
	 * The order is: subclass hook, cloud restart, app-id event, then access-updated event, so
	 * listeners of the last event see the new identity.
	 */
	protected void changeAppId(String newId, String newSso) {
		onIdentityChanged(newId, newSso);
		if (AppConfig.cloudEnabled)
			CloudSync.start();
		EventTracker.postEvent("evAppIdChanged", newId);
		notifyDocAccessUpdated();
	}

	/**
	 * Reloads collections with a rebuild and clearing of print subscriptions, then logs every
	 * access entry belonging to the first coupon. The product id is couponProductPrefix plus the
	 * upper-cased code; for example, code "ab12" matches entries whose product is the prefix
	 * followed by "AB12", in any case. A single entry is logged with a one-day span. A
	 * subscription entry is logged with its own period and the issue at its start. Any exception
	 * ends the logging silently.
	 */
	public synchronized void logCouponPurchases(Vector<ServerApi.Coupon> coupons) {
		boolean applied = applyState(getState(), getIssueStore(), getPurchaseStore(), true, true);
		if (coupons != null) {
			try {
				if (coupons.size() > 0 && applied) {
					SetCatalog catalog = getState().getCatalog();
					String productId = AppConfig.current.couponProductPrefix
							+ coupons.get(0).code.toUpperCase();
					Calendar calendar = Calendar.getInstance();
					for (AccessStore.Entry entry : getIssueStore().getEntries()) {
						if (!entry.getProductId().equalsIgnoreCase(productId))
							continue;
						EventLogger.PurchaseInfo purch = new EventLogger.PurchaseInfo(entry.getOrderId());
						if (entry instanceof AccessStore.SingleEntry) {
							AccessStore.SingleEntry single = (AccessStore.SingleEntry) entry;
							calendar.setTime(single.getStartDate());
							calendar.add(Calendar.DAY_OF_YEAR, 1);
							getEventLogger().logPurchase(productId, EventLogger.PurchaseType.COUPON,
									single.getIssueId(), single.getSetId(), single.getStartDate(),
									calendar.getTime(), purch);
							continue;
						}
						if (entry instanceof AccessStore.AboEntry) {
							AccessStore.AboEntry abo = (AccessStore.AboEntry) entry;
							Issue issue = catalog.getSet(abo.getSetId()).findIssueFor(abo.getStartDate());
							getEventLogger().logPurchase(productId, EventLogger.PurchaseType.COUPON,
									issue.getId(), abo.getSetId(), abo.getStartDate(),
									abo.getEndDate(), purch);
						}
					}
				}
			} catch (Throwable t) {
			}
		}
	}

	/**
	 * Same order as changeAppId, but without the access-updated event.
	 */
	protected void changeSsoId(String newId) {
		onSsoIdChanged(newId);
		if (AppConfig.cloudEnabled)
			CloudSync.start();
		EventTracker.postEvent("evSsoIdChanged", newId);
	}

	/**
	 * Requires a current activity; the coupon task is started on its UI thread.
	 */
	protected void showCouponMessage(final InappMessage message) {
		getActivity().runOnUiThread(new Runnable() {
			@Override
			public void run() {
				new CouponMessageTask().execute(new InappMessage[]{message});
			}
		});
	}

	/**
	 * Pass-through hook for subclasses; the base returns the state unchanged.
	 */
	public AppState identityState(AppState newState) {
		return newState;
	}

	public Bundle.DisplayStrings buildDisplayStrings() {
		// The argument order is single, X days, 180, 30, 365, 60, 90; it follows the constructor,
		// not ascending durations.
		return new Bundle.DisplayStrings(getText(R.string.TEXT_DS_SINGLE),
				getText(R.string.TEXT_DS_ABO_XDAYS),
				getText(R.string.TEXT_DS_ABO_180),
				getText(R.string.TEXT_DS_ABO_30),
				getText(R.string.TEXT_DS_ABO_365),
				getText(R.string.TEXT_DS_ABO_60),
				getText(R.string.TEXT_DS_ABO_90));
	}

	/**
	 * Starts a billing purchase only when the product's SKU equals the bundle's product id,
	 * ignoring case. It copies the bundle's consumable flag and clears the payload first. It
	 * returns the billing manager's result, or null when the ids differ.
	 */
	public String sendPurchase(final Activity activity, final BillingManager.PurchaseMode billing,
							   final Bundle bundle, final Product purch, final Object info) {
		if (purch.getSku().equalsIgnoreCase(bundle.getProductId())) {
			purch.setConsumable(bundle.isConsumable());
			purch.setPayload(null);
			return BillingManager.getInstance().startPurchase(activity, billing, purch, info);
		}
		return null;
	}

	/**
	 * Prunes downloads against current rights. Each download id is parsed as an issue id and
	 * looked up in the catalog, then in the archive. Unknown issues lose their download. Issues
	 * without access are also removed from the archive and from the reading history. A non-numeric
	 * id throws NumberFormatException, is caught, and that download is left untouched.
	 */
	public synchronized void syncLicenses(final AccessChecker e) {
		for (DownloadState di : DownloadManager.getInstance().getDownloads()) {
			try {
				int purchId = Integer.parseInt(di.getId());
				Issue issue = getState().getCatalog().getIssue(purchId);
				if (issue == null)
					issue = getPurchaseStore().getIssue(purchId);

				if (issue == null) {
					di.remove();
					continue;
				}
				if (!e.hasAccess(issue)) {
					getInstance().getPurchaseStore().removeIssue(issue);
					di.remove();
					if (ReadingHistory.getInstance() != null)
						ReadingHistory.getInstance().removeIssue(issue.getId());
				}
			} catch (Throwable t) {
			}
		}
	}

	protected abstract String getProcessNamePrefix();

	public boolean applyState(AppState state, AccessStore accessStore,
			ArchiveStore archiveStore, boolean update, boolean clearOld) {
		// Fetches the collection list from the settings' collections URL. A failed fetch returns
		// false and leaves the access store unchanged.
		ServerApi.Result doccollRes = ServerApi.loadCollections(state.getSettings().getCollectionsUrl());
		if (doccollRes.success) {
			return applyCollections((List<ServerApi.Collection>) doccollRes.data, state,
					accessStore, archiveStore, update, clearOld);
		}
		return false;
	}

	public String buildAboInfo() {
		// The three strings are fed into the DF_IMPRESSUM format together with the publisher name,
		// in that order.
		String iOS_install = this.getString(R.string.INFO_KIOSK_APP);
		String aboInfo = this.getString(R.string.INFO_ABO_PAGE);
		return this.getString(R.string.DF_IMPRESSUM, AppConfig.current.publisherName,
				iOS_install, aboInfo);
	}

	/**
	 * Rebuilds all access from the server's collections. Every access kind is cleared first, so a
	 * collection missing from the list loses its grant. Only the first event of a product unknown
	 * to its set is used. Known products use every event. The store is saved at the end and the
	 * save result is returned.
	 */
	public synchronized boolean applyCollections(final List<ServerApi.Collection> doccolls,
			final AppState state, final AccessStore accessStore, ArchiveStore archiveStore,
			final boolean rebuild, boolean clearOld) {

		accessStore.clearIssueAccess();
		accessStore.clearAboAccess();
		accessStore.clearCouponAccess();
		accessStore.clearUnknownIssueAccess();
		accessStore.clearBundleAccess();
		// The print subscriptions are copied before they may be cleared, so entries that still
		// appear in the server list can be put back as they were instead of being recreated.
		ArrayList existing = new ArrayList<>(accessStore.getPrintAbos());
		if (clearOld)
			accessStore.clearPrintAbos();

		// A rebuild resets the archive store before any grants are added.
		if (rebuild)
			archiveStore.reset(true);

		for (final ServerApi.Collection current : doccolls) {

			final IssueSet set = state.getCatalog().getSet(current.setId);

			// Collections for sets missing from the catalog are ignored.
			if (set == null)
				continue;

			final Bundle bundleUtmp = set.getBundle(current.productId);
			// The product is not a bundle of this set. Subscription product ids get a bundle built
			// from the collection. With issueId >= 0 that bundle grants one issue. Otherwise it
			// grants a period from the first event's date plus its days; for example, a first
			// event on the 10th with 30 days runs to the 9th of the following 30-day-later date.
			if (bundleUtmp == null) {
				Vector<ServerApi.Event> events = current.events;
				if (events != null && !events.isEmpty()
						&& Bundle.isAboProductId(current.productId)) {
					ServerApi.Event checkEvent = current.events.firstElement();
					Calendar calC = Calendar.getInstance();
					calC.setTime(checkEvent.date);
					calC.add(Calendar.DAY_OF_YEAR, checkEvent.days);
					Bundle bundle = new Bundle(set, current.productId, current.type);
					int issueId = current.issueId;
					if (issueId >= 0) {
						Issue docUtmp = set.getIssue(issueId);
						if (docUtmp == null)
							docUtmp = this.archStore.getIssue(current.issueId);
						if (docUtmp != null) {
							String uId = checkEvent.orderId;
							// Without an order id, orderIdPrefix plus the product id is used, so
							// every event of this product shares one fallback id.
							if (uId == null)
								uId = AppConfig.current.orderIdPrefix + bundle.getProductId();
							accessStore.addIssueAccess(docUtmp, bundle, uId,
									checkEvent.receipt, checkEvent.signature);
						}
						// Per-issue grants end here even when the issue cannot be found, so no
						// period grant is made for them.
						continue;
					}
					Date start = checkEvent.date;
					Date end = calC.getTime();
					String uId = checkEvent.orderId;
					if (uId == null)
						uId = AppConfig.current.orderIdPrefix + bundle.getProductId();
					accessStore.addAboAccess(set, bundle, start, end, uId,
							checkEvent.receipt, checkEvent.signature);
					continue;
				}
				// PrintAbo products are handled only when clearOld is set. They are skipped when
				// the id cannot be parsed or the entry is already back in the store. A previous
				// entry for the same set is reused. Otherwise a new print subscription is created
				// from the parsed values and the first event's date.
				if (current.productId.startsWith("PrintAbo.") && clearOld) {
					String[] values = ServerApi.parsePrintAboId(current.productId);
					if (values == null || accessStore.findPrintAbo(current.productId) != null)
						continue;
					AccessStore.Entry previous = accessStore.findPrintAboIn(current.productId, existing);
					if (previous != null && previous.getSetId() == current.setId) {
						((List) accessStore.getPrintAbos()).add(previous);
						continue;
					}
					accessStore.addPrintAbo(set, values[0], values[1],
							current.events.firstElement().date);
				}
				// Any other product unknown to the set is ignored.
				continue;
			}

			// One Calendar per collection; setTime resets it for each event before the days are
			// added.
			final Calendar calProc = Calendar.getInstance();
			for (final ServerApi.Event open : current.events) {

				calProc.setTime(open.date);
				calProc.add(Calendar.DAY_OF_YEAR, open.days);

				// A single purchase grants one issue per event. Every other bundle type grants a
				// period in every catalog set that sells the product.
				switch (bundleUtmp.getType()) {
				case SINGLE_PURCHASE: {
					Issue issueUtmp = set.getIssue(current.issueId);
					if (issueUtmp == null)
						issueUtmp = this.archStore.getIssue(current.issueId);
					Bundle shopBundle;
					Issue target;
					// fall back to the issue published on the event date if it is sold by this product
					if (issueUtmp != null || (target = set.getIssueAt(open.date)) == null
							|| (shopBundle = target.getSingleBundle()) == null
							|| !shopBundle.getProductId().equalsIgnoreCase(current.productId)) {
						target = issueUtmp;
					}
					if (target != null) {
						String uId = open.orderId;
						// The per-issue fallback order id uses the issue id, unlike the
						// subscription fallback, which uses the product id.
						if (uId == null)
							uId = AppConfig.current.orderIdPrefix + current.issueId;
						accessStore.addIssueAccess(target, bundleUtmp, uId, open.receipt,
								open.signature);
					} else if (AppConfig.trackUnknownIssues) {
						String uId = open.orderId;
						if (uId == null)
							uId = AppConfig.current.orderIdPrefix + current.issueId;
						accessStore.addUnknownIssueAccess(set, current.issueId, open.date,
								bundleUtmp.getProductId(), uId, open.receipt, open.signature);
					}

					// Mirrors processPurchase: an owned cross bundle with shared single purchases
					// also unlocks the issue with the same date in each other set that sells the
					// product.
					if (AppConfig.shareSinglePurchases && isBundleOwned(bundleUtmp)
							&& target != null && state.getCatalog() != null) {
						for (IssueSet otherSet : state.getCatalog().getSets()) {
							if (otherSet.hasBundle(bundleUtmp.getProductId())
									&& target.getSetId() != otherSet.getId()) {
								Issue e = otherSet.getIssueAt(target.getDate());
								if (e != null) {
									String uId = open.orderId;
									if (uId == null)
										uId = AppConfig.current.orderIdPrefix + current.issueId;
									accessStore.addIssueAccess(e, bundleUtmp, uId,
											open.receipt, open.signature);
								}
							}
						}
					}
					break;
				}
				default:
					// A subscription event grants open.date through open.date plus open.days, the
					// value computed in calProc above, in each set that sells the product.
					for (final IssueSet otherSet : state.getCatalog().getSets()) {
						if (otherSet.hasBundle(bundleUtmp.getProductId())) {
							String uId = open.orderId;
							if (uId == null)
								uId = AppConfig.current.orderIdPrefix + bundleUtmp.getProductId();
							accessStore.addAboAccess(otherSet, bundleUtmp, open.date,
									calProc.getTime(), uId, open.receipt, open.signature);
						}
					}
					break;
				}
			}
		}

		// Listeners are notified before print subscriptions are synced and before the save.
		AccessSync.notifyChanged(accessStore);
		if (clearOld)
			accessStore.syncPrintAbos(this.appState);

		return accessStore.save();
	}

	public File getStorageDir() {
		// This directory can be null when external storage is unavailable. The store paths in
		// loadStores are resolved against it.
		return getApplicationContext().getExternalFilesDir(null);
	}

	/**
	 * Without billing sync, downloads are pruned against the local access store. With it, billing
	 * is asked to restore purchases instead.
	 */
	public void refreshSync() {
		if (!this.isSyncEnabled()) {
			getInstance().syncLicenses(getIssueStore());
		} else {
			BillingManager.getInstance().restorePurchases(this, null);
		}
	}

	public P4PActivity getActivity() {
		return this.activity;
	}

	/**
	 * Handles a restored single purchase. It returns true at once when the product is already
	 * bought. It returns false when the bundle is unknown, not a single purchase, consumable, or
	 * has no issue. Otherwise it logs a one-day restored purchase and records it through
	 * buyProduct. It returns true whatever buyProduct reports. Any exception returns false.
	 */
	public synchronized boolean purchaseSingle(final String productGuid,
			String ordernum, String receipt, String signature) {
		try {
			if (issueStore.hasIssuePurchase(productGuid))
				return true;
			Bundle targetBundle = this.getState().getCatalog().getBundle(productGuid);
			if (targetBundle == null)
				return false;

			if (targetBundle.getType() != Bundle.Type.SINGLE_PURCHASE)
				return false;

			if (targetBundle.isConsumable())
				return false;

			Issue current = targetBundle.getIssueSet().getIssueFor(targetBundle);

			if (current != null) {
				EventLogger.PurchaseInfo purch = new EventLogger.PurchaseInfo(ordernum)
						.setRestored(true).setSignature(signature).setReceipt(receipt);
				getEventLogger().logPurchase(targetBundle.getProductId(), null,
						current.getId(), current.getSetId(), current.getDate(),
						DateUtil.addDays(current.getDate(), 1), purch);

				this.buyProduct(new Purchase(targetBundle, current, receipt, signature),
						ordernum, false);
				return true;
			}
			return false;
		} catch (Throwable t) {
			return false;
		}
	}

	public String getCmsUrl() {
		return "";
	}

	/**
	 * Records a restored or renewed subscription as already validated, so no server check follows.
	 * A null start returns false, and so do unknown bundles and non-subscription types. When the
	 * start lies after the set's last issue, access starts at that issue's date instead. Logging
	 * failures never block the grant.
	 */
	public synchronized boolean purchaseOrRenew(String productGuid, String ordernum,
			Date aboStart, Date aboEnd, String receipt, String signature) {

		Date from = aboStart;
		if (aboStart == null)
			return false;

		try {
			Bundle targetBundle = this.getState().getCatalog().getBundle(productGuid);

			if (targetBundle == null)
				return false;

			switch (targetBundle.getType()) {
			case COUPON_PURCHASE:
			case INVALID:
			case PROBE_ABO:
			case SINGLE_PURCHASE:
				return false;
			default: {
				Issue lastExpired = targetBundle.getIssueSet().getLastIssue();
				// For example, with the last issue on the 5th and a start on the 7th, access
				// starts on the 5th, so the newest issue is included.
				if (lastExpired != null && aboStart.after(lastExpired.getDate()))
					from = lastExpired.getDate();

				// With a known end: an end before the start leaves the switch and returns false;
				// otherwise one validated grant is stored.
				if (aboEnd != null) {
					if (aboEnd.before(from))
						break;
					try {
						EventLogger.PurchaseInfo purch = new EventLogger.PurchaseInfo(ordernum)
								.setRestored(true).setSignature(signature).setReceipt(receipt);
						Issue last = targetBundle.getIssueSet().findIssueFor(aboStart);
						getEventLogger().logPurchase(targetBundle.getProductId(), null,
								last.getId(), targetBundle.getIssueSet().getId(), aboStart,
								aboEnd, purch);
					} catch (Throwable t) {
					}
					getIssueStore().addAboAccess(targetBundle.getIssueSet(), targetBundle,
							from, aboEnd, ordernum, receipt, signature).markValidated();
					return getIssueStore().save();
				}

				// Without an end, start..now is split into periods of the bundle's length. The
				// first period begins at the adjusted start. Each later missing period is logged
				// as AUTORENEWAL. An empty split throws on get(0), which is caught and returns
				// false.
				List<AboPeriod> availablePeriods = AboPeriod.split(aboStart, this.getNow(),
						targetBundle.getPeriodType());
				if (!getIssueStore().hasAboAccess(targetBundle.getIssueSet(), targetBundle,
						from, availablePeriods.get(0).end)) {
					try {
						EventLogger.PurchaseInfo purch = new EventLogger.PurchaseInfo(ordernum)
								.setRestored(true).setSignature(signature).setReceipt(receipt);
						Issue last = targetBundle.getIssueSet().findIssueFor(from);
						getEventLogger().logPurchase(targetBundle.getProductId(), null,
								last.getId(), targetBundle.getIssueSet().getId(), from,
								availablePeriods.get(0).end, purch);
					} catch (Throwable t) {
					}
					getIssueStore().addAboAccess(targetBundle.getIssueSet(), targetBundle,
							from, availablePeriods.get(0).end, ordernum, receipt,
							signature).markValidated();
				}
				for (int i = 1; i < availablePeriods.size(); i++) {
					AboPeriod entry = availablePeriods.get(i);
					if (!getIssueStore().hasAboAccess(targetBundle.getIssueSet(), targetBundle,
							entry.start, entry.end)) {
						try {
							EventLogger.PurchaseInfo purch = new EventLogger.PurchaseInfo(ordernum)
									.setRestored(true).setRenewal(true).setSignature(signature)
									.setReceipt(receipt);
							Issue last = targetBundle.getIssueSet().findIssueFor(entry.start);
							getEventLogger().logPurchase(targetBundle.getProductId(),
									EventLogger.PurchaseType.AUTORENEWAL, last.getId(),
									targetBundle.getIssueSet().getId(), entry.start, entry.end,
									purch);
						} catch (Throwable t) {
						}
						getIssueStore().addAboAccess(targetBundle.getIssueSet(), targetBundle,
								entry.start, entry.end, ordernum, receipt, signature).markValidated();
					}
				}
				return getIssueStore().save();
			}
			}
			return false;
		} catch (Throwable t) {
			return false;
		}
	}

	public int getAutoDeleteDays() {
		return getPreferences().getInt("autoDeleteOldIssuesDays",
				defaultAutoDeleteDays);
	}

	/**
	 * Checks each entry with the server. applied is true only for a non-empty list where every
	 * check succeeded. Only then are pending consumable purchases with a receipt confirmed to
	 * billing, each once; when none qualify, the pending list is cleared instead. The store is
	 * saved whatever happened, then the sync slot is freed. It holds the App lock for all server
	 * calls, so other synchronized members wait until it ends.
	 */
	public synchronized void finishSync(Vector<AccessStore.Entry> e) {
		try {
			boolean applied = e.size() > 0;

			for (int i = 0; i < e.size(); i++) {
				if (!this.processAccessUpdate(e.get(i))) {
					applied = false;
				}
			}

			if (applied && this.getIssueStore().getPendingPurchases() != null
					&& this.getIssueStore().getPendingPurchases().size() > 0) {
				List<Purchase> result = new ArrayList<Purchase>();

				for (Purchase pr : this.getIssueStore().getPendingPurchases()) {
					String receipt = pr.getReceipt();
					if (receipt != null && receipt.length() > 0
							&& pr.isConsumable() && !result.contains(pr)) {
						result.add(pr);
					}
				}

				if (result.size() > 0)
					BillingManager.getInstance().confirmPurchases(result);
				else
					this.getIssueStore().clearPendingPurchases();
			}
		} catch (Throwable t) {
		}

		this.issueStore.save();

		// Frees the slot so that the next startSync can run.
		syncThread = null;
	}

	/**
	 * Checks one access entry with the server and applies the answer to the entry. Subscription,
	 * single and print-subscription entries each build their own request. onUpdateResult receives
	 * every reply, success or not. Any other entry type returns false without a request.
	 */
	public synchronized boolean processAccessUpdate(AccessStore.Entry e) {
		boolean result = false;
		if (e instanceof AccessStore.AboEntry) {
			AccessStore.AboEntry entry = (AccessStore.AboEntry) e;
			// The slot count follows the length of the subscription period and is sent with the
			// request.
			int targetSlots = AccessStore.getSlotCount(entry.getStartDate(), entry.getEndDate());

			IssueSet putset = this.appState.getCatalog().getSet(entry.getSetId());

			// A set missing from the catalog counts as handled (true), so finishSync does not fail
			// over it.
			if (putset == null)
				return true;
			Issue current = putset.findIssueFor(entry.getStartDate());
			// When no issue exists at the start date, issue id 0 is sent.
			int issueId = current != null ? current.getId() : 0;

			ServerApi.Result ticket = ServerApi.validateAccess(entry.getProductId(),
					targetSlots, entry.getSetId(), issueId, entry.getStartDate(),
					entry.getOrderId(), this.appState.getSettings().getApiUrl(),
					entry.getReceipt(), entry.getSignature(), entry.getPrice(),
					entry.getCurrency());

			boolean granted;
			if (ticket.success && ((ServerApi.AccessResponse) ticket.data).valid) {
				ServerApi.AccessResponse response = (ServerApi.AccessResponse) ticket.data;
				EventLogger.PurchaseInfo purch = new EventLogger.PurchaseInfo(e.getOrderId())
						.setPrice(e.getPrice()).setCurrency(e.getCurrency())
						.setSignature(e.getSignature()).setReceipt(e.getReceipt());
				// The first slot of a multi-slot subscription is logged with the entry's own dates
				// and the first-slot flag; any other reply is logged with the server's dates.
				if (response.slot == 0 && targetSlots > 1) {
					EventLogger.PurchaseInfo firstSlot = purch.setFirstSlot(true);
					getEventLogger().logPurchase(entry.getProductId(), null,
							response.issueId, response.setId,
							entry.getStartDate(), entry.getEndDate(), firstSlot);
				} else
					getEventLogger().logPurchase(entry.getProductId(), null,
							response.issueId, response.setId,
							response.startDate, response.endDate, purch);

				entry.applyResponse(response);
				granted = response.isGranted();
			} else
				granted = false;

			// Tracing both blocks: result is true only for a successful call with a valid reply
			// that grants access. A definite (non-temporary) rejection is stored on the entry,
			// while a temporary one leaves the entry for a later retry.
			if (ticket.success) {
				ServerApi.AccessResponse response = (ServerApi.AccessResponse) ticket.data;
				if (response.valid) {
					entry.applyResponse(response);
					result = response.isGranted();
				} else if (!response.isGranted()) {
					if (!response.temporary)
						entry.applyResponse(response);
				} else
					result = granted;
			} else
				result = granted;

			this.onUpdateResult(ticket);
			return result;
		}
		if (e instanceof AccessStore.SingleEntry) {
			AccessStore.SingleEntry entry = (AccessStore.SingleEntry) e;
			// Single entries always ask for one slot.
			ServerApi.Result ticket = ServerApi.validateAccess(entry.getProductId(), 1,
					entry.getSetId(), entry.getIssueId(), entry.getStartDate(),
					entry.getOrderId(), this.appState.getSettings().getApiUrl(),
					entry.getReceipt(), entry.getSignature(), entry.getPrice(),
					entry.getCurrency());

			if (ticket.success) {
				ServerApi.AccessResponse response = (ServerApi.AccessResponse) ticket.data;
				if (response.valid) {
					EventLogger.PurchaseInfo purch = new EventLogger.PurchaseInfo(e.getOrderId())
							.setPrice(e.getPrice()).setCurrency(e.getCurrency())
							.setSignature(e.getSignature()).setReceipt(e.getReceipt());

					getEventLogger().logPurchase(entry.getProductId(), null,
							response.issueId, response.setId,
							response.startDate, response.endDate, purch);

					entry.applyResponse(response);
					result = response.isGranted();
				} else if (!response.isGranted()) {
					// As with subscriptions, only a non-temporary rejection is written to the
					// entry.
					if (!response.temporary)
						entry.applyResponse(response);
				}
			}

			this.onUpdateResult(ticket);
			return result;
		}
		if (e instanceof AccessStore.PrintAboEntry) {
			AccessStore.PrintAboEntry entry = (AccessStore.PrintAboEntry) e;
			// Print subscriptions send slot count 0 and no payment data.
			ServerApi.Result ticket = ServerApi.validateAccess(entry.getProductId(), 0,
					entry.getSetId(), entry.getIssueId(), entry.getStartDate(),
					entry.getOrderId(), this.appState.getSettings().getApiUrl(),
					null, null, null, null);

			if (ticket.success && ((ServerApi.AccessResponse) ticket.data).valid) {
				ServerApi.AccessResponse response = (ServerApi.AccessResponse) ticket.data;
				EventLogger.PurchaseInfo purch = new EventLogger.PurchaseInfo(e.getOrderId());
				getEventLogger().logPurchase(entry.getProductId(),
						EventLogger.PurchaseType.PRINTABO, response.issueId,
						response.setId, response.startDate, response.endDate, purch);
				entry.markConfirmed();
			}

			this.onUpdateResult(ticket);
			// Returns true whatever the reply, so print subscriptions never make finishSync report
			// failure.
			return true;
		}

		return false;
	}

	void setActivity(final P4PActivity activity) {
		this.activity = activity;
	}

	public void setAutoDeleteEnabled(boolean enabled) {
		// commit writes synchronously, so the new value is on disk when this returns.
		editPreferences().putBoolean("autoDeleteOldIssuesEnabled", enabled)
				.commit();
	}

	public SharedPreferences getBackupPreferences() {
		// A separate preferences file from appPreferences; markFirstStart keeps device ids here.
		return getSharedPreferences("backup_appPreferences", MODE_PRIVATE);
	}

	public void setActivityClass(Class<?> activityClass) {
		this.activityClass = activityClass;
	}

	public DownloadState getPreviewDownload(Issue issue) {
		// Without a preview metadata URL, a single-file download of the preview is made. Otherwise
		// a multi-download fetches the metadata first and then the preview. The size is passed as
		// 0 in both cases.
		String targetFile = issue.getPreviewMetadataUrl();
		DownloadManager manager = DownloadManager.getInstance();
		String downloadId = issue.getPreviewDownloadId();
		if (targetFile == null)
			return manager.createDownload(downloadId, issue.getPreviewUrl(), issue.getTitle(), 0L);
		return manager.createMultiDownload(downloadId,
				new String[] {targetFile, issue.getPreviewUrl()}, issue.getTitle(), 0L);
	}

	/** A finished LoginTask frees its slot, so a forced or later checkLogin can load again. */
	synchronized void loginFinished(UiTask<Boolean, Void, AppState> task) {
		if (this.loginTask == task)
			this.loginTask = null;
	}

	synchronized void setState(AppState state) {
		this.appState = state;
		// Each new state also rebuilds or keeps the SSO session through updateSso.
		updateSso(state);
	}

	public String[] getIssueFiles(Issue issue) {
		return getInstance().getIssueStore().getFiles(issue);
	}

	protected void initReconnectDialog() {
		// At most one reconnect dialog is pending at a time, shown after reconnectDelay. stopTasks
		// dismisses it and frees the slot.
		if (this.reconnectDialog == null && this.getActivity() != null) {
			reconnectDialog = new ReconnectDialog();
			getActivity().schedule(reconnectDialog, AppConfig.reconnectDelay);
		}
	}

	@Override
	public String getClientId() {
		// Fails fast when no user context exists yet.
		if (UserContext.getCurrent() == null)
			throw new IllegalStateException();
		return UserContext.getCurrent().getClientId();
	}

	public Class<?> getActivityClass() {
		return this.activityClass;
	}

	protected abstract AppConfig createConfig();

	@Override
	public void fillTrackingParams(Map<String, Object> params) {
		if (UserContext.getCurrent() == null)
			throw new IllegalStateException();
		String id = UserContext.getCurrent().getAppId();
		if (id == null)
			throw new IllegalStateException();
		if (PushManager.getInstance() == null)
			throw new IllegalStateException();
		String sso_id = UserContext.getCurrent().getSsoId();
		String push_enabled = PushManager.getInstance().isEnabled() ? "1" : "0";
		String app_build_type = Integer.toString(0);
		String anonymous = !getEventLogger().isAnonymous() ? "0" : "1";

		params.put("app_type", "p4p");
		params.put("app_build_type", app_build_type);
		params.put("push_enabled", push_enabled);
		params.put("app_id", id);
		params.put("sso_id", sso_id);
		params.put("anonymous", anonymous);
	}

	public AppState getState() {
		return this.appState;
	}

	protected void handleState(AppState appState2) {
		// Only status 1 or 2 states set the billing public key, and only for Google Play billing.
		// Any error is swallowed.
		try {
			if (appState2 != null && BillingManager.getInstance() != null) {
				if (appState2.getStatus() != 1 && appState2.getStatus() != 2)
					return;

				String billingKey = appState2.getSettings().getBillingKey();
				if (billingKey != null && BillingManager.getInstance() instanceof GooglePlayBilling) {
					BillingManager.setPublicKey(billingKey);
				}
			}
		} catch (Throwable t) {
		}
	}

	@Override
	public void onDownloadStateChanged(boolean changed, int count) {
		// Any change to the download list prunes downloads against the access store.
		if (changed)
			syncLicenses(getIssueStore());
	}

	public Storage getStorage() {
		return this.storage;
	}

	public AppState normalizeState(AppState newState) {
		return newState;
	}

	@Override
	public void onDownloadStarted(DownloadController controller) {
	}

	public String getLoadingText() {
		return this.getString(R.string.TEXT_LOADING);
	}

	public AppState clearSsoState(final AppState state) {
		// Modifies and returns the same state object rather than a copy.
		state.setSsoData(null);
		return state;
	}

	public Locale getLocale() {
		return Locale.getDefault();
	}

	public SsoSession getSso() {
		return ssoState;
	}

	@Override
	public void added(String productId, String payload, Object extra, String orderId,
			String receipt, String signature) {

		AppState state = this.getState();
		// Without a state there is no catalog to resolve products, so the callback is dropped.
		if (state == null)
			return;

		Purchase bundleInfo = Purchase.parse(orderId, receipt, signature, payload);

		if (bundleInfo != null) {
			if (bundleInfo.getType() == Purchase.TYPE_OFFER) {
				if (this.getIssueStore().findByOrderId(orderId) != null)
					return;
				Offer rep = state.getOffers().getOffer(bundleInfo.getOfferId());
				if (rep != null)
					registerPurchase(rep, bundleInfo);
				return;
			}
			if (bundleInfo.getIssue() != null) {
				AccessStore.Entry entry = getIssueStore().findByOrderId(orderId);
				if (entry == null)
					entry = getIssueStore().findByProduct(productId, bundleInfo.getProductId());
				if (entry == null) {
					this.buyProduct(bundleInfo, orderId, false);
					return;
				}
				if (!entry.isValidated())
					this.processAccessUpdate(entry);
				return;
			}
			if (state.getCatalog().getBundle(productId) == null)
				return;
		}
		// Reached when the payload could not be parsed, or the catalog knows the product;
		// purchaseSingle then resolves the issue itself.
		this.purchaseSingle(productId, orderId, receipt, signature);
	}

	public Date getNow() {
		return new Date();
	}

	public boolean hasSso() {
		return this.ssoState != null;
	}

	public long getCurrentMillis() {
		return System.currentTimeMillis();
	}

	/**
	 * A new session is built from each state. An equal one keeps the existing object. A failing
	 * constructor clears the session and returns false.
	 */
	public boolean updateSso(AppState state) {
		try {
			SsoSession session;
			if (ssoState == null) {
				session = new SsoSession(state);
			} else {
				session = new SsoSession(state);
				if (session.equals(ssoState))
					return true;
			}
			ssoState = session;
			return true;
		} catch (Throwable t) {
			ssoState = null;
			return false;
		}
	}

	@Override
	public void purchasesLoaded() {
	}

	public long getCurrentSeconds() {
		return System.currentTimeMillis() / 1000;
	}

	public void refreshSso() {
		if (!hasSso())
			return;
		getSso().refresh();
	}

	@Override
	public void aboAdded(String productId, String payload, Object extra, String orderId,
			Date aboStart, Date aboEnd, String receipt, String signature) {
		// The result of purchaseOrRenew is not passed back to billing.
		purchaseOrRenew(productId, orderId, aboStart, aboEnd, receipt, signature);
	}

	/**
	 * Chooses the files to download. The issue's first variant is used when it has variants,
	 * variants are enabled for its publication, and AppConfig.useVariants is set. Otherwise the
	 * HTML or PDF URL is used. When a metadata URL exists, a multi-download fetches it first.
	 * Variant downloads pass size 0. The secure flag is set only when the settings ask for it.
	 */
	public DownloadState getDownloadAdd(final Issue issue) {
		boolean secure = isSecureDownload();

		DownloadState download;

		if (issue.hasVariants() && issue.getPublication().getVariantInfo().isEnabled()
				&& AppConfig.useVariants) {
			String targetFile = issue.getVariantMetadataUrl(1);
			if (targetFile != null)
				download = DownloadManager.getInstance().createMultiDownload(issue.getDownloadId(),
						new String[] {targetFile, issue.getVariantPdfUrl(1)}, issue.getTitle(), 0L);
			else
				download = DownloadManager.getInstance().createDownload(issue.getDownloadId(),
						issue.getVariantPdfUrl(1), issue.getTitle(), 0L);
		} else {
			String targetFile = issue.getMetadataUrl();
			String documentUrl = issue.isHtml() ? issue.getHtmlUrl() : issue.getPdfUrl();

			if (targetFile == null)
				download = DownloadManager.getInstance().createDownload(issue.getDownloadId(),
						documentUrl, issue.getTitle(), issue.getFileSize());
			else
				download = DownloadManager.getInstance().createMultiDownload(issue.getDownloadId(),
						new String[] {targetFile, documentUrl}, issue.getTitle(),
						issue.getFileSize());
		}

		if (download != null && secure)
			download.setSecure(secure);
		return download;
	}

	/**
	 * Starts validation of unvalidated entries. It returns false when there are none or a sync
	 * thread already runs. With waitForever true, finishSync runs on a new thread and this returns
	 * at once. The thread waits for the App lock, which is held until this method returns. With
	 * false, finishSync runs on the calling thread.
	 */
	public synchronized boolean startSync(boolean waitForever) {

		final Vector e = this.issueStore.getUnvalidatedEntries();

		if (e.size() == 0 || this.syncThread != null)
			return false;

		if (waitForever) {
			syncThread = new Thread() {
				@Override
				public void run() {
					finishSync(e);
				}
			};
			syncThread.start();
		} else
			finishSync(e);

		return true;
	}

	public boolean isTrialMode() {
		return false;
	}

	/** Free documents are open; others need access in the issue store. */
	public boolean hasDocumentAccess(Document doc) {
		return doc.isFree() || getIssueStore().hasAccess(doc);
	}

	public EditionResolver getEditionResolver() {
		return new EditionResolver();
	}

	/** The reader's rights, as hasDocumentAccess decides them. */
	public AccessRights getAccessRights() {
		return this::hasDocumentAccess;
	}

	/** The document's download status on this device. */
	public DocumentState getDocumentState(Document doc) {
		// The cast requires the document to be an Issue; any other Document throws
		// ClassCastException.
		return new DocumentState(doc.getId(), getDownloadAdd((Issue) doc).getStatus());
	}

	/** The download that holds the stored document's files. */
	public DownloadState getFileStore(DocumentState doc) {
		// The archive copy is preferred, so issues that have left the catalog still resolve.
		Issue issue = getPurchaseStore().getIssue(doc.getId());
		if (issue == null)
			issue = getState().getCatalog().getIssue(doc.getId());
		return getDownloadAdd(issue);
	}

	/** Tells the screens that a document was deleted from this device. */
	public void onIssueDeleted(Document doc) {
		EventTracker.postEvent("evIssueDeleted", doc);
	}

	/**
	 * Sets whether the next start of the main screen shows the splash and returns the previous
	 * setting. Only apps with AppConfig.splashEnabled show it.
	 */
	public synchronized boolean swapSplashFlag(boolean show) {
		boolean previous = splashFlag && AppConfig.splashEnabled;
		splashFlag = show;
		return previous;
	}

	/**
	 * Asked before a document opens: true when it is on the device and can open now; otherwise
	 * its download starts and false is returned.
	 */
	public boolean onOpenDocument(Document doc) {
		// Status 3 is the finished state, as in downloadIssue; anything else starts or reuses the
		// download.
		if (getDownloadAdd((Issue) doc).getStatus() == 3)
			return true;
		downloadIssue((Issue) doc);
		return false;
	}

	/**
	 * The whitelist is parsed once from a JSON array of strings. With no whitelist, the cache
	 * stays empty and false is returned until refreshAppState clears it. A parse error returns
	 * false and leaves any strings read so far in the cache.
	 */
	public boolean containsInList(String appId) {
		try {
			if (appIds == null) {
				appIds = new HashSet<String>();
				String json = this.getState().getSettings().getAppIdWhitelist();
				if (json == null)
					return false;
				JSONArray arr = new JSONArray(json);
				for (int i = 0; i < arr.length(); i++) {
					appIds.add(arr.getString(i));
				}
			}
			return appIds.contains(appId);
		} catch (Throwable t) {
			return false;
		}
	}

	protected boolean shouldOverrideUrl(WebView v, String url) {
		return false;
	}

	/**
	 * Below Gingerbread, devices are never tablets. Up to Honeycomb MR2, a large or bigger screen
	 * layout counts. Later, a smallest width of at least 530 dp counts, or 0 when the width is
	 * unknown. For example, 600 gives true and 411 gives false.
	 */
	public boolean isTablet() {
		if (Build.VERSION.SDK_INT < Build.VERSION_CODES.GINGERBREAD)
			return false;

		if (Build.VERSION.SDK_INT < Build.VERSION_CODES.HONEYCOMB_MR2)
			return (this.getResources().getConfiguration().screenLayout & Configuration.SCREENLAYOUT_SIZE_MASK) >= Configuration.SCREENLAYOUT_SIZE_LARGE;

		int smallestWidth = this.getResources().getConfiguration().smallestScreenWidthDp;
		return smallestWidth == 0 || smallestWidth >= 530;
	}

	/**
	 * Decides whether a login load is needed and starts one if so. A state for another login key
	 * is dropped. A state with status 1, 2 or 3 counts as readable. With no task running, a
	 * missing billing manager returns false. No billing user starts an anonymous login. A changed
	 * login invalidates the state and reloads. Otherwise a readable state is shown at once, and a
	 * new task starts when the state is missing, not current, or force is set.
	 */
	public synchronized boolean checkLogin(boolean force) {
		this.initListener = null;
		Boolean refresh = Boolean.FALSE;

		if (this.appState != null
				&& !UserContext.getCurrent().getLoginKey().equals(this.appState.getLoginKey()))
			this.appState = null;

		boolean stateRead = this.appState != null
				&& (this.appState.getStatus() == 1 || this.appState.getStatus() == 2
						|| this.appState.getStatus() == 3);

		if (this.loginTask == null) {
			if (BillingManager.getInstance() == null)
				return false;

			String userId = BillingManager.getInstance().getUserId();

			if (userId == null) {
				this.loginTask = new LoginTask(null, false);
				this.loginTask.execute(new Boolean[] { null });
				return true;
			}

			if (UserContext.isLoginChanged(this.getApplicationContext(), userId)) {
				Boolean reload = Boolean.TRUE;
				if (appState != null)
					appState.invalidate();
				onInitHook();
				this.loginTask = new LoginTask(userId, false);
				this.loginTask.execute(new Boolean[] { reload });
				return true;
			}

			if (stateRead && !force) {
				refreshAppState();
			}
			if (this.appState == null || !this.appState.isCurrent() || force) {
				loginTask = new LoginTask(userId, stateRead);
				loginTask.execute(new Boolean[] { refresh });
			}
			// For example, a readable and current state with force false shows that state, starts
			// no task and returns false.
			return !stateRead || force;
		}
		// While a task runs, a readable state is shown and false returned. Otherwise true is
		// returned and the running task is left alone.
		if (stateRead && !force) {
			refreshAppState();
			return false;
		}

		return true;
	}

	protected boolean shouldOpenExternally(WebView v, String url) {
		return false;
	}

	public boolean isOfflineMode() {
		return false;
	}

	protected ReaderHelper createReaderHelper() {
		return new ReaderHelper();
	}

	public boolean isSyncEnabled() {
		return true;
	}

	protected void initPush() {
		// Initializes billing; until a billing manager exists, checkLogin returns false.
		BillingManager.init(this);
	}

	public AccessStore getIssueStore() {
		return this.issueStore;
	}

	protected AboStore createStore() {
		return new AboStore();
	}

	protected EventLogger createEventLogger() {
		return new EventLogger(this, false);
	}

	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
		// A locale different from the state's invalidates the state. Display strings are rebuilt
		// in the new locale. Errors are ignored.
		try {
			if (this.getState() != null
					&& !newConfig.locale.toString().equals(this.getState().getLocale()))
				this.getState().invalidate();

			AppConfig.displayStrings = buildDisplayStrings();
		} catch (Throwable t) {
		}
	}

	/**
	 * Startup order matters. The WebView data suffix must be set before any WebView use in this
	 * process. instance must be set before the config and helpers that read it. createConfig must
	 * run before display strings and the version check. The stats client starts last, with the
	 * event logger after it.
	 */
	@Override
	public void onCreate() {
		super.onCreate();

		CoreKit.init(this);

		ActivityManager.RunningAppProcessInfo ai = ProcessUtils.getCurrentProcessInfo(
				getApplicationContext());
		Log.e("AppLifeCycle", "App.onCreate: " + ai.processName);

		// Only a process named exactly getProcessNamePrefix counts as the main process.
		boolean isMainProcess = ai.processName.equals(this.getProcessNamePrefix());

		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
			if (!isMainProcess) {
				String processNamePrefix = this.getProcessNamePrefix();
				String suffix;
				// For example, with prefix "app" and process "app:reader", the suffix is
				// ":reader". A name without the prefix is used whole.
				if (ai.processName.startsWith(processNamePrefix)) {
					suffix = ai.processName.substring(processNamePrefix.length());
				} else {
					suffix = ai.processName;
				}
				Log.i("AppLifeCycle", "WebView.setDataDirectorySuffix(" + suffix + ")");
				WebView.setDataDirectorySuffix(suffix);
			}
		}

		if (StatsKeys.current == null)
			StatsKeys.init();

		instance = this;

		NetworkMonitor.init(this);

		AppConfig.current = this.createConfig();
		AppConfig.displayStrings = this.buildDisplayStrings();

		DebugLog.setEnabled(false);

		String aName = AppConfig.current.getExpectedVersion(this);
		String vName = AppConfig.current.getVersionName(this);

		// The expected version must start with the real version name, otherwise the app refuses to
		// start with IllegalArgumentException.
		if (!aName.startsWith(vName))
			throw new IllegalArgumentException("app version IS: " + vName + " SHOULD BE: " + aName);

		InappBrowserActivity.init(this);

		ViewTarget.setTagId(R.id.glide_tag);

		StatsConfig.init(this);

		final StatsClient.Builder builder = StatsClient.create(this, this, true);

		List keys = AppConfig.getStatsKeys();
		// Configured keys come first, followed by the user, device and session keys; the main key
		// is passed separately. Without configured keys, only the four default keys are used.
		if (keys != null && keys.size() > 0) {
			List tmp = new ArrayList<>(keys);
			tmp.add(StatsKeys.current.userKey);
			tmp.add(StatsKeys.current.deviceKey);
			tmp.add(StatsKeys.current.sessionKey);

			String[] array = new String[tmp.size()];
			builder.setKeys(StatsKeys.current.mainKey, (String[]) tmp.toArray(array));
		} else {
			StatsKeys statsKeys = StatsKeys.current;
			builder.setKeys(statsKeys.mainKey, statsKeys.userKey, statsKeys.deviceKey,
					statsKeys.sessionKey);
		}

		builder.setServerUrl(AppConfig.current.getStatsUrl() == null
				? AppConfig.current.getDefaultStatsUrl() : AppConfig.current.getStatsUrl());

		builder.setEnabled(!AppConfig.debug);

		// Here the process is compared with the package name, not with getProcessNamePrefix as
		// above.
		if (!getPackageName().equals(ai.processName)) {
			Log.e(StatsClient.TAG, "setNotInMainProcess(), now is: " + ai.processName);
			builder.setNotInMainProcess();
		}
		builder.start();

		this.eventLogger = this.createEventLogger();
	}

	public boolean isFirstStart() {
		return firstStart;
	}

	protected void onInitHook() {
	}

	/**
	 * Owned means a cross bundle with exactly the same product id; case matters here.
	 */
	public boolean isBundleOwned(Bundle bundle) {
		Vector<CrossBundle> bundles = getAllPurchases();
		if (bundles != null) {
			for (CrossBundle owned : bundles) {
				if (owned.getProductId().equals(bundle.getProductId()))
					return true;
			}
		}
		return false;
	}

	/**
	 * Asks the server about this client's app id and returns the reply, or null on any failure.
	 * confirmRequired adopts the new id, updates the SSO token, reapplies the collections,
	 * confirms the id, then resyncs. firstRegistration does the same without the confirm step and
	 * also marks a first start. A pending reply returns before anything is applied.
	 */
	public ServerApi.AppIdResponse checkAppId(boolean update) {
		ServerApi.Result result = ServerApi.checkAppId(getState().getSettings().getAppIdUrl(),
				UserContext.getCurrent().getClientId());
		if (result.success) {
			ServerApi.AppIdResponse response = (ServerApi.AppIdResponse) result.data;
			if (response.success) {
				if (response.confirmRequired) {
					UserContext.getCurrent().setAppId(response.appId);
					if (hasSso())
						getSso().updateToken(response.ssoToken, false);
					applyState(appState, issueStore, archStore, update, true);
					ServerApi.confirmAppId(getState().getSettings().getAppIdConfirmUrl(),
							response.appId, UserContext.getCurrent().getClientId());
					getInstance().refreshSync();
				} else if (response.firstRegistration) {
					UserContext.getCurrent().setAppId(response.appId);
					if (hasSso())
						getSso().updateToken(response.ssoToken, false);
					applyState(appState, issueStore, archStore, update, true);
					getInstance().refreshSync();
					markFirstStart();
				} else {
					if (response.pending)
						return response;
					if (hasSso())
						getSso().updateToken(response.ssoToken, false);
					applyState(appState, issueStore, archStore, update, true);
					getInstance().refreshSync();
				}
				return response;
			}
		}
		return null;
	}

	public boolean isSecureDownload() {
		// The download is secure only when the settings' "secureDownload" parameter equals the
		// string "1".
		AppState state = getState();
		return state != null && state.getSettings() != null
				&& state.getSettings().getParam("secureDownload") != null
				&& state.getSettings().getParam("secureDownload").equals("1");
	}

	@Override
	public void requestAppId(boolean fail) {
		// Throws IllegalStateException with a NoSuchMethodException cause; subclasses that use app
		// ids must override this.
		throw new IllegalStateException("Implement this method in subclass if AppID is used - no resources in this P4Pengine version yet", new NoSuchMethodException());
	}

	public Date getServerDate() {
		// A stored value of -1 means no server time is known, so null is returned.
		if (getServerTimeMillis() == -1)
			return null;

		return new Date(getServerTimeMillis());
	}

	public void setAppId(String newId) {
		// Same pattern as requestAppId; refreshAppState rethrows exactly this cause when handling
		// status 3.
		throw new IllegalStateException("Implement this method in subclass if AppID is used - no resources in this P4Pengine version yet", new NoSuchMethodException());
	}

	public long getServerTimeMillis() {
		// -1 when "currServerTime" was never stored.
		return getPreferences().getLong("currServerTime", -1);
	}

	public synchronized ArchiveStore getPurchaseStore() {
		return this.archStore;
	}

	/**
	 * Opens the per-user stores under the external files directory. Keys are derived from the user
	 * plus the install id, so another user or install cannot open them. onStoreLoaded runs before
	 * the archive loads. The push store reuses the archive key. Must run before any code calls
	 * getIssueStore or getPurchaseStore.
	 */
	public synchronized void loadStores(String user) {
		String installId = UserContext.getInstallId();
		String docPath = UserContext.getStorePath(user, "am");
		String archPath = UserContext.getStorePath(user, "arch");

		File storeDir = new File(getStorageDir(), docPath);
		File archiveDir = new File(getStorageDir(), archPath);

		this.issueStore = new AccessStore(storeDir.getAbsolutePath(),
				AppConfig.current.issueStoreKey(user + installId));
		this.issueStore.load();

		this.onStoreLoaded(issueStore);

		this.archStore = new ArchiveStore(archiveDir.getAbsolutePath(),
				AppConfig.current.archiveStoreKey(user + installId));
		this.archStore.load();

		String pushPath = UserContext.getStorePath(user, "push");

		PushManager.init(new File(getStorageDir(), pushPath).getAbsolutePath(),
				AppConfig.current.archiveStoreKey(user + installId));

		this.onDataStoreLoaded(this.archStore);
	}

	protected void stopTasks() {
		try {
			// With no pending dialog, the NullPointerException is caught and the field is simply
			// cleared.
			reconnectDialog.dismiss();
		} catch (Throwable t) {
		}

		reconnectDialog = null;
	}

	/**
	 * Initializes downloads, caches, storage and billing. initialized becomes true only after
	 * every step succeeds, so a failure is swallowed and the next call starts again from the
	 * beginning.
	 */
	public void initApp(P4PActivity act) {
		try {
			if (this.initialized)
				return;

			GlobalAppMonitor.register(this);

			IssueDownloads.Config config = IssueDownloads.getInstance().createConfig(true);

			ImageLoader.init(this.getApplicationContext(), getExternalCacheDir());
			FileCache.init(this.getApplicationContext(), getExternalCacheDir());

			DownloadManager.init(this.getApplicationContext(), config);

			storage = new Storage(this.getApplicationContext());
			initPush();

			this.initialized = true;
		} catch (Throwable t) {
		}
	}

	public void flushPending() {
		// Flushes only the sync objects that report pending changes.
		for (AccessSync sync : AccessSync.getAll()) {
			if (sync.isPending())
				sync.flush();
		}
	}

	public boolean isAutoDeleteEnabled() {
		return getPreferences().getBoolean("autoDeleteOldIssuesEnabled",
				defaultAutoDeleteEnabled);
	}

	/**
	 * Records this device in the backup preferences and marks a first start only when no stored id
	 * matches it. The set is copied before being changed because SharedPreferences must not have
	 * its returned set modified. dataChanged asks Android backup to save the new set.
	 */
	protected void markFirstStart() {
		SharedPreferences preferences = getBackupPreferences();
		Set<String> appRunnedOnDevicesSet = new HashSet<String>(preferences.getStringSet(
				"prefAppRunnedOnDevicesSet", new HashSet<String>()));

		DeviceIdentifier device = new DeviceIdentifier(this);

		for (String s : appRunnedOnDevicesSet) {
			if (DeviceIdentifier.matches(s, device.getId()))
				return;
		}

		appRunnedOnDevicesSet.add(device.getId());

		preferences.edit().putStringSet("prefAppRunnedOnDevicesSet",
				appRunnedOnDevicesSet).commit();

		BackupManager.dataChanged(this.getPackageName());
		this.firstStart = true;
		EventTracker.postEvent("evAppFirstStartOnThisDevice", null);
	}

	protected void onStoreLoaded(AccessStore store) {
	}

	/**
	 * Starts downloading an issue. It refuses, with an alert, when a download is already running.
	 * The issue is added to the archive and saved, and unlocked when purchased or covered by an
	 * active subscription. An unfinished download gets a PDF preparer for PDF paths, is started,
	 * and is logged. Returns true only when a download was started by this call.
	 */
	public boolean downloadIssue(final Issue issue) {
		try {
			if (IssueDownloads.getInstance().isDownloading(issue)) {
				this.getActivity().showAlert(null,
						getString(R.string.TITLE_PPD_FILE_IN_DOWNLOAD),
						getString(R.string.TEXT_FILE_ALREADY_IN_DOWNLOAD), null);
				return false;
			}
		} catch (Throwable t) {
			// Reached when the alert fails, for instance without an activity; the method still
			// stops if a download is running, and continues otherwise.
			if (IssueDownloads.getInstance().isDownloading(issue))
				return false;
		}

		ArchiveStore purchData = getInstance().getPurchaseStore();

		DownloadState download = getDownloadAdd(issue);

		DownloadController controller = download.getTask(true);
		// Listening here routes download changes to onDownloadStateChanged, which prunes licenses.
		controller.addListener(this);

		purchData.addIssue(issue, true);

		purchData.save();

		if (getIssueStore().isPurchased(issue)
				|| getIssueStore().hasActiveAbo(issue.getPublication(),
						UserContext.getCurrent().getUserId())) {
			getIssueStore().unlockIssue(issue);
		}
		// state 3: download already finished
		if (download.getStatus() != 3) {
			if (Issue.isPdfPath(download.getPath())) {
				// The PDF is prepared with the issue's key and key id after download, using the
				// same secure flag as the download.
				controller.addPostProcessor(new PdfPPDService.PdfPreparer(download.getFile(),
						issue.getPdfKey(), issue.getPdfKeyId(), isSecureDownload(), false));
			}

			if (controller.start()) {
				// The download is logged as a background download when the app is not in the
				// foreground.
				getEventLogger().logDownload(issue.getId(), !GlobalAppMonitor.isInForeground(),
						getInstance().getCurrentSeconds());
				return true;
			}
		}

		return false;
	}

	protected void onAppStart() {
	}

	protected void onAppStop() {
	}

	/**
	 * Runs on the UI thread. The first run shows a retry/quit dialog unless it was cancelled; once
	 * dismiss has set cancelled, the next run closes the dialog. Retry reschedules this same
	 * instance after reconnectDelay.
	 */
	class ReconnectDialog extends UiRunnable {
		AlertDialog adialog;
		boolean cancelled = false;

		@Override
		protected void runOnUi() {
			try {
				if (!this.cancelled) {
					AlertDialog.Builder builder = new AlertDialog.Builder(activity);
					builder.setMessage(R.string.ALERT_NETWORK_UNAVAILABLE);

					builder.setPositiveButton(R.string.BUTTON_NETWORK_RETRY,
							new DialogInterface.OnClickListener() {

								@Override
								public void onClick(DialogInterface dialog, int which) {
									try {
										getActivity().schedule(reconnectDialog,
												AppConfig.reconnectDelay);
									} catch (Throwable t) {
									}
								}
							});
					builder.setNegativeButton(R.string.BUTTON_NETWORK_QUIT,
							new DialogInterface.OnClickListener() {

								@Override
								public void onClick(DialogInterface dialog, int which) {
									try {
										// Quit exits the process only while a login task exists.
										// It first takes the task's lock, so an exit waits for any
										// code holding that lock.
										UiTask<Boolean, Void, AppState> task = loginTask;
										if (task != null) {
											synchronized (task) {
												System.exit(0);
											}
										}
									} catch (Throwable t) {
									}
								}
							});

					adialog = builder.create();
					adialog.setCanceledOnTouchOutside(false);
					adialog.setCancelable(true);

					adialog.show();
					return;
				}
			} catch (Throwable t) {
				// Any failure while building the dialog just returns; nothing is shown.
				return;
			}
			try {
				this.adialog.cancel();
				adialog = null;
			} catch (Throwable t) {
			}
		}

		public void dismiss() {
			// Marks the dialog cancelled and reruns it on the UI thread, which closes it. A
			// missing activity throws here, and stopTasks catches that.
			cancelled = true;
			activity.runOnUiThread(this);
		}
	}

	/**
	 * Set as initListener to receive the state from refreshAppState instead of the activity.
	 */
	public interface OnInitListener {
		void onAppInit(AppState state);
	}
}
