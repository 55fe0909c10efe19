/*
 * Mutable record for one device type: its name, codeset letter prefixes and kind, plus the index
 * and flags that CodesetNames sets directly.
 */
package com.elvora.control.core;

public class DeviceProfile {

    public String name = "";
    public String[] codesets;
    public boolean selected = false;
    public int index = 0;
    public boolean enabled = true;
    public DeviceKind type = DeviceKind.None;

    public DeviceProfile(String name, String[] codesets, DeviceKind type) {
        this.name = name;
        this.codesets = codesets;
        this.type = type;
    }
}
