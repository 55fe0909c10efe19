package com.elvora.stubs.engine;

import android.content.res.Resources;

import com.elvora.device.DeviceIds;
import com.elvora.quickset.ZipIRWaveforms;
import com.elvora.quickset.crypto.ConfigCipher;
import com.elvora.quicksetsdk.zteitwo.R;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Base64;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

import org.robolectric.RuntimeEnvironment;

/**
 * Stand-in for the native codeset engine libqs_jni.so: the state and work behind the natives of
 * QSNativeLib (ShadowQSNativeLib forwards to it). QSstartStream deciphers the config packet
 * QuicksetService builds (key from ConfigCipher.deriveKey over this process id, the MAC bytes and
 * the ANDROID_ID bytes, the same values QuicksetService hands to ConfigCipher.init), checks its
 * checksum, takes the database folder from DB= and reads the database files named by the app's
 * R.string.QSDB* / translation_txt from that folder (formats in Catalogue). No licence is judged.
 * Searches, lists, names, fuzzy scores, ZipIR waveforms, key maps, codeset binaries, setup-map data
 * and learned signals are all computed from that database and the bytes handed in.
 *
 * Result codes: 0 success; 1 unknown codeset / index; 2 database folder missing; 3 packet
 * unreadable (cipher or checksum), or no signal for that key or toggle; 4 database unreadable; 7 bad data; 8 codeset already held;
 * 15 engine not started.
 */
final class CodesetEngine {

	static final String REVISION = "QS engine stand-in 1.0";

	private static final int OK = 0;
	private static final int UNKNOWN = 1;
	private static final int NO_FOLDER = 2;
	private static final int BAD_PACKET = 3;
	private static final int BAD_DATABASE = 4;
	private static final int BAD_DATA = 7;
	private static final int ALREADY_HELD = 8;
	private static final int NOT_STARTED = 15;

	private static Catalogue catalogue = null;
	private static String folder = "";
	private static int fuzzyThreshold = 60;

	private static List<Catalogue.Brand> lastBrands = new ArrayList<Catalogue.Brand>();
	private static List<Catalogue.Model> lastModels = new ArrayList<Catalogue.Model>();
	private static List<Integer> lastModelScores = new ArrayList<Integer>();
	private static List<String> lastCodesets = new ArrayList<String>();
	private static List<String> topTypes = new ArrayList<String>();
	private static List<Catalogue.Top> lastTops = new ArrayList<Catalogue.Top>();
	private static int topCodesetsBrand = -1;
	private static List<String> topCodesets = new ArrayList<String>();

	private static Catalogue.Country country = null;
	private static Catalogue.Province province = null;
	private static List<Catalogue.Provider> provinceProviders = new ArrayList<Catalogue.Provider>();
	private static List<String> provinceProviderCodesets = new ArrayList<String>();
	private static Catalogue.City city = null;
	private static List<Catalogue.Provider> cityProviders = new ArrayList<Catalogue.Provider>();
	private static List<String> cityProviderCodesets = new ArrayList<String>();

	/** codesets handed to the engine (QSsendCodesetZipIRB64), with the binary they came with */
	private static final Map<String, EngineCodeset> held = new LinkedHashMap<String, EngineCodeset>();
	private static final Map<String, byte[]> heldBinaries = new HashMap<String, byte[]>();

	private static Signal learned = null;

	private CodesetEngine() {
	}

	// ---------------------------------------------------------------- start / stop

	static synchronized int startStream(byte[] packet, int size) {
		stop();
		if (packet == null || size <= 0 || size > packet.length || size % 16 != 0)
			return BAD_PACKET;
		byte[] plain;
		try {
			String androidId = DeviceIds.getAndroidId();
			byte[][] key = ConfigCipher.deriveKey(android.os.Process.myPid(), DeviceIds.getMacAddressBytes(),
					androidId == null ? null : androidId.getBytes());
			Cipher cipher = Cipher.getInstance("AES/CBC/NoPadding");
			cipher.init(Cipher.DECRYPT_MODE, new SecretKeySpec(key[0], "AES"), new IvParameterSpec(key[1]));
			plain = cipher.doFinal(packet, 0, size);
		} catch (Exception e) {
			return BAD_PACKET;
		}
		byte sum = 0;
		for (byte b : plain)
			sum += b;
		if (sum != 0)
			return BAD_PACKET;
		int end = 0;
		while (end < plain.length && plain[end] != 0)
			end++;
		String config = new String(plain, 0, end, StandardCharsets.UTF_8);
		String db = null;
		for (String item : config.split(";")) {
			if (item.startsWith("DB="))
				db = item.substring(3);
		}
		if (db == null || !new File(db).isDirectory())
			return NO_FOLDER;

		Catalogue c = new Catalogue();
		try {
			Resources res = RuntimeEnvironment.getApplication().getResources();
			File dir = new File(db);
			File main = new File(dir, res.getString(R.string.QSDB1A));
			if (!main.isFile())
				return BAD_DATABASE;
			c.readTagged(main);
			c.readTagged(new File(dir, res.getString(R.string.QSDB2)));
			c.readAircon(new File(dir, res.getString(R.string.QSDB6)));
			c.readTagged(new File(dir, res.getString(R.string.QSDB8)));
			c.readTagged(new File(dir, res.getString(R.string.QSDB9A)));
			c.readTagged(new File(dir, res.getString(R.string.translation_txt)));
		} catch (Exception e) {
			return BAD_DATABASE;
		}
		catalogue = c;
		folder = db;
		return OK;
	}

