/*
 * Speed table from Auto 0 to Turbo 4. "Speed 3" is not a known text, so the base parser returns 3
 * from its digits.
 */
package com.elvora.control.mapper;

import java.util.Hashtable;

/**
 * Resolves the fan speed: "Auto" is 0, then Low, Medium, High, Turbo; a numbered speed its number
 */
public class SpeedMapper extends StateMapper {

    @Override
    protected void initNames() {
        names = new Hashtable<>();
        names.put(0, "Auto");
        names.put(1, "Low");
        names.put(2, "Medium");
        names.put(3, "High");
        names.put(4, "Turbo");
    }
}
