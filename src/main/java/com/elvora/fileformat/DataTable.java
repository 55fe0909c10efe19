/*
 * Packs up to three WaveformData nodes into bytes. build gathers the distinct cell indices and the
 * distinct pulse index pairs, then encodes them as an index table and a node-presence flag table.
 * toBytes calls build and wraps both tables in a header and a fixed-layout block descriptor. The
 * collect steps share state through distinctValues, sortedValues and indexPairs, and
 * collectIndexPairs may append a pulse to a node, so build's call order matters.
 */
package com.elvora.fileformat;

import com.elvora.driver.IndexPair;
import com.elvora.logging.Logger;
import java.io.ByteArrayOutputStream;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Date;
import java.util.Iterator;
import java.util.List;

/**
 * A table of up to three waveform nodes, packed into binary form.
 */
public class DataTable {
	
	public DataTable() {
	}
	
	public WaveformData firstNode = null;
	public WaveformData secondNode = null;
	public WaveformData thirdNode = null;
	
	/**
	 * Distinct cells, equal by index, weight and percent, in first-seen order; each collectValues
	 * call rebuilds it.
	 */
	private List<CellValue> distinctValues = null;
	/**
	 * Distinct cell indices in ascending order, so element 0 is the smallest index.
	 */
	private List<Integer> sortedValues = null;
	/**
	 * Distinct pulse index pairs in first-seen order, deduplicated by IndexPair.equals;
	 * buildIndexTable encodes each pulse pair of a node as a position in this list.
	 */
	private List<IndexPair> indexPairs = null;
	
	private int columnCount = 0;
	
	private PackedBinaryData header = null;
	
	private PackedBinaryData indexTableBits = null;
	
	private PackedBinaryData flagTableBits = null;
	
	/**
	 * Writes three presence bits (first 4, second 2, third 1), then a running number for each
	 * present node in bitLength(nodeCount() - 1) bits; with the first and third nodes present this
	 * gives 101, then 0 and 1 at one bit each.
	 */
	private PackedBinaryData buildFlagTable()  {
		PackedBinaryData tableData = new PackedBinaryData();
		
		int flagBits = 0;
		
		if(firstNode != null) {
			flagBits = flagBits | FlagBits.FLAG_FIRST;
		}
		
		if(secondNode != null) {
			flagBits = flagBits | FlagBits.FLAG_SECOND;
		}
		
		if(thirdNode != null) {
			flagBits = flagBits | FlagBits.FLAG_THIRD;
		}
		
		tableData.writeBits(flagBits, 3);

		int dstWidth = FormatConstants.bitLength(nodeCount() - 1);

		int n = 0;
		for(WaveformData node : getNodes()) {
			tableData.writeBits(n, dstWidth);
			n++;
		}
		
		return tableData;
	}
	
