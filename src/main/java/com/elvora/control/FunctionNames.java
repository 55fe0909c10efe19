package com.elvora.control;

/**
 * Textual representation of function names
 */
public final class FunctionNames {
    /**
     * Textual representation of function type "Air Flow"
     */
    public static final String AIR_FLOW = "Air Flow";

    /**
     * Textual representation of function type "Plasma"
     */
    public static final String PLASMA = "Plasma";

    /**
     * Textual representation of function type "Temp Level"
     */
    public static final String TEMP_LEVEL = "Temp Level";

    /**
     * Textual representation of function type "Turbo"
     */
    public static final String TURBO = "Turbo";

    /**
     * Textual representation of function type "Temp Heat"
     */
    public static final String TEMP_HEAT = "Temp Heat";

    /**
     * Textual representation of function type "Swing V"
     */
    public static final String SWING_V = "Swing V";

    /**
     * Textual representation of function type "Swing H"
     */
    public static final String SWING_H = "Swing H";

    /**
     * Textual representation of function type "Swing Direction"
     */
    public static final String SWING_DIRECTION = "Swing Direction";

    /**
     * Textual representation of function type "Mode"
     */
    public static final String MODE = "Mode";

    /**
     * Textual representation of function type "Select"
     */
    public static final String SELECT = "Select";

    /**
     * Textual representation of function type "Timer"
     */
    public static final String TIMER = "Timer";

    /**
     * Textual representation of function type "Temp"
     */
    public static final String TEMP = "Temp";

    /**
     * Textual representation of function type "Swing"
     */
    public static final String SWING = "Swing";

    /**
     * Textual representation of function type "Speed"
     */
    public static final String SPEED = "Speed";

    /**
     * Textual representation of function type "Sleep"
     */
    public static final String SLEEP = "Sleep";

    /**
     * Textual representation of function type "Power"
     */
    public static final String POWER = "Power";

    /**
     * Textual representation of function type "Filter"
     */
    public static final String FILTER = "Filter";

    /**
     * Textual representation of function type "Clean"
     */
    public static final String CLEAN = "Clean";

    /**
     * Textual representation of function type "Other"
     */
    public static final String OTHER = "Other";
}
