package com.elvora.fileformat;

import com.elvora.driver.IndexPair;
import com.elvora.model.PulseFilter;
import com.elvora.logging.Logger;
import com.elvora.quickset.ZipIRWaveforms;

import java.io.ByteArrayOutputStream;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Date;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.List;

public class WaveformData {

	private List pulses = new ArrayList();
	private String label = null;
	private List distinctPulses = null;
	private List uniqueTimes = null;
	private List timingPairs = null;
	private PackedBinaryData encodedTimingTable = new PackedBinaryData();
	private PackedBinaryData encodedPairTable = new PackedBinaryData();

	private PackedBinaryData buildPreambleBits() {
		PackedBinaryData bits = new PackedBinaryData();
		bits.writeBits(4, 3);
		bits.writeBits(0, FormatConstants.bitLength(0));
		return bits;
	}

	private PackedBinaryData buildTimingBits() {
		int pulseIdx = 0;
		PackedBinaryData bits = new PackedBinaryData();
		bits.writeBits(0, 4);
		bits.writeBits(0, 4);
		List sortedTimes = new ArrayList(uniqueTimes);
		Collections.sort(sortedTimes);
		Collections.reverse(sortedTimes);
		int carrierField = (int) ((getCarrierFrequency() + 0.005) * 100.0);
		int dutyField = (int) ((getDutyCycle() + 5.0) / 10.0);
		bits.writeBits(carrierField, 12);
		bits.writeBits(dutyField, 4);
		Hashtable itemMap = new Hashtable();
		List uniqueValues = new ArrayList();
		int longCount = 0;
		// times that do not fit in 12 bits at /4 resolution are stored at /8 in 16 bits
		Iterator tIter = sortedTimes.iterator();
		while (tIter.hasNext()) {
			int rawTime = ((Integer) tIter.next()).intValue();
			int encoded = (rawTime + 2) / 4;
			if (encoded >= 4096) {
				encoded = (rawTime + 4) / 8;
				if (!uniqueValues.contains(new Integer(encoded))) {
					uniqueValues.add(new Integer(encoded));
					++longCount;
				}
			} else if (!uniqueValues.contains(new Integer(encoded))) {
				uniqueValues.add(new Integer(encoded));
			}
			itemMap.put(new Integer(rawTime), new Integer(encoded));
		}
		int elemBitLen = FormatConstants.bitLength(uniqueValues.size() - 1);
		List mappedPairs = new ArrayList();
		Iterator pIter = timingPairs.iterator();
		while (pIter.hasNext()) {
			IndexPair pair = (IndexPair) pIter.next();
			IndexPair mapped = new IndexPair(
					((Integer) itemMap.get(new Integer(pair.first))).intValue(),
					((Integer) itemMap.get(new Integer(pair.second))).intValue());
			if (!mappedPairs.contains(mapped)) {
				mappedPairs.add(mapped);
			}
		}
		bits.writeBits(uniqueValues.size() - 1, 6);
		bits.writeBits(longCount, 4);
		for (int i = 0; i < longCount; i++) {
			bits.writeBits(((Integer) uniqueValues.get(i)).intValue(), 16);
		}
		for (int i = longCount; i < uniqueValues.size(); i++) {
			bits.writeBits(((Integer) uniqueValues.get(i)).intValue(), 12);
		}
		bits.writeBits(mappedPairs.size() - 1, 6);
		int pairIdxBitLen = FormatConstants.bitLength(mappedPairs.size() - 1);
		int pairFieldBits = FormatConstants.bitLength(1);
		if (pairFieldBits < 3) {
			pairFieldBits = 3;
		}
		bits.writeBits(pairFieldBits - 3, 2);
		for (int i = 0; i < mappedPairs.size(); i++) {
			bits.writeBits(1, pairFieldBits);
		}
		for (int i = 0; i < mappedPairs.size(); i++) {
			IndexPair pair = (IndexPair) mappedPairs.get(i);
			int idxA = uniqueValues.indexOf(new Integer(pair.first));
			int idxB = uniqueValues.indexOf(new Integer(pair.second));
			bits.writeBits(idxA, elemBitLen);
			bits.writeBits(idxB, elemBitLen);
		}
		bits.writeBits(0, 10);
		int totalPairs = getPulseCount() / 2;
		int countBits = FormatConstants.bitLength(totalPairs - 1);
		if (countBits < 3) {
			countBits = 3;
		}
		bits.writeBits(countBits - 3, 3);
		bits.writeBits(totalPairs - 1, countBits);
		for (; pulseIdx < getPulseCount(); pulseIdx += 2) {
			int codeA = ((Integer) itemMap.get(getPulse(pulseIdx).index)).intValue();
			int codeB = ((Integer) itemMap.get(getPulse(pulseIdx + 1).index)).intValue();
			int lookupIdx = mappedPairs.indexOf(new IndexPair(codeA, codeB));
			bits.writeBits(lookupIdx, pairIdxBitLen);
		}
		return bits;
	}

