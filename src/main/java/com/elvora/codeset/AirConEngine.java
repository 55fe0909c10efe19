/*
 * Holds the value index of every state of one AC device's codeset and turns function presses into
 * state changes and IR output. The constructor starts from each state's default, takes the
 * config's saved states when they have not expired, and syncs the config's function enabled flags.
 * apply then moves one state per press and syncs the flags again. buildIrData chains buildFrame
 * (template plus state codes, key code and checksum), buildTimings (mark and space durations) and
 * buildWaveforms (distinct durations plus indices), then hands the result to WaveformBuilder.
 * Callers snapshot values and dirty around each press and roll them back through restore.
 */
package com.elvora.codeset;

import com.elvora.control.AirConState;
import com.elvora.control.AirConStateMapper;
import com.elvora.control.AirConWidgetStatus;
import com.elvora.control.core.AirConDeviceConfig;
import com.elvora.control.core.AirConIRFunction;
import com.elvora.driver.WaveformBuilder;
import com.elvora.model.Control;
import com.elvora.model.Key;
import com.elvora.quickset.ZipIRWaveforms;

import java.util.ArrayList;
import java.util.List;

/**
 * State machine of one AC device: the current value of each state of its codeset, the function
 * steps that change them, and the IR frame that carries the whole state.
 */
class AirConEngine {
    /** Function applied */
    static final int RESULT_OK = 0;
    /** The codeset has no such function */
    static final int RESULT_UNKNOWN_FUNCTION = 2;
    /** The function is disabled in the current state */
    static final int RESULT_DISABLED = 3;

    /**
     * The library uses 0 for the codeset on trial in setup, whose states are never saved.
     */
    final int deviceId;
    final CodesetDescriptor descriptor;
    /**
     * May be null for a codeset on trial; updateFunctions then does nothing.
     */
    AirConDeviceConfig config;
    /** Current value index of each state */
    final int[] values;
    /** States changed since they were last saved to the device config */
    boolean dirty = false;

    AirConEngine(int deviceId, CodesetDescriptor descriptor, AirConDeviceConfig config) {
        this.deviceId = deviceId;
        this.descriptor = descriptor;
        this.config = config;
        // One slot per state, in descriptor order, so index i of values, of the saved string and
        // of getStates all refer to the same state.
        values = new int[descriptor.states.size()];
        for (int i = 0; i < values.length; i++) {
            values[i] = descriptor.states.get(i).defaultIndex;
        }
        // Defaults are written first, so a saved string that is empty, expired or rejected by
        // restore leaves the device in its default states.
        if (config != null && config.savedStates != null && config.savedStates.length() > 0
                && config.expireTime >= System.currentTimeMillis()) {
            restore(config.savedStates);
        }
        // Passing null only syncs the enabled flags; no function is given a current state.
        updateFunctions(null);
    }

    /**
     * Takes the values saved as "i,j,k" (one value index per state); saved values that do not fit
     * this codeset are ignored.
     */
    private void restore(String saved) {
        String[] items = saved.split(",");
        if (items.length != values.length) {
            return;
        }
        // Parsing into a separate array keeps the update all-or-nothing, because a bad item
        // returns before values is touched. For three states with 3, 2 and 5 values, "1, 0,4"
        // gives {1,0,4}, "1,2,4" stops at the second item, and "1,0" fails the count check.
        int[] parsed = new int[values.length];
        try {
            for (int i = 0; i < items.length; i++) {
                parsed[i] = Integer.parseInt(items[i].trim());
                if (parsed[i] < 0 || parsed[i] >= descriptor.states.get(i).getValueCount()) {
                    return;
                }
            }
        } catch (NumberFormatException e) {
            return;
        }
        System.arraycopy(parsed, 0, values, 0, values.length);
    }

    /**
     * Puts back values taken before a press that could not be sent
     */
    void restore(int[] saved, boolean wasDirty) {
        // saved must hold one entry per state, as the clone taken before apply does.
        System.arraycopy(saved, 0, values, 0, values.length);
        dirty = wasDirty;
        updateFunctions(null);
    }

