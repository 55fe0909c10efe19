package com.elvora.control.core;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.nio.charset.StandardCharsets;

/** J9: countries, provinces, cities, providers and the providers' codesets (region China). */
@RunWith(RobolectricTestRunner.class)
public class RegionLookupTest {

	private CatalogueClient client;

	@Before
	public void start() throws Exception {
		client = new CatalogueClient();
	}

	@After
	public void stop() {
		client.stop();
	}

	private String[] list(int code, int index) {
		return client.setup(code, index).createStringArray();
	}

	@Test
	public void countryProvinceCityProviderCodesets() {
		assertArrayEquals(new String[] { "China" }, client.setup(67).createStringArray());
		assertArrayEquals(new String[] { "Guangdong", "Beijing", "Sichuan" }, list(68, 0));
		assertEquals(0, list(68, 1).length);
		assertArrayEquals(new String[] { "Guangdong", "Beijing", "Sichuan" }, list(68, 0));

		assertArrayEquals(new String[] { "Guangzhou", "Shenzhen", "Others" }, list(69, 0));
		assertArrayEquals(new String[] { "Tianwei Cable" }, list(70, 1));
		assertEquals(2, client.setup(72, 0).readInt());
		// "Others": the providers of the whole province, and their codesets
		assertArrayEquals(new String[] { "Guangdong Cable", "China Telecom IPTV" }, list(70, 2));
		assertEquals(2, client.setup(72, 1).readInt());
		assertEquals(0, client.setup(72, 2).readInt());

		// back to a province whose cities were listed before another's
		assertArrayEquals(new String[] { "Chengdu", "Mianyang", "Others" }, list(69, 2));
		assertArrayEquals(new String[] { "Guangzhou", "Shenzhen", "Others" }, list(69, 0));
		assertArrayEquals(new String[] { "Tianwei Cable" }, list(70, 1));

		// a province without "Others" gets one; province-level providers
		assertArrayEquals(new String[] { "Beijing", "Others" }, list(69, 1));
		assertArrayEquals(new String[] { "Sichuan Cable" }, list(71, 2));
		assertEquals(1, client.setup(72, 0).readInt());
		assertEquals(0, list(71, 3).length);

		// Setup 73: the Chinese names of provinces and cities
		assertTrue(new String(client.setup(73, "").createByteArray(), StandardCharsets.UTF_8).contains("N=\"Guangdong\" T=\"广东\""));
	}
}
