/*
 * Holder whose name is set once in the constructor, with null turned into an empty string, so
 * getName never returns null. id is the key KeyMap stores it under.
 */
package com.elvora.model;

/**
 * Key of an AC codeset: its id in the key map, the code the codeset sends for it and its name
 */
public class Key {
    public int id = 0;
    public int code = 0;
    private String name = "";

    public Key(int id, int code, String name) {
        this.id = id;
        this.code = code;
        this.name = (name == null) ? "" : name;
    }

    public String getName() {
        return name;
    }
}
