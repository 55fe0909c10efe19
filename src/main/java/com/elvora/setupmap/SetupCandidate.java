/*
 * Keeps the candidates as parallel arrays in candidate order: codes, remaining, and one row of
 * groups per test key. Call load (optionally after setCandidates, setFunction, setKey or
 * setLabel), then prepare, then getTestResult and reportResult until the status leaves DISCOVER
 * and IN_PROGRESS. reportResult filters remaining, next() picks the following test and its status,
 * and describe() rebuilds the result after every change.
 */
package com.elvora.setupmap;

import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.Arrays;

/**
 * Setup-map engine: narrows the candidate codesets of a brand by asking, one key at a time,
 * whether the appliance reacted to a key sent with one candidate's codes.
 *
 * The setup-map data (what QSNativeLib.QSreadSetupMapDataDirect returns) is UTF-8 text:
 * <pre>
 * SETUPMAP 1
 * CODES&lt;TAB&gt;T0001&lt;TAB&gt;T0002&lt;TAB&gt;T0003
 * KEY&lt;TAB&gt;power&lt;TAB&gt;1&lt;TAB&gt;1&lt;TAB&gt;2
 * KEY&lt;TAB&gt;volume up&lt;TAB&gt;1&lt;TAB&gt;2&lt;TAB&gt;0
 * </pre>
 * CODES lists the candidate codesets, most likely first. Each KEY line names a test key and gives,
 * for every codeset in CODES order, the signal group of that key: codesets with the same number
 * send the same signal for it, 0 means the codeset lacks the key.
 *
 * A test sends one key of one candidate. When the appliance reacts, the candidates sending another
 * signal (or none) for that key drop out; when it does not, those sending that signal drop out.
 * Until a key has worked (DISCOVER) the test that covers the most candidates is chosen, keeping to
 * the first usable test key; afterwards (IN_PROGRESS) the test that splits the rest most evenly.
 * The search ends with Inserted when the candidates left cannot be told apart by any key (one
 * found), with NoDaysLeft when none is left, and with Error when the candidates left have no test
 * key.
 */
public class SetupCandidate {

	/**
	 * State of the setup map. Invalid: nothing loaded; Error: unreadable data or no test possible;
	 * READY: loaded, not prepared; DISCOVER: no key has worked yet; IN_PROGRESS: narrowing after a
	 * key worked; Inserted: the codeset is found; NoDaysLeft: no candidate is left.
	 */
	public enum Status {
		OK, Score, Trigger, NoDaysLeft, NoUsers, Error, Invalid, Inserted, READY, DISCOVER, IN_PROGRESS
	}

	private static final String HEADER = "SETUPMAP 1";
	private static final String CODES_TAG = "CODES";
	private static final String KEY_TAG = "KEY";

	private Status status = Status.Invalid;
	/**
	 * Order chosen by setCandidates; it takes effect only on the next load(byte[]).
	 */
	private String[] preset = null;
	/**
	 * codes[j], remaining[j] and groups[k][j] all describe the same candidate j, in the order load
	 * picked; groups has one row per test key.
	 */
	private String[] codes = new String[0];
	private String[] keyNames = new String[0];
	private int[][] groups = new int[0][];
	private boolean[] remaining = new boolean[0];
	/**
	 * Set once any test worked. It switches next() from the covering rule to the splitting rule
	 * and lets getPrimaryCodeset answer.
	 */
	private boolean confirmed = false;
	/**
	 * keyMask, firstKey and firstKeyName survive load and prepare and only shape keyOrder.
	 */
	private int keyMask = 0;
	private int firstKey = -1;
	private String firstKeyName = null;
	/**
	 * Row and candidate of the current test, -1 when there is none. next() always sets both or
	 * neither.
	 */
	private int testKey = -1;
	private int testCode = -1;
	/**
	 * Replaced rather than changed by describe, so a result returned earlier keeps describing its
	 * own step.
	 */
	private SetupMapTestResult result = new SetupMapTestResult();

	public SetupCandidate() {
	}

	public Status getStatus() {
		return status;
	}

	/**
	 * The current test: the codeset to load and the key to send, or empty names when the search
	 * has ended.
	 */
	public SetupMapTestResult getTestResult() {
		return result;
	}

