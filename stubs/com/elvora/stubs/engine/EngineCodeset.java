package com.elvora.stubs.engine;

import java.io.ByteArrayOutputStream;
import java.nio.charset.StandardCharsets;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Part of the stand-in for the native codeset engine (see ShadowQSNativeLib): one codeset. An IR
 * codeset is a protocol, a device code and its keys (function id to command); an air-conditioner
 * codeset (type letter Z, from QSDB6) is only its binary, defined by the air-conditioner code.
 *
 * The binary of an IR codeset (QSgetCodesetBinary, QSsendCodesetZipIRB64 after Base64) is: byte 0
 * flags (0), bytes 1..4 the big-endian total length, then UTF-8 text of two database lines: the
 * PROTOCOL line and a CODESET line that lists every key ("power:8;volume up:2;...").
 */
final class EngineCodeset {

	final String id;
	final IrProtocol protocol;
	final int device;
	final int subdevice;
	/** function id to command, in the order the keys were given */
	final Map<Integer, Integer> keys = new LinkedHashMap<Integer, Integer>();
	private final byte[] acBinary;

	EngineCodeset(String id, IrProtocol protocol, int device, int subdevice) {
		this.id = id;
		this.protocol = protocol;
		this.device = device;
		this.subdevice = subdevice;
		this.acBinary = null;
	}

	EngineCodeset(String id, byte[] acBinary) {
		this.id = id;
		this.protocol = null;
		this.device = 0;
		this.subdevice = 0;
		this.acBinary = acBinary;
	}

	boolean isIr() {
		return protocol != null;
	}

	/** The IR signal of a function, or null when the codeset has no such key. */
	Signal signal(int functionId) {
		Integer command = keys.get(functionId);
		if (protocol == null || command == null)
			return null;
		Signal signal = new Signal(protocol.carrier, protocol.duty);
		for (int t = 0; t < protocol.toggleCount(); t++) {
			int[] make = protocol.frame(device, subdevice, command, t);
			signal.addToggle(make, protocol.repeatFrame(make));
		}
		return signal;
	}

	/** Function ids of the keys, ascending, as unsigned bytes. */
	byte[] keyMap() {
		if (protocol == null)
			return null;
		int[] ids = new int[keys.size()];
		int n = 0;
		for (int id : keys.keySet())
			ids[n++] = id;
		java.util.Arrays.sort(ids);
		byte[] out = new byte[ids.length];
		for (int i = 0; i < ids.length; i++)
			out[i] = (byte) ids[i];
		return out;
	}

	/** The codeset binary (see the class comment); a copy of the binary for air conditioners. */
	byte[] binary(Catalogue catalogue) {
		if (protocol == null)
			return acBinary.clone();
		StringBuilder keyList = new StringBuilder();
		for (Map.Entry<Integer, Integer> e : keys.entrySet()) {
			if (keyList.length() > 0)
				keyList.append(';');
			keyList.append(catalogue.functionName(e.getKey())).append(':').append(e.getValue());
		}
		String deviceText = subdevice >= 0 ? device + "." + subdevice : String.valueOf(device);
		String text = protocol.line + "\n" + "CODESET\t" + id + "\t" + protocol.name + "\t" + deviceText + "\t" + keyList + "\n";
		byte[] payload = text.getBytes(StandardCharsets.UTF_8);
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		int length = payload.length + 5;
		out.write(0);
		out.write(length >>> 24);
		out.write(length >>> 16);
		out.write(length >>> 8);
		out.write(length);
		out.write(payload, 0, payload.length);
		return out.toByteArray();
	}

	/**
	 * Reads an IR codeset binary and names the codeset id. Returns null when the binary is not
	 * one.
	 */
	static EngineCodeset fromBinary(String id, byte[] binary, Catalogue catalogue) {
		if (binary == null || binary.length < 6)
			return null;
		int length = ((binary[1] & 0xff) << 24) | ((binary[2] & 0xff) << 16) | ((binary[3] & 0xff) << 8) | (binary[4] & 0xff);
		if (length < 6 || length > binary.length)
			return null;
		String text = new String(binary, 5, length - 5, StandardCharsets.UTF_8);
		IrProtocol protocol = null;
		String[] codesetFields = null;
		for (String line : text.split("\n")) {
			String[] f = line.split("\t", -1);
			if (f[0].equals("PROTOCOL"))
				protocol = IrProtocol.parse(f, line);
			else if (f[0].equals("CODESET"))
				codesetFields = f;
		}
		if (protocol == null || codesetFields == null || codesetFields.length < 5)
			return null;
		return catalogue.makeCodeset(id, protocol, codesetFields[3], codesetFields[4]);
	}
}
