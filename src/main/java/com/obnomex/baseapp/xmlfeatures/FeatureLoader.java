/*
 * Runs the feed download on the app's background executor and turns each element of the "articles"
 * array into an Article. It then stores the list and recomputes the features, in that order, since
 * apply reads back what setArticles stored. Any failure ends with null and leaves both managers as
 * they were.
 */
package com.obnomex.baseapp.xmlfeatures;

import com.obnomex.baseapp.AppSettings;
import com.obnomex.p4p.App;

import org.json.JSONArray;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;

/**
 * Loads the featured articles from the server's feature feed (serverUrl + "feed", a JSON object
 * with an "articles" array; AppSettings.feedUrl is the news feed) off the main thread, stores
 * them and applies them. A failed load keeps the articles of the last one.
 */
public class FeatureLoader {

	public static void load() {
		App.getBackgroundExecutor().execute(new Runnable() {
			@Override
			public void run() {
				List<Article> articles = fetch(AppSettings.current.serverUrl + "feed");
				if (articles == null)
					return;
				ArticlesManager.getInstance().setArticles(articles);
				FeaturesManager.getInstance().apply();
			}
		});
	}

	static List<Article> fetch(String url) {
		try {
			HttpURLConnection conn = (HttpURLConnection) new URL(url).openConnection();
			try {
				// Any status but 200 counts as failure, before the body is read.
				if (conn.getResponseCode() != 200)
					return null;
				ByteArrayOutputStream out = new ByteArrayOutputStream();
				try (InputStream in = conn.getInputStream()) {
					byte[] buffer = new byte[4096];
					for (int n; (n = in.read(buffer)) > 0;)
						out.write(buffer, 0, n);
				}
				// An empty array yields an empty list, which does replace the stored articles; a
				// missing "articles" key throws and ends in null.
				JSONArray items = new JSONObject(out.toString("UTF-8")).getJSONArray("articles");
				List<Article> result = new ArrayList<Article>();
				for (int i = 0; i < items.length(); i++)
					result.add(new Article(items.getJSONObject(i)));
				return result;
			} finally {
				conn.disconnect();
			}
		} catch (Exception e) {
			return null;
		}
	}
}
