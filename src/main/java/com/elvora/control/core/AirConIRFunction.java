/*
 * Holds one air-conditioner IR function entry (id, name, widget type, function type, and the fixed
 * and enabled flags) and converts it to and from an ACFI XML element. read takes its values from
 * the attributes of the element the parser is on. write emits the same six attributes, encoding
 * both flags as 1 or 0 so that read restores them. getAirConFunction hands out a separate
 * AirConFunction built from the current values.
 */
package com.elvora.control.core;

import com.elvora.control.AirConFunction;
import com.elvora.control.AirConState;
import com.elvora.control.IRFunction;
import com.elvora.logging.Logger;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlSerializer;

public class AirConIRFunction extends IRFunction
{
	private int functionType = 0;
	private int widgetType = 1;
	private boolean enabled = true;
	private boolean fixed = true;
	
	public AirConState CurrentAirConState = null;

    public AirConIRFunction()
    {
    }

    /**
     * A function that is not fixed starts disabled and a fixed one starts enabled; read and
     * setEnabled can change the enabled flag afterwards without regard to fixed.
     */
    public AirConIRFunction(int id, String name, int widgetType, int functionType, boolean fixed)
    {
        super(id, name, false);
        this.Id = id;
        this.Name = name;
        this.widgetType = widgetType;
        this.functionType = functionType;
        this.fixed = fixed;
		if(this.fixed == false)
		{
			this.enabled = false;
		}
		else
		{
			this.enabled = true;
		}
    }
    
    public AirConFunction getAirConFunction()
    {
    	// Builds a new object on each call, so later changes to this function do not reach a copy
    	// already returned.
    	return new AirConFunction(this.Id, this.Name, this.getWidgetType(), this.getFunctionType(), this.isFixed()); 
    }
    
    public int getFunctionType()
    {
    	return this.functionType;
    }

    public int getWidgetType()
    {
    	return this.widgetType;
    }
  
   public boolean isEnabled()
   {
	   return this.enabled;
   }
   
   public boolean isFixed()
   {
	   return this.fixed;
   }
    
	@Override
	public boolean read(XmlPullParser parser, BaseDevice dev)
	{
		boolean result = true;

		Logger logger = Logger.getInstance();
		// The parent is set before any parsing, so it holds dev even when read returns false.
		this.parent = dev;
		try
		{
			String function_Id = parser.getAttributeValue(null, "ID");
			if (function_Id != null)
			{
				try 
				{
					this.Id = Integer.parseInt(function_Id);
				} catch (Exception e) 
				{
					logger.error("Invalid function Id: " + function_Id);
					logger.logException(e);
				}
			}

			// XmlPullParser returns null for a missing attribute, so an element without N leaves
			// Name null. Every other attribute is optional, and a missing or unparsable one keeps
			// the field's current value.
			this.Name = parser.getAttributeValue(null, "N");
			String functionType = parser.getAttributeValue(null, "FTP");
			String widgetType = parser.getAttributeValue(null, "WTP");
			String fixed = parser.getAttributeValue(null, "FX");
			String enabled = parser.getAttributeValue(null, "ENBL");	
			
			if (widgetType != null)
			{
				try
				{
					// what widget it will use
					this.widgetType = Integer.parseInt(widgetType);
				} catch (Exception e)
				{
					logger.logException(e);
				}
			}
			
			if(functionType != null)
			{
				try
				{
					//what function it will be:on,off,...
					this.functionType = Integer.parseInt(functionType);
					
				} catch (Exception e)
				{
					logger.logException(e);
				}
				
			}
			
			// 1 sets the flag and any other number clears it, the same rule as for ENBL below.
			if(fixed != null)
			{
				try
				{
					int fixedVal = Integer.parseInt(fixed);
					this.fixed = fixedVal == 1;
					
					
				} catch (Exception e)
				{
					logger.logException(e);
				}
				
			}
			
			// ENBL is not tied to FX here: with ENBL absent, enabled keeps its prior value
			// whatever FX says.
			if(enabled != null)
			{
				try
				{
					int enabledVal = Integer.parseInt(enabled);
					this.enabled = enabledVal == 1;
					
					
				} catch (Exception e)
				{
					logger.logException(e);
				}
				
			}						
		} catch (Exception e)
		{
			logger.logException(e);
			// Only a failure outside the per-attribute parsing reaches here; a bad number in one
			// attribute is logged and read still returns true.
			result = false;
		}
		return result;
	}
	@Override	
	public boolean write(XmlSerializer serializer)
	{
		boolean result = true;
		if (serializer != null)
		{
			try
			{
				serializer.startTag(null, "ACFI");//Air Conditional Function
				serializer.attribute(null, "ID", Integer.toString(this.Id));
				serializer.attribute(null, "N", this.Name);
				
				serializer.attribute(null, "WTP", Integer.toString(this.widgetType));
				serializer.attribute(null, "FTP", Integer.toString(this.functionType));
				// Flags are written as 1 or 0, which read's == 1 test maps back to true and false.
				serializer.attribute(null, "ENBL", Integer.toString((this.enabled) ? 1 : 0));
				serializer.attribute(null, "FX", Integer.toString((this.fixed) ? 1 : 0));				
				serializer.endTag(null, "ACFI");//Air Conditional Function
				return result;
			} catch (Exception e)
			{
				Logger.getInstance().logException(e);
			}
		}
		// Reached when serializer is null or any serializer call throws; in the second case the
		// element may be partly written.
		return false;
	}

	public void setEnabled(boolean isEnabled)
	{
		if(this.enabled != isEnabled)
			this.enabled = isEnabled;
	}

	public void setFunctionType(int functionType) {
        // The message is built before the assignment, so it shows the old type followed by the new
        // one.
        Logger.getInstance().debug("---------- Set Function Mode: " + this.functionType + " -> " + functionType);
		this.functionType = functionType;
	}

	public void setParent(AirConDeviceConfig device) {
		this.parent = device;
	}

}
