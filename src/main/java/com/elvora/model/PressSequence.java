/*
 * Holder whose symbols are filled in send order, each selecting bursts[0] or bursts[1].
 * LearnedDataBuilder adds a single 0.
 */
package com.elvora.model;

import java.util.ArrayList;
import java.util.List;

/**
 * One frame of a key press: the key entry (PulseFilter.keys) that frames it and the symbols
 * sent, each an index into PulseFilter.bursts.
 */
public class PressSequence
{
	public int keyIndex;
	public List<Byte> symbols = new ArrayList<Byte>();

	public PressSequence(int keyIndex)
	{
		this.keyIndex = keyIndex;
	}
}
