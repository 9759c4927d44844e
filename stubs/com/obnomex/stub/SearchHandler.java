package com.obnomex.stub;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Full-text search, topic monitor and bookmarks under /search (SearchLoader's requests):
 * GET /search?mode=M&appId=..&q=..&start=..&rows=.. and the filter dateStart, dateEnd
 * (yyyy-MM-dd), docType (pdf|html), onlyBought, onlyDownloaded with downloadedIds (the app's
 * downloaded issue ids), pdfPlacesIds (group ids).
 * <ul>
 * <li>SEARCH: hits of q in the issues' articles, newest first, in the Solr-like shape
 * {response{numFound,start,docs}, highlighting{id{title_highlight,subtitle_highlight,
 * body_highlight}}, filters, secondSearch}. All words must match; without such a hit any word
 * does, with secondSearch true.</li>
 * <li>TOPIC_MONITOR_LIST / _ADD (q = phrase) / _DELETE (q = topic id): the app's topics as a
 * bare array {id,appId,ssoId,phrase,cleanPhrase,active,created}.</li>
 * <li>TOPIC_MONITOR_GET (topics = ids, default all): the hits of the topics, with folders.</li>
 * <li>TOPIC_MONITOR_NEW_HITS_COUNT (since = epoch ms): {numFound} of hits in issues released
 * since then.</li>
 * <li>BOOKMARKS_ORGANIZE (delete = keys, add = a JSON array of bookmarks {key, type (PAGE, CUT,
 * ARTICLE), documentId, articleId or pageIndex and page, timestamp}): deletes the keys, adds the
 * bookmarks (replacing those of the same key), then lists the app's bookmarks as bookmarks[] and
 * docs carrying bookmarkId.</li>
 * </ul>
 * The issues come from the catalog (data/core/state.json), their text from
 * data/search/articles.json (PDF issues) and data/html/issues/{id}/content.xml (HTML issues).
 * Topics and bookmarks live in memory per app id; every app id starts with none.
 * No one buys here, so "bought" means the free issues; "downloaded" means the issues the app
 * names in downloadedIds.
 */
public class SearchHandler implements HttpHandler {

	/** One searchable article of an issue. */
	static class Article {
		String docId;
		int issueId;
		int groupId;
		String issueName;
		String date;
		boolean free;
		boolean html;
		int page;
		String articleId;
		String title;
		String subtitle;
		String body;
	}

	static class Topic {
		String id;
		String phrase;
		String cleanPhrase;
		boolean active = true;
		long created;
	}

	private final File dataDir;
	private final List<Article> articles = new ArrayList<Article>();
	private final Map<String, List<Topic>> topics = new HashMap<String, List<Topic>>();
	private final Map<String, List<JsonObject>> bookmarks = new HashMap<String, List<JsonObject>>();
	private final Map<Integer, JsonObject> pageTitles = new HashMap<Integer, JsonObject>();
	private int nextTopicId = 1;

	/** dataDir: the stub's data folder (stubs/data). */
	public SearchHandler(File dataDir) {
		this.dataDir = dataDir;
	}

	@Override
	public void handle(HttpExchange ex) throws IOException {
		int status = 200;
		String body;
		try {
			Map<String, String> q = query(ex.getRequestURI().getRawQuery());
			body = answer(q);
			if (body == null) {
				status = 400;
				body = "{\"error\":\"bad request\"}";
			}
		} catch (Exception e) {
			status = 500;
			body = "{\"error\":\"" + e + "\"}";
		}
		byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
		ex.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
		ex.sendResponseHeaders(status, bytes.length);
		OutputStream out = ex.getResponseBody();
		out.write(bytes);
		out.close();
	}

	synchronized String answer(Map<String, String> q) throws IOException {
		loadArticles();
		String appId = q.get("appId");
		String mode = q.get("mode");
		if (appId == null || mode == null)
			return null;
		List<Topic> appTopics = topics.get(appId);
		if (appTopics == null) {
			appTopics = new ArrayList<Topic>();
			topics.put(appId, appTopics);
		}
		if (mode.equals("SEARCH")) {
			String phrase = q.get("q");
			if (phrase == null || phrase.trim().isEmpty())
				return null;
			return hits(Collections.singletonList(phrase), q).toString();
		} else if (mode.equals("TOPIC_MONITOR_LIST")) {
			return folders(appId, appTopics).toString();
		} else if (mode.equals("TOPIC_MONITOR_ADD")) {
			String phrase = q.get("q");
			if (phrase == null || clean(phrase).isEmpty())
				return null;
			if (findTopic(appTopics, clean(phrase)) == null) {
				Topic t = new Topic();
				t.id = "t" + (nextTopicId++);
				t.phrase = phrase.trim();
				t.cleanPhrase = clean(phrase);
				t.created = System.currentTimeMillis();
				appTopics.add(t);
			}
			return folders(appId, appTopics).toString();
		} else if (mode.equals("TOPIC_MONITOR_DELETE")) {
			Iterator<Topic> it = appTopics.iterator();
			while (it.hasNext()) {
				if (it.next().id.equals(q.get("q")))
					it.remove();
			}
			return folders(appId, appTopics).toString();
		} else if (mode.equals("TOPIC_MONITOR_GET")) {
			List<String> phrases = new ArrayList<String>();
			Set<String> ids = q.containsKey("topics") ? new HashSet<String>(Arrays.asList(q.get("topics").split(","))) : null;
			for (Topic t : appTopics) {
				if (ids == null ? t.active : ids.contains(t.id))
					phrases.add(t.phrase);
			}
			JsonObject res = hits(phrases, q);
			res.add("folders", folders(appId, appTopics));
			return res.toString();
		} else if (mode.equals("TOPIC_MONITOR_NEW_HITS_COUNT")) {
			String since = day(new java.util.Date(Long.parseLong(q.get("since"))));
			List<String> phrases = new ArrayList<String>();
			for (Topic t : appTopics) {
				if (t.active)
					phrases.add(t.phrase);
			}
			int count = 0;
			for (Article a : match(phrases, q, false)) {
				if (a.date.compareTo(since) >= 0)
					count++;
			}
			JsonObject res = new JsonObject();
			res.addProperty("numFound", count);
			return res.toString();
		} else if (mode.equals("BOOKMARKS_ORGANIZE")) {
			return organize(appId, q).toString();
		}
		return null;
	}

	// ---- search

	/** The articles matching one of the phrases (each phrase: all words, or any word if loose). */
	List<Article> match(List<String> phrases, Map<String, String> q, boolean loose) {
		List<Article> res = new ArrayList<Article>();
		for (Article a : articles) {
			if (!passes(a, q))
				continue;
			String text = (a.title + " " + a.subtitle + " " + a.body).toLowerCase(Locale.GERMAN);
			for (String phrase : phrases) {
				List<String> words = words(phrase);
				int found = 0;
				for (String w : words) {
					if (text.contains(w))
						found++;
				}
				if (!words.isEmpty() && (loose ? found > 0 : found == words.size())) {
					res.add(a);
					break;
				}
			}
		}
		Collections.sort(res, new Comparator<Article>() {
			@Override
			public int compare(Article a, Article b) {
				int c = b.date.compareTo(a.date);
				return c != 0 ? c : a.docId.compareTo(b.docId);
			}
		});
		return res;
	}

	boolean passes(Article a, Map<String, String> q) {
		String start = q.get("dateStart");
		String end = q.get("dateEnd");
		if (start != null && a.date.compareTo(start) < 0)
			return false;
		if (end != null && a.date.compareTo(end) > 0)
			return false;
		String docType = q.get("docType");
		if ("pdf".equals(docType) && a.html || "html".equals(docType) && !a.html)
			return false;
		if ("true".equals(q.get("onlyBought")) && !a.free)
			return false;
		if ("true".equals(q.get("onlyDownloaded"))
				&& !Arrays.asList(String.valueOf(q.get("downloadedIds")).split(",")).contains(String.valueOf(a.issueId)))
			return false;
		String places = q.get("pdfPlacesIds");
		if (places != null && !places.isEmpty()
				&& !Arrays.asList(places.split(",")).contains(String.valueOf(a.groupId)))
			return false;
		return true;
	}

	JsonObject hits(List<String> phrases, Map<String, String> q) {
		boolean second = false;
		List<Article> found = match(phrases, q, false);
		if (found.isEmpty() && !phrases.isEmpty()) {
			found = match(phrases, q, true);
			second = !found.isEmpty();
		}
		int start = intParam(q, "start", 0);
		int rows = intParam(q, "rows", 20);
		JsonArray docs = new JsonArray();
		JsonObject highlighting = new JsonObject();
		List<String> words = new ArrayList<String>();
		for (String p : phrases)
			words.addAll(words(p));
		for (int i = start; i < found.size() && i < start + rows; i++) {
			Article a = found.get(i);
			docs.add(doc(a, null));
			highlighting.add(a.docId, highlight(a.title, a.subtitle, snippet(a.body, words), words));
		}
		JsonObject response = new JsonObject();
		response.addProperty("numFound", found.size());
		response.addProperty("start", start);
		response.add("docs", docs);
		JsonObject res = new JsonObject();
		res.add("responseHeader", new JsonObject());
		res.add("response", response);
		res.add("highlighting", highlighting);
		res.add("filters", filters(q));
		res.addProperty("secondSearch", second);
		return res;
	}

	JsonObject doc(Article a, String bookmarkId) {
		JsonObject d = new JsonObject();
		d.addProperty("id", bookmarkId == null ? a.docId : a.docId + "#" + bookmarkId);
		d.addProperty("document_id", a.issueId);
		d.addProperty("pdf_place_id", a.groupId);
		d.addProperty("release_date", a.date + "T00:00:00Z");
		if (a.articleId != null)
			d.addProperty("article_id", a.articleId);
		d.addProperty("page", a.page);
		if (bookmarkId != null)
			d.addProperty("bookmarkId", bookmarkId);
		return d;
	}

	JsonObject highlight(String title, String subtitle, String body, List<String> words) {
		JsonObject h = new JsonObject();
		h.add("title_highlight", single(mark(title, words)));
		h.add("subtitle_highlight", single(mark(subtitle, words)));
		h.add("body_highlight", single(mark(body, words)));
		return h;
	}

	JsonObject filters(Map<String, String> q) {
		JsonObject f = new JsonObject();
		f.addProperty("onlyBought", "true".equals(q.get("onlyBought")));
		f.addProperty("onlyDownloaded", "true".equals(q.get("onlyDownloaded")));
		f.addProperty("docType", q.containsKey("docType") ? q.get("docType") : "all");
		if (q.containsKey("dateStart"))
			f.addProperty("dateStart", q.get("dateStart"));
		if (q.containsKey("dateEnd"))
			f.addProperty("dateEnd", q.get("dateEnd"));
		f.addProperty("pdfPlacesIds", q.containsKey("pdfPlacesIds") ? q.get("pdfPlacesIds") : "");
		return f;
	}

	// ---- topics

	JsonArray folders(String appId, List<Topic> appTopics) {
		JsonArray arr = new JsonArray();
		for (Topic t : appTopics) {
			JsonObject o = new JsonObject();
			o.addProperty("id", t.id);
			o.addProperty("appId", appId);
			o.add("ssoId", null);
			o.addProperty("phrase", t.phrase);
			o.addProperty("cleanPhrase", t.cleanPhrase);
			o.addProperty("active", t.active);
			o.addProperty("created", t.created);
			arr.add(o);
		}
		return arr;
	}

	static Topic findTopic(List<Topic> appTopics, String cleanPhrase) {
		for (Topic t : appTopics) {
			if (t.cleanPhrase.equalsIgnoreCase(cleanPhrase))
				return t;
		}
		return null;
	}

	// ---- bookmarks

	JsonObject organize(String appId, Map<String, String> q) throws IOException {
		List<JsonObject> list = bookmarks.get(appId);
		if (list == null) {
			list = new ArrayList<JsonObject>();
			bookmarks.put(appId, list);
		}
		Set<String> keys = new HashSet<String>();
		if (q.containsKey("delete"))
			keys.addAll(Arrays.asList(q.get("delete").split(",")));
		JsonArray add = q.containsKey("add") ? JsonParser.parseString(q.get("add")).getAsJsonArray() : new JsonArray();
		for (JsonElement e : add)
			keys.add(e.getAsJsonObject().get("key").getAsString());
		Iterator<JsonObject> it = list.iterator();
		while (it.hasNext()) {
			if (keys.contains(it.next().get("key").getAsString()))
				it.remove();
		}
		for (JsonElement e : add)
			list.add(e.getAsJsonObject());
		List<Object[]> rows = new ArrayList<Object[]>();
		for (JsonObject b : list) {
			Article a = bookmarkArticle(b);
			if (a != null && passes(a, q))
				rows.add(new Object[]{a, b});
		}
		Collections.sort(rows, new Comparator<Object[]>() {
			@Override
			public int compare(Object[] x, Object[] y) {
				int c = ((Article) y[0]).date.compareTo(((Article) x[0]).date);
				return c != 0 ? c : Long.compare(((JsonObject) y[1]).get("timestamp").getAsLong(),
						((JsonObject) x[1]).get("timestamp").getAsLong());
			}
		});
		int start = intParam(q, "start", 0);
		int rowsPerPage = intParam(q, "rows", 20);
		JsonArray docs = new JsonArray();
		JsonArray sources = new JsonArray();
		JsonObject highlighting = new JsonObject();
		for (int i = start; i < rows.size() && i < start + rowsPerPage; i++) {
			Article a = (Article) rows.get(i)[0];
			JsonObject b = ((JsonObject) rows.get(i)[1]).deepCopy();
			String key = b.get("key").getAsString();
			JsonObject d = doc(a, key);
			docs.add(d);
			b.addProperty("groupId", a.groupId);
			b.addProperty("name", a.issueName);
			b.addProperty("date", a.date);
			b.remove("articleId");
			sources.add(b);
			highlighting.add(d.get("id").getAsString(),
					highlight(a.title, a.subtitle, a.body.length() > 160 ? a.body.substring(0, 160) + " …" : a.body,
							Collections.<String>emptyList()));
		}
		JsonObject response = new JsonObject();
		response.addProperty("numFound", rows.size());
		response.addProperty("start", start);
		response.add("docs", docs);
		JsonObject res = new JsonObject();
		res.add("bookmarks", sources);
		res.add("response", response);
		res.add("highlighting", highlighting);
		res.add("filters", filters(q));
		return res;
	}

	/**
	 * The article of an ARTICLE bookmark (its documentId and articleId), or the page (titled from
	 * the issue's toc) of the others (documentId and page).
	 */
	Article bookmarkArticle(JsonObject b) throws IOException {
		int issueId = b.get("documentId").getAsInt();
		if (b.has("articleId")) {
			for (Article a : articles) {
				if (a.issueId == issueId && b.get("articleId").getAsString().equals(a.articleId))
					return a;
			}
			return null;
		}
		Article issue = null;
		for (Article a : articles) {
			if (a.issueId == issueId)
				issue = a;
		}
		if (issue == null)
			return null;
		Article page = new Article();
		page.docId = "page-" + issueId + "-" + b.get("page").getAsInt();
		page.issueId = issueId;
		page.groupId = issue.groupId;
		page.issueName = issue.issueName;
		page.date = issue.date;
		page.free = issue.free;
		page.html = issue.html;
		page.page = b.get("page").getAsInt();
		JsonObject toc = pageTitles.get(issueId);
		String section = toc != null && toc.has(String.valueOf(page.page)) ? toc.get(String.valueOf(page.page)).getAsString() : "";
		page.title = issue.issueName;
		page.subtitle = section;
		page.body = "";
		return page;
	}

	// ---- data

	/** Reads the catalog's issues and their articles once. */
	void loadArticles() throws IOException {
		if (!articles.isEmpty())
			return;
		JsonObject texts = read("search/articles.json");
		String state = new String(Files.readAllBytes(new File(dataDir, "core/state.json").toPath()), StandardCharsets.UTF_8);
		JsonObject catalog = JsonParser.parseString(StubServer.fill(state, "", "")).getAsJsonObject().getAsJsonObject("catalog");
		for (JsonElement g : catalog.getAsJsonArray("groups"))
			addGroup(g.getAsJsonObject(), texts);
	}

	void addGroup(JsonObject group, JsonObject texts) throws IOException {
		int groupId = group.get("id").getAsInt();
		String code = group.get("code").getAsString();
		if (group.has("issues")) {
			for (JsonElement e : group.getAsJsonArray("issues")) {
				JsonObject issue = e.getAsJsonObject();
				int issueId = issue.get("id").getAsInt();
				String date = issue.get("date").getAsString();
				String name = issue.get("name").getAsString();
				boolean free = issue.has("free") && issue.get("free").getAsBoolean();
				boolean html = code.endsWith("-H") || issue.has("html");
				File toc = new File(dataDir, "pdf/issues/" + issueId + "/toc.json");
				if (toc.isFile())
					pageTitles.put(issueId, read("pdf/issues/" + issueId + "/toc.json"));
				List<Article> list = html ? htmlArticles(issueId) : new ArrayList<Article>();
				if (texts.has(String.valueOf(issueId))) {
					for (JsonElement t : texts.getAsJsonArray(String.valueOf(issueId))) {
						JsonObject o = t.getAsJsonObject();
						Article a = new Article();
						a.articleId = o.get("articleId").getAsString();
						a.page = o.get("page").getAsInt();
						a.title = o.get("title").getAsString();
						a.subtitle = o.get("subtitle").getAsString();
						a.body = o.get("body").getAsString();
						list.add(a);
					}
				}
				for (Article a : list) {
					a.docId = issueId + "-" + a.articleId;
					a.issueId = issueId;
					a.groupId = groupId;
					a.issueName = name;
					a.date = date;
					a.free = free;
					a.html = html;
					articles.add(a);
				}
			}
		}
		if (group.has("subGroups")) {
			for (JsonElement s : group.getAsJsonArray("subGroups"))
				addGroup(s.getAsJsonObject(), texts);
		}
	}

	/** The articles of an HTML edition: content.xml's articles with the text of their pages. */
	List<Article> htmlArticles(int issueId) throws IOException {
		List<Article> list = new ArrayList<Article>();
		File dir = new File(dataDir, "html/issues/" + issueId);
		File content = new File(dir, "content.xml");
		if (!content.isFile())
			return list;
		String xml = new String(Files.readAllBytes(content.toPath()), StandardCharsets.UTF_8);
		Matcher section = Pattern.compile("<section[^>]*title=\"([^\"]*)\"[^>]*>(.*?)</section>", Pattern.DOTALL).matcher(xml);
		int page = 0;
		while (section.find()) {
			page++;
			Matcher art = Pattern.compile("<article id=\"([^\"]*)\" title=\"([^\"]*)\" file=\"([^\"]*)\"").matcher(section.group(2));
			while (art.find()) {
				Article a = new Article();
				a.articleId = art.group(1);
				a.title = art.group(2);
				a.subtitle = section.group(1);
				a.page = page;
				String html = new String(Files.readAllBytes(new File(dir, art.group(3)).toPath()), StandardCharsets.UTF_8);
				Matcher p = Pattern.compile("<p>(.*?)</p>", Pattern.DOTALL).matcher(html);
				a.body = p.find() ? p.group(1).replaceAll("<[^>]+>", "").trim() : "";
				list.add(a);
			}
		}
		return list;
	}

	JsonObject read(String rel) throws IOException {
		return JsonParser.parseString(new String(Files.readAllBytes(new File(dataDir, rel).toPath()),
				StandardCharsets.UTF_8)).getAsJsonObject();
	}

	static String day(java.util.Date date) {
		return new SimpleDateFormat("yyyy-MM-dd", Locale.US).format(date);
	}

	/** The phrase trimmed, with single spaces; its case is kept (topics are shown by it). */
	static String clean(String phrase) {
		return phrase.trim().replaceAll("\\s+", " ");
	}

	static List<String> words(String phrase) {
		List<String> words = new ArrayList<String>();
		for (String w : clean(phrase).toLowerCase(Locale.GERMAN).split(" ")) {
			if (!w.isEmpty())
				words.add(w);
		}
		return words;
	}

	/** Some 160 characters of text around the first matching word. */
	static String snippet(String text, List<String> words) {
		int at = -1;
		String lower = text.toLowerCase(Locale.GERMAN);
		for (String w : words) {
			int i = lower.indexOf(w);
			if (i >= 0 && (at < 0 || i < at))
				at = i;
		}
		int from = Math.max(0, at - 60);
		int to = Math.min(text.length(), from + 160);
		return (from > 0 ? "… " : "") + text.substring(from, to) + (to < text.length() ? " …" : "");
	}

	/** Escapes the text and wraps each occurrence of the words in &lt;b&gt;. */
	static String mark(String text, List<String> words) {
		String res = text.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;");
		for (String w : words) {
			res = Pattern.compile(Pattern.quote(w), Pattern.CASE_INSENSITIVE | Pattern.UNICODE_CASE)
					.matcher(res).replaceAll("<b>$0</b>");
		}
		return res;
	}

	static JsonArray single(String s) {
		JsonArray a = new JsonArray();
		a.add(s);
		return a;
	}

	static int intParam(Map<String, String> q, String name, int def) {
		try {
			return Integer.parseInt(q.get(name));
		} catch (Exception e) {
			return def;
		}
	}

	static Map<String, String> query(String raw) throws IOException {
		Map<String, String> q = new LinkedHashMap<String, String>();
		if (raw == null)
			return q;
		for (String pair : raw.split("&")) {
			int eq = pair.indexOf('=');
			String k = URLDecoder.decode(eq < 0 ? pair : pair.substring(0, eq), "utf-8");
			String v = eq < 0 ? "" : URLDecoder.decode(pair.substring(eq + 1), "utf-8");
			q.put(k, v);
		}
		return q;
	}
}
