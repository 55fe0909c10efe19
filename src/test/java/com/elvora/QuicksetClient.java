/*
 * Runs one client session against a freshly created service. It licenses the app, starts the
 * service with BlasterStandIn on the serial port and binds Setup and Control. It then lists
 * devices, reads the catalogue and adds a device by codeset, printing each result.
 */
package com.elvora;

import android.os.Bundle;
import android.os.IBinder;
import android.os.Parcel;

import com.elvora.control.Device;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.Arrays;

/**
 * The program's start in its host (README "Start"; not part of the test suite): Robolectric builds
 * QSApp and the Service from the manifest, the engine stand-in and the blaster stand-in run behind
 * them, and this class binds the Control and Setup actions as a client app does and calls them
 * through their transaction codes (ServiceTestHost.call). It plays a licensed client (the test key
 * of ServiceTestHost), since the catalogue calls of Setup ask for a token.
 * Run: mvn -q test -Dtest=QuicksetClient
 */
@RunWith(RobolectricTestRunner.class)
public class QuicksetClient {

	@Test
	public void run() throws Exception {
		// Licensing first puts PV and PB into QSApp before the service exists.
		ServiceTestHost.license();
		ServiceTestHost host = ServiceTestHost.start();
		try {
			Bundle serial = new Bundle();
			serial.putString("Port", host.blaster.getHostPort());
			serial.putInt("Baudrate", 115200);
			IBinder setup = host.bind(ServiceTestHost.SETUP, serial);
			IBinder control = host.bind(ServiceTestHost.CONTROL, null);
			// waitReady rather than ready, because the session is opened explicitly below.
			host.waitReady();
			System.out.println("Control binder: " + control.getInterfaceDescriptor() + ", Setup binder: " + setup.getInterfaceDescriptor());
			System.out.println("Devices: " + Arrays.toString(devices(host)));

			host.openSession();							// Setup 4, updateLastAccessTime: the session id
			String[] types = host.setup(10).createStringArray();	// getDeviceTypes (session id and a fresh token first)
			System.out.println("Device types of the catalogue: " + Arrays.toString(types));
			// types[0] assumes the catalogue has at least one type, and an empty array throws
			// here; the argument 0 is that first type's index.
			System.out.println("Brands of " + types[0] + ": " + Arrays.toString(host.setup(12, 0).createStringArray()));

			Parcel reply = host.setup(53, "Samsung", "", "Living room TV", "T0001");	// addDeviceByCodeset
			// The reply starts with a non-null mark, and a Device follows only when that mark is
			// nonzero.
			System.out.println("Added: " + (reply.readInt() != 0 ? Device.CREATOR.createFromParcel(reply) : null)
					+ ", Setup status " + host.setupPlain(22).readInt());
			System.out.println("Devices: " + Arrays.toString(devices(host)));
		} finally {
			host.stop();
		}
	}

	static Device[] devices(ServiceTestHost host) {
		return host.control(8).createTypedArray(Device.CREATOR);	// getDevices
	}
}
