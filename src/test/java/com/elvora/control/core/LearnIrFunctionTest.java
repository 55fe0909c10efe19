package com.elvora.control.core;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.os.IBinder;
import android.os.Parcel;
import android.os.Parcelable;

import com.elvora.ServiceTestHost;
import com.elvora.control.Device;
import com.elvora.control.ILearnIRStatusCallback;
import com.elvora.control.IRAction;
import com.elvora.stubs.blaster.BlasterStandIn;
import com.elvora.stubs.blaster.ZipIrDecoder;
import com.elvora.util.Keys;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

/** J19: a client learns an IR code through the Setup binder and saves it as a function of a device. */
@RunWith(RobolectricTestRunner.class)
public class LearnIrFunctionTest {

	private static final String SETUP = new String(Keys.SETUP_DESCRIPTOR_KEY);
	private static final String CONTROL = new String(Keys.CONTROL_DESCRIPTOR_KEY);

	private ServiceTestHost host;
	private IBinder setup;
	private IBinder control;
	private long session;
	/** "ready:N" and "completed:N" as the service reports them */
	private final BlockingQueue<String> events = new LinkedBlockingQueue<String>();

	@Before
	public void startService() throws Exception {
		ServiceTestHost.license();
		host = ServiceTestHost.start();
		long deadline = System.currentTimeMillis() + 30000;
		while (!DeviceManager.isReady() && System.currentTimeMillis() < deadline)
			Thread.sleep(20);
		assertTrue(DeviceManager.isReady());
		setup = host.bind(SETUP, null);
		control = host.bind(CONTROL, null);
		session = call(setup, SETUP, 4).readLong();
		call(setup, SETUP, 46, new ILearnIRStatusCallback.Stub() {
			public void learnIRReady(int status) {
				events.add("ready:" + status);
			}

			public void learnIRCompleted(int status) {
				events.add("completed:" + status);
			}
		});
	}

	/** the licensed client's token for the current window (it changes every few seconds) */
	private static String key() {
		return ServiceTestHost.token(ServiceTestHost.PV);
	}

	@After
	public void stopService() {
		host.stop();
	}

	@Test
	public void learnedSignalSavedAsNewOrEditedFunctionSendsTheSamePulses() throws Exception {
		Parcel added = call(setup, SETUP, 53, session, key(), "Brand", "Model", "TV", "T0003");
		assertEquals(1, added.readInt());
		Device tv = Device.CREATOR.createFromParcel(added);
		int power = tv.Functions.get(0).Id;
		int other = tv.Functions.get(1).Id;

		// the remote's key is sent once, so the blaster has a signal to hear
		ZipIrDecoder.Signal original = send(tv.Id, other);
		assertLearns();
		// Setup 50 plays the capture back (held until the client stops it, Ctl 4)
		int from = host.blaster.getFrames().size();
		assertEquals(0, call(setup, SETUP, 50, session, key()).readInt());
		assertNotNull(host.blaster.waitForFrame(BlasterStandIn.CMD_SEND, from, 10000));
		assertSamePulses(original, lastSent());
		assertEquals(0, call(control, CONTROL, 4).readInt());
		// saved as a new function (Setup 43), it sends like any other (Ctl 1)
		int learned = call(setup, SETUP, 43, session, key(), tv.Id, "Learned").readInt();
		assertTrue("function id " + learned, learned >= 256);
		assertSamePulses(original, send(tv.Id, learned));

		// learned again and saved over an existing function (Setup 45 finds it, 44 edits it)
		assertLearns();
		assertEquals(0, call(setup, SETUP, 45, session, key(), tv.Id, power).readInt());
		assertEquals(0, call(setup, SETUP, 44, session, key(), tv.Id, power).readInt());
		assertSamePulses(original, send(tv.Id, power));

		// both are kept in the saved device list: after a restart they send the same
		host.stop();
		startService();
		assertSamePulses(original, send(tv.Id, learned));
		assertSamePulses(original, send(tv.Id, power));
	}

