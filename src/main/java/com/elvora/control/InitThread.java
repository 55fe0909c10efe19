/*
 * Runs once per service start on its own thread and holds the QSApp usage lock while it polls
 * DeviceManager.isReady. It stops on ready, on a stop or a replaced service, on timeout or on
 * interrupt. Each exit runs through finally, so the lock is always released.
 */
package com.elvora.control;

import com.elvora.control.core.DeviceManager;
import com.elvora.control.core.QSApp;
import com.elvora.logging.Logger;

/**
 * Watches the background part of the service start: the device manager's worker loads the stored
 * devices and then reports ready. Until then the start counts as a use of the services (the QSApp
 * usage lock), so that onDestroy waits for it instead of shutting the services down under the
 * loading worker. Gives up after INIT_TIMEOUT_MS, or when the service stops or is replaced.
 */
class InitThread extends Thread {

	private static final long INIT_TIMEOUT_MS = 30000L;
	private static final long POLL_MS = 20L;

	private final Service service;

	InitThread(Service service) {
		super("QS-Init");
		this.service = service;
	}

	@Override
	public void run() {
		Logger logger = Logger.getInstance();
		DeviceManager manager = service.deviceManager;
		if (manager == null) {
			logger.error("Service init: no device manager");
			return;
		}
		// The lock is taken only after the null check above, so that early return needs no
		// release.
		QSApp.acquireLock();
		try {
			long start = System.currentTimeMillis();
			// At 20 ms per poll, the 30000 ms limit allows about 1500 checks before giving up.
			while (!DeviceManager.isReady()) {
				// Comparing with getInstance catches a newer service replacing this one, so an old
				// start stops holding the lock for it.
				if (Service.stopping || Service.getInstance() != service) {
					logger.info("Service init: service stopped before the devices were ready");
					return;
				}
				if (System.currentTimeMillis() - start >= INIT_TIMEOUT_MS) {
					logger.error("Service init: device manager not ready after " + INIT_TIMEOUT_MS + " ms");
					return;
				}
				Thread.sleep(POLL_MS);
			}
			logger.info("Service init: devices ready (" + manager.getDeviceCount() + " devices) after "
					+ (System.currentTimeMillis() - start) + " ms");
		} catch (InterruptedException e) {
			logger.debug("Service init interrupted");
		} finally {
			QSApp.releaseLock();
		}
	}
}
