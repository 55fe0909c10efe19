/*
 * Holder; text may be null, because the constructor stores it unchanged.
 */
package com.elvora.model;

/**
 * Display label of an AC codeset function
 */
public class FunctionLabel {
    public String text = null;

    public FunctionLabel(String text) {
        this.text = text;
    }
}
