/*
 * Tests the device list kept by the service's DeviceManager. Devices are added, renamed and
 * deleted through Setup; a second DeviceManager on the same files must load the same devices and
 * key data. The tests also export and import the list and read it through Control with
 * devicesChanged notifications. Extra managers are shut down after each test.
 */
package com.elvora.control.core;

import static com.elvora.ServiceTestHost.device;
import static com.elvora.ServiceTestHost.functionIds;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.os.Parcel;

import com.elvora.ServiceTestHost;
import com.elvora.control.Device;
import com.elvora.control.IControlCallback;
import com.elvora.crypto.XorCipher;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.nio.charset.StandardCharsets;
import java.util.concurrent.Semaphore;
import java.util.concurrent.TimeUnit;

/**
 * Device list jobs (issue 6, JOBS J14/J15): a licensed client adds, renames and deletes devices
 * through the Setup binder, the list is read back from the files by a new DeviceManager, exported
 * and imported again, and read through the Control binder with its change notification.
 */
@RunWith(RobolectricTestRunner.class)
public class DeviceStoreTest {

	@Rule
	public final ServiceTestHost host = ServiceTestHost.licensed();
	/**
	 * The service's own singleton manager, which Setup calls change.
	 */
	private DeviceManager manager;
	/**
	 * Managers made by loadFresh, shut down in stopExtraManagers after each test.
	 */
	private final java.util.List<DeviceManager> extraManagers = new java.util.ArrayList<>();

	@Before
	public void serviceManager() {
		manager = DeviceManager.getInstance();
	}

	@After
	public void stopExtraManagers() {
		for (DeviceManager extra : extraManagers)
			extra.shutdown();
	}

	@Test
	public void addedRenamedAndDeletedDevicesAreWhatANewManagerLoads() throws Exception {
		Device tv = addByCodeset("Samsung", "UN40", "Living room", "T0001");
		assertEquals("TV", tv.Type);
		Device spare = addCustom("Box", "Custom", "Spare");
		assertTrue(tv.Functions.size() > 3);

		// Setup 9 deletes by Id, so only the TV should be loaded.
		host.setup(9, spare.Id);
		DeviceManager fresh = loadFresh();
		Device[] loaded = fresh.getDevices();
		assertEquals(1, loaded.length);
		assertEquals(tv.Id, loaded[0].Id);
		assertEquals("Living room", loaded[0].Name);
		assertEquals("Samsung", loaded[0].Brand);
		assertArrayEquals(functionIds(tv), functionIds(loaded[0]));
		// what each key sends is stored with the device
		for (int id : functionIds(tv)) {
			byte[] sent = ((ZipIRFunction) manager.findDeviceById(tv.Id).getFunction(id)).getKeyData();
			assertNotNull(sent);
			assertArrayEquals(sent, ((ZipIRFunction) fresh.findDeviceById(tv.Id).getFunction(id)).getKeyData());
		}

		// Setup 17 renames; 0 means done.
		assertEquals(0, host.setup(17, tv.Id, "Bedroom").readInt());
		DeviceManager reloaded = loadFresh();
		assertEquals("Bedroom", reloaded.getDevices()[0].Name);
		assertEquals("T0001", reloaded.findDeviceById(tv.Id).codesetId);
	}

	/** A new DeviceManager beside the service's own, loading the same files. */
	private DeviceManager loadFresh() {
		// Shares the service's driver and loads the same files; the test waits until isReady
		// reports true before reading.
		DeviceManager fresh = new DeviceManager(host.service, manager.getDriver(), null);
		extraManagers.add(fresh);
		ServiceTestHost.waitFor("new device manager ready", DeviceManager::isReady);
		return fresh;
	}

	@Test
	public void importOfAnExportGivesTheSameDevicesAndAnOlderFileIsRefused() throws Exception {
		Device tv = addByCodeset("Sony", "KDL", "Den", "T0020");
		Device box = addCustom("Box", "Custom", "Spare");
		// Setup 65 exports the list; import is Setup 66 with length then bytes.
		byte[] exported = host.setup(65).createByteArray();
		assertTrue(exported.length > 0);

		host.setup(9, box.Id);
		host.setup(9, tv.Id);
		assertEquals(0, manager.getDeviceCount());

		// a file of an older format (FILEVER below 2.0) is refused; the list stays as it is
		String xml = new String(XorCipher.xorWithKey(exported), StandardCharsets.UTF_16);
		assertTrue(xml.contains("FILEVER=\"2.0\""));
		byte[] older = XorCipher.xorWithKey(xml.replace("FILEVER=\"2.0\"", "FILEVER=\"1.0\"")
				.getBytes(StandardCharsets.UTF_16));
		// Import answers 1 for a refused file and leaves the count at 0.
		assertEquals(1, importConfig(older));
		assertEquals(0, manager.getDeviceCount());

		assertEquals(0, importConfig(exported));
		assertEquals(2, manager.getDeviceCount());
		Device back = manager.getDeviceById(tv.Id).toDevice();
		assertEquals("Den", back.Name);
		assertArrayEquals(functionIds(tv), functionIds(back));
		assertEquals("Spare", manager.getDeviceById(box.Id).name);
	}

	@Test
	public void controlClientReadsTheListAndIsToldOfChanges() throws Exception {
		// One permit per devicesChanged call.
		Semaphore changes = new Semaphore(0);
		IControlCallback.Stub callback = new IControlCallback.Stub() {
			@Override
			public void devicesChanged() {
				changes.release();
			}
		};
		// Control 11 registers the callback; Control 12 removes it.
		host.control(11, callback);

		Device tv = addByCodeset("Samsung", "UN40", "Living room", "T0001");
		assertTrue(changes.tryAcquire(ServiceTestHost.WAIT, TimeUnit.MILLISECONDS));

		// Control 9 is the count. Control 10 by index gives a flag and then a Device, or 0 past
		// the end.
		assertEquals(1, host.control(9).readInt());
		Device[] list = host.control(8).createTypedArray(Device.CREATOR);
		assertEquals(1, list.length);
		assertEquals(tv.Id, list[0].Id);
		Parcel one = host.control(10, 0);
		assertEquals(1, one.readInt());
		assertEquals("Living room", Device.CREATOR.createFromParcel(one).Name);
		assertEquals(0, host.control(10, 1).readInt());
		// Control 17 lists air conditioners only, so a TV is not in it.
		assertEquals(0, host.control(17).createTypedArray(com.elvora.control.AirConDevice.CREATOR).length);

		// After the callback is removed, a rename must add no permit.
		changes.drainPermits();
		host.control(12, callback);
		host.setup(17, tv.Id, "Kitchen");
		assertEquals(0, changes.availablePermits());
		assertEquals("Kitchen", manager.getDeviceById(tv.Id).name);
	}

	private Device addByCodeset(String brand, String model, String name, String codeset) {
		return device(host.setup(53, brand, model, name, codeset));
	}

	private Device addCustom(String model, String brand, String name) {
		return device(host.setup(49, model, brand, name));
	}

	private int importConfig(byte[] config) {
		return host.setup(66, config.length, config).readInt();
	}
}
