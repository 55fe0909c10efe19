/*
 * Holds the byte constants and getters the service reads for binder descriptors, settings XOR
 * work, the online service base URL and the engine config format. It also has a helper that packs
 * an online user id into a caller's buffer. The licence getters all hand back one shared empty
 * array.
 */
package com.elvora.util;

import com.elvora.control.core.QSApp;
import com.elvora.quicksetsdk.zteitwo.R;

/**
 * Key store: binder descriptors, the settings-file XOR key, the online service URL and the native
 * config format. The licence secrets (PV, PB, auth, OEM and device-id keys) belong to the maker and
 * are not in this source: their getters return empty arrays, so every check against them refuses.
 */
public class Keys {

	public static final byte[] QUICKSET_DESCRIPTOR_KEY = "com.elvora.control.IQuickset".getBytes();
	public static final byte[] SETUP_DESCRIPTOR_KEY = "com.elvora.control.ISetup".getBytes();
	public static final byte[] CONTROL_DESCRIPTOR_KEY = "com.elvora.control.IControl".getBytes();
	public static final byte[] BLASTER_DESCRIPTOR_KEY = "com.elvora.control.IBlaster".getBytes();

	/** Base URL of the online codes service, from the OnlineServiceUrl resource. */
	public static final byte[] API_KEY = QSApp.getContext() == null ? new byte[0]
			: QSApp.getContext().getResources().getString(R.string.OnlineServiceUrl).getBytes();

	/**
	 * getXorKey returns this same array on every call, so a caller that changes its bytes changes
	 * them for every later caller.
	 */
	private static final byte[] XOR_KEY = "ElvoraQuicksetSettings".getBytes();

	private static final byte[] NO_KEY = new byte[0];

	public static byte[] getXorKey() {
		return XOR_KEY;
	}

	public static byte[] getAuthKey() {
		return NO_KEY;
	}

	public static byte[] getOemKey() {
		return NO_KEY;
	}

	public static byte[] getDeviceIdKey() {
		return NO_KEY;
	}

	public static byte[] getPvKey() {
		return NO_KEY;
	}

	public static byte[] getPbKey() {
		return NO_KEY;
	}

	/**
	 * Format of the codeset engine's config packet: database folder, app id, language, region,
	 * MAC address, dealer e-mail, product types.
	 */
	public static String getConfigFormat() {
		// Seven %s slots in a fixed order; the caller's String.format arguments must follow the
		// same order.
		return "DB=%s;APP=%s;LANG=%s;REGION=%s;MAC=%s;DEALER=%s;PRODUCTS=%s";
	}

	/**
	 * Writes the online user id (the key, a colon and the device id) into out.
	 *
	 * @return the number of bytes written, 0 when out is too small
	 */
	public static int encodeAuthPacket(String key, byte[] id, byte[] out) {
		// Example: key "k" and id bytes "42" give "k:42", four bytes; an out of only three bytes
		// gets 0 and stays unchanged.
		byte[] packet = (key + ":" + new String(id)).getBytes();
		if (packet.length > out.length)
			return 0;
		System.arraycopy(packet, 0, out, 0, packet.length);
		return packet.length;
	}
}