	static synchronized int stop() {
		boolean wasStarted = catalogue != null;
		catalogue = null;
		folder = "";
		lastBrands = new ArrayList<Catalogue.Brand>();
		lastModels = new ArrayList<Catalogue.Model>();
		lastModelScores = new ArrayList<Integer>();
		lastCodesets = new ArrayList<String>();
		topTypes = new ArrayList<String>();
		lastTops = new ArrayList<Catalogue.Top>();
		topCodesetsBrand = -1;
		topCodesets = new ArrayList<String>();
		country = null;
		province = null;
		provinceProviders = new ArrayList<Catalogue.Provider>();
		provinceProviderCodesets = new ArrayList<String>();
		city = null;
		cityProviders = new ArrayList<Catalogue.Provider>();
		cityProviderCodesets = new ArrayList<String>();
		held.clear();
		heldBinaries.clear();
		return wasStarted ? OK : NOT_STARTED;
	}

	static synchronized String dbVersion() {
		return catalogue != null ? catalogue.version : "";
	}

	static synchronized byte[] utilsSource() {
		String text = catalogue != null ? "DB=" + folder + ";VERSION=" + catalogue.version : "";
		return text.getBytes(StandardCharsets.UTF_8);
	}

	// ---------------------------------------------------------------- fuzzy threshold

	static synchronized int setFuzzyThreshold(int threshold) {
		fuzzyThreshold = Math.max(0, Math.min(100, threshold));
		return OK;
	}

	static synchronized int getFuzzyThreshold() {
		return fuzzyThreshold;
	}

	// ---------------------------------------------------------------- device types, brands, models

	static synchronized int deviceTypeCount() {
		return catalogue != null ? catalogue.types.size() : 0;
	}

	static synchronized String deviceTypeName(int index) {
		return (catalogue != null && index >= 0 && index < catalogue.types.size()) ? catalogue.types.get(index) : null;
	}

	/** Brands of a device type; with a search text only those scoring at the threshold, best first. */
	static synchronized String[] brands(String type, String search) {
		lastBrands = new ArrayList<Catalogue.Brand>();
		if (catalogue == null || type == null)
			return new String[0];
		List<Catalogue.Brand> all = catalogue.brandsOfType(type);
		if (search == null || search.trim().length() == 0) {
			lastBrands.addAll(all);
		} else {
			final Map<Catalogue.Brand, Integer> scores = new HashMap<Catalogue.Brand, Integer>();
			for (Catalogue.Brand b : all) {
				int s = FuzzyMatch.score(search, b.name);
				for (String alias : b.aliases)
					s = Math.max(s, FuzzyMatch.score(search, alias));
				if (s >= fuzzyThreshold) {
					scores.put(b, s);
					lastBrands.add(b);
				}
			}
			Collections.sort(lastBrands, new Comparator<Catalogue.Brand>() {
				@Override
				public int compare(Catalogue.Brand a, Catalogue.Brand b) {
					return scores.get(b) - scores.get(a);
				}
			});
		}
		String[] names = new String[lastBrands.size()];
		for (int i = 0; i < names.length; i++)
			names[i] = lastBrands.get(i).name;
		return names;
	}

	static synchronized int codesetsByBrand(int brandIndex) {
		lastCodesets = new ArrayList<String>();
		if (catalogue == null || brandIndex < 0 || brandIndex >= lastBrands.size())
			return 0;
		lastCodesets.addAll(lastBrands.get(brandIndex).codesets);
		return lastCodesets.size();
	}

