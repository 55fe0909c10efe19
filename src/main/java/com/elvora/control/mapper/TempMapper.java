/*
 * Leaves the table empty, so every text goes to the base parser: "24°C" gives 24, and a text
 * without digits gives -1.
 */
package com.elvora.control.mapper;

import java.util.Hashtable;

/**
 * Resolves a temperature reading: the degrees in the text, so "24°C" is 24 and "75 F" is 75
 */
public class TempMapper extends StateMapper {

    @Override
    protected void initNames() {
        names = new Hashtable<>();
    }
}
