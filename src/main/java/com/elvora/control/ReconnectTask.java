/*
 * Timer task that decides whether the service may drop the binding it holds on itself. It reads
 * the static timerGeneration and stopping fields of Service, then either unbinds or schedules
 * another task of the same kind.
 */
package com.elvora.control;

import android.util.Log;

import com.elvora.control.core.DeviceManager;

import java.util.TimerTask;

/**
 * Timer task of the service's own Control binding. The service binds itself while it starts so
 * that it is not destroyed before the device manager is ready. When the task fires (and no newer
 * timer was started meanwhile), a ready service lets its own binding go; a service that is not
 * ready yet keeps it and looks again one second later.
 */
class ReconnectTask extends TimerTask {

	static final int RETRY_MS = 1000;

	private final Service service;
	/**
	 * Generation this task was created with; only the task whose number still equals
	 * Service.timerGeneration acts, older ones just log and return.
	 */
	private final int generation;

	ReconnectTask(Service service, int generation) {
		this.service = service;
		this.generation = generation;
	}

	@Override
	public void run() {
		if (generation != Service.timerGeneration || Service.stopping) {
			Log.d("Example.SmartControl.svc", "Reconnect timer " + generation + " is stale");
			return;
		}
		if (DeviceManager.isReady()) {
			Log.d("Example.SmartControl.svc", "Services ready: release own Control binding");
			// Set before unbinding, so any task that fires afterwards stops at the stale check
			// instead of unbinding a second time.
			Service.stopping = true;
			service.unbindControlService();
		} else {
			Log.d("Example.SmartControl.svc", "Services not ready yet: check again");
			service.scheduleReconnect(RETRY_MS);
		}
	}
}
