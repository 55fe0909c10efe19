/*
 * Timer task that, when it fires while the static enabled flag is set or a firmware thread exists,
 * cancels the firmware update and reports finish code 21. It logs errors and does not rethrow
 * them, so the Timer's thread survives.
 */
package com.elvora.control.core;

import android.util.Log;

import java.util.TimerTask;

class LearnTimeoutTask extends TimerTask {
    final SetupService service;

    public LearnTimeoutTask(SetupService service) {
        this.service = service;
    }

    public void run() {
        try {
            if (SetupService.enabled || service.firmwareThread != null) {
                service.cancelFirmwareUpdate();
                service.logger.error("---- Firmware update timed out, unknown error!!!");
                service.notifyFirmwareFinished(21);
            }
        } catch (Exception e) {
            e.printStackTrace();
            Log.e("Acme.SmartControl.ztei2", e.toString());
        }
    }
}
