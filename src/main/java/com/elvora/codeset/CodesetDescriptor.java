/*
 * Turns an AC codeset binary into the timing, frame layout, keys, states, functions and control
 * table that AirConEngine reads. read consumes the fields strictly in the documented layout order
 * and checks timing, frame size and field bounds as it goes. Once everything is read, it checks
 * that every state a function refers to exists, and finally picks each function's type.
 * acFunctions and functions are filled as parallel lists, entry i of one belonging to entry i of
 * the other, and the type lookup relies on this.
 */
package com.elvora.codeset;

import com.elvora.control.AirConStateMapper;
import com.elvora.control.core.AirConDeviceConfig;
import com.elvora.control.core.AirConIRFunction;
import com.elvora.model.AcFunction;
import com.elvora.model.Control;
import com.elvora.model.ControlGroup;
import com.elvora.model.ControlKey;
import com.elvora.model.ControlTable;
import com.elvora.model.FunctionLabel;
import com.elvora.model.Key;
import com.elvora.model.KeyMap;

import java.util.ArrayList;
import java.util.List;

/**
 * A parsed AC codeset: brand, model, version, its functions, states, control table and the IR
 * timing and frame layout its state frames are sent with.
 *
 * Binary form (format 1; integers big-endian, str = u8 length + UTF-8 bytes):
 * <pre>
 * 'A' 'C' 'S' 0x01                   magic and format
 * str brand, str model, str version, str defaultName
 * u16 carrier (Hz), u8 duty cycle (%)
 * u16 lead mark, u16 lead space      (microseconds; 0 0 = no lead)
 * u16 one mark, u16 one space, u16 zero mark, u16 zero space
 * u16 stop mark, u16 frame gap
 * u8 copies                          frames sent per press
 * u8 flags                           bit 0: bits of a byte go out MSB first (else LSB first)
 * u8 N, N bytes                      frame template
 * u8 checksum                        0 none, 1 sum, 2 XOR of bytes 0..N-2 into byte N-1
 * u16 key field offset, u8 width     bits that carry the pressed key's code (width 0: none)
 * u8 keys     { u8 key id, u8 code, str name }
 * u8 states   { u8 state type, u8 function type, u16 bit offset, u8 bit width,
 *               u8 default value, u8 values { u8 code, str display } }
 * u8 functions{ u8 id, str name, u8 kind, u8 widget type, u8 fixed, u8 labels { str },
 *               u8 action, u8 state (0xFF none), u8 argument,
 *               u8 conditions { u8 state, u16 value mask } }
 * u8 groups   { u8 controls { u8 function id, str name, u8 type, u8 keys { u8 key id } } }
 * </pre>
 * Frame bit i is bit (i % 8) of byte (i / 8); a field's lowest bit sits at its offset.
 */
public class CodesetDescriptor {
    public String brand = "";
    public String model = "";
    public String version = "";
    public String defaultName = "";
    /** The AC device config this codeset belongs to */
    public AirConDeviceConfig config = null;

    /** Codeset name (for example "Z0001") */
    String name = "";
    /** The codeset binary */
    byte[] data = null;

    int carrier;
    int dutyCycle;
    int leadMark;
    int leadSpace;
    int oneMark;
    int oneSpace;
    int zeroMark;
    int zeroSpace;
    int stopMark;
    int frameGap;
    int copies;
    boolean msbFirst;
    byte[] frame;
    int checksum;
    int keyOffset;
    int keyWidth;

    KeyMap keys = new KeyMap();
    ControlTable controls = new ControlTable();
    /**
     * Parallel to functions: entry i holds the kind and labels of function i.
     */
    List<AcFunction> acFunctions = new ArrayList<>();
    List<FunctionDefinition> functions = new ArrayList<>();
    List<StateDefinition> states = new ArrayList<>();

    /**
     * Returns new AC functions of this codeset, one per function, in codeset order
     */
    public List getFunctionList() {
        // Each call makes new objects, using the function type read chose, so changes to them do
        // not reach this codeset.
        List<AirConIRFunction> list = new ArrayList<>();
        for (FunctionDefinition f : functions) {
            list.add(new AirConIRFunction(f.id, f.name, f.widgetType, f.functionType, f.fixed));
        }
        return list;
    }

    FunctionDefinition findFunction(int functionId) {
        // Linear search; when ids repeat, the first function read wins.
        for (FunctionDefinition f : functions) {
            if (f.id == functionId) {
                return f;
            }
        }
        return null;
    }

