/*
 * Turns infrared pulse timings into ZipIR waveform containers and then into ZipIR bytes.
 * convertPatterns takes a raw timing array and snaps each value to a table of unique times within
 * 6 percent, producing one make-times sequence. buildLearnerWaveforms instead walks press
 * sequences against a PulseFilter and fills separate make, repeat and break index arrays over a
 * shared table of distinct times. convertToZipIr reads either container back out into a DataTable.
 * carrierFrequency, status and the time tables are instance fields, so calls on one builder share
 * them; uniqueTimes in particular is never cleared.
 */
package com.elvora.driver;

import com.elvora.fileformat.CellValue;
import com.elvora.fileformat.DataTable;
import com.elvora.fileformat.WaveformData;
import com.elvora.logging.LogLevel;
import com.elvora.logging.Logger;
import com.elvora.model.PressSequence;
import com.elvora.model.PulseFilter;
import com.elvora.model.Segment;
import com.elvora.model.TimedCode;
import com.elvora.model.SignalType;
import com.elvora.quickset.ZipIRWaveforms;
import com.elvora.util.IntArrayCodec;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

public class WaveformBuilder
{
    private static final int MS_PER_SECOND = 1000;
	private static final int DUTY_CYCLE_PERCENT = 30;
    /**
     * Two million microseconds; buildWaveforms stops once the summed timings exceed it.
     */
    private static final int MAX_DURATION_US = (MS_PER_SECOND * MS_PER_SECOND * 2);

	private static final int TOLERANCE_PERCENT = 6;
	private static final int TIMING_SCALE = 1330;
	
	/**
	 * Set for each press sequence in fillWaveformArrays from whether that sequence's key repeats.
	 */
	public boolean inRepeat = false;
	private PulseFilter pattern;
    private int nibbleIndex = 0;
    private ConversionResult status;
    private int carrierFrequency = 0;
    private int dutyCycle = 0;
    private List timingKeys = new ArrayList();
    private List uniqueTimes = new ArrayList();				// timing value
    private List zipBytes = new ArrayList();
    private List frames = null;
	private Logger log = null;

	public WaveformBuilder() {
		log = Logger.getInstance();
	}
	
	/**
	 * Packs the mark, scaled by carrierFrequency and rounded, into the top 12 bits, and the space,
	 * scaled by TIMING_SCALE and rounded, into the low 20 bits. Example with carrierFrequency
	 * 38000: mark 500 gives 519000/38000 = 13, and space 1000 gives 1000665/1330 = 752. The packed
	 * value is added to timingKeys once, and its position there is returned as a byte.
	 * carrierFrequency must be nonzero.
	 */
	private byte addTimingPair(int mark, int space, boolean isRepeat)
	{
		// 12 bits for the mark, 20 bits for the space
		int timings = (((mark * 1000 + (carrierFrequency / 2)) / (carrierFrequency)) & 0xFFF) << 20;
		timings |=  ((space * 1000 + (TIMING_SCALE / 2)) / TIMING_SCALE) & 0xFFFFF;
		
		if (!timingKeys.contains(timings))
			timingKeys.add(timings);
		
		if (isRepeat)
		{
			byte b = (byte)timingKeys.indexOf(timings);
			writeNibble(b);
		}
		
		return (byte)timingKeys.indexOf(timings);
	}
	
	private int getSegmentDuration(byte key)
	{
		int duration = 0;
		for (Iterator it = pattern.bursts[key].segments.iterator();it.hasNext();)
		{
			Segment segment = (Segment)it.next();
			duration += segment.duration;
		}
		
		return duration;
	}

	/**
	 * Masks off the sign bit, then returns the first stored time within 6 percent of the stored
	 * value. With 560 stored, 590 gives 30*100/560 = 5 and matches, while 600 gives 7 and does
	 * not. A stored zero matches only zero.
	 */
	private int findTimeIndex(int val) {
		val &= 0x7FFFFFFF;
		int timeVal = 0;
        for (int i = 0; i < uniqueTimes.size(); ++i) {
            timeVal = (Integer) uniqueTimes.get(i);
            if (timeVal == 0 && val == 0)
                return i;

            // check within tolerance
            if (timeVal != 0 && (Math.abs(timeVal - val) * 100 / timeVal) <= TOLERANCE_PERCENT)
                return i;
        }

        // not found
        return -1;
	}
	