	private int collectDistinctPulses() {
		distinctPulses = new ArrayList();
		Iterator iter = pulses.iterator();
		while (iter.hasNext()) {
			CellValue pulse = (CellValue) iter.next();
			if (!distinctPulses.contains(pulse)) {
				distinctPulses.add(pulse);
			}
		}
		return distinctPulses.size();
	}

	private int collectUniqueTimes() {
		// rebuilt on every call, so pulses added or merged since an earlier call are counted
		collectDistinctPulses();
		uniqueTimes = new ArrayList();
		Iterator iter = distinctPulses.iterator();
		while (iter.hasNext()) {
			CellValue pulse = (CellValue) iter.next();
			if (!uniqueTimes.contains(new Integer(pulse.index))) {
				uniqueTimes.add(new Integer(pulse.index));
			}
		}
		Collections.sort(uniqueTimes);
		return uniqueTimes.size();
	}

	private int collectTimingPairs() {
		if (uniqueTimes == null) {
			collectUniqueTimes();
		}
		timingPairs = new ArrayList();
		int pIdx = 0;
		while (pIdx < getPulseCount() - 1) {
			IndexPair pair = new IndexPair((byte) 0,
					getPulse(pIdx).index, getPulse(pIdx + 1).index);
			if (!timingPairs.contains(pair)) {
				timingPairs.add(pair);
			}
			pIdx += 2;
		}
		// an odd trailing pulse is completed with the shortest time
		if (pIdx < getPulseCount()) {
			IndexPair pair = new IndexPair((byte) 0,
					getPulse(pIdx).index,
					((Integer) uniqueTimes.get(0)).intValue());
			addPulse(new CellValue(pair.second, 0.0f, 0));
			if (!timingPairs.contains(pair)) {
				timingPairs.add(pair);
			}
			collectDistinctPulses();
		}
		return timingPairs.size();
	}

	public float getCarrierFrequency() {
		float freq = 0.0f;
		for (int i = 0; i < getPulseCount(); i++) {
			if (getPulse(i).weight > 0.0f) {
				freq = getPulse(i).weight;
				break;
			}
		}
		return freq;
	}

	public int getPulseCount() {
		return pulses.size();
	}

	public boolean hasData() {
		return getPulseCount() > 0;
	}

	public int findMatchingPulse(int target, double tol, int startAt) {
		int tolerance = (int) (target * tol + 0.5);
		int lo = target - tolerance;
		int hi = target + tolerance;
		int iter = startAt;
		while (iter < getPulseCount()) {
			if (!getPulse(iter).isActive()
					&& getPulse(iter).index >= lo
					&& getPulse(iter).index <= hi) {
				return iter;
			}
			++iter;
		}
		return -1;
	}

	public int countMatchingPulses(int target, double tol,
			boolean exactOnly) {
		int matches = 0;
		int startFrom = 0;
		while (startFrom != -1) {
			int matchIdx = findMatchingPulse(target, tol, startFrom);
			if (matchIdx != -1) {
				++matches;
				startFrom = matchIdx + 1;
			} else {
				if (!exactOnly && getPulseCount() > startFrom) {
					++matches;
				}
				startFrom = -1;
			}
		}
		return matches;
	}

	public long getTotalDuration() {
		long total = 0L;
		Iterator iter = pulses.iterator();
		while (iter.hasNext()) {
			total += ((CellValue) iter.next()).index;
		}
		return total;
	}

	public CellValue getPulse(int idx) {
		return (idx < 0 || idx >= pulses.size()) ? null
				: (CellValue) pulses.get(idx);
	}

	public WaveformData copy() {
		WaveformData clone = new WaveformData();
		Iterator iter = pulses.iterator();
		while (iter.hasNext()) {
			clone.addPulse((CellValue) ((CellValue) iter.next()).copy());
		}
		return clone;
	}

