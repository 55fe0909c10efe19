/*
 * A device codeset whose functions are ZipIRFunction objects, with waveform parameters kept as
 * attributes of a ZIRD XML element. setFunctionIds rebuilds the function map from QuicksetService
 * waveforms and KeyLabelTable names. It then copies the parameters from the first function that
 * has waveforms. addFunction places learned functions at the lowest free id from 256 to 511, and
 * setLearnList and clearLearnData change learn data on an existing id. readDevice and writeDevice
 * use the same attribute names, and CTM is present only when NCTM is positive.
 */
package com.elvora.control.core;

import com.elvora.control.IRFunction;
import com.elvora.quickset.ZipIRWaveforms;
import com.elvora.util.IntArrayCodec;
import com.elvora.logging.Logger;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.TreeMap;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlSerializer;

public class ZipIRCodeSet extends BaseDevice
{
	/**
	 * These four fields start at 0 or null and are set by loadWaveformParams or readDevice.
	 */
	public int dutyCycle = 0;
	public int carrierFrequency = 0;
	public int numCharTimes = 0;
	public int[] charTimes = null;

	public ZipIRCodeSet()
	{
		super();
		deviceType = DeviceType.ZipIR;
	}

	public ZipIRCodeSet(int id, String name, String type, String brand, String model, String code, int[] charTimes)
	{
		super(id, type, brand, model, code);
		deviceType = DeviceType.ZipIR;
		this.id = id;
		this.model = model;
		this.brand = brand;
		this.codesetId = code;
		// Falls back to "brand - type", e.g. "Foo - TV".
		if ((name == null) || (name.length() == 0))
			this.name = (brand + " - " + type);
		else
			this.name = name;
	}

	private void loadWaveformParams()
	{
		// Iterates in map order, which is ascending id after setFunctionIds, and copies from the
		// first function whose waveform array is non-empty. If no function has waveforms, the
		// fields keep their values.
		if (functions != null)
			for (Iterator it = functions.values().iterator(); it.hasNext();)
			{
				ZipIRWaveforms[] arr = ((ZipIRFunction) (IRFunction) it.next()).getAllWaveforms();
				if ((arr != null) && (arr.length > 0))
				{
					carrierFrequency = arr[0].carrierFrequency;
					charTimes = arr[0].charTimes;
					numCharTimes = arr[0].numCharTimes;
					dutyCycle = arr[0].dutyCycle;
					return;
				}
			}
	}

	public int addFunction(String label, ArrayList learnedData)
	{
		// Learned ids occupy 256 to 511, which is 256 slots. If 256 and 257 are taken, the result
		// is 258. When all slots are full, 0 is returned and nothing is added.
		int startVal = 256;
		int endVal = 511;
		int result = startVal;
		if (functions != null)
		{
			for (result = startVal; (result <= endVal) && (((IRFunction) functions.get(Integer.valueOf(result))) != null); result++)
				;
			if (result > endVal)
				return 0;
			ZipIRFunction f = new ZipIRFunction(result, label, null);
			if (f != null)
			{
				f.setLearnDataList(learnedData);
				functions.put(Integer.valueOf(result), f);
			}
		}
		return result;
	}

	/**
	 * Works like the list overload but stores a single byte array through setLearnData.
	 */
	public int addFunction(String label, byte[] data)
	{
		int startVal = 256;
		int endVal = 511;
		int result = startVal;
		if (functions != null)
		{
			for (result = startVal; (result <= endVal) && (((IRFunction) functions.get(Integer.valueOf(result))) != null); result++)
				;
			if (result > endVal)
				return 0;
			ZipIRFunction f = new ZipIRFunction(result, label, null);
			if (f != null)
			{
				f.setLearnData(data);
				functions.put(Integer.valueOf(result), f);
			}
		}
		return result;
	}

	@Override
	public void setFunctionIds(int[] functionArray)
	{
		// The map is replaced, not cleared, so every previous function is dropped, including
		// learned ones at 256 and above.
		functions = Collections.synchronizedSortedMap(new TreeMap());
		if (null != functionArray)
			for (int id : functionArray)
			{
				// Waveforms are fetched for each id under this codesetId. Ids without a label get
				// KeyLabelTable's extended function name.
				ZipIRWaveforms[] arr = QuicksetService.getInstance().getZipIRWaveforms(codesetId, id);

				ZipIRFunction f = new ZipIRFunction(id, KeyLabelTable.getLabelName(id), arr);

				functions.put(Integer.valueOf(id), f);
			}
		// This must run after the map is built, so the parameters come from the lowest id that has
		// waveforms.
		loadWaveformParams();
	}

