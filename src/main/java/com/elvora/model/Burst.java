/*
 * Holder whose segments list starts empty; callers append Segments in playback order.
 */
package com.elvora.model;

import java.util.ArrayList;
import java.util.List;

/**
 * One symbol of a decoded IR protocol (for example the "0" or the "1" bit): the marks and spaces
 * sent for it, in order. Element of PulseFilter.bursts.
 */
public class Burst
{
	public List<Segment> segments = new ArrayList<Segment>();
}
