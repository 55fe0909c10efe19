/*
 * Holds one codeset function as parsed: which state its action changes, the argument that action
 * uses, and the per-state masks that decide whether it is enabled.
 */
package com.elvora.codeset;

/**
 * What a function of an AC codeset does to the states, and when it is enabled.
 */
class FunctionDefinition {
    /** Steps the state to its next value, wrapping round (also the on/off toggle) */
    static final int ACTION_NEXT = 1;
    /** Steps the state one value up, stopping at the last */
    static final int ACTION_UP = 2;
    /** Steps the state one value down, stopping at the first */
    static final int ACTION_DOWN = 3;
    /** Sets the state to the value given by the argument */
    static final int ACTION_SET = 4;
    /** No state */
    static final int NO_STATE = 0xFF;

    int id;
    String name;
    int widgetType;
    boolean fixed;
    int functionType;
    /** One of the ACTION_ values; any other (0) sends the current states without changing them */
    int action;
    int state;
    int argument;
    /** Enabled only while every listed state has a value whose bit is set in the mask */
    int[] conditionStates;
    /**
     * Parallel to conditionStates: entry i is the mask tested for the state at conditionStates[i],
     * so both arrays must have the same length.
     */
    int[] conditionMasks;
}
