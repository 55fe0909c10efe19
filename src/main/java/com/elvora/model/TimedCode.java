/*
 * Holder of one mark/space pair. With adjustForSpan, a space of 108000 in a frame that has already
 * used 67500 uSecs leaves 40500 of space to send.
 */
package com.elvora.model;

/**
 * A mark/space pair added around the symbols of a frame: the mid-frame gap (PulseFilter.gap) or
 * the lead-out of a key (PulseFilter.timedCodes). With adjustForSpan the space is the length of
 * the whole frame, so the space actually sent is that length less the time already used by the
 * frame.
 */
public class TimedCode
{
	public int mark;
	public int space;
	public boolean adjustForSpan;

	public TimedCode(int mark, int space, boolean adjustForSpan)
	{
		this.mark = mark;
		this.space = space;
		this.adjustForSpan = adjustForSpan;
	}
}
