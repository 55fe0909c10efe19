/*
 * Runs one blocking learnIR call for the given id on its own thread and keeps the result for
 * getLearnData. It marks the service busy while the call runs. Afterwards it clears busy and
 * service.learnThread, even on error.
 */
package com.elvora.control.core;

class LearnThread extends Thread {
    final SetupService service;
    private boolean   running     = false;
    private short     learnId     = 0;
    private byte[]    learnData   = null;

    public LearnThread(SetupService service, short id) {
        this.service = service;
        learnId = id;
    }

    public void cancel() {
        running = false;
    }

    /**
     * Null until learnIR returns, and still null if it throws.
     */
    public byte[] getLearnData() {
        return learnData;
    }

    public void run() {
        try {
            service.logger.info("Start IR Learning...");
            service.busy = true;
            learnData = service.irBlaster.learnIR(Short.valueOf(learnId));
            service.logger.info("IR Learning finished!");
        } catch (Exception e) {
            service.logger.error("startIRLearning: " + e.toString());
        }
        finally {
            service.busy = false;
            service.learnThread = null;
        }
    }
}
