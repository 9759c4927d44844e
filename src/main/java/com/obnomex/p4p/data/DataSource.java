/*
 * Holds a loaded value of type T together with the state of its load, which starts at LOADING
 * until a subclass moves it on; StreamParser is the hook that turns one stream into data.
 */
package com.obnomex.p4p.data;

import java.io.IOException;
import java.io.InputStream;

/**
 * Data loaded by a parser, first from its cache and then from the server. Each completed load is
 * announced with the event "evP4PDataSourceLoaded" carrying the source.
 */
public class DataSource<T> {

	public enum State {
		LOADING,
		LOADED_CACHE,
		LOADED_SERVER,
		FAILED
	}

	/** Reads one stream (a cached file or a server reply) into the parser's own fields. */
	public static abstract class StreamParser {
		/**
		 * contentLength is passed alongside the stream so a parser can size its reading; an
		 * IOException ends that load.
		 */
		public abstract void parseStream(long contentLength, InputStream in) throws IOException;
	}

	protected T data;
	protected State state = State.LOADING;

	public T getData() {
		return data;
	}

	public State getState() {
		return state;
	}
}
