/*
 * Named background thread whose only job is to call deleteOldExternalBackups on the manager,
 * keeping file deletion off the caller's thread.
 */
package com.elvora.control.core;

/**
 * Runs after a save: deletes the older external backups, keeping the newest two.
 */
class SaveThread extends Thread {
    final DeviceManager manager;

    SaveThread(DeviceManager manager) {
        super("DeviceManager.SaveThread");
        this.manager = manager;
    }

    @Override
    public void run() {
        manager.deleteOldExternalBackups();
    }
}
