package com.elvora.stubs.engine;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Base64;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

/**
 * Part of the stand-in for the native codeset engine (see ShadowQSNativeLib): the database the
 * engine reads from its folder. All files are UTF-8 text, one record a line, fields separated by
 * tabs; empty lines and lines starting with '#' are skipped. Lists inside a field are
 * comma-separated. The files and their records:
 * <pre>
 * QSDB1A (codeset catalogue)
 *   VERSION   text
 *   TYPE      device type name, codeset type letters       (order = device type index)
 *   FUNC      function id, key name                         (names as in the app's labels asset)
 *   PROTOCOL  see IrProtocol
 *   KEYSET    name, keys "key name:command;..."
 *   CODESET   id, protocol, device[.subdevice], keys: "@KEYSET" and/or "key name:command",
 *             "-key name" drops a key of the keyset; items separated by ';'
 *   BRAND     device type, brand, codesets                  (most likely first)
 *   MODEL     device type, brand, model, codesets
 * QSDB2 (region tables)
 *   TOP       device type, region code, country code, brand, codesets (empty: all of the brand)
 * QSDB6 (air conditioners, written by the air-conditioner code; no tag)
 *   codeset, brand, model, Base64 of the codeset binary     (joins the type whose letters hold Z)
 * QSDB8 (setup maps)
 *   MAP       brand, device type id (e.g. T, CNS), candidate codesets, test key names
 * QSDB9A (province tables)
 *   COUNTRY   name
 *   PROVINCE  country, province
 *   CITY      province, city
 *   PROVIDER  province, city ("*" for the whole province), provider, codesets
 * translation_txt (other names of brands, matched by brand search)
 *   NAME      brand, language, name
 * </pre>
 */
final class Catalogue {

	static final class Brand {
		final String type;
		final String name;
		final List<String> codesets = new ArrayList<String>();
		final List<Model> models = new ArrayList<Model>();
		final List<String> aliases = new ArrayList<String>();

		Brand(String type, String name) {
			this.type = type;
			this.name = name;
		}
	}

	static final class Model {
		final String name;
		final List<String> codesets = new ArrayList<String>();

		Model(String name) {
			this.name = name;
		}
	}

	static final class Top {
		final String type;
		final String region;
		final String country;
		final String brand;
		final List<String> codesets;

		Top(String type, String region, String country, String brand, List<String> codesets) {
			this.type = type;
			this.region = region;
			this.country = country;
			this.brand = brand;
			this.codesets = codesets;
		}
	}

	static final class SetupMap {
		final String brand;
		final String typeId;
		final List<String> codesets;
		final List<String> keys;

		SetupMap(String brand, String typeId, List<String> codesets, List<String> keys) {
			this.brand = brand;
			this.typeId = typeId;
			this.codesets = codesets;
			this.keys = keys;
		}
	}

	static final class Provider {
		final String name;
		final List<String> codesets;

		Provider(String name, List<String> codesets) {
			this.name = name;
			this.codesets = codesets;
		}
	}

	static final class City {
		final String name;
		final List<Provider> providers = new ArrayList<Provider>();

		City(String name) {
			this.name = name;
		}
	}

	static final class Province {
		final String name;
		final List<City> cities = new ArrayList<City>();
		final List<Provider> providers = new ArrayList<Provider>();

		Province(String name) {
			this.name = name;
		}
	}

	static final class Country {
		final String name;
		final List<Province> provinces = new ArrayList<Province>();

		Country(String name) {
			this.name = name;
		}
	}

	String version = "";
	final List<String> types = new ArrayList<String>();
	final Map<String, String> typeLetters = new HashMap<String, String>();
	private final Map<Integer, String> functionNames = new HashMap<Integer, String>();
	private final Map<String, Integer> functionIds = new HashMap<String, Integer>();
	private final Map<String, IrProtocol> protocols = new HashMap<String, IrProtocol>();
	private final Map<String, Map<Integer, Integer>> keysets = new HashMap<String, Map<Integer, Integer>>();
	final Map<String, EngineCodeset> codesets = new LinkedHashMap<String, EngineCodeset>();
	final List<Brand> brands = new ArrayList<Brand>();
	final List<Top> tops = new ArrayList<Top>();
	final List<SetupMap> maps = new ArrayList<SetupMap>();
	final List<Country> countries = new ArrayList<Country>();

