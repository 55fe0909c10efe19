package com.elvora.control.core;

import static com.elvora.ServiceTestHost.device;
import static com.elvora.ServiceTestHost.functionIds;
import static com.elvora.ServiceTestHost.token;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.os.Parcel;

import com.elvora.ServiceTestHost;
import com.elvora.control.Device;
import com.elvora.control.IRAction;
import com.elvora.control.SetupMapResult;
import com.elvora.stubs.blaster.BlasterStandIn;
import com.elvora.stubs.blaster.ZipIrDecoder;

import org.junit.Rule;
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

	/**
	 * JUnit builds a new test instance for each test method, so every test gets its own licensed
	 * host, and every helper below goes through it.
	 */
	@Rule
	public final ServiceTestHost host = ServiceTestHost.licensed();

	/** J11 + J10: the appliance answers to the codes of the Samsung brand's second codeset. */
	@Test
	public void setupMapFindsTheAppliancesCodesetAndAddsThatDevice() throws Exception {
		// selectBrand returns the brand's index in the list for the type, and it is this index,
		// not the name, that codes 13, 32 and 33 take.
		int samsung = selectBrand("TV", "Samsung");
		assertEquals(3, host.setup(13, samsung).readInt());

		// J10: try candidate codeset 1 on the appliance; what its test keys send is what it obeys
		String[] testKeys = host.setup(18, 1).createStringArray();
		// The array goes into the message so that a failure shows which keys came back.
		assertTrue(Arrays.toString(testKeys), testKeys.length > 0);
		// Stands in for the physical appliance: for each test-key label it keeps the signal string
		// that candidate codeset 1 sends, so the appliance obeys exactly codeset 1's signals.
		Map<String, String> appliance = new HashMap<String, String>();
		// Index i follows the order of testKeys because code 19 takes the test-key index, not the
		// label.
		for (int i = 0; i < testKeys.length; i++)
			appliance.put(testKeys[i], send(19, i));

		// J11: the map asks for one key at a time until one candidate is left
		assertEquals(1, host.setup(32, samsung).readInt());
		// The map starts at 0, 0; mapResult asserts the leading 1 before reading the
		// SetupMapResult.
		SetupMapResult step = mapResult(host.setup(33, samsung, 0, 0));
		assertEquals(3, host.setup(51).readInt());
		// Each round sends the key the map asks for, compares it with the appliance's signal for
		// that label, answers code 34 with the outcome and, unless status 7 ended the map, asks
		// code 35 for the next step; the n < 6 cap makes a map that never narrows fail rather than
		// loop forever.
		for (int n = 0; step.Status != 7; n++) {
			assertTrue("map did not end: status " + step.Status, n < 6 && step.FunctionId > 0);
			// The asked label must be one of codeset 1's test keys, otherwise the appliance has no
			// answer to give.
			String expected = appliance.get(step.FunctionLabel);
			assertNotNull("appliance knows " + step.FunctionLabel, expected);
			// The candidate "reacted" only when the carrier and press pulses it sends for that key
			// equal the appliance's recorded ones.
			boolean reacted = expected.equals(send(19, step.CurrentTestKeyIndex));
			step = mapResult(host.setup(34, reacted));
			// Code 35 is skipped once code 34 has already ended the map with status 7.
			if (step.Status != 7)
				step = mapResult(host.setup(35));
		}
		assertEquals(1, step.CurrentCandidatesCount);
		assertEquals(7, host.setup(38).readInt());

		// The device code 36 returns must show up in the list that code 8 gives.
		Device device = device(host.setup(36));
		assertTrue(ids(deviceList()).contains(device.Id));
		// The string from code 25 is expected to hold exactly one codes entry, the codeset the map
		// settled on.
		assertTrue(host.setup(25).readString().contains("<Codes Count=\"1\">"));
		assertEquals(0, host.setup(21).readInt());
		// the device found sends the appliance's menu signal
		assertEquals(appliance.get("Menu"), sendControl(device.Id, KeyLabelTable.findLabelId("Menu")));
	}

	/** J12: a TV added by codeset after a projector codeset was tried has the TV codeset's functions. */
	@Test
	public void deviceAddedByCodesetHasItsFunctionsAndSendsThem() throws Exception {
		// A projector codeset is selected and tried first, so the TV added afterwards must not
		// take over its functions.
		selectBrand("Projector", "Epson");
		host.setup(13, 0);
		assertTrue(host.setup(18, 0).createStringArray().length > 0);
		send(19, 0);

		// Code 53 takes brand, model, name and codeset id, and adds a device from that codeset
		// directly, without any map.
		Device tv = device(host.setup(53, "Samsung", "UE40", "Living room", "T0001"));
		assertEquals("Living room", tv.Name);
		// assertArrayEquals also checks order, so the device's function ids must follow the
		// codeset's key map exactly.
		int[] keyMap = QuicksetService.getInstance().getKeyMap("T0001");
		assertArrayEquals(keyMap, functionIds(tv));
		assertTrue(ids(deviceList()).contains(tv.Id));
		int channelUp = KeyLabelTable.findLabelId("channel up");
		assertTrue(Arrays.toString(keyMap), Arrays.stream(keyMap).anyMatch(k -> k == channelUp));
		// sendControl itself asserts that sendIR returned 0 before it decodes the recorded frame.
		assertNotNull(sendControl(tv.Id, channelUp));
		// an unknown codeset adds no device, on the retry either
		assertEquals(0, host.setup(53, "Ghost", "Ghost", "Ghost", "T9999").readInt());
		// The test expects code 22 to report 2 after the unknown-codeset add was refused.
		assertEquals(2, host.setupPlain(22).readInt());

		// a custom device (placeholder codeset) joins the list without functions
		Device custom = device(host.setup(49, "Lamp", "Acme", "Hall light"));
		assertEquals(0, custom.Functions.size());
		assertTrue(ids(deviceList()).containsAll(Arrays.asList(tv.Id, custom.Id)));
	}

	/** J2 + J12 through the Quickset binder: bind key, activate, licence status, add devices. */
	@Test
	public void quicksetBinderNeedsTheKeyAndAddsDevices() throws Exception {
		// Code 1 of the Quickset binder accepts the PV token (1) and refuses a string that is not
		// a token (0).
		assertEquals(1, host.qs(1, token()).readInt());
		assertEquals(0, host.qs(1, "not a token").readInt());
		assertEquals(1, host.qs(2).readInt());

		// The Quickset add takes token, type, name, codeset id and brand, in a different order
		// from Setup code 53; code 14 adds a model after the brand.
		Device bedroom = device(host.qs(4, token(), "TV", "Bedroom", "T0010", "LG"));
		assertEquals("Bedroom", bedroom.Name);
		assertEquals("LG", bedroom.Brand);
		assertArrayEquals(QuicksetService.getInstance().getKeyMap("T0010"), functionIds(bedroom));
		Device kitchen = device(host.qs(14, token(), "TV", "Kitchen", "T0020", "Sony", "KD-40"));
		assertArrayEquals(QuicksetService.getInstance().getKeyMap("T0020"), functionIds(kitchen));
		assertTrue(ids(deviceList()).containsAll(Arrays.asList(bedroom.Id, kitchen.Id)));
	}

	/** J3 + J2: the session id and the PV token are both checked (6 stale session, 10 wrong key). */
	@Test
	public void wrongTokenAndStaleSessionAreRefused() throws Exception {
		// Keeps the id of the session the host opened, which openSession below turns stale.
		long stale = host.session;
		// The test waits for the clock to pass a millisecond, so the new session is not opened in
		// the same millisecond as the old one.
		ServiceTestHost.waitFor("a new millisecond", () -> System.currentTimeMillis() != stale);
		long session = host.openSession();
		// The same code gives 0 with the current session and 6 with the stale one, as the test's
		// comment names.
		assertEquals(0, host.setupPlain(24, session).readInt());
		assertEquals(6, host.setupPlain(24, stale).readInt());
		assertEquals(6, host.setupPlain(21, stale, token()).readInt());

		// A stale session is refused even with the right token: the list comes back empty and code
		// 22 reports 6.
		assertEquals(0, host.setupPlain(10, stale, token()).createStringArray().length);
		assertEquals(6, host.setupPlain(22).readInt());
		assertEquals(0, host.setupPlain(15, stale, token(), -1).readInt());
		assertEquals(6, host.setupPlain(22).readInt());

		// With the current session, the PB token or a plain string is refused with 10, so both the
		// session and the key are checked.
		assertEquals(0, host.setupPlain(15, session, ServiceTestHost.token(ServiceTestHost.PB), -1).readInt());
		assertEquals(10, host.setupPlain(22).readInt());
		assertEquals(0, host.setupPlain(15, session, "bad", -1).readInt());
		assertEquals(10, host.setupPlain(22).readInt());
		assertEquals(0, host.setupPlain(1, "bad").readInt());
		assertEquals(10, host.setupPlain(22).readInt());

		// Code 1 with the right token answers 1; after it, plain setup calls work again and code
		// 22 reports 0.
		assertEquals(1, host.setupPlain(1, token()).readInt());
		assertTrue(host.setup(10).createStringArray().length > 0);
		assertEquals(0, host.setupPlain(22).readInt());
	}

	/** J10 rules: test keys follow the key priority and the codeset's functions; bad indices send nothing. */
	@Test
	public void tryingCandidateCodesetsFollowsTheKeyRules() throws Exception {
		int lg = selectBrand("TV", "LG");
		// The test expects 2 here, matching the two candidates, 0 and 1, that the calls below try.
		assertEquals(2, host.setup(13, lg).readInt());
		// T0010 has every base key; T0011 lacks "record", so the next priority key fills in
		String[] full = host.setup(18, 0).createStringArray();
		String[] lacking = host.setup(18, 1).createStringArray();
		// Four test keys: the first three are shared by both candidates, and the fourth differs
		// where the second codeset lacks a key.
		assertEquals(4, full.length);
		assertEquals(Arrays.asList(full).subList(0, 3), Arrays.asList(lacking).subList(0, 3));
		assertTrue(Arrays.asList(full).contains("Record"));
		assertTrue(!Arrays.asList(lacking).contains("Record") && lacking.length == 4);
		// Index 2 lies past the two candidates and gives an empty array.
		assertEquals(0, host.setup(18, 2).createStringArray().length);
		// Code 29 with index 0 must give the first candidate's key map, here T0010's.
		assertArrayEquals(QuicksetService.getInstance().getKeyMap("T0010"), host.setup(29, 0).createIntArray());
		// Candidate 1 is selected again so that the sends below use its four test keys.
		host.setup(18, 1);

		// The count of 0x23 frames is taken before the bad calls, to prove that they reach the
		// blaster not at all.
		int frames = host.blaster.getFrames(BlasterStandIn.CMD_SEND).size();
		// Index 4 lies past the four test keys, so the send is refused with 2.
		assertEquals(2, host.setup(19, 4).readInt());
		assertEquals(10, host.setupPlain(19, host.session, "bad", 0).readInt());
		assertEquals(frames, host.blaster.getFrames(BlasterStandIn.CMD_SEND).size());
		// Index 3 is the last valid key and does produce a frame.
		assertNotNull(send(19, 3));
	}

	/** J11 without a map for the brand (LG in the China region): the codesets are tried in turn. */
	@Test
	public void brandWithoutMapIsWalkedCodesetByCodeset() throws Exception {
		int lg = selectBrand("TV", "LG");
		assertEquals(2, host.setup(13, lg).readInt());
		// Without a map the walk tries the codesets in order: status 1, both candidates left, best
		// match codeset 0.
		SetupMapResult step = mapResult(host.setup(33, lg, 0, 0));
		assertEquals(1, step.Status);
		assertEquals(2, step.CurrentCandidatesCount);
		assertEquals(0, step.CurrentBestMatchCodeIndex);
		send(19, step.CurrentTestKeyIndex);
		// Answering false drops codeset 0, which leaves codeset 1 as the best match and the only
		// candidate; answering true on it ends with status 7.
		step = mapResult(host.setup(34, false));
		assertEquals(1, step.CurrentBestMatchCodeIndex);
		assertEquals(1, step.CurrentCandidatesCount);
		send(19, step.CurrentTestKeyIndex);
		step = mapResult(host.setup(34, true));
		assertEquals(7, step.Status);
		// Code 37 adds the found device under a name; its functions are those of T0011, the second
		// codeset.
		Device device = device(host.setup(37, "Den TV"));
		assertArrayEquals(QuicksetService.getInstance().getKeyMap("T0011"), functionIds(device));

		// an air conditioner has no setup map: refused (1), with no simulated map in its place
		int aerona = selectBrand("Aircon", "Aerona");
		host.setup(13, aerona);
		host.setup(33, aerona, 0, 0);
		assertEquals(1, host.setupPlain(22).readInt());
	}

	// ---- client side helpers

	private int selectBrand(String type, String brand) {
		// Code 10 lists the types and code 12 lists the brands of the type at the given index.
		int typeIndex = Arrays.asList(host.setup(10).createStringArray()).indexOf(type);
		String[] brands = host.setup(12, typeIndex).createStringArray();
		int index = Arrays.asList(brands).indexOf(brand);
		assertTrue(brand + " in " + Arrays.toString(brands), index >= 0);
		return index;
	}

	/** Sends a test key through the given Setup code and returns the IR signal of the 0x23 frame. */
	private String send(int code, int index) {
		// The frame count is taken first, so host.frame looks only at frames this call caused; the
		// code must reply 0.
		int from = host.blaster.getFrames().size();
		assertEquals(0, host.setup(code, index).readInt());
		return signal(host.frame(BlasterStandIn.CMD_SEND, from));
	}

	private String sendControl(int deviceId, int functionId) {
		int from = host.blaster.getFrames().size();
		// Goes through the Control binder instead of Setup, with IRAction(deviceId, functionId,
		// 0).
		assertEquals(0, ((IControlStub) host.controlBinder()).sendIR(new IRAction(deviceId, functionId, 0)));
		return signal(host.frame(BlasterStandIn.CMD_SEND, from));
	}

	/**
	 * For example, a carrier of 38000 with press pulses 9000 and 4500 gives "38000:[9000, 4500]";
	 * tests compare these strings instead of raw frames.
	 */
	private static String signal(BlasterStandIn.Frame frame) {
		ZipIrDecoder.Signal signal = ServiceTestHost.signal(frame);
		return signal.carrier + ":" + Arrays.toString(signal.pressPulses());
	}

	private java.util.List<Device> deviceList() {
		// The device list needs the token; Device.CREATOR reads the typed array from the reply.
		return Arrays.asList(host.setupPlain(8, token()).createTypedArray(Device.CREATOR));
	}

	private static java.util.List<Integer> ids(java.util.List<Device> devices) {
		java.util.List<Integer> ids = new java.util.ArrayList<Integer>();
		for (Device d : devices)
			ids.add(d.Id);
		return ids;
	}

	private static SetupMapResult mapResult(Parcel reply) {
		// Every map reply starts with an int that must be 1; any other value fails the test before
		// the SetupMapResult is parsed.
		assertEquals(1, reply.readInt());
		return SetupMapResult.CREATOR.createFromParcel(reply);
	}
}
