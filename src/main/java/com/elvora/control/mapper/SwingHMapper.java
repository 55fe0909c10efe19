/*
 * Horizontal swing table from Off 0 to Wide 5, plus a substring test on function labels for
 * horizontal-swing functions.
 */
package com.elvora.control.mapper;

import com.elvora.control.FunctionNames;

import java.util.Hashtable;

/**
 * Resolves the horizontal swing (left / right louvers)
 */
public class SwingHMapper extends StateMapper {

    @Override
    protected void initNames() {
        names = new Hashtable<>();
        names.put(0, "Off");
        names.put(1, "On");
        names.put(2, "Left");
        names.put(3, "Center");
        names.put(4, "Right");
        names.put(5, "Wide");
    }

    /**
     * True when a function label names a horizontal swing ("Swing H", "Horizontal", "Left/Right")
     */
    public static boolean matches(String labelText) {
        String text = lower(labelText);
        // Matching is on lower-cased text. "Left/Right" passes through the pair check, while a
        // label holding only "left" does not.
        return text.contains(lower(FunctionNames.SWING_H)) || text.contains("h swing") || text.contains("h-swing")
                || text.contains("horizontal") || (text.contains("left") && text.contains("right"));
    }
}
