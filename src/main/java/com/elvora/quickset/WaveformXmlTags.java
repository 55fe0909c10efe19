package com.elvora.quickset;

/**
 * Contains the tags used to write the waveforms XML.
 */

class WaveformXmlTags
{
   final ZipIRWaveforms waveforms;

   // container
   public static final String TAG_WAVES = "WAVES";
   public static final String ATTR_NTGL = "NTGL";     // Attribute: Number of Toggles
   public static final String ATTR_DTA = "DTA";

   /**
    * The constructor is private and never called here, so only the static tag names are in use.
    */
   private WaveformXmlTags(ZipIRWaveforms waveforms)
   {
      this.waveforms = waveforms;
   }

}
