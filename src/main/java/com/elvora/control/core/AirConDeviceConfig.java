/*
 * Holds the settings of an air conditioner device on top of BaseDevice: a version string, a
 * saved-state string with an absolute expiry time, a descriptor byte array and a function map
 * whose entries are cast to AirConIRFunction. writeDevice emits an ACD element whose DEV, STS and
 * EXP attributes come first, then the base attributes and functions, then a Base64 DSP child.
 * readDeviceState takes those attributes back in the same order, reads the base part and then
 * scans forward for DSP. Saved states whose expiry has passed are cleared on load. getAirConDevice
 * turns the map into an AirConDevice.
 */
package com.elvora.control.core;

import android.util.Base64;

import com.elvora.codeset.CodesetLibrary;
import com.elvora.control.AirConDevice;
import com.elvora.control.IRFunction;
import com.elvora.logging.Logger;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Hashtable;
import java.util.List;
import java.util.Map;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlSerializer;

/** @exclude */
public class AirConDeviceConfig extends BaseDevice {
	/**
	 * Empty by default, but readDeviceState stores the STS attribute as is, so this can become
	 * null when the attribute is absent.
	 */
	public String savedStates = "";
	
	/**
	 * Default used until a DEV attribute is read or setVersion is called.
	 */
	private String version = "1.0";

	
	/**
	 * Absolute time in epoch milliseconds; because the load check compares it with the current
	 * time, a value of 0 makes any non-empty saved states count as expired on the next read.
	 */
	public long expireTime = 0;
	
	/** @exclude */
	public AirConDeviceConfig() {
		deviceType = DeviceType.AirCon;
	}
	
	/** @exclude */
	public AirConDeviceConfig(int proId, String devLabel, String devRemoteType, String devCodeSet, String langCode, String ueiLongId) {
		super(proId, devRemoteType, devCodeSet, langCode, ueiLongId); 
		deviceType = DeviceType.AirCon;
		
		// A missing label is built from the code set and remote type, e.g. code set "A1" and
		// remote type "R" give "A1 - R".
		if ((devLabel == null) || (devLabel.length() == 0)) {
			devLabel = devCodeSet;
			devLabel += " - ";
			devLabel += devRemoteType;             
		}
		
		this.name = devLabel;
	}
	
	/**
	 * Unlike the labelled constructor, this one leaves the name as the base class sets it.
	 */
	public AirConDeviceConfig(int proId, String devRemoteType, String devCodeSet, String langCode, String ueiLongId, byte[] dsp)
	{
		super(proId, devRemoteType, devCodeSet, langCode, ueiLongId); 
		this.descriptor = dsp;
		deviceType = DeviceType.AirCon;
		
	}
	

	/** @see AirConDevice 
	 *   
	 */
	public AirConDevice getAirConDevice() {
		Logger.getInstance().debug(" ----- Getting AirCon Device ------");
		ArrayList alist = new ArrayList();
		
		
		// A null map yields a device with an empty function list.
		if (functions != null) {
			Logger.getInstance().debug(" ----- Getting AirCon Device Functions: " + functions.size());
			Collection<IRFunction> funcs = functions.values();
			
			for(IRFunction func : funcs) {
				// A function that is not an AirConIRFunction throws on the cast; the catch logs it
				// and skips only that entry.
				try {
					AirConIRFunction acFunc = (AirConIRFunction)func;
					if(acFunc != null) {
						Logger.getInstance().debug(" ----- Getting AirCon Device Functions: " + acFunc.Name);
						alist.add(acFunc.getAirConFunction());
					}
				}
				catch(Exception e) {
					Logger.getInstance().error(e.toString());
				}
        	}
		}
		return new AirConDevice(this.id, this.name, this.type, brand, model, version, alist );
	}

	/** @exclude */
	public void setExpiry(long offset) {
		// The offset is relative: an offset of 60000 sets the expiry one minute from now, and zero
		// or a negative offset stores 0.
		if (offset > 0) {
			expireTime = System.currentTimeMillis() + offset;
		}
		else {
			expireTime = 0;
		}
	}
	
	/** @exclude */
	public void setVersion(String version) {
		this.version = version;
	}
	