	/** Models of a brand of the last brand list; with a search text those scoring at the threshold, best first. */
	static synchronized int models(int brandIndex, String search) {
		lastModels = new ArrayList<Catalogue.Model>();
		lastModelScores = new ArrayList<Integer>();
		if (catalogue == null || brandIndex < 0 || brandIndex >= lastBrands.size())
			return 0;
		List<Catalogue.Model> all = lastBrands.get(brandIndex).models;
		final Map<Catalogue.Model, Integer> scores = new HashMap<Catalogue.Model, Integer>();
		List<Catalogue.Model> found = new ArrayList<Catalogue.Model>();
		for (Catalogue.Model m : all) {
			int s = (search == null || search.trim().length() == 0) ? 100 : FuzzyMatch.score(search, m.name);
			if (s >= fuzzyThreshold) {
				scores.put(m, s);
				found.add(m);
			}
		}
		Collections.sort(found, new Comparator<Catalogue.Model>() {
			@Override
			public int compare(Catalogue.Model a, Catalogue.Model b) {
				return scores.get(b) - scores.get(a);
			}
		});
		for (Catalogue.Model m : found) {
			lastModels.add(m);
			lastModelScores.add(scores.get(m));
		}
		return lastModels.size();
	}

	static synchronized String modelName(int index) {
		return (index >= 0 && index < lastModels.size()) ? lastModels.get(index).name : null;
	}

	static synchronized int modelFuzzyValue(int index) {
		return (index >= 0 && index < lastModelScores.size()) ? lastModelScores.get(index) : 0;
	}

	static synchronized int codesetsOfModel(int modelIndex) {
		lastCodesets = new ArrayList<String>();
		if (modelIndex < 0 || modelIndex >= lastModels.size())
			return 0;
		lastCodesets.addAll(lastModels.get(modelIndex).codesets);
		return lastCodesets.size();
	}

	static synchronized String codesetName(int index) {
		return (index >= 0 && index < lastCodesets.size()) ? lastCodesets.get(index) : null;
	}

	// ---------------------------------------------------------------- top brands by region

	static synchronized int topTypeCount() {
		topTypes = new ArrayList<String>();
		if (catalogue == null)
			return 0;
		for (Catalogue.Top t : catalogue.tops)
			if (!topTypes.contains(t.type))
				topTypes.add(t.type);
		return topTypes.size();
	}

	static synchronized String topTypeName(int index) {
		return (index >= 0 && index < topTypes.size()) ? topTypes.get(index) : null;
	}

	static synchronized int topBrandCount(int typeIndex, String region, String country) {
		lastTops = new ArrayList<Catalogue.Top>();
		topCodesetsBrand = -1;
		if (catalogue == null || typeIndex < 0 || typeIndex >= topTypes.size())
			return 0;
		String type = topTypes.get(typeIndex);
		for (Catalogue.Top t : catalogue.tops)
			if (t.type.equals(type) && t.region.equalsIgnoreCase(region) && t.country.equalsIgnoreCase(country))
				lastTops.add(t);
		return lastTops.size();
	}

	static synchronized String topBrandName(int index) {
		return (index >= 0 && index < lastTops.size()) ? lastTops.get(index).brand : null;
	}

	static synchronized int topCodesetCount(int brandIndex) {
		selectTopBrand(brandIndex);
		return topCodesets.size();
	}

	static synchronized String topCodesetName(int brandIndex, int index) {
		selectTopBrand(brandIndex);
		return (index >= 0 && index < topCodesets.size()) ? topCodesets.get(index) : null;
	}

	private static void selectTopBrand(int brandIndex) {
		if (brandIndex == topCodesetsBrand)
			return;
		topCodesetsBrand = brandIndex;
		topCodesets = new ArrayList<String>();
		if (catalogue == null || brandIndex < 0 || brandIndex >= lastTops.size())
			return;
		Catalogue.Top top = lastTops.get(brandIndex);
		if (top.codesets.size() > 0) {
			topCodesets.addAll(top.codesets);
		} else {
			for (Catalogue.Brand b : catalogue.brandsOfType(top.type))
				if (b.name.equalsIgnoreCase(top.brand))
					topCodesets.addAll(b.codesets);
		}
	}

	// ---------------------------------------------------------------- countries, provinces, cities, providers

	static synchronized int countryCount() {
		return catalogue != null ? catalogue.countries.size() : 0;
	}

