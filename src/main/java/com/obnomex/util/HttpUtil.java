/*
 * Builds OkHttp clients that carry basic authentication, and measures chains of responses.
 */
package com.obnomex.util;

import okhttp3.Credentials;
import okhttp3.OkHttpClient;
import okhttp3.Response;

/**
 * HTTP clients for the publisher's services.
 */
public class HttpUtil {

	/** A client that sends the given basic credentials with requests that carry no others. */
	public static OkHttpClient createClient(final String user, final String password) {
		final String credentials = Credentials.basic(user, password);
		// The interceptor passes a request that already has an Authorization header unchanged and
		// adds the basic header to any other.
		return new OkHttpClient.Builder().addInterceptor(chain -> chain.proceed(
				chain.request().header("Authorization") != null ? chain.request()
						: chain.request().newBuilder().header("Authorization", credentials).build()))
				.build();
	}

	/** How many responses led to this one (itself included), following redirects and retries. */
	public static int countResponses(Response response) {
		int count = 1;
		// Walks priorResponse back to the first response: one redirect before the final response
		// gives 2.
		while ((response = response.priorResponse()) != null)
			count++;
		return count;
	}
}
