package com.elvora.control.core;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.os.Bundle;
import android.os.IBinder;
import android.os.Parcel;

import com.elvora.ServiceTestHost;
import com.elvora.control.IFirmwareUpdateCallback;
import com.elvora.stubs.blaster.BlasterStandIn;
import com.elvora.util.Keys;

import org.junit.After;
import org.junit.Before;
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
	private static final String SETUP = new String(Keys.SETUP_DESCRIPTOR_KEY);
	private static final String BLASTER = new String(Keys.BLASTER_DESCRIPTOR_KEY);

	private ServiceTestHost host;
	private IBinder setup;
	private IBinder blaster;
	private final List<Integer> progress = Collections.synchronizedList(new ArrayList<Integer>());
	private final List<Integer> answersWhileRunning = Collections.synchronizedList(new ArrayList<Integer>());
	private final BlockingQueue<Integer> finished = new ArrayBlockingQueue<Integer>(1);

	private final IFirmwareUpdateCallback.Stub callback = new IFirmwareUpdateCallback.Stub() {
		@Override
		public void updateProgress(int percent) {
			if (progress.isEmpty()) {
				answersWhileRunning.add(call(setup, SETUP, 48));
				answersWhileRunning.add(call(blaster, BLASTER, IBinder.FIRST_CALL_TRANSACTION + 2));
			}
			progress.add(percent);
		}

		@Override
		public void updateFinished(int result) {
			finished.add(result);
		}
	};

	@Before
	public void startService() throws Exception {
		ServiceTestHost.license();
		host = ServiceTestHost.start();
		long deadline = System.currentTimeMillis() + 30000;
		while (!DeviceManager.isReady() && System.currentTimeMillis() < deadline)
			Thread.sleep(20);
		setup = host.bind(SETUP, null);
		Bundle extras = new Bundle();
		extras.putByteArray("Key", ServiceTestHost.PV);
		blaster = host.bind(BLASTER, extras);
	}

	@After
	public void stopService() {
		host.stop();
	}

	/** a binder call with no arguments that answers an int */
	private static int call(IBinder binder, String descriptor, int code) {
		Parcel data = Parcel.obtain();
		Parcel reply = Parcel.obtain();
		try {
			data.writeInterfaceToken(descriptor);
			binder.transact(code, data, reply, 0);
			reply.readException();
			return reply.readInt();
		} catch (android.os.RemoteException e) {
			throw new AssertionError(e);
		} finally {
			data.recycle();
			reply.recycle();
		}
	}

	/** Setup 48 once the update has let go of the lock (the finish is told just before that) */
	private int readyAfterUpdate() throws InterruptedException {
		long deadline = System.currentTimeMillis() + 10000;
		int answer;
		while ((answer = call(setup, SETUP, 48)) == 4 && System.currentTimeMillis() < deadline)
			Thread.sleep(20);
		return answer;
	}

	/** Setup 54 with a new session */
	private int update(byte[] image) throws Exception {
		long session = ((SetupService) setup).updateLastAccessTime();
		Parcel data = Parcel.obtain();
		Parcel reply = Parcel.obtain();
		data.writeInterfaceToken(SETUP);
		data.writeLong(session);
		data.writeString(ServiceTestHost.token(ServiceTestHost.PV));
		data.writeInt(image.length);
		data.writeByteArray(image);
		data.writeStrongBinder(callback);
		assertTrue(setup.transact(54, data, reply, 0));
		reply.readException();
		return reply.readInt();
	}

	/** packet count (big-endian), then that many 531-byte packets */
	private static byte[] image(int count, int packets) {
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
		assertEquals(Integer.valueOf(0), finished.poll(30, TimeUnit.SECONDS));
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
		assertEquals(0, update(image(3, 2)));
		assertEquals(Integer.valueOf(18), finished.poll(30, TimeUnit.SECONDS));
		assertTrue(progress.isEmpty());
		assertTrue("nothing flashed", host.blaster.getFrames(BlasterStandIn.CMD_FIRMWARE_START).isEmpty());
		assertEquals(1, readyAfterUpdate());
	}
}
