/*
 * Holder whose keyId is looked up with KeyMap.find to reach the Key.
 */
package com.elvora.model;

/**
 * Reference from a control to a key of the codeset key map
 */
public class ControlKey {
    public int keyId = 0;

    public ControlKey(int keyId) {
        this.keyId = keyId;
    }
}
