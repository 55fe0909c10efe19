package com.elvora.control.core;

import com.elvora.quicksetsdk.zteitwo.R;

import java.io.File;
import java.io.FilenameFilter;

/**
 * Selects the stamped copies of the device configuration in the external folder
 * ("&lt;config&gt;.&lt;millis&gt;", written by backupToExternal beside the plain copy).
 */
class ConfigBackupFilter implements FilenameFilter {
    final DeviceManager manager;
    private final String prefix;

    ConfigBackupFilter(DeviceManager manager) {
        this.manager = manager;
        prefix = manager.service.getResources().getString(R.string.DeviceConfig) + ".";
    }

    public boolean accept(File dir, String name) {
        return name != null && name.startsWith(prefix) && name.length() > prefix.length();
    }
}