	public WaveformData takePulses(int startIdx, int count) {
		WaveformData subset = new WaveformData();
		int k = 0;
		while (k < count) {
			subset.addPulse(removePulse(startIdx));
			++k;
		}
		return subset;
	}

	public ZipIRWaveforms toWaveforms() {
		ZipIRWaveforms waveforms = new ZipIRWaveforms();
		float carrier = getCarrierFrequency();
		waveforms.carrierFrequency = (int) ((carrier > 0.0f)
				? (1.0f / carrier) * 1.0E6f
				: carrier);
		waveforms.dutyCycle = getDutyCycle();
		collectUniqueTimes();
		waveforms.numCharTimes = uniqueTimes.size();
		waveforms.charTimes = new int[waveforms.numCharTimes];
		for (int i = 0; i < waveforms.numCharTimes; i++) {
			waveforms.charTimes[i] =
					((Integer) uniqueTimes.get(i)).intValue();
		}
		waveforms.numMakeTimes = pulses.size();
		waveforms.makeTimes = new int[waveforms.numMakeTimes];
		for (int i = 0; i < waveforms.numMakeTimes; i++) {
			CellValue pulse = (CellValue) pulses.get(i);
			int matchIdx = uniqueTimes.indexOf(new Integer(pulse.index));
			if (matchIdx < 0) {
				Logger.getInstance().error("Edge timing is not found!");
			}
			waveforms.makeTimes[i] = matchIdx;
		}
		return waveforms;
	}

	public String getLabel() {
		return label;
	}

	public List<CellValue> getPulses() {
		return pulses;
	}

	public void clear() {
		pulses.clear();
	}

	public void addPulse(CellValue pulse) {
		pulses.add(pulse);
	}

	public void setPulse(CellValue pulse, int idx) {
		pulses.set(idx, pulse);
	}

	public void append(WaveformData other) {
		if (other != null) {
			Iterator iter = other.getPulses().iterator();
			while (iter.hasNext()) {
				addPulse((CellValue) iter.next());
			}
		}
	}

	public void setLabel(String lbl) {
		label = lbl;
	}

	public boolean prepare() {
		mergeAdjacentPulses();
		collectUniqueTimes();
		collectTimingPairs();
		encodedTimingTable = buildTimingBits();
		encodedPairTable = buildPreambleBits();
		return true;
	}

	public boolean exceedsHalfDuration(int target) {
		long total = getTotalDuration();
		long comparison;
		if (getPulse(getPulseCount() - 1).isActive()) {
			comparison = total;
		} else {
			comparison = total - getPulse(getPulseCount() - 1).index;
		}
		return target >= comparison * 0.5;
	}

	public boolean sameAs(WaveformData other) {
		boolean result = false;
		if (other != null) {
			if (other == this) {
				result = true;
			} else if (getPulseCount() == other.getPulseCount()) {
				result = true;
				for (int i = 0; i < pulses.size(); i++) {
					if (!((CellValue) pulses.get(i))
							.sameAs((CellValue) other.pulses.get(i))) {
						result = false;
						break;
					}
				}
			}
		}
		return result;
	}

	public boolean accepts(List gapPairs, PulseFilter filter) {
		return false;
	}

	private static final byte HEADER_TYPE = 3;
	private static final double ROUNDING_OFFSET = 0.5;
	private static final float TICK_SCALE = 5.333f;
	private static final int MIN_CODE_BITS = 3;
	private static final String NULL_CHAR = "\u0000";
	private static final int MICROS_PER_SECOND = 1000000;
	private static final int SHORT_FIELD_BITS = 2;
	private static final int DEFAULT_GAP_WIDTH = 33;
	private static final int CONTINUATION_FLAG = 128;
	private static final int SHORT_WIDTH_BYTES = 2;
	private static final int LONG_WIDTH_BYTES = 3;
	private static final int MARK_STATE = 1;
	private static final int DEFAULT_DURATION = 20;
	private static final int UINT16_MASK = 65535;

