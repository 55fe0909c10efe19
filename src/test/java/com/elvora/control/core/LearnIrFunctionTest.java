/*
 * Drives IR learning end to end through ServiceTestHost. Setup 42 prepares a learn and 41 starts
 * it, and the registered ILearnIRStatusCallback pushes "ready" and "completed" statuses into a
 * queue. Setup 50 plays the capture back, and Setup 43, 45 and 44 save it as a new function or
 * over an existing one. Before each call a test notes the blaster's frame count, so host.frame
 * looks only at frames that call produced. The last signal is then decoded with ZipIrDecoder and
 * its pulses are compared within a tolerance. Events are read strictly in order, so every learn
 * must have both of its events read before the next one.
 */
package com.elvora.control.core;

import static com.elvora.ServiceTestHost.WAIT;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import com.elvora.ServiceTestHost;
import com.elvora.control.Device;
import com.elvora.control.ILearnIRStatusCallback;
import com.elvora.control.IRAction;
import com.elvora.stubs.blaster.BlasterStandIn;
import com.elvora.stubs.blaster.ZipIrDecoder;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

/** J19: a client learns an IR code through the Setup binder and saves it as a function of a device. */
@RunWith(RobolectricTestRunner.class)
public class LearnIrFunctionTest {

	/**
	 * Each test gets a fresh licensed host with its own BlasterStandIn, reached as host.blaster.
	 */
	@Rule
	public final ServiceTestHost host = ServiceTestHost.licensed();
	/** "ready:N" and "completed:N" as the service reports them */
	private final BlockingQueue<String> events = new LinkedBlockingQueue<String>();

	@Before
	public void registerLearnCallback() {
		// Setup 46 registers the callback before every test, so all learns in a test report into
		// the one shared queue.
		host.setupPlain(46, new ILearnIRStatusCallback.Stub() {
			public void learnIRReady(int status) {
				events.add("ready:" + status);
			}

			public void learnIRCompleted(int status) {
				events.add("completed:" + status);
			}
		});
	}

	private String event() throws InterruptedException {
		// poll returns null once WAIT milliseconds pass, so a missing event fails the following
		// assertEquals instead of blocking the test.
		return events.poll(WAIT, TimeUnit.MILLISECONDS);
	}

	@Test
	public void learnedSignalSavedAsNewOrEditedFunctionSendsTheSamePulses() throws Exception {
		// Setup 53 adds a TV from codeset T0003; its first two functions serve as the function to
		// overwrite and the source of the signal to learn.
		Device tv = ServiceTestHost.device(host.setup(53, "Brand", "Model", "TV", "T0003"));
		int power = tv.Functions.get(0).Id;
		int other = tv.Functions.get(1).Id;

		// the remote's key is sent once, so the blaster has a signal to hear
		ZipIrDecoder.Signal original = send(tv.Id, other);
		assertLearns();
		// Setup 50 plays the capture back (held until the client stops it, Ctl 4)
		int from = host.blaster.getFrames().size();
		assertEquals(0, host.setup(50).readInt());
		host.frame(BlasterStandIn.CMD_SEND, from);
		assertSamePulses(original, lastSent());
		// Ctl 4 ends the held playback that Setup 50 started, so the blaster is idle before the
		// next send.
		assertEquals(0, host.control(4).readInt());
		// saved as a new function (Setup 43), it sends like any other (Ctl 1)
		int learned = host.setup(43, tv.Id, "Learned").readInt();
		// The learned function's id must be 256 or higher; the id is put in the message so a
		// failure shows what came back.
		assertTrue("function id " + learned, learned >= 256);
		assertSamePulses(original, send(tv.Id, learned));

		// learned again and saved over an existing function (Setup 45 finds it, 44 edits it)
		assertLearns();
		// The signal was learned from the other function, so after Setup 44 a press of power
		// matching it shows that power's own waveform was replaced.
		assertEquals(0, host.setup(45, tv.Id, power).readInt());
		assertEquals(0, host.setup(44, tv.Id, power).readInt());
		assertSamePulses(original, send(tv.Id, power));

		// both are kept in the saved device list: after a restart they send the same
		host.restart();
		assertSamePulses(original, send(tv.Id, learned));
		assertSamePulses(original, send(tv.Id, power));
	}

