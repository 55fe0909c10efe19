/*
 * Pairs a codeset code with its formatted name and a sort priority that starts at 0.
 */
package com.elvora.control.core;

class ItemEntry
{
	public int priority;
	public String name;
	public Integer code;

	public ItemEntry(Integer code)
	{
		priority = 0;
		name = CodesetNames.formatCodeset(code);
		this.code = code;
	}
}
