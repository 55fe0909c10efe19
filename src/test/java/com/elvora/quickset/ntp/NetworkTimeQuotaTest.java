package com.elvora.quickset.ntp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.os.Bundle;
import android.os.IBinder;
import android.os.Parcel;

import com.elvora.ServiceTestHost;
import com.elvora.control.core.DeviceManager;
import com.elvora.crypto.XorCipher;
import com.elvora.stubs.ntp.NtpResponder;
import com.elvora.util.Keys;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowSystemClock;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.file.Files;
import java.time.Duration;
import java.time.Instant;
import java.util.Arrays;
import java.util.function.Consumer;

/**
 * Model-search quota timed by network time (issue 13, JOBS J22): 100 searches per 30 days,
 * counted in the "data" file; the count is reset only when the time server's time is past the
 * 30 days of the window. The NTP responder stand-in is the time server of the NtpServers setting.
 */
@RunWith(RobolectricTestRunner.class)
public class NetworkTimeQuotaTest {

	private static final long DAY = 24L * 60L * 60L * 1000L;

	private ServiceTestHost host;
	private IBinder setup;
	private long session;

	/**
	 * Forgets the client's cached time and failure of earlier tests (statics live on in the JVM),
	 * and moves the app's clock past the client's 5 s cache and 30 s wait after a failure (this
	 * package runs on Robolectric's clock, which stands still unless moved).
	 */
	@Before
	public void forgetEarlierQueries() {
		NtpClient.lastSyncMillis = 0;
		NtpClient.lastFailed = false;
		NtpClient.lastFailureMillis = 0;
		NtpClient.cachedTime = 0;
		aMinuteLater();
	}

	private static void aMinuteLater() {
		ShadowSystemClock.advanceBy(Duration.ofMinutes(1));
	}

	/** This machine's clock (Robolectric's stands in for System.currentTimeMillis in this package). */
	private static long now() {
		return Instant.now().toEpochMilli();
	}

	@After
	public void stop() {
		NtpResponder.stop();
		if (host != null)
			host.stop();
	}

	@Test
	public void searchPastTheLimitIsStoppedWhileTheWindowRuns() throws Exception {
		NtpResponder.start();
		startWithStoredQuota(now() - 2 * DAY - 60000, 100);

		long time = 0;
		for (int tries = 0; time == 0 && tries < 5; tries++) {
			forgetEarlierQueries(); // a failure of another test's background query may have come in between
			time = NtpClient.getNetworkTime();
		}
		assertTrue("network time " + time, Math.abs(time - now()) < 5000);

		assertEquals("days since the window began", 2, setupCall(11, false).readInt());
		assertEquals("blaster reports locked", 1, blasterLocked());
		assertEquals(0, search());
		assertEquals("COUNTER=100", storedCounter());
	}

	@Test
	public void counterIsResetOnlyWhenNetworkTimeIsPastTheWindow() throws Exception {
		NtpResponder.stop();
		startWithStoredQuota(now() - 31 * DAY, 100);

		// no time server answers: the window's end is unknown, the count stays
		assertEquals(0, NtpClient.getNetworkTime());
		assertEquals(-1, setupCall(11, false).readInt());
		assertEquals(0, search());
		assertEquals("COUNTER=100", storedCounter());

		NtpResponder.start();
		// each try as if a minute later (the client waits 30 s after the failures above)
		int tries = 0;
		do {
			assertTrue("no reset after 20 tries", ++tries <= 20);
			forgetEarlierQueries();
		} while (setupCall(11, false).readInt() != 0);
		assertEquals("COUNTER=0", storedCounter());
		assertEquals(0, blasterLocked());
		assertTrue(search() > 0);
	}

	/** Writes the quota file as DeviceManager keeps it, then starts the service on it. */
	private void startWithStoredQuota(long windowStart, int count) throws Exception {
		Application app = RuntimeEnvironment.getApplication();
		try (FileOutputStream out = new FileOutputStream(app.getFileStreamPath("data"))) {
			out.write(XorCipher.xorWithKey(("TIMESTAMP=" + windowStart + "\r\nONLINESYNC=0\r\nCOUNTER=" + count).getBytes()));
		}
		ServiceTestHost.license();
		host = ServiceTestHost.start();
		for (int i = 0; !DeviceManager.isReady(); i++) {
			assertTrue("device manager not ready", i < 600);
			Thread.sleep(50);
		}
		setup = host.bind(new String(Keys.SETUP_DESCRIPTOR_KEY), null);
		session = setupCall(4, false).readLong();
	}

	private String storedCounter() throws Exception {
		File data = RuntimeEnvironment.getApplication().getFileStreamPath("data");
		String settings = new String(XorCipher.xorWithKey(Files.readAllBytes(data.toPath())));
		return settings.substring(settings.indexOf("COUNTER="));
	}

	/** Codeset search of a TV brand's models (Setup 12 brands, Setup 14 search). */
	private int search() throws Exception {
		String[] brands = setupCall(12, true, p -> p.writeInt(0)).createStringArray();
		int brand = Arrays.asList(brands).indexOf("Samsung");
		return setupCall(14, true, p -> {
			p.writeInt(brand);
			p.writeString("UN40");
			p.writeInt(0);
		}).readInt();
	}

	/** Blr 9: true (1) while the blaster counts as locked. */
	private int blasterLocked() throws Exception {
		Bundle key = new Bundle();
		key.putByteArray("Key", ServiceTestHost.PV);
		IBinder blaster = host.bind(new String(Keys.BLASTER_DESCRIPTOR_KEY), key);
		return call(blaster, Keys.BLASTER_DESCRIPTOR_KEY, IBinder.FIRST_CALL_TRANSACTION + 8, p -> { }).readInt();
	}

	private Parcel setupCall(int code, boolean withSession) throws Exception {
		return setupCall(code, withSession, p -> { });
	}

	private Parcel setupCall(int code, boolean withSession, Consumer<Parcel> args) throws Exception {
		return call(setup, Keys.SETUP_DESCRIPTOR_KEY, code, p -> {
			if (withSession) {
				p.writeLong(session);
				p.writeString(ServiceTestHost.token(ServiceTestHost.PV)); // a fresh token: one lasts a few seconds
			}
			args.accept(p);
		});
	}

	private static Parcel call(IBinder binder, byte[] descriptor, int code, Consumer<Parcel> args) throws Exception {
		Parcel data = Parcel.obtain();
		Parcel reply = Parcel.obtain();
		data.writeInterfaceToken(new String(descriptor));
		args.accept(data);
		data.setDataPosition(0);
		assertTrue(binder.transact(code, data, reply, 0));
		reply.setDataPosition(0);
		reply.readException();
		data.recycle();
		return reply;
	}
}
