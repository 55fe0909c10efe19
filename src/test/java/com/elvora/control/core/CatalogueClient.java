package com.elvora.control.core;

import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.os.Bundle;
import android.os.IBinder;
import android.os.Parcel;

import com.elvora.ServiceTestHost;
import com.elvora.util.Keys;

/**
 * A licensed client of the catalogue jobs: starts the service, binds the Quickset, Setup and
 * Blaster binders like a client app (the key in the bind extras) and calls them through their
 * transaction codes, a fresh token with every call.
 */
final class CatalogueClient {

	final ServiceTestHost host;
	final IBinder qs;
	final IBinder setup;
	final IBinder blaster;
	long session;

	CatalogueClient() throws Exception {
		ServiceTestHost.license();
		host = ServiceTestHost.start();
		Bundle key = new Bundle();
		key.putByteArray("Key", ServiceTestHost.PV);
		qs = host.bind(new String(Keys.QUICKSET_DESCRIPTOR_KEY), key);
		blaster = host.bind(new String(Keys.BLASTER_DESCRIPTOR_KEY), key);
		setup = host.bind(new String(Keys.SETUP_DESCRIPTOR_KEY), null);
		assertNotNull(qs);
		waitReady();
		session = reply(setup, Keys.SETUP_DESCRIPTOR_KEY, 4).readLong();
		// the region is static: the catalogue of China (8, the default) unless a test changes it
		if (setupPlain(3).readInt() != 8) {
			setupPlain(2, 8);
			waitReady();
		}
	}

	void waitReady() throws InterruptedException {
		long end = System.currentTimeMillis() + 60000;
		while (!(DeviceManager.isReady() && QuicksetService.isStarted()) && System.currentTimeMillis() < end)
			Thread.sleep(20);
		assertTrue("service ready", DeviceManager.isReady() && QuicksetService.isStarted());
	}

	static String token() {
		return ServiceTestHost.token(ServiceTestHost.PV);
	}

	/** Quickset call n (n = 1 for FIRST_CALL_TRANSACTION); the arguments are written as given. */
	Parcel qs(int n, Object... args) {
		return reply(qs, Keys.QUICKSET_DESCRIPTOR_KEY, IBinder.FIRST_CALL_TRANSACTION + n - 1, args);
	}

	/** Blaster call n (n = 1 for FIRST_CALL_TRANSACTION). */
	Parcel blaster(int n, Object... args) {
		return reply(blaster, Keys.BLASTER_DESCRIPTOR_KEY, IBinder.FIRST_CALL_TRANSACTION + n - 1, args);
	}

	/** Setup call with the session and a fresh token before the arguments. */
	Parcel setup(int code, Object... args) {
		Object[] all = new Object[args.length + 2];
		all[0] = session;
		all[1] = token();
		System.arraycopy(args, 0, all, 2, args.length);
		return reply(setup, Keys.SETUP_DESCRIPTOR_KEY, code, all);
	}

	Parcel setupPlain(int code, Object... args) {
		return reply(setup, Keys.SETUP_DESCRIPTOR_KEY, code, args);
	}

	static Parcel reply(IBinder binder, byte[] descriptor, int code, Object... args) {
		Parcel data = Parcel.obtain();
		Parcel reply = Parcel.obtain();
		data.writeInterfaceToken(new String(descriptor));
		for (Object a : args) {
			if (a instanceof Integer)
				data.writeInt((Integer) a);
			else if (a instanceof Long)
				data.writeLong((Long) a);
			else if (a instanceof Boolean)
				data.writeInt((Boolean) a ? 1 : 0);
			else if (a instanceof byte[])
				data.writeByteArray((byte[]) a);
			else
				data.writeString((String) a);
		}
		data.setDataPosition(0);
		try {
			assertTrue(binder.transact(code, data, reply, 0));
		} catch (android.os.RemoteException e) {
			throw new AssertionError(e);
		}
		data.recycle();
		reply.setDataPosition(0);
		reply.readException();
		return reply;
	}

	void stop() {
		host.stop();
	}
}
