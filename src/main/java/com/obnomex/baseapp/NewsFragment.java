/*
 * Shows the feed items in a two-line list, with the title above the date. onCreateView sets up the
 * adapter and starts loadFeed on a background thread. loadFeed downloads and parses the XML,
 * builds one FeedItem per item element and passes the list to the UI thread, which fills the
 * adapter and shows the empty text if nothing came. A tap opens the item's link with timestamp in
 * MainActivity's web view.
 */
package com.obnomex.baseapp;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.obnomex.baseapp.subscription.FeedItem;

import de.sz.obnomex.R;

import org.w3c.dom.NodeList;

import java.io.InputStream;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;

import javax.xml.parsers.DocumentBuilderFactory;

/**
 * The news: the items of the RSS feed at AppSettings.feedUrl, newest first as the feed gives them,
 * each with its title and date. A tap opens the item's link in the app's web view.
 */
public class NewsFragment extends BaseFragment {

	private ArrayAdapter<FeedItem> adapter;
	private TextView emptyText;

	@Override
	public int getHeaderIcon() {
		return R.drawable.icon_header_news;
	}

	@Override
	public String getHeaderTitle() {
		return getString(R.string.headerNews);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View layout = inflater.inflate(R.layout.fragment_list_screen, container, false);
		emptyText = layout.findViewById(R.id.screenEmptyText);
		// simple_list_item_2 holds two text views. text1 is named so the base adapter binds one of
		// them, and getView then sets both texts itself.
		adapter = new ArrayAdapter<FeedItem>(inflater.getContext(), android.R.layout.simple_list_item_2, android.R.id.text1) {
			@Override
			public View getView(int position, View convertView, ViewGroup parent) {
				View row = super.getView(position, convertView, parent);
				FeedItem item = getItem(position);
				((TextView) row.findViewById(android.R.id.text1)).setText(item.getTitle());
				((TextView) row.findViewById(android.R.id.text2)).setText(item.getDate() == null ? "" : item.getFormattedDate());
				return row;
			}
		};
		ListView list = layout.findViewById(R.id.screenList);
		list.setAdapter(adapter);
		list.setOnItemClickListener((parent, view, position, id) -> getMainActivity().showWebView(adapter.getItem(position).getLinkWithTimestamp()));
		new Thread(this::loadFeed, "NewsFeed").start();
		return layout;
	}

	private void loadFeed() {
		List<FeedItem> items = new ArrayList<>();
		try (InputStream in = new URL(AppSettings.load().feedUrl).openStream()) {
			// getElementsByTagName finds item elements at any depth, in document order.
			NodeList nodes = DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(in).getElementsByTagName("item");
			for (int i = 0; i < nodes.getLength(); i++) {
				items.add(new FeedItem(nodes.item(i)));
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		// If the fragment was detached during the download, the result is dropped.
		if (getActivity() != null) {
			getActivity().runOnUiThread(() -> {
				adapter.addAll(items);
				emptyText.setText(R.string.newsEmpty);
				emptyText.setVisibility(items.isEmpty() ? View.VISIBLE : View.GONE);
			});
		}
	}
}