	/**
	 * Encodes the carrier frequency, the duty cycle, the distinct index values, the index pairs,
	 * the pair count of each node and the pair positions of each node. It needs sortedValues and
	 * indexPairs from the collect steps, and nodes with even pulse counts.
	 */
	private PackedBinaryData buildIndexTable()  {
		PackedBinaryData indexBits = new PackedBinaryData();
		
		indexBits.writeBits(0, 4); //  b#4
		indexBits.writeBits(0, 4); //  b#4
		
		List<Integer> headerValues = new ArrayList<Integer>(sortedValues);
		
		Collections.sort(headerValues);
		Collections.reverse(headerValues);
		
		// At this point headerValues holds the distinct values, largest first
		
		indexBits.writeBits((int)((getCarrierFrequency() + 0.005) * 100.0), 12); //  b#12 carrier frequency
		// Duty cycle rounded to tens: 33 gives 38 / 10 = 3.8, which is cast to 3.
		indexBits.writeBits((int)((getDutyCycle() + 5.0) / 10.0), 4); //  b#4 duty cycle
		
		List<Integer> headerShifted = new ArrayList<Integer>();
		
		int numberOfMoreThan12Bits = 0;
		
		for(Iterator<Integer> i = headerValues.iterator(); i.hasNext();) {
			int original = i.next();
			// Each value is divided by 4 with rounding. If that reaches 4096, the value is divided
			// by 8 instead and counted for the 16-bit section; 20000 gives 5000, so 2500 is kept.
			int value = (original + 2) / 4;
			if(value >= 4096) {
				numberOfMoreThan12Bits++;
				value = (original + 4) / 8;
			}
			headerShifted.add(value);
		}
	
		int indexWidth = FormatConstants.bitLength(headerShifted.size() - 1);
		
		// With no values, the count less one is -1, which writeBits turns into six ones, as it
		// does for other negative fields.
		indexBits.writeBits(headerShifted.size() - 1, 6); //  b#6 index of last value
		indexBits.writeBits(numberOfMoreThan12Bits, 4); //  b#4 # of 16 bit fields
		
		// headerValues is largest first and the 4096 test is monotonic, so the oversized values
		// are exactly the first numberOfMoreThan12Bits entries.
		for(int n = 0; n < numberOfMoreThan12Bits; n++) {
			indexBits.writeBits(headerShifted.get(n), 16); //  b#16 contents of the 16-bit field
		}

		for(int n = numberOfMoreThan12Bits; n < headerShifted.size(); n++) {
			indexBits.writeBits(headerShifted.get(n), 12); //  b#12 contents of the 12-bit field
		}
		
		indexBits.writeBits(indexPairs.size() - 1, 6); //  b#6 index of last pair
		
		int pairsWidth = FormatConstants.bitLength(indexPairs.size() - 1);

		// bitLength(1) is 1, so the next line writes 0 and the loop writes 001 once for each pair.
		int quantizationWidth = FormatConstants.bitLength(1);
		
		indexBits.writeBits(quantizationWidth < 3 ? 0 : quantizationWidth - 3, 2); //  b#2 width less 3
		
		for(int n = 0; n < indexPairs.size(); n++) {
			indexBits.writeBits(1, quantizationWidth < 3 ? 3 : quantizationWidth);
		}
		
		for(Iterator i = indexPairs.iterator(); i.hasNext();) {
			IndexPair pair = (IndexPair)i.next();
			int firstIndex = headerValues.indexOf(pair.first);
			int secondIndex = headerValues.indexOf(pair.second);
			indexBits.writeBits(firstIndex, indexWidth); //  b#indexWidth first value index
			indexBits.writeBits(secondIndex, indexWidth); //  b#indexWidth second value index
		}
		
		int repetitionNumber = nodeCount();
		indexBits.writeBits(repetitionNumber - 1, 10); //  b#10 index of last node
			
		int maxRepetitionsInsideATime = 0;
		
		for (WaveformData node : getNodes()) {
			int pulseCount = node.getPulseCount();
			if (pulseCount / 2 > maxRepetitionsInsideATime) {
				maxRepetitionsInsideATime = pulseCount / 2;
			}
		}
		
		// Field width for the pairs in each node, at least 3 bits; the 3-bit field stores the
		// width less 3. With 20 pairs at most, bitLength(19) = 5, so 2 is written and each count
		// uses 5 bits.
		int repetitionTableField = FormatConstants.bitLength(maxRepetitionsInsideATime - 1);
		
		indexBits.writeBits(repetitionTableField < 3 ? 0 : repetitionTableField - 3, 3); //  b#3 width less 3
		
		for(WaveformData node : getNodes()) {
			indexBits.writeBits(node.getPulseCount() / 2 - 1, repetitionTableField < 3 ? 3 : repetitionTableField); //  pairs per node, less one
		}
	
		for (WaveformData node : getNodes()) {
			// Pulse counts are even after collectIndexPairs, so pulseIndex + 1 stays in range; the
			// lookup key uses the same tag byte 0 as the stored pairs.
			for (int pulseIndex = 0; pulseIndex < node.getPulseCount(); pulseIndex += 2) {
				IndexPair indexPair = new IndexPair((byte)0, node.getPulse(pulseIndex).index, node.getPulse(pulseIndex + 1).index);
				int indexOfPair = indexPairs.indexOf(indexPair);
				indexBits.writeBits(indexOfPair, pairsWidth); //  b#pairsWidth pair index
			}
		}
		
		return indexBits;
	}
	
	/**
	 * Joins all nodes through buildNode and keeps the first of each set of equal cells; returns
	 * the distinct count.
	 */
	private int collectValues() {
		distinctValues = new ArrayList<CellValue>();
		
		WaveformData joined = buildNode();
		
		for (CellValue cell : joined.getPulses()) {
			if(distinctValues.contains(cell) == false) {
				distinctValues.add(cell);
			}
		}
		
		return  distinctValues.size();
	}
	
