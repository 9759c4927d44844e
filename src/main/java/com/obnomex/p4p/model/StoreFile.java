/*
 * Keeps one Java-serialized object in a file encrypted with AES-CBC. The key is the first 16 bytes
 * of the SHA-256 of the store key, and each write puts a fresh random 16-byte IV at the start of
 * the file. read reverses this and turns any failure into null; write goes through a ".tmp" file
 * that replaces the target only after the whole object is written.
 */
package com.obnomex.p4p.model;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.security.MessageDigest;
import java.security.SecureRandom;

import javax.crypto.Cipher;
import javax.crypto.CipherInputStream;
import javax.crypto.CipherOutputStream;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

/**
 * A store's file: one serialized object, AES encrypted with a key derived from the store key
 * (a random IV heads the file). A file written with another key does not read.
 */
class StoreFile {

	private final File file;
	private final SecretKeySpec key;

	StoreFile(String path, String storeKey) {
		this.file = new File(path);
		try {
			// SHA-256 gives 32 bytes; only the first 16 are used, which makes an AES-128 key.
			byte[] hash = MessageDigest.getInstance("SHA-256")
					.digest(String.valueOf(storeKey).getBytes("UTF-8"));
			this.key = new SecretKeySpec(hash, 0, 16, "AES");
		} catch (Exception e) {
			throw new IllegalStateException(e);
		}
	}

	/** The stored object, or null when there is none or it does not read. */
	Object read() {
		if (!file.exists())
			return null;
		try (FileInputStream in = new FileInputStream(file)) {
			byte[] iv = new byte[16];
			// A file shorter than the 16-byte IV cannot be decrypted, so it reads as nothing.
			if (in.read(iv) != 16)
				return null;
			Cipher cipher = Cipher.getInstance("AES/CBC/PKCS5Padding");
			cipher.init(Cipher.DECRYPT_MODE, key, new IvParameterSpec(iv));
			// A wrong key shows up as a padding or stream error, which the catch below turns into
			// null.
			return new ObjectInputStream(new CipherInputStream(in, cipher)).readObject();
		} catch (Exception e) {
			return null;
		}
	}

	boolean write(Object value) {
		File parent = file.getParentFile();
		if (parent != null)
			parent.mkdirs();
		// Writing to a side file keeps the old content intact until the new content is complete.
		File tmp = new File(file.getPath() + ".tmp");
		try (FileOutputStream out = new FileOutputStream(tmp)) {
			byte[] iv = new byte[16];
			new SecureRandom().nextBytes(iv);
			out.write(iv);
			Cipher cipher = Cipher.getInstance("AES/CBC/PKCS5Padding");
			cipher.init(Cipher.ENCRYPT_MODE, key, new IvParameterSpec(iv));
			ObjectOutputStream oos = new ObjectOutputStream(new CipherOutputStream(out, cipher));
			oos.writeObject(value);
			// Closing the object stream flushes the cipher's final padded block; without it the
			// file would end short and would not decrypt.
			oos.close();
		} catch (Exception e) {
			// Removes a partly written side file so a later write starts fresh.
			tmp.delete();
			return false;
		}
		// Returns false when the rename fails; the earlier file is then left as it was.
		return tmp.renameTo(file);
	}
}
