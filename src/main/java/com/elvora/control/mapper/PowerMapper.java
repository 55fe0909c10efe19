/*
 * Fills the base table with PowerStates.OFF at 0 and PowerStates.ON at 1. getValue matches those
 * texts ignoring case and reads digits otherwise.
 */
package com.elvora.control.mapper;

import com.elvora.control.PowerStates;

import java.util.Hashtable;

/**
 * Resolves the power state: "Off" is 0, "On" is 1
 */
public class PowerMapper extends StateMapper {

    @Override
    protected void initNames() {
        names = new Hashtable<>();
        names.put(0, PowerStates.OFF);
        names.put(1, PowerStates.ON);
    }
}
