/*
 * Starts the service with no blaster on its port and checks that sends fail, that Setup 39 only
 * probes a port, and that binding Setup again with Port and Baudrate extras moves the service to a
 * working BlasterStandIn. The license is set up before start, and host.ready must return before
 * binders are used. The blaster is started only after the failing steps, so they hit a port where
 * nothing answers. The finally block stops both host and blaster whatever the outcome.
 */
package com.elvora.control.core;

import static com.elvora.ServiceTestHost.token;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.os.Bundle;

import com.elvora.ServiceTestHost;
import com.elvora.control.Device;
import com.elvora.control.IRAction;
import com.elvora.stubs.blaster.BlasterStandIn;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.nio.file.Files;

/** J6 and a port with no blaster: Setup 7, 20, 39, 48 and the Setup bind's Port/Baudrate extras. */
@RunWith(RobolectricTestRunner.class)
public class SerialPortTest {

	@Test
	public void withoutBlasterSendsFailUntilTheSetupBindNamesItsPort() throws Exception {
		ServiceTestHost.license();
		// Starting with no extras leaves the service on its configured default port.
		ServiceTestHost host = ServiceTestHost.start(null);
		// The blaster works in a fresh temporary directory and does not answer until start is
		// called.
		BlasterStandIn blaster = new BlasterStandIn(Files.createTempDirectory("blaster").toFile());
		try {
			host.ready();
			long session = host.session;
			SetupService setup = (SetupService) host.setupBinder();
			Device tv = setup.addDeviceByCodeset(session, token(), "Samsung", "UE40", "TV", "T0001");
			IControlStub control = (IControlStub) host.controlBinder();
			int[] pattern = { 9000, 4500, 560, 40000 };

			// nothing answers on the port
			assertFalse(setup.irBlaster.initBlaster(QSApp.getUartPort()));
			assertFalse(setup.irBlaster.isReady());
			// With no version answer the driver name has no version after "iTwo".
			assertEquals("iTwo", setup.getDriverName());
			// Status 1 reports the driver as not ready, and sends through Control fail with 1 for
			// both a function press and a raw pattern.
			assertEquals(1, setup.updateDriverStatus(session, token()));
			assertEquals(1, control.sendIR(new IRAction(tv.Id, 1, 100)));
			assertEquals(1, control.sendIRPattern(3800, pattern));

			// Setup 39 checks a port (PV or PB token) without switching to it
			blaster.start();
			// 0 means the port answered, 2 means nothing is at that port, and 10 means the token
			// was rejected.
			assertEquals(0, setup.selectIRPort(token(ServiceTestHost.PB), blaster.getHostPort()));
			assertEquals(2, setup.selectIRPort(token(ServiceTestHost.PB), blaster.getHostPort() + "-none"));
			assertEquals(10, setup.selectIRPort("not a token", blaster.getHostPort()));
			// A successful probe leaves the blaster not ready, so Setup 39 did not switch ports.
			assertFalse(setup.irBlaster.isReady());

			// the Setup bind's extras point the service at the blaster, whose first version answer
			// reports a failure: the driver's retry reads the second
			blaster.failNextVersion();
			Bundle extras = new Bundle();
			extras.putString("Port", blaster.getHostPort());
			extras.putInt("Baudrate", 57600);
			// Binding Setup again returns the same service object, and the extras change QSApp's
			// port and baud rate in place.
			assertSame(setup, host.bind(ServiceTestHost.SETUP, extras));
			assertEquals(blaster.getHostPort(), QSApp.getUartPort());
			assertEquals(57600, QSApp.getBaudRate());
			assertTrue(setup.irBlaster.isReady());
			// The version from the second reply is appended to the driver name.
			assertEquals("iTwo " + BlasterStandIn.DEFAULT_VERSION, setup.getDriverName());
			assertEquals(0, setup.updateDriverStatus(session, token()));
			assertEquals(0, control.sendIR(new IRAction(tv.Id, 1, 100)));
			// The wait starts at frame 0, since no earlier send reached this blaster.
			assertNotNull(blaster.waitForFrame(BlasterStandIn.CMD_SEND, 0, ServiceTestHost.WAIT));
		} finally {
			// Both are shut down even when an assertion fails, so no port or thread carries over
			// into other tests.
			host.stop();
			blaster.close();
		}
	}
}
