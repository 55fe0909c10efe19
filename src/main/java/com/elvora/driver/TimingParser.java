package com.elvora.driver;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;

/**
 * Parses a packet of a 3 byte carrier frequency followed by 2 byte timings. Each call rebuilds
 * entries from the new packet.
 */
public class TimingParser 
{
	private static final int MIN_PACKET_LENGTH = 7;			// 3 byte frequency & a pair of 2 byte timings
	private static final int TOLERANCE_PERCENT = 6;			// 6 percent
	private ArrayList entries = new ArrayList();
		
	private IndexPair findMatchingEntry(int first, int second)
	{
		IndexPair entry = null;
		for (Iterator it = entries.iterator();it.hasNext();)
		{
			entry = (IndexPair)it.next();
			
			// verify first timing value
			if (entry.first <= 0)
				continue;
			// Tolerance is relative to the stored value and uses integer division. With entry
			// 1000, first = 1060 gives 6 and matches, and 1070 gives 7 and is rejected. Entries with
			// first <= 0 are skipped above, so this never divides by zero.
			if (entry.first != first && Math.abs((entry.first - first) * 100 / entry.first) > TOLERANCE_PERCENT)
				continue;
			
			// verify second timing value, an empty one matches any
			if (entry.second != second && entry.second != 0 && Math.abs((entry.second - second) * 100 / entry.second) > TOLERANCE_PERCENT)
				continue;
			
			return entry;
		}
		
		return null;
	}

	// always reports the timings as not valid
	private boolean validateTimings(ArrayList validEntries)
	{
		return false;
	}

	public boolean parseTimings(byte[] packetData)
	{
		if (packetData != null && packetData.length >= MIN_PACKET_LENGTH)
		{
			// first three bytes hold the carrier frequency, then follow the 2 byte timings
			int carrierFrequency = packetData[0] & 0xff;
			carrierFrequency <<= 8;
			carrierFrequency |= packetData[1] & 0xff;
			carrierFrequency <<= 8;
			carrierFrequency |= packetData[2] & 0xff;
			
			IndexPair pair = null;
			ArrayList validEntries = new ArrayList();
			
			entries.clear();
			for (int i = 3; i + 1 < packetData.length; i += 2)
			{
				// Big-endian. The conversion below uses long because 65535 * 1000000 overflows an
				// int. At 38000 Hz, a raw value of 38 becomes 1000 uSecs.
				int val = packetData[i] & 0xff;
				val <<= 8;
				val |= (packetData[i + 1] & 0xff);
				val &= 0xffff;
				
				// convert to uSecs
				if (carrierFrequency > 0)
					val = (int)(val * 1000L * 1000 / carrierFrequency);
				
				// Even positions open a pair and odd positions close it.
				if (pair == null)
				{
					pair = new IndexPair((byte)0, val, 0);
				}
				else
				{
					pair.second = val;
					validEntries.add(pair);
					// Every pair goes to validEntries. Only pairs with no match within tolerance
					// go to entries.
					IndexPair entry = findMatchingEntry(pair.first,pair.second);
					if (entry == null)
						entries.add(pair);
					
					pair = null;
				}
			}
			
			// A trailing odd timing gets second = 0, which findMatchingEntry treats as matching
			// any value.
			if (pair != null)
			{
				pair.second = 0;
				validEntries.add(pair);
			}
			
			Collections.sort(entries,new EntryComparator());
			
			return validateTimings(validEntries);
		}
		
		// failed to parse timings 
		return false;
	}
}
