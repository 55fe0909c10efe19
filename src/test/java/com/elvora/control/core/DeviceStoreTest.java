package com.elvora.control.core;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.os.IBinder;
import android.os.Parcel;

import com.elvora.ServiceTestHost;
import com.elvora.control.Device;
import com.elvora.control.IControlCallback;
import com.elvora.control.IRFunction;
import com.elvora.crypto.XorCipher;
import com.elvora.util.Keys;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.nio.charset.StandardCharsets;
import java.util.concurrent.Semaphore;
import java.util.concurrent.TimeUnit;
import java.util.function.Consumer;

/**
 * Device list jobs (issue 6, JOBS J14/J15): a licensed client adds, renames and deletes devices
 * through the Setup binder, the list is read back from the files by a new DeviceManager, exported
 * and imported again, and read through the Control binder with its change notification.
 */
@RunWith(RobolectricTestRunner.class)
public class DeviceStoreTest {

	private ServiceTestHost host;
	private IBinder setup;
	private long session;
	private DeviceManager manager;
	private final java.util.List<DeviceManager> extraManagers = new java.util.ArrayList<>();

	@Before
	public void startService() throws Exception {
		ServiceTestHost.license();
		host = ServiceTestHost.start();
		waitFor(DeviceManager::isReady);
		manager = DeviceManager.getInstance();
		setup = host.bind(new String(Keys.SETUP_DESCRIPTOR_KEY), null);
		session = call(setup, Keys.SETUP_DESCRIPTOR_KEY, 4, p -> { }).readLong();
	}

	@After
	public void stopService() {
		for (DeviceManager extra : extraManagers)
			extra.shutdown();
		host.stop();
	}

	@Test
	public void addedRenamedAndDeletedDevicesAreWhatANewManagerLoads() throws Exception {
		Device tv = addByCodeset("Samsung", "UN40", "Living room", "T0001");
		Device spare = addCustom("Box", "Custom", "Spare");
		assertTrue(tv.Functions.size() > 3);

		setupInt(9, p -> p.writeInt(spare.Id));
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

		assertEquals(0, setupInt(17, p -> { p.writeInt(tv.Id); p.writeString("Bedroom"); }));
		DeviceManager reloaded = loadFresh();
		assertEquals("Bedroom", reloaded.getDevices()[0].Name);
		assertEquals("T0001", reloaded.findDeviceById(tv.Id).codesetId);
	}

	/** A new DeviceManager beside the service's own, loading the same files. */
	private DeviceManager loadFresh() throws Exception {
		DeviceManager fresh = new DeviceManager(host.service, manager.getDriver(), null);
		extraManagers.add(fresh);
		waitFor(DeviceManager::isReady);
		return fresh;
	}

