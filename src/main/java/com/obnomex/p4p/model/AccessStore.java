/*
 * Keeps every access entry, purchase record, print abo, pending offer and unlocked file set in one
 * Data object that load() replaces and save() writes to the StoreFile. Adders create Entry
 * subclasses whose grants() decides whether they count and whose covers() decides which dates they
 * span; the queries combine both. Purchase adders save at once and queue a Purchase in memory
 * until markDelivered, while access adders leave saving to the caller. Almost every method locks
 * the store, so the lists can be read and changed from several threads.
 */
package com.obnomex.p4p.model;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Vector;

import com.obnomex.p4p.AppConfig;
import com.obnomex.p4p.AppState;
import com.obnomex.p4p.ServerApi;

/**
 * The reader's access, kept in an encrypted file: access granted by the server's collections,
 * purchase records from billing (validated with the server when AppConfig.validatePurchases()
 * is on), print abos, and offers whose redemption is still pending.
 */
public class AccessStore implements AccessChecker, AccessManager {

	/** The window of an abo. */
	public static class Period {
		public final Date start;
		public final Date end;

		Period(Date start, Date end) {
			this.start = start;
			this.end = end;
		}
	}

	/**
	 * COUPON marks entries bought through a coupon-purchase bundle, so clearing ISSUE or ABO
	 * access leaves them alone.
	 */
	enum Kind {
		ISSUE, ABO, BUNDLE, UNKNOWN, COUPON, PRINTABO
	}

	/** One access or purchase record. */
	public static abstract class Entry implements Serializable {
		Kind kind;
		/**
		 * True for purchase records, which start unvalidated and survive the clear methods; false
		 * for access granted by the server.
		 */
		boolean record;
		String productId, orderId, receipt, signature, price, currency;
		int setId, issueId;
		Date startDate, endDate;
		/**
		 * Three states: waiting (neither flag), validated, or refused; getUnvalidatedEntries lists
		 * only records still waiting.
		 */
		boolean validated, refused;

		Entry(Kind kind, boolean record, String productId, int setId, int issueId, Date start,
				Date end, String orderId, String receipt, String signature) {
			this.kind = kind;
			this.record = record;
			this.productId = productId;
			this.setId = setId;
			this.issueId = issueId;
			this.startDate = start;
			this.endDate = end;
			this.orderId = orderId;
			this.receipt = receipt;
			this.signature = signature;
			// Access from the server needs no validation; purchase records do.
			this.validated = !record;
		}

		public String getProductId() {
			return productId;
		}

		public String getOrderId() {
			return orderId;
		}

		public int getSetId() {
			return setId;
		}

		public int getIssueId() {
			return issueId;
		}

		public Date getStartDate() {
			return startDate;
		}

		public Date getEndDate() {
			return endDate;
		}

		public String getReceipt() {
			return receipt;
		}

		public String getSignature() {
			return signature;
		}

		public String getPrice() {
			return price;
		}

		public String getCurrency() {
			return currency;
		}

		public boolean isValidated() {
			return validated;
		}

		/**
		 * Also lifts an earlier refusal, so a later validation wins.
		 */
		public void markValidated() {
			validated = true;
			refused = false;
		}

		/** A granted response validates the entry and takes its window; otherwise it is refused. */
		public void applyResponse(ServerApi.AccessResponse response) {
			if (response.isGranted()) {
				markValidated();
				// A granted response without dates keeps the entry's own window.
				if (response.startDate != null)
					startDate = response.startDate;
				if (response.endDate != null)
					endDate = response.endDate;
			} else {
				validated = false;
				refused = true;
			}
		}

		/** Refused entries never grant; unvalidated records only while validation is off. */
		boolean grants() {
			// An unvalidated record grants only while validatePurchases() is off; turning
			// validation on withdraws it until the server answers.
			return !refused && (validated || !AppConfig.validatePurchases());
		}

		abstract boolean covers(Date date);
	}

	/** Access to one issue. */
	public static class SingleEntry extends Entry implements DocumentEntitlement {
		SingleEntry(Kind kind, boolean record, String productId, int setId, int issueId,
				Date date, String orderId, String receipt, String signature) {
			super(kind, record, productId, setId, issueId, date, null, orderId, receipt,
					signature);
		}

		@Override
		public int getGroupId() {
			return setId;
		}

		@Override
		public int getDocumentId() {
			return issueId;
		}

		@Override
		boolean covers(Date date) {
			// Matches any time on the issue date's day; hasAccess instead matches single entries
			// by issue id.
			return startDate != null && Document.sameDay(startDate, date);
		}
	}

