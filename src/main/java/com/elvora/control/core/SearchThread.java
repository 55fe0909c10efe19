/*
 * Loop thread that calls getSearchStatus on the manager once at start and then each hour. It
 * leaves when driverReset is set, when it is interrupted, or when lastModelSearchTime is 0. On
 * every exit it clears modelSearchRunning.
 */
package com.elvora.control.core;

/**
 * Timer of the model-search window: checks every hour (and once at start) whether the 30 days
 * are over; getSearchStatus then resets the count and the blaster. When the window has ended
 * the thread stops and the next search opens a new window. shutdown ends it (driverReset +
 * interrupt).
 */
class SearchThread extends Thread {
    /**
     * One hour in milliseconds: 60 * 60 * 1000 = 3,600,000.
     */
    static final long CHECK_INTERVAL = 60L * 60L * 1000L;

    final DeviceManager manager;

    SearchThread(DeviceManager manager) {
        super("DeviceManager.SearchThread");
        this.manager = manager;
    }

    @Override
    public void run() {
        try {
            while (!manager.driverReset && !isInterrupted()) {
                manager.getSearchStatus();
                // A zero start time means no window is open, so the loop ends instead of checking
                // again each hour.
                if (manager.lastModelSearchTime == 0) {
                    manager.logger.info("model search window is over");
                    break;
                }
                Thread.sleep(CHECK_INTERVAL);
            }
        } catch (InterruptedException e) {
            manager.logger.debug("model search timer stopped");
        } catch (Exception e) {
            manager.logger.logException(e);
        }
        // Reached on every exit path, including errors, so the search can be started again later.
        manager.modelSearchRunning = false;
    }
}