	/**
	 * Reports whether the appliance reacted to the current test and moves to the next one. Outside
	 * DISCOVER and IN_PROGRESS nothing changes.
	 */
	public SetupMapTestResult reportResult(boolean worked) {
		if ((status == Status.DISCOVER || status == Status.IN_PROGRESS) && testKey >= 0 && testCode >= 0) {
			// Example with the class comment's map: testing power of T0001 (signal 1) that worked
			// keeps T0001 and T0002; had it failed, only T0003 would stay. Tests use only positive
			// groups, so a candidate lacking the key drops out when it worked and stays when it
			// did not.
			int signal = groups[testKey][testCode];
			for (int i = 0; i < codes.length; i++) {
				if (remaining[i]) {
					boolean same = groups[testKey][i] == signal;
					remaining[i] = worked ? same : !same;
				}
			}
			if (worked) {
				// Never cleared here; only load and prepare reset it.
				confirmed = true;
			}
			next();
		}
		return result;
	}

	/** Number of candidates left. */
	public int getCandidateCount() {
		int count = 0;
		for (boolean left : remaining) {
			if (left) {
				count++;
			}
		}
		return count;
	}

	/** Number of codesets the map started with. */
	public int getTotalCount() {
		return codes.length;
	}

	/** The most likely candidate left, "" when none is left. */
	public String getBestCandidate() {
		int best = firstRemaining();
		return best >= 0 ? codes[best] : "";
	}

	/** The candidates left, most likely first. */
	public String[] getCandidates() {
		ArrayList<String> list = new ArrayList<String>();
		for (int i = 0; i < codes.length; i++) {
			if (remaining[i]) {
				list.add(codes[i]);
			}
		}
		return list.toArray(new String[list.size()]);
	}

	/** All codesets of the map, in the order getTestResult().bestMatchIndex refers to. */
	public String[] getKeys() {
		return codes.clone();
	}

	/**
	 * The codeset the setup found: the most likely candidate left once a key has worked; null
	 * before that.
	 */
	public String getPrimaryCodeset() {
		int best = firstRemaining();
		// Even a single candidate left is not returned before a test has worked.
		return (confirmed && best >= 0) ? codes[best] : null;
	}

	/** Names of the map's test keys, in the order getTestKeyIndex() refers to. */
	public String[] getKeyNames() {
		return keyNames.clone();
	}

	/** Position of the current test key among the map's keys, -1 when there is no test. */
	public int getTestKeyIndex() {
		return testKey;
	}

