/*
 * Map from key id to Key built on a Hashtable, whose methods are synchronized. add ignores null
 * keys, and find returns null for an unknown id.
 */
package com.elvora.model;

import java.util.Hashtable;

/**
 * Keys of an AC codeset by key id
 */
public class KeyMap {
    private final Hashtable<Integer, Key> keys = new Hashtable<>();

    /**
     * Adds a key; a key with the same id is replaced
     */
    public void add(Key key) {
        if (key != null) {
            keys.put(key.id, key);
        }
    }

    /**
     * Returns the key with this id, or null
     */
    public Key find(int keyId) {
        return keys.get(keyId);
    }
}
