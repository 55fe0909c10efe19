package com.elvora.stubs.engine;

import com.elvora.quickset.ZipIRWaveforms;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Part of the stand-in for the native codeset engine (see ShadowQSNativeLib): the IR signal of
 * one key, one entry per toggle variant, each with the frame sent once (make) and the frame sent
 * while the key is held (repeat, may be null). Fills the engine's ZipIRWaveforms the way
 * WaveformBuilder.convertToZipIr reads them: charTimes is the table of distinct durations (us),
 * makeTimes/repeatTimes are indexes into it, alternating mark and space starting with a mark.
 */
final class Signal {

	final int carrier;
	final int duty;
	final List<int[]> makes = new ArrayList<int[]>();
	final List<int[]> repeats = new ArrayList<int[]>();

	Signal(int carrier, int duty) {
		this.carrier = carrier;
		this.duty = duty;
	}

	void addToggle(int[] make, int[] repeat) {
		makes.add(make);
		repeats.add(repeat);
	}

	int toggleCount() {
		return makes.size();
	}

	/** Fills wf with toggle variant toggle; false when there is no such variant. */
	boolean fill(ZipIRWaveforms wf, int toggle) {
		if (toggle < 0 || toggle >= makes.size())
			return false;
		int[] make = makes.get(toggle);
		int[] repeat = repeats.get(toggle);
		Map<Integer, Integer> table = new LinkedHashMap<Integer, Integer>();
		int[] makeIndexes = indexes(make, table);
		int[] repeatIndexes = repeat == null ? null : indexes(repeat, table);
		int[] times = new int[table.size()];
		for (Map.Entry<Integer, Integer> e : table.entrySet())
			times[e.getValue()] = e.getKey();

		wf.numToggleIndex = makes.size();
		wf.carrierFrequency = carrier / 10;
		wf.dutyCycle = duty;
		wf.numCharTimes = times.length;
		wf.charTimes = times;
		wf.numMakeTimes = makeIndexes.length;
		wf.makeTimes = makeIndexes;
		wf.numRepeatTimes = repeatIndexes == null ? 0 : repeatIndexes.length;
		wf.repeatTimes = repeatIndexes;
		wf.numBreakTimes = 0;
		wf.breakTimes = null;
		int length = 0;
		for (int d : make)
			length += d;
		wf.WholeFrameLength = length;
		return true;
	}

	/** Text that is equal for two signals exactly when they send the same thing. */
	String signature() {
		StringBuilder sb = new StringBuilder();
		sb.append(carrier).append('/').append(duty);
		for (int i = 0; i < makes.size(); i++) {
			sb.append('|').append(Arrays.toString(makes.get(i)));
			sb.append('+').append(repeats.get(i) == null ? "-" : Arrays.toString(repeats.get(i)));
		}
		return sb.toString();
	}

	private static int[] indexes(int[] durations, Map<Integer, Integer> table) {
		int[] out = new int[durations.length];
		for (int i = 0; i < durations.length; i++) {
			Integer index = table.get(durations[i]);
			if (index == null) {
				index = table.size();
				table.put(durations[i], index);
			}
			out[i] = index;
		}
		return out;
	}
}
