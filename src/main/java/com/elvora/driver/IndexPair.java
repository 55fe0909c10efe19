/*
 * Mutable int pair with value equality. Because the fields are public, a pair must not be changed
 * while it sits in a hashed collection, or it can no longer be found.
 */
package com.elvora.driver;

/**
 * A pair of ints: a mark/space timing pair (TimingParser, the lead-in offsets of
 * model.PulseFilter) or a pair of entries of a timing table (DataTable, WaveformData).
 * Two pairs are equal when both values are equal, so lists can be searched with
 * contains/indexOf on a new pair.
 */
public class IndexPair
{
	public int first;
	public int second;

	public IndexPair(int first, int second)
	{
		this.first = first;
		this.second = second;
	}

	/**
	 * The type byte is not kept; every caller passes 0.
	 */
	public IndexPair(byte type, int first, int second)
	{
		this(first, second);
	}

	@Override
	public boolean equals(Object o)
	{
		if (o == this)
			return true;
		if (!(o instanceof IndexPair))
			return false;
		IndexPair other = (IndexPair)o;
		return first == other.first && second == other.second;
	}

	@Override
	public int hashCode()
	{
		// Agrees with equals: equal pairs give equal hashes. For example, (3, 4) gives 31 * 3 + 4
		// = 97.
		return 31 * first + second;
	}
}
