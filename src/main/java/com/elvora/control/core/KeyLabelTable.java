/*
 * Static tables that translate between numeric ids and label or key strings, filled from two text
 * assets named by string resources. loadLabels must run with a non-null Context before the lookups
 * return anything but their defaults of 0, -1 or "". Each asset line is split at '#', and ids
 * count up from 1 in line order. For labels, the lowercased first field maps to the id and the id
 * maps to the trimmed second field. For AC keys the direction is swapped: the trimmed second field
 * maps to the id and the id maps to the trimmed first field.
 */
package com.elvora.control.core;

import android.content.Context;

import com.elvora.quicksetsdk.zteitwo.R;
import com.elvora.logging.Logger;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.util.Hashtable;
import java.util.Iterator;

public class KeyLabelTable
{
	public static final int MAX_COUNT = 100;
	public static final int HALF_COUNT = 50;

	/**
	 * This name is returned for positive ids that have no entry.
	 */
	private static String extendedFunctionName = "";
	private static Hashtable idToLabel = new Hashtable();
	private static Hashtable labelToId = new Hashtable();
	private static Hashtable idToKey = new Hashtable();
	private static Hashtable keyToId = new Hashtable();

	public static int getKeyId(String keyName)
	{
		int result = 0;
		// An unknown or null name gives 0 here, while findKeyId gives -1.
		if ((keyToId != null) && (keyName != null) && (keyToId.containsKey(keyName)))
			result = ((Integer) keyToId.get(keyName)).intValue();
		return result;
	}

	public static Integer findLabelId(String labelName)
	{
		Integer result = Integer.valueOf(-1);
		// Keys are stored lowercased, so the match ignores case.
		if ((labelName != null) && (labelToId != null) && (labelToId.containsKey(labelName.toLowerCase())))
			result = (Integer) labelToId.get(labelName.toLowerCase());
		return result;
	}

	public static String getLabelById(int id)
	{
		if ((labelToId != null) && (labelToId.containsValue(Integer.valueOf(id))))
		{
			// A linear scan in reverse. It returns the stored lowercased first field, not the
			// display text.
			Iterator it = labelToId.keySet().iterator();
			while (it.hasNext())
			{
				String key = (String) it.next();
				if (((Integer) labelToId.get(key)).intValue() == id)
					return key;
			}
		}
		return "";
	}

	public static void loadLabels(Context ctx)
	{
		if (ctx != null)
		{
			// All four tables are cleared first, so a reload replaces the old entries. If an asset
			// cannot be opened, its tables stay empty.
			idToLabel.clear();
			labelToId.clear();
			idToKey.clear();
			keyToId.clear();
			InputStream is = null;
			extendedFunctionName = ctx.getResources().getString(R.string.ExtendedFunctionName);
			try
			{
				is = ctx.getAssets().open(ctx.getResources().getString(R.string.labels));
				// The whole asset is read in one call sized by available() and decoded with the
				// platform default charset.
				byte[] buffer = new byte[is.available()];
				int count = is.read(buffer, 0, buffer.length);
				if (count > 0)
				{
					String content = new String(buffer);
					String[] arr = content.split("\n");
					if (arr != null)
					{
						// For example, a third line "power#Power" gives labelToId "power"->3 and
						// idToLabel 3->"Power". A repeated first field keeps only its latest id.
						int id = 1;
						for (String item : arr)
						{
							String[] sa = item.split("#");
							labelToId.put(sa[0].toLowerCase(), Integer.valueOf(id));
							idToLabel.put(Integer.valueOf(id), sa[1].trim());
							id++;
						}
					}
				}
			}
			catch (FileNotFoundException ex)
			{
				Logger.getInstance().error("Resource not found for outrons ");
			}
			catch (IOException ex)
			{
				Logger.getInstance().error("Error on reading outrons...");
			}
			finally
			{
				if (is != null)
					try
					{
						is.close();
					}
					catch (IOException ex1)
					{
						ex1.printStackTrace();
					}
			}
			is = null;
			try
			{
				is = ctx.getAssets().open(ctx.getResources().getString(R.string.ACKeys));
				byte[] buffer = new byte[is.available()];
				int count = is.read(buffer, 0, buffer.length);
				if (count > 0)
				{
					String content = new String(buffer);
					String[] arr = content.split("\n");
					if (arr != null)
					{
						// The id advances only for lines with at least two fields, so skipped
						// lines do not use up an id. For example, "UP#Up" as the first valid line
						// gives keyToId "Up"->1 and idToKey 1->"UP".
						int id = 1;
						for (String item : arr)
						{
							if (item != null)
							{
								Logger.getInstance().debug("AirCon Key: " + item);
								String[] sa = item.split("#");
								if ((sa != null) && (sa.length >= 2))
								{
									Logger.getInstance().debug("Intron - Label: " + id + " = " + sa[0] + " - " + sa[1]);
									keyToId.put(sa[1].trim(), Integer.valueOf(id));
									idToKey.put(Integer.valueOf(id), sa[0].trim());
									id++;
								}
							}
						}
					}
				}
			}
			catch (FileNotFoundException ex)
			{
				Logger.getInstance().error("Resource not found for outrons ");
			}
			catch (IOException ex)
			{
				Logger.getInstance().error("Error on reading outrons...");
			}
			finally
			{
				if (is != null)
					try
					{
						is.close();
					}
					catch (IOException ex1)
					{
						ex1.printStackTrace();
					}
			}
		}
	}

	public static Integer findKeyId(String keyName)
	{
		Integer result = Integer.valueOf(-1);
		if ((keyName != null) && (keyToId != null) && (keyToId.containsKey(keyName)))
			result = (Integer) keyToId.get(keyName);
		return result;
	}

	public static String getKeyById(int id)
	{
		if ((keyToId != null) && (keyToId.containsValue(Integer.valueOf(id))))
		{
			// Returns the AC key's second field, because that field is the key in keyToId.
			Iterator it = keyToId.keySet().iterator();
			while (it.hasNext())
			{
				String key = (String) it.next();
				if (((Integer) keyToId.get(key)).intValue() == id)
					return key;
			}
		}
		return "";
	}

	public static String getLabelName(int labelId)
	{
		String result = "";
		// An id of 0 or below gives "". A positive id with no entry, such as 999, gives
		// extendedFunctionName.
		if ((idToLabel != null) && (labelId >= 1) && (idToLabel.containsKey(Integer.valueOf(labelId))))
		{
			result = (String) idToLabel.get(Integer.valueOf(labelId));
		}
		else if (labelId > 0)
			result = extendedFunctionName;
		return result;
	}

	public static String getKeyName(int keyId)
	{
		String result = "";
		// Follows the same rule as getLabelName, but returns the first field of an AC key line.
		if ((idToKey != null) && (keyId >= 1) && (idToKey.containsKey(Integer.valueOf(keyId))))
		{
			result = (String) idToKey.get(Integer.valueOf(keyId));
		}
		else if (keyId > 0)
			result = extendedFunctionName;
		return result;
	}
}
