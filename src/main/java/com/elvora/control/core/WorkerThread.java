/*
 * Thread body for the manager's start-up. It must reload the configuration before setting the
 * static ready flag, and set the flag before notifySetupReady, so notified clients find a ready
 * manager. It may then launch InitialSearchThread, and it always clears manager.workerThread in
 * finally.
 */
package com.elvora.control.core;

/**
 * Start-up work of the device manager (also run again by startWorker after a region change):
 * loads the stored device list and settings, marks the manager ready, tells the registered
 * setup clients, then starts the model-search window.
 */
class WorkerThread extends Thread {
    final DeviceManager manager;

    WorkerThread(DeviceManager manager) {
        super("DeviceManager.WorkerThread");
        this.manager = manager;
    }

    @Override
    public void run() {
        try {
            manager.reloadConfiguration();
            // Set only after reloadConfiguration returns; if that throws, ready is left as it was
            // and no client is notified.
            DeviceManager.ready = true;
            manager.logger.info("Device manager is ready: " + manager.getDeviceCount() + " devices");
            manager.notifySetupReady();

            // startWorker asks for the model-search check; shutdown withdraws it. The check waits a
            // little so the blaster and the network are up.
            if (manager.searchExpired) {
                Thread.sleep(DeviceManager.workerDelay);
                // searchExpired is checked again after the sleep. modelSearchRunning keeps a
                // second InitialSearchThread from starting while one is already running.
                if (manager.searchExpired && !manager.modelSearchRunning) {
                    manager.modelSearchRunning = true;
                    new InitialSearchThread(manager).start();
                }
                // Cleared whether or not a thread was started, so each request is consumed once.
                manager.searchExpired = false;
            }
        } catch (InterruptedException e) {
            manager.logger.debug("Device manager worker interrupted");
        } catch (Exception e) {
            manager.logger.logException(e);
        } finally {
            // Cleared on every exit, including interrupt and errors, so the field never points at
            // a finished thread.
            manager.workerThread = null;
        }
    }
}