	/** Access to all issues of a set from start (inclusive) to end (exclusive). */
	public static class AboEntry extends Entry implements Entitlement {
		AboEntry(Kind kind, boolean record, String productId, int setId, Date start, Date end,
				String orderId, String receipt, String signature) {
			super(kind, record, productId, setId, -1, start, end, orderId, receipt, signature);
		}

		@Override
		public int getGroupId() {
			return setId;
		}

		@Override
		boolean covers(Date date) {
			// Start is inclusive and end exclusive: a window from day 0 to day 30 covers day 29
			// but not day 30; a null end never expires.
			return !date.before(startDate) && (endDate == null || date.before(endDate));
		}
	}

	/** A print subscription, confirmed by the server; it unlocks its set from its start. */
	public static class PrintAboEntry extends Entry implements Entitlement {
		PrintAboEntry(String productId, int setId, Date start) {
			// The product id doubles as order id, so findByOrderId finds it by that name; issue id
			// 0 marks no single issue.
			super(Kind.PRINTABO, true, productId, setId, 0, start, null, productId, null, null);
		}

		public void markConfirmed() {
			markValidated();
		}

		@Override
		public int getGroupId() {
			return setId;
		}

		@Override
		boolean grants() {
			// Ignores validatePurchases(), so a print abo grants only after markConfirmed or a
			// granted response.
			return validated && !refused;
		}

		@Override
		boolean covers(Date date) {
			// No end date: once started, the abo covers every later date.
			return !date.before(startDate);
		}
	}

	/**
	 * A bought offer waiting for redemption, keeping the offer's id and product with the payment
	 * details.
	 */
	private static class PendingOffer implements Serializable {
		final String offerId, productId, orderId, receipt, signature, price, currency;

		PendingOffer(Offer offer, String orderId, String receipt, String signature,
				String price, String currency) {
			this.offerId = offer.getId();
			this.productId = offer.getProductId();
			this.orderId = orderId;
			this.receipt = receipt;
			this.signature = signature;
			this.price = price;
			this.currency = currency;
		}
	}

	/**
	 * Everything that is persisted; pendingPurchases and listeners are not in it and are lost when
	 * the process ends.
	 */
	private static class Data implements Serializable {
		ArrayList<Entry> entries = new ArrayList<Entry>();
		ArrayList<Entry> printAbos = new ArrayList<Entry>();
		ArrayList<PendingOffer> pendingOffers = new ArrayList<PendingOffer>();
		HashMap<Integer, String[]> unlocked = new HashMap<Integer, String[]>();
	}

	private final StoreFile file;
	private Data data = new Data();
	/**
	 * Filled by the purchase adders and emptied by markDelivered or clearPendingPurchases.
	 */
	private final List<Purchase> pendingPurchases = new ArrayList<Purchase>();
	private final List<AccessListener> listeners = new ArrayList<AccessListener>();

	public AccessStore(String path, String key) {
		this.file = new StoreFile(path, key);
	}

	public synchronized void load() {
		Object stored = file.read();
		// Any other result from the file, including null, leaves the current data untouched, so a
		// fresh store stays empty.
		if (stored instanceof Data)
			data = (Data) stored;
	}

	public synchronized boolean save() {
		return file.write(data);
	}

	private static Kind kindOf(Bundle bundle, Kind plain) {
		// A null bundle falls back to the plain kind; only COUPON_PURCHASE bundles change it.
		return bundle != null && bundle.getType() == Bundle.Type.COUPON_PURCHASE ? Kind.COUPON
				: plain;
	}

	// --- adding ---

	public synchronized SingleEntry addIssueAccess(Issue issue, Bundle bundle, String orderId,
			String receipt, String signature) {
		// Not saved here; server access is added in batches and the caller saves once.
		SingleEntry e = new SingleEntry(kindOf(bundle, Kind.ISSUE), false, bundle.getProductId(),
				issue.getSetId(), issue.getId(), issue.getDate(), orderId, receipt, signature);
		data.entries.add(e);
		return e;
	}

	/** A repeated delivery of the same order returns the stored record. */
	public synchronized Entry addIssuePurchase(Issue issue, Bundle bundle, String orderId,
			String receipt, String signature, String price, String currency) {
		// A null order id matches nothing, so such purchases are never merged.
		Entry e = findByOrderId(orderId);
		if (e != null)
			return e;
		e = new SingleEntry(kindOf(bundle, Kind.ISSUE), true, bundle.getProductId(),
				issue.getSetId(), issue.getId(), issue.getDate(), orderId, receipt, signature);
		e.price = price;
		e.currency = currency;
		data.entries.add(e);
		// Queued for every issue purchase, even one without a receipt.
		addPending(bundle, issue, orderId, receipt, signature, price, currency);
		save();
		return e;
	}

