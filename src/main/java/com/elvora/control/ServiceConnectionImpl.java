/*
 * Receives the binder of the service's own Control binding from the framework and publishes it in
 * the static Service.ownControlBinder.
 */
package com.elvora.control;

import android.content.ComponentName;
import android.content.ServiceConnection;
import android.os.IBinder;
import android.util.Log;

/**
 * The service's connection to its own Control binder, which keeps it bound (alive) while it
 * starts; holds the binder in Service.ownControlBinder.
 */
class ServiceConnectionImpl implements ServiceConnection {

	private final Service service;

	ServiceConnectionImpl(Service service) {
		this.service = service;
	}

	@Override
	public void onServiceConnected(ComponentName name, IBinder binder) {
		Log.d("Example.SmartControl.svc", "Control service connected: " + name);
		Service.ownControlBinder = binder;
	}

	@Override
	public void onServiceDisconnected(ComponentName name) {
		Log.d("Example.SmartControl.svc", "Control service disconnected: " + name);
		// Cleared on disconnect so readers of the static field do not keep a binder whose service
		// process has gone.
		Service.ownControlBinder = null;
	}
}
