/*
 * Sends IR through the Control and Blaster binders and checks the exact frames the blaster
 * receives. sendPayload builds the bytes expected for a send: zone, key, ZipIR data and a check
 * byte pair. Zone 0x00 marks a press the service ends with a stop frame, and 0x80 marks a one-shot
 * send the blaster ends itself. Each check notes the frame count first and looks only at later
 * frames. A TV from codeset T0001 is added before every test, and its function 1 is the key sent
 * throughout.
 */
package com.elvora.control.core;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.elvora.ServiceTestHost;
import com.elvora.control.Device;
import com.elvora.control.IRAction;
import com.elvora.stubs.blaster.BlasterStandIn;
import com.elvora.stubs.blaster.ZipIrDecoder;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.Arrays;

/** J16, J17, J20: a client sends IR through the Control and Blaster binders to the blaster stand-in. */
@RunWith(RobolectricTestRunner.class)
public class SendIRTest {
	@Rule
	public final ServiceTestHost host = ServiceTestHost.licensed();
	/**
	 * blaster and control are taken from the host for each test, after the TV has been added.
	 */
	private BlasterStandIn blaster;
	private IControlStub control;
	private Device tv;

	@Before
	public void addTv() {
		blaster = host.blaster;
		tv = ServiceTestHost.device(host.setup(53, "Samsung", "UE40", "TV", "T0001"));
		control = (IControlStub) host.controlBinder();
	}

	/** zone, key 0, the ZipIR data, then its XOR check byte and that byte inverted */
	private static byte[] sendPayload(int zone, byte[] zipIr) {
		// x is the XOR of every ZipIR byte; for example, data {0x12, 0x34} gives x = 0x26, and the
		// last byte is then 0xD9.
		byte x = 0;
		for (byte b : zipIr)
			x ^= b;
		// The payload is four bytes longer than the data: zone and key in front, check and
		// inverted check behind. Index 1 stays 0 from array initialisation, which is key 0.
		byte[] payload = new byte[zipIr.length + 4];
		payload[0] = (byte) zone;
		System.arraycopy(zipIr, 0, payload, 2, zipIr.length);
		payload[payload.length - 2] = x;
		payload[payload.length - 1] = (byte) ~x;
		return payload;
	}

	private BlasterStandIn.Frame nextSend(int from) {
		return host.frame(BlasterStandIn.CMD_SEND, from);
	}

	@Test
	public void storedDeviceFunctionGoesOnTheWire() throws Exception {
		// The expected bytes are the first waveform of the device's function 1, taken straight
		// from DeviceManager.
		byte[] power = ((ZipIRFunction) DeviceManager.getInstance().getDeviceById(tv.Id).getFunction(1))
				.getAllWaveforms()[0].ZipIRData;

		// Ctl 1 through its transaction: a press of 200 ms, then the stop byte
		int from = blaster.getFrames().size();
		// A timed press of 200 ms goes out with zone 0x00, and a STOP frame must follow it.
		assertEquals(0, host.control(1, new IRAction(tv.Id, 1, 200)).readInt());
		assertArrayEquals(sendPayload(0x00, power), nextSend(from).payload);
		host.frame(BlasterStandIn.STOP, from);

		// Ctl 2 macro and Ctl 3 list: sent once (zone 0x80), the blaster ends it itself
		from = blaster.getFrames().size();
		assertEquals(0, control.sendIRMacro(new IRAction(tv.Id, 1, 0)));
		// A macro is a one-shot send, zone 0x80, with no stop from the service.
		assertArrayEquals(sendPayload(0x80, power), nextSend(from).payload);
		from = blaster.getFrames().size();
		assertEquals(0, control.sendIRList(Arrays.asList(new IRAction(tv.Id, 1, 0), new IRAction(tv.Id, 1, 100))));
		StringBuilder zones = new StringBuilder();
		for (BlasterStandIn.Frame frame : blaster.getFrames().subList(from, blaster.getFrames().size()))
			zones.append(frame.command == BlasterStandIn.CMD_SEND ? String.format("%02X ", frame.payload[0]) : "stop");
		// The first action has duration 0 and goes out as 0x80; the second, 100 ms, goes out as
		// 0x00 and is the only one followed by a stop.
		assertEquals("80 00 stop", zones.toString());
	}

