/*
 * Immutable pair of a slot index and a position within that slot's brand list, as kept in
 * BrandEntry.occurrences.
 */
package com.elvora.control.core;

/**
 * Where a brand name occurs in the engine's brand lists: its position in the list of one
 * device-type slot.
 */
class BrandLocation {
    public final int position;
    public final int slot;

    BrandLocation(int position, int slot) {
        this.position = position;
        this.slot = slot;
    }
}
