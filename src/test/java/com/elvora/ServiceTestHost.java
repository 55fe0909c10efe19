package com.elvora;

import android.content.Intent;
import android.os.Bundle;
import android.os.IBinder;
import android.provider.Settings;

import com.elvora.control.Service;
import com.elvora.control.core.QSApp;
import com.elvora.stubs.blaster.BlasterStandIn;
import com.elvora.token.TokenEncoder;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;

import java.io.File;
import java.lang.reflect.Field;
import java.nio.file.Files;
import java.util.List;

/**
 * Test host: starts the service as Android would (QSApp is the application Robolectric made from the
 * manifest), with the blaster stand-in on the serial port, and plays a licensed client where a job
 * sits behind the licence check.
 */
public final class ServiceTestHost {

	/** Licence bytes a test puts into QSApp by its own call; the service itself has none. */
	public static final byte[] PV = "test-pv-key-0123".getBytes();
	public static final byte[] PB = "test-pb-key-4567".getBytes();

	public final BlasterStandIn blaster;
	public final ServiceController<Service> controller;
	public final Service service;

	private ServiceTestHost(BlasterStandIn blaster, ServiceController<Service> controller) {
		this.blaster = blaster;
		this.controller = controller;
		this.service = controller.get();
	}

	/** Starts the blaster stand-in, points the settings at it, then creates the service. */
	public static ServiceTestHost start() throws Exception {
		BlasterStandIn blaster = new BlasterStandIn(Files.createTempDirectory("blaster").toFile());
		blaster.start();
		return start(blaster);
	}

	/** Creates the service with the serial port on the given stand-in (or, if null, on a port with nothing behind it). */
	public static ServiceTestHost start(BlasterStandIn blaster) throws Exception {
		Settings.Secure.putString(RuntimeEnvironment.getApplication().getContentResolver(),
				Settings.Secure.ANDROID_ID, "0123456789abcdef");
		QSApp.updateBlasterSettings(blaster != null ? blaster.getHostPort()
				: new File(Files.createTempDirectory("noport").toFile(), "tty").getPath(), 115200, "itwo");
		ServiceController<Service> controller = Robolectric.buildService(Service.class).create();
		return new ServiceTestHost(blaster, controller);
	}

	/** Binds like a client app: the intent action is the binder's descriptor. */
	public IBinder bind(String action, Bundle extras) {
		Intent intent = new Intent(action);
		if (extras != null)
			intent.putExtras(extras);
		return service.onBind(intent);
	}

	/** Destroys the service and stops the blaster stand-in. */
	public void stop() {
		controller.destroy();
		if (blaster != null)
			blaster.close();
	}

	/** Puts the test's licence bytes into QSApp's PV/PB data (a test's own call; main code has no way to). */
	@SuppressWarnings("unchecked")
	public static void license() throws Exception {
		QSApp app = (QSApp) RuntimeEnvironment.getApplication();
		Field pv = QSApp.class.getDeclaredField("pvData");
		pv.setAccessible(true);
		pv.set(app, PV);
		Field data = QSApp.class.getDeclaredField("dataList");
		data.setAccessible(true);
		List<byte[]> list = (List<byte[]>) data.get(app);
		list.clear();
		list.add(PV);
		list.add(PB);
	}

	/** A token a licensed client mints from its key for the current time window. */
	public static String token(byte[] key) {
		TokenEncoder encoder = new TokenEncoder();
		encoder.setPeriod(Integer.parseInt(RuntimeEnvironment.getApplication().getString(
				com.elvora.quicksetsdk.zteitwo.R.string.ErrorWindow)));
		encoder.setTolerance(Integer.parseInt(RuntimeEnvironment.getApplication().getString(
				com.elvora.quicksetsdk.zteitwo.R.string.AuthWindow)));
		return encoder.encodeToString(key);
	}
}
