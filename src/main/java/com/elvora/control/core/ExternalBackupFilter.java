/*
 * File filter that accepts only regular files named by the configuration file name from resources,
 * a dot, then one or more digits. The prefix is read once at construction from the manager's
 * service resources.
 */
package com.elvora.control.core;

import com.elvora.quicksetsdk.zteitwo.R;

import java.io.File;
import java.io.FilenameFilter;

/**
 * Selects the stamped external backups of the device configuration (written by backupToExternal
 * beside the plain copy), which old ones are deleted from and a configuration is restored from:
 * files named "&lt;config&gt;.&lt;millis&gt;" with a numeric time stamp.
 */
class ExternalBackupFilter implements FilenameFilter {
    private final String prefix;

    ExternalBackupFilter(DeviceManager manager) {
        prefix = manager.service.getResources().getString(R.string.DeviceConfig) + ".";
    }

    public boolean accept(File dir, String name) {
        // The length check rejects a bare "<config>." with nothing after the dot.
        if (name == null || !name.startsWith(prefix) || name.length() == prefix.length()) {
            return false;
        }
        for (int i = prefix.length(); i < name.length(); i++) {
            // Any non-digit after the dot rejects the name, so "<config>.123" passes and
            // "<config>.123.tmp" or "<config>.bak" do not.
            if (!Character.isDigit(name.charAt(i))) {
                return false;
            }
        }
        // Checked last because it touches the file system; a directory with a matching name is
        // rejected.
        return new File(dir, name).isFile();
    }
}
