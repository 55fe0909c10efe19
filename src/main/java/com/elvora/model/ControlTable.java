/*
 * ArrayList of groups with one lookup. findControl scans groups in list order and controls in
 * group order, skipping null groups, null control lists and null controls. When two controls share
 * a function id, the earliest one wins.
 */
package com.elvora.model;

import java.util.ArrayList;

/**
 * Control table of an AC codeset: the groups of controls its remote shows
 */
public class ControlTable extends ArrayList<ControlGroup> {
    private static final long serialVersionUID = 1L;

    /**
     * Returns the first control bound to a function, or null
     */
    public Control findControl(int functionId) {
        for (ControlGroup group : this) {
            if (group == null || group.controls == null) {
                continue;
            }
            for (Control control : group.controls) {
                if (control != null && control.functionId == functionId) {
                    return control;
                }
            }
        }
        return null;
    }
}
