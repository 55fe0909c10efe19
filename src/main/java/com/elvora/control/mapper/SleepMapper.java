/*
 * Gives Off 0 and On 1. Other texts such as "Sleep 2" fall to the base parser's first number, here
 * 2.
 */
package com.elvora.control.mapper;

import java.util.Hashtable;

/**
 * Resolves the sleep setting: "Off" is 0, "On" is 1, a numbered level ("Sleep 2") its number
 */
public class SleepMapper extends StateMapper {

    @Override
    protected void initNames() {
        names = new Hashtable<>();
        names.put(0, "Off");
        names.put(1, "On");
    }
}
