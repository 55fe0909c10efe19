package com.elvora.stubs.engine;

import java.util.ArrayList;
import java.util.List;

/**
 * Part of the stand-in for the native codeset engine (see ShadowQSNativeLib): reads what the
 * blaster sends back for a learn command (QSLearnertoWaveform) and turns it into key signals.
 *
 * Learned bytes are the blaster's learner buffer, the format driver.LearnerBufferBuilder writes
 * (and the blaster stand-in sends, made with driver.LearnedDataBuilder):
 * <pre>
 * offset 0..2  0, 0, 1
 * offset 3     length of what follows offset 3 up to the end of the runs (before the padding)
 * offset 4     0
 * offset 5..6  carrier code (7 + 8 bits): carrier in Hz / 83
 * offset 7     n, entries of the timing table (at most 16)
 * n x 4 bytes  big-endian timing codes: mark (upper 12 bits, in units of carrier Hz / 1000 us)
 *              and space (lower 20 bits, in units of 1.33 us)
 * runs         a header byte (bit 7 repeat flag, bits 0..6 number of nibbles) and the nibbles,
 *              two a byte, high nibble first, each the timing-table index of one mark/space
 *              pair; a run of 127 nibbles is continued by the next run, any other run ends a
 *              key press
 * padding      zeros up to (length - 1) % 8 == 0 without the two check bytes
 * 2 bytes      X and ~X, X the XOR of all bytes from offset 1 up to them
 * </pre>
 * The carrier is rounded to 100 Hz; the buffer carries no duty cycle, 30 % is used as for the
 * other learned waveforms. A press is cut into frames at spaces of 8 ms or more. A tail of equal
 * frames (at least two) is the repeat frame (its first frame, whose closing space is the gap
 * between frames) and what comes before it the make frame (a press of equal frames is make =
 * repeat = that frame); without such a tail all frames form the make frame and there is no repeat.
 * Frames are compared without their closing space. Presses whose make frame differs from the
 * ones before are toggle variants. Durations within 15% (at least 60 us) of each other count as
 * equal and are replaced by their mean.
 */
final class LearnerCapture {

	private static final int FRAME_GAP = 8000;
	private static final int CARRIER_UNIT = 83;
	private static final int LEARNED_DUTY_CYCLE = 30;
	private static final int MAX_RUN = 127;

	private LearnerCapture() {
	}

	/** The signal of the learned bytes, or null when they are not a learner buffer. */
	static Signal analyze(byte[] data, int length) {
		if (data == null || length < 12 || length > data.length)
			return null;
		if (data[0] != 0 || data[1] != 0 || data[2] != 1)
			return null;
		byte x = 0;
		for (int i = 1; i < length - 2; i++)
			x ^= data[i];
		if (data[length - 2] != x || data[length - 1] != (byte) ~x)
			return null;
		int frequency = (((data[5] & 0x7f) << 8) | (data[6] & 0xff)) * CARRIER_UNIT;
		int carrier = (frequency + 50) / 100 * 100;
		int n = data[7] & 0xff;
		int pos = 8;
		if (carrier <= 0 || n == 0 || pos + 4 * n > length - 2)
			return null;
		int[] marks = new int[n];
		int[] spaces = new int[n];
		for (int i = 0; i < n; i++) {
			int code = readInt(data, pos);
			pos += 4;
			marks[i] = (int) Math.round(((code >>> 20) & 0xfff) * frequency / 1000.0);
			spaces[i] = (int) Math.round((code & 0xfffff) * 1.33);
		}
		int end = (data[3] & 0xff) + 4;
		if (end < pos || end > length - 2)
			return null;

		List<int[]> captured = new ArrayList<int[]>();
		List<Integer> press = new ArrayList<Integer>();
		while (pos < end) {
			int count = data[pos++] & 0x7f;
			if (pos + (count + 1) / 2 > end)
				return null;
			for (int i = 0; i < count; i++) {
				int b = data[pos + i / 2] & 0xff;
				int index = (i % 2 == 0) ? (b >> 4) : (b & 0x0f);
				if (index >= n)
					return null;
				addPair(press, marks[index], spaces[index]);
			}
			pos += (count + 1) / 2;
			if (count < MAX_RUN && press.size() > 0) {
				captured.add(toArray(press));
				press.clear();
			}
		}
		if (press.size() > 0)
			captured.add(toArray(press));
		if (captured.isEmpty())
			return null;

		List<Integer> all = new ArrayList<Integer>();
		for (int[] d : captured)
			for (int v : d)
				all.add(v);
		int[] classes = classes(all);

		Signal signal = new Signal(carrier, LEARNED_DUTY_CYCLE);
		List<int[]> seenMakes = new ArrayList<int[]>();
		for (int[] durations : captured) {
			int[] q = quantize(durations, classes);
			List<int[]> frames = frames(q);
			int tail = frames.size() - 1;
			while (tail > 0 && same(frames.get(tail - 1), frames.get(frames.size() - 1)))
				tail--;
			int[] make;
			int[] repeat;
			if (frames.size() - tail >= 2) {
				repeat = frames.get(tail);
				make = tail == 0 ? repeat : join(frames.subList(0, tail));
			} else {
				repeat = null;
				make = join(frames);
			}
			boolean known = false;
			for (int[] m : seenMakes)
				known |= same(m, make);
			if (!known) {
				seenMakes.add(make);
				signal.addToggle(make, repeat);
			}
		}
		return signal;
	}