	public boolean parseWaveform(byte[] buf) {
		boolean success = buf.length >= 1 + LONG_WIDTH_BYTES;
		if (!success) return success;

		int pos = 1;
		byte codingMode = buf[0];
		int rawFreq = 0;
		for (int i = 0; i < LONG_WIDTH_BYTES; i++) {
			rawFreq = (rawFreq << 8) + (buf[pos++] & 255);
		}
		float carrier = 0.0f;
		if (rawFreq != 0) {
			carrier = (1.0f / rawFreq) * MICROS_PER_SECOND;
		}
		int markWeight = rawFreq != 0 ? DEFAULT_GAP_WIDTH : 100;
		int elapsed = 0;
		boolean inMark = true;
		boolean extended = false;

		while (pos < buf.length) {
			int tickCount = 0;
			// a truncated timing rejects the buffer
			if (pos + (codingMode == 0 && !inMark && extended ? LONG_WIDTH_BYTES : SHORT_WIDTH_BYTES) > buf.length) {
				return false;
			}
			switch (codingMode) {
				case 0: {
					int wireTicks = 0;
					if (!inMark) {
						int limit = extended ? LONG_WIDTH_BYTES : SHORT_WIDTH_BYTES;
						for (int i = 0; i < limit; i++) {
							wireTicks = (wireTicks << 8) + (buf[pos++] & 255);
						}
					} else {
						// the top bit of a mark's first byte flags a three-byte space
						int field = buf[pos++] & 255;
						if ((field & CONTINUATION_FLAG) == CONTINUATION_FLAG) {
							field &= ~CONTINUATION_FLAG;
							extended = true;
						} else {
							extended = false;
						}
						wireTicks = (field << 8) + (buf[pos++] & 255);
					}
					if (inMark) {
						if (rawFreq != 0) {
							elapsed = (int) (wireTicks * carrier + 0.5f);
						} else if (wireTicks > 1) {
							elapsed = (int) (wireTicks * TICK_SCALE + 0.5f);
						} else {
							elapsed = DEFAULT_DURATION;
						}
						tickCount = elapsed;
					} else {
						// a space is counted from the start of its mark
						tickCount = (int) (wireTicks * TICK_SCALE + 0.5f) - elapsed;
					}
					break;
				}
				case 1: {
					int delay = 0;
					for (int i = 0; i < SHORT_WIDTH_BYTES; i++) {
						delay = (delay << 8) + (buf[pos++] & 255);
					}
					tickCount = (int) (delay * carrier + 0.5f);
					break;
				}
				default:
					// an unknown coding mode is rejected
					return false;
			}
			addPulse(new CellValue(tickCount, inMark ? carrier : 0.0f,
					inMark ? markWeight : 0));
			inMark = !inMark;
		}
		return success;
	}

	public byte[] encodeWaveform(String fileName, int groupId) {
		List headerEntries = new ArrayList();
		ByteArrayOutputStream segmentA = new ByteArrayOutputStream(1024);
		ByteArrayOutputStream segmentB = new ByteArrayOutputStream(1024);
		ByteArrayOutputStream output = null;
		byte[] result = null;
		prepare();
		fileName = fileName.substring(0, 1);
		try {
			segmentA.write((byte) (groupId >>> 8) & 255);
			segmentA.write((byte) (groupId & 255));
			segmentA.write((byte) 0);
			segmentA.write((byte) 0);
			segmentA.write((byte) 0);
			segmentA.write((byte) 0);
			byte[] timingBytes = encodedTimingTable.toBytes();
			segmentB.write(timingBytes, 0, timingBytes.length);
			int segALen = timingBytes.length;
			segmentA.write((byte) (timingBytes.length >>> 8 & 255));
			segmentA.write((byte) (timingBytes.length & 255));
			PackedBinaryData preamble = new PackedBinaryData();
			preamble.writeBits(1, 4);
			preamble.writeBits(0, 4);
			preamble.append(encodedPairTable);
			byte[] preambleBytes = preamble.toBytes();
			segmentB.write(preambleBytes, 0, preambleBytes.length);
			int totalLen = preambleBytes.length + segALen;
			headerEntries.add(new HeaderEntry(fileName, 1, 0));
			headerEntries.add(new HeaderEntry(NULL_CHAR, 0, 1));
			segmentA.write(-1);
			segmentA.write(-1);
			segmentA.write((byte) (totalLen >>> 24 & 255));
			segmentA.write((byte) (totalLen >>> 16 & 255));
			segmentA.write((byte) (totalLen >>> 8 & 255));
			segmentA.write((byte) (totalLen & 255));
			segmentA.write(0);
			segmentA.write(0);
			output = new ByteArrayOutputStream(1024);
			output.write(3);
			// total size placeholder, patched once the output is complete
			for (int i = 0; i < 4; i++) {
				output.write(0);
			}
			// timestamp: seconds since 1 January 2012
			long deltaMillis = 0L;
			Calendar epoch = Calendar.getInstance();
			epoch.set(2012, 0, 1);
			Date epochDate = epoch.getTime();
			Calendar nowCal = Calendar.getInstance();
			Date now = nowCal.getTime();
			deltaMillis = now.getTime() - epochDate.getTime();
			int deltaSecs = (int) (deltaMillis / 1000L);
			output.write((byte) (deltaSecs >>> 24 & 255));
			output.write((byte) (deltaSecs >>> 16 & 255));
			output.write((byte) (deltaSecs >>> 8 & 255));
			output.write((byte) (deltaSecs & 255));
			output.write((byte) headerEntries.size());
			for (int idx = 0; idx < headerEntries.size(); idx++) {
				output.write((byte) ((HeaderEntry) headerEntries.get(idx)).tag
						.charAt(0));
				output.write((byte) (((HeaderEntry) headerEntries.get(idx)).start >>> 8 & 255));
				output.write((byte) (((HeaderEntry) headerEntries.get(idx)).start & 255));
				output.write((byte) (((HeaderEntry) headerEntries.get(idx)).length >>> 8 & 255));
				output.write((byte) (((HeaderEntry) headerEntries.get(idx)).length & 255));
			}
			output.write(0);
			output.write(2);
			output.write(segmentA.toByteArray(), 0, segmentA.size());
			segmentA.close();
			output.write(segmentB.toByteArray(), 0, segmentB.size());
			segmentB.close();
			int outSize = output.size();
			result = output.toByteArray();
			result[1] = (byte) (outSize >>> 24 & 255);
			result[2] = (byte) (outSize >>> 16 & 255);
			result[3] = (byte) (outSize >>> 8 & 255);
			result[4] = (byte) (outSize & 255);
			output.close();
		} catch (Exception e) {
			Logger.getInstance().error(e.toString());
		}
		return result;
	}

