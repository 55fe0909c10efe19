/*
 * Tests that the engine runs on the database of the current region. QS 3 reports the database
 * path, and the top TV brands show which region is active. Setup 2 changes the region and Setup 3
 * reads it. A region change restarts the engine, so waitReady must follow before the next query.
 */
package com.elvora.control.core;

import static com.elvora.ServiceTestHost.token;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.elvora.ServiceTestHost;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** J5 and J4 (QS 3): the engine starts with the service and restarts on a region change. */
@RunWith(RobolectricTestRunner.class)
public class EngineRegionTest {

	@Rule
	public final ServiceTestHost host = ServiceTestHost.licensed();

	private String[] topTvBrands() {
		return host.setup(60, 0).createStringArray();
	}

	@Test
	public void regionChangeRestartsTheEngineOnTheRegionsDatabase() throws Exception {
		assertTrue(host.qs(3).readString().contains("/app_china;"));
		assertEquals("Hisense", topTvBrands()[0]);

		// Region 1 uses the usa database; the engine restart needs waitReady before anything else
		// is asked.
		assertEquals(0, host.setupPlain(2, 1).readInt());
		host.waitReady();
		assertEquals(1, host.setupPlain(3).readInt());
		assertTrue(host.qs(3).readString().contains("/app_usa;"));
		assertArrayEquals(new String[] { "Samsung", "LG", "Sony", "Sharp", "Panasonic", "TCL" }, topTvBrands());

		// out of range: refused, region kept
		assertEquals(1, host.setupPlain(2, 11).readInt());
		assertEquals(1, host.setupPlain(3).readInt());

		// QS 15: restart on the same region
		assertEquals(1, host.qs(15).readInt());
		assertTrue(QuicksetService.isStarted());
		assertEquals(6, host.qs(6, token()).createStringArray().length);

		// Region 8 brings the China list back, Hisense first.
		assertEquals(0, host.setupPlain(2, 8).readInt());
		host.waitReady();
		assertEquals("Hisense", topTvBrands()[0]);
	}
}
