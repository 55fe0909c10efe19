/*
 * Names used in the learned-code XML; LearnRecord uses RD and its attributes.
 */
package com.elvora.control.core;

public class LearnRecordTags {
    public static final String LRS   = "LRS";
    public static final String RD    = "RD";
    public static final String ID    = "ID";
    public static final String DT    = "DT";
    public static final String DID   = "DID";
    public static final String TM    = "TM";
}
