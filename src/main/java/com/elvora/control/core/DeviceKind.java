/*
 * Categories for DeviceProfile.type; getDeviceTypeMode gives Projector a separate mode.
 */
package com.elvora.control.core;

public enum DeviceKind {
    None,
    TV,
    STB,
    Audio,
    DVD_BD,
    Projector,
    AirCon
}
