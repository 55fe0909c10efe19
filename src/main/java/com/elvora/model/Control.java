/*
 * Data holder whose constructor turns a null name into an empty string. keys starts empty and is
 * filled by callers, and ControlTable.findControl matches controls on functionId.
 */
package com.elvora.model;

import java.util.ArrayList;
import java.util.List;

/**
 * One control of an AC control table: the function it drives, its name, its control type
 * (the function type numbers of AirConStateMapper) and the keys it uses
 */
public class Control {
    public int functionId = 0;
    public String name = "";
    public int type = 0;
    public List<ControlKey> keys = new ArrayList<>();

    public Control(int functionId, String name, int type) {
        this.functionId = functionId;
        this.name = (name == null) ? "" : name;
        this.type = type;
    }
}
