/*
 * Plain holder. code is a position rather than an identifier, so it only means something together
 * with the list it came from; providers stays null until filled.
 */
package com.elvora.region;

/**
 * A city of a Province, with the providers serving it.
 */
public class City {
    /** Display name from the engine ("Others" for the province-wide entry). */
    public String name;
    /** Index of the city in the engine's list of its province. */
    public int code;
    /** Providers of the city; filled when first asked for. */
    public String[] providers = null;

    public City(String name, int index) {
        this.name = name;
        this.code = index;
    }
}
