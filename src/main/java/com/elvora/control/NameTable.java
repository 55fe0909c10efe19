/*
 * Looks up a device type name by its index in the engine's device-type list. It returns "" rather
 * than null when the engine instance is absent or the index is outside the list.
 */
package com.elvora.control;

import com.elvora.control.core.QuicksetService;

/**
 * Names of the device types of the codeset catalogue, by type id (the position in the engine's
 * device type list). Used by the Control and the Blaster binders.
 */
public class NameTable {

	/**
	 * @return the name of the device type, or "" when the engine is not started or has no type
	 *         with this id
	 */
	public static String getName(int typeId) {
		QuicksetService quickset = QuicksetService.getInstance();
		if (quickset == null)
			return "";
		String[] types = quickset.getDeviceTypes();
		// Negative ids, ids past the end, a null list and null entries all give "", so callers can
		// display the result without further checks.
		if (types == null || typeId < 0 || typeId >= types.length || types[typeId] == null)
			return "";
		return types[typeId];
	}
}
