/*
 * Tests that an air conditioner from codeset Z0001 is driven by state through the Control binder.
 * Each test licenses and starts a service host, adds one AC device through the Setup service, and
 * registers a state callback that records every statesChanged call. It then runs Control
 * transactions (EXECUTE, SEND_IR, REGISTER). It checks three things: the reply codes, the recorded
 * states and widgets, and the IR frames the blaster received. The frames are decoded back into the
 * six Z0001 bytes. tearDown restores the shared CodesetLibrary expiry and stops the host, so the
 * next test starts from a fresh service.
 */
package com.elvora.codeset;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import com.elvora.ServiceTestHost;
import com.elvora.control.AirConDevice;
import com.elvora.control.AirConState;
import com.elvora.control.AirConWidgetStatus;
import com.elvora.control.IACStateChangedCallback;
import com.elvora.control.IRAction;
import com.elvora.control.core.SetupService;
import com.elvora.stubs.blaster.BlasterStandIn;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.List;

/**
 * J18: an air conditioner added from codeset Z0001 (asset qsdb6.txt) controlled by state through
 * the Control binder. Z0001 frame: 6 bytes sent LSB first after a 9000/4500 lead; power bit 8,
 * temperature code (degrees - 16) in bits 16-20, the pressed key's code in byte 4.
 */
@RunWith(RobolectricTestRunner.class)
public class AirConStateControlTest {
	/**
	 * Function ids of the Z0001 device; the code of the pressed function comes back in frame byte
	 * 4.
	 */
	private static final int POWER = 1, TEMP_UP = 3, TEMP_DOWN = 4;
	/**
	 * Control binder transaction codes used by these tests; STATUS is expected to be refused on
	 * this binder.
	 */
	private static final int REGISTER = 16, GET_AC_DEVICES = 17, EXECUTE = 19, SEND_IR = 1, STATUS = 13;

	private ServiceTestHost host;
	/** states and widgets of every statesChanged call, in order */
	private final List<AirConState[]> states = new ArrayList<>();
	/**
	 * Kept in step with states: entry n of both lists comes from the same callback call.
	 */
	private final List<AirConWidgetStatus[]> widgets = new ArrayList<>();
	/**
	 * Registration triggers one call with the initial states, so states.size() is always one more
	 * than the number of accepted changes.
	 */
	private final IACStateChangedCallback.Stub callback = new IACStateChangedCallback.Stub() {
		@Override
		public void statesChanged(int function, AirConState[] s, AirConWidgetStatus[] w) {
			states.add(s);
			widgets.add(w);
		}
	};

	private int startAndAddAirCon() throws Exception {
		return startAndAddAirCon(true);
	}

	/** A licensed service (with the blaster stand-in or with nothing on the port) and an AC of codeset Z0001. */
	private int startAndAddAirCon(boolean withBlaster) throws Exception {
		ServiceTestHost.license();
		// start(null) leaves nothing on the blaster port, so every send fails.
		host = (withBlaster ? ServiceTestHost.start() : ServiceTestHost.start(null)).ready();
		AirConDevice device = ((SetupService) host.setupBinder()).addAirConDeviceByCodeset(host.session,
				ServiceTestHost.token(), "Living", "Z0001");
		assertNotNull(device);
		return device.Id;
	}

	@After
	public void tearDown() {
		// CodesetLibrary is a singleton that outlives the host, so the expiry changed by the save
		// test is put back to 24.
		CodesetLibrary.getInstance().setExpiry(24);
		if (host != null)
			host.stop();
	}

	/**
	 * The reply is a status: 0 sent, 1 not sent, 2 unknown device or function, 3 function disabled
	 * in the current state.
	 */
	private int execute(int device, int function) throws Exception {
		return host.control(EXECUTE, new IRAction(device, function, 0)).readInt();
	}

	/**
	 * State indexes used here: 0 power, 1 mode, 2 temperature.
	 */
	private AirConState last(int stateIndex) {
		return states.get(states.size() - 1)[stateIndex];
	}

	/** The frame bytes carried by a recorded 0x23 frame (IR data between zone/key and check bytes). */
	private static byte[] frameBytes(BlasterStandIn.Frame f) {
		// make holds mark and space durations: the 9000 lead mark, its space, then one mark/space
		// pair per bit. Bit n's space is at index 3 + 2n, and a space over 1000 counts as a 1.
		// Bits go in LSB first, so bit 17 sets frame[2] |= 2.
		int[] p = ServiceTestHost.signal(f).make;
		assertEquals(9000, p[0]);
		byte[] frame = new byte[6];
		for (int bit = 0; bit < 48; bit++)
			if (p[3 + 2 * bit] > 1000)
				frame[bit / 8] |= 1 << (bit % 8);
		return frame;
	}

