/*
 * Holds one merged brand with two views of where it appears: a per-slot map filled by the code
 * that builds the entry, and an ordered list filled through addLocation.
 */
package com.elvora.control.core;

import java.util.ArrayList;
import java.util.Hashtable;

/**
 * A brand of the combined brand list of a device profile (the same trimmed name from several
 * device-type slots merged into one entry).
 */
class BrandEntry {
    public String name;
    /** Slot index to position in that slot's brand list (one per slot, the last occurrence). */
    public Hashtable<Integer, Integer> locations = new Hashtable<Integer, Integer>();
    /** Every occurrence, in the order found. */
    public ArrayList<BrandLocation> occurrences = new ArrayList<BrandLocation>();

    BrandEntry(String name) {
        this.name = name;
    }

    /**
     * Null locations are ignored. Only occurrences is updated here; keeping locations in step is
     * left to the caller.
     */
    void addLocation(BrandLocation location) {
        if (location != null) {
            occurrences.add(location);
        }
    }
}
