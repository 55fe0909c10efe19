/*
 * Walks region China's lookup chain through the Setup binder: countries (67), provinces of a
 * country (68), cities of a province (69), providers of a city (70) or of a whole province (71),
 * and the codeset count of a provider (72). Each list call replaces the list that the next call's
 * index refers to, so 72 counts the codesets of a provider in the most recently listed providers.
 * The test moves back and forth between provinces to show that earlier lists can be rebuilt.
 */
package com.elvora.control.core;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.elvora.ServiceTestHost;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.nio.charset.StandardCharsets;

/** J9: countries, provinces, cities, providers and the providers' codesets (region China). */
@RunWith(RobolectricTestRunner.class)
public class RegionLookupTest {

	@Rule
	public final ServiceTestHost host = ServiceTestHost.licensed();

	/**
	 * Returns the string array from a Setup call that takes one index, such as provinces of a
	 * country or cities of a province.
	 */
	private String[] list(int code, int index) {
		return host.setup(code, index).createStringArray();
	}

	@Test
	public void countryProvinceCityProviderCodesets() {
		assertArrayEquals(new String[] { "China" }, host.setup(67).createStringArray());
		assertArrayEquals(new String[] { "Guangdong", "Beijing", "Sichuan" }, list(68, 0));
		// Country index 1 does not exist, so the list is empty; the next call shows that this
		// empty query leaves the provinces of country 0 unchanged.
		assertEquals(0, list(68, 1).length);
		assertArrayEquals(new String[] { "Guangdong", "Beijing", "Sichuan" }, list(68, 0));

		assertArrayEquals(new String[] { "Guangzhou", "Shenzhen", "Others" }, list(69, 0));
		// Index 1 is Shenzhen in the city list just returned, and 72 then counts codesets for its
		// only provider.
		assertArrayEquals(new String[] { "Tianwei Cable" }, list(70, 1));
		assertEquals(2, host.setup(72, 0).readInt());
		// "Others": the providers of the whole province, and their codesets
		assertArrayEquals(new String[] { "Guangdong Cable", "China Telecom IPTV" }, list(70, 2));
		assertEquals(2, host.setup(72, 1).readInt());
		// Provider index 2 is past the end of the two-provider list, so the count is 0.
		assertEquals(0, host.setup(72, 2).readInt());

		// back to a province whose cities were listed before another's
		assertArrayEquals(new String[] { "Chengdu", "Mianyang", "Others" }, list(69, 2));
		assertArrayEquals(new String[] { "Guangzhou", "Shenzhen", "Others" }, list(69, 0));
		assertArrayEquals(new String[] { "Tianwei Cable" }, list(70, 1));

		// a province without "Others" gets one; province-level providers
		assertArrayEquals(new String[] { "Beijing", "Others" }, list(69, 1));
		// Province index 2 is Sichuan, and its only province-level provider has one codeset, as
		// the following 72 call shows.
		assertArrayEquals(new String[] { "Sichuan Cable" }, list(71, 2));
		assertEquals(1, host.setup(72, 0).readInt());
		// There is no province at index 3, so no providers are returned.
		assertEquals(0, list(71, 3).length);
		// Guangdong's providers, then Sichuan's; Guangdong again through its cities
		assertArrayEquals(new String[] { "Guangdong Cable", "China Telecom IPTV" }, list(71, 0));
		list(71, 2);
		list(69, 0);
		// After Guangdong's cities are listed again, provider index 0 gives 2 codesets, Guangdong
		// Cable's count, not Sichuan Cable's 1.
		assertEquals(2, host.setup(72, 0).readInt());

		// Setup 73: the Chinese names of provinces and cities
		assertTrue(new String(host.setup(73, "").createByteArray(), StandardCharsets.UTF_8).contains("N=\"Guangdong\" T=\"广东\""));
	}
}