	@Test
	public void powerOnThenTemperatureUpTwiceSendsOneFrameEachWithTheNewStates() throws Exception {
		int id = startAndAddAirCon();
		AirConDevice[] listed = host.control(GET_AC_DEVICES).createTypedArray(AirConDevice.CREATOR);
		assertEquals(1, listed.length);
		assertEquals(8, listed[0].Functions.size());
		// Registration replies 0 and sends the initial state: Off, 24 degrees.
		assertEquals(0, host.control(REGISTER, id, callback).readInt());
		assertEquals("Off", last(0).Display);
		assertEquals(24, last(2).Value);

		int[] functions = { POWER, TEMP_UP, TEMP_UP };
		int[] temps = { 24, 25, 26 };
		for (int i = 0; i < functions.length; i++) {
			int from = host.blaster.getFrames().size();
			assertEquals(0, execute(id, functions[i]));
			BlasterStandIn.Frame sent = host.frame(BlasterStandIn.CMD_SEND, from);
			// One callback per accepted change on top of the registration call, so step i leaves 2
			// + i entries.
			assertEquals(2 + i, states.size());
			assertEquals(1, last(0).Value);
			assertEquals("On", last(0).Display);
			assertEquals(temps[i], last(2).Value);
			assertEquals(temps[i] + "°C", last(2).Display);
			byte[] frame = frameBytes(sent);
			// Power bit 8 is bit 0 of frame[1]; the temperature code is the low five bits of
			// frame[2]. For example, 25 degrees gives code 9.
			assertEquals(1, frame[1] & 1);
			assertEquals(temps[i], (frame[2] & 0x1F) + 16);
			assertEquals(functions[i], frame[4]);
		}
		assertEquals(3, host.blaster.getFrames(BlasterStandIn.CMD_SEND).size());

		// sendIR on the AC device also steps the state and sends it
		int from = host.blaster.getFrames().size();
		// TEMP_DOWN from 26 degrees brings the state to 25, and the sent frame carries that value.
		assertEquals(0, host.control(SEND_IR, new IRAction(id, TEMP_DOWN, 100)).readInt());
		BlasterStandIn.Frame sent = host.frame(BlasterStandIn.CMD_SEND, from);
		assertEquals(25, last(2).Value);
		assertEquals(25, (frameBytes(sent)[2] & 0x1F) + 16);
	}

	@Test
	public void refusedChangesKeepTheStatesAndSendNothing() throws Exception {
		int id = startAndAddAirCon();
		assertEquals(0, host.control(REGISTER, id, callback).readInt());
		// power off: temperature keys are disabled
		assertFalse(widgets.get(0)[2].Enabled);
		assertTrue(widgets.get(0)[0].Enabled);
		int frames = host.blaster.getFrames(BlasterStandIn.CMD_SEND).size();

		// Function 99 is unknown to the device, so it answers 2.
		assertEquals(2, execute(id, 99));            // unknown function
		assertEquals(3, execute(id, TEMP_UP));       // disabled while off
		assertEquals(2, host.control(SEND_IR, new IRAction(id, TEMP_UP, 100)).readInt());
		assertEquals(2, execute(id + 1, POWER));     // unknown device
		assertEquals(2, host.control(REGISTER, id + 1, callback).readInt());
		// STATUS is refused with 2 on this binder.
		assertEquals(2, host.control(STATUS).readInt());

		// Only the registration call was recorded, and no send frame was added by any refused
		// call.
		assertEquals(1, states.size());
		assertEquals(frames, host.blaster.getFrames(BlasterStandIn.CMD_SEND).size());
		assertEquals(24, last(2).Value);
		// mode Fan (Cool -> Dry -> Fan) disables the temperature too
		assertEquals(0, execute(id, POWER));
		// Function 2 steps the mode: two presses go from Cool through Dry to Fan.
		assertEquals(0, execute(id, 2));
		assertEquals(0, execute(id, 2));
		assertEquals("Fan", last(1).Display);
		assertFalse(widgets.get(widgets.size() - 1)[2].Enabled);
		assertEquals(3, execute(id, TEMP_DOWN));
	}

	@Test
	public void aChangeTheBlasterCannotSendKeepsTheStates() throws Exception {
		int id = startAndAddAirCon(false);
		assertEquals(0, host.control(REGISTER, id, callback).readInt());
		// With no blaster the send fails with 1, and neither a callback nor a state change
		// follows.
		assertEquals(1, execute(id, POWER));
		assertEquals(1, states.size());
		assertEquals("Off", last(0).Display);
	}

	@Test
	public void savedStatesSurviveARestartUntilTheyExpire() throws Exception {
		// One hour of expiry: states saved now are still valid when the device list is loaded
		// after the restart.
		CodesetLibrary.getInstance().setExpiry(1);
		int id = startAndAddAirCon();
		assertEquals(0, execute(id, POWER));
		assertEquals(0, execute(id, TEMP_UP));
		// within the hour: the saved states come back with the device list
		restartAndRegister(id);
		assertEquals("On", last(0).Display);
		assertEquals(25, last(2).Value);
		// States saved with expiry 0 have already run out when the next load checks them, so the
		// defaults return.
		CodesetLibrary.getInstance().setExpiry(0);
		assertEquals(0, execute(id, TEMP_UP));
		// saved with no time left: cleared when the device list is loaded
		restartAndRegister(id);
		assertEquals("Off", last(0).Display);
		assertEquals(24, last(2).Value);
	}

	private void restartAndRegister(int id) throws Exception {
		host.restart();
		assertEquals(0, host.control(REGISTER, id, callback).readInt());
	}
}
