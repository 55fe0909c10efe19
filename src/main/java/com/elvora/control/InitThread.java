package com.elvora.control;

import com.elvora.control.core.DeviceManager;
import com.elvora.logging.Logger;

/**
 * Background part of the service start: loads the stored device list (and the settings and brand
 * files that come with it) so that onCreate does not wait for it. A Control client that binds
 * meanwhile waits up to 500 ms for DeviceManager.isDeviceListLoaded().
 */
class InitThread extends Thread {

	private final Service service;

	InitThread(Service service) {
		super("QS-Init");
		this.service = service;
	}

	@Override
	public void run() {
		DeviceManager manager = service.deviceManager;
		if (manager == null || Service.stopping) {
			Logger.getInstance().error("Service init: no device manager");
			return;
		}
		Logger.getInstance().info("Service init: loading devices...");
		manager.reloadConfiguration();
		Logger.getInstance().info("Service init: devices loaded = " + DeviceManager.isDeviceListLoaded());
	}
}
