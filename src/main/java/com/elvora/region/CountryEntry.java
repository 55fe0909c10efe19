/*
 * Plain holder whose constructor stores the list position in code, which province lookups take as
 * the country id.
 */
package com.elvora.region;

/**
 * A country of the engine's province tree; its index is the country id of the province lookup.
 */
public class CountryEntry {
    /** Display name from the engine. */
    public String name;
    /** Index of the country in the engine's list. */
    public int code;

    public CountryEntry(String name, int index) {
        this.name = name;
        this.code = index;
    }
}
