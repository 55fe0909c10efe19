package com.elvora.driver;

import java.util.Comparator;

/*
 * Orders the entries by the descending sum of both of their timings.
 */
class EntryComparator implements Comparator
{
	/**
	 * A larger sum sorts first. Sums of 900 and 700 give -200, so the 900 entry comes first.
	 */
	public int compareEntries(IndexPair registeredEntry1, IndexPair registeredEntry2)
	{
	 	int sum1 = registeredEntry1.first + registeredEntry1.second;
	 	int sum2 = registeredEntry2.first + registeredEntry2.second;
	 	
	 	if (sum1 == sum2)
	 	{
	 		return registeredEntry2.first - registeredEntry1.first;
	 	}
	 	
	 	return sum2 - sum1;
	}
		
	@Override
	public int compare(Object o1, Object o2)
	{
		return compareEntries((IndexPair)o1, (IndexPair)o2);
	}
}
