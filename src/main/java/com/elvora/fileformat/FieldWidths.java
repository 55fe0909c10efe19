/*
 * Bit widths of fixed-size fields. WIDTH_A, WIDTH_B, WIDTH_D, WIDTH_P and WIDTH_Q follow
 * FormatConstants.QUAD_WIDTH, and WIDTH_I follows WIDTH_C; values such as 12, 16, 6 and 10 also
 * appear as literal widths in DataTable.buildIndexTable.
 */
package com.elvora.fileformat;

/**
 * Bit widths for various field values.
 */
public class FieldWidths {

	public final static int WIDTH_A = FormatConstants.QUAD_WIDTH;
	public final static int WIDTH_B = FormatConstants.QUAD_WIDTH;
	public final static int WIDTH_C = 12;
	public final static int WIDTH_D = FormatConstants.QUAD_WIDTH;
	public final static int WIDTH_E = 1;
	public final static int WIDTH_F = 2;
	public final static int WIDTH_G = 6;
	public final static int WIDTH_H = 4;
	public final static int WIDTH_I = WIDTH_C;
	public final static int WIDTH_J = 16;
	public final static int WIDTH_K = 6;
	public final static int WIDTH_L = 2;
	public final static int WIDTH_M = 10;
	public final static int WIDTH_N = 3;
	public final static int WIDTH_O = 3;
	public final static int WIDTH_P = FormatConstants.QUAD_WIDTH;
	public final static int WIDTH_Q = FormatConstants.QUAD_WIDTH;
}