	/**
	 * Exact match on the boxed value; a new value is appended and gets the last index.
	 */
	private int indexOrAdd(int value,ArrayList list)
	{
		int index = list.indexOf(value);
		if (index < 0)
		{
			list.add(value);
			index = list.size() - 1;
		}
		
		return index;
	}
	
	/**
	 * Even nibble positions start a new byte with the value in its high half; odd positions OR the
	 * value into the low half of the last byte. Writing 3 then 5 yields 0x35. fillWaveformArrays
	 * resets nibbleIndex for each press sequence.
	 */
	private void writeNibble(byte val) {
        if ((nibbleIndex % 2) == 0)
        {
            zipBytes.add((byte)((val << 4) & 0xF0));
        }
        else
        {
        	int lastByte = (Byte)zipBytes.get((zipBytes.size() - 1));
        	lastByte |= val & 0xF;
            byte finalByte = (byte)(lastByte&0xff);
            
            zipBytes.set(zipBytes.size() - 1,finalByte);
        }

        ++nibbleIndex;
    }

    private void addTimingPairIndices(int mark,int space,ArrayList timings,ArrayList list)
    {
    	list.add(indexOrAdd(mark,timings));
    	list.add(indexOrAdd(space,timings));
    }

    /**
     * Each entry of timings selects a position in charTimings, and the value found there becomes
     * the cell's index. The first out-of-range entry is logged and ends the node early, keeping
     * the cells already added.
     */
    private void fillSegments(WaveformData waveformData, int[] timings, int[] charTimings) {
		int cellIndex = 1;

		for (int i = 0; i < timings.length; i++) 
		{
			int currentIndex = timings[i];

			if (currentIndex < 0 || currentIndex >= charTimings.length) {
				log.error(" ----- Invalid timing index: " + i + " -> " + currentIndex);
				break;
			}

			int keyIndex = charTimings[currentIndex];

			CellValue cellValue = new CellValue();
			// every other cell carries the carrier settings
			if (cellIndex == 1) {
				// With carrierFrequency 3800 the weight is 38.0. Cells at even positions get the
				// carrier settings, because cellIndex starts at 1 and flips after each cell.
				cellValue.weight = (float)(carrierFrequency / 100.0);
				cellValue.percent = dutyCycle;
			}

			cellValue.index = keyIndex;

			cellIndex = 1 - cellIndex;
			waveformData.addPulse(cellValue);
		}
	}
    
