/*
 * Represents one IR key of a code set, holding either a set of waveforms built with the parent
 * code set's carrier settings or a list of learned raw codes. read and write map it to an FI
 * element with ID, LRN, C and ZCLSTCT attributes, then an optional ZCLST list of Base64 learned
 * codes, then an optional WVS list of waveform children. getKeyData gives the bytes to send: the
 * next waveform through getWaveFormInfo, or the next learned code. A toggle index picks which
 * entry is sent and steps through the entries on each call. For waveforms it is copied from the
 * parent's functionToggleIndex and written back there, so the position persists across calls
 * through the parent.
 */
package com.elvora.control.core;

import android.util.Base64;

import com.elvora.control.IRFunction;
import com.elvora.logging.Logger;
import com.elvora.quickset.ZipIRWaveforms;

import java.io.IOException;
import java.util.ArrayList;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlSerializer;

/** @exclude */
public class ZipIRFunction extends IRFunction {
	/** @exclude */
	public static final int RepeatFrameCount = 3;
	/** @exclude */
	private ZipIRWaveforms[] waveforms = null;
	/** @exclude */
	private int toggleIndex = 0;
	/** @exclude */
	private ArrayList learnedData = new ArrayList();
	
	/** @exclude */
	public ZipIRFunction() {}

	/** @exclude */
	public ZipIRFunction(int id, String name, ZipIRWaveforms[] waves) {
		super(id, name, false);

		waveforms = waves;
	}

	/** @exclude */
	private boolean readLearnedData(XmlPullParser xpp, int codeCount) {
		// A count of zero or less returns true without moving the parser. Otherwise it reads
		// events after the FI start tag and collects the ZCL payload of each ZCLITEM that follows
		// a ZCLST tag. It stops at a WVS start tag or at the end of ZCLST or FI. An item without
		// ZCL fails the read.
		boolean bOK = true;

		if (codeCount > 0) {
			bOK = false;
			
			try {
				int eventType = xpp.next();
				boolean bStop = false;
				boolean bZCLSpecified = false;
				ArrayList codes = new ArrayList();

				bOK = true;
				while (!bStop || eventType != XmlPullParser.END_DOCUMENT) {
					String tag = xpp.getName();
					Logger.getInstance().debug("--- Reading: " + tag);

					switch(eventType) {
					case XmlPullParser.START_TAG:
						if (tag.equalsIgnoreCase("WVS")) {
							bStop = true;
						}
						else if (tag.equalsIgnoreCase("ZCLST")) {
							bZCLSpecified = true;
						}
						else if (tag.equalsIgnoreCase("ZCLITEM")) {
							if (bZCLSpecified) {
								String data = xpp.getAttributeValue(null, "ZCL");
								if (data != null) {
									// This local shadows the learnedData field; codes are only
									// stored through setLearnDataList below.
									byte[] learnedData = Base64.decode(data, Base64.DEFAULT);
									if (learnedData != null) {
										codes.add(learnedData);
									}
								}
								else {
									bStop = true;
									bOK = false;
								}
							}
						}
						break;

					case XmlPullParser.END_TAG:
						if (tag.equalsIgnoreCase("ZCLST") || tag.equalsIgnoreCase("FI")) {
							bStop = true;
						}
						break;
					}

					if (bStop) {
						break;
					}

					eventType = xpp.next();
				}

				// Stored only on an exact match, e.g. ZCLSTCT of 2 needs two items; any other
				// count is logged and the function keeps no learned data, though bOK is unchanged.
				if (bOK && codes.size() == codeCount) {
					this.setLearnDataList(codes);
				}
				else {
					Logger.getInstance().error("--- Reading learned IR data is less than expected: " + codeCount + " => " + codes.size());
				}
				
			}
			catch(Exception e) {
				Logger.getInstance().logException(e);
			}
		}

		return bOK;
	}


