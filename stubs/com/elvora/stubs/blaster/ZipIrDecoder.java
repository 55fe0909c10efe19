/*
 * Part of the blaster stand-in (test code, not the product): turns the ZipIR data of a send
 * command (0x23) back into the IR pulses a blaster would put out. It reads the layout
 * fileformat/DataTable.toBytes writes (JOBS.md §A.4): file header, block header, index table
 * (carrier, duty cycle, timing values, mark/space pairs, pairs per frame, pair indices) and the
 * flags that tell which of the make, repeat and break frames are present.
 */
package com.elvora.stubs.blaster;

import com.elvora.fileformat.FormatConstants;
import com.elvora.fileformat.PackedBinaryData;

import java.util.ArrayList;
import java.util.List;

public final class ZipIrDecoder {

	/** A decoded signal: carrier and the pulses (mark, space, ... in microseconds) per frame. */
	public static final class Signal {
		/** carrier frequency in tens of Hz (3800 = 38 kHz), as ZipIRWaveforms.carrierFrequency */
		public final int carrier;
		/** make frame pulses, or null */
		public final int[] make;
		/** repeat frame pulses, or null */
		public final int[] repeat;
		/** break frame pulses, or null */
		public final int[] release;

		Signal(int carrier, int[] make, int[] repeat, int[] release) {
			this.carrier = carrier;
			this.make = make;
			this.repeat = repeat;
			this.release = release;
		}

		/** make, repeat and break frame once each, in that order: one press of the key. */
		public int[] pressPulses() {
			return join(make, repeat, release);
		}

		/** the pulses of the frames one after the other; null frames are left out */
		static int[] join(int[]... frames) {
			List<Integer> all = new ArrayList<Integer>();
			for (int[] frame : frames) {
				if (frame != null) {
					for (int p : frame) {
						all.add(p);
					}
				}
			}
			int[] result = new int[all.size()];
			for (int i = 0; i < result.length; i++) {
				result[i] = all.get(i);
			}
			return result;
		}

		/** length of one press in microseconds */
		public long durationMicros() {
			long total = 0;
			for (int p : pressPulses()) {
				total += p;
			}
			return total;
		}
	}

	private ZipIrDecoder() {
	}

	private static int u8(byte[] data, int index) {
		return data[index] & 0xFF;
	}

	private static int be16(byte[] data, int index) {
		return (u8(data, index) << 8) | u8(data, index + 1);
	}

	private static int be32(byte[] data, int index) {
		return (be16(data, index) << 16) | be16(data, index + 2);
	}

	/**
	 * @return the signal, or null when the bytes are not ZipIR data of that layout
	 */
	public static Signal decode(byte[] data) {
		try {
			return decodeOrFail(data);
		} catch (RuntimeException e) {
			return null;
		}
	}

	private static Signal decodeOrFail(byte[] data) {
		if (data == null || data.length < 12 || data[0] != 3 || be32(data, 1) != data.length) {
			return null;
		}
		int entries = u8(data, 9);
		int offset = 10 + entries * 5;
		// "00 02" before the block header
		if (u8(data, offset) != 0 || u8(data, offset + 1) != 2) {
			return null;
		}
		int block = offset + 2;
		int indexLength = be16(data, block + 6);
		int size = be32(data, block + 10);
		int tables = block + 16;
		if (tables + size != data.length || indexLength > size) {
			return null;
		}

		PackedBinaryData bits = new PackedBinaryData();
		bits.setBytes(slice(data, tables, indexLength));
		bits.rewind();
		read(bits, 4);
		read(bits, 4);
		int carrier = read(bits, 12);
		read(bits, 4); // duty cycle
		int valueCount = read(bits, 6) + 1;
		int wideCount = read(bits, 4);
		int[] values = new int[valueCount];
		for (int i = 0; i < valueCount; i++) {
			values[i] = (i < wideCount) ? read(bits, 16) * 8 : read(bits, 12) * 4;
		}
		int pairCount = read(bits, 6) + 1;
		int quantization = read(bits, 2) + 3;
		for (int i = 0; i < pairCount; i++) {
			read(bits, quantization);
		}
		int indexWidth = FormatConstants.bitLength(valueCount - 1);
		int[][] pairs = new int[pairCount][];
		for (int i = 0; i < pairCount; i++) {
			int first = read(bits, indexWidth);
			int second = read(bits, indexWidth);
			pairs[i] = new int[] { values[first], values[second] };
		}
		int nodeCount = read(bits, 10) + 1;
		int countWidth = read(bits, 3) + 3;
		int[] pairsPerNode = new int[nodeCount];
		for (int n = 0; n < nodeCount; n++) {
			pairsPerNode[n] = read(bits, countWidth) + 1;
		}
		int pairsWidth = FormatConstants.bitLength(pairCount - 1);
		int[][] nodes = new int[nodeCount][];
		for (int n = 0; n < nodeCount; n++) {
			nodes[n] = new int[pairsPerNode[n] * 2];
			for (int p = 0; p < pairsPerNode[n]; p++) {
				int[] pair = pairs[read(bits, pairsWidth)];
				nodes[n][2 * p] = pair[0];
				nodes[n][2 * p + 1] = pair[1];
			}
		}

		// flag table: nibbles 1 and 0, then which frames are present (make 4, repeat 2, break 1)
		PackedBinaryData flags = new PackedBinaryData();
		flags.setBytes(slice(data, tables + indexLength, size - indexLength));
		flags.rewind();
		if (read(flags, 4) != 1 || read(flags, 4) != 0) {
			return null;
		}
		int present = read(flags, 3);
		int[][] frames = new int[3][];
		int node = 0;
		for (int f = 0; f < 3; f++) {
			if ((present & (4 >> f)) != 0 && node < nodeCount) {
				frames[f] = nodes[node++];
			}
		}
		if (node != nodeCount) {
			return null;
		}
		return new Signal(carrier, frames[0], frames[1], frames[2]);
	}

	private static int read(PackedBinaryData bits, int width) {
		if (bits.getPosition() + width > bits.getLength()) {
			throw new IllegalArgumentException("ZipIR data too short");
		}
		return bits.readValue(0, width);
	}

	private static byte[] slice(byte[] data, int from, int length) {
		byte[] part = new byte[length];
		System.arraycopy(data, from, part, 0, length);
		return part;
	}
}