	/**
	 * Reads setup-map data (format in the class comment). Candidates set before with setCandidates
	 * or load(String[]) keep their order and only those the map holds stay. Returns false, with
	 * status Error, when the data cannot be read.
	 */
	public boolean load(byte[] setupMapData) {
		// Everything is reset first and the status set to Error, so every early return leaves an
		// empty map in state Error with a matching result.
		status = Status.Error;
		testKey = -1;
		testCode = -1;
		codes = new String[0];
		keyNames = new String[0];
		groups = new int[0][];
		remaining = new boolean[0];
		confirmed = false;
		result = new SetupMapTestResult();
		result.status = status;
		if (setupMapData == null) {
			return false;
		}
		String text;
		try {
			text = new String(setupMapData, "UTF-8");
		} catch (UnsupportedEncodingException e) {
			return false;
		}
		String[] lines = text.split("\n");
		// The header must be the first line; surrounding spaces are ignored.
		if (lines.length == 0 || !lines[0].trim().equals(HEADER)) {
			return false;
		}
		String[] mapCodes = null;
		ArrayList<String> names = new ArrayList<String>();
		ArrayList<int[]> rows = new ArrayList<int[]>();
		for (int i = 1; i < lines.length; i++) {
			// Handles CRLF line ends.
			String line = lines[i].endsWith("\r") ? lines[i].substring(0, lines[i].length() - 1) : lines[i];
			if (line.length() == 0) {
				continue;
			}
			// The -1 keeps trailing empty fields, so a missing last group fails the field count or
			// the number parse instead of being dropped silently.
			String[] fields = line.split("\t", -1);
			// Only the first CODES line is taken. A second CODES line, a KEY line before CODES, a
			// KEY line with the wrong field count, or any other line rejects the whole data.
			if (fields[0].equals(CODES_TAG) && mapCodes == null) {
				mapCodes = new String[fields.length - 1];
				System.arraycopy(fields, 1, mapCodes, 0, mapCodes.length);
			} else if (fields[0].equals(KEY_TAG) && mapCodes != null && fields.length == mapCodes.length + 2) {
				int[] row = new int[mapCodes.length];
				try {
					for (int j = 0; j < row.length; j++) {
						// Group numbers may carry spaces; a non-number rejects the data.
						row[j] = Integer.parseInt(fields[j + 2].trim());
					}
				} catch (NumberFormatException e) {
					return false;
				}
				names.add(fields[1]);
				rows.add(row);
			} else {
				return false;
			}
		}
		if (mapCodes == null) {
			return false;
		}

		ArrayList<Integer> picked = new ArrayList<Integer>();
		// Example: preset {T0003, T0001, T9999, T0003} over the class comment's map gives codes
		// [T0003, T0001], because unknown codesets and repeats are dropped; the power row becomes
		// [2, 1].
		if (preset != null) {
			for (String code : preset) {
				for (int j = 0; j < mapCodes.length; j++) {
					if (mapCodes[j].equals(code) && !picked.contains(j)) {
						picked.add(j);
						break;
					}
				}
			}
		} else {
			for (int j = 0; j < mapCodes.length; j++) {
				picked.add(j);
			}
		}

		codes = new String[picked.size()];
		for (int j = 0; j < codes.length; j++) {
			codes[j] = mapCodes[picked.get(j)];
		}
		keyNames = names.toArray(new String[names.size()]);
		groups = new int[keyNames.length][codes.length];
		for (int k = 0; k < keyNames.length; k++) {
			for (int j = 0; j < codes.length; j++) {
				// Columns are reordered to match the picked candidates.
				groups[k][j] = rows.get(k)[picked.get(j)];
			}
		}
		remaining = new boolean[codes.length];
		Arrays.fill(remaining, true);
		// A preset with no codeset in the map still loads, but with NoDaysLeft.
		status = codes.length > 0 ? Status.READY : Status.NoDaysLeft;
		// With nothing chosen yet, the description reads, for example, "READY: 3 of 3 candidates
		// left".
		describe();
		return true;
	}

	/** Same as setCandidates: the codesets the next load(byte[]) keeps, in this order. */
	public void load(String[] codesets) {
		setCandidates(codesets);
	}

	/** Number of codesets loaded. */
	public int size() {
		return codes.length;
	}

	/**
	 * Starts the search over all loaded codesets and chooses the first test. Does nothing before a
	 * successful load.
	 */
	public void prepare() {
		if (status == Status.Invalid || status == Status.Error) {
			return;
		}
		// Any state after a successful load, including a finished search, restarts with every
		// loaded candidate.
		Arrays.fill(remaining, true);
		confirmed = false;
		next();
	}

	/** Codesets a following load(byte[]) keeps (in this order); null keeps all of the map. */
	public void setCandidates(String[] codesets) {
		preset = (codesets == null) ? null : codesets.clone();
	}

	/**
	 * Test keys the map may use: bit i allows the map's key i; 0 (or a negative value) allows all.
	 */
	public void setFunction(int keyMask) {
		this.keyMask = keyMask;
	}

	/** Position among the map's keys of the key tested first; out of range keeps the map's order. */
	public void setKey(int keyIndex) {
		this.firstKey = keyIndex;
	}

	/** Name of the key tested first (e.g. "power"); it takes precedence over setKey. */
	public void setLabel(String keyName) {
		this.firstKeyName = keyName;
	}

	private int firstRemaining() {
		for (int i = 0; i < codes.length; i++) {
			if (remaining[i]) {
				return i;
			}
		}
		return -1;
	}

	private boolean isAllowed(int key) {
		// Bit shifts stop at 30, so with a positive mask only keys 0 to 30 can be chosen. Mask 5
		// (binary 101) allows keys 0 and 2.
		return keyMask <= 0 || (key < 31 && (keyMask & (1 << key)) != 0);
	}

