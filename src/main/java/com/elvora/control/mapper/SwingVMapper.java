/*
 * Vertical swing table from Off 0 to Down 4, plus a substring test on function labels for
 * vertical-swing or air-flow functions.
 */
package com.elvora.control.mapper;

import com.elvora.control.FunctionNames;

import java.util.Hashtable;

/**
 * Resolves the vertical swing (up / down louvers)
 */
public class SwingVMapper extends StateMapper {

    @Override
    protected void initNames() {
        names = new Hashtable<>();
        names.put(0, "Off");
        names.put(1, "On");
        names.put(2, "Up");
        names.put(3, "Middle");
        names.put(4, "Down");
    }

    /**
     * True when a function label names a vertical swing ("Swing V", "Vertical", "Air Flow", "Up/Down")
     */
    public static boolean matches(String labelText) {
        String text = lower(labelText);
        // The up-and-down check is a plain substring test, so any label holding both words counts,
        // e.g. "Up/Down".
        return text.contains(lower(FunctionNames.SWING_V)) || text.contains("v swing") || text.contains("v-swing")
                || text.contains("vertical") || text.contains(lower(FunctionNames.AIR_FLOW))
                || (text.contains("up") && text.contains("down"));
    }
}
