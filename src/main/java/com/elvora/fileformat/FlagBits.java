package com.elvora.fileformat;

/**
 * Flag bits marking which nodes of a table are present.
 */
public class FlagBits {	
	/**
	 * One bit per node, with the first node highest. First and third present give 101.
	 */
	public final static int FLAG_FIRST = 4; 
	public final static int FLAG_SECOND = 2;
	public final static int FLAG_THIRD = 1;
}
