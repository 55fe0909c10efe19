/*
 * Tests the service start: which binders a client gets with and without a license, and whether
 * devices survive a restart. Control transaction 8 is read as a client proxy would read it. A
 * restart must load the same device id, name, brand and functions back from storage. Each test
 * stops its host in a finally block.
 */
package com.elvora.control;

import static com.elvora.ServiceTestHost.BLASTER;
import static com.elvora.ServiceTestHost.CONTROL;
import static com.elvora.ServiceTestHost.QUICKSET;
import static com.elvora.ServiceTestHost.key;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;

import com.elvora.ServiceTestHost;
import com.elvora.control.core.SetupService;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** Issue 14: the service start, its binders and a restart (J1, J24). */
@RunWith(RobolectricTestRunner.class)
public class ServiceStartTest {

	/** Ctl 8 getDevices through the binder, as a client's proxy calls it. */
	static Device[] devices(ServiceTestHost host) {
		// Reply of Control 8 is a typed array of Device.
		return host.control(8).createTypedArray(Device.CREATOR);
	}

	@Test
	public void controlBinderComesWithTheDeviceListAndQuicksetAndBlasterNotWithoutTheKey() throws Exception {
		ServiceTestHost host = ServiceTestHost.start();
		try {
			host.waitReady();
			// The Control binder is handed out without a license, with an empty device list.
			assertEquals(CONTROL, host.controlBinder().getInterfaceDescriptor());
			assertEquals(0, devices(host).length);

			// With no license, QUICKSET and BLASTER binds return null, with or without the PV key.
			assertNull(host.bind(QUICKSET, null));
			assertNull("no key in this build", host.bind(QUICKSET, key(ServiceTestHost.PV)));
			assertNull(host.bind(BLASTER, key(ServiceTestHost.PV)));
		} finally {
			host.stop();
		}
	}

	@Test
	public void licensedClientGetsQuicksetAndANewStartAfterOnDestroyLoadsTheSameDevices() throws Exception {
		ServiceTestHost.license();
		ServiceTestHost host = ServiceTestHost.start();
		try {
			host.ready();
			// Once licensed, only the PV key opens QUICKSET; the PB key still gets null.
			assertNull("only the PV key opens it", host.bind(QUICKSET, key(ServiceTestHost.PB)));
			assertEquals(QUICKSET, host.bind(QUICKSET, key(ServiceTestHost.PV)).getInterfaceDescriptor());
			assertEquals(BLASTER, host.bind(BLASTER, key(ServiceTestHost.PV)).getInterfaceDescriptor());

			SetupService setup = (SetupService) host.setupBinder();
			Device added = setup.addDeviceByCodeset(host.session, ServiceTestHost.token(), "Samsung", "", "Living room TV", "T0001");
			assertNotNull(added);
			assertEquals(1, devices(host).length);

			// The restart reads the device back from storage, so its Id must equal the one from
			// the add.
			host.restart();
			Device[] loaded = devices(host);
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
