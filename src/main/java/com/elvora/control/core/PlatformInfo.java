/*
 * Reads the API level from Build.VERSION.SDK_INT, the framework's integer for the running Android
 * release.
 */
package com.elvora.control.core;

import android.os.Build;

/**
 * Android platform the service runs on.
 */
class PlatformInfo {

    /**
     * Platform (API level) id of the running Android system, e.g. 7 for Android 2.1.
     */
    static int getPlatformId() {
        return Build.VERSION.SDK_INT;
    }
}