	public synchronized AboEntry addAboAccess(IssueSet set, Bundle bundle, Date start, Date end,
			String orderId, String receipt, String signature) {
		AboEntry e = new AboEntry(kindOf(bundle, Kind.ABO), false, bundle.getProductId(),
				set.getId(), start, end, orderId, receipt, signature);
		data.entries.add(e);
		return e;
	}

	public synchronized AboEntry addAboPurchase(IssueSet set, Bundle bundle, Date start,
			Date end, String orderId, String receipt, String signature, String price,
			String currency) {
		AboEntry e = new AboEntry(kindOf(bundle, Kind.ABO), true, bundle.getProductId(),
				set.getId(), start, end, orderId, receipt, signature);
		e.price = price;
		e.currency = currency;
		data.entries.add(e);
		// Unlike issues, an abo purchase without a receipt is recorded but not queued for
		// delivery, and repeats are not merged.
		if (receipt != null)
			addPending(bundle, null, orderId, receipt, signature, price, currency);
		save();
		return e;
	}

	public synchronized AboEntry addBundleAccess(IssueSet set, String productId, int type,
			Date start, Date end, String orderId, String receipt, String signature) {
		// Always kind BUNDLE, whatever the bundle type, so only clearBundleAccess removes it.
		AboEntry e = new AboEntry(Kind.BUNDLE, false, productId, set.getId(), start, end,
				orderId, receipt, signature);
		data.entries.add(e);
		return e;
	}

	public synchronized SingleEntry addBundleIssueAccess(Issue issue, String productId,
			String orderId, String receipt, String signature) {
		SingleEntry e = new SingleEntry(Kind.BUNDLE, false, productId, issue.getSetId(),
				issue.getId(), issue.getDate(), orderId, receipt, signature);
		data.entries.add(e);
		return e;
	}

	/** Access to an issue the catalog does not list (yet), kept by id and date. */
	public synchronized SingleEntry addUnknownIssueAccess(IssueSet set, int issueId, Date date,
			String productId, String orderId, String receipt, String signature) {
		// UNKNOWN entries are matched by issue id and day like other single entries.
		SingleEntry e = new SingleEntry(Kind.UNKNOWN, false, productId, set.getId(), issueId,
				date, orderId, receipt, signature);
		data.entries.add(e);
		return e;
	}

	public synchronized void addPendingOffer(Offer offer, String orderId, String receipt,
			String signature, String price, String currency) {
		data.pendingOffers.add(new PendingOffer(offer, orderId, receipt, signature, price,
				currency));
		save();
	}

	public synchronized PrintAboEntry addPrintAbo(IssueSet set, String customer, String abo,
			Date start) {
		// The product id is "PrintAbo.", customer, ".", abo; the entry starts unconfirmed and is
		// not saved here.
		PrintAboEntry e = new PrintAboEntry("PrintAbo." + customer + "." + abo, set.getId(),
				start);
		data.printAbos.add(e);
		return e;
	}

	private void addPending(Bundle bundle, Issue issue, String orderId, String receipt,
			String signature, String price, String currency) {
		// Holds no issue for abo purchases; the order id lets markDelivered match a later copy.
		Purchase p = new Purchase(bundle, issue, receipt, signature).setOrderId(orderId)
				.setPrice(price, currency);
		pendingPurchases.add(p);
	}

	// --- clearing ---

	private void clear(Kind kind) {
		// Walks backwards so removing an element does not shift entries still to be checked;
		// records of the kind are kept.
		for (int i = data.entries.size() - 1; i >= 0; i--) {
			Entry e = data.entries.get(i);
			if (e.kind == kind && !e.record)
				data.entries.remove(i);
		}
	}

	public synchronized void clearIssueAccess() {
		clear(Kind.ISSUE);
	}

	public synchronized void clearAboAccess() {
		clear(Kind.ABO);
	}

	public synchronized void clearCouponAccess() {
		clear(Kind.COUPON);
	}

	public synchronized void clearUnknownIssueAccess() {
		clear(Kind.UNKNOWN);
	}

	public synchronized void clearBundleAccess() {
		clear(Kind.BUNDLE);
	}

