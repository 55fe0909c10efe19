/*
 * Data holder: name, kind and labels are public and mutable. id is set only through the
 * constructor and read with getId.
 */
package com.elvora.model;

import java.util.ArrayList;
import java.util.List;

/**
 * Function of an AC codeset as its description gives it: id, name, kind and display labels
 */
public class AcFunction {
    public String name = "";
    public int kind = 0;
    public List<FunctionLabel> labels = new ArrayList<>();
    private int id = 0;

    public AcFunction(int id, String name, int kind) {
        this.id = id;
        this.name = name;
        this.kind = kind;
    }

    public int getId() {
        return id;
    }
}
