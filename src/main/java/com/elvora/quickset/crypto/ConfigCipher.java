/*
 * Enciphers config packets with a key tied to the process and device. init must run first: it
 * calls deriveKey and keeps the key and IV in static fields that every later encode reads, so a
 * new init changes the key for all callers. Both methods synchronize on the class, so encode never
 * pairs a key from one init with an IV from another. When derivation fails, both fields are
 * cleared and encode leaves packets untouched.
 */
package com.elvora.quickset.crypto;

import java.security.MessageDigest;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

/**
 * Cipher of the codeset engine's config packet. init binds the key to the calling process and
 * device: the key and IV are the two halves of SHA-256 over the process id (4 bytes big-endian),
 * the MAC address bytes and the ANDROID_ID bytes (a null array counts as empty). encode then runs
 * AES/CBC without padding over the packet in place, so the packet length must be a multiple of
 * 16 bytes (QuicksetService pads it so). The engine derives the same key (deriveKey) from the
 * same values and deciphers the packet.
 */
public class ConfigCipher {

	/** Mode of encode that enciphers (the value javax.crypto uses for it). */
	private static final byte MODE_ENCRYPT = (byte) Cipher.ENCRYPT_MODE;

	/**
	 * AES block size in bytes; also the size of each half of the 32-byte SHA-256 digest.
	 */
	private static final int BLOCK = 16;

	private static byte[] key = null;
	private static byte[] iv = null;

	/**
	 * Derives the key from the process id, the MAC address and the ANDROID_ID.
	 *
	 * @return 0 when the key is ready, -1 when SHA-256 is not available
	 */
	public static synchronized int init(int pid, byte[] mac, byte[] androidId) {
		byte[][] material = deriveKey(pid, mac, androidId);
		if (material == null) {
			key = null;
			iv = null;
			return -1;
		}
		key = material[0];
		iv = material[1];
		return 0;
	}

	/**
	 * Key (index 0) and IV (index 1) for the given process id, MAC and ANDROID_ID bytes, or null
	 * when SHA-256 is not available.
	 */
	public static byte[][] deriveKey(int pid, byte[] mac, byte[] androidId) {
		try {
			MessageDigest sha = MessageDigest.getInstance("SHA-256");
			// Process id as 4 big-endian bytes: pid 1234 (0x04D2) gives 00 00 04 D2.
			sha.update(new byte[] { (byte) (pid >>> 24), (byte) (pid >>> 16), (byte) (pid >>> 8), (byte) pid });
			// Changing the order or the bytes changes the digest, so both sides must hash pid, MAC
			// and ANDROID_ID exactly alike.
			if (mac != null)
				sha.update(mac);
			if (androidId != null)
				sha.update(androidId);
			byte[] digest = sha.digest();
			byte[] k = new byte[BLOCK];
			byte[] v = new byte[BLOCK];
			// Digest bytes 0 to 15 become the key, and bytes 16 to 31 the IV.
			System.arraycopy(digest, 0, k, 0, BLOCK);
			System.arraycopy(digest, BLOCK, v, 0, BLOCK);
			return new byte[][] { k, v };
		} catch (Exception e) {
			return null;
		}
	}

	/**
	 * Enciphers data in place when mode is MODE_ENCRYPT (1). Data is left unchanged when init has
	 * not succeeded, for any other mode, or when the length is not a multiple of 16.
	 */
	public static synchronized void encode(byte[] data, byte mode) {
		// Example: a 32-byte packet is enciphered; a 33-byte packet is returned unchanged.
		if (key == null || data == null || data.length % BLOCK != 0)
			return;
		if (mode != MODE_ENCRYPT)
			return;
		try {
			// Without padding the ciphertext has the packet's length, so it can be copied back
			// over data.
			Cipher cipher = Cipher.getInstance("AES/CBC/NoPadding");
			cipher.init(mode, new SecretKeySpec(key, "AES"), new IvParameterSpec(iv));
			byte[] out = cipher.doFinal(data);
			System.arraycopy(out, 0, data, 0, data.length);
		} catch (Exception e) {
			// the packet stays as it was; the engine then refuses it
		}
	}
}