	/** Reads a tagged file of the database; a missing file adds nothing. */
	void readTagged(File file) throws IOException {
		if (!file.isFile())
			return;
		int number = 0;
		for (String line : Files.readAllLines(file.toPath(), StandardCharsets.UTF_8)) {
			number++;
			if (line.trim().length() == 0 || line.startsWith("#"))
				continue;
			try {
				record(line.split("\t", -1), line);
			} catch (RuntimeException e) {
				throw new IOException(file.getName() + ":" + number + ": " + e.getMessage(), e);
			}
		}
	}

	/** Reads the air-conditioner codesets: codeset, brand, model, Base64 binary per line. */
	void readAircon(File file) throws IOException {
		if (!file.isFile())
			return;
		String type = null;
		for (String t : types) {
			if (typeLetters.get(t).indexOf('Z') >= 0)
				type = t;
		}
		if (type == null)
			return;
		for (String line : Files.readAllLines(file.toPath(), StandardCharsets.UTF_8)) {
			if (line.trim().length() == 0 || line.startsWith("#"))
				continue;
			String[] f = line.split("\t", -1);
			if (f.length < 4)
				throw new IOException(file.getName() + ": 4 fields needed: " + line);
			String id = f[0].trim();
			if (!codesets.containsKey(id))
				codesets.put(id, new EngineCodeset(id, Base64.getMimeDecoder().decode(f[3].trim())));
			Brand brand = brand(type, f[1].trim());
			if (!brand.codesets.contains(id))
				brand.codesets.add(id);
			if (f[2].trim().length() > 0)
				addModel(brand, f[2].trim(), id);
		}
	}

	private void record(String[] f, String line) {
		String tag = f[0];
		if (tag.equals("VERSION")) {
			version = field(f, 1);
		} else if (tag.equals("TYPE")) {
			types.add(field(f, 1));
			typeLetters.put(field(f, 1), field(f, 2));
		} else if (tag.equals("FUNC")) {
			int id = Integer.parseInt(field(f, 1));
			functionNames.put(id, field(f, 2));
			functionIds.put(field(f, 2).toLowerCase(Locale.US), id);
		} else if (tag.equals("PROTOCOL")) {
			IrProtocol protocol = IrProtocol.parse(f, line);
			protocols.put(protocol.name, protocol);
		} else if (tag.equals("KEYSET")) {
			Map<Integer, Integer> keys = new LinkedHashMap<Integer, Integer>();
			applyKeys(keys, field(f, 2));
			keysets.put(field(f, 1), keys);
		} else if (tag.equals("CODESET")) {
			IrProtocol protocol = protocols.get(field(f, 2));
			if (protocol == null)
				throw new IllegalArgumentException("unknown protocol " + field(f, 2));
			EngineCodeset codeset = makeCodeset(field(f, 1), protocol, field(f, 3), field(f, 4));
			codesets.put(codeset.id, codeset);
		} else if (tag.equals("BRAND")) {
			Brand brand = brand(type(field(f, 1)), field(f, 2));
			for (String c : list(field(f, 3)))
				if (!brand.codesets.contains(c))
					brand.codesets.add(c);
		} else if (tag.equals("MODEL")) {
			Brand brand = brand(type(field(f, 1)), field(f, 2));
			for (String c : list(field(f, 4)))
				addModel(brand, field(f, 3), c);
		} else if (tag.equals("TOP")) {
			tops.add(new Top(type(field(f, 1)), field(f, 2), field(f, 3), field(f, 4), list(field(f, 5))));
		} else if (tag.equals("MAP")) {
			maps.add(new SetupMap(field(f, 1), field(f, 2), list(field(f, 3)), list(field(f, 4))));
		} else if (tag.equals("COUNTRY")) {
			countries.add(new Country(field(f, 1)));
		} else if (tag.equals("PROVINCE")) {
			country(field(f, 1)).provinces.add(new Province(field(f, 2)));
		} else if (tag.equals("CITY")) {
			province(field(f, 1)).cities.add(new City(field(f, 2)));
		} else if (tag.equals("PROVIDER")) {
			Province province = province(field(f, 1));
			Provider provider = new Provider(field(f, 3), list(field(f, 4)));
			if (field(f, 2).equals("*")) {
				province.providers.add(provider);
			} else {
				City city = null;
				for (City c : province.cities)
					if (c.name.equals(field(f, 2)))
						city = c;
				if (city == null)
					throw new IllegalArgumentException("unknown city " + field(f, 2));
				city.providers.add(provider);
			}
		} else if (tag.equals("NAME")) {
			for (Brand b : brands)
				if (b.name.equalsIgnoreCase(field(f, 1)))
					b.aliases.add(field(f, 3));
		} else {
			throw new IllegalArgumentException("unknown record " + tag);
		}
	}

