/*
 * Orders brand entries by name without regard to case, lower-casing both names with the US locale.
 */
package com.elvora.control.core;

import java.util.Comparator;
import java.util.Locale;

class BrandNameComparator implements Comparator {
    public int compareBrands(BrandEntry e1, BrandEntry e2) {
        return e1.name.toLowerCase(Locale.US).compareTo(e2.name.toLowerCase(Locale.US));
    }

    public int compare(Object o1, Object o2) {
        return compareBrands((BrandEntry) o1, (BrandEntry) o2);
    }
}