	private int collectSortedValues() {
		// rebuilt on every call, so nodes changed since an earlier build are counted
		collectValues();

		sortedValues = new ArrayList<Integer>();
		
		for (CellValue cell : distinctValues) {
			if(sortedValues.contains(cell.index) == false) {
				sortedValues.add(cell.index);
			}
		}
		
		Collections.sort(sortedValues);
		
		return sortedValues.size();
	}
	
	/**
	 * Pairs pulses 0-1, 2-3 and so on of each node; sortedValues is built here only if no earlier
	 * call made it.
	 */
	private int collectIndexPairs() {
		if(sortedValues == null) {
			collectSortedValues();
		}

		indexPairs = new ArrayList<IndexPair>();
		
		for (WaveformData node : getNodes()) {
			int pulseIndex = 0;
			for(; pulseIndex < node.getPulseCount() - 1; pulseIndex += 2) {
				IndexPair pair = new IndexPair((byte)0, node.getPulse(pulseIndex).index, node.getPulse(pulseIndex + 1).index);
				if(indexPairs.contains(pair) == false) {
					indexPairs.add(pair);
				}
			}
			// An odd pulse count is completed with the smallest value
			if(pulseIndex < node.getPulseCount()) {
				// The second index becomes the smallest sorted index, and a pulse with weight 0
				// and percent 0 is appended to the node itself, which makes its count even.
				// Indices 7, 3, 9 with sorted [3, 7, 9] give the pairs (7, 3) and (9, 3).
				IndexPair pair = new IndexPair((byte)0, node.getPulse(pulseIndex).index, sortedValues.get(0));
				node.addPulse(new CellValue(pair.second, 0.0f, 0));
				if(indexPairs.contains(pair) == false) {
					indexPairs.add(pair);
				}
				collectValues();
			}
		}
		
		return indexPairs.size();
	}
	
	/**
	 * first non-zero carrier frequency among the nodes
	 * @return
	 */
	public float getCarrierFrequency() {
		float val = 0.0f;
		for(WaveformData node : getNodes()) {
			val = node.getCarrierFrequency();
			if(val != 0.0f) {
				break;
			}
		}
		
		return val;
	}
	
	/**
	 * first non-zero duty cycle among the nodes
	 * @return
	 */
	public int getDutyCycle() {
		int val = 0;
		for(WaveformData node : getNodes()) {
			val = node.getDutyCycle();
			if(val != 0) {
				break;
			}
		}
		
		return val;
	}
	
	/**
	 * retrieve header of file.
	 * @return the header
	 */
	public PackedBinaryData getHeader() {
		return header;
	}
	
	/**
	 * Remakes the table into a single node
	 * @return WaveformData - the joined node
	 */
	public WaveformData buildNode() {
		WaveformData node = new WaveformData();
		
		node.append(firstNode);
		node.append(secondNode);
		node.append(thirdNode);
		
		return node;
	}
	
	/**
	 * copy
	 * @return
	 */
	public Object copy() {
		// Only the nodes are copied; columnCount, header and the built tables start empty in the
		// clone.
		DataTable clone = new DataTable();
		if(firstNode != null) {
			clone.firstNode = firstNode.copy();
		}
		if(secondNode != null) {
			clone.secondNode = secondNode.copy();
		}
		if(thirdNode != null) {
			clone.thirdNode = thirdNode.copy();
		}
		return clone;
	}
	
	/**
	 * Return a list of the nodes present on the table
	 * @return the list
	 */
	public List<WaveformData> getNodes() {
		List<WaveformData> list = new ArrayList<WaveformData>();
		if (firstNode != null) {
			list.add(firstNode);
		}
		if (secondNode != null) {
			list.add(secondNode);
		}
		if (thirdNode != null) {
			list.add(thirdNode);
		}
		return list;
	}
	
	public void setColumnCount(int n) {
		columnCount = n;
	}
	
	public void setHeader(PackedBinaryData data) {
		header = data;
	}
	
