package com.elvora.stubs.engine;

import java.util.ArrayList;
import java.util.List;

/**
 * Part of the stand-in for the native codeset engine (libqs_jni.so, see ShadowQSNativeLib): an IR
 * protocol of the engine's database, read from a PROTOCOL line, that turns a device code and a
 * command into mark/space timings.
 *
 * PROTOCOL line fields (tab separated): name, carrier Hz, duty cycle %, lead, zero bit, one bit,
 * trail, layout, bit order, frame period (us), repeat. Lead, bits, trail and a literal repeat are
 * signed durations in microseconds ("+9000 -4500": mark 9000, space 4500; "-" for none). Layout
 * tokens: D&lt;n&gt; device bits, S&lt;n&gt; subdevice bits, C&lt;n&gt; command bits, T&lt;n&gt;
 * toggle bits, a leading "~" inverts the field, "=0101" are fixed bits. Bit order LSB or MSB
 * applies inside each field. Repeat is FRAME (the frame again), NONE, or literal durations; every
 * frame is padded with a closing space to the frame period.
 */
final class IrProtocol {

	private static final int MIN_GAP = 5000;

	final String name;
	final int carrier;
	final int duty;
	private final int[] lead;
	private final int[] zero;
	private final int[] one;
	private final int[] trail;
	private final String[] layout;
	private final boolean msbFirst;
	private final int period;
	private final String repeatSpec;
	private final int[] repeat;
	final String line;

	private IrProtocol(String[] f, String line) {
		name = f[1];
		carrier = Integer.parseInt(f[2].trim());
		duty = Integer.parseInt(f[3].trim());
		lead = durations(f[4]);
		zero = durations(f[5]);
		one = durations(f[6]);
		trail = durations(f[7]);
		layout = f[8].trim().split("\\s+");
		msbFirst = f[9].trim().equalsIgnoreCase("MSB");
		period = Integer.parseInt(f[10].trim());
		repeatSpec = f[11].trim().toUpperCase();
		repeat = (repeatSpec.equals("FRAME") || repeatSpec.equals("NONE")) ? null : durations(f[11]);
		this.line = line;
		if (zero.length == 0 || one.length == 0)
			throw new IllegalArgumentException("protocol " + name + " needs zero and one bits");
		for (String token : layout)
			fieldWidth(token);
	}

	/** Parses a PROTOCOL line (already split at tabs). */
	static IrProtocol parse(String[] fields, String line) {
		if (fields.length < 12)
			throw new IllegalArgumentException("PROTOCOL needs 12 fields: " + line);
		return new IrProtocol(fields, line);
	}

	/** Number of toggle variants (2 to the power of the toggle bits, 1 without). */
	int toggleCount() {
		int bits = 0;
		for (String token : layout) {
			String t = token.startsWith("~") ? token.substring(1) : token;
			if (t.startsWith("T"))
				bits += Integer.parseInt(t.substring(1));
		}
		return 1 << bits;
	}

	/** Mark/space durations (positive, marks at even positions, last one a space) of one frame. */
	int[] frame(int device, int subdevice, int command, int toggle) {
		List<Integer> signed = new ArrayList<Integer>();
		add(signed, lead);
		for (String token : layout) {
			boolean invert = token.startsWith("~");
			String t = invert ? token.substring(1) : token;
			if (t.startsWith("=")) {
				for (int i = 1; i < t.length(); i++)
					add(signed, t.charAt(i) == '1' ? one : zero);
				continue;
			}
			int width = Integer.parseInt(t.substring(1));
			int value;
			switch (t.charAt(0)) {
			case 'D':
				value = device;
				break;
			case 'S':
				value = subdevice;
				break;
			case 'C':
				value = command;
				break;
			default:
				value = toggle;
				break;
			}
			if (invert)
				value = ~value;
			for (int i = 0; i < width; i++) {
				int bit = msbFirst ? (value >> (width - 1 - i)) & 1 : (value >> i) & 1;
				add(signed, bit == 1 ? one : zero);
			}
		}
		add(signed, trail);
		return close(signed);
	}

	/** The frame sent while the key is held, or null when the protocol has none. */
	int[] repeatFrame(int[] frame) {
		if (repeatSpec.equals("FRAME"))
			return frame;
		if (repeat == null || repeat.length == 0)
			return null;
		List<Integer> signed = new ArrayList<Integer>();
		add(signed, repeat);
		return close(signed);
	}

	private static void add(List<Integer> list, int[] durations) {
		for (int d : durations)
			list.add(d);
	}

	/** Joins neighbours of the same sign, drops leading spaces and pads the last space to the period. */
	private int[] close(List<Integer> signed) {
		List<Integer> merged = new ArrayList<Integer>();
		for (int d : signed) {
			if (merged.isEmpty()) {
				if (d > 0)
					merged.add(d);
			} else {
				int last = merged.get(merged.size() - 1);
				if ((last > 0) == (d > 0))
					merged.set(merged.size() - 1, last + d);
				else
					merged.add(d);
			}
		}
		if (merged.isEmpty())
			return new int[0];
		if (merged.get(merged.size() - 1) > 0)
			merged.add(0);
		int total = 0;
		for (int i = 0; i < merged.size() - 1; i++)
			total += Math.abs(merged.get(i));
		int lastSpace = -merged.get(merged.size() - 1);
		int gap = Math.max(period - total, Math.max(lastSpace, MIN_GAP));
		merged.set(merged.size() - 1, -gap);
		int[] out = new int[merged.size()];
		for (int i = 0; i < out.length; i++)
			out[i] = Math.abs(merged.get(i));
		return out;
	}

	private static int fieldWidth(String token) {
		String t = token.startsWith("~") ? token.substring(1) : token;
		if (t.startsWith("="))
			return t.length() - 1;
		if (t.length() < 2 || "DSCT".indexOf(t.charAt(0)) < 0)
			throw new IllegalArgumentException("bad layout token " + token);
		return Integer.parseInt(t.substring(1));
	}

	static int[] durations(String text) {
		String t = text.trim();
		if (t.length() == 0 || t.equals("-"))
			return new int[0];
		String[] parts = t.split("\\s+");
		int[] out = new int[parts.length];
		for (int i = 0; i < parts.length; i++)
			out[i] = Integer.parseInt(parts[i].startsWith("+") ? parts[i].substring(1) : parts[i]);
		return out;
	}
}
