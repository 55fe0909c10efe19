/*
 * Pairs an AirConDeviceConfig function with a CodesetDescriptor of learned data; both start as
 * null.
 */
package com.elvora.control.core;

import com.elvora.codeset.CodesetDescriptor;

public class LearnPair
{
	public AirConDeviceConfig function = null;
	public CodesetDescriptor learnData = null;
}