    private void fillWaveformArrays(ZipIRWaveforms waveformContainer) {
        // registers the mark/space pairs of the first two codes
        byte[][] codeBytes = {encodeSegmentBytes(0), encodeSegmentBytes(1)};

        ArrayList charTimes = new ArrayList();
        ArrayList makeTimes = new ArrayList();
        ArrayList repeatTimes = new ArrayList();
        ArrayList breakTimes = new ArrayList();

        try
        {
            // Each sequence's indices go to makeTimes until a repeating key switches the target to
            // repeatTimes. The first non-repeating key after that switches it to breakTimes. Keys
            // non-repeat, repeat, non-repeat therefore fill make, then repeat, then break.
            ArrayList currentTimings = makeTimes;

	        for (Iterator it = frames.iterator();it.hasNext();)
	        {
	        	PressSequence seq = (PressSequence)it.next();

			    nibbleIndex = 0;
			    int keyIndex = seq.keyIndex;

	            inRepeat = (pattern.keys.get(keyIndex).repeat);
                // A gap is inserted only when the filter defines a gap position or a nonzero gap
                // mark or space.
                boolean haveData = (pattern.gapIndex > 0 || pattern.gap.mark > 0 || pattern.gap.space > 0);

	            if (inRepeat)
	            {
	                currentTimings = repeatTimes;
	            }
	            else if (currentTimings == repeatTimes)
	            {
	                currentTimings = breakTimes;
	            }

	            ArrayList currentList = new ArrayList();
	            int encDuration = 0;

	            if (pattern != null && pattern.offsets != null && pattern.offsets.size() > 0)
	            {
	                IndexPair offset = pattern.offsets.get(
	                                pattern.keys.get(keyIndex).keyCodeIndex);

	                // capture the prefix timings here
	                if (offset.first > 0 && offset.second > 0) {
	                    currentList.add(offset.first);
	                    currentList.add(offset.second);
	                    encDuration += offset.first;
	                    encDuration += offset.second;				// total duration of the prefix
	                }
	            }

	            for (int i = 0; i < seq.symbols.size(); ++i) {

                    // encode the gap before the symbol at the gap index
                    if (haveData &&  i == pattern.gapIndex )
                    {
                        // An even list size means the next entry is a mark. An odd size means the
                        // list ends in a mark, so the gap mark is merged into it rather than
                        // breaking the mark/space alternation.
                        if ((currentList.size() % 2) != 0)
                        {
                            int mark = ((Integer) currentList.get((currentList.size() - 1)));
                            mark += pattern.gap.mark;
                            currentList.set((currentList.size() - 1), mark);
                        }
                        else
                            currentList.add(pattern.gap.mark);

                        currentList.add(pattern.gap.space);
                        encDuration += pattern.gap.mark;
                        encDuration += pattern.gap.space;
                    }

	                byte symbol = seq.symbols.get(i);
	                for (Iterator cit = pattern.bursts[symbol].segments.iterator();cit.hasNext();)
	                {
	                	Segment segment = (Segment)cit.next();
	                	
	                    // A segment whose type matches the last entry is merged into it. For
	                    // example, a list [500] followed by a 200 mark becomes [700]. This keeps
	                    // the list alternating mark, space, mark, and so on.
	                    if ((segment.type == SignalType.Mark && (currentList.size() % 2) != 0)
	                            || (segment.type == SignalType.Space && (currentList.size() % 2) == 0))
	                    {
	                        int previousValue = (Integer)currentList.get((currentList.size() - 1));
	                        previousValue += segment.duration;
	                        currentList.set((currentList.size() - 1), previousValue);
	                    }
	                    else
	                        currentList.add(segment.duration);

	                    encDuration += segment.duration;
	                }

	                // After the last symbol, a timed code with no mark adds a trailing gap. With
	                // adjustForSpan the gap fills the frame to timedCode.space: a space of 100000
	                // after 60000 already encoded gives 40000. The gap extends a trailing space,
	                // or is appended only if positive.
	                if (i == seq.symbols.size() - 1) 
	                {
	                    int timingIndex = pattern.keys.get(keyIndex).timedCodeIndex;
	                    TimedCode timedCode = pattern.timedCodes.get(timingIndex);
	                    if (timedCode.mark == 0)
	                    {
	                        int gapVal;
	                        if (!timedCode.adjustForSpan)
	                            gapVal = timedCode.space;
	                        else
	                            gapVal = timedCode.space - encDuration;

	                        if ((currentList.size() % 2) == 0) {
	                            int prevVal = (Integer)currentList.get((currentList.size() - 1));
	                            prevVal += gapVal;
	                            currentList.set((currentList.size() - 1), prevVal);
	                        } else {
	                            if (gapVal > 0) {
	                                // append timings here
	                                currentList.add(gapVal);
	                            }
	                        }
	                    }
	                }
	            }

                for(Iterator lit = currentList.iterator();lit.hasNext();)
                {
                	Integer value = (Integer)lit.next();

                    // Each duration is stored once in charTimes by exact value, and the active
                    // array records its index.
                    int index = indexOrAdd(value.intValue(),charTimes);
                    currentTimings.add(index);

                    log.debug("=========== Adding Timing: " + index + " - " + value);
                }

                int timingIndex = pattern.keys.get(keyIndex).timedCodeIndex;
                TimedCode timedCode = pattern.timedCodes.get(timingIndex);
                // A timed code with a mark is appended as its own mark/space pair after the frame,
                // its space shortened by the encoded duration when adjustForSpan is set.
                if (timedCode.mark > 0) {
                    if (!timedCode.adjustForSpan) {
                        addTimingPairIndices(timedCode.mark, timedCode.space, charTimes, currentTimings);
                    } else {
                        int spaceVal = timedCode.space - encDuration;
                        addTimingPairIndices(timedCode.mark, spaceVal, charTimes, currentTimings);
                    }
                }
	        }
	        
	        
            // fill the arrays with the pertinent info
            waveformContainer.numCharTimes = charTimes.size();
            waveformContainer.charTimes = toIntArray(charTimes);

            waveformContainer.numMakeTimes = makeTimes.size();
            waveformContainer.makeTimes = toIntArray(makeTimes);

            waveformContainer.numRepeatTimes = repeatTimes.size();
            waveformContainer.repeatTimes = toIntArray(repeatTimes);

            waveformContainer.numBreakTimes = breakTimes.size();
            waveformContainer.breakTimes = toIntArray(breakTimes);
        }
        catch(Exception e)
        {
        	log.error(e.toString());
        	// Rethrown so buildLearnerWaveforms can log the error and return null.
        	throw e;
        }

    }