	@Test
	public void learnWithoutSignalTimesOutOrIsAborted() throws Exception {
		Parcel added = call(setup, SETUP, 53, session, key(), "Brand", "Model", "TV", "T0003");
		assertEquals(1, added.readInt());
		Device tv = Device.CREATOR.createFromParcel(added);

		// left alone, the blaster's learn times out (30 s) and the callback is told so
		assertEquals(0, call(setup, SETUP, 42, session, key()).readInt());
		assertEquals(0, call(setup, SETUP, 41, session, key()).readInt());
		assertEquals("ready:0", events.poll(10, TimeUnit.SECONDS));
		assertEquals("completed:13", events.poll(60, TimeUnit.SECONDS));
		// nothing was learned: nothing to transmit (Setup 50) or save (Setup 43)
		assertEquals(2, call(setup, SETUP, 50, session, key()).readInt());
		assertEquals(2, call(setup, SETUP, 43, session, key(), tv.Id, "Nothing").readInt());

		// aborted: a new prepare (Setup 42) stops the running learn
		assertEquals(0, call(setup, SETUP, 41, session, key()).readInt());
		assertEquals("ready:0", events.poll(10, TimeUnit.SECONDS));
		assertEquals(0, call(setup, SETUP, 42, session, key()).readInt());
		assertEquals("completed:14", events.poll(10, TimeUnit.SECONDS));
		assertEquals(1, host.blaster.getStopCount());
	}

	/** Setup 42 and 41, then the callback hears ready and completed with status 0. */
	private void assertLearns() throws Exception {
		assertEquals(0, call(setup, SETUP, 42, session, key()).readInt());
		int from = host.blaster.getFrames().size();
		assertEquals(0, call(setup, SETUP, 41, session, key()).readInt());
		assertNotNull(host.blaster.waitForFrame(BlasterStandIn.CMD_LEARN, from, 10000));
		assertEquals("ready:0", events.poll(10, TimeUnit.SECONDS));
		assertEquals("completed:0", events.poll(10, TimeUnit.SECONDS));
	}

	/** Ctl 1 for one press of a device's function; returns what the blaster was sent. */
	private ZipIrDecoder.Signal send(int deviceId, int function) throws Exception {
		int from = host.blaster.getFrames().size();
		assertEquals(0, call(control, CONTROL, 1, new IRAction(deviceId, function, 100)).readInt());
		assertNotNull(host.blaster.waitForFrame(BlasterStandIn.CMD_SEND, from, 10000));
		return lastSent();
	}

	private ZipIrDecoder.Signal lastSent() {
		ZipIrDecoder.Signal signal = ZipIrDecoder.decode(host.blaster.getLastSignal());
		assertNotNull(signal);
		return signal;
	}

	/** Same carrier and pulses within the rounding of the learner buffer and the ZipIR data. */
	private static void assertSamePulses(ZipIrDecoder.Signal expected, ZipIrDecoder.Signal actual) {
		int[] want = expected.pressPulses();
		int[] got = actual.pressPulses();
		String detail = java.util.Arrays.toString(want) + "\n" + java.util.Arrays.toString(got);
		assertEquals(detail, want.length, got.length);
		for (int i = 0; i < want.length; i++)
			assertTrue(detail, Math.abs(want[i] - got[i]) <= Math.max(40, want[i] / 50));
		assertEquals(expected.carrier / 10, actual.carrier / 10);
	}

	/** One binder call as a client makes it; returns the reply after the exception header. */
	private static Parcel call(IBinder binder, String descriptor, int code, Object... args) throws Exception {
		Parcel data = Parcel.obtain();
		Parcel reply = Parcel.obtain();
		data.writeInterfaceToken(descriptor);
		for (Object arg : args) {
			if (arg instanceof Long)
				data.writeLong((Long) arg);
			else if (arg instanceof Integer)
				data.writeInt((Integer) arg);
			else if (arg instanceof String)
				data.writeString((String) arg);
			else if (arg instanceof IBinder)
				data.writeStrongBinder((IBinder) arg);
			else {
				data.writeInt(1);
				((Parcelable) arg).writeToParcel(data, 0);
			}
		}
		assertTrue(binder.transact(code, data, reply, 0));
		reply.setDataPosition(0);
		reply.readException();
		return reply;
	}
}
