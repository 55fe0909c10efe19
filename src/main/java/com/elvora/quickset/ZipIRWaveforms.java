package com.elvora.quickset;

import android.util.Base64;

import com.elvora.logging.Logger;

import java.io.IOException;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlSerializer;

/**
 * Contains the Zip IR Waveforms and data used to send IR commands through
 * ZipIR.
 *
 * Keeps track of:
 * dutyCycle              : Duty cycle of the carrier frequency.
 * carrierFrequency      :  carrier frequency
 * numCharTimes          :  Number of times used by one complete character frame.
 * numMakeTimes          :  Number of times used by the Make frame when the key is held.
 * numRepeatTimes        :  Number of times used by the Repeat frame
 * numBreakTimes         :  Number of times after last key release
 * charTimes             :  List of times used by character frame
 * makeTimes             :  List of times used by Make frame when the key is held.
 * repeatTimes           :  List of times used by Repeat frame
 * breakTimes            :  List of break times
 */
public class ZipIRWaveforms
{
   /**
    * Amount of times the repeat frame will be sent while key is held
    */
   public static final int RepeatFrameCount = 3;
   
   private boolean dirty = false;

   public int numToggleIndex;      // The toggle index.
   public int dutyCycle;           // Duty cycle of the carrier frequency.
   public int carrierFrequency = 0;       // carrier frequency

   public int numCharTimes = 0;       // Number of times used by one complete character frame.
   public int numMakeTimes = 0;       // Number of times used by the Make frame when the key is held.
   public int numRepeatTimes = 0;     // Number of times used by the Repeat frame
   public int numBreakTimes = 0;      // Number of times after last key release

   public int[] charTimes = null;       // List of times used by character frame
   public int[] makeTimes = null;       // List of times used by Make frame when the key is held.
   public int[] repeatTimes = null;     // List of times used by Repeat frame
   public int[] breakTimes = null;      // List of break times

   public int WholeFrameLength = 0;   // Length of one complete character frame
   public byte[] ZipIRData = null;    // ZipIR Data

   /**
    * Use MACRO Mode for some Macros
    */
   final static public boolean UseMACROMode = false;

   /**
    * All frames are empty and all time arrays are null; numToggleIndex keeps the Java default of
    * 0.
    */
   public ZipIRWaveforms()
   {
      dutyCycle = 0;
      carrierFrequency = 0;
      numCharTimes = 0;
      numMakeTimes = 0;
      numRepeatTimes = 0;
      numBreakTimes = 0;
      charTimes = null;
      makeTimes = null;
      repeatTimes = null;
      breakTimes = null;
   }

   /**
    * Only the character frame is set. The times array is stored by reference, not copied, so later
    * changes the caller makes to it show up here.
    */
   public ZipIRWaveforms(int dutyCycle, int carrierFrequency, int numCharTimes, int[] times)
   {
      this.dutyCycle = dutyCycle;
      this.carrierFrequency = carrierFrequency;

      this.numCharTimes = numCharTimes;
      numMakeTimes = 0;
      numRepeatTimes = 0;
      numBreakTimes = 0;
      charTimes = times;
      makeTimes = null;
      repeatTimes = null;
      breakTimes = null;
   }

   // Regeneration of the ZipIR data is not done here; intentionally empty.
   private void validate()
   {
   }

   /*
   *	Checks if the Make frame ends with the Repeat frame.
   * 	If this is so, then the Make frame gets shorter to keep
   * 	the duplicated Repeat frame only once.
   */