	/**
	 * Pairs each mark with the next space: a space closes the pair and resets both values, and a
	 * later mark before any space replaces the earlier one. A mark left at the end is registered
	 * with space 0. Returns the timingKeys positions of the pairs.
	 */
	private byte[] encodeSegmentBytes(int value)
	{
		// collects an entry for each mark/space pair of the code
		List escapePairs = new ArrayList();
		int mark = 0, space = 0;
		
		for (Iterator it = pattern.bursts[value].segments.iterator();it.hasNext();)
		{
			Segment segment = (Segment)it.next();
			if (segment.type == SignalType.Mark)
				mark = segment.duration;
			else
				space = segment.duration;
			
			if (space > 0)
			{
				int entry = addTimingPair(mark,space,false);
				
				mark = space = 0;
				escapePairs.add((byte)entry);
			}
		}
		
		// ensure a trailing mark
		if (mark > 0 && space == 0)
		{
			int entry = addTimingPair(mark,space,false);
			escapePairs.add((byte)entry);
		}
		
		return toByteArray(escapePairs);
	}

    /**
     * A null list gives null, not an empty array.
     */
    private byte[] toByteArray(List byteList) {
        byte[] byteArray = null;

        if (byteList != null) {
            byteArray = new byte[byteList.size()];
            for (int i = 0; i < byteList.size(); ++i) {
                byteArray[i] = (Byte) byteList.get(i);
            }
        }

        return byteArray;
    }

    private int[] toIntArray(ArrayList array) {
        int[] intList = new int[array.size()];
        for (int i = 0; i < array.size(); ++i) {
            intList[i] = (Integer)array.get(i);
        }

        return intList;
    }

    /**
     * Reuses a stored time within tolerance or appends the masked value, returning its position in
     * uniqueTimes.
     */
    private int getTimeIndex(int val) {
        val &= 0x7FFFFFFF;
        int index = findTimeIndex(val);
        if (index < 0) {
            uniqueTimes.add(val);
            index = uniqueTimes.size() - 1;
        }
        return index;
    }

    /**
     * Snaps each timing to its uniqueTimes value and sums the snapped values. After the value that
     * pushes the total past MAX_DURATION_US, it stops with status MaxDurationExceeded and keeps
     * what it has. The frequency argument is unused; the container takes the carrierFrequency
     * field that convertPatterns sets. Any exception sets Fail and returns whatever waveforms
     * holds at that point.
     */
    private ZipIRWaveforms buildWaveforms(int frequency, int[] timings) {

        ZipIRWaveforms waveforms = null;

        try {

            status = ConversionResult.Success;

            ArrayList makeTimes = new ArrayList();
            int duration = 0;
            for (int i = 0; i < timings.length; ++i) {
                int index = getTimeIndex(timings[i]);
                int val = (Integer)uniqueTimes.get(index);
                duration += val;
                makeTimes.add(val);

                if (duration > MAX_DURATION_US) {
                    status = ConversionResult.MaxDurationExceeded;
                    break;
                }
            }

            // pad an odd number of timings with a zero
            if (makeTimes.size() % 2 != 0)
            {
                // Registers zero in uniqueTimes so that the padding entry resolves to an index
                // below.
                getTimeIndex(0);
                makeTimes.add(0);
            }

            waveforms = new ZipIRWaveforms();
            waveforms.numToggleIndex = 1;
            waveforms.dutyCycle = DUTY_CYCLE_PERCENT;
            waveforms.carrierFrequency = carrierFrequency;

            // store the unique times
            waveforms.numCharTimes = uniqueTimes.size();
            waveforms.charTimes = new int[waveforms.numCharTimes];
            for (int i = 0; i < uniqueTimes.size(); ++i)
                waveforms.charTimes[i] = (Integer)uniqueTimes.get(i);

            // fill out the make times array
            waveforms.numMakeTimes = makeTimes.size();
            waveforms.makeTimes = new int[waveforms.numMakeTimes];
            for (int i = 0; i < waveforms.numMakeTimes; ++i) {
                int timeIndex = findTimeIndex((Integer)makeTimes.get(i));				// will be within list of uniqueTimes
                waveforms.makeTimes[i] = timeIndex;
            }

            log.debug("-------- Converting Freq: " + waveforms.carrierFrequency);
        } catch (Exception e) {
			status = ConversionResult.Fail;
        }

        return waveforms;
    }

    public ConversionResult getStatus() {
        return status;
    }

