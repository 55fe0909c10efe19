/*
 * Constants TYPE_A through TYPE_M hold small integer sizes; TYPE_B, TYPE_C and TYPE_J follow
 * FormatConstants.QUAD_WIDTH, so they change when it does.
 */
package com.elvora.fileformat;

final public class BlockTypes {
	final static public int TYPE_A = 1;
	final static public int TYPE_B = FormatConstants.QUAD_WIDTH;
	final static public int TYPE_C = FormatConstants.QUAD_WIDTH;
	final static public int TYPE_D = 1;
	final static public int TYPE_E = 1;
	final static public int TYPE_F = 2;
	final static public int TYPE_G = 2;
	final static public int TYPE_H = 2;
	final static public int TYPE_I = 2;
	final static public int TYPE_J = FormatConstants.QUAD_WIDTH;
	final static public int TYPE_K = 2;
	final static public int TYPE_L = 5;
	final static public int TYPE_M = 8;

}
