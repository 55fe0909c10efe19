/*
 * Replaces the base getValue with its own parser. After matching "Off", it reads the first run of
 * digits and dots as a decimal and converts it to minutes from the unit that follows.
 */
package com.elvora.control.mapper;

import java.util.Hashtable;

/**
 * Resolves a timer reading to minutes: "Off" is 0, "30 min" is 30, "1.5h" or "1.5 hours" is 90,
 * and a bare number counts hours
 */
public class TimerMapper extends StateMapper {

    @Override
    protected void initNames() {
        names = new Hashtable<>();
        names.put(0, "Off");
    }

    @Override
    public int getValue(String display) {
        int result = -1;
        if (display != null) {
            String text = lower(display.trim());
            // Both sides are lower-cased; names.get(0) is the "Off" set in initNames, so "OFF"
            // also gives 0.
            if (text.equals(lower(names.get(0)))) {
                result = 0;
            } else {
                int start = -1;
                for (int i = 0; i < text.length(); i++) {
                    if (Character.isDigit(text.charAt(i))) {
                        start = i;
                        break;
                    }
                }
                if (start >= 0) {
                    int end = start;
                    // Dots are taken too, so "1.5h" reads 1.5; a run such as "1..5" fails
                    // parseDouble and gives -1.
                    while (end < text.length() && (Character.isDigit(text.charAt(end)) || text.charAt(end) == '.')) {
                        end++;
                    }
                    try {
                        double amount = Double.parseDouble(text.substring(start, end));
                        String unit = text.substring(end).trim();
                        // Any unit starting with "m" counts as minutes: "30 min" gives 30.
                        // Everything else, including no unit, "h" or "hours", counts as hours
                        // times 60: "1.5h" gives 90 and "2" gives 120.
                        if (unit.startsWith("m")) {
                            // Rounded, not truncated, so "2.5 min" gives 3.
                            result = (int) Math.round(amount);
                        } else {
                            result = (int) Math.round(amount * 60.0);
                        }
                    } catch (NumberFormatException e) {
                        result = -1;
                    }
                }
            }
        }
        return result;
    }
}