    /**
     * Parses a codeset binary.
     * @throws IllegalArgumentException when the data is not a well-formed AC codeset
     */
    static CodesetDescriptor read(byte[] data, String name) {
        CodesetReader in = new CodesetReader(data);
        // Any mismatch throws, so nothing past a bad magic or a format other than 1 is read.
        if (in.u8() != 'A' || in.u8() != 'C' || in.u8() != 'S' || in.u8() != 1) {
            throw new IllegalArgumentException("not an AC codeset");
        }
        CodesetDescriptor d = new CodesetDescriptor();
        // A null name becomes empty, so later name matching and getCodeName always see a string.
        d.name = (name == null) ? "" : name;
        d.data = data;
        d.brand = in.str();
        d.model = in.str();
        d.version = in.str();
        d.defaultName = in.str();

        d.carrier = in.u16();
        d.dutyCycle = in.u8();
        d.leadMark = in.u16();
        d.leadSpace = in.u16();
        d.oneMark = in.u16();
        d.oneSpace = in.u16();
        d.zeroMark = in.u16();
        d.zeroSpace = in.u16();
        d.stopMark = in.u16();
        d.frameGap = in.u16();
        d.copies = in.u8();
        d.msbFirst = (in.u8() & 1) != 0;
        // The inner u8 is the frame length, so a length of 0 gives an empty frame, which the check
        // below rejects.
        d.frame = in.bytes(in.u8());
        d.checksum = in.u8();
        d.keyOffset = in.u16();
        d.keyWidth = in.u8();
        // A checksum needs at least two bytes, because it is written into the last byte and covers
        // the bytes before it.
        if (d.carrier <= 0 || d.oneMark <= 0 || d.zeroMark <= 0 || d.copies <= 0 || d.frame.length == 0
                || (d.checksum != 0 && d.frame.length < 2)) {
            throw new IllegalArgumentException("invalid IR timing or frame");
        }
        // Every bit field is checked against this bound. A 4-byte frame has 32 bits, so a field at
        // offset 28 of width 4 fits and one of width 5 is rejected.
        int frameBits = d.frame.length * 8;
        if (d.keyWidth > 0 && d.keyOffset + d.keyWidth > frameBits) {
            throw new IllegalArgumentException("key field outside the frame");
        }

        int count = in.u8();
        for (int i = 0; i < count; i++) {
            int id = in.u8();
            int code = in.u8();
            // id and code are read into locals first, so the name is read third, in layout order.
            d.keys.add(new Key(id, code, in.str()));
        }

        count = in.u8();
        for (int i = 0; i < count; i++) {
            StateDefinition s = new StateDefinition();
            s.stateType = in.u8();
            s.functionType = in.u8();
            s.bitOffset = in.u16();
            s.bitWidth = in.u8();
            s.defaultIndex = in.u8();
            int values = in.u8();
            s.codes = new int[values];
            s.displays = new String[values];
            for (int v = 0; v < values; v++) {
                s.codes[v] = in.u8();
                s.displays[v] = in.str();
            }
            // Checked after the values are read, so the reader is already past the whole entry.
            // Widths of 1 to 8 match the u8 codes, and the default must be a valid index because
            // AirConEngine starts from it.
            if (values == 0 || s.defaultIndex >= values || s.bitWidth == 0 || s.bitWidth > 8
                    || s.bitOffset + s.bitWidth > frameBits) {
                throw new IllegalArgumentException("invalid state " + i);
            }
            d.states.add(s);
        }

        count = in.u8();
        for (int i = 0; i < count; i++) {
            FunctionDefinition f = new FunctionDefinition();
            f.id = in.u8();
            f.name = in.str();
            // The kind byte is read inside the constructor call, after the name and before the
            // widget type, as in the layout.
            AcFunction acFunction = new AcFunction(f.id, f.name, in.u8());
            f.widgetType = in.u8();
            f.fixed = in.u8() != 0;
            int labels = in.u8();
            for (int l = 0; l < labels; l++) {
                acFunction.labels.add(new FunctionLabel(in.str()));
            }
            f.action = in.u8();
            f.state = in.u8();
            f.argument = in.u8();
            int conditions = in.u8();
            f.conditionStates = new int[conditions];
            f.conditionMasks = new int[conditions];
            for (int c = 0; c < conditions; c++) {
                f.conditionStates[c] = in.u8();
                // Each mask holds one bit per value index of the named state, bit 0 standing for
                // index 0.
                f.conditionMasks[c] = in.u16();
            }
            d.acFunctions.add(acFunction);
            d.functions.add(f);
        }

        count = in.u8();
        for (int g = 0; g < count; g++) {
            ControlGroup group = new ControlGroup();
            int controls = in.u8();
            for (int c = 0; c < controls; c++) {
                int functionId = in.u8();
                String controlName = in.str();
                // The id and name are read into locals before the type byte, keeping the layout
                // order.
                Control control = new Control(functionId, controlName, in.u8());
                int keyCount = in.u8();
                for (int k = 0; k < keyCount; k++) {
                    control.keys.add(new ControlKey(in.u8()));
                }
                group.controls.add(control);
            }
            d.controls.add(group);
        }

        // every state a function acts on or depends on must exist
        for (FunctionDefinition f : d.functions) {
            // This check waits until all sections are read; an index past the state list would
            // otherwise fail later in AirConEngine's lookups into values.
            if (f.state != FunctionDefinition.NO_STATE && f.state >= d.states.size()) {
                throw new IllegalArgumentException("function " + f.id + " acts on a missing state");
            }
            for (int c : f.conditionStates) {
                if (c >= d.states.size()) {
                    throw new IllegalArgumentException("function " + f.id + " depends on a missing state");
                }
            }
        }

        // function types come from the control table, or else from the function name
        for (int i = 0; i < d.functions.size(); i++) {
            FunctionDefinition f = d.functions.get(i);
            // Relies on acFunctions entry i having been added together with function i. A
            // non-positive result falls back to the lookup by name, and a non-positive result from
            // that gives type 1.
            int type = AirConStateMapper.findFunctionType(d.controls, d.acFunctions.get(i), d.keys);
            if (type <= 0) {
                type = AirConStateMapper.getInstance().getValue(f.name);
            }
            f.functionType = (type > 0) ? type : 1;
        }
        return d;
    }
}