	/** @exclude */
	public void setSavedStates(String states, long offset) {
		// Uses the same relative-offset rule as setExpiry.
		savedStates = states;
		if (offset > 0) {
			expireTime = System.currentTimeMillis() + offset;
		}
		else {
			expireTime = 0;
		}
	}
	/** @exclude */
	@Override
	public boolean readDeviceState(XmlPullParser parser) {
		boolean bOK = true;
		if(parser != null)
		{
			boolean functionsRead;
			try
			{
				String states;
				
				// DEV overwrites the version only when present, so a missing attribute keeps the
				// current value.
				states = parser.getAttributeValue(null, "DEV");
				if(states != null)
				{
					version = states;
				}

				savedStates = parser.getAttributeValue(null, "STS");
				if (savedStates != null) {
					Logger.getInstance().debug(" ----- Saved states: " + savedStates);
				}

				String expires = parser.getAttributeValue(null, "EXP");
				// Reset first so a missing, empty or unparsable EXP leaves 0.
				expireTime = 0;
				if (expires != null) {
					try {
						if (expires.length() > 0)
							expireTime = Long.parseLong(expires);
					}
					catch(Exception e) {
						Logger.getInstance().logException(e);
						expireTime = 0;
					}
				}
				
				// the base attributes (name, brand, model, id ...) and the functions
				functionsRead = readAttributes(parser);
			}catch(Exception e)
			{
				Logger.getInstance().logException(e);
				return bOK;
			}

			try
			{
				// Continues from wherever readAttributes left the parser, which is why DSP must
				// follow the functions in the written element.
				readDescriptor(parser);
				
				// Example: with an expiry of 1000 and any later current time, the states are
				// emptied here.
				if (savedStates != null && savedStates.length() > 0) {
					if (expireTime < System.currentTimeMillis()) {
						savedStates = "";
						Logger.getInstance().info(" ----- Saved states are expired: " + name);
					}
				}
			}catch(Exception e)
			{
				// only a failure after the functions were read reports their result
				bOK = functionsRead;
				Logger.getInstance().logException(e);
			}
		}
		return bOK;
	}

	/** @exclude */
	@Override
	public boolean writeDevice(XmlSerializer xs) {
		// Stays false for a null serializer or any exception before the closing tag.
		boolean bOK = false;
		
		if (xs != null) {
			try {
				xs.startTag(null, "ACD");
				xs.attribute(null, "DEV", this.version);
				if (this.savedStates != null) {
					xs.attribute(null, "STS", this.savedStates);
				}
				else {
					xs.attribute(null, "STS", "");
				}

				// A negative expiry is clamped and stored back into the field, not only into the
				// output.
				if (expireTime < 0)
					expireTime = 0;
				xs.attribute(null, "EXP", Long.toString(this.expireTime));

				// The base attributes and the functions are written before DSP, the order
				// readDeviceState expects.
				writeAttributes(xs);
				
				// The DSP element is written even without a descriptor, then left empty.
				xs.startTag(null, "DSP");
				if (this.descriptor != null) {
					// Base64.DEFAULT may insert line breaks, which the DEFAULT decode in
					// readDescriptor accepts.
					String data = Base64.encodeToString(this.descriptor, Base64.DEFAULT);
					xs.text(data);
				}
				xs.endTag(null, "DSP");
				
				xs.endTag(null, "ACD");
				bOK = true;
	    	}
	    	catch(IOException e)
	    	{
	    		Logger.getInstance().logException(e);
	    		bOK = false;
	    	}
	    	catch(Exception e) {
	    		Logger.getInstance().logException(e);
	    	}
		}

		return bOK;
	}
	
	/** @exclude */
	@Override
	public boolean readDevice(XmlPullParser xpp) {
		return readDeviceState(xpp);
	}
	

