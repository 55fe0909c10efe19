/*
 * Checks the engine's local fuzzy search for brands and models through two binders. On the
 * QuickSet binder, QS 7 finds brands and QS 8 finds models of a brand index. QS 11 then gives
 * their scores, QS 9 gives the codesets of a model index, and QS 12 sets the score threshold. On
 * the Setup binder, Setup 62 finds brands and Setup 14 counts codesets of models matching a name.
 * Each call works on the list the previous call returned, so the order of calls matters.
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

/** J8 (local): fuzzy brand and model search in the engine's catalogue. */
@RunWith(RobolectricTestRunner.class)
public class LocalSearchTest {

	@Rule
	public final ServiceTestHost host = ServiceTestHost.licensed();

	@Test
	public void quicksetBinderFindsAMisspeltModelAboveTheThreshold() {
		assertArrayEquals(new String[] { "Samsung" }, host.qs(7, "TV", "samsng", token()).createStringArray());
		// Brand index 0 is the position in the list QS 7 just returned, here "Samsung".
		String[] models = host.qs(8, 0, "UN55F63OO", token()).createStringArray();
		assertEquals("UN55F6300", models[0]);
		// QS 11 is asked for as many scores as QS 8 returned models.
		int[] scores = host.qs(11, models.length, token()).createIntArray();
		assertEquals(models.length, scores.length);
		for (int i = 0; i < scores.length; i++)
			assertTrue(scores[i] >= 60 && (i == 0 || scores[i] <= scores[i - 1]));
		assertArrayEquals(new String[] { "T0001" }, host.qs(9, 0, token()).createStringArray());

		// QS 12 sets the threshold: above the misspelt model's score nothing is found
		assertEquals(scores[0] + 1, host.qs(12, scores[0] + 1, token()).readInt());
		assertEquals(0, host.qs(8, 0, "UN55F63OO", token()).createStringArray().length);
		// The threshold goes back to 60 before the empty-brand cases.
		assertEquals(60, host.qs(12, 60, token()).readInt());

		// empty or unknown brand
		assertEquals(0, host.qs(7, "TV", "zzyzx", token()).createStringArray().length);
		// A brand index of -1 with an empty model name yields an empty array.
		assertEquals(0, host.qs(8, -1, "", token()).createStringArray().length);
	}

	@Test
	public void setupBinderSearchesBrandsThenCodesetsOfAModel() {
		host.setup(28);
		assertArrayEquals(new String[] { "Samsung" }, host.setup(62, 0, "samsng", false).createStringArray());
		// Setup 14 (local): codesets of the models matching a misspelt model name
		assertEquals(1, host.setup(14, 0, "UN55F63OO", 0).readInt());
		assertEquals(0, host.setupPlain(22).readInt());

		// a top brand (Setup 60) is searched in the brand's full catalogue
		String[] top = host.setup(60, 0).createStringArray();
		// The index passed to Setup 14 is Samsung's position in the top-brand list from Setup 60,
		// not in the search result.
		assertEquals(1, host.setup(14, java.util.Arrays.asList(top).indexOf("Samsung"), "UN55F63OO", 0).readInt());

		// Huawei under its Chinese name
		assertArrayEquals(new String[] { "Huawei" }, host.setup(62, 1, "华为", false).createStringArray());

		// empty or unknown brand: empty list, and no codesets for a brand not in it
		assertEquals(0, host.setup(62, 0, "", false).createStringArray().length);
		assertEquals(0, host.setup(62, 0, "zzyzx", false).createStringArray().length);
		// The brand list from the last Setup 62 is empty, so index 0 names no brand and even the
		// correctly spelt model gives no codesets.
		assertEquals(0, host.setup(14, 0, "UN55F6300", 0).readInt());
	}
}
