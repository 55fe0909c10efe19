/*
 * Constants for file extensions, separators and bit and byte widths, plus bitLength, which
 * DataTable uses to size packed fields from a largest value.
 */
package com.elvora.fileformat;

/**
 * Constants shared by the file format classes.
 */
public class FormatConstants {
	public static final String SEPARATOR = "_";
	
	public static final String EXT_ZCL = ".zcl";
	public static final String EXT_ZCS = ".zcs";
	public static final String EXT_ZFN = ".zfn";
	public static final String EXT_ZFT = ".zft";
	public static final String EXT_PRJ = ".PRJ";
	public static final String EXT_FI = ".FI";
	
	public static final String FI_SUFFIX = "FI";
	
	public static final String UNDERSCORE = "_";
	public static final String NUL_TEXT = "\0";

	public static final byte BYTE_WIDTH = 3;
	
	public static final int NIBBLE_WIDTH = 4; 

	public static final int QUAD_WIDTH = 4; 

	/**
	 * 8 bits per byte
	 */
	public static final int BYTE_BITS = 8;
	
	/**
	 * decimal base
	 */
	public static final int DECIMAL_BASE = 10;
	
	protected static final int PROTECTED_WIDTH = 4;

	protected static final char MARK_CHAR = 'A';

	protected static final int SEVENTEEN = 17; 
	
	protected static final char LOWER_MARK = 'a';
	
	public static final int NO_VALUE = 0;
	
	public static final int ONE_VALUE = 1;

	public static final int MAX_COUNT = 100;
	
	/**
	 * maximum char value
	 */
	public static final int MAX_CHAR = 0xFFFF;
	
	public static final String KEY_PREFIX = "k_";
	
	/**
	 * Number of bits needed to hold the value; 0 takes one bit.
	 */
	public static int bitLength(int value) {
		int bits = 0;
		switch(value) {
		// log(0) is negative infinity, so zero is special-cased to one bit.
		case NO_VALUE:
			bits = ONE_VALUE; // needs 1 bit
			break;
		default:
			// Computes floor(log2(value)) + 1, so 5 gives 3 bits and 8 gives 4. A negative value
			// makes the log NaN, which casts to 0, so -1 yields 0 bits.
			bits = (int)Math.floor((Math.log(value) / Math.log(2)) + 1);
		}
		return bits;
	}
}
