/*
 * Tests browsing the catalogue through the Quickset binder (which needs a client token) and the
 * Setup binder. It lists device types, brands, models and the codesets of a brand or model.
 * Codeset queries take an index into the brand or model list returned just before, so those lists
 * must be read first.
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

import java.util.Arrays;
import java.util.List;

/** J7: device types, brands (top brands of the region first) and the codesets of a brand. */
@RunWith(RobolectricTestRunner.class)
public class CatalogueBrowseTest {

	/**
	 * The order the type list is expected in: TV is type 0, Projector 4, Aircon 5.
	 */
	private static final String[] TYPES = { "TV", "STB", "Audio", "DVD", "Projector", "Aircon" };
	@Rule
	public final ServiceTestHost host = ServiceTestHost.licensed();

	@Test
	public void quicksetBinderBrowsesTypesBrandsModelsAndCodesets() {
		assertArrayEquals(TYPES, host.qs(6, token()).createStringArray());
		List<String> brands = Arrays.asList(host.qs(7, "TV", "", token()).createStringArray());
		assertEquals(12, brands.size());
		int samsung = brands.indexOf("Samsung");
		assertArrayEquals(new String[] { "T0001", "T0002", "T0003" },
				host.qs(10, samsung, token()).createStringArray());
		List<String> models = Arrays.asList(host.qs(8, samsung, "", token()).createStringArray());
		assertEquals(7, models.size());
		assertArrayEquals(new String[] { "T0002" },
				host.qs(9, models.indexOf("LN40C530"), token()).createStringArray());

		// a token that is not a licensed client's gets nothing
		assertEquals(0, host.qs(6, "bm90IGEgdG9rZW4=").createStringArray().length);
		assertEquals(0, host.qs(7, "TV", "", null).createStringArray().length);
	}

	@Test
	public void setupBinderShowsTopBrandsFirstThenCodesetsOfTheChosenBrand() {
		assertArrayEquals(TYPES, host.setup(28).createStringArray());

		// Setup 60: the region's top brands (China), codesets of a top brand from the region table
		String[] top = host.setup(60, 0).createStringArray();
		assertArrayEquals(new String[] { "Hisense", "Skyworth", "TCL", "Changhong", "Konka", "Xiaomi", "Samsung", "Sony",
				"Sharp" }, top);
		// Setup 13 counts the codesets of a brand by its index in the last list returned; an index
		// one past the end gives 0.
		assertEquals(3, host.setup(13, Arrays.asList(top).indexOf("Samsung")).readInt());
		assertEquals(1, host.setup(13, Arrays.asList(top).indexOf("Sharp")).readInt());
		assertEquals(0, host.setup(13, top.length).readInt());
		// projectors use the worldwide table
		assertArrayEquals(new String[] { "Epson", "BenQ", "Optoma" }, host.setup(60, 4).createStringArray());

		// Setup 12: every brand of the type
		List<String> all = Arrays.asList(host.setup(12, 1).createStringArray());
		assertEquals(8, all.size());
		assertEquals(3, host.setup(13, all.indexOf("Huawei")).readInt());
		assertEquals(2, host.setup(13, all.indexOf("Jiuzhou")).readInt());

		// Setup 61 with "cn": the names in Chinese, in the order of the top brands
		assertEquals("海信", host.setup(61, 0, true, "cn").createStringArray()[0]);
		// Setup 31: the brand names asset of the region's language
		assertTrue(new String(host.setup(31, "").createByteArray()).contains("<BRANDS LANG=\"zh\">"));
	}
}
