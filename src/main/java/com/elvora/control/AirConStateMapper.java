/*
 * Classifies air-conditioner functions into numeric type codes and turns the displayed text of a
 * state into a numeric value. findFunctionType finds the control that carries a function in a
 * ControlTable. It then refines that control's raw type using its single bound key, the function's
 * labels and keywords in the names. updateStateValue combines such a type code with the state's
 * own StateType to pick one of the per-function helper mappers, which are held by a lazily created
 * shared instance. getTypeName and initNames give the text for each code.
 */
package com.elvora.control;

import com.elvora.control.mapper.PowerMapper;
import com.elvora.control.mapper.SelectMapper;
import com.elvora.control.mapper.SleepMapper;
import com.elvora.control.mapper.SpeedMapper;
import com.elvora.control.mapper.StateMapper;
import com.elvora.control.mapper.SwingHMapper;
import com.elvora.control.mapper.SwingMapper;
import com.elvora.control.mapper.SwingVMapper;
import com.elvora.control.mapper.TempLevelMapper;
import com.elvora.control.mapper.TempMapper;
import com.elvora.control.mapper.TimerMapper;
import com.elvora.model.AcFunction;
import com.elvora.model.Control;
import com.elvora.model.ControlGroup;
import com.elvora.model.ControlKey;
import com.elvora.model.ControlTable;
import com.elvora.model.FunctionLabel;
import com.elvora.model.Key;
import com.elvora.model.KeyMap;
import com.elvora.logging.Logger;

import java.util.Hashtable;
import java.util.Locale;

/**
 * Simple mapper class for resolving AC states values
 * according to state type and its textual representation
 */
public class AirConStateMapper extends StateMapper {

    /**
     * Singleton instance
     */
    private static AirConStateMapper instance = null;

