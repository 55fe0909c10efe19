/*
 * Background step that fixes the start of the model-search window and then hands over to the
 * hourly timer. It shares lastModelSearchTime, modelSearchRunning and the static ready flag with
 * DeviceManager. Every path that does not start the timer clears modelSearchRunning, so a later
 * request can start the search again.
 */
package com.elvora.control.core;

import com.elvora.quickset.ntp.NtpClient;

/**
 * Opens the model-search window: when no start time is stored, takes it from network time
 * (a second try after connectTimeout, since the NTP client answers 0 for a while after a
 * failure), then starts the SearchThread that resets the count when the 30 days are over.
 */
class InitialSearchThread extends Thread {
    final DeviceManager manager;

    InitialSearchThread(DeviceManager manager) {
        super("DeviceManager.InitialSearchThread");
        this.manager = manager;
    }

    @Override
    public void run() {
        try {
            if (manager.lastModelSearchTime == 0) {
                long time = 0;
                // Up to maxSearchCount tries, sleeping connectTimeout between tries but not before
                // the first; the loop ends as soon as a non-zero time comes back.
                for (int i = 0; i < DeviceManager.maxSearchCount && time == 0; i++) {
                    if (i > 0) {
                        Thread.sleep(DeviceManager.connectTimeout);
                    }
                    time = NtpClient.getNetworkTime();
                }

                if (time != 0) {
                    // Only a network time is stored through saveSettings; the local-clock fallback
                    // below stays in memory.
                    manager.lastModelSearchTime = time;
                    manager.saveSettings();
                } else {
                    // as checkModelSearchReset: count from the local clock for now, but do not
                    // store it, so network time sets the start once it is available
                    manager.lastModelSearchTime = System.currentTimeMillis();
                }
                manager.logger.debug("### model search window starts: " + manager.lastModelSearchTime);
            }

            // Read after the possibly long wait above, so a manager that went down meanwhile does
            // not get a timer started.
            if (DeviceManager.ready) {
                manager.startSearchThread();
            } else {
                manager.modelSearchRunning = false; // shut down meanwhile
            }
        } catch (InterruptedException e) {
            // An interrupt during a retry sleep leaves lastModelSearchTime at 0 and only clears
            // the running flag.
            manager.modelSearchRunning = false;
        } catch (Exception e) {
            manager.logger.logException(e);
            manager.modelSearchRunning = false;
        }
    }
}