    /**
     * The current values in the form restore reads
     */
    String encodeStates() {
        // Values {1,0,3} give "1,0,3"; a codeset with no states gives the empty string, which the
        // constructor never restores.
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < values.length; i++) {
            if (i > 0) {
                sb.append(',');
            }
            sb.append(values[i]);
        }
        return sb.toString();
    }

    boolean isEnabled(FunctionDefinition f) {
        for (int c = 0; c < f.conditionStates.length; c++) {
            // Each mask has one bit per value index of the state it names, and every named state
            // must have its bit set. Mask 0b0101 allows indices 0 and 2: (5 >> 2) & 1 is 1 and (5
            // >> 1) & 1 is 0. A function with no conditions is always enabled.
            if (((f.conditionMasks[c] >> values[f.conditionStates[c]]) & 1) == 0) {
                return false;
            }
        }
        return true;
    }

    /**
     * Applies one press of a function to the states.
     * @return RESULT_OK, RESULT_UNKNOWN_FUNCTION or RESULT_DISABLED
     */
    int apply(int functionId) {
        FunctionDefinition f = descriptor.findFunction(functionId);
        if (f == null) {
            return RESULT_UNKNOWN_FUNCTION;
        }
        // Both refusals return before any value changes, so the caller's snapshot needs no
        // rollback for them.
        if (!isEnabled(f)) {
            return RESULT_DISABLED;
        }
        if (f.state != FunctionDefinition.NO_STATE) {
            int count = descriptor.states.get(f.state).getValueCount();
            int current = values[f.state];
            int next = current;
            switch (f.action) {
                case FunctionDefinition.ACTION_NEXT:
                    // NEXT wraps round, so with 3 values index 2 goes to 0. UP and DOWN stop at
                    // the ends instead, so UP at 2 stays at 2.
                    next = (current + 1) % count;
                    break;
                case FunctionDefinition.ACTION_UP:
                    next = Math.min(current + 1, count - 1);
                    break;
                case FunctionDefinition.ACTION_DOWN:
                    next = Math.max(current - 1, 0);
                    break;
                case FunctionDefinition.ACTION_SET:
                    // An argument past the last value index leaves the state unchanged rather than
                    // failing the press.
                    if (f.argument < count) {
                        next = f.argument;
                    }
                    break;
                default:
                    break;
            }
            // Only a real change sets dirty, so UP at the top does not mark the states for saving.
            if (next != current) {
                values[f.state] = next;
                dirty = true;
            }
        }
        // Runs even when nothing moved, so the enabled flags match the values after every press.
        updateFunctions(f);
        return RESULT_OK;
    }

    /**
     * Brings the enabled flags of the device's functions in line with the states, and gives the
     * applied function the state it changed.
     */
    private void updateFunctions(FunctionDefinition applied) {
        if (config == null) {
            return;
        }
        for (FunctionDefinition f : descriptor.functions) {
            Object item = config.functions.get(f.id);
            if (item instanceof AirConIRFunction) {
                AirConIRFunction function = (AirConIRFunction) item;
                function.setEnabled(isEnabled(f));
                // Only the pressed function receives its state; the other functions keep the state
                // objects they already had.
                if (applied == f && f.state != FunctionDefinition.NO_STATE) {
                    function.CurrentAirConState = getState(f.state);
                }
            }
        }
    }

    /**
     * Builds a new AirConState from the state's type, its current value index and the display text
     * at that index. It then passes the state to AirConStateMapper.updateStateValue with the
     * state's function type.
     */
    AirConState getState(int index) {
        StateDefinition s = descriptor.states.get(index);
        AirConState state = new AirConState();
        state.StateType = s.stateType;
        state.StateIndex = values[index];
        state.Display = s.displays[values[index]];
        state.Value = values[index];
        AirConStateMapper.updateStateValue(s.functionType, state);
        return state;
    }

    AirConState[] getStates() {
        AirConState[] states = new AirConState[values.length];
        for (int i = 0; i < values.length; i++) {
            states[i] = getState(i);
        }
        return states;
    }

    AirConWidgetStatus[] getWidgets() {
        AirConWidgetStatus[] widgets = new AirConWidgetStatus[descriptor.functions.size()];
        for (int i = 0; i < widgets.length; i++) {
            FunctionDefinition f = descriptor.functions.get(i);
            widgets[i] = new AirConWidgetStatus(f.id, isEnabled(f));
        }
        return widgets;
    }

    /**
     * The frame bytes for the current states, sent for a press of function f
     */
    byte[] buildFrame(FunctionDefinition f) {
        // Cloning lets each press start from the codeset's template without ever writing to the
        // descriptor.
        byte[] frame = descriptor.frame.clone();
        for (int i = 0; i < values.length; i++) {
            StateDefinition s = descriptor.states.get(i);
            // Writes the code for each state's current value into that state's bit field; only the
            // low bitWidth bits of the code are written.
            writeField(frame, s.bitOffset, s.bitWidth, s.codes[values[i]]);
        }
        if (descriptor.keyWidth > 0) {
            int code = 0;
            // Uses the code of the first key of the control whose id matches the function. A
            // missing control, key list entry or key writes 0.
            Control control = descriptor.controls.findControl(f.id);
            if (control != null && control.keys.size() > 0) {
                Key key = descriptor.keys.find(control.keys.get(0).keyId);
                if (key != null) {
                    code = key.code;
                }
            }
            writeField(frame, descriptor.keyOffset, descriptor.keyWidth, code);
        }
        // The checksum runs last so that it covers the fields already written. It folds bytes
        // 0..N-2 into byte N-1: mode 1 adds them and any other nonzero mode XORs them. The cast
        // keeps the low 8 bits, so bytes 0x10 and 0x20 before a last byte give a sum of 0x30, and
        // a sum of 0x120 would store 0x20.
        if (descriptor.checksum != 0) {
            int sum = 0;
            for (int i = 0; i < frame.length - 1; i++) {
                if (descriptor.checksum == 1) {
                    sum += frame[i] & 0xFF;
                } else {
                    sum ^= frame[i] & 0xFF;
                }
            }
            frame[frame.length - 1] = (byte) sum;
        }
        return frame;
    }

    private static void writeField(byte[] frame, int offset, int width, int value) {
        // Frame bit n is bit n % 8 of byte n / 8, and it receives bit b of value. Offset 10, width
        // 3, value 5 sets byte 1 bit 2, clears bit 3 and sets bit 4. The clearing matters because
        // the template may already hold ones inside the field.
        for (int b = 0; b < width; b++) {
            int bit = offset + b;
            int mask = 1 << (bit % 8);
            if (((value >> b) & 1) != 0) {
                frame[bit / 8] |= mask;
            } else {
                frame[bit / 8] &= ~mask;
            }
        }
    }

    /**
     * Mark and space durations (microseconds, starting with a mark) of one press: the frame sent
     * descriptor.copies times, each copy closed by a stop mark and the frame gap.
     */
    int[] buildTimings(byte[] frame) {
        CodesetDescriptor d = descriptor;
        List<Integer> times = new ArrayList<>();
        // Each copy adds a lead pair when leadMark is positive, 16 entries per frame byte and a
        // closing pair. A 2-byte frame with a lead, sent once, gives 2 + 32 + 2 = 36 durations.
        for (int copy = 0; copy < d.copies; copy++) {
            if (d.leadMark > 0) {
                times.add(d.leadMark);
                times.add(d.leadSpace);
            }
            for (byte value : frame) {
                for (int b = 0; b < 8; b++) {
                    int bit = d.msbFirst ? (value >> (7 - b)) & 1 : (value >> b) & 1;
                    times.add(bit != 0 ? d.oneMark : d.zeroMark);
                    times.add(bit != 0 ? d.oneSpace : d.zeroSpace);
                }
            }
            // Without a stop mark the zero mark closes the copy, so each copy still ends with a
            // mark followed by the gap.
            times.add(d.stopMark > 0 ? d.stopMark : d.zeroMark);
            times.add(d.frameGap);
        }
        int[] result = new int[times.size()];
        for (int i = 0; i < result.length; i++) {
            result[i] = times.get(i);
        }
        return result;
    }

    /**
     * The ZipIR waveform of one press: each distinct duration once in charTimes, the press as
     * indices into it.
     */
    ZipIRWaveforms buildWaveforms(byte[] frame) {
        int[] timings = buildTimings(frame);
        List<Integer> unique = new ArrayList<>();
        int[] indices = new int[timings.length];
        // Durations are numbered by first appearance. Timings 9000, 4500, 560, 1690, 560, 560 give
        // charTimes 9000, 4500, 560, 1690 and makeTimes 0, 1, 2, 3, 2, 2.
        for (int i = 0; i < timings.length; i++) {
            int index = unique.indexOf(timings[i]);
            if (index < 0) {
                unique.add(timings[i]);
                index = unique.size() - 1;
            }
            indices[i] = index;
        }
        ZipIRWaveforms waveforms = new ZipIRWaveforms();
        waveforms.numToggleIndex = 1;
        // the waveform keeps the carrier in tens of Hz
        waveforms.carrierFrequency = descriptor.carrier / 10;
        waveforms.dutyCycle = descriptor.dutyCycle;
        waveforms.numCharTimes = unique.size();
        waveforms.charTimes = new int[unique.size()];
        for (int i = 0; i < unique.size(); i++) {
            waveforms.charTimes[i] = unique.get(i);
        }
        waveforms.numMakeTimes = indices.length;
        waveforms.makeTimes = indices;
        return waveforms;
    }

    /**
     * The IR data the blaster sends for a press of a function in the current states (ZipIR
     * bytes), or null when the function is unknown or the conversion fails.
     */
    byte[] buildIrData(int functionId) {
        FunctionDefinition f = descriptor.findFunction(functionId);
        if (f == null) {
            return null;
        }
        // The frame reflects the values as they are now, so the caller applies the press first.
        ZipIRWaveforms waveforms = buildWaveforms(buildFrame(f));
        return new WaveformBuilder().convertToZipIr(getCodeName(), waveforms);
    }

    /**
     * The codeset name the blaster is told for a frame of this device
     */
    String getCodesetName() {
        // A non-empty codesetId in the config takes precedence over the descriptor name;
        // loadFunction passes this name to the blaster.
        if (config != null && config.codesetId != null && config.codesetId.length() > 0) {
            return config.codesetId;
        }
        return descriptor.name;
    }

    /**
     * Codeset name in the letter-and-number form the ZipIR header takes; a device added from raw
     * data may carry another name, which is sent as Z0000.
     */
    private String getCodeName() {
        String name = descriptor.name;
        // The name must be one letter followed by one to five digits, and is then upper-cased.
        // "z12" gives "Z12" and "Z0001" stays as it is, while "AB12" or a null name gives "Z0000".
        if (name != null && name.matches("[A-Za-z][0-9]{1,5}")) {
            return name.toUpperCase();
        }
        return "Z0000";
    }
}