	@Test
	public void importOfAnExportGivesTheSameDevicesAndAnOlderFileIsRefused() throws Exception {
		Device tv = addByCodeset("Sony", "KDL", "Den", "T0020");
		Device box = addCustom("Box", "Custom", "Spare");
		byte[] exported = call(setup, Keys.SETUP_DESCRIPTOR_KEY, 65, this::auth).createByteArray();
		assertTrue(exported.length > 0);

		setupInt(9, p -> p.writeInt(box.Id));
		setupInt(9, p -> p.writeInt(tv.Id));
		assertEquals(0, manager.getDeviceCount());

		// a file of an older format (FILEVER below 2.0) is refused; the list stays as it is
		String xml = new String(XorCipher.xorWithKey(exported), StandardCharsets.UTF_16);
		assertTrue(xml.contains("FILEVER=\"2.0\""));
		byte[] older = XorCipher.xorWithKey(xml.replace("FILEVER=\"2.0\"", "FILEVER=\"1.0\"")
				.getBytes(StandardCharsets.UTF_16));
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
		IBinder control = host.bind(new String(Keys.CONTROL_DESCRIPTOR_KEY), null);
		Semaphore changes = new Semaphore(0);
		IControlCallback.Stub callback = new IControlCallback.Stub() {
			@Override
			public void devicesChanged() {
				changes.release();
			}
		};
		call(control, Keys.CONTROL_DESCRIPTOR_KEY, 11, p -> p.writeStrongBinder(callback));

		Device tv = addByCodeset("Samsung", "UN40", "Living room", "T0001");
		assertTrue(changes.tryAcquire(10, TimeUnit.SECONDS));

		assertEquals(1, call(control, Keys.CONTROL_DESCRIPTOR_KEY, 9, p -> { }).readInt());
		Device[] list = call(control, Keys.CONTROL_DESCRIPTOR_KEY, 8, p -> { }).createTypedArray(Device.CREATOR);
		assertEquals(1, list.length);
		assertEquals(tv.Id, list[0].Id);
		Parcel one = call(control, Keys.CONTROL_DESCRIPTOR_KEY, 10, p -> p.writeInt(0));
		assertEquals(1, one.readInt());
		assertEquals("Living room", Device.CREATOR.createFromParcel(one).Name);
		assertEquals(0, call(control, Keys.CONTROL_DESCRIPTOR_KEY, 10, p -> p.writeInt(1)).readInt());
		assertEquals(0, call(control, Keys.CONTROL_DESCRIPTOR_KEY, 17, p -> { }).createTypedArray(
				com.elvora.control.AirConDevice.CREATOR).length);

		changes.drainPermits();
		call(control, Keys.CONTROL_DESCRIPTOR_KEY, 12, p -> p.writeStrongBinder(callback));
		setupInt(17, p -> { p.writeInt(tv.Id); p.writeString("Kitchen"); });
		assertEquals(0, changes.availablePermits());
		assertEquals("Kitchen", manager.getDeviceById(tv.Id).name);
	}

	private Device addByCodeset(String brand, String model, String name, String codeset) throws Exception {
		return device(call(setup, Keys.SETUP_DESCRIPTOR_KEY, 53, p -> {
			auth(p);
			p.writeString(brand);
			p.writeString(model);
			p.writeString(name);
			p.writeString(codeset);
		}));
	}

	private Device addCustom(String model, String brand, String name) throws Exception {
		return device(call(setup, Keys.SETUP_DESCRIPTOR_KEY, 49, p -> {
			auth(p);
			p.writeString(model);
			p.writeString(brand);
			p.writeString(name);
		}));
	}

	private int importConfig(byte[] config) throws Exception {
		return setupInt(66, p -> {
			p.writeInt(config.length);
			p.writeByteArray(config);
		});
	}

	private static Device device(Parcel reply) {
		assertEquals("device added", 1, reply.readInt());
		Device device = Device.CREATOR.createFromParcel(reply);
		assertNotNull(device);
		return device;
	}

	private static int[] functionIds(Device device) {
		int[] ids = new int[device.Functions.size()];
		for (int i = 0; i < ids.length; i++)
			ids[i] = ((IRFunction) device.Functions.get(i)).Id;
		return ids;
	}

	private void auth(Parcel p) {
		p.writeLong(session);
		p.writeString(ServiceTestHost.token(ServiceTestHost.PV)); // a fresh token: one lasts a few seconds
	}

	/** A Setup call that takes (session, token, args...) and answers an int. */
	private int setupInt(int code, Consumer<Parcel> args) throws Exception {
		return call(setup, Keys.SETUP_DESCRIPTOR_KEY, code, p -> {
			auth(p);
			args.accept(p);
		}).readInt();
	}

	/** Transacts like a client: descriptor, arguments; returns the reply past the no-exception mark. */
	static Parcel call(IBinder binder, byte[] descriptor, int code, Consumer<Parcel> args) throws Exception {
		Parcel data = Parcel.obtain();
		Parcel reply = Parcel.obtain();
		data.writeInterfaceToken(new String(descriptor));
		args.accept(data);
		data.setDataPosition(0);
		assertTrue("transaction " + code, binder.transact(code, data, reply, 0));
		reply.setDataPosition(0);
		reply.readException();
		data.recycle();
		return reply;
	}

	static void waitFor(java.util.function.BooleanSupplier condition) throws InterruptedException {
		long end = System.currentTimeMillis() + 30000;
		while (!condition.getAsBoolean()) {
			assertTrue("condition not met in 30 s", System.currentTimeMillis() < end);
			Thread.sleep(50);
		}
	}
}
