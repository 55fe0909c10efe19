/*
 * Holds the tag, start and length of a header entry; DataTable.toBytes writes each entry as five
 * bytes.
 */
package com.elvora.fileformat;

/**
 * The file header entry structure
 */
public class HeaderEntry {
	public HeaderEntry(String tag, int start, int length) {
		this.tag = tag; this.start = start; this.length = length;
	}
	public String tag = "";
	public int start = 0;
	public int length = 0;
}
