/*
 * Orders ItemEntry objects by ascending priority and treats equal priorities as 0. compare casts
 * its arguments, so any other type throws ClassCastException.
 */
package com.elvora.control.core;

import java.util.Comparator;

class PriorityComparator
	implements Comparator
{
	public int compareEntries(ItemEntry item1, ItemEntry item2)
	{
		int result = 0;
		if (item1.priority > item2.priority)
			result = 1;
		else if (item1.priority < item2.priority)
			result = -1;
		return result;
	}

	public int compare(Object object1, Object object2)
	{
		return compareEntries((ItemEntry) object1, (ItemEntry) object2);
	}
}
