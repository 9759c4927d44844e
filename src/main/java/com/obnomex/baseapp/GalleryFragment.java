/*
 * Shows a list of gallery titles loaded from the URL stored in the app config under
 * getConfigKey(). onCreateView sets up the list and starts a background thread that runs load,
 * which downloads and parses the JSON array and hands the entries to the UI thread. entries and
 * the adapter rows share positions, so a tap picks the matching JSONObject. createIntent turns
 * that entry into one string of openimage links for PictureViewActivity. A subclass can point the
 * screen at another list by overriding getConfigKey.
 */
package com.obnomex.baseapp;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.obnomex.p4p.App;

import de.sz.obnomex.R;

import org.json.JSONArray;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;

/**
 * The picture galleries named by the app config's "galleryUrl": a JSON list of galleries, each
 * with a title and its images (url, description; URLs relative to the list). A tap opens the
 * gallery in PictureViewActivity.
 */
public class GalleryFragment extends BaseFragment {

	private ArrayAdapter<String> adapter;
	/**
	 * Holds the same order and indices as the adapter's titles, and is appended only on the UI
	 * thread.
	 */
	private final List<JSONObject> entries = new ArrayList<>();
	private TextView emptyText;
	/**
	 * Set in load to the list's address and used by resolve as the base for relative image
	 * addresses.
	 */
	private URL listUrl;

	@Override
	public int getHeaderIcon() {
		return R.drawable.icon_header_gallery;
	}

	@Override
	public String getHeaderTitle() {
		return getString(R.string.headerGallery);
	}

	/** The config key of the list's URL. */
	protected String getConfigKey() {
		return "galleryUrl";
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View layout = inflater.inflate(R.layout.fragment_list_screen, container, false);
		emptyText = layout.findViewById(R.id.screenEmptyText);
		adapter = new ArrayAdapter<>(inflater.getContext(), android.R.layout.simple_list_item_1);
		ListView list = layout.findViewById(R.id.screenList);
		list.setAdapter(adapter);
		list.setOnItemClickListener((parent, view, position, id) -> startActivity(createIntent(entries.get(position))));
		String url = App.getInstance().getState().getConfig().getProperty(getConfigKey());
		new Thread(() -> load(url), "Gallery").start();
		return layout;
	}

	private void load(String url) {
		List<JSONObject> loaded = new ArrayList<>();
		// Any failure (bad URL, network, invalid JSON) is caught below, leaving loaded with
		// whatever was parsed before it, often nothing.
		try (InputStream in = (listUrl = new URL(url)).openStream()) {
			ByteArrayOutputStream out = new ByteArrayOutputStream();
			byte[] buffer = new byte[4096];
			// read returns -1 at the end of the stream, which ends the loop.
			for (int n; (n = in.read(buffer)) > 0; ) {
				out.write(buffer, 0, n);
			}
			JSONArray array = new JSONArray(out.toString("UTF-8"));
			for (int i = 0; i < array.length(); i++) {
				loaded.add(array.getJSONObject(i));
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		// The fragment may have been detached during the download; with no activity the result is
		// dropped.
		if (getActivity() != null) {
			getActivity().runOnUiThread(() -> {
				entries.addAll(loaded);
				for (JSONObject entry : loaded) {
					adapter.add(entry.optString("title"));
				}
				emptyText.setText(R.string.galleryEmpty);
				// The empty text appears only when nothing was loaded, which includes a failed
				// download.
				emptyText.setVisibility(loaded.isEmpty() ? View.VISIBLE : View.GONE);
			});
		}
	}

	/** The address of a file named in the list, relative to the list. */
	protected String resolve(String url) {
		try {
			// A relative name such as "img/1.jpg" resolves against the list's folder, and an
			// absolute address stays as it is. If resolving throws, the name is passed on
			// unchanged.
			return new URL(listUrl, url).toString();
		} catch (Exception e) {
			return url;
		}
	}

	/** Opens the gallery's pictures, with their descriptions, in the picture viewer. */
	protected Intent createIntent(JSONObject entry) {
		StringBuilder pictures = new StringBuilder();
		JSONArray images = entry.optJSONArray("images");
		for (int i = 0; images != null && i < images.length(); i++) {
			JSONObject image = images.optJSONObject(i);
			pictures.append("openimage://").append(resolve(image.optString("url")))
					.append("?description=").append(Uri.encode(image.optString("description")));
		}
		// The viewer gets all pictures in one string extra, plus the app's cache folder as its
		// base directory.
		return new Intent(getActivity(), PictureViewActivity.class)
				.putExtra("extraPictureUrl", pictures.toString())
				.putExtra("extraBaseDirUrl", requireContext().getCacheDir().getAbsolutePath());
	}
}
