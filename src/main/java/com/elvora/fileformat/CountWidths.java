/*
 * Count field widths in bits; COUNT_D, COUNT_C, COUNT_F and COUNT_I reuse FieldWidths values, so
 * they follow any change there.
 */
package com.elvora.fileformat;

/**
 * Bit widths for various counts.
 */
public class CountWidths {
	
	public final static int COUNT_A = 1;
	public final static int COUNT_D = FieldWidths.WIDTH_N;
	public final static int COUNT_B = 1;
	public final static int COUNT_C = FieldWidths.WIDTH_E;
	public final static int COUNT_G = 3;
	public final static int COUNT_E = 1;
	public final static int COUNT_F = FieldWidths.WIDTH_E;
	public final static int COUNT_H = 1;
	public final static int COUNT_I = FieldWidths.WIDTH_E;
}