	@Test
	public void learnWithoutSignalTimesOutOrIsAborted() throws Exception {
		Device tv = ServiceTestHost.device(host.setup(53, "Brand", "Model", "TV", "T0003"));

		// left alone, the blaster's learn times out (30 s) and the callback is told so
		assertEquals(0, host.setup(42).readInt());
		// No signal is sent after this start, so the learn can only end by itself.
		assertEquals(0, host.setup(41).readInt());
		assertEquals("ready:0", event());
		assertEquals("completed:13", event());
		// nothing was learned: nothing to transmit (Setup 50) or save (Setup 43)
		assertEquals(2, host.setup(50).readInt());
		assertEquals(2, host.setup(43, tv.Id, "Nothing").readInt());

		// aborted: a new prepare (Setup 42) stops the running learn
		assertEquals(0, host.setup(41).readInt());
		assertEquals("ready:0", event());
		assertEquals(0, host.setup(42).readInt());
		assertEquals("completed:14", event());
		// Exactly one stop reached the blaster during the whole test.
		assertEquals(1, host.blaster.getStopCount());
	}

	@Test
	public void signalLongerThanOneLearnerRunIsLearnedWhole() throws Exception {
		// 140 mark/space pairs, more than the 127 one run of the learned buffer holds
		int[] pattern = new int[280];
		// Every fourth entry (index 3, 7, 11 and so on) is a long 1690 space and the rest are 560,
		// so the pairs alternate short and long spaces: 560,560,560,1690, and so on.
		for (int i = 0; i < pattern.length; i++)
			pattern[i] = (i % 4 == 3) ? 1690 : 560;
		// The last space is stretched to 40000 so the press has a clear end gap.
		pattern[pattern.length - 1] = 40000;
		int from = host.blaster.getFrames().size();
		// The raw pattern goes out through the Control binder's own method with carrier 3800, and
		// the decoded send becomes the reference signal.
		assertEquals(0, ((IControlStub) host.controlBinder()).sendIRPattern(3800, pattern));
		host.frame(BlasterStandIn.CMD_SEND, from);
		ZipIrDecoder.Signal original = lastSent();
		assertLearns();
		from = host.blaster.getFrames().size();
		assertEquals(0, host.setup(50).readInt());
		host.frame(BlasterStandIn.CMD_SEND, from);
		// A length match here shows that all 280 durations came back, not only the part that fits
		// in one learner run.
		assertSamePulses(original, lastSent());
		assertEquals(0, host.control(4).readInt());
	}

	/** Setup 42 and 41, then the callback hears ready and completed with status 0. */
	private void assertLearns() throws Exception {
		// Setup 42 comes first so that any earlier learn is cleared before Setup 41 starts a new
		// one.
		assertEquals(0, host.setup(42).readInt());
		int from = host.blaster.getFrames().size();
		assertEquals(0, host.setup(41).readInt());
		// host.frame waits for the learn command that Setup 41 sent to the blaster.
		host.frame(BlasterStandIn.CMD_LEARN, from);
		assertEquals("ready:0", event());
		assertEquals("completed:0", event());
	}

	/** Ctl 1 for one press of a device's function; returns what the blaster was sent. */
	private ZipIrDecoder.Signal send(int deviceId, int function) {
		int from = host.blaster.getFrames().size();
		// A press of 100 ms is used here; the send frame is looked for only among frames after the
		// noted count.
		assertEquals(0, host.control(1, new IRAction(deviceId, function, 100)).readInt());
		host.frame(BlasterStandIn.CMD_SEND, from);
		return lastSent();
	}

	private ZipIrDecoder.Signal lastSent() {
		// assertNotNull fails the test when the last frame sent cannot be decoded as a ZipIR
		// signal.
		ZipIrDecoder.Signal signal = ZipIrDecoder.decode(host.blaster.getLastSignal());
		assertNotNull(signal);
		return signal;
	}

	/** Same carrier and pulses within the rounding of the learner buffer and the ZipIR data. */
	private static void assertSamePulses(ZipIrDecoder.Signal expected, ZipIrDecoder.Signal actual) {
		int[] want = expected.pressPulses();
		int[] got = actual.pressPulses();
		// Both pulse lists go into every failure message, so a mismatch shows the whole signal.
		String detail = java.util.Arrays.toString(want) + "\n" + java.util.Arrays.toString(got);
		assertEquals(detail, want.length, got.length);
		for (int i = 0; i < want.length; i++)
			assertTrue(detail, Math.abs(want[i] - got[i]) <= Math.max(40, want[i] / 50));
		// Carriers are compared after integer division by 10, so 3800 and 3809 both reduce to 380
		// and count as equal.
		assertEquals(expected.carrier / 10, actual.carrier / 10);
	}
}