    /**
     * Status starts as Fail. A non-positive frequency gives InvalidFrequency, and a null or empty
     * code gives Fail; in both cases the result is null. Otherwise status and result come from
     * buildWaveforms.
     */
    public ZipIRWaveforms convertPatterns(int frequency, int[] compositeCode) {
        ZipIRWaveforms waveformContainer = null;

        try {
			log.info("Converting patterns to learned data...");

			status = ConversionResult.Fail;

			if (frequency <= 0) {
				log.error("Invalid carrier frequency!");

				status = ConversionResult.InvalidFrequency;
			}

            else {
            	carrierFrequency = frequency;
				
				if (compositeCode != null && compositeCode.length != 0) 
					waveformContainer = buildWaveforms(frequency, compositeCode);
				else {
					log.error("No valid pattern is provided!");

					status = ConversionResult.Fail;
				}
			}
        } catch (Exception e) {
			log.error("--- buildLearnerBuffer: " + e.toString());

			status = ConversionResult.Fail;
        }

        return waveformContainer;
    }
    
	/**
	 * The filter's frequency is multiplied by 1000 for the field and the container stores a tenth
	 * of that: 38.0 becomes 38000, then 3800. A zero frequency throws out of this method, while
	 * failures after that point return null.
	 */
	public ZipIRWaveforms buildLearnerWaveforms(List pressSequences, PulseFilter pattern) throws Exception 
	{
		ZipIRWaveforms waveformContainer = new ZipIRWaveforms();

		this.frames = pressSequences;
		this.pattern = pattern;
		carrierFrequency = (int)(pattern.carrierFrequency * 1000.0);
		
		if (carrierFrequency == 0)
			throw new Exception("No Frequency Was Specified!");

		try {
			waveformContainer.carrierFrequency = (int)(carrierFrequency * 0.1);
			log.debug("--- carrierFrequency = : " + waveformContainer.carrierFrequency);

			waveformContainer.dutyCycle = DUTY_CYCLE_PERCENT;
			fillWaveformArrays(waveformContainer);
		} catch (Exception e) {
			log.error("--- buildLearnerBuffer: " + e.toString());
			waveformContainer = null;
		}

		return waveformContainer;
	}
    

    /**
     * Builds a DataTable node only for each array whose count is positive. All nodes resolve
     * indices against the same charTimes. Returns null when patterns is null or DataTable produces
     * no bytes.
     */
    public byte[] convertToZipIr(String protCodeString, ZipIRWaveforms patterns) {
        byte[] zipBytes = null;
        WaveformData waveformData = null;

        log.debug("--- convertWaveFormsToZipIR: " + protCodeString);

        if (patterns != null) {
        	DataTable dataTable = new DataTable();

        	carrierFrequency = patterns.carrierFrequency;
            dutyCycle = patterns.dutyCycle;

            // build the MAKE node
            if (patterns.numMakeTimes > 0) {
            	waveformData = new WaveformData();
                log.debug("--- convertWaveFormsToZipIR: MAKE");
                fillSegments(waveformData, patterns.makeTimes, patterns.charTimes);
                dataTable.firstNode = waveformData;
            }

            // build the REPEAT node
            if (patterns.numRepeatTimes > 0) {
            	waveformData = new WaveformData();
            	log.debug("--- convertWaveFormsToZipIR: REPEAT");
                fillSegments(waveformData, patterns.repeatTimes, patterns.charTimes);
                dataTable.secondNode = waveformData;
            }

            // build the BREAK node
            if (patterns.numBreakTimes > 0) {
            	waveformData = new WaveformData();
            	log.debug("--- convertWaveFormsToZipIR: BREAK");
                fillSegments(waveformData, patterns.breakTimes, patterns.charTimes);
                dataTable.thirdNode = waveformData;
            }

            // The first character is passed as the code prefix and the rest must parse as an int;
            // "T123" gives "T" and 123. A non-numeric rest makes Integer.parseInt throw out of
            // this method.
            int command = Integer.parseInt(protCodeString.substring(1));
            protCodeString = protCodeString.substring(0, 1);
            zipBytes = dataTable.toBytes(protCodeString, command);
            
            if (zipBytes != null)
            {
            	if (log.getLevel() == LogLevel.DEVELOPER)
            		IntArrayCodec.dump("ZipIR data: ", zipBytes, zipBytes.length);
            }
            else
            {
            	log.error("--- convertWaveFormsToZipIR: FAILED");
            }

            log.debug("--- convertWaveFormsToZipIR: done");
        }

        return zipBytes;
    }
}