	static synchronized String countryName(int index) {
		return (catalogue != null && index >= 0 && index < catalogue.countries.size()) ? catalogue.countries.get(index).name : null;
	}

	static synchronized int provinceCount(int countryIndex) {
		country = (catalogue != null && countryIndex >= 0 && countryIndex < catalogue.countries.size())
				? catalogue.countries.get(countryIndex) : null;
		return country != null ? country.provinces.size() : 0;
	}

	static synchronized String provinceName(int index) {
		return (country != null && index >= 0 && index < country.provinces.size()) ? country.provinces.get(index).name : null;
	}

	private static Catalogue.Province provinceAt(int index) {
		return (country != null && index >= 0 && index < country.provinces.size()) ? country.provinces.get(index) : null;
	}

	static synchronized int provinceProviderCount(int provinceIndex) {
		province = provinceAt(provinceIndex);
		provinceProviders = province != null ? province.providers : new ArrayList<Catalogue.Provider>();
		return provinceProviders.size();
	}

	static synchronized String provinceProviderName(int index) {
		return (index >= 0 && index < provinceProviders.size()) ? provinceProviders.get(index).name : null;
	}

	static synchronized int provinceProviderCodesetCount(int providerIndex) {
		provinceProviderCodesets = (providerIndex >= 0 && providerIndex < provinceProviders.size())
				? provinceProviders.get(providerIndex).codesets : new ArrayList<String>();
		return provinceProviderCodesets.size();
	}

	static synchronized String provinceProviderCodesetName(int index) {
		return (index >= 0 && index < provinceProviderCodesets.size()) ? provinceProviderCodesets.get(index) : null;
	}

	static synchronized int cityCount(int provinceIndex) {
		province = provinceAt(provinceIndex);
		return province != null ? province.cities.size() : 0;
	}

	static synchronized String cityName(int index) {
		return (province != null && index >= 0 && index < province.cities.size()) ? province.cities.get(index).name : null;
	}

	static synchronized int cityProviderCount(int cityIndex) {
		city = (province != null && cityIndex >= 0 && cityIndex < province.cities.size()) ? province.cities.get(cityIndex) : null;
		cityProviders = city != null ? city.providers : new ArrayList<Catalogue.Provider>();
		return cityProviders.size();
	}

	static synchronized String cityProviderName(int index) {
		return (index >= 0 && index < cityProviders.size()) ? cityProviders.get(index).name : null;
	}

	static synchronized int cityProviderCodesetCount(int providerIndex) {
		cityProviderCodesets = (providerIndex >= 0 && providerIndex < cityProviders.size())
				? cityProviders.get(providerIndex).codesets : new ArrayList<String>();
		return cityProviderCodesets.size();
	}

	static synchronized String cityProviderCodesetName(int index) {
		return (index >= 0 && index < cityProviderCodesets.size()) ? cityProviderCodesets.get(index) : null;
	}

	// ---------------------------------------------------------------- codesets, ZipIR waveforms, key maps

	private static EngineCodeset codeset(String id) {
		if (id == null || catalogue == null)
			return null;
		EngineCodeset c = held.get(id);
		return c != null ? c : catalogue.codesets.get(id);
	}

	static synchronized int zipIrFunction(String id, int function, ZipIRWaveforms wf, int toggle) {
		if (catalogue == null)
			return NOT_STARTED;
		EngineCodeset c = codeset(id);
		if (c == null || wf == null)
			return UNKNOWN;
		Signal signal = c.signal(function);
		if (signal == null)
			return 3;
		return signal.fill(wf, toggle) ? OK : 3;
	}

	static synchronized byte[] keyMap(String id) {
		EngineCodeset c = codeset(id);
		return c != null ? c.keyMap() : null;
	}

	static synchronized byte[] codesetBinary(String id) {
		EngineCodeset c = codeset(id);
		if (c == null)
			return null;
		byte[] sent = heldBinaries.get(id);
		return sent != null ? sent.clone() : c.binary(catalogue);
	}

	/** A downloaded codeset binary handed in as is (the online picks carry the binary). */
	static byte[] airconBinary(byte[] data) {
		return (data == null || data.length == 0) ? null : data.clone();
	}

