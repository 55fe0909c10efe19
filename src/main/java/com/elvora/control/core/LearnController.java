/*
 * Waits on its own thread for IR learning to become ready. For up to one second it checks every 5
 * ms for the blaster's IRLEARNINGREADY status or for pending learn data. Unless it was cancelled
 * with no data pending, it then calls notifyLearnReady with 0 when learning became ready or data
 * arrived, and 1 on timeout. It always clears service.learnController when done.
 */
package com.elvora.control.core;

import com.elvora.driver.IrErrorCode;

class LearnController extends Thread {
    final SetupService service;
    // true from creation, so a cancel() made before run() starts is kept
    private volatile boolean running = true;

    public LearnController(SetupService service) {
        this.service = service;
    }

    public void cancel() {
        running = false;
    }

    public void run() {
        boolean timedout = true;
        try {
            service.logger.info("Wait for Start IR learning status...");
            long start = System.currentTimeMillis();
            // Poll the learning status for up to one second
            while (System.currentTimeMillis() - start <= 1000 && running && !service.learnDataPending) {
                if (service.irBlaster.getLastStatus() == IrErrorCode.IRLEARNINGREADY) {
                    timedout = false;
                    service.lastStatus = 0;
                    Thread.sleep(300);
                    service.logger.info("IR Learning has started");
                    break;
                }
                Thread.sleep(5);
            }
            if (service.learnDataPending) {
                timedout = false;
            }
            // A cancel with no pending data skips the notification altogether.
            if (running || service.learnDataPending) {
                service.logger.info("IR Learning has started");
                service.notifyLearnReady(timedout ? 1 : 0);
                running = false;
            }
        } catch (Exception e) {
            service.logger.error("IR Learning ready: " + e.toString());
        }
        finally {
            service.learnController = null;
        }
    }
}
