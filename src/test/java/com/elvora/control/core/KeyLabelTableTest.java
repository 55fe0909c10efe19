/*
 * Checks under Robolectric that KeyLabelTable, once loaded from the application, maps label names
 * to ids and ids back to names, and maps air-conditioner key names to ids and ids back to names.
 * Unknown label ids fall back to "Function", and id 0 gives an empty name.
 */
package com.elvora.control.core;

import static org.junit.Assert.assertEquals;

import android.app.Application;

import com.elvora.logging.Logger;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class KeyLabelTableTest {

	@Test
	public void labelsAndAcKeysComeFromTheAssetsNamedByTheResources() {
		Application app = RuntimeEnvironment.getApplication();
		Logger.init(app);
		KeyLabelTable.loadLabels(app);
		assertEquals(Integer.valueOf(1), KeyLabelTable.findLabelId("POWER"));
		assertEquals("Vol +", KeyLabelTable.getLabelName(KeyLabelTable.findLabelId("volume up")));
		assertEquals("Function", KeyLabelTable.getLabelName(999));
		assertEquals("", KeyLabelTable.getLabelName(0));
		assertEquals(3, KeyLabelTable.getKeyId("TEMP_UP"));
		assertEquals("Temp Up", KeyLabelTable.getKeyName(3));
		// Key lookup is case-sensitive and gives 0 for a miss, while label lookup above found
		// "volume up" although the label's own name is "Vol +".
		assertEquals(0, KeyLabelTable.getKeyId("temp_up"));
	}
}
