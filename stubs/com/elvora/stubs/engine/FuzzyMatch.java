package com.elvora.stubs.engine;

import java.util.Locale;

/**
 * Part of the stand-in for the native codeset engine (see ShadowQSNativeLib): the fuzzy score
 * (0..100) of a searched text against a brand or model name. Both are compared in lower case with
 * everything but letters and digits removed. Equal texts score 100. Otherwise the best of: the
 * whole-name similarity 100 * (1 - edit distance / longer length), and the part-of-name score
 * (1 - d / query length) * (80 + 20 * query length / name length), d being the fewest edits that
 * turn the query into some part of the name. So "un55f6300" scores 96 against "UN55F6300AF",
 * "samsng" 86 against "Samsung". The online codes stand-in scores its models with normalize and
 * distance too.
 */
public final class FuzzyMatch {

	private FuzzyMatch() {
	}

	static int score(String query, String name) {
		String q = normalize(query);
		String n = normalize(name);
		if (q.length() == 0 || n.length() == 0)
			return 0;
		if (q.equals(n))
			return 100;
		double whole = 100.0 * (1.0 - (double) distance(q, n, false) / Math.max(q.length(), n.length()));
		double cover = Math.min(1.0, (double) q.length() / n.length());
		double part = (1.0 - (double) distance(q, n, true) / q.length()) * (80.0 + 20.0 * cover);
		int s = (int) Math.round(Math.max(whole, part));
		return Math.max(0, Math.min(99, s));
	}

	public static String normalize(String text) {
		if (text == null)
			return "";
		StringBuilder sb = new StringBuilder();
		String lower = text.toLowerCase(Locale.US);
		for (int i = 0; i < lower.length(); i++) {
			char c = lower.charAt(i);
			if (Character.isLetterOrDigit(c))
				sb.append(c);
		}
		return sb.toString();
	}

	/**
	 * Fewest edits turning query into text (Levenshtein distance), or with part into some
	 * substring of text (the part may start and end anywhere).
	 */
	public static int distance(String query, String text, boolean part) {
		int[] prev = new int[text.length() + 1];
		int[] cur = new int[text.length() + 1];
		for (int j = 0; j <= text.length(); j++)
			prev[j] = part ? 0 : j;
		for (int i = 1; i <= query.length(); i++) {
			cur[0] = i;
			for (int j = 1; j <= text.length(); j++) {
				int cost = query.charAt(i - 1) == text.charAt(j - 1) ? 0 : 1;
				cur[j] = Math.min(Math.min(cur[j - 1] + 1, prev[j] + 1), prev[j - 1] + cost);
			}
			int[] t = prev;
			prev = cur;
			cur = t;
		}
		if (!part)
			return prev[text.length()];
		int best = Integer.MAX_VALUE;
		for (int j = 0; j <= text.length(); j++)
			best = Math.min(best, prev[j]);
		return best;
	}
}
