/*
 * Plain holder for one province node. providers starts null and cities starts empty, both filled
 * on first request, and each City's code indexes this province's city list.
 */
package com.elvora.region;

import java.util.ArrayList;
import java.util.List;

/**
 * A province of the engine's province/city/provider tree (China cable-provider setup).
 */
public class Province {
    /** Display name from the engine. */
    public String name;
    /** Index of the province in the engine's list of its country. */
    public int code;
    /** Providers serving the whole province; filled when first asked for. */
    public String[] providers = null;
    /** Cities of the province; filled when first asked for. */
    public List<City> cities = new ArrayList<City>();

    public Province(String name, int index) {
        this.name = name;
        this.code = index;
    }
}