	public boolean setLearnList(int id, ArrayList learnedData)
	{
		// Returns false when the map is null, the id is absent or the cast fails; a failed cast is
		// logged.
		if (functions != null)
		{
			IRFunction f = (IRFunction) functions.get(Integer.valueOf(id));
			if (f != null)
				try
				{
					ZipIRFunction ef = (ZipIRFunction) f;
					if (ef != null)
					{
						ef.setLearnDataList(learnedData);
						return true;
					}
				}
				catch (Exception e)
				{
					Logger.getInstance().logException(e);
				}
		}
		return false;
	}

	public boolean clearLearnData(int id, byte[] data)
	{
		// Sets the function's learn data to null and returns true only when the id exists as a
		// ZipIRFunction.
		if (functions != null)
		{
			IRFunction f = (IRFunction) functions.get(Integer.valueOf(id));
			if (f != null)
				try
				{
					ZipIRFunction ef = (ZipIRFunction) f;
					if (ef != null)
					{
						ef.setLearnData(null);
						return true;
					}
				}
				catch (Exception e)
				{
					Logger.getInstance().logException(e);
				}
		}
		return false;
	}

	@Override
	public boolean readDevice(XmlPullParser xpp)
	{
		boolean result = true;
		try
		{
			if (xpp != null)
			{
				// Each numeric attribute is optional. A value that cannot be parsed is logged and
				// the field keeps its previous value.
				String dc = xpp.getAttributeValue(null, "DC");
				if (dc != null)
					try
					{
						dutyCycle = Integer.parseInt(dc);
					}
					catch (Exception e)
					{
						Logger.getInstance().error("Invalid dutyCycle: " + dc);
						Logger.getInstance().logException(e);
					}
				String fc = xpp.getAttributeValue(null, "FQ");
				if (fc != null)
					try
					{
						carrierFrequency = Integer.parseInt(fc);
					}
					catch (Exception e)
					{
						Logger.getInstance().logException(e);
						Logger.getInstance().error("Invalid carrierFrequency: " + fc);
					}
				String nc = xpp.getAttributeValue(null, "NCTM");
				if (nc != null)
					try
					{
						numCharTimes = Integer.parseInt(nc);
					}
					catch (Exception e)
					{
						Logger.getInstance().error("Invalid numCharTimes: " + nc);
						Logger.getInstance().logException(e);
					}
				// CTM is read only when numCharTimes is positive, using the value just parsed, or
				// the earlier value if NCTM was missing.
				if (numCharTimes > 0)
				{
					String ct = xpp.getAttributeValue(null, "CTM");
					if (ct != null)
						charTimes = IntArrayCodec.decode(ct);
				}
				// The result comes from readAttributes. An exception before this point leaves it true.
				result = readAttributes(xpp);
			}
		}
		catch (Exception e)
		{
			Logger.getInstance().logException(e);
		}
		return result;
	}

	@Override
	public boolean writeDevice(XmlSerializer xs)
	{
		boolean result = false;
		if (xs != null)
			try
			{
				// The element is written as DC, FQ, NCTM and then CTM, followed by the base
				// attributes inside the same ZIRD tag.
				xs.startTag(null, "ZIRD");
				xs.attribute(null, "DC", Integer.toString(dutyCycle));
				xs.attribute(null, "FQ", Integer.toString(carrierFrequency));
				xs.attribute(null, "NCTM", Integer.toString(numCharTimes));
				// Mirrors readDevice: with NCTM="0", no CTM attribute is written.
				if (numCharTimes > 0)
					xs.attribute(null, "CTM", IntArrayCodec.encode(charTimes));
				writeAttributes(xs);
				xs.endTag(null, "ZIRD");
				// True only when the whole element has been written. A null serializer or any
				// exception leaves it false.
				result = true;
			}
			catch (IOException e)
			{
				Logger.getInstance().logException(e);
			}
			catch (Exception e)
			{
				Logger.getInstance().logException(e);
			}
		return result;
	}
}
