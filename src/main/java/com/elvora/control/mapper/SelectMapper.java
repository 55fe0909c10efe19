/*
 * Mode table for the base lookup: Auto 0, Cool 1, Dry 2, Fan 3, Heat 4. An unknown text without a
 * digit gives -1.
 */
package com.elvora.control.mapper;

import java.util.Hashtable;

/**
 * Resolves the operating mode selection
 */
public class SelectMapper extends StateMapper {

    @Override
    protected void initNames() {
        names = new Hashtable<>();
        names.put(0, "Auto");
        names.put(1, "Cool");
        names.put(2, "Dry");
        names.put(3, "Fan");
        names.put(4, "Heat");
    }
}
