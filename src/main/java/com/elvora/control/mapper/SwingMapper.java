/*
 * Swing table Off 0, On 1, Auto 2, plus a substring test for swing or louver labels.
 */
package com.elvora.control.mapper;

import com.elvora.control.FunctionNames;

import java.util.Hashtable;

/**
 * Resolves the swing setting of the air flow
 */
public class SwingMapper extends StateMapper {

    @Override
    protected void initNames() {
        names = new Hashtable<>();
        names.put(0, "Off");
        names.put(1, "On");
        names.put(2, "Auto");
    }

    /**
     * True when a function label names a swing (or louver) function
     */
    public static boolean matches(String labelText) {
        String text = lower(labelText);
        // Both spellings of louver are accepted, and case is ignored through lower.
        return text.contains(lower(FunctionNames.SWING)) || text.contains("louver") || text.contains("louvre");
    }
}