	/** Adds a mark/space pair; a pair without space (a closing mark) joins the next mark. */
	private static void addPair(List<Integer> durations, int mark, int space) {
		int size = durations.size();
		if (size > 0 && durations.get(size - 1) == 0) {
			durations.set(size - 2, durations.get(size - 2) + mark);
			durations.set(size - 1, space);
		} else {
			durations.add(mark);
			durations.add(space);
		}
	}

	private static int[] toArray(List<Integer> list) {
		int[] out = new int[list.size()];
		for (int i = 0; i < out.length; i++)
			out[i] = list.get(i);
		if (out.length > 0 && out[out.length - 1] == 0)
			out[out.length - 1] = FRAME_GAP;
		return out;
	}

	private static int readInt(byte[] b, int pos) {
		return ((b[pos] & 0xff) << 24) | ((b[pos + 1] & 0xff) << 16) | ((b[pos + 2] & 0xff) << 8) | (b[pos + 3] & 0xff);
	}

	/** Representative durations: sorted values grouped while within tolerance, each group's mean. */
	private static int[] classes(List<Integer> values) {
		List<Integer> sorted = new ArrayList<Integer>(values);
		java.util.Collections.sort(sorted);
		List<Integer> reps = new ArrayList<Integer>();
		long sum = 0;
		int count = 0;
		int first = 0;
		for (int v : sorted) {
			if (count > 0 && !close(first, v)) {
				reps.add((int) Math.round((double) sum / count));
				sum = 0;
				count = 0;
			}
			if (count == 0)
				first = v;
			sum += v;
			count++;
		}
		if (count > 0)
			reps.add((int) Math.round((double) sum / count));
		int[] out = new int[reps.size()];
		for (int i = 0; i < out.length; i++)
			out[i] = reps.get(i);
		return out;
	}

	private static boolean close(int a, int b) {
		return Math.abs(a - b) <= Math.max(60, Math.max(a, b) * 15 / 100);
	}

	private static int[] quantize(int[] durations, int[] classes) {
		int[] out = new int[durations.length];
		for (int i = 0; i < durations.length; i++) {
			int best = classes[0];
			for (int c : classes)
				if (Math.abs(c - durations[i]) < Math.abs(best - durations[i]))
					best = c;
			out[i] = best;
		}
		return out;
	}

	private static List<int[]> frames(int[] press) {
		List<int[]> frames = new ArrayList<int[]>();
		int start = 0;
		for (int i = 1; i < press.length; i += 2) {
			if (press[i] >= FRAME_GAP || i == press.length - 1) {
				int[] f = new int[i + 1 - start];
				System.arraycopy(press, start, f, 0, f.length);
				frames.add(f);
				start = i + 1;
			}
		}
		return frames;
	}

	/** Equal frames: same durations but for the closing space, which ends wherever the next press starts. */
	private static boolean same(int[] a, int[] b) {
		if (a.length != b.length)
			return false;
		for (int i = 0; i < a.length - 1; i++)
			if (!close(a[i], b[i]))
				return false;
		return true;
	}

	private static int[] join(List<int[]> frames) {
		int n = 0;
		for (int[] f : frames)
			n += f.length;
		int[] out = new int[n];
		int pos = 0;
		for (int[] f : frames) {
			System.arraycopy(f, 0, out, pos, f.length);
			pos += f.length;
		}
		return out;
	}
}
