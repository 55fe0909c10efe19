/*
 * Tests blaster firmware updates started by Setup 54. The callback records progress percentages
 * and a single finish result. On its first progress call it asks Setup 48 and Blaster 3, which
 * must answer 4 while the update holds the lock. Afterwards the packets received by the blaster
 * are compared with the image, and Setup 48 is polled until the lock is released.
 */
package com.elvora.control.core;

import static com.elvora.ServiceTestHost.WAIT;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.elvora.ServiceTestHost;
import com.elvora.control.IFirmwareUpdateCallback;
import com.elvora.stubs.blaster.BlasterStandIn;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.TimeUnit;

/** J21: Setup 54 updates the blaster's firmware; while it runs the Setup and Blaster binders answer 4. */
@RunWith(RobolectricTestRunner.class)
public class FirmwareUpdateTest {

	@Rule
	public final ServiceTestHost host = ServiceTestHost.licensed();
	/**
	 * Synchronized because the callback runs on a binder thread while the test reads these lists.
	 */
	private final List<Integer> progress = Collections.synchronizedList(new ArrayList<Integer>());
	private final List<Integer> answersWhileRunning = Collections.synchronizedList(new ArrayList<Integer>());
	/**
	 * Capacity 1: a second finish call would make add throw.
	 */
	private final BlockingQueue<Integer> finished = new ArrayBlockingQueue<Integer>(1);

	private final IFirmwareUpdateCallback.Stub callback = new IFirmwareUpdateCallback.Stub() {
		@Override
		public void updateProgress(int percent) {
			// Asked only once, on the first progress report, while the update is surely running.
			if (progress.isEmpty()) {
				answersWhileRunning.add(host.setupPlain(48).readInt());
				answersWhileRunning.add(host.blaster(3).readInt());
			}
			progress.add(percent);
		}

		@Override
		public void updateFinished(int result) {
			finished.add(result);
		}
	};

	/** Setup 48 once the update has let go of the lock (the finish is told just before that) */
	private int readyAfterUpdate() {
		int[] answer = new int[1];
		// Polls until Setup 48 stops answering 4; the array carries the last answer out of the
		// lambda.
		ServiceTestHost.waitFor("lock released", () -> (answer[0] = host.setupPlain(48).readInt()) != 4);
		return answer[0];
	}

	/** Setup 54 with a new session */
	private int update(byte[] image) {
		// A fresh session before each update.
		host.openSession();
		return host.setup(54, image.length, image, callback).readInt();
	}

	/** packet count (big-endian), then that many 531-byte packets */
	private static byte[] image(int count, int packets) {
		// Two header bytes and then packets of 531 bytes each: image(3, 3) is 1595 bytes with
		// header 0x00 0x03. The filler bytes only need to differ between packets.
		byte[] image = new byte[2 + packets * BlasterStandIn.FIRMWARE_PACKET_SIZE];
		image[0] = (byte) (count >> 8);
		image[1] = (byte) count;
		for (int i = 2; i < image.length; i++)
			image[i] = (byte) (i * 7 + i / 531);
		return image;
	}

	@Test
	public void updateOfThreePacketsReportsProgressAndSucceeds() throws Exception {
		byte[] image = image(3, 3);
		assertEquals(0, update(image));
		assertEquals(Integer.valueOf(0), finished.poll(WAIT, TimeUnit.MILLISECONDS));
		// Progress is packets sent over packets in the header: 1/3 gives 33.
		assertEquals(Arrays.asList(33, 66, 100), progress);
		assertEquals("Setup 48 and Blr 3 while updating", Arrays.asList(4, 4), answersWhileRunning);
		List<byte[]> received = host.blaster.getFirmwarePackets();
		assertEquals(3, received.size());
		for (int i = 0; i < 3; i++)
			assertArrayEquals(Arrays.copyOfRange(image, 2 + i * 531, 2 + (i + 1) * 531), received.get(i));
		assertEquals("lock released", 1, readyAfterUpdate());
	}

	@Test
	public void imageShorterThanItsPacketCountIsAnInvalidImage() throws Exception {
		// The header says 3 packets but only 2 follow. Setup 54 still answers 0, and the finish
		// reports 18 without sending any progress or firmware-start frame.
		assertEquals(0, update(image(3, 2)));
		assertEquals(Integer.valueOf(18), finished.poll(WAIT, TimeUnit.MILLISECONDS));
		assertTrue(progress.isEmpty());
		assertTrue("nothing flashed", host.blaster.getFrames(BlasterStandIn.CMD_FIRMWARE_START).isEmpty());
		assertEquals(1, readyAfterUpdate());
	}
}
