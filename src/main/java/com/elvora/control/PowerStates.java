package com.elvora.control;

/**
 * Textual representation of power states
 */
public final class PowerStates {
    /**
     * Textual representation of power ON state
     */
    public static final String ON = "On";

    /**
     * Textual representation of power OFF state
     */
    public static final String OFF = "Off";
}
