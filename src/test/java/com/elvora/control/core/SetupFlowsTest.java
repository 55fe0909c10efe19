package com.elvora.control.core;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.os.Bundle;
import android.os.IBinder;
import android.os.Parcel;

import com.elvora.ServiceTestHost;
import com.elvora.control.Device;
import com.elvora.control.IRAction;
import com.elvora.control.IRFunction;
import com.elvora.control.SetupMapResult;
import com.elvora.stubs.blaster.BlasterStandIn;
import com.elvora.stubs.blaster.ZipIrDecoder;
import com.elvora.util.Keys;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;

/**
 * Setup flows of issue 9 (JOBS J2, J3, J10, J11, J12) run by a licensed client through the Setup
 * and Quickset binders, with the engine stand-in's shipped catalogue and the blaster stand-in behind.
 */
@RunWith(RobolectricTestRunner.class)
public class SetupFlowsTest {

	private static final String SETUP = new String(Keys.SETUP_DESCRIPTOR_KEY);
	private static final long WAIT = 20000;

	private ServiceTestHost host;
	private IBinder setup;
	private String key;
	private long session;

	@Before
	public void startService() throws Exception {
		QuicksetService.setRegion(8);	// the shipped China catalogue
		ServiceTestHost.license();
		host = ServiceTestHost.start();
		long end = System.currentTimeMillis() + WAIT;
		while (!DeviceManager.isReady() && System.currentTimeMillis() < end)
			Thread.sleep(20);
		assertTrue("device manager ready", DeviceManager.isReady());
		setup = host.bind(SETUP, null);
		key = ServiceTestHost.token(ServiceTestHost.PV);
		session = call(setup, 4).readLong();
	}

	@After
	public void stopService() {
		host.stop();
	}

	/** J11 + J10: the appliance answers to the codes of the Samsung brand's second codeset. */
	@Test
	public void setupMapFindsTheAppliancesCodesetAndAddsThatDevice() throws Exception {
		int samsung = selectBrand("TV", "Samsung");
		assertEquals(3, call(setup, 13, session, key, samsung).readInt());

		// J10: try candidate codeset 1 on the appliance; what its test keys send is what it obeys
		String[] testKeys = call(setup, 18, session, key, 1).createStringArray();
		assertTrue(Arrays.toString(testKeys), testKeys.length > 0);
		Map<String, String> appliance = new HashMap<String, String>();
		for (int i = 0; i < testKeys.length; i++)
			appliance.put(testKeys[i], send(19, i));

		// J11: the map asks for one key at a time until one candidate is left
		assertEquals(1, call(setup, 32, session, key, samsung).readInt());
		SetupMapResult step = mapResult(call(setup, 33, session, key, samsung, 0, 0));
		assertEquals(3, call(setup, 51, session, key).readInt());
		for (int n = 0; step.Status != 7; n++) {
			assertTrue("map did not end: status " + step.Status, n < 6 && step.FunctionId > 0);
			String expected = appliance.get(step.FunctionLabel);
			assertNotNull("appliance knows " + step.FunctionLabel, expected);
			boolean reacted = expected.equals(send(19, step.CurrentTestKeyIndex));
			step = mapResult(call(setup, 34, session, key, reacted));
			if (step.Status != 7)
				step = mapResult(call(setup, 35, session, key));
		}
		assertEquals(1, step.CurrentCandidatesCount);
		assertEquals(7, call(setup, 38, session, key).readInt());

		Device device = device(call(setup, 36, session, key));
		assertNotNull("device added", device);
		assertTrue(ids(deviceList()).contains(device.Id));
		assertTrue(call(setup, 25, session, key).readString().contains("<Codes Count=\"1\">"));
		assertEquals(0, call(setup, 21, session, key).readInt());
		// the device found sends the appliance's menu signal
		assertEquals(appliance.get("Menu"), sendControl(device.Id, KeyLabelTable.findLabelId("Menu")));
	}

	/** J12: a TV added by codeset after a projector codeset was tried has the TV codeset's functions. */
	@Test
	public void deviceAddedByCodesetHasItsFunctionsAndSendsThem() throws Exception {
		selectBrand("Projector", "Epson");
		call(setup, 13, session, key, 0);
		assertTrue(call(setup, 18, session, key, 0).createStringArray().length > 0);
		send(19, 0);

		Device tv = device(call(setup, 53, session, key, "Samsung", "UE40", "Living room", "T0001"));
		assertNotNull("device added", tv);
		assertEquals("Living room", tv.Name);
		int[] keyMap = QuicksetService.getInstance().getKeyMap("T0001");
		assertArrayEquals(keyMap, functionIds(tv));
		assertTrue(ids(deviceList()).contains(tv.Id));
		int channelUp = KeyLabelTable.findLabelId("channel up");
		assertTrue(Arrays.toString(keyMap), contains(keyMap, channelUp));
		assertNotNull(sendControl(tv.Id, channelUp));

		// a custom device (placeholder codeset) joins the list without functions
		Device custom = device(call(setup, 49, session, key, "Lamp", "Acme", "Hall light"));
		assertEquals(0, custom.Functions.size());
		assertTrue(ids(deviceList()).containsAll(Arrays.asList(tv.Id, custom.Id)));
	}

