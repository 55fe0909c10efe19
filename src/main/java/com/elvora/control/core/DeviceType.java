/*
 * Device kinds; BaseDevice picks function classes and end tags by them.
 */
package com.elvora.control.core;

public enum DeviceType {
    IR,
    AirCon,
    ZipIR
}
