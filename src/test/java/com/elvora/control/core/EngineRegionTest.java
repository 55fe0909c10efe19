package com.elvora.control.core;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** J5 and J4 (QS 3): the engine starts with the service and restarts on a region change. */
@RunWith(RobolectricTestRunner.class)
public class EngineRegionTest {

	private CatalogueClient client;

	@Before
	public void start() throws Exception {
		client = new CatalogueClient();
	}

	@After
	public void stop() {
		try {
			client.setupPlain(2, 8);
		} finally {
			client.stop();
		}
	}

	private String[] topTvBrands() {
		return client.setup(60, 0).createStringArray();
	}

	@Test
	public void regionChangeRestartsTheEngineOnTheRegionsDatabase() throws Exception {
		assertTrue(client.qs(3).readString().contains("/app_china;"));
		assertEquals("Hisense", topTvBrands()[0]);

		assertEquals(0, client.setupPlain(2, 1).readInt());
		client.waitReady();
		assertEquals(1, client.setupPlain(3).readInt());
		assertTrue(client.qs(3).readString().contains("/app_usa;"));
		assertArrayEquals(new String[] { "Samsung", "LG", "Sony", "Sharp", "Panasonic", "TCL" }, topTvBrands());

		// out of range: refused, region kept
		assertEquals(1, client.setupPlain(2, 11).readInt());
		assertEquals(1, client.setupPlain(3).readInt());

		// QS 15: restart on the same region
		assertEquals(1, client.qs(15).readInt());
		assertTrue(QuicksetService.isStarted());
		assertEquals(6, client.qs(6, CatalogueClient.token()).createStringArray().length);

		assertEquals(0, client.setupPlain(2, 8).readInt());
		client.waitReady();
		assertEquals("Hisense", topTvBrands()[0]);
	}
}