	public synchronized void clearPrintAbos() {
		// Drops confirmed and unconfirmed print abos alike.
		data.printAbos.clear();
	}

	public synchronized void clearPendingPurchases() {
		pendingPurchases.clear();
	}

	// --- print abos ---

	/** The live list; callers may add entries found earlier. */
	public List<Entry> getPrintAbos() {
		return data.printAbos;
	}

	public synchronized Entry findPrintAbo(String productId) {
		return findPrintAboIn(productId, data.printAbos);
	}

	public Entry findPrintAboIn(String productId, List<?> list) {
		// Accepts a list of any type and skips non-entries, so callers can search lists they built
		// before adding them.
		for (Object o : list) {
			if (o instanceof Entry && ((Entry) o).productId.equals(productId))
				return (Entry) o;
		}
		return null;
	}

	/** Drops print abos of sets the state no longer lists. */
	public synchronized void syncPrintAbos(AppState state) {
		if (state == null || state.getCatalog() == null)
			return;
		// A missing state or catalog leaves the list as is, rather than dropping every abo.
		for (int i = data.printAbos.size() - 1; i >= 0; i--) {
			if (state.getCatalog().getSet(data.printAbos.get(i).setId) == null)
				data.printAbos.remove(i);
		}
	}

	// --- queries ---

	public synchronized List<Entry> getEntries() {
		// A new list each call, entries first then print abos, so callers can iterate without
		// holding the lock.
		List<Entry> all = new ArrayList<Entry>(data.entries);
		all.addAll(data.printAbos);
		return all;
	}

	/** Purchase records and print abos the server has neither validated nor refused. */
	public synchronized Vector<Entry> getUnvalidatedEntries() {
		Vector<Entry> result = new Vector<Entry>();
		for (Entry e : getEntries()) {
			if (e.record && !e.validated && !e.refused)
				result.add(e);
		}
		return result;
	}

	public synchronized Entry findByOrderId(String orderId) {
		// Null order ids never match, even against entries stored without one.
		if (orderId == null)
			return null;
		for (Entry e : getEntries()) {
			if (orderId.equals(e.orderId))
				return e;
		}
		return null;
	}

	/** A purchase record of either product id. */
	public synchronized Entry findByProduct(String productId, String otherProductId) {
		// Searches only data.entries, not print abos, and is case-insensitive; the first matching
		// record in insertion order wins.
		for (Entry e : data.entries) {
			if (e.record && (e.productId.equalsIgnoreCase(productId)
					|| e.productId.equalsIgnoreCase(otherProductId)))
				return e;
		}
		return null;
	}

	/** Purchases recorded but not yet confirmed with billing. */
	public synchronized List<Purchase> getPendingPurchases() {
		return new ArrayList<Purchase>(pendingPurchases);
	}

	public synchronized void markDelivered(Purchase purchase) {
		for (int i = pendingPurchases.size() - 1; i >= 0; i--) {
			Purchase p = pendingPurchases.get(i);
			// Removes every queued purchase that is the same object or shares a non-null order id.
			if (p == purchase || (p.getOrderId() != null
					&& p.getOrderId().equals(purchase.getOrderId())))
				pendingPurchases.remove(i);
		}
	}

	public synchronized boolean hasIssuePurchase(String productId) {
		for (Entry e : data.entries) {
			// Counts only records that currently grant, so a refused purchase returns false.
			if (e.record && e instanceof SingleEntry && e.productId.equalsIgnoreCase(productId)
					&& e.grants())
				return true;
		}
		return false;
	}

	/** Whether an abo of that set and product covers from..end. */
	public synchronized boolean hasAboAccess(IssueSet set, Bundle bundle, Date from, Date end) {
		for (Entry e : data.entries) {
			// The entry must contain the whole window: entry day 0–30 answers yes for 5–30 and no
			// for 5–31; open-ended entries never count.
			if (e instanceof AboEntry && e.setId == set.getId()
					&& e.productId.equalsIgnoreCase(bundle.getProductId())
					&& !e.startDate.after(from) && e.endDate != null && !e.endDate.before(end))
				return true;
		}
		return false;
	}

	public synchronized boolean isPurchased(Issue issue) {
		for (Entry e : data.entries) {
			// Any granting single-issue entry counts, server access as well as purchase records.
			if (e instanceof SingleEntry && e.issueId == issue.getId() && e.grants())
				return true;
		}
		return false;
	}

