// Stand-in for the publisher's push library (com.obnomex.pushlib), whose push service can't be
// reached here. It keeps the push topics' subscriptions in the user's push store file, so the
// switches in the settings keep their state; nothing is registered with a push service.
package com.obnomex.pushlib;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.HashMap;
import java.util.Map;
import java.util.Properties;

public class PushManager {

	/** A push topic (e.g. "500" evening edition, "501" new issue) the user may subscribe to. */
	public class Topic {
		private final String id;

		Topic(String id) {
			this.id = id;
		}

		public boolean isSubscribed() {
			return Boolean.parseBoolean(subscriptions.getProperty(id, "false"));
		}

		public void setSubscribed(boolean subscribed) {
			subscriptions.setProperty(id, Boolean.toString(subscribed));
		}
	}

	private static PushManager instance;

	private final File file;
	private final Properties subscriptions = new Properties();
	private final Map<String, Topic> topics = new HashMap<String, Topic>();

	private PushManager(File file) {
		this.file = file;
		try {
			InputStream in = new FileInputStream(file);
			try {
				subscriptions.load(in);
			} finally {
				in.close();
			}
		} catch (IOException e) {
			// no store yet: nothing subscribed
		}
	}

	/** Opens the push store of the current user; the key of the real store is not needed here. */
	public static synchronized void init(String path, String key) {
		instance = new PushManager(new File(path));
	}

	public static PushManager getInstance() {
		return instance;
	}

	/** The real library registers the device with the push service here. */
	public static void onAppReady(Object state) {
	}

	/** Push counts as enabled while any topic is subscribed. */
	public synchronized boolean isEnabled() {
		for (String id : subscriptions.stringPropertyNames()) {
			if (getTopic(id).isSubscribed())
				return true;
		}
		return false;
	}

	public synchronized Topic getTopic(String id) {
		Topic topic = topics.get(id);
		if (topic == null) {
			topic = new Topic(id);
			topics.put(id, topic);
		}
		return topic;
	}

	public synchronized void saveChanges() {
		try {
			file.getParentFile().mkdirs();
			OutputStream out = new FileOutputStream(file);
			try {
				subscriptions.store(out, null);
			} finally {
				out.close();
			}
		} catch (IOException e) {
		}
	}
}