	private int[] keyOrder() {
		int first = -1;
		// The name match ignores case. firstKey is used only when no key has that name and it is
		// in range.
		if (firstKeyName != null) {
			for (int k = 0; k < keyNames.length; k++) {
				if (keyNames[k].equalsIgnoreCase(firstKeyName)) {
					first = k;
					break;
				}
			}
		}
		if (first < 0 && firstKey >= 0 && firstKey < keyNames.length) {
			first = firstKey;
		}
		ArrayList<Integer> order = new ArrayList<Integer>();
		// A chosen first key outside the mask is left out entirely rather than moved to the front.
		if (first >= 0 && isAllowed(first)) {
			order.add(first);
		}
		for (int k = 0; k < keyNames.length; k++) {
			if (k != first && isAllowed(k)) {
				order.add(k);
			}
		}
		int[] result = new int[order.size()];
		for (int i = 0; i < result.length; i++) {
			result[i] = order.get(i);
		}
		return result;
	}

	/** Candidates left that send the same signal as code for key. */
	private int groupSize(int key, int code) {
		int size = 0;
		for (int i = 0; i < codes.length; i++) {
			// Counts code itself, so the result is at least 1 while code is left. With all three
			// left, groupSize for power and T0001 is 2.
			if (remaining[i] && groups[key][i] == groups[key][code]) {
				size++;
			}
		}
		return size;
	}

	private void next() {
		testKey = -1;
		testCode = -1;
		int left = getCandidateCount();
		if (left == 0) {
			status = Status.NoDaysLeft;
		} else if (!confirmed) {
			// For each key, the candidate whose group covers the most remaining candidates is
			// chosen, earlier candidates winning ties; group 0 is skipped. Example: with all three
			// left, power of T0001 covers 2 of 3, so volume up is never examined.
			for (int key : keyOrder()) {
				int bestSize = 0;
				for (int i = 0; i < codes.length; i++) {
					if (remaining[i] && groups[key][i] > 0) {
						int size = groupSize(key, i);
						if (size > bestSize) {
							bestSize = size;
							testKey = key;
							testCode = i;
						}
					}
				}
				// The first key with any usable candidate ends the search, even if a later key
				// covers more.
				if (testKey >= 0) {
					break;
				}
			}
			// Error when no remaining candidate has a positive group for any allowed key.
			status = testKey >= 0 ? Status.DISCOVER : Status.Error;
		} else {
			// Scans every allowed key for the test whose larger outcome is smallest. A test that
			// all candidates share (size == left) tells nothing and is skipped. Example: after
			// power worked, T0001 and T0002 are left; power splits 2/0 and is skipped, while
			// volume up of T0001 splits 1/1 and is chosen.
			int bestSplit = left;
			for (int key : keyOrder()) {
				for (int i = 0; i < codes.length; i++) {
					if (remaining[i] && groups[key][i] > 0) {
						int size = groupSize(key, i);
						int split = Math.max(size, left - size);
						// The strict comparison keeps the earliest key in keyOrder and the
						// earliest candidate on ties.
						if (size < left && split < bestSplit) {
							bestSplit = split;
							testKey = key;
							testCode = i;
						}
					}
				}
			}
			// With one candidate left, no test passes size < left, so the search ends with
			// Inserted. The same happens when several candidates remain that no allowed key tells
			// apart.
			status = testKey >= 0 ? Status.IN_PROGRESS : Status.Inserted;
		}
		describe();
	}

	private void describe() {
		SetupMapTestResult step = new SetupMapTestResult();
		step.status = status;
		int best = firstRemaining();
		if (best >= 0) {
			step.bestCode = codes[best];
			step.bestMatchIndex = best;
			// the best candidate is the first one left
			step.index = 0;
		}
		int left = getCandidateCount();
		if (testKey >= 0 && testCode >= 0) {
			step.keyCode = codes[testCode];
			step.functionName = keyNames[testKey];
			// For example: "send power of T0001, 2 of 3 candidates send it".
			step.description = "send " + step.functionName + " of " + step.keyCode + ", "
					+ groupSize(testKey, testCode) + " of " + left + " candidates send it";
		} else if (status == Status.Inserted) {
			// For example: "found T0002 (1 of 3 candidates left)".
			step.description = "found " + step.bestCode + " (" + left + " of " + codes.length + " candidates left)";
		} else {
			step.description = status + ": " + left + " of " + codes.length + " candidates left";
		}
		result = step;
	}
}