	/** An abo of the publication's set that runs now. */
	public synchronized boolean hasActiveAbo(Periodical publication, String userId) {
		if (publication == null || publication.getIssueSet() == null)
			return false;
		Date now = new Date();
		for (Entry e : getEntries()) {
			// Abo, bundle and print abo entries of the set count when they grant and cover this
			// moment.
			if (!(e instanceof SingleEntry) && e.setId == publication.getIssueSet().getId()
					&& e.grants() && e.covers(now))
				return true;
		}
		return false;
	}

	/** An abo of the region group's set that runs now (the audio articles of a region). */
	public synchronized boolean hasAccessTo(DocumentGroup region) {
		Date now = new Date();
		for (Entry e : getEntries()) {
			if (!(e instanceof SingleEntry) && e.setId == region.getId() && e.grants() && e.covers(now))
				return true;
		}
		return false;
	}

	/** Records the files of an issue the reader may open. */
	public synchronized void unlockIssue(Issue issue) {
		// Stores the pdf, html and metadata URLs in that order, replacing earlier ones, and saves
		// on every call.
		data.unlocked.put(issue.getId(), new String[] {issue.getPdfUrl(), issue.getHtmlUrl(),
				issue.getMetadataUrl()});
		save();
	}

	/** Unlocks the issues among the documents that the reader has access to. */
	public synchronized void addIssues(java.util.Collection<? extends Document> docs) {
		for (Document d : docs) {
			// Each unlocked issue triggers its own save through unlockIssue.
			if (d instanceof Issue && hasAccess((Issue) d))
				unlockIssue((Issue) d);
		}
	}

	/** The files of an unlocked issue, else null. */
	public synchronized String[] getFiles(Issue issue) {
		// Returns the stored array itself, so writing into it changes the store's data.
		return data.unlocked.get(issue.getId());
	}

	@Override
	public synchronized boolean hasAccess(Issue issue) {
		// Free issues need no entry at all.
		if (issue.isFree())
			return true;
		for (Entry e : getEntries()) {
			if (!e.grants())
				continue;
			// Single entries match by issue id, whatever their day; all others need the issue's
			// set and a covered issue date.
			if (e instanceof SingleEntry ? e.issueId == issue.getId()
					: e.setId == issue.getSetId() && e.covers(issue.getDate()))
				return true;
		}
		return false;
	}

	@Override
	public boolean hasAccess(Document doc) {
		if (doc instanceof Issue)
			return hasAccess((Issue) doc);
		// Non-issue documents are open only when free.
		return doc.isFree();
	}

	@Override
	public synchronized List<Entitlement> getEntitlements(Date date) {
		List<Entitlement> result = new ArrayList<Entitlement>();
		for (Entry e : getEntries()) {
			// Relies on every Entry subclass implementing Entitlement; a new subclass that does
			// not would throw ClassCastException here.
			if (e.grants() && e.covers(date))
				result.add((Entitlement) e);
		}
		return result;
	}

	@Override
	public synchronized void addListener(AccessListener listener) {
		// Registering the same listener twice has no effect.
		if (!listeners.contains(listener))
			listeners.add(listener);
	}

	/** Asks the listeners to refresh the access, e.g. after a subscription source changed. */
	public void requestRefresh(String source) {
		List<AccessListener> copy;
		synchronized (this) {
			// Listeners are called on a copy outside the lock, so one may call addListener during
			// notification, and other threads are not kept waiting on the store while callbacks
			// run.
			copy = new ArrayList<AccessListener>(listeners);
		}
		for (AccessListener l : copy)
			l.onRefreshRequested(source);
	}

	// --- abo arithmetic ---

	/** The abo window of a bundle bought at an issue: from its date for one period. */
	public static Period getAboPeriod(Bundle bundle, String userId, Issue issue) {
		// Without an issue the window starts now; the period type is added as a number of days, so
		// 30 gives a 30-day window.
		Date start = issue != null ? issue.getDate() : new Date();
		Calendar calendar = Calendar.getInstance();
		calendar.setTime(start);
		calendar.add(Calendar.DAY_OF_YEAR, bundle.getPeriodType());
		return new Period(start, calendar.getTime());
	}

	/** The number of 30-day slots a window spans, at least 1. */
	public static int getSlotCount(Date start, Date end) {
		// Whole days only, fractions dropped; 31 days gives (31 + 29) / 30 = 2 slots, 30 days
		// gives 1, and zero or a negative span still gives 1.
		long days = (end.getTime() - start.getTime()) / (24L * 3600 * 1000);
		return (int) Math.max(1, (days + 29) / 30);
	}
}
