/*
 * Stops an IR learn. It asks the blaster to stop, then checks service.busy every 5 ms for up to 3
 * seconds. If busy is still set after that, it calls cancelLearning. It then stops the service
 * threads and resets busy, learnDataPending and the codeset callback.
 */
package com.elvora.control.core;

class LearnAbortThread extends Thread {
    final SetupService service;

    LearnAbortThread(SetupService service) {
        this.service = service;
    }

    public void run() {
        service.logger.info("Stop IR Learning...");
        service.irBlaster.stopLearning();
        try {
            boolean stopped = false;
            long start = System.currentTimeMillis();
            long elapsed;
            // Wait up to 3 seconds for the learning to be cancelled
            do {
                elapsed = System.currentTimeMillis() - start;
                if (elapsed > 3000) {
                    break;
                }
                if (!service.busy) {
                    stopped = true;
                    service.logger.info("IR Learning has cancelled");
                    break;
                }
                Thread.sleep(5);
            } while (true);
            if (!stopped) {
                // ends the waiting learn with whatever the blaster has sent so far
                service.irBlaster.cancelLearning();
            }
            service.stopThreads();
        }
        catch (Exception e) {
            service.logger.error(e.toString());
        }
        // These resets run even when the wait threw, so the service always ends idle.
        service.busy = false;
        service.learnDataPending = false;
        service.codesetState.callback = null;
    }
}
