/*
 * Checks TokenVerifier against tokens that ServiceTestHost mints from its PV and PB byte samples.
 * matchesSample accepts a token only with the sample it was minted from, while matchesDeviceKey
 * refuses everything until ServiceTestHost.license() supplies PV data, and from then on it ignores
 * the verifier's own sample.
 */
package com.elvora.token;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.elvora.ServiceTestHost;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** Issue 3: the time-window token of the licence checks (K2, K3). */
@RunWith(RobolectricTestRunner.class)
public class TokenTest {

	/**
	 * Every verifier gets the same period and tolerance, so the checks below differ only in the
	 * sample.
	 */
	static TokenVerifier verifier(byte[] sample) {
		TokenVerifier verifier = new TokenVerifier();
		verifier.setPeriod(5000);
		verifier.setTolerance(1000);
		verifier.addSample(sample);
		return verifier;
	}

	@Test
	public void aTokenIsAcceptedWithTheBytesItWasMintedFromAndRefusedWithOthers() throws Exception {
		String pvToken = ServiceTestHost.token(ServiceTestHost.PV);
		assertTrue(verifier(ServiceTestHost.PV).matchesSample(pvToken));
		assertFalse(verifier(ServiceTestHost.PB).matchesSample(pvToken));
		assertFalse(verifier(ServiceTestHost.PV).matchesSample(ServiceTestHost.token(ServiceTestHost.PB)));

		// the device-key check compares with QSApp's PV data: none in this build, the test's own once licensed
		assertFalse(verifier(ServiceTestHost.PV).matchesDeviceKey(pvToken));
		ServiceTestHost.license();
		// The verifier holds the PB sample, yet the PV token passes, because the device-key check
		// compares with the licensed PV data.
		assertTrue(verifier(ServiceTestHost.PB).matchesDeviceKey(ServiceTestHost.token(ServiceTestHost.PV)));
		assertFalse(verifier(ServiceTestHost.PV).matchesDeviceKey(ServiceTestHost.token(ServiceTestHost.PB)));
	}
}
