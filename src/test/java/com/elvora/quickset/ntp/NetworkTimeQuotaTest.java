package com.elvora.quickset.ntp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Application;

import com.elvora.ServiceTestHost;
import com.elvora.crypto.XorCipher;
import com.elvora.stubs.ntp.NtpResponder;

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

/**
 * Model-search quota timed by network time (issue 13, JOBS J22): 100 searches per 30 days,
 * counted in the "data" file; the count is reset only when the time server's time is past the
 * 30 days of the window. The NTP responder stand-in is the time server of the NtpServers setting.
 */
@RunWith(RobolectricTestRunner.class)
public class NetworkTimeQuotaTest {

	/**
	 * 86,400,000 ms in one day.
	 */
	private static final long DAY = 24L * 60L * 60L * 1000L;

	private ServiceTestHost host;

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
		// Stops the responder even when the test already stopped it; host stays null when
		// startWithStoredQuota failed before the service started.
		NtpResponder.stop();
		if (host != null)
			host.stop();
	}

	@Test
	public void searchPastTheLimitIsStoppedWhileTheWindowRuns() throws Exception {
		NtpResponder.start();
		// The window began two days and one minute ago, and the count is already at the limit of
		// 100.
		startWithStoredQuota(now() - 2 * DAY - 60000, 100);

		long time = 0;
		// Up to five tries; 0 means no time came back.
		for (int tries = 0; time == 0 && tries < 5; tries++) {
			forgetEarlierQueries(); // a failure of another test's background query may have come in between
			time = NtpClient.getNetworkTime();
		}
		assertTrue("network time " + time, Math.abs(time - now()) < 5000);

		// Two days and 60,000 ms count as 2 whole days.
		assertEquals("days since the window began", 2, host.setupPlain(11).readInt());
		assertEquals("blaster reports locked", 1, blasterLocked());
		// The search returns 0 and the stored count stays at 100, so a refused search is not
		// counted.
		assertEquals(0, search());
		assertEquals("COUNTER=100", storedCounter());
	}

	@Test
	public void counterIsResetOnlyWhenNetworkTimeIsPastTheWindow() throws Exception {
		NtpResponder.stop();
		// The window began 31 days ago, past its 30, but no server answers yet.
		startWithStoredQuota(now() - 31 * DAY, 100);

		// no time server answers: the window's end is unknown, the count stays
		assertEquals(0, NtpClient.getNetworkTime());
		assertEquals(-1, host.setupPlain(11).readInt());
		assertEquals(0, search());
		assertEquals("COUNTER=100", storedCounter());

		NtpResponder.start();
		// each try as if a minute later (the client waits 30 s after the failures above)
		int tries = 0;
		// Code 11 is read again until it gives 0, the first day of a new window; each round clears
		// the client's state and moves the clock a minute, with a cap of 20 rounds.
		do {
			assertTrue("no reset after 20 tries", ++tries <= 20);
			forgetEarlierQueries();
		} while (host.setupPlain(11).readInt() != 0);
		assertEquals("COUNTER=0", storedCounter());
		assertEquals(0, blasterLocked());
		assertTrue(search() > 0);
	}

	/** Writes the quota file as DeviceManager keeps it, then starts the service on it. */
	private void startWithStoredQuota(long windowStart, int count) throws Exception {
		Application app = RuntimeEnvironment.getApplication();
		// Lines are TIMESTAMP, ONLINESYNC and COUNTER, joined by CRLF and XOR-ciphered with the
		// same routine that storedCounter uses to read them back.
		try (FileOutputStream out = new FileOutputStream(app.getFileStreamPath("data"))) {
			out.write(XorCipher.xorWithKey(("TIMESTAMP=" + windowStart + "\r\nONLINESYNC=0\r\nCOUNTER=" + count).getBytes()));
		}
		// The licence is written before the service starts, so the service starts licensed.
		ServiceTestHost.license();
		host = ServiceTestHost.start().ready();
	}

	private String storedCounter() throws Exception {
		File data = RuntimeEnvironment.getApplication().getFileStreamPath("data");
		String settings = new String(XorCipher.xorWithKey(Files.readAllBytes(data.toPath())));
		// Takes everything from "COUNTER=" to the end, which works because COUNTER is the last
		// line written.
		return settings.substring(settings.indexOf("COUNTER="));
	}

	/** Codeset search of a TV brand's models (Setup 12 brands, Setup 14 search). */
	private int search() {
		String[] brands = host.setup(12, 0).createStringArray();
		int brand = Arrays.asList(brands).indexOf("Samsung");
		// Brand index found by name in the list for type 0; the test expects 0 from a locked
		// search and more than 0 from a free one.
		return host.setup(14, brand, "UN40", 0).readInt();
	}

	/** Blr 9: true (1) while the blaster counts as locked. */
	private int blasterLocked() {
		return host.blaster(9).readInt();
	}
}
