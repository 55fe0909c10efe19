/*
 * Static helpers for the service's files: Base64 text for string properties, comma-separated text
 * for int arrays, zip unpacking into a folder, and hex dumps to the Logger. The two zip methods
 * read entries in stream order and hand each file entry to writeEntry. writeEntry copies that
 * entry out in fixed-size chunks and leaves the zip stream open for the next entry. Neither zip
 * method closes the stream it is given, so the caller keeps ownership of it.
 */
package com.elvora.util;

import android.util.Base64;

import com.elvora.logging.Logger;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

/**
 * Codec and file helpers: the device file's attribute text, int lists as attribute text, zip
 * assets unpacked into a folder, and a hex dump to the log.
 */
public class IntArrayCodec {

	private static final int BUFFER_SIZE = 4096;

	/**
	 * Attribute text of a device property: Base64 of the value's default-charset bytes, which
	 * BaseDevice.decode reads back. Returns "" for null.
	 */
	public static String encode(String value) {
		if (value == null)
			return "";
		// Base64.DEFAULT wraps the output into lines and ends it with a newline, so a long value
		// gives multi-line text.
		return Base64.encodeToString(value.getBytes(), Base64.DEFAULT);
	}

	/**
	 * Comma-joined decimal values, e.g. {1, 20, 300} gives "1,20,300". Returns "" for null.
	 */
	public static String encode(int[] values) {
		if (values == null)
			return "";
		StringBuilder sb = new StringBuilder();
		for (int i = 0; i < values.length; i++) {
			if (i > 0)
				sb.append(",");
			sb.append(values[i]);
		}
		return sb.toString();
	}

	/**
	 * Inverse of encode(int[]): "1,20,300" gives {1, 20, 300}. Empty items are skipped; an item
	 * that is not a number throws NumberFormatException. Returns an empty array for null or "".
	 */
	public static int[] decode(String text) {
		if (text == null || text.length() == 0)
			return new int[0];
		// split drops trailing empty items and the loop below skips blank ones, so "1,,2, " gives
		// {1, 2}.
		String[] items = text.split(",");
		ArrayList<Integer> list = new ArrayList<Integer>();
		for (String item : items) {
			item = item.trim();
			if (item.length() > 0)
				list.add(Integer.parseInt(item));
		}
		int[] values = new int[list.size()];
		for (int i = 0; i < values.length; i++)
			values[i] = list.get(i);
		return values;
	}

	/**
	 * Unpacks every entry of a zip stream into folder (sub-folders are made as needed).
	 */
	public static void extract(InputStream zip, String folder) throws IOException {
		ZipInputStream zis = new ZipInputStream(zip);
		ZipEntry entry;
		while ((entry = zis.getNextEntry()) != null) {
			// Entry names are joined to folder as they stand, so a name with sub-folders lands in
			// the matching sub-folder.
			File target = new File(folder, entry.getName());
			if (entry.isDirectory()) {
				target.mkdirs();
			} else {
				File parent = target.getParentFile();
				if (parent != null)
					parent.mkdirs();
				writeEntry(zis, target);
				Logger.getInstance().debug("Extracted: " + target.getAbsolutePath());
			}
			zis.closeEntry();
		}
	}

	/**
	 * Makes sure folder exists, so that files can be extracted into it.
	 */
	public static void prepareFolder(String folder) {
		File dir = new File(folder);
		if (!dir.exists() && !dir.mkdirs())
			Logger.getInstance().warn("Could not create " + dir.getAbsolutePath());
	}

	/**
	 * Unpacks the database files of a zip stream into folder. newFiles holds the entry names
	 * wanted (region-prefixed where the region has its own file); assetFiles holds, at the same
	 * positions, the plain names they are stored under. An entry named like a plain name is the
	 * default, used only until the region-prefixed entry for that position is found. Entries
	 * named in neither list are skipped.
	 *
	 * @return true when every entry of newFiles was found
	 */
	public static boolean extractFiles(InputStream zip, String folder, ArrayList newFiles, ArrayList assetFiles)
			throws IOException {
		int count = newFiles.size();
		boolean[] found = new boolean[count];
		ZipInputStream zis = new ZipInputStream(zip);
		ZipEntry entry;
		while ((entry = zis.getNextEntry()) != null) {
			if (!entry.isDirectory()) {
				String name = new File(entry.getName()).getName();
				// Only the last path segment is matched, so folders inside the zip are ignored and
				// files with the same name in different folders compete for one slot.
				int index = newFiles.indexOf(name);
				boolean isDefault = false;
				// Example: newFiles {"eu_codes.db"}, assetFiles {"codes.db"}. The entry "codes.db"
				// is not in newFiles, so it is looked up as a default and gets index 0. The entry
				// "eu_codes.db" gets index 0 directly and sets found[0].
				if (index < 0 || index >= assetFiles.size()) {
					index = assetFiles.indexOf(name);
					isDefault = true;
				}
				// A default is written only while its slot is unfound. If the prefixed entry came
				// first, a later default is skipped. If the default came first, the prefixed entry
				// overwrites the same target file.
				if (index >= 0 && index < count && !(isDefault && found[index])) {
					File target = new File(folder, (String) assetFiles.get(index));
					writeEntry(zis, target);
					if (!isDefault)
						found[index] = true;
					Logger.getInstance().debug("DB file " + name + " -> " + target.getName());
				}
			}
			zis.closeEntry();
		}
		boolean all = true;
		for (int i = 0; i < count; i++) {
			if (!found[i]) {
				Logger.getInstance().debug("DB file not found: " + newFiles.get(i));
				all = false;
			}
		}
		return all;
	}

	/**
	 * Writes data[0..len) to the log as hex, 16 bytes a line, after the title.
	 */
	public static void dump(String title, byte[] data, int len) {
		Logger logger = Logger.getInstance();
		if (data == null) {
			logger.debug(title + "(null)");
			return;
		}
		// len is clamped to the array length; a zero or negative len prints only the title line.
		if (len > data.length)
			len = data.length;
		logger.debug(title + len + " bytes");
		StringBuilder line = new StringBuilder();
		for (int i = 0; i < len; i++) {
			// Every 16 bytes the full line is flushed and a new one starts with its offset, so 20
			// bytes give a "0000:" line with 16 values and a "0010:" line with 4.
			if (i % 16 == 0) {
				if (line.length() > 0)
					logger.debug(line.toString());
				line.setLength(0);
				line.append(String.format("%04X:", i));
			}
			line.append(String.format(" %02X", data[i] & 0xff));
		}
		if (line.length() > 0)
			logger.debug(line.toString());
	}

	private static void writeEntry(InputStream in, File target) throws IOException {
		OutputStream out = new FileOutputStream(target);
		try {
			byte[] buffer = new byte[BUFFER_SIZE];
			int n;
			while ((n = in.read(buffer)) > 0)
				out.write(buffer, 0, n);
		} finally {
			out.close();
		}
	}
}