	/**
	 * Order matters: sortedValues is built before indexPairs, which reads sortedValues.get(0), and
	 * both come before the index table. Returns true on every path.
	 */
	public boolean build() {
		hasData();
		
		collectSortedValues();
		
		collectIndexPairs();
		
		indexTableBits = buildIndexTable();
		
		flagTableBits = buildFlagTable();
		
		return true;
	}
	
	/**
	 * compare table node for equality
	 * 
	 * @param table
	 * @return boolean
	 */
	public boolean sameAs(DataTable table) {
		return table == null ? false : (table == this ? true : buildNode().sameAs(table.buildNode()));
	}
	

	/**
	 * Output is type byte 3, a four-byte total length, a four-byte seconds count, an entry count,
	 * five bytes per entry, the bytes 0 and 2, a 16-byte block descriptor, then the index table
	 * bytes and the flag table bytes, big-endian. Returns null if an exception is caught before
	 * the array is made.
	 */
	public byte[] toBytes(String tag, int quadWidth) {
		List<HeaderEntry> headEntryList = new ArrayList<HeaderEntry>();
		
		ByteArrayOutputStream blockBytes = new ByteArrayOutputStream(1024);
		ByteArrayOutputStream fileBytes = new ByteArrayOutputStream(1024);
		
		build();
		
		byte[] retBytes = null;
		
		// An empty tag makes substring throw here, outside the try, so that exception reaches the
		// caller.
		String tagStr = tag.substring(0, 1);
		
		try {
			blockBytes.write((byte)((quadWidth >>> FormatConstants.BYTE_BITS) & 0xff));
			blockBytes.write((byte)(quadWidth & 0xff));
			blockBytes.write((byte)0);
			blockBytes.write((byte)0);
			blockBytes.write((byte)0);
			blockBytes.write((byte)0);
			
			byte[] buffer = indexTableBits.toBytes();
			
			fileBytes.write(buffer, 0, buffer.length);
			
			int position = buffer.length;
			
			// Byte length of the index table in two bytes; a longer table keeps only the low 16
			// bits.
			blockBytes.write((byte)(( buffer.length >>> FormatConstants.BYTE_BITS ) & 0xff));
			blockBytes.write((byte)(( buffer.length ) & 0xff)); // B# length
			
			PackedBinaryData quadRoot = new PackedBinaryData();
			
			// The two nibbles form a leading 0x10 byte in front of the flag table bits.
			quadRoot.writeBits(1, 4); // leading nibble 1
			quadRoot.writeBits(0, 4); // then nibble 0
			
			quadRoot.append(flagTableBits);
			
			byte[] quadBuffer = quadRoot.toBytes();
			
			fileBytes.write(quadBuffer, 0, quadBuffer.length);
			
			position += quadBuffer.length;
			
			headEntryList.add(new HeaderEntry(tagStr, 1, 0));
			
			headEntryList.add(new HeaderEntry(FormatConstants.NUL_TEXT, 0, 1));
			
			blockBytes.write((byte)255); // id 65535
			
			blockBytes.write((byte)255);
			
			blockBytes.write((byte)((position >>> (FormatConstants.BYTE_BITS * 3)) & 0xff));
			blockBytes.write((byte)((position >>> (FormatConstants.BYTE_BITS * 2)) & 0xff));
			blockBytes.write((byte)((position >>> FormatConstants.BYTE_BITS) & 0xff));
			blockBytes.write((byte)(position & 0xff));
	
			blockBytes.write((byte)0);
			blockBytes.write((byte)0);
			
			ByteArrayOutputStream headerBytes = new ByteArrayOutputStream(1024);
			
			headerBytes.write((byte)3);
			
			for(int n = 0; n < FormatConstants.NIBBLE_WIDTH; n++) {
				headerBytes.write((byte)0); // placeholder for the total length, filled in below
			}
			
			Calendar calendar = java.util.Calendar.getInstance();
			
			// Only the year, month and day are set, so the reference keeps the current time of day
			// rather than midnight.
			calendar.set(2012, 0, 1);
			
			Date date = calendar.getTime(); // January 1st 2012
			
			int timeDelta = (int)((System.currentTimeMillis() - date.getTime()) / 1000);
			
			headerBytes.write((byte)(  (timeDelta >>> 24) & 0xff));
			headerBytes.write((byte)(  (timeDelta >>> 16) & 0xff));
			headerBytes.write((byte)(  (timeDelta >>> 8)  & 0xff));
			headerBytes.write((byte)(   timeDelta         & 0xff));
			
			headerBytes.write((byte)headEntryList.size()); // # of entries
			
			for (int n = 0; n < headEntryList.size(); n++) {
				// Only the first character of the tag is written, cut to its low 8 bits.
				headerBytes.write((byte)headEntryList.get(n).tag.charAt(0)); // ASCII char
				headerBytes.write((byte)((headEntryList.get(n).start >>> FormatConstants.BYTE_BITS) & 0xff));
				headerBytes.write((byte)(headEntryList.get(n).start & 0xff));
				headerBytes.write((byte)((headEntryList.get(n).length >>> FormatConstants.BYTE_BITS) & 0xff));
				headerBytes.write((byte)((headEntryList.get(n).length) & 0xff));
			}
		
			headerBytes.write((byte)0);
			headerBytes.write((byte)2);
			
			headerBytes.write(blockBytes.toByteArray(), 0, blockBytes.size());
			blockBytes.close();
	
			headerBytes.write(fileBytes.toByteArray(), 0, fileBytes.size());
			fileBytes.close();
			
			// The length covers the whole output, including these length bytes: with two entries
			// and a 16-byte descriptor it is 38 plus the file section.
			int headerLength = headerBytes.size();
			retBytes = headerBytes.toByteArray();
			retBytes[1] = (byte)((headerLength >>> 24) & 0xff);
			retBytes[2] = (byte)((headerLength >>> 16) & 0xff);
			retBytes[3] = (byte)((headerLength >>> 8) & 0xff);
			retBytes[4] = (byte)(headerLength & 0xff);
			
			headerBytes.close();
		} catch (Exception e) {
			Logger.getInstance().error(e.toString());
		}
		
		return retBytes;
	}
	
