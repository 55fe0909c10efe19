/*
 * Raw Comparator that casts both arguments to LearnRecord and orders them by the short id field,
 * with equal ids comparing as 0.
 */
package com.elvora.control.core;

import java.util.Comparator;

/**
 * Orders learn records by learn code, lowest first (DeviceManager.getNextLearnCode).
 */
class LearnRecordComparator implements Comparator {

    public int compare(Object o1, Object o2) {
        short c1 = ((LearnRecord) o1).id;
        short c2 = ((LearnRecord) o2).id;
        return (c1 < c2) ? -1 : ((c1 == c2) ? 0 : 1);
    }
}