	/** An IR codeset from a device field ("7" or "7.1") and a key list. */
	EngineCodeset makeCodeset(String id, IrProtocol protocol, String deviceText, String keysText) {
		String[] dev = deviceText.trim().split("\\.");
		int device = Integer.parseInt(dev[0].trim());
		int subdevice = dev.length > 1 ? Integer.parseInt(dev[1].trim()) : -1;
		EngineCodeset codeset = new EngineCodeset(id, protocol, device, subdevice);
		applyKeys(codeset.keys, keysText);
		return codeset;
	}

	private void applyKeys(Map<Integer, Integer> keys, String text) {
		for (String item : text.split(";")) {
			String it = item.trim();
			if (it.length() == 0)
				continue;
			if (it.startsWith("@")) {
				Map<Integer, Integer> set = keysets.get(it.substring(1));
				if (set == null)
					throw new IllegalArgumentException("unknown keyset " + it);
				keys.putAll(set);
			} else if (it.startsWith("-")) {
				keys.remove(functionId(it.substring(1)));
			} else {
				int colon = it.lastIndexOf(':');
				if (colon < 0)
					throw new IllegalArgumentException("key without command: " + it);
				keys.put(functionId(it.substring(0, colon)), Integer.parseInt(it.substring(colon + 1).trim()));
			}
		}
	}

	/** Function id of a key name (or of a number). */
	int functionId(String name) {
		String n = name.trim();
		Integer id = functionIds.get(n.toLowerCase(Locale.US));
		if (id != null)
			return id;
		try {
			return Integer.parseInt(n);
		} catch (NumberFormatException e) {
			throw new IllegalArgumentException("unknown key " + n);
		}
	}

	boolean hasFunction(String name) {
		return functionIds.containsKey(name.trim().toLowerCase(Locale.US));
	}

	String functionName(int id) {
		String name = functionNames.get(id);
		return name != null ? name : String.valueOf(id);
	}

	/** Device type name as the TYPE records spell it (case ignored on input). */
	String type(String name) {
		for (String t : types)
			if (t.equalsIgnoreCase(name))
				return t;
		throw new IllegalArgumentException("unknown device type " + name);
	}

	Brand brand(String type, String name) {
		for (Brand b : brands)
			if (b.type.equals(type) && b.name.equals(name))
				return b;
		Brand b = new Brand(type, name);
		brands.add(b);
		return b;
	}

	List<Brand> brandsOfType(String type) {
		List<Brand> list = new ArrayList<Brand>();
		for (Brand b : brands)
			if (b.type.equalsIgnoreCase(type))
				list.add(b);
		return list;
	}

	private static void addModel(Brand brand, String name, String codeset) {
		Model model = null;
		for (Model m : brand.models)
			if (m.name.equals(name))
				model = m;
		if (model == null) {
			model = new Model(name);
			brand.models.add(model);
		}
		if (!model.codesets.contains(codeset))
			model.codesets.add(codeset);
		if (!brand.codesets.contains(codeset))
			brand.codesets.add(codeset);
	}

	private Country country(String name) {
		for (Country c : countries)
			if (c.name.equals(name))
				return c;
		throw new IllegalArgumentException("unknown country " + name);
	}

	private Province province(String name) {
		for (Country c : countries)
			for (Province p : c.provinces)
				if (p.name.equals(name))
					return p;
		throw new IllegalArgumentException("unknown province " + name);
	}

	private static String field(String[] f, int i) {
		return i < f.length ? f[i].trim() : "";
	}

	static List<String> list(String text) {
		List<String> out = new ArrayList<String>();
		for (String s : text.split(","))
			if (s.trim().length() > 0)
				out.add(s.trim());
		return out;
	}
}