    /**
     * Resolver helper for power state function
     */
    private PowerMapper powerMapper = null;
    /**
     * Resolver helper for temperature reading
     */
    private TempMapper tempMapper = null;
    /**
     * Resolver helper for timer reading
     */
    private TimerMapper timerMapper = null;
    /**
     * Resolver helper for select function
     */
    private SelectMapper selectMapper = null;
    /**
     * Resolver helper for sleep function
     */
    private SleepMapper sleepMapper = null;
    /**
     * Resolver helper for swing function
     */
    private SwingMapper swingMapper = null;
    /**
     * Resolver helper for swing H function
     */
    private SwingHMapper swingHMapper = null;
    /**
     * Resolver helper for swing V function
     */
    private SwingVMapper swingVMapper = null;
    /**
     * Resolver helper for Temp Level function
     */
    private TempLevelMapper tempLevelMapper = null;
    /**
     * Resolver helper for speed function
     */
    private SpeedMapper speedMapper = null;
    // special states / other functions
    public static int findFunctionType(ControlTable table, AcFunction function, KeyMap keyMap) {
        // Returns 0 when function or table is null, or when no control carries the function's id.
        // Otherwise it returns the matched control's type, possibly refined below. Names are
        // lowercased with Locale.US so the keyword tests behave the same under any default locale.
        int result = 0;
        if (function != null && table != null) {
            // A missing function name becomes an empty string, so the keyword tests on it simply
            // fail instead of throwing.
            String name = "";
            if (function.name != null)
                name = function.name.toLowerCase(Locale.US);
            Logger.getInstance().debug(" ++++++++ findFunctionTypeByTable - " + name);
            // The breaks inside this scan only leave the current group's control loop. A matching
            // control in a later group is therefore examined too, and its type replaces the
            // earlier result.
            for(ControlGroup group : table) {
                if (group == null) {
                    continue;
                }
                for(Control control : group.controls) {
                    if (control == null) {
                        continue;
                    }
                    if (control.functionId == function.getId()) {
                        String controlName = control.name.toLowerCase(Locale.US);
                        result = control.type;
                        Logger.getInstance().debug(" ++++++++ control.ControlType - " + result + " = " + controlName);
                        // Type 7 (Swing) is narrowed first by the single key bound to the control,
                        // then by the function's labels, then by keywords in the names.
                        if (result == 7) {
                            // we may have a specific swing here!
                            boolean specialized = false;
                            // Key-based narrowing applies only when the control has exactly one
                            // key and a keyMap is given. Key code 6 keeps 7, code 7 gives 13
                            // (Swing H) and code 30 gives 14 (Swing V). Any other code leaves the
                            // type unspecialized so the later checks run.
                            if ((control.keys != null) && (control.keys.size() == 1) && (keyMap != null)) {
                                ControlKey controlKey = control.keys.get(0);
                                // A key id that keyMap cannot resolve leaves specialized false, so
                                // the label and keyword checks still run.
                                Key key = keyMap.find(controlKey.keyId);
                                if (key != null) {
                                    specialized = true;
                                    Logger.getInstance().debug(
                                            " ++++++++ Swing Control key: " + key.code + " - " + key.getName());
                                    switch (key.code) {
                                        case 6:
                                            result = 7;
                                            specialized = true;
                                            break;
                                        case 7:
                                            result = 13;
                                            specialized = true;
                                            break;
                                        case 30:
                                            result = 14;
                                            specialized = true;
                                            break;
                                        default:
                                            specialized = false;
                                            break;
                                    }
                                }
                            }
                            // if not specialized yet, check the function labels:
                            if (!specialized) {
                                // The first label accepted by any matcher decides. SwingH is
                                // tested before SwingV and generic Swing, so a label several
                                // matchers accept resolves to the earliest one. Labels with null
                                // text are skipped.
                                for(FunctionLabel label: function.labels) {
                                    if (label.text == null) continue;
                                    if (SwingHMapper.matches(label.text)) {
                                        specialized = true;
                                        result = 13;
                                        break;
                                    }
                                    if (SwingVMapper.matches(label.text)) {
                                        specialized = true;
                                        result = 14;
                                        break;
                                    }
                                    if (SwingMapper.matches(label.text)) {
                                        specialized = true;
                                        result = 7;
                                        break;
                                    }
                                }
                                // Leaving here has the same effect as the break at the end of the
                                // branch: the control loop ends with the label-derived type.
                                if (specialized) break;
                            }
                            if (!specialized) {
                                Logger.getInstance().debug(" ++++++++ control.ControlType - Swing " + result + " = " + controlName);
                                // This keyword fallback checks both the function name and the
                                // control name in priority order: vertical 14, horizontal 13,
                                // direction 12, flow 14. For example, a function named "Air
                                // Direction" on a control named "Louver" fails the first two tests
                                // and yields 12. With no keyword match the type stays 7.
                                if (name.contains("vertical") || controlName.contains("vertical")) {
                                    result = 14;
                                    break;
                                }
                                if (name.contains("horizontal") || controlName.contains("horizontal")) {
                                    result = 13;
                                    break;
                                }
                                if (name.contains("direction") || controlName.contains("direction")) {
                                    result = 12;
                                    break;
                                }
                                if (name.contains("flow") || controlName.contains("flow")) {
                                    result = 14;
                                    break;
                                }
                            }
                        } else if (result == 1) {
                            // we may have a TURBO here!
                            boolean specialized = false;
                            // Type 1 (Other) runs the same single-key remapping as the swing
                            // branch, so a key code of 6, 7 or 30 turns it into 7, 13 or 14.
                            if ((control.keys != null) && (control.keys.size() == 1) && (keyMap != null)) {
                                ControlKey controlKey = control.keys.get(0);
                                Key key = keyMap.find(controlKey.keyId);
                                if (key != null) {
                                    specialized = true;
                                    Logger.getInstance().debug(
                                            " ++++++++ Swing Control key: " + key.code + " - " + key.getName());
                                    switch (key.code) {
                                        case 6:
                                            result = 7;
                                            specialized = true;
                                            break;
                                        case 7:
                                            result = 13;
                                            specialized = true;
                                            break;
                                        case 30:
                                            result = 14;
                                            specialized = true;
                                            break;
                                        default:
                                            specialized = false;
                                            break;
                                    }
                                }
                            }
                            // if not specialized yet, check names for turbo:
                            if(!specialized &&
                                    (name.contains("super") || controlName.contains("super")
                            || (name.contains("turbo") || controlName.contains("turbo")))) {
                                    // This is reached when no key matched and either name contains
                                    // super or turbo, which sets 16 (Turbo). For example, a
                                    // function named "Super Cool" gives 16.
                                    result = 16;
                                    break;
                            }
                        }
                        else if(result == 8) {
                            // Type 8 (Temp) becomes 15 (Temp Heat) when the function name, not the
                            // control name, contains heat. Otherwise a function kind of 5 makes it
                            // 17 (Temp Level), and anything else stays 8.
                            if(name.contains("heat")) {
                                result = 15;
                                break;
                            }
                            if (function.kind == 5) {
                                result = 17;
                            }
                        }
                        // Only the first control in this group with the function's id is
                        // considered.
                        break;
                    }
                }
            }
        }
        Logger.getInstance().debug(" ++++++++ findFunctionTypeByTable - New Type =  " + result);
        return result;
    }

