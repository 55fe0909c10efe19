package com.elvora.control.core;

/**
 * XML element and attribute names for device records. Changing any value stops files already saved
 * from being read.
 */
public class BaseDeviceTags {
    public static final String D     = "D";             // Device element
    public static final String N     = "N";             // Device name
    public static final String B     = "B";             // Brand name
    public static final String M     = "M";             // Model name
    public static final String DT    = "DT";            // Type name
    public static final String TG    = "TG";            // Codeset of the device
    public static final String ID    = "ID";            // Device ID
    public static final String F     = "F";             // Function id list
    public static final String FL    = "FL";            // Function list elements
    public static final String FI    = "FI";            // Function item
    public static final String LRN   = "LRN";
    public static final String LID   = "LID";
    public static final String FU    = "FU";
    public static final String DA    = "DA";            // Data attribute
    public static final String V     = "V";             // Version
    public static final String TM    = "TM";            // Timestamp attribute
    public static final String ZIRD  = "ZIRD";          // ZipIR device record
    public static final String WVS   = "WVS";
    public static final String C     = "C";
    public static final String WAVES = "WAVES";
    public static final String DC    = "DC";
    public static final String FQ    = "FQ";
    public static final String NCTM  = "NCTM";
    public static final String CTM   = "CTM";
    public static final String LDT   = "LDT";
    public static final String ZCL   = "ZCL";
    public static final String ZCLST = "ZCLST";
    public static final String ZCLITEM  = "ZCLITEM";
    public static final String ZCLSTCT  = "ZCLSTCT";
    public static final String ACD   = "ACD";           // Aircon device element
    public static final String ACFL  = "ACFL";
    public static final String ACFI  = "ACFI";          // Aircon function item
    public static final String WTP   = "WTP";
    public static final String FTP   = "FTP";
    public static final String ENBL  = "ENBL";
    public static final String FX    = "FX";
    public static final String DEV   = "DEV";
    public static final String DSP   = "DSP";
    public static final String STS   = "STS";
    public static final String EXP   = "EXP";
    public static final String LED   = "LED";           // Encoded properties flag
    /**
     * Each E attribute holds the Base64 twin of the plain attribute. readAttributes uses only
     * these when LED is non-zero, and writeAttributes always sets LED to "1".
     */
    public static final String EDT   = "EDT";           // Encoded device type
    public static final String EN    = "EN";            // Encoded device name
    public static final String EB    = "EB";            // Encoded brand name
    public static final String EM    = "EM";            // Encoded model name
    public static final String EV    = "EV";            // Encoded version
}
