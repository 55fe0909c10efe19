package com.elvora.quickset;

/**
 * Contains the tags used to write the waveforms XML.
 */

class WaveformXmlTags
{
   // container
   public static final String TAG_WAVES = "WAVES";
   public static final String ATTR_NTGL = "NTGL";     // Attribute: Number of Toggles
   public static final String ATTR_DTA = "DTA";
}
