package com.elvora.fileformat;

/**
 * The file header entry structure
 */
public class HeaderEntry {
	/**
	 * start and length are written as two bytes each, so they must stay within 0..65535.
	 */
	public HeaderEntry(String t, int s, int l) {
		tag = t; start = s; length = l;
	}
	public String tag = "";
	public int start = 0;
	public int length = 0;
}
