/*
 * Fills in the video variant of GalleryFragment: the header icon and title, the config key that
 * names the list, and the Intent built for a tapped entry.
 */
package com.obnomex.baseapp;

import android.content.Intent;

import de.sz.obnomex.R;

import org.json.JSONObject;

/**
 * The videos named by the app config's "videoGalleryUrl": a JSON list of videos (title, url of
 * the video's page). A tap plays the video's page in PictureViewActivity.
 */
public class VideoGalleryFragment extends GalleryFragment {

	@Override
	public int getHeaderIcon() {
		return R.drawable.icon_header_video;
	}

	@Override
	public String getHeaderTitle() {
		return getString(R.string.headerVideoGallery);
	}

	@Override
	protected String getConfigKey() {
		return "videoGalleryUrl";
	}

	@Override
	protected Intent createIntent(JSONObject entry) {
		// The entry's "url" goes through GalleryFragment's resolve before it is put into the
		// extraPictureUrl extra.
		return new Intent(getActivity(), PictureViewActivity.class).putExtra("extraPictureUrl", resolve(entry.optString("url")));
	}
}