	/**
	 * Holds a codeset: with no data the one of the database, otherwise the Base64 binary given
	 * (IR binary format of EngineCodeset; kept as it is for type Z).
	 */
	static synchronized int sendCodeset(String id, byte[] base64) {
		if (catalogue == null)
			return NOT_STARTED;
		if (id == null || id.length() == 0)
			return UNKNOWN;
		if (base64 == null || base64.length == 0) {
			EngineCodeset c = catalogue.codesets.get(id);
			if (c == null)
				return UNKNOWN;
			if (held.containsKey(id) && !heldBinaries.containsKey(id))
				return ALREADY_HELD;
			held.put(id, c);
			heldBinaries.remove(id);
			return OK;
		}
		byte[] binary;
		try {
			binary = Base64.getMimeDecoder().decode(base64);
		} catch (IllegalArgumentException e) {
			return BAD_DATA;
		}
		if (binary.length == 0)
			return BAD_DATA;
		if (heldBinaries.containsKey(id) && Arrays.equals(heldBinaries.get(id), binary))
			return ALREADY_HELD;
		EngineCodeset c;
		if (Character.toUpperCase(id.charAt(0)) == 'Z') {
			c = new EngineCodeset(id, binary);
		} else {
			try {
				c = EngineCodeset.fromBinary(id, binary, catalogue);
			} catch (RuntimeException e) {
				c = null;
			}
			if (c == null)
				return BAD_DATA;
		}
		held.put(id, c);
		heldBinaries.put(id, binary);
		return OK;
	}

	static synchronized int deleteCodeset(String id) {
		if (id == null || !held.containsKey(id))
			return UNKNOWN;
		held.remove(id);
		heldBinaries.remove(id);
		return OK;
	}

	/** Two-byte big-endian count, then per held codeset its type letter and big-endian number. */
	static synchronized byte[] listCodesets() {
		List<byte[]> entries = new ArrayList<byte[]>();
		for (String id : held.keySet()) {
			try {
				int number = Integer.parseInt(id.substring(1));
				entries.add(new byte[] { (byte) id.charAt(0), (byte) (number >> 8), (byte) number });
			} catch (RuntimeException e) {
				// only ids made of a letter and a number are listed
			}
		}
		byte[] out = new byte[2 + 3 * entries.size()];
		out[0] = (byte) (entries.size() >> 8);
		out[1] = (byte) entries.size();
		for (int i = 0; i < entries.size(); i++)
			System.arraycopy(entries.get(i), 0, out, 2 + 3 * i, 3);
		return out;
	}

	// ---------------------------------------------------------------- setup maps

	/**
	 * Setup-map data (format in setupmap.SetupCandidate) of the map whose sanitized brand name,
	 * an underscore and the device type id give name; the signal groups are computed from the
	 * candidates' keys. Null when there is no such map.
	 */
	static synchronized byte[] setupMapData(String name) {
		if (catalogue == null || name == null)
			return null;
		for (Catalogue.SetupMap map : catalogue.maps) {
			String key = map.brand.replaceAll("[^A-Za-z0-9]", "_") + "_" + map.typeId;
			if (!key.equalsIgnoreCase(name))
				continue;
			List<EngineCodeset> codes = new ArrayList<EngineCodeset>();
			for (String id : map.codesets) {
				EngineCodeset c = codeset(id);
				if (c != null && c.isIr())
					codes.add(c);
			}
			StringBuilder sb = new StringBuilder("SETUPMAP 1\nCODES");
			for (EngineCodeset c : codes)
				sb.append('\t').append(c.id);
			sb.append('\n');
			for (String keyName : map.keys) {
				if (!catalogue.hasFunction(keyName))
					continue;
				int function = catalogue.functionId(keyName);
				List<String> signatures = new ArrayList<String>();
				sb.append("KEY\t").append(catalogue.functionName(function));
				for (EngineCodeset c : codes) {
					Signal s = c.signal(function);
					int group = 0;
					if (s != null) {
						String sig = s.signature();
						if (!signatures.contains(sig))
							signatures.add(sig);
						group = signatures.indexOf(sig) + 1;
					}
					sb.append('\t').append(group);
				}
				sb.append('\n');
			}
			return sb.toString().getBytes(StandardCharsets.UTF_8);
		}
		return null;
	}

	// ---------------------------------------------------------------- learner

	static synchronized int learnerToWaveform(byte[] data, int length, ZipIRWaveforms wf) {
		learned = LearnerCapture.analyze(data, length);
		if (learned == null || wf == null)
			return BAD_DATA;
		return learned.fill(wf, 0) ? OK : BAD_DATA;
	}

	static synchronized int learnerToggle(ZipIRWaveforms wf, int toggle) {
		if (learned == null || wf == null)
			return UNKNOWN;
		return learned.fill(wf, toggle) ? OK : UNKNOWN;
	}
}
