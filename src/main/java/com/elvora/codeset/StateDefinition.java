/*
 * Holds one codeset state as parsed; codes and displays are parallel, one entry per value, and
 * getValueCount counts codes.
 */
package com.elvora.codeset;

/**
 * One state of an AC codeset (power, mode, temperature ...): its kind (AirConState.StateType), the
 * function type whose resolver reads its display texts, where its value sits in the IR frame, and
 * its values (frame code and display text each).
 */
class StateDefinition {
    int stateType;
    int functionType;
    int bitOffset;
    int bitWidth;
    int defaultIndex;
    int[] codes;
    String[] displays;

    int getValueCount() {
        return codes.length;
    }
}
