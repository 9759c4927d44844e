/*
 * Runs GET requests on the app's background executor: getAsync builds the query URL with buildUrl,
 * queues an AsyncRequest and returns it at once. The request streams a successful reply into its
 * ResponseHandler on the worker thread, stores the status as a Response, then posts the done
 * event. getResponse stays null until just before that event, so callers read it from the event.
 */
package com.obnomex.p4p;

import com.google.gson.stream.JsonReader;
import com.obnomex.events.EventTracker;

import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.Map;

/**
 * Plain HTTP GET requests to the server, run on the background executor. A finished request
 * (successful or not) is announced with the event "P4PHttp_asyncReqDone" carrying the request.
 */
public class P4PHttp {

	/** Reads a JSON reply; called on the request's thread only for a successful reply. */
	public static abstract class ResponseHandler {
		public abstract void parseResponse(JsonReader reader);
	}

	public static class Response {
		protected final int status;

		public Response(int status) {
			this.status = status;
		}

		public boolean isSuccess() {
			return status >= 200 && status < 300;
		}
	}

	public static class AsyncRequest implements Runnable {
		protected final String url;
		protected final ResponseHandler handler;
		/**
		 * Volatile because it is written on the executor's thread and read by whoever handles the
		 * done event.
		 */
		protected volatile Response response;

		public AsyncRequest(String url, ResponseHandler handler) {
			this.url = url;
			this.handler = handler;
		}

		public Response getResponse() {
			return response;
		}

		@Override
		public void run() {
			int status = -1;
			try {
				HttpURLConnection conn = (HttpURLConnection) new URL(url).openConnection();
				conn.setConnectTimeout(15000);
				conn.setReadTimeout(30000);
				status = conn.getResponseCode();
				if (status >= 200 && status < 300) {
					InputStream in = conn.getInputStream();
					try {
						handler.parseResponse(new JsonReader(new InputStreamReader(in, "utf-8")));
					} finally {
						in.close();
					}
				}
				conn.disconnect();
			} catch (Exception e) {
				// Any exception, even one from parseResponse after a 2xx status, turns the whole
				// request into -1, so isSuccess is then false.
				status = -1;
			}
			response = new Response(status);
			EventTracker.postEvent("P4PHttp_asyncReqDone", this);
		}
	}

	/** Starts a GET of url with the query parameters; null values are left out. */
	public static AsyncRequest getAsync(String url, Map<String, String> params, ResponseHandler handler) {
		AsyncRequest request = new AsyncRequest(buildUrl(url, params), handler);
		App.getBackgroundExecutor().execute(request);
		return request;
	}

	public static String buildUrl(String url, Map<String, String> params) {
		StringBuilder sb = new StringBuilder(url);
		// A URL that already has a query is continued with '&'; e.g. "a?x=1" plus {y: "b c"} gives
		// "a?x=1&y=b+c", since URLEncoder turns a space into '+'.
		char sep = url.indexOf('?') < 0 ? '?' : '&';
		try {
			for (Map.Entry<String, String> e : params.entrySet()) {
				if (e.getValue() == null)
					continue;
				sb.append(sep).append(URLEncoder.encode(e.getKey(), "utf-8")).append('=')
						.append(URLEncoder.encode(e.getValue(), "utf-8"));
				sep = '&';
			}
		} catch (UnsupportedEncodingException e) {
			throw new IllegalStateException(e);
		}
		return sb.toString();
	}
}
