package com.elvora.control.core;

class ItemEntry
{
	final IrBlaster owner;
	public int priority;
	public String name;
	public Integer code;

	public ItemEntry(IrBlaster owner, Integer code)
	{
		this.owner = owner;
		priority = 0;
		name = "";
		this.code = Integer.valueOf(0);
		// The name is looked up from the passed code, which is stored unchanged.
		name = CodesetNames.formatCodeset(code);
		this.code = code;
	}
}