	/** J2 + J12 through the Quickset binder: bind key, activate, licence status, add devices. */
	@Test
	public void quicksetBinderNeedsTheKeyAndAddsDevices() throws Exception {
		String qsAction = new String(Keys.QUICKSET_DESCRIPTOR_KEY);
		Bundle wrongKey = new Bundle();
		wrongKey.putByteArray("Key", ServiceTestHost.PB);
		assertNull(host.bind(qsAction, wrongKey));
		Bundle extras = new Bundle();
		extras.putByteArray("Key", ServiceTestHost.PV);
		IBinder qs = host.bind(qsAction, extras);
		assertNotNull(qs);

		assertEquals(1, qsCall(qs, 0, key).readInt());
		assertEquals(0, qsCall(qs, 0, "not a token").readInt());
		assertEquals(1, qsCall(qs, 1).readInt());

		Device bedroom = device(qsCall(qs, 3, key, "TV", "Bedroom", "T0010", "LG"));
		assertEquals("Bedroom", bedroom.Name);
		assertEquals("LG", bedroom.Brand);
		assertArrayEquals(QuicksetService.getInstance().getKeyMap("T0010"), functionIds(bedroom));
		Device kitchen = device(qsCall(qs, 13, key, "TV", "Kitchen", "T0020", "Sony", "KD-40"));
		assertArrayEquals(QuicksetService.getInstance().getKeyMap("T0020"), functionIds(kitchen));
		assertTrue(ids(deviceList()).containsAll(Arrays.asList(bedroom.Id, kitchen.Id)));
	}

	/** J3 + J2: the session id and the PV token are both checked (6 stale session, 10 wrong key). */
	@Test
	public void wrongTokenAndStaleSessionAreRefused() throws Exception {
		long stale = session;
		while (System.currentTimeMillis() == stale)
			Thread.sleep(1);
		session = call(setup, 4).readLong();
		assertEquals(0, call(setup, 24, session).readInt());
		assertEquals(6, call(setup, 24, stale).readInt());
		assertEquals(6, call(setup, 21, stale, key).readInt());

		assertEquals(0, call(setup, 10, stale, key).createStringArray().length);
		assertEquals(6, call(setup, 22).readInt());
		assertEquals(0, call(setup, 15, stale, key, -1).readInt());
		assertEquals(6, call(setup, 22).readInt());

		String pbToken = ServiceTestHost.token(ServiceTestHost.PB);
		assertEquals(0, call(setup, 15, session, pbToken, -1).readInt());
		assertEquals(10, call(setup, 22).readInt());
		assertEquals(0, call(setup, 15, session, "bad", -1).readInt());
		assertEquals(10, call(setup, 22).readInt());
		assertEquals(0, call(setup, 1, "bad").readInt());
		assertEquals(10, call(setup, 22).readInt());

		assertEquals(1, call(setup, 1, key).readInt());
		assertTrue(call(setup, 10, session, key).createStringArray().length > 0);
		assertEquals(0, call(setup, 22).readInt());
	}

	/** J10 rules: test keys follow the key priority and the codeset's functions; bad indices send nothing. */
	@Test
	public void tryingCandidateCodesetsFollowsTheKeyRules() throws Exception {
		int lg = selectBrand("TV", "LG");
		assertEquals(2, call(setup, 13, session, key, lg).readInt());
		// T0010 has every base key; T0011 lacks "record", so the next priority key fills in
		String[] full = call(setup, 18, session, key, 0).createStringArray();
		String[] lacking = call(setup, 18, session, key, 1).createStringArray();
		assertEquals(4, full.length);
		assertEquals(Arrays.asList(full).subList(0, 3), Arrays.asList(lacking).subList(0, 3));
		assertTrue(Arrays.asList(full).contains("Record"));
		assertTrue(!Arrays.asList(lacking).contains("Record") && lacking.length == 4);
		assertEquals(0, call(setup, 18, session, key, 2).createStringArray().length);
		assertArrayEquals(QuicksetService.getInstance().getKeyMap("T0010"), call(setup, 29, session, key, 0).createIntArray());
		call(setup, 18, session, key, 1);

		int frames = host.blaster.getFrames(BlasterStandIn.CMD_SEND).size();
		assertEquals(2, call(setup, 19, session, key, 4).readInt());
		assertEquals(10, call(setup, 19, session, "bad", 0).readInt());
		assertEquals(frames, host.blaster.getFrames(BlasterStandIn.CMD_SEND).size());
		assertNotNull(send(19, 3));
	}

