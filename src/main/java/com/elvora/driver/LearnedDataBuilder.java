/*
 * Rebuilds a raw timing pattern as a minimal decoded protocol. WaveformBuilder quantises the
 * durations, and each quantised time becomes a Segment of a single Burst. A PulseFilter and a
 * single PressSequence then describe one frame that plays that burst, and LearnerBufferBuilder
 * turns this into the byte buffer.
 */
package com.elvora.driver;

import com.elvora.model.Burst;
import com.elvora.model.KeyEntry;
import com.elvora.model.PressSequence;
import com.elvora.model.PulseFilter;
import com.elvora.model.Segment;
import com.elvora.model.SignalType;
import com.elvora.model.TimedCode;
import com.elvora.quickset.ZipIRWaveforms;

import java.util.ArrayList;
import java.util.List;

/**
 * Turns a raw IR pattern into the learner buffer a Maxq blaster plays back (IControl
 * sendIRPattern, Maxq path). The pattern holds alternating mark and space durations in uSecs,
 * starting with a mark. The carrier is taken in the unit WaveformBuilder.convertPatterns stores
 * in ZipIRWaveforms.carrierFrequency (tens of Hz, 3800 for 38 kHz), so both blaster paths read
 * the same arguments.
 */
public class LearnedDataBuilder
{
	/**
	 * The durations are first snapped to the unique times of WaveformBuilder.convertPatterns
	 * (6 percent tolerance, 2 second limit), then packed by LearnerBufferBuilder as one burst sent
	 * once, with no lead-in, gap or lead-out. Returns null when the carrier is not positive or
	 * the pattern is empty.
	 */
	public byte[] buildLearnedData(int carrier, int[] pattern)
	{
		ZipIRWaveforms waves = new WaveformBuilder().convertPatterns(carrier, pattern);
		if (waves == null)
			return null;

		Burst burst = new Burst();
		// makeTimes holds one index into the unique times charTimes for each pattern duration.
		// Even positions are marks because the pattern starts with one.
		for (int i = 0; i < waves.numMakeTimes; i++)
			burst.segments.add(new Segment((i % 2 == 0) ? SignalType.Mark : SignalType.Space, waves.charTimes[waves.makeTimes[i]]));

		PulseFilter filter = new PulseFilter();
		// tens of Hz to kHz: 3800 gives 38.0
		filter.carrierFrequency = waves.carrierFrequency / 100.0;
		// LearnerBufferBuilder encodes the first two bursts as the symbols 0 and 1
		filter.bursts = new Burst[] { burst, new Burst() };
		// Key entry 0 points at lead-in pair 0 and lead-out 0. The lead-out added next is 0/0
		// without span adjustment.
		filter.keys.add(new KeyEntry(false, 0, 0));
		filter.timedCodes.add(new TimedCode(0, 0, false));

		// One frame, framed by key entry 0, whose single symbol 0 plays bursts[0] (the learned
		// burst) once.
		PressSequence press = new PressSequence(0);
		press.symbols.add((byte)0);
		List<PressSequence> presses = new ArrayList<PressSequence>();
		presses.add(press);

		return new LearnerBufferBuilder().buildBuffer(presses, filter);
	}
}
