package com.elvora.stubs.online;

import com.elvora.stubs.engine.FuzzyMatch;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;

/**
 * Data of the online codes service stand-in (see OnlineCodesServer), read from a small text file
 * (codes.txt beside this class). Lines, fields split by '|', '#' starts a comment:
 * <pre>
 * codeset|&lt;code&gt;|&lt;region groups, comma-separated&gt;|&lt;brand&gt;
 * model|&lt;code&gt;|&lt;model name&gt;
 * picks|&lt;code&gt;|&lt;codeset binary, Base64&gt;
 * expired|&lt;auth code (ueiRc) the service no longer accepts&gt;
 * </pre>
 * The first letter of a code is its device type (T TV, C/N/S set-top box, A/D/M/R audio, Y DVD,
 * Z air conditioner). Brands per type and region are the brands of the codesets of that type
 * served in that region.
 */
class OnlineCodesData {

	/** One codeset the service offers. */
	static class Codeset {
		final String code;
		final Set<Integer> regions = new TreeSet<Integer>();
		final String brand;
		final List<String> models = new ArrayList<String>();
		String picks;

		Codeset(String code, String brand) {
			this.code = code;
			this.brand = brand;
		}

		char type() {
			return Character.toUpperCase(code.charAt(0));
		}
	}

	/** One model found by a model search, with its match score (0-100). */
	static class ModelMatch {
		final String model;
		final String code;
		final int score;

		ModelMatch(String model, String code, int score) {
			this.model = model;
			this.code = code;
			this.score = score;
		}
	}

	private final Map<String, Codeset> codesets = new LinkedHashMap<String, Codeset>();
	private final Set<String> expired = new TreeSet<String>();

	static OnlineCodesData load(File file) throws IOException {
		OnlineCodesData data = new OnlineCodesData();
		BufferedReader reader = new BufferedReader(new InputStreamReader(new FileInputStream(file), StandardCharsets.UTF_8));
		try {
			String line;
			int number = 0;
			while ((line = reader.readLine()) != null) {
				number++;
				line = line.trim();
				if (line.length() == 0 || line.startsWith("#"))
					continue;
				String[] fields = line.split("\\|", -1);
				for (int i = 0; i < fields.length; i++)
					fields[i] = fields[i].trim();
				if (fields[0].equals("codeset") && fields.length == 4 && fields[1].length() > 0) {
					Codeset codeset = new Codeset(fields[1], fields[3]);
					for (String region : fields[2].split(","))
						codeset.regions.add(Integer.valueOf(region.trim()));
					data.codesets.put(codeset.code, codeset);
				} else if (fields[0].equals("model") && fields.length == 3 && data.codesets.containsKey(fields[1])) {
					data.codesets.get(fields[1]).models.add(fields[2]);
				} else if (fields[0].equals("picks") && fields.length == 3 && data.codesets.containsKey(fields[1])) {
					data.codesets.get(fields[1]).picks = fields[2];
				} else if (fields[0].equals("expired") && fields.length == 2 && fields[1].length() > 0) {
					data.expired.add(fields[1]);
				} else {
					throw new IOException(file + ":" + number + ": bad line: " + line);
				}
			}
		} finally {
			reader.close();
		}
		return data;
	}

	/** Whether an auth code is one the service no longer accepts. */
	boolean isExpired(String ueiRc) {
		return expired.contains(ueiRc);
	}

	boolean servesRegion(int region) {
		for (Codeset codeset : codesets.values())
			if (codeset.regions.contains(region))
				return true;
		return false;
	}

	private boolean offered(Codeset codeset, int region, Collection<Character> types) {
		return codeset.regions.contains(region) && types.contains(codeset.type());
	}

	/** Brands with codesets of the types in the region, starting with prefix (any case) when given; sorted. */
	List<String> brands(int region, Collection<Character> types, String prefix) {
		TreeSet<String> brands = new TreeSet<String>(String.CASE_INSENSITIVE_ORDER);
		String start = prefix == null ? null : prefix.toLowerCase(Locale.ROOT);
		for (Codeset codeset : codesets.values()) {
			if (!offered(codeset, region, types))
				continue;
			if (start != null && !codeset.brand.toLowerCase(Locale.ROOT).startsWith(start))
				continue;
			brands.add(codeset.brand);
		}
		return new ArrayList<String>(brands);
	}

	/** Codesets of a brand (any case) of the types in the region, less the excluded ones; in file order. */
	List<String> codes(int region, Collection<Character> types, String brand, Collection<String> exclude) {
		List<String> codes = new ArrayList<String>();
		for (Codeset codeset : codesets.values())
			if (offered(codeset, region, types) && codeset.brand.equalsIgnoreCase(brand) && !exclude.contains(codeset.code))
				codes.add(codeset.code);
		return codes;
	}

	/**
	 * Models of the types in the region (of the brand, any case, when one is given) whose name
	 * matches model with a score of at least threshold; best match first.
	 */
	List<ModelMatch> models(int region, Collection<Character> types, String brand, String model, int threshold) {
		List<ModelMatch> matches = new ArrayList<ModelMatch>();
		for (Codeset codeset : codesets.values()) {
			if (!offered(codeset, region, types))
				continue;
			if (brand != null && brand.length() > 0 && !codeset.brand.equalsIgnoreCase(brand))
				continue;
			for (String name : codeset.models) {
				int score = fuzzyScore(model, name);
				if (score >= threshold)
					matches.add(new ModelMatch(name, codeset.code, score));
			}
		}
		matches.sort(new Comparator<ModelMatch>() {
			@Override
			public int compare(ModelMatch a, ModelMatch b) {
				if (a.score != b.score)
					return b.score - a.score;
				return a.model.compareToIgnoreCase(b.model);
			}
		});
		return matches;
	}

	/** The codeset binary (Base64) of a code, or null when the service has none. */
	String picks(String code) {
		Codeset codeset = codesets.get(code);
		return codeset == null ? null : codeset.picks;
	}

	/**
	 * Match score 0-100 of two model names: 100 minus the edit distance of the names (letters and
	 * digits only, any case) in percent of the longer one.
	 */
	static int fuzzyScore(String query, String name) {
		String a = FuzzyMatch.normalize(query);
		String b = FuzzyMatch.normalize(name);
		int longer = Math.max(a.length(), b.length());
		if (longer == 0)
			return 0;
		return 100 - (FuzzyMatch.distance(a, b, false) * 100 + longer - 1) / longer;
	}
}
