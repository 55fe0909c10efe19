/*
 * Plain holder: keyCodeIndex indexes PulseFilter.offsets and timedCodeIndex indexes
 * PulseFilter.timedCodes. PressSequence.keyIndex selects one of these entries in PulseFilter.keys.
 */
package com.elvora.model;

/**
 * How a frame of a key is framed: whether it is a repeat frame, which lead-in pair
 * (PulseFilter.offsets) it starts with and which lead-out (PulseFilter.timedCodes) ends it.
 */
public class KeyEntry
{
	public boolean repeat;
	public int keyCodeIndex;
	public int timedCodeIndex;

	public KeyEntry(boolean repeat, int keyCodeIndex, int timedCodeIndex)
	{
		this.repeat = repeat;
		this.keyCodeIndex = keyCodeIndex;
		this.timedCodeIndex = timedCodeIndex;
	}
}
