/*
 * Holds the two boundary learn codes as boxed Short constants.
 */
package com.elvora.control.core;

/**
 * Learn codes under which LearnRecords are stored. Codes are handed out upwards from the first
 * available one; 0 is what a function without a learned code holds, so it also marks "none left".
 */
final class LearnCodeConstants {
    static final Short FIRST_AVAILABLE_LEARN_CODE = 1;
    static final Short NO_AVAILABLE_LEARN_CODE = 0;
}
