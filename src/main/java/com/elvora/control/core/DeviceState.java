/*
 * Holds the state of the current device as public fields that callers read and write directly:
 * device type names, selection indexes, pending learn data and a country, province and city
 * position. reset empties everything through clearState and then reloads codeNames from
 * QuicksetService. releaseLearnData drops the pending learn buffers and hands a pending function's
 * descriptor back to CodesetLibrary. release does the same and also clears the four selection
 * indexes.
 */
package com.elvora.control.core;

import com.elvora.codeset.CodesetLibrary;
import com.elvora.control.ILearnIRStatusCallback;
import com.elvora.region.CountryEntry;
import com.elvora.region.Province;
import com.elvora.setupmap.SetupCandidate;
import com.elvora.logging.Logger;

import java.util.ArrayList;
import java.util.Hashtable;

public class DeviceState
{
	public String[] codeNames = new String[0];
	public String[] labels = new String[0];
	public String[] values = new String[0];
	public ArrayList functionList = new ArrayList();
	public String[] keys = new String[0];
	public String[] aliases = new String[0];
	public byte[] rawData = new byte[0];
	/**
	 * -1 means no selection, for this and the other index fields; clearState and release both
	 * restore it.
	 */
	public int selectedIndex = -1;
	public int pendingIndex = -1;
	public int currentIndex = -1;
	public int lastIndex = -1;
	public boolean loaded = false;
	public boolean busy = false;
	public boolean finished = false;
	public DeviceProfile deviceInfo = null;
	public ArrayList<BrandEntry> history = null;
	public Hashtable cache = new Hashtable();
	public int[] selectionIds = null;
	public String deviceType = null;

	public int lastCode = -1;
	public String selectedBrand = null;
	public String model = null;
	public String[] options = null;
	public String selectedName = null;
	public String selectedPath = null;
	public BrandEntry pendingCommand = null;
	public LearnRecord pendingFunction = null;
	public String statusText = "";
	public byte[] pendingData = null;
	public SetupCandidate pendingRequest = null;
	public boolean ready = false;
	public boolean verified = false;
	public byte[] signature = null;
	public String label = "";

	public LearnPair pendingLearn = null;
	public Hashtable lookup = new Hashtable();
	public ArrayList<CountryEntry> countries = new ArrayList();
	public int countryIndex = -1;
	public ArrayList<Province> provinces = new ArrayList();
	public int provinceIndex = -1;
	public int cityIndex = -1;
	public int counter = 0;
	public ILearnIRStatusCallback callback = null;

	public void reset()
	{
		// The order is required: clearState empties codeNames, so loading must come after it or
		// hasCodeNames would report false.
		clearState();
		loadCodeNames();
	}

	/**
	 * The province and city selection is always cleared. The provinces and their country are kept
	 * unless clearProvinces is true.
	 */
	public void resetPosition(boolean clearProvinces)
	{
		if (clearProvinces)
		{
			countryIndex = -1;
			provinces = new ArrayList();
		}
		provinceIndex = -1;
		cityIndex = -1;
	}

	public boolean hasCodeNames()
	{
		// This is false after clearState, and it stays false if the load failed or returned no
		// names.
		return (codeNames != null) && (codeNames.length > 0);
	}

	public void loadCodeNames()
	{
		try
		{
			QuicksetService qs = QuicksetService.getInstance();
			String[] arr = qs.getDeviceTypes();

			// If getDeviceTypes throws or returns null, the for-each fails, the exception is only
			// logged, and codeNames keeps its previous value.
			ArrayList list = new ArrayList();
			for (String s : arr)
				list.add(s);

			codeNames = new String[list.size()];
			codeNames = (String[]) list.toArray(codeNames);
			// The same array is passed to CodesetNames, so both hold the same list of names.
			CodesetNames.setDeviceTypeNames(codeNames);
		}
		catch (Exception e)
		{
			Logger.getInstance().logException(e);
		}
	}

	public void clearState()
	{
		codeNames = new String[0];
		labels = new String[0];
		values = new String[0];
		keys = new String[0];
		aliases = new String[0];
		rawData = new byte[0];
		busy = false;
		finished = false;
		deviceInfo = null;
		history = null;
		// The cache is emptied in place rather than replaced, so any holder of this Hashtable sees
		// it cleared; lookup and callback are not touched by clearState.
		cache.clear();
		selectionIds = null;
		pendingCommand = null;
		deviceType = null;
		lastCode = -1;
		selectedBrand = null;
		model = null;
		options = null;
		statusText = "";
		pendingData = null;
		pendingRequest = null;
		pendingFunction = null;
		ready = false;
		signature = null;
		label = "";
		pendingLearn = null;
		verified = false;
		selectedIndex = -1;
		pendingIndex = -1;
		currentIndex = -1;
		lastIndex = -1;
		functionList = new ArrayList();
		countries = new ArrayList();
		countryIndex = -1;
		provinces = new ArrayList();
		provinceIndex = -1;
		cityIndex = -1;
		counter = 0;
	}

	public void releaseLearnData()
	{
		pendingData = null;

		pendingRequest = null;
		statusText = "";
		if (pendingLearn != null)
		{
			// Only the function's descriptor is handed back to CodesetLibrary. The pair itself is
			// then dropped whatever else it holds.
			if (pendingLearn.function != null)
				CodesetLibrary.getInstance().releaseDescriptor(pendingLearn.function.descriptor);
		}
		pendingLearn = null;
	}

	public void release()
	{
		releaseLearnData();

		// The indexes are reset only after the learn data is released; codeNames, cached data and
		// the position are kept.
		selectedIndex = -1;
		pendingIndex = -1;
		currentIndex = -1;
		lastIndex = -1;
	}
}