	@Test
	public void heldFunctionRepeatsUntilStopped() throws Exception {
		// The stop count is noted first, so only stops from this test are counted.
		int stops = blaster.getStopCount();
		// Duration 0 through sendIR holds the key, so the blaster keeps transmitting and receives
		// no stop.
		assertEquals(0, control.sendIR(new IRAction(tv.Id, 1, 0)));
		assertTrue("held", blaster.isTransmitting());
		assertEquals(stops, blaster.getStopCount());
		assertEquals(0, control.stopIR());
		assertFalse(blaster.isTransmitting());
		assertEquals(stops + 1, blaster.getStopCount());
		// nothing to stop: no stop byte goes out
		assertEquals(0, control.stopIR());
		assertEquals(stops + 1, blaster.getStopCount());
		// an unknown function sends nothing
		int frames = blaster.getFrames().size();
		// Function 999 is not on the device: the result is 2 and no frame is written.
		assertEquals(2, control.sendIRMacro(new IRAction(tv.Id, 999, 0)));
		assertEquals(frames, blaster.getFrames().size());
	}

	@Test
	public void rawPatternCarrierIsInTensOfHz() throws Exception {
		// The pattern alternates mark and space durations, ending with a 40000 gap.
		int[] pattern = { 9000, 4500, 560, 560, 560, 1680, 560, 40000 };
		int from = blaster.getFrames().size();
		// The carrier is given in tens of Hz, so 3800 stands for 38000 Hz and decodes back as
		// 3800.
		assertEquals(0, control.sendIRPattern(3800, pattern));
		BlasterStandIn.Frame sent = nextSend(from);
		// A raw pattern goes out as a one-shot send with zone 0x80.
		assertEquals((byte) 0x80, sent.payload[0]);
		ZipIrDecoder.Signal signal = ServiceTestHost.signal(sent);
		assertEquals(3800, signal.carrier);
		assertArrayEquals(pattern, signal.pressPulses());

		// a zero duration ahead of new ones is converted too
		int[] withZero = { 9000, 0, 4500, 560, 560, 40000 };
		from = blaster.getFrames().size();
		assertEquals(0, control.sendIRPattern(3800, withZero));
		assertEquals(3800, ServiceTestHost.signal(nextSend(from)).carrier);
	}

	@Test
	public void blasterBinderSendsKeysOfTheCodesetsItHolds() throws Exception {
		// Binding with null extras carries no key, and the host returns null.
		assertNull("no key, no binder", host.bind(ServiceTestHost.BLASTER, null));
		// The Blaster binder is bound with the PV key and used through its IrBlaster class.
		IrBlaster blr = (IrBlaster) host.bind(ServiceTestHost.BLASTER, ServiceTestHost.key(ServiceTestHost.PV));

		// Blr 6, 8, 4: the engine takes the codeset and its key map
		assertEquals(0, blr.downloadCodeset(ServiceTestHost.token(), "T0010"));
		assertEquals(0, blr.checkCodesetAvailable("T0010"));
		// The binder's key map must equal the engine's map for the same codeset.
		assertArrayEquals(QuicksetService.getInstance().getKeyMap("T0010"), blr.getKeyMapArray("T0010"));

		// Blr 1 held until Blr 3, Blr 2 once: the key's ZipIR data goes out
		byte[] power = QuicksetService.getInstance().getZipIRWaveforms("T0010", 1)[0].ZipIRData;
		int from = blaster.getFrames().size();
		// A duration of 0 holds the key: zone 0x00, and the blaster keeps transmitting until
		// stopIR.
		assertEquals(0, blr.sendKey("T0010", 1, 0));
		assertArrayEquals(sendPayload(0x00, power), nextSend(from).payload);
		assertTrue(blaster.isTransmitting());
		assertEquals(0, blr.stopIR());
		assertFalse(blaster.isTransmitting());
		from = blaster.getFrames().size();
		assertEquals(0, blr.sendMacro("T0010", 1));
		assertArrayEquals(sendPayload(0x80, power), nextSend(from).payload);

		// Blr 7 drops it; Blr 5 hands a codeset binary (Base64) in; Blr 11 keeps the engine's
		assertEquals(0, blr.removeCodeset("T0010"));
		// After removal the availability check answers 2.
		assertEquals(2, blr.checkCodesetAvailable("T0010"));
		// uploadCodeset takes the codeset binary Base64-encoded, so the engine's own binary for
		// T0011 is encoded first.
		byte[] binary = android.util.Base64.encode(QuicksetService.getInstance().getCodesetBinary("T0011"),
				android.util.Base64.DEFAULT);
		assertEquals(0, blr.uploadCodeset("T0011", binary));
		assertEquals(0, blr.checkCodesetAvailable("T0011"));
		// T0011 is not in the list of codesets to keep, yet it is still available after the call.
		assertEquals(0, blr.removeUnusedCodesets(Arrays.asList("T0001")));
		assertEquals(0, blr.checkCodesetAvailable("T0011"));
	}
}
