/*
 * Level table starting at 1: Low 1, Medium 2, High 3. Nothing maps to 0, and "Level 4" parses to
 * 4.
 */
package com.elvora.control.mapper;

import java.util.Hashtable;

/**
 * Resolves a temperature level of remotes without degrees: Low, Medium, High, or a numbered level
 */
public class TempLevelMapper extends StateMapper {

    @Override
    protected void initNames() {
        names = new Hashtable<>();
        names.put(1, "Low");
        names.put(2, "Medium");
        names.put(3, "High");
    }
}
