package com.elvora;

import android.os.Bundle;
import android.os.IBinder;
import android.os.Parcel;

import com.elvora.control.Device;
import com.elvora.control.core.DeviceManager;
import com.elvora.util.Keys;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.Arrays;

/**
 * The program's start in its host (README "Start"; not part of the test suite): Robolectric builds
 * QSApp and the Service from the manifest, the engine stand-in and the blaster stand-in run behind
 * them, and this class binds the Control and Setup actions as a client app does and calls them
 * through their transaction codes. It plays a licensed client (the test key of ServiceTestHost),
 * since the catalogue calls of Setup ask for a token.
 * Run: mvn -q test -Dtest=QuicksetClient
 */
@RunWith(RobolectricTestRunner.class)
public class QuicksetClient {

	static final String CONTROL = new String(Keys.CONTROL_DESCRIPTOR_KEY);
	static final String SETUP = new String(Keys.SETUP_DESCRIPTOR_KEY);

	@Test
	public void run() throws Exception {
		ServiceTestHost.license();
		ServiceTestHost host = ServiceTestHost.start();
		try {
			Bundle serial = new Bundle();
			serial.putString("Port", host.blaster.getHostPort());
			serial.putInt("Baudrate", 115200);
			IBinder setup = host.bind(SETUP, serial);
			IBinder control = host.bind(CONTROL, null);
			for (long end = System.currentTimeMillis() + 30000; !DeviceManager.isReady() && System.currentTimeMillis() < end;)
				Thread.sleep(20);
			System.out.println("Control binder: " + control.getInterfaceDescriptor() + ", Setup binder: " + setup.getInterfaceDescriptor());
			System.out.println("Devices: " + Arrays.toString(devices(control)));

			Parcel reply = call(setup, SETUP, 4, null);			// updateLastAccessTime: the session id
			long session = reply.readLong();
			Parcel args = session(session);
			String[] types = call(setup, SETUP, 10, args).createStringArray();	// getDeviceTypes
			System.out.println("Device types of the catalogue: " + Arrays.toString(types));

			args = session(session);
			args.writeInt(0);
			System.out.println("Brands of " + types[0] + ": " + Arrays.toString(call(setup, SETUP, 12, args).createStringArray()));

			args = session(session);
			for (String s : new String[] { "Samsung", "", "Living room TV", "T0001" })
				args.writeString(s);
			reply = call(setup, SETUP, 53, args);				// addDeviceByCodeset
			System.out.println("Added: " + (reply.readInt() != 0 ? Device.CREATOR.createFromParcel(reply) : null)
					+ ", Setup status " + call(setup, SETUP, 22, null).readInt());
			System.out.println("Devices: " + Arrays.toString(devices(control)));
		} finally {
			host.stop();
		}
	}

	/** The session id and a fresh token (the token is good for its time window only), as Setup calls begin. */
	static Parcel session(long session) {
		Parcel args = Parcel.obtain();
		args.writeLong(session);
		args.writeString(ServiceTestHost.token(ServiceTestHost.PV));
		return args;
	}

	static Device[] devices(IBinder control) throws Exception {
		return call(control, CONTROL, 8, null).createTypedArray(Device.CREATOR);	// getDevices
	}

	/** One call the way an AIDL proxy makes it: interface token, arguments, transact, exception header. */
	static Parcel call(IBinder binder, String descriptor, int code, Parcel args) throws Exception {
		Parcel data = Parcel.obtain();
		data.writeInterfaceToken(descriptor);
		if (args != null) {
			data.appendFrom(args, 0, args.dataSize());
			args.recycle();
		}
		Parcel reply = Parcel.obtain();
		binder.transact(code, data, reply, 0);
		data.recycle();
		reply.readException();
		return reply;
	}
}
