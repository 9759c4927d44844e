/*
 * Immutable message value built from server JSON or restored from a Parcel; both paths feed the
 * same five-field constructor.
 */
package com.obnomex.p4p.inappmsg;

import android.os.Parcel;
import android.os.Parcelable;

import org.json.JSONObject;

/**
 * A message from the server shown in the app's message dialog: type "HTML" (the page at url, or
 * the HTML content), "TEXT" (plain content) or "COUPON" (a coupon whose access the server has
 * granted; code names the coupon).
 */
public class InappMessage implements Parcelable {

	private final String id;
	private final String type;
	private final String content;
	private final String url;
	private final String code;

	public InappMessage(String id, String type, String content, String url, String code) {
		this.id = id;
		this.type = type;
		this.content = content;
		this.url = url;
		this.code = code;
	}

	public static InappMessage fromJson(JSONObject o) {
		// Missing keys give a type of "TEXT" and null content, url and code; a missing id gives
		// optString's empty string, which then becomes the message's preferences key.
		return new InappMessage(o.optString("id"), o.optString("type", "TEXT"),
				o.optString("content", null), o.optString("url", null), o.optString("code", null));
	}

	public String getId() {
		return id;
	}

	public String getType() {
		return type;
	}

	public String getContent() {
		return content;
	}

	public String getUrl() {
		return url;
	}

	public String getCode() {
		return code;
	}

	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(Parcel out, int flags) {
		// The write order here must stay exactly the read order in createFromParcel, since Parcel
		// fields carry no names; adding a field means adding it to both at the same position.
		out.writeString(id);
		out.writeString(type);
		out.writeString(content);
		out.writeString(url);
		out.writeString(code);
	}

	public static final Creator<InappMessage> CREATOR = new Creator<InappMessage>() {
		@Override
		public InappMessage createFromParcel(Parcel in) {
			// Arguments are evaluated left to right, so the five reads fill id, type, content, url
			// and code in the order writeToParcel wrote them.
			return new InappMessage(in.readString(), in.readString(), in.readString(), in.readString(), in.readString());
		}

		@Override
		public InappMessage[] newArray(int size) {
			return new InappMessage[size];
		}
	};
}