	/** @exclude */
	@Override
	public boolean read(XmlPullParser xpp, BaseDevice parent) {
		Logger logger = Logger.getInstance();
		boolean bOK = false;

		this.parent = parent;
		// A parent that is not a ZipIRCodeSet throws here, and the outer catch makes the read
		// return false.
		ZipIRCodeSet codeSet = (ZipIRCodeSet)parent;

		try {
			String waveforms = null;
			int waveformCount = 0;
			int nLearnCodeCount = 0;
			IsLearned = false;

			if (EncodeLabel) 
				this.Name = BaseDevice.decode(xpp.getAttributeValue(null, "EN"));
			else
				this.Name = xpp.getAttributeValue(null, "N");

			waveforms = xpp.getAttributeValue(null, "ID");
			if (waveforms != null) {
				try {
					this.Id = Integer.parseInt(waveforms);
				}
				catch(Exception e) {
					logger.error("Invalid function Id: " + waveforms);
					logger.logException(e);
				}
			}
			// Ids below 256 always take their name from KeyLabelTable, whatever the N or EN
			// attribute says; write omits the name for these ids.
			if (this.Id < 256) {
				this.Name = KeyLabelTable.getLabelName(this.Id);
			}
			else if (this.Name == null) {
				this.Name = "";
			}

			//check if it's learned code
			waveforms = xpp.getAttributeValue(null, "LRN");
			if (waveforms != null) {
				try {
					// Only the value 1 marks the function as learned.
					if (Integer.parseInt(waveforms) == 1)
						IsLearned = true;
				}
				catch(Exception e) {
					logger.error("Invalid IsLearned flag: " + waveforms);
					logger.logException(e);
				}
			}

			waveforms = xpp.getAttributeValue(null, "C");
			if (waveforms != null) {
				try {
					waveformCount = Integer.parseInt(waveforms);
				}
				catch(Exception e) {
					logger.error("Invalid count flag: " + waveforms);
					logger.logException(e);
				}
			}
	
			waveforms = xpp.getAttributeValue(null, "ZCLSTCT");
			if (waveforms != null) {
				try {
					nLearnCodeCount = Integer.parseInt(waveforms);
				}
				catch(Exception e) {
					logger.error("Invalid count flag: " + waveforms);
					logger.logException(e);
				}
			}

			// Learned codes are read before waveforms because write emits ZCLST ahead of WVS.
			if (this.IsLearned) {
				bOK = readLearnedData(xpp, nLearnCodeCount); 
				if (!bOK) {
					logger.error(" --- Failed to read learned IR functions...");
				}
			}
			else {
				bOK = true;
			}

			if (waveformCount > 0 && bOK) {
				try {
					boolean bFunctionClosed = false;
					int eventType = xpp.next();
					// The array is sized from the C attribute, and the counter is then reused as
					// the fill position.
					this.waveforms = new ZipIRWaveforms[waveformCount];
					waveformCount = 0;
	
					while (!bFunctionClosed || eventType != XmlPullParser.END_DOCUMENT) {
						String tag = xpp.getName();
		
						switch(eventType) {
						case XmlPullParser.START_TAG:
							if (tag.equalsIgnoreCase("WAVES")) {
								
								// Each waveform takes its duty cycle, carrier frequency and char
								// times from the parent code set.
								this.waveforms[waveformCount] = new ZipIRWaveforms(codeSet.dutyCycle, codeSet.carrierFrequency, codeSet.numCharTimes, codeSet.charTimes);
								bOK =  this.waveforms[waveformCount].readFromXml(xpp);
								waveformCount++;
								
								if (!bOK) {
									logger.error(" --- Failed to read WaveForms...");
									// This break only leaves the switch; the check after the
									// switch ends the loop on failure.
									break;
								}
							}
							break;
		
						case XmlPullParser.END_TAG:
							if (tag.equalsIgnoreCase("WVS") || tag.equalsIgnoreCase("FI")) {
								bFunctionClosed = true;
							}
							break;
						}
		
						// Reading stops at the end of WVS or FI, or after the first waveform that
						// fails to parse.
						if (bFunctionClosed || !bOK) {
							break;
						}
		
						eventType = xpp.next();
		
					} 
				}
				catch(Exception e) {
					Logger.getInstance().logException(e);
				}
			}
		}
		catch(Exception e) {
			bOK = false;
			logger.logException(e);
		}

		return bOK;
	}

	/** @exclude */
	@Override
	public boolean write(XmlSerializer xs) {
		boolean bOK = false;

		try {
			if (xs != null) {
				String name = this.Name;

				xs.startTag(null, "FI");

				// Names of ids below 256 are not written, since read rebuilds them from
				// KeyLabelTable.
				if (name == null || this.Id < 256) {
					name = "";
				}
		
				if (name.length() > 0) {
					BaseDevice.writeEncodedAttributes(xs, "N", "EN", name); 
				}
		
				String id = Integer.toString(this.Id);
				xs.attribute(null, "ID", id);
		
				if (this.IsLearned)
					xs.attribute(null, "LRN", Integer.toString(1));
				else
					xs.attribute(null, "LRN", Integer.toString(0));
		
				if (this.waveforms != null && this.waveforms.length > 0) {
					xs.attribute(null, "C", Integer.toString(this.waveforms.length));
				}
				else {
					xs.attribute(null, "C", Integer.toString(0));
				}

				if (this.IsLearned && this.learnedData != null && this.learnedData.size() > 0) {
					// Must be written before the ZCLST start tag, as XmlSerializer only accepts
					// attributes directly after a startTag.
					xs.attribute(null, "ZCLSTCT", Integer.toString(this.learnedData.size()));

					Logger.getInstance().info("--------- Writing learned IR function count = " + this.learnedData.size());		
				
					xs.startTag(null, "ZCLST");
					
					// Null entries are skipped, so fewer ZCLITEM elements than ZCLSTCT can be
					// written.
					for(Object o : this.learnedData) {
						if (o != null) {
							xs.startTag(null, "ZCLITEM");
		
				            String data = Base64.encodeToString((byte[])o, Base64.DEFAULT);
				            xs.attribute(null, "ZCL", data);
				
				            xs.endTag(null, "ZCLITEM");
						}
					}
		
					xs.endTag(null, "ZCLST");
				}
				else {
					xs.attribute(null, "ZCLSTCT", Integer.toString(0));
				}

				// Written after ZCLST, in the order read expects.
				if (this.waveforms != null && this.waveforms.length > 0) {
					xs.startTag(null, "WVS");
		
					for(ZipIRWaveforms i : this.waveforms) {
						if (i != null)
							i.writeToXml(xs);
					}
		
					xs.endTag(null, "WVS");
				}
		
				xs.endTag(null, "FI");

				Logger.getInstance().debug("--------- Writing Zip IR Function" + this.Id + " - " + this.LearnedCode + " - " + this.IsLearned);
				
				bOK = true;
			}
		}catch(IOException e)
		{
			Logger.getInstance().logException(e);
			return false;
		}
		catch(Exception e)
		{
			Logger.getInstance().logException(e);
		}
		return bOK;
	}
	
