/*
 * Shared string constants naming entries for a count, a list of codes, a single code, an index and
 * keys.
 */
package com.elvora.control.core;

public class BundleKeys
{
	public static final String countKey = "Count";
	public static final String codesKey = "Codes";
	public static final String codeKey = "Code";
	public static final String indexKey = "Index";
	public static final String keysKey = "Keys";
}
