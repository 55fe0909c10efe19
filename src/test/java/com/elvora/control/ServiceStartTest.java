package com.elvora.control;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.os.Bundle;
import android.os.IBinder;
import android.os.Parcel;

import com.elvora.ServiceTestHost;
import com.elvora.control.core.DeviceManager;
import com.elvora.control.core.SetupService;
import com.elvora.util.Keys;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** Issue 14: the service start, its binders and a restart (J1, J24). */
@RunWith(RobolectricTestRunner.class)
public class ServiceStartTest {

	static final String CONTROL = new String(Keys.CONTROL_DESCRIPTOR_KEY);
	static final String SETUP = new String(Keys.SETUP_DESCRIPTOR_KEY);
	static final String QUICKSET = new String(Keys.QUICKSET_DESCRIPTOR_KEY);
	static final String BLASTER = new String(Keys.BLASTER_DESCRIPTOR_KEY);

	static void waitReady() throws InterruptedException {
		long end = System.currentTimeMillis() + 30000;
		while (!DeviceManager.isReady() && System.currentTimeMillis() < end)
			Thread.sleep(20);
		assertTrue("device manager ready", DeviceManager.isReady());
	}

	/** Ctl 8 getDevices through the binder, as a client's proxy calls it. */
	static Device[] devices(IBinder control) throws Exception {
		Parcel data = Parcel.obtain(), reply = Parcel.obtain();
		try {
			data.writeInterfaceToken(CONTROL);
			assertTrue(control.transact(8, data, reply, 0));
			reply.readException();
			return reply.createTypedArray(Device.CREATOR);
		} finally {
			data.recycle();
			reply.recycle();
		}
	}

	@Test
	public void controlBinderComesWithTheDeviceListAndQuicksetAndBlasterNotWithoutTheKey() throws Exception {
		ServiceTestHost host = ServiceTestHost.start();
		try {
			waitReady();
			IBinder control = host.bind(CONTROL, null);
			assertEquals(CONTROL, control.getInterfaceDescriptor());
			assertEquals(0, devices(control).length);

			assertNull(host.bind(QUICKSET, null));
			Bundle wrong = new Bundle();
			wrong.putByteArray("Key", ServiceTestHost.PV);
			assertNull("no key in this build", host.bind(QUICKSET, wrong));
			assertNull(host.bind(BLASTER, wrong));
		} finally {
			host.stop();
		}
	}

	@Test
	public void licensedClientGetsQuicksetAndANewStartAfterOnDestroyLoadsTheSameDevices() throws Exception {
		ServiceTestHost.license();
		ServiceTestHost host = ServiceTestHost.start();
		Device added;
		try {
			waitReady();
			Bundle key = new Bundle();
			key.putByteArray("Key", ServiceTestHost.PB);
			assertNull("only the PV key opens it", host.bind(QUICKSET, key));
			key.putByteArray("Key", ServiceTestHost.PV);
			assertEquals(QUICKSET, host.bind(QUICKSET, key).getInterfaceDescriptor());
			assertEquals(BLASTER, host.bind(BLASTER, key).getInterfaceDescriptor());

			SetupService setup = (SetupService) host.bind(SETUP, null);
			long s = setup.updateLastAccessTime();
			added = setup.addDeviceByCodeset(s, ServiceTestHost.token(ServiceTestHost.PV), "Samsung", "", "Living room TV", "T0001");
			assertNotNull(added);
			assertEquals(1, devices(host.bind(CONTROL, null)).length);
		} finally {
			host.stop();
		}
		host = ServiceTestHost.start();
		try {
			waitReady();
			Device[] loaded = devices(host.bind(CONTROL, null));
			assertEquals(1, loaded.length);
			assertEquals(added.Id, loaded[0].Id);
			assertEquals("Living room TV", loaded[0].Name);
			assertEquals(added.Brand, loaded[0].Brand);
			assertEquals(added.Functions.size(), loaded[0].Functions.size());
		} finally {
			host.stop();
		}
	}
}
