/*
 * Encodes a list of key-press sequences into one byte buffer. buildBuffer first runs
 * encodeSequences, which turns each burst's mark/space pairs into indices in a shared timing-code
 * table (codes) and packs those indices as 4-bit nibbles behind per-run header bytes. It then
 * writes a fixed header, a carrier code, the timing table and the nibbles into the static output
 * list. Last, it pads the buffer and appends an XOR checksum. Instance fields carry state between
 * these calls, so one builder should serve one buildBuffer call at a time.
 */
package com.elvora.driver;

import com.elvora.model.PressSequence;
import com.elvora.model.PulseFilter;
import com.elvora.model.Segment;
import com.elvora.model.SignalType;
import com.elvora.model.TimedCode;
import com.elvora.util.BufferUtils;
import com.elvora.logging.Logger;

import java.util.ArrayList;
import java.util.List;

public class LearnerBufferBuilder {
    private static final int MILLI = 1000;
    private static final int UNIT = 83;
    private static final int CARRIER_DIVISOR = 1330;
    private static final int MAX_RUN = 127;
    private static final int MAX_BUCKETS = 16;

    /**
     * Static, so it is shared by every builder instance and cleared at the start of each
     * buildBuffer output phase.
     */
    private static List output = new ArrayList<>();
    private PulseFilter config;
    private int frequency;
    private int nibbleCount;
    public boolean repeatFlag = false;
    private List codes = new ArrayList<>();
    private List nibbles = new ArrayList<>();
    private List sequences = null;

    // packs mark (upper 12 bits) and space (lower 20 bits) into one timing code
    private byte encodeCode( int markLen, int spaceLen, boolean setNibble ){
        // Both halves are rounded divisions. For example, with frequency 38000, mark 560 gives
        // (560000+19000)/38000 = 15 and space 1690 gives (1690000+665)/1330 = 1271, so the code is
        // 15<<20 | 1271.
        int markCode = ( markLen * MILLI + frequency / 2 ) / frequency & 0xFFF;
        int spaceCode = ( spaceLen * MILLI + CARRIER_DIVISOR / 2 ) / CARRIER_DIVISOR & 0xFFFFF;
        int code = markCode << 20 | spaceCode;
        // Duplicates are stored once, so the returned value is the code's first table position,
        // cast to a byte.
        if(!codes.contains(code)) codes.add(code);
        if(setNibble) {
            writeNibble( (byte)codes.indexOf(code) );
        }
        return (byte)codes.indexOf(code);
    }

    private int countPulses(byte n) {
        int length = 0;
        // Any missing level in the config chain yields a length of 0 rather than an exception.
        if(config != null && config.bursts != null && config.bursts[n] != null && config.bursts[n].segments != null) {
            for(Segment segment : config.bursts[n].segments)
                if(segment != null) length += segment.duration;
        }
        return length;
    }

    private int addDuration( int on, int off ){
        int length = 0;
        // A zero on/off pair adds nothing to the table or nibble stream and returns 0.
        if(on > 0 || off > 0) {
            length = on + off;
            encodeCode(on, off, true);
        }
        return length;
    }

    private int addOffset(IndexPair offset) {
        return addDuration(offset.first, offset.second);
    }

    private void appendChecksum() {
        byte c = (byte) 0;
        for(int i = 1; i < output.size(); i++) {
            c ^= (byte)output.get(i);
        }
        output.add(c);
        output.add( (byte)(~c & 0xFF) );
    }

    private void writeNibble(byte b) {
        // On an even count, the index goes into the high nibble of a new byte. On an odd count, it
        // fills the low nibble of that byte. Only the low four bits of an index survive.
        if(nibbleCount % 2 == 0) nibbles.add( (byte) ( ( b << 4 ) & 0xF0 ) );
        else {
            byte n = (byte)( ( (Byte) nibbles.get(nibbles.size()-1) | (byte)( b & 0xF ) ) & 0xFF );
            nibbles.set(nibbles.size()-1, n);
        }
        nibbleCount++;
    }

    private void emitKeyTiming(int ekey, long mseconds) {
        if(config != null && config.keys != null && config.timedCodes != null) {
            int timedIndex = config.keys.get(ekey).timedCodeIndex;
            TimedCode timedCode = config.timedCodes.get(timedIndex);
            // With adjustForSpan, the space is shortened by the time already spent. For example,
            // space 108000 after 67500 of pulses becomes 40500.
            if( !timedCode.adjustForSpan )
                emitTimedCode( timedCode );
            else
                addDuration( timedCode.mark, (int)(timedCode.space - mseconds) );
        }
    }

    private void emitTimedCode(TimedCode timedCode) {
        addDuration(timedCode.mark, timedCode.space);
    }

    private byte[] encodeSegments(int n) {
        List pulses = new ArrayList<>();
        byte[] pulseCodes;
        int mark = 0, space = 0;
        // A space closes the pending mark into one code; a mark that follows another mark replaces
        // it.
        for(Segment segment : config.bursts[n].segments) {
            if(segment.type == SignalType.Mark ) mark = segment.duration;
            else space = segment.duration;
            if(space > 0) {
                byte index = encodeCode(mark, space, false);
                pulses.add(index);
                mark = space = 0;
            }
        }
        // A trailing mark with no space is still emitted, with a space of 0.
        if(mark > 0 && space == 0) {
            byte index = encodeCode(mark, space, false);
            pulses.add(index);
        }
        pulseCodes = BufferUtils.toBytes(pulses);
        return pulseCodes;
    }

