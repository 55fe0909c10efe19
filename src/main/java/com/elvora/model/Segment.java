/*
 * Holder: type says whether duration is carrier-on or carrier-off time.
 */
package com.elvora.model;

/**
 * One mark or space of a burst, in uSecs.
 */
public class Segment
{
	public SignalType type;
	public int duration;

	public Segment(SignalType type, int duration)
	{
		this.type = type;
		this.duration = duration;
	}
}
