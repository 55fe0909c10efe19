/*
 * Base class for the state resolvers. The constructor calls the subclass's initNames; getValue
 * then searches the filled table by text and falls back to parsing the first number only when no
 * text matches. lower is a helper the subclasses use for label matching.
 */
package com.elvora.control.mapper;

import java.util.Hashtable;
import java.util.Locale;
import java.util.Map;

/**
 * Base of the AC state resolvers: maps the display text of a state to its numeric value.
 * Each resolver fills {@link #names} (value -> display text) in {@link #initNames()}.
 */
public abstract class StateMapper {

    /**
     * Known display texts by numeric value
     */
    protected Hashtable<Integer, String> names = null;

    protected StateMapper() {
        // initNames runs inside this constructor, before any field initialisers of the subclass,
        // so an implementation must only set names and must not rely on subclass fields.
        initNames();
    }

    /**
     * Fills the table of known display texts
     */
    protected abstract void initNames();

    /**
     * Returns the numeric value of a display text: the value of a known text (case is ignored),
     * else the first number in the text (for example "Sleep 2" gives 2), else -1.
     * @param display Display text of a state
     * @return int Numeric value, -1 if unknown
     */
    public int getValue(String display) {
        int result = -1;
        if (display != null) {
            String text = display.trim();
            boolean found = false;
            if (names != null) {
                // Linear search over a Hashtable, whose iteration order is unspecified; if two
                // values shared one text, either could be returned.
                for (Map.Entry<Integer, String> entry : names.entrySet()) {
                    // The input is trimmed and case is ignored, so " cool " matches "Cool".
                    if (entry.getValue().equalsIgnoreCase(text)) {
                        result = entry.getKey();
                        found = true;
                        break;
                    }
                }
            }
            if (!found) {
                // Also the path for an empty table, as in TempMapper, and for texts that mix a
                // word with a number.
                result = parseNumber(text);
            }
        }
        return result;
    }

    /**
     * Returns the first whole number in a text ("24°C" gives 24, "-3" gives -3), or -1 when the
     * text holds no digit.
     */
    protected static int parseNumber(String text) {
        int result = -1;
        if (text != null) {
            int start = -1;
            // Finds the first digit anywhere, so leading words are skipped: in "Level 3" the
            // digits start at index 6.
            for (int i = 0; i < text.length(); i++) {
                if (Character.isDigit(text.charAt(i))) {
                    start = i;
                    break;
                }
            }
            if (start >= 0) {
                int end = start;
                while (end < text.length() && Character.isDigit(text.charAt(end))) {
                    end++;
                }
                try {
                    result = Integer.parseInt(text.substring(start, end));
                    // A minus directly before the digits negates the value: "-3" gives -3, but "-
                    // 3" gives 3.
                    if (start > 0 && text.charAt(start - 1) == '-') {
                        result = -result;
                    }
                } catch (NumberFormatException e) {
                    result = -1;
                }
            }
        }
        return result;
    }

    /**
     * Lower-cases a label for matching; null gives "".
     */
    protected static String lower(String text) {
        // Locale.US keeps the lower-casing independent of the device locale, for example in
        // Turkish where "I" would not become "i".
        return (text == null) ? "" : text.toLowerCase(Locale.US);
    }
}
