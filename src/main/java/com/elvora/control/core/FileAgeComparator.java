/*
 * Raw Comparator over File objects by lastModified, oldest first, with equal times comparing as 0.
 * Elements of any other type throw ClassCastException.
 */
package com.elvora.control.core;

import java.io.File;
import java.util.Comparator;

/**
 * Orders files by modification time, oldest first.
 */
class FileAgeComparator implements Comparator {

    public int compare(Object o1, Object o2) {
        long t1 = ((File) o1).lastModified();
        long t2 = ((File) o2).lastModified();
        // Compares explicitly rather than subtracting, so a large time difference cannot overflow
        // when narrowed to int.
        return (t1 < t2) ? -1 : ((t1 == t2) ? 0 : 1);
    }
}