	/** J11 without a map for the brand (LG in the China region): the codesets are tried in turn. */
	@Test
	public void brandWithoutMapIsWalkedCodesetByCodeset() throws Exception {
		int lg = selectBrand("TV", "LG");
		assertEquals(2, call(setup, 13, session, key, lg).readInt());
		SetupMapResult step = mapResult(call(setup, 33, session, key, lg, 0, 0));
		assertEquals(1, step.Status);
		assertEquals(2, step.CurrentCandidatesCount);
		assertEquals(0, step.CurrentBestMatchCodeIndex);
		send(19, step.CurrentTestKeyIndex);
		step = mapResult(call(setup, 34, session, key, false));
		assertEquals(1, step.CurrentBestMatchCodeIndex);
		assertEquals(1, step.CurrentCandidatesCount);
		send(19, step.CurrentTestKeyIndex);
		step = mapResult(call(setup, 34, session, key, true));
		assertEquals(7, step.Status);
		Device device = device(call(setup, 37, session, key, "Den TV"));
		assertArrayEquals(QuicksetService.getInstance().getKeyMap("T0011"), functionIds(device));
	}

	// ---- client side helpers

	private int selectBrand(String type, String brand) throws Exception {
		int typeIndex = Arrays.asList(call(setup, 10, session, key).createStringArray()).indexOf(type);
		String[] brands = call(setup, 12, session, key, typeIndex).createStringArray();
		int index = Arrays.asList(brands).indexOf(brand);
		assertTrue(brand + " in " + Arrays.toString(brands), index >= 0);
		return index;
	}

	/** Sends a test key through the given Setup code and returns the IR signal of the 0x23 frame. */
	private String send(int code, int index) throws Exception {
		int from = host.blaster.getFrames().size();
		assertEquals(0, call(setup, code, session, key, index).readInt());
		BlasterStandIn.Frame frame = host.blaster.waitForFrame(BlasterStandIn.CMD_SEND, from, WAIT);
		assertNotNull("0x23 frame", frame);
		return signal(frame);
	}

	private String sendControl(int deviceId, int functionId) throws Exception {
		IControlStub control = (IControlStub) host.bind(new String(Keys.CONTROL_DESCRIPTOR_KEY), null);
		int from = host.blaster.getFrames().size();
		assertEquals(0, control.sendIR(new IRAction(deviceId, functionId, 0)));
		BlasterStandIn.Frame frame = host.blaster.waitForFrame(BlasterStandIn.CMD_SEND, from, WAIT);
		assertNotNull("0x23 frame", frame);
		return signal(frame);
	}

	/** The IR signal a 0x23 frame sends: [zone, key] + ZipIR data + checksum pair. */
	private static String signal(BlasterStandIn.Frame frame) {
		ZipIrDecoder.Signal signal = ZipIrDecoder.decode(Arrays.copyOfRange(frame.payload, 2, frame.payload.length - 2));
		assertNotNull("ZipIR data", signal);
		return signal.carrier + ":" + Arrays.toString(signal.pressPulses());
	}

	private java.util.List<Device> deviceList() throws Exception {
		return Arrays.asList(call(setup, 8, key).createTypedArray(Device.CREATOR));
	}

	private static java.util.List<Integer> ids(java.util.List<Device> devices) {
		java.util.List<Integer> ids = new java.util.ArrayList<Integer>();
		for (Device d : devices)
			ids.add(d.Id);
		return ids;
	}

	private static int[] functionIds(Device device) {
		int[] ids = new int[device.Functions.size()];
		for (int i = 0; i < ids.length; i++)
			ids[i] = ((IRFunction) device.Functions.get(i)).Id;
		return ids;
	}

	private static boolean contains(int[] values, int value) {
		for (int v : values)
			if (v == value)
				return true;
		return false;
	}

	private static Device device(Parcel reply) {
		return reply.readInt() == 1 ? Device.CREATOR.createFromParcel(reply) : null;
	}

	private static SetupMapResult mapResult(Parcel reply) {
		assertEquals(1, reply.readInt());
		return SetupMapResult.CREATOR.createFromParcel(reply);
	}

	private Parcel qsCall(IBinder qs, int code, Object... args) throws Exception {
		return transact(qs, QuicksetService.descriptor, IBinder.FIRST_CALL_TRANSACTION + code, args);
	}

	private static Parcel call(IBinder binder, int code, Object... args) throws Exception {
		return transact(binder, SETUP, code, args);
	}

	private static Parcel transact(IBinder binder, String descriptor, int code, Object... args) throws Exception {
		Parcel data = Parcel.obtain();
		Parcel reply = Parcel.obtain();
		data.writeInterfaceToken(descriptor);
		for (Object arg : args) {
			if (arg instanceof Long)
				data.writeLong((Long) arg);
			else if (arg instanceof Integer)
				data.writeInt((Integer) arg);
			else if (arg instanceof Boolean)
				data.writeInt((Boolean) arg ? 1 : 0);
			else
				data.writeString((String) arg);
		}
		assertTrue(binder.transact(code, data, reply, 0));
		reply.setDataPosition(0);
		reply.readException();
		return reply;
	}
}
