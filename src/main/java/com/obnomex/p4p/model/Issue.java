/*
 * Adds the sale and download data to a catalog document: file urls, variant urls, file size, key
 * and the single-issue product id. Setters return this so the catalog can chain them. The set,
 * publication and single bundle are reached through the group link, which is only an IssueSet
 * after the document was added to one.
 */
package com.obnomex.p4p.model;

import java.util.Date;

/**
 * A document as the engine sells and downloads it: its set (publication), bundles and files.
 * The file urls come from the catalog; the pdf key protects the prepared file.
 */
public class Issue extends Publication {

	private String title;
	private String pdfUrl;
	private String htmlUrl;
	private String metadataUrl;
	private String previewUrl;
	private String previewMetadataUrl;
	private String[] variantPdfUrls;
	private String[] variantMetadataUrls;
	private long fileSize;
	private String pdfKey;
	private String pdfKeyId;
	private String singleProductId;

	public Issue(int id, int setId, String name, Date date, boolean free, boolean tablet) {
		super(id, setId, name, date, free, tablet);
		// The title starts as the name and has no setter.
		this.title = name;
	}

	/** Sets the file urls and size as the catalog lists them. */
	public Issue setFiles(String pdfUrl, String htmlUrl, String metadataUrl, String previewUrl,
			String previewMetadataUrl, long fileSize) {
		this.pdfUrl = pdfUrl;
		this.htmlUrl = htmlUrl;
		this.metadataUrl = metadataUrl;
		this.previewUrl = previewUrl;
		this.previewMetadataUrl = previewMetadataUrl;
		this.fileSize = fileSize;
		return this;
	}

	public Issue setVariants(String[] pdfUrls, String[] metadataUrls) {
		this.variantPdfUrls = pdfUrls;
		this.variantMetadataUrls = metadataUrls;
		return this;
	}

	public Issue setPdfKey(String keyId, String key) {
		this.pdfKeyId = keyId;
		this.pdfKey = key;
		return this;
	}

	/** The product id of the single-issue bundle that sells this issue, if any. */
	public Issue setSingleProductId(String productId) {
		this.singleProductId = productId;
		return this;
	}

	public static boolean isPdfPath(String path) {
		return path != null && path.toLowerCase().endsWith(".pdf");
	}

	public int getSetId() {
		// The set id is the document's group id.
		return groupId;
	}

	public IssueSet getIssueSet() {
		// Null until the issue has been added to an IssueSet (and again after deserialization, as
		// the group link is transient).
		return group instanceof IssueSet ? (IssueSet) group : null;
	}

	public Periodical getPublication() {
		IssueSet set = getIssueSet();
		return set != null ? set.getPublication() : null;
	}

	public Bundle getSingleBundle() {
		IssueSet set = getIssueSet();
		// Needs both the set and a product id; the bundle is then looked up in the set ignoring
		// case.
		if (set == null || singleProductId == null)
			return null;
		return set.getBundle(singleProductId);
	}

	public String getTitle() {
		return title;
	}

	public String getDownloadId() {
		// E.g. id 4711 downloads as "4711" and its preview as "4711.preview", so the two never
		// share an id.
		return Integer.toString(id);
	}

	public String getPreviewDownloadId() {
		return id + ".preview";
	}

	public String getPdfUrl() {
		return pdfUrl;
	}

	public String getHtmlUrl() {
		return htmlUrl;
	}

	public String getMetadataUrl() {
		return metadataUrl;
	}

	public String getPreviewUrl() {
		return previewUrl;
	}

	public String getPreviewMetadataUrl() {
		return previewMetadataUrl;
	}

	public long getFileSize() {
		return fileSize;
	}

	public boolean hasVariants() {
		// An empty array counts as no variants.
		return variantPdfUrls != null && variantPdfUrls.length > 0;
	}

	/** Variants are numbered from 1. */
	public String getVariantPdfUrl(int variant) {
		// E.g. with three urls, variant 2 reads index 1; variant 0 or 4 gives null.
		return variantPdfUrls != null && variant >= 1 && variant <= variantPdfUrls.length
				? variantPdfUrls[variant - 1] : null;
	}

	public String getVariantMetadataUrl(int variant) {
		// Checked against its own array, so pdf and metadata variant lists may differ in length.
		return variantMetadataUrls != null && variant >= 1 && variant <= variantMetadataUrls.length
				? variantMetadataUrls[variant - 1] : null;
	}

	public String getPdfKey() {
		return pdfKey;
	}

	public String getPdfKeyId() {
		return pdfKeyId;
	}
}
