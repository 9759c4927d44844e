/*
 * Holds one featured article as six immutable values that travel in three forms: parsed from a
 * JSON feed entry, written to and read from a data stream for the file caches, and flattened into
 * a Parcel. The group and document ids are resolved against the app's current catalog only when
 * asked, so an article can outlive its document. Ordering compares category, then title.
 */
package com.obnomex.baseapp.xmlfeatures;

import android.os.Parcel;
import android.os.Parcelable;

import com.obnomex.p4p.App;
import com.obnomex.p4p.model.Document;
import com.obnomex.p4p.model.DocumentGroup;

import org.json.JSONObject;

import java.io.DataInput;
import java.io.DataOutput;
import java.io.IOException;

/**
 * An article of the featured content: a piece of a document (its media id and key in the
 * document's article index) under a category (topic). Articles sort by category, then title.
 */
public class Article implements Parcelable, Comparable<Article> {
	private final String key;
	private final String mediaId;
	private final int groupId;
	private final int documentId;
	private final String category;
	private final String title;

	public Article(String key, String mediaId, int groupId, int documentId, String category, String title) {
		this.key = key;
		this.mediaId = mediaId;
		this.groupId = groupId;
		this.documentId = documentId;
		this.category = category;
		this.title = title;
	}

	/** One article of the feed. */
	public Article(JSONObject json) {
		// optString and optInt give empty text and 0 for missing keys, so an incomplete entry
		// still builds an article instead of throwing.
		this(json.optString("key"), json.optString("mediaId"), json.optInt("groupId"),
				json.optInt("documentId"), json.optString("category"), json.optString("title"));
	}

	/** Reads an article in the form write gives it. */
	public Article(DataInput in) throws IOException {
		// Java evaluates the arguments left to right, which makes this read the fields in exactly
		// the order write puts them. Changing one side alone corrupts every later field.
		this(in.readUTF(), in.readUTF(), in.readInt(), in.readInt(), in.readUTF(), in.readUTF());
	}

	public void write(DataOutput out) throws IOException {
		// writeUTF throws a NullPointerException for a null string, so every text field must be
		// non-null to be written.
		out.writeUTF(key);
		out.writeUTF(mediaId);
		out.writeInt(groupId);
		out.writeInt(documentId);
		out.writeUTF(category);
		out.writeUTF(title);
	}

	public String getKey() {
		return key;
	}

	public String getMediaId() {
		return mediaId;
	}

	public int getGroupId() {
		return groupId;
	}

	public int getDocumentId() {
		return documentId;
	}

	public String getCategory() {
		return category;
	}

	/** The article's document in the current catalog; null when the catalog no longer lists it. */
	public Document getDocument() {
		if (App.getInstance().getState() == null || App.getInstance().getState().getCatalog() == null)
			return null;
		return App.getInstance().getState().getCatalog().getDocument(documentId);
	}

	/** The article's group in the current catalog; null when the catalog no longer lists it. */
	public DocumentGroup getGroup() {
		if (App.getInstance().getState() == null || App.getInstance().getState().getCatalog() == null)
			return null;
		return App.getInstance().getState().getCatalog().getGroup(groupId);
	}

	@Override
	public int compareTo(Article other) {
		// Plain String comparison is case-sensitive: "Sport" sorts before "kultur" because 'S'
		// (83) is below 'k' (107).
		int c = category.compareTo(other.category);
		return c != 0 ? c : title.compareTo(other.title);
	}

	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {
		dest.writeString(key);
		dest.writeString(mediaId);
		dest.writeInt(groupId);
		dest.writeInt(documentId);
		dest.writeString(category);
		dest.writeString(title);
	}

	public static final Creator<Article> CREATOR = new Creator<Article>() {
		@Override
		public Article createFromParcel(Parcel in) {
			// Reads in the same left-to-right order as writeToParcel writes.
			return new Article(in.readString(), in.readString(), in.readInt(), in.readInt(),
					in.readString(), in.readString());
		}

		@Override
		public Article[] newArray(int size) {
			return new Article[size];
		}
	};
}
