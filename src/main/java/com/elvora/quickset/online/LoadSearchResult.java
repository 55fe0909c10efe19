/*
 * Plain holder that Gson fills from the JSON reply of ModelSearchByLoad.
 */
package com.elvora.quickset.online;

public class LoadSearchResult {
    public static final int FLAG_NONE = 0x0000; 

    public int totalCount;
	public int pageCount;
	public int[] ids;
	public String[] codes;
	public String[] names;
}