	public int getDutyCycle() {
		int cycle = 0;
		for (int i = 0; i < getPulseCount(); i++) {
			if (getPulse(i).percent > 0) {
				cycle = getPulse(i).percent;
				break;
			}
		}
		return cycle;
	}

	public int countMatchingSuffix(int target, double tol,
			int expectedCount) {
		int tolAmount = (int) (target * tol + 0.5);
		int lo = target - tolAmount;
		int hi = target + tolAmount;
		int matchCount = 0;
		int startPos = 0;

		for (int scan = 0; scan < getPulseCount(); scan++) {
			if (!getPulse(scan).isActive()
					&& getPulse(scan).index >= lo
					&& getPulse(scan).index <= hi) {
				if (expectedCount <= matchCount) {
					startPos = scan + 1;
					break;
				}
				++matchCount;
			}
			startPos = -1;
		}
		WaveformData suffix = null;
		if (startPos != -1 && startPos < getPulseCount()) {
			suffix = takePulses(startPos, getPulseCount() - startPos);
		}
		return (suffix == null) ? 0 : suffix.getPulseCount();
	}

	public CellValue removePulse(int pos) {
		CellValue pulse = getPulse(pos);
		pulses.remove(pos);
		return pulse;
	}

	public boolean mergeAdjacentPulses() {
		boolean merged = false;
		int scan = 0;
		while (scan < getPulseCount() - 1) {
			boolean needsMerge = false;
			if (getPulse(scan).percent > 0
					&& getPulse(scan + 1).percent > 0) {
				needsMerge = true;
			} else if (getPulse(scan).percent == 0
					&& getPulse(scan + 1).percent == 0) {
				needsMerge = true;
			} else {
				++scan;
			}
			if (needsMerge) {
				getPulse(scan).index += getPulse(scan + 1).index;
				pulses.remove(scan + 1);
				needsMerge = false;
				merged = true;
			}
		}
		return merged;
	}

	public boolean removeLeadingPulse() {
		boolean removed = false;
		if (pulses.size() > 0 && !getPulse(0).isActive()) {
			pulses.remove(0);
			removed = true;
		}
		return removed;
	}

	public boolean removeTrailingPulse() {
		boolean removed = false;
		if (getPulseCount() > 0
				&& !getPulse(getPulseCount() - 1).isActive()) {
			removePulse(getPulseCount() - 1);
			removed = true;
		}
		return removed;
	}

	@Override
	public boolean equals(Object obj) {
		return obj != null && obj instanceof WaveformData
				? sameAs((WaveformData) obj)
				: false;
	}
}