    /**
     * Fills the name table for each type code. Unlike getTypeName, it has no entry for 9 and adds
     * 18 for Plasma.
     */
    @Override
    protected void initNames() {
        names = new Hashtable<>();
        names.put(1, "Other");
        names.put(2, "Clean");
        names.put(3, "Filter");
        names.put(4, "Power");
        names.put(5, "Sleep");
        names.put(6, "Speed");
        names.put(7, "Swing");
        names.put(8, "Temp");
        names.put(10, "Select");
        names.put(11, "Mode");
        names.put(12, "Swing Direction");
        names.put(13, "Swing H");
        names.put(14, "Swing V");
        names.put(15, "Temp Heat");
        names.put(17, "Temp Level");
        names.put(16, "Turbo");
        names.put(18, "Plasma");
    }
    /**
     * Creates simple instance of resolver helper
     */
    public static void createInstance() {
        // Replaces any existing shared instance, so calling it again discards the previous
        // helpers.
        instance = new AirConStateMapper();
    }

    /**
     * Returns the resolver helper, creating it on first use
     * @return AirConStateMapper The shared instance
     */
    public static AirConStateMapper getInstance() {
        // Creates the instance lazily; updateStateValue makes the same check before it touches the
        // helpers.
        if (instance == null) {
            createInstance();
        }
        return instance;
    }

    /**
     * Returns textual name of a function type
     * @param type Numeric function type
     * @return String Textual representation, empty if unknown
     */
    public static String getTypeName(int type) {
        // A fixed switch that does not use the names table. Codes 1 to 17 map to their labels,
        // with 9 as Timer. Any other value gives an empty string, including the 0 that
        // findFunctionType returns when nothing matches.
        String result = "";
        switch (type) {
            case 1:
                result = "Other";
                break;
            case 2:
                result = "Clean";
                break;
            case 3:
                result = "Filter";
                break;
            case 4:
                result = "Power";
                break;
            case 5:
                result = "Sleep";
                break;
            case 6:
                result = "Speed";
                break;
            case 7:
                result = "Swing";
                break;
            case 8:
                result = "Temp";
                break;
            case 9:
                result = "Timer";
                break;
            case 10:
                result = "Select";
                break;
            case 11:
                result = "Mode";
                break;
            case 12:
                result = "Swing Direction";
                break;
            case 13:
                result = "Swing H";
                break;
            case 14:
                result = "Swing V";
                break;
            case 15:
                result = "Temp Heat";
                break;
            case 16:
                result = "Turbo";
                break;
            case 17:
                result = "Temp Level";
                break;
            default:
                break;
        }
        return result;
    }

