/*
 * Defines product names as lowercase string constants.
 */
package com.elvora.device;

public final class ProductNames
{


	public  static final String IONE       = "ione";

	public  static final String P5         = "p5";
	public  static final String ITWO       = "itwo";
} // class ProductNames
