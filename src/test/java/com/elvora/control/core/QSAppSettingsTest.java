/*
 * Checks that QSApp writes its settings to an XOR-encoded file of tag=value lines and reads them
 * back when a new QSApp object starts on the same app data. restartApp imitates a process restart
 * by creating a QSApp, attaching the existing base context by reflection and calling onCreate,
 * which reloads the file. Lines that do not split into exactly one tag and one value leave the
 * setting at its default.
 */
package com.elvora.control.core;

import static org.junit.Assert.assertEquals;

import android.content.Context;
import android.content.ContextWrapper;

import com.elvora.crypto.XorCipher;
import com.elvora.driver.DeviceModel;
import com.elvora.quicksetsdk.zteitwo.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.FileOutputStream;
import java.lang.reflect.Method;

/** Issue 3: QSApp keeps its settings in the XOR-encoded tag=value file across a new start. */
@RunWith(RobolectricTestRunner.class)
public class QSAppSettingsTest {

	/** A new application object on the same app data, as after a process restart. */
	static void restartApp() throws Exception {
		QSApp app = new QSApp();
		// attachBaseContext is protected, so reflection is the only way to give the new object the
		// running application's context.
		Method attach = ContextWrapper.class.getDeclaredMethod("attachBaseContext", Context.class);
		attach.setAccessible(true);
		attach.invoke(app, RuntimeEnvironment.getApplication().getBaseContext());
		// onCreate is where the settings file is read back into QSApp's static state.
		app.onCreate();
	}

	@Test
	public void portBaudRateAndRegionSurviveASaveAndANewStart() throws Exception {
		try {
			QSApp.updateBlasterSettings("/dev/ttyUSB3", 57600, "itwo");
			QuicksetService.setRegion(3);
			QSApp.persistSettings();
			// The region in memory is changed away from 3, so only the saved file can bring 3
			// back.
			QuicksetService.setRegion(8);	// the region a fresh process starts with

			restartApp();
			assertEquals("/dev/ttyUSB3", QSApp.getUartPort());
			assertEquals(57600, QSApp.getBaudRate());
			assertEquals(3, QuicksetService.getRegion());
		} finally {
			// The region is reset even when an assertion fails, so later tests start from region
			// 8.
			QuicksetService.setRegion(8);
		}
	}

	@Test
	public void hardwareTypeIsKeptAndLinesWithoutExactlyOneEqualsSignAreSkipped() throws Exception {
		Context app = RuntimeEnvironment.getApplication();
		// Only the first UART line and the IRB line are valid. The second UART line and both
		// BAUDRATE lines have two equals signs or none, so the baud rate keeps its default from
		// Baudrate_IOneLow.
		String text = "UART=/dev/ttyS9\nUART=/dev/ttyS0=bad\nBAUDRATE\nBAUDRATE=9600=1\nIRB=p5\n";
		FileOutputStream out = app.openFileOutput(app.getString(R.string.APPCONFIGNAME), Context.MODE_PRIVATE);
		// The file is encoded with the same XorCipher QSApp decodes with, written under the name
		// QSApp reads.
		out.write(XorCipher.xorWithKey(text.getBytes()));
		out.close();

		restartApp();
		assertEquals("/dev/ttyS9", QSApp.getUartPort());
		assertEquals(Integer.parseInt(app.getString(R.string.Baudrate_IOneLow)), QSApp.getBaudRate());
		assertEquals(DeviceModel.SamsungP5, QSApp.getDeviceType());

		// The device type set from IRB=p5 must survive this save as well, which the second restart
		// checks.
		QSApp.setUartPort("/dev/ttyS10");	// saves every setting
		restartApp();
		assertEquals("/dev/ttyS10", QSApp.getUartPort());
		assertEquals(DeviceModel.SamsungP5, QSApp.getDeviceType());
	}
}
