/*
 * Keeps id-to-bytes sets in a sorted map in memory and moves them to and from one file. load
 * replaces the map from the file and save writes the whole map. The getters and setters only touch
 * memory, so a change reaches the file only through a later save. All methods synchronize on the
 * store, so loads, saves and edits do not interleave.
 */
package com.obnomex.util;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.SecureRandom;
import java.util.Map;
import java.util.TreeMap;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

/**
 * A file of data sets, each a byte array under an int id, stored AES-encrypted with the given key
 * (a random IV first, then the encrypted sets: count, then id, length and bytes of each).
 */
public class KeyedDataStore {

	private final String path;
	private final byte[] key;
	/**
	 * TreeMap keeps the sets ordered by id, so save writes them in ascending id order.
	 */
	private final Map<Integer, byte[]> sets = new TreeMap<Integer, byte[]>();

	public KeyedDataStore(String path, byte[] key) {
		this.path = path;
		this.key = key;
	}

	/** Reads the file; false when it is missing or cannot be read with this key. */
	public synchronized boolean load() {
		try {
			File f = new File(path);
			if (!f.exists())
				return false;
			byte[] all = Files.readAllBytes(f.toPath());
			Cipher cipher = Cipher.getInstance("AES/CBC/PKCS5Padding");
			// The first 16 bytes are the IV; a file shorter than that makes the spec throw, and
			// load returns false.
			cipher.init(Cipher.DECRYPT_MODE, new SecretKeySpec(key, "AES"), new IvParameterSpec(all, 0, 16));
			// Any exception while decrypting or parsing lands in the catch and gives false.
			byte[] plain = cipher.doFinal(all, 16, all.length - 16);
			DataInputStream in = new DataInputStream(new ByteArrayInputStream(plain));
			Map<Integer, byte[]> read = new TreeMap<Integer, byte[]>();
			int count = in.readInt();
			for (int i = 0; i < count; i++) {
				int id = in.readInt();
				byte[] data = new byte[in.readInt()];
				in.readFully(data);
				read.put(id, data);
			}
			// The map is swapped only after the whole file has parsed, so a failed load keeps what
			// was already in memory.
			sets.clear();
			sets.putAll(read);
			return true;
		} catch (Throwable t) {
			return false;
		}
	}

	/** Writes all sets to the file. */
	public synchronized boolean save() {
		try {
			ByteArrayOutputStream ba = new ByteArrayOutputStream();
			DataOutputStream out = new DataOutputStream(ba);
			// Plain layout: the count, then id, length and bytes of each set; one set with id 7
			// and 3 bytes takes 4+4+4+3 = 15 bytes before encryption.
			out.writeInt(sets.size());
			for (Map.Entry<Integer, byte[]> e : sets.entrySet()) {
				out.writeInt(e.getKey());
				out.writeInt(e.getValue().length);
				out.write(e.getValue());
			}
			byte[] iv = new byte[16];
			// A fresh random IV on every save, written in front of the ciphertext so load can read
			// it back.
			new SecureRandom().nextBytes(iv);
			Cipher cipher = Cipher.getInstance("AES/CBC/PKCS5Padding");
			// AES takes a key of 16, 24 or 32 bytes; any other length makes init throw, and save
			// returns false.
			cipher.init(Cipher.ENCRYPT_MODE, new SecretKeySpec(key, "AES"), new IvParameterSpec(iv));
			File f = new File(path);
			if (f.getParentFile() != null)
				f.getParentFile().mkdirs();
			FileOutputStream fos = new FileOutputStream(f);
			try {
				fos.write(iv);
				fos.write(cipher.doFinal(ba.toByteArray()));
			} finally {
				fos.close();
			}
			return true;
		} catch (Throwable t) {
			return false;
		}
	}

	/**
	 * Returns the stored array itself, so changing it changes the set without a call to setBin.
	 */
	public synchronized byte[] getBin(int id) {
		return sets.get(id);
	}

	public synchronized void setBin(int id, byte[] data) {
		// The array is kept as given; a null value makes the next save throw at its length and
		// return false.
		sets.put(id, data);
	}

	/** The set as UTF-8 text, or null when there is none. */
	public synchronized String getString(int id) {
		byte[] data = sets.get(id);
		return data != null ? new String(data, StandardCharsets.UTF_8) : null;
	}
}