	/**
	 * @return the number of pulses over all nodes
	 */
	public int getTotalPulseCount() {
		int total = 0;
		for (WaveformData node : getNodes()) {
			total = node.getPulseCount() + total;
		}
		return total;
	}
	
	/**
	 * @return true when any node has data
	 */
	public boolean hasData() {
		boolean result = false;
		for (WaveformData node : getNodes()) {
			if (node.hasData()) {
				result = true;
			}
		}
		return result;
	}
	
	public int getColumnCount() {
		return columnCount;
	}
	
	/**
	 * @return the number of nodes present
	 */
	public int nodeCount() {
		int count = 0;
		try {
			count = getNodes().size();
		} catch (Exception e) {
			Logger.getInstance().error(e.toString());
		}
		return count;
	}
	
	/**
	 * Drops nodes without pulses
	 * @return the number of nodes dropped
	 */
	public int removeEmptyNodes() {
		// Each slot is checked on its own, so any number of the three can be cleared; nodes are
		// set to null, not shifted.
		int count = 0;
		if (firstNode != null && firstNode.getPulseCount() == 0) {
			firstNode = null;
			count = 1;
		}
		if (secondNode != null && secondNode.getPulseCount() == 0) {
			secondNode = null;
			count++;
		}
		if (thirdNode != null && thirdNode.getPulseCount() == 0) {
			thirdNode = null;
			count++;
		}
		return count;
	}
	
	@Override
	public boolean equals(Object o) {
		return o == null || !(o instanceof DataTable) ? false : sameAs((DataTable)o);
	}
	
	/**
	 * Trims every node and drops the ones left empty
	 * @return the number of nodes changed
	 */
	public int trimNodes() {
		int count = 0;
		for (WaveformData node : getNodes()) {
			// The non-short-circuit | runs both removals on every node; || would skip the trailing
			// removal whenever the leading one changed something.
			if (node.removeLeadingPulse() | node.removeTrailingPulse()) {
				count++;
			}
		}
		if (count != 0) {
			removeEmptyNodes();
		}
		return count;
	}
	
	/**
	 * Compacts every node and drops the ones left empty
	 * @return the number of nodes changed
	 */
	public int compactNodes() {
		int count = 0;
		for (WaveformData node : getNodes()) {
			if (node.mergeAdjacentPulses()) {
				count++;
			}
		}
		if (count != 0) {
			removeEmptyNodes();
		}
		return count;
	}
}