	/**
	 * Walks events from the parser's current position: a DSP start tag arms br2Read, the next text
	 * event is decoded into descriptor, and a DSP or ACD end tag or the end of the document stops
	 * the walk. If ACD closes without a DSP element, descriptor keeps its previous value.
	 */
	private void readDescriptor(XmlPullParser xpp) {
		try {
			boolean exit = false;
			int eventType = xpp.getEventType();
			int br2Read = 0;
			
			while (!exit && eventType != XmlPullParser.END_DOCUMENT) {
				String tag = xpp.getName();
				// getName gives null for text events, so an empty tag keeps the comparisons below
				// from failing.
				if (tag == null)
					tag = "";
				
                switch(eventType) {
                case XmlPullParser.START_TAG:
                    if (tag.equalsIgnoreCase("DSP")) {
                    	br2Read = 1;
                    }
                    break;

                case XmlPullParser.END_TAG:
					Logger.getInstance().debug("----------- reading AirCon END TAG:");
    				if (tag.equalsIgnoreCase("DSP") || tag.equalsIgnoreCase("ACD")) {
            			exit = true;
            		}
                    break;

                case XmlPullParser.TEXT:
                	if (br2Read != 0) {
                		// Disarmed at once so only the first text event after the DSP start tag is
                		// decoded.
                		br2Read = 0;
                		String text = xpp.getText();
                		if (text != null) {
                	    	descriptor = Base64.decode(text, Base64.DEFAULT);
							Logger.getInstance().debug("----------- reading AirCon Descriptor: " + descriptor);
                		}
                	}
                    break;
                }

                // Checked before next(), so the parser is left on the closing DSP or ACD tag.
                if (exit) {
                	break;
                }
                
            	eventType = xpp.next();
			}
		}catch (Exception e) {
			Logger.getInstance().logException(e);
		}
	}
	/**
	 * Returns the IRFunction with the specific function id. 
	 * @param functionId Function ID that is used to seek the IRFunction object.
	 * @return The IRFunction object.  
	 */
	public AirConIRFunction getFunction(int functionId) {
		AirConIRFunction fun = null;
		// The int is boxed to an Integer key, matching the func.Id keys stored by setFunctions.
		IRFunction func = (IRFunction)functions.get(functionId);
		if(func != null)
			fun = (AirConIRFunction)func;
		// The codeset library works on the AC device whose function is looked up.
		CodesetLibrary.getInstance().select(this);
		// Returns null when no function has that id, though the device is still selected in the
		// codeset library.
		return fun;
	}
	
	/**
	 * Returns the device version.
	 */
	public String getVersion() {
		return version;
	}
	
	/**
	 * Returns all functions stored in a AirConDevice object
	 * @return A collection of all functions that stored in a AirConDevice object
	 */
	public Collection getFunctions() {
		// A new list is filled on each call, so changing it does not touch the device's map; a
		// non-AirCon entry throws out of this method.
		Collection<AirConIRFunction> funcs = new ArrayList();
        if (functions != null) {
        	Collection<IRFunction> deviceFunctions = functions.values();
        	for(IRFunction i : deviceFunctions) {
        		funcs.add((AirConIRFunction)i);	
        	}
        }
		return funcs;
	}


	/**
	 * Returns all functions stored in a AirConDevice object by the widget type.
	 * @param widgetType The widget type of the function to be returned.
	 * @return A collection of all functions that stored in a AirConDevice object
	 */
	public Map getFunctionsByWidgetType(int widgetType) {
		// Keyed by function Id, so two functions with the same Id and widget type keep only the
		// later one.
		Map funcs = new Hashtable();
		
        Collection<IRFunction> deviceFunctions = functions.values();
		
		for(IRFunction func : deviceFunctions) {
			AirConIRFunction acFunc = (AirConIRFunction)func;
			if(acFunc != null) {
					
				if (acFunc.getWidgetType() == widgetType) {
					
					funcs.put(acFunc.Id, acFunc);
				}
	    	}
		}
			
		return funcs;
	}

	/**
	 * @exclude
	 * @param functions A collection of functions
	 */
	public void setFunctions(List functions) {
		// Cleared first, so a null list leaves the device with no functions.
		this.functions.clear();
		if (functions != null) {
			AirConIRFunction func;
			for(Object o : functions) {
				func = (AirConIRFunction)o;
				// Entries with the same Id replace earlier ones, and each stored function gets
				// this device as its parent.
				this.functions.put(func.Id, func);
				func.setParent(this);
				Logger.getInstance().debug("Aircon function : " + func.Id  + " - " + func.Name);
			}
		}
		return;
	}
}