    private void writeCarrierCode() {
        // Rounds frequency to a multiple of UNIT. For example, 38000 gives 38041/83 = 458 (0x1CA),
        // written as bytes 0x01, 0xCA.
        int index = ( frequency + 41 ) / UNIT;
        output.add( (byte)( ( index >> 8 ) & 0x7F ) );
        output.add( (byte)( index & 0xFF ) );
    }

    private void encodeSequences() {
        // Both bursts are encoded before any sequence, so their codes take the lowest table
        // indices.
        byte[][] encoded = { encodeSegments( 0 ), encodeSegments( 1 ) };
        byte newPosition;
        int pulses, keyIndex, currentPosition;

        try {
            for(PressSequence p : (List<PressSequence>) sequences) {
                nibbleCount = 0;                                                    // reset nibbleCount for each sequence
                keyIndex = p.keyIndex;
                repeatFlag = config.keys.get(keyIndex).repeat;
                boolean includeGap = (config.gapIndex > 0 || config.gap.mark > 0 || config.gap.space > 0);
                // Header byte for a run: bit 7 holds the repeat flag and the low 7 bits later
                // receive the nibble count.
                nibbles.add( (byte)( repeatFlag ? 0x80:0 ) );

                currentPosition = nibbles.size()-1;
                pulses = 0;
                if(config != null && config.offsets != null && config.offsets.size() > 0)
                    pulses += addOffset(config.offsets.get(config.keys.get(keyIndex).keyCodeIndex));
                for(int i = 0; i < p.symbols.size(); i++) {
                    if(includeGap && (i == config.gapIndex)) pulses = addDuration(config.gap.mark, config.gap.space);
                    pulses += countPulses( p.symbols.get(i) );
                    byte[] b = encoded[p.symbols.get(i)];
                    for(byte val : b) {
                        writeNibble(val);
                        // Checked after each nibble, so a run never passes 127; a full run closes
                        // its header and opens a new one.
                        if(nibbleCount >= MAX_RUN) {
                            newPosition = (byte)((Byte) nibbles.get(currentPosition) | (byte)(nibbleCount & 0x7F));
                            nibbles.set(currentPosition, newPosition);
                            nibbleCount = 0;                                            // reset nibbleCount for a new array byte
                            nibbles.add( (byte)( repeatFlag ? 0x80:0 ) );
                            currentPosition = nibbles.size()-1;
                        }
                    }
                }
                emitKeyTiming( keyIndex, pulses );
                // Closes the last run by OR-ing its nibble count into its header byte.
                newPosition = (byte)((Byte) nibbles.get(currentPosition) | (byte)(nibbleCount & 0x7F));
                nibbles.set(currentPosition, newPosition);
            }
        }
        catch(Exception e) {
            Logger.getInstance().error(e.toString());
            // Rethrown so that buildBuffer's handler logs it again and returns null.
            throw e;
        }
    }

    private void writeTimingTable() {
        // At most MAX_BUCKETS codes are written; the count byte and the early return both enforce
        // this cap.
        byte n = ( codes.size() <= MAX_BUCKETS ) ? (byte)codes.size() : MAX_BUCKETS;
        output.add(n);
        for(Object o : codes ) {
            int code = (Integer)o;
            // Each code is written big-endian, as four bytes.
            for(int i = 3; i >= 0; i-- ) {
                byte val = (byte)((code >> (i * 8)) & 0xFF);
                output.add(val);
            }
            n--;
            if( n <= 0 ) return;
        }
    }

    private void writeNibbles() {
        for( Object o : nibbles )
            output.add( (byte)o );
    }

    public byte[] buildBuffer(List s, PulseFilter config) {
        byte[] buffer = null;
        codes.clear();
        nibbles.clear();
        sequences = s;
        this.config = config;
        frequency = (int)(1000.0 * config.carrierFrequency);
        // A carrier frequency that truncates to 0 yields null before any state besides the tables
        // is touched.
        if(frequency == 0) return null;
        try {
            // This must run before writeTimingTable, because it fills codes.
            encodeSequences();
            output.clear();
            output.add( (byte)0 ); output.add( (byte)0 ); output.add( (byte)1 );
            output.add( (byte)0 ); output.add( (byte)0 );                         // dummy size
            writeCarrierCode();
            writeTimingTable();
            writeNibbles();
            Logger.getInstance().info( "--- buildLearnerBuffer Size: " + output.size() );
            // Byte 3 is the length excluding the first four bytes, measured before padding and
            // checksum, and is truncated to one byte.
            output.set( 3, (byte)( output.size() - 4 ) );
            while( ( output.size() - 1 ) % 8 != 0 ) output.add( (byte)0 );
            appendChecksum();
        }
        catch( Exception e ) {
            Logger.getInstance().error( "--- buildLearnerBuffer: " + e.toString() );
            return null;
        }
        buffer = BufferUtils.toBytes(output);
        return buffer;
    }
}