    /**
     * Constructor initializes resolver for all different functions
     */
    public AirConStateMapper() {
        createHelpers();
    }
    /**
     * All ten helpers are built eagerly here, which lets updateStateValue dereference them through
     * the instance without null checks.
     */
    private void createHelpers() {
        powerMapper = new PowerMapper();
        selectMapper = new SelectMapper();
        sleepMapper = new SleepMapper();
        swingMapper = new SwingMapper();
        tempMapper = new TempMapper();
        timerMapper = new TimerMapper();
        tempLevelMapper = new TempLevelMapper();
        speedMapper = new SpeedMapper();
        swingHMapper = new SwingHMapper();
        swingVMapper = new SwingVMapper();
    }

    /**
     * Updates state value parameter for currently used state type w textual representation
     * @param stateType Numeric function type
     * @param state State to update
     */
    public static void updateStateValue(int stateType, AirConState state) {
        if(instance == null)
        {
            createInstance();
        }
        // A null state or a null Display leaves the state untouched and logs nothing.
        boolean ok = ((state != null) && (state.Display != null));
        if(ok) {
            Logger.getInstance().debug("------ updateStateValue: " + stateType + " -> " +
                    state.StateType + " = " +
                    state.Display + " - " + state.Value);
            // The outer switch is on the state's own StateType, not on the stateType argument; the
            // argument only matters when StateType is 5. StateType values not listed here leave
            // Value unchanged.
            switch (state.StateType) {
                case 1:
                    // StateType 1 always uses the power helper and StateType 3 the timer helper,
                    // whatever the function type.
                    state.Value = instance.powerMapper.getValue(state.Display);
                    break;
                case 2:
                    // Display text containing cont, in any case, is treated as a continuous
                    // control rather than a temperature. StateIndex 0 gives Value 0 with Display
                    // Cont Down, and any other index gives Value 1 with Cont Up. For example,
                    // StateIndex 3 gives 1 and Cont Up.
                    if (state.Display.toLowerCase(Locale.US).contains("cont")) {
                        if (state.StateIndex == 0) {
                            state.Value = 0;
                            state.Display = "Cont Down";
                        } else {
                            state.Value = 1;
                            state.Display = "Cont Up";
                        }
                    } else {
                        state.Value = instance.tempMapper.getValue(state.Display);
                    }
                    break;
                case 3:
                    state.Value = instance.timerMapper.getValue(state.Display);
                    break;
                case 6:
                    state.Value = instance.selectMapper.getValue(state.Display);
                    break;
                case 5:
                    StateMapper mapper = null;
                    // For StateType 5 the helper is chosen by function type: 5 sleep, 6 speed, 7
                    // and 12 the generic swing mapper, 13 horizontal, 14 vertical and 17
                    // temperature level. Any other type, such as 16 Turbo, leaves mapper null and
                    // Value unchanged.
                    switch (stateType) {
                        case 5:
                            mapper = instance.sleepMapper;
                            break;
                        case 6:
                            mapper = instance.speedMapper;
                            break;
                        case 7:
                            mapper = instance.swingMapper;
                            break;
                        case 12:
                            mapper = instance.swingMapper;
                            break;
                        case 13:
                            mapper = instance.swingHMapper;
                            break;
                        case 14:
                            mapper = instance.swingVMapper;
                            break;
                        case 17:
                            mapper = instance.tempLevelMapper;
                            break;
                        default:
                            break;
                    }
                    if (mapper != null)
                        state.Value = mapper.getValue(state.Display);
                    break;
            }
            Logger.getInstance().debug("------ updateStateValue AFTER: " + stateType + " -> " +
                    state.Display + " - " + state.Value);
        }
    }
}