   public void removeRepeatFromMake() {

      Logger.getInstance().debug("ZipIRWaveForms updating Make frame..");
      // Both frames must be non-empty, or nothing changes. The loop also needs numMakeTimes >=
      // numRepeatTimes, and each count must not exceed its array's length.
      if (numMakeTimes > 0 && numRepeatTimes > 0) {
         boolean adjust = true;

         int makeIndex;
         int repeatIndex;
         // Compares the last numRepeatTimes entries of makeTimes with all of repeatTimes, walking
         // both from the end. Example: make [9,4,1,2] and repeat [1,2] match, so make becomes
         // [9,4] with numMakeTimes 2.
         for (makeIndex = numMakeTimes - 1, repeatIndex = numRepeatTimes - 1; repeatIndex >= 0; --makeIndex, --repeatIndex) {
            if (makeTimes[makeIndex] != repeatTimes[repeatIndex]) {
               adjust = false;
               break;
            }
         }

         if (adjust) {

            Logger.getInstance().debug("ZipIRWaveForms removing repeat!!!");

            // If the Make frame equals the Repeat frame exactly, this is 0 and makeTimes becomes
            // an empty array.
            int newLength = numMakeTimes - numRepeatTimes;
            int[] newMakeTimes = new int[newLength];

            System.arraycopy(makeTimes, 0, newMakeTimes, 0, newLength);

            StringBuilder builder = new StringBuilder();
            // Logs every element of the array, not just the first numMakeTimes entries.
            for (final int s : makeTimes) {
               builder.append(s);
               builder.append(" ");
            }

            Logger.getInstance().debug("ZipIRWaveForms OLD MAKE = : " + builder.toString());

            makeTimes = newMakeTimes;
            numMakeTimes = newLength;


            builder = new StringBuilder();
            for (final int s : makeTimes) {
               builder.append(s);
               builder.append(" ");
            }

            Logger.getInstance().debug("ZipIRWaveForms NEW MAKE = : " + builder.toString());

         }
      }
   }


   /**
    * Reads the waveforms data from an XML pull parser.
    * @param parser a <code>XmlPullParser</code>.
    * @return true if the operation succeeds, false otherwise.
    */
   public boolean readFromXml(XmlPullParser parser)
   {
      Logger logger = Logger.getInstance();
      boolean result = false;

      try
      {
         // Starts as true. Only an unparsable NTGL value turns it false; any other exception below
         // is logged and leaves it true.
         result = true;

         String sToggle = parser.getAttributeValue(null, WaveformXmlTags.ATTR_NTGL);
         // When an attribute is absent, its field keeps its current value instead of being reset.
         if (sToggle != null)
         {
            try {
               numToggleIndex = Integer.parseInt(sToggle);
            }
            catch (Exception e)
            {
               result = false;
               logger.error("Invalid numToggleIndex: " + sToggle);
               logger.logException(e);
            }
         }

         String sData = parser.getAttributeValue(null, WaveformXmlTags.ATTR_DTA);

         if (sData != null)
            ZipIRData = Base64.decode(sData, Base64.DEFAULT);
      }
      catch (Exception e)
      {
         logger.logException(e);
      }

      return result;
   }

   /**
    * Writes the waveforms data using an XML Serializer
    * @param serializer a <code>XmlSerializer</code>.
    * @return true if the operation succeeds, false otherwise.
    */
   public boolean writeToXml(XmlSerializer serializer)
   {
      boolean result = false;
      // A null serializer writes nothing and returns false.
      if (serializer == null)
         return result;

      try {
         serializer.startTag(null, WaveformXmlTags.TAG_WAVES);
         // NTGL is always written, but DTA only when data exists. Reading such an element back
         // leaves ZipIRData unchanged.
         serializer.attribute(null, WaveformXmlTags.ATTR_NTGL, Integer.toString(numToggleIndex));

         if (ZipIRData != null)
            serializer.attribute(null, WaveformXmlTags.ATTR_DTA,
                  Base64.encodeToString(ZipIRData, Base64.DEFAULT));

         serializer.endTag(null, WaveformXmlTags.TAG_WAVES);
         result = true;
      }
      catch (IOException ioex)
      {
         Logger.getInstance().logException(ioex);
      }
      catch (Exception e)
      {
         Logger.getInstance().logException(e);
      }

      return result;
   }

   /**
    * Returns the ZipIRData byte array value.
    * @return byte array or null if there is no data.
    */
   public byte[] getZipIRData() {
      validate();
      return ZipIRData;
   }
}
