/*
 * Holder whose controls list ControlTable.findControl walks in order.
 */
package com.elvora.model;

import java.util.ArrayList;
import java.util.List;

/**
 * Group of controls in an AC control table
 */
public class ControlGroup {
    public List<Control> controls = new ArrayList<>();
}