    /**
     * Returns the IR data to send: the data of the current waveform, or the next learned code.
     * @return The IR data, or null if there is none.
     */
    public byte[] getKeyData() {
    	byte[] data = null;
    	Logger.getInstance().debug(" ZipIR getKeyData : " + IsLearned);

    	// Waveform mode advances the shared toggle through getWaveFormInfo; learned mode steps
    	// through learnedData with this object's own index.
    	if (!this.IsLearned) {
    		try {
    			ZipIRWaveforms waves = getWaveFormInfo();
    			if(waves != null) {
    				data = waves.ZipIRData;
    			}
    		}
    		catch(Exception e) {
    			Logger.getInstance().error("getWaveFormInfo : " + e.toString());
    		}
    	}
    	else {
    		if (this.learnedData != null && this.learnedData.size() > 0) {

    			Logger.getInstance().debug(" ZipIR Function learned data");
    			
    			// Example with three learned codes: successive calls return entries 0, 1, 2 and
    			// then 0 again.
    			if (this.toggleIndex >= 0 && this.toggleIndex < this.learnedData.size()) {
					data = (byte[])this.learnedData.get(toggleIndex);
					toggleIndex++;
					if (toggleIndex >= learnedData.size()) {
						toggleIndex = 0;
					}
				}
    		}
    	}

		return data;
    }

    /**
     * Returns the waveform which going to be sent.
     * @return The waveform object of the current state.
     */
    public ZipIRWaveforms getWaveFormInfo() {
    	ZipIRWaveforms waveform = null;

        // All functions of one parent start from the same index, taken from the parent before each
        // selection.
        if (this.parent != null) {
        	
        	//sync with parent's toggle index.
        	this.toggleIndex = this.parent.functionToggleIndex;  	
        	
        }
        try {
	        if (this.waveforms != null) {
	        	// An index outside the array, e.g. 3 with two waveforms, falls back to 0.
	        	if (toggleIndex >= this.waveforms.length || toggleIndex < 0)
	        		toggleIndex = 0;
	        	
	        	waveform = this.waveforms[this.toggleIndex];

	        	//increase toggle index
	        	toggleIndex++;
	        	// Example with two waveforms and index 1: waveforms[1] is returned and the index
	        	// wraps to 0.
	        	if (toggleIndex >= this.waveforms.length) {
	        		toggleIndex = 0;
	        	}
	        	
	        	//keep toggle index back to parent.
	            if ((this.parent != null) && this.waveforms.length > 1) {
	            	this.parent.functionToggleIndex = toggleIndex;
	            }
			}
        }
        catch(Exception e) {
        	Logger.getInstance().error("getWaveFormInfo : " + e.toString());
        }
        return waveform;
    }
    
	public int getToggleIndex() {
		return toggleIndex;
	}
	
	/**
	 * In waveform mode with a parent, this value is replaced from the parent before the next use.
	 */
	public void setToggleIndex(int index) {
		this.toggleIndex = index;
	}
	
	/**
	 * 
	 * Returns all waveforms(ZipIRWaveforms) of ZipIR function 
	 * @return Array of waveforms
	 */
	public ZipIRWaveforms[] getAllWaveforms() {
		return this.waveforms;
	}
	
	/**
	 * Replaces any learned codes with a single code; null clears them and marks the function not
	 * learned. The result is always false.
	 */
	public boolean setLearnData(byte[] data) {
		learnedData = null;
		this.IsLearned = false;
		if (data != null) {
			this.IsLearned = true;
			learnedData = new ArrayList();
			learnedData.add(data);
		}
		return false;
	}
	
	/**
	 * Copies the list's entries into a new list, so later changes to the argument's list do not
	 * affect this function; a null or empty list clears learned mode. The result is always false.
	 */
	public boolean setLearnDataList(ArrayList data) {
		this.IsLearned = false;
		learnedData = null;
		if (data != null && data.size() > 0) {
			learnedData = new ArrayList();
			learnedData.addAll(data);
			this.IsLearned = true;
		}
		return false;
	}
}
