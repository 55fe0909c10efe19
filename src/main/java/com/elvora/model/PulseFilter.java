/*
 * Plain holder filled by callers such as LearnedDataBuilder. bursts starts null and has to be
 * assigned; gap starts as a zero mark and space, and the lists start empty. KeyEntry indices point
 * into offsets and timedCodes, and PressSequence.keyIndex points into keys.
 */
package com.elvora.model;

import com.elvora.driver.IndexPair;

import java.util.ArrayList;
import java.util.List;

/**
 * A decoded IR protocol: the carrier, the symbol bursts (bursts[0] and bursts[1] are the two
 * symbols a PressSequence is written in), the lead-in mark/space pairs (offsets), the gap
 * inserted before the symbol at gapIndex, the lead-outs (timedCodes) and the key entries that
 * tie them together for each frame. Durations are in uSecs.
 */
public class PulseFilter
{
	/** carrier frequency in kHz (38.0 for 38000 Hz) */
	public double carrierFrequency;
	public Burst[] bursts;
	public TimedCode gap = new TimedCode(0, 0, false);
	public int gapIndex;
	public List<KeyEntry> keys = new ArrayList<KeyEntry>();
	public List<IndexPair> offsets = new ArrayList<IndexPair>();
	public List<TimedCode> timedCodes = new ArrayList<TimedCode>();
}
