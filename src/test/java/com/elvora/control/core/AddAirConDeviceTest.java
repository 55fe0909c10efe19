/*
 * Tests air conditioners added through the Setup binder in five ways. These are codeset name (58),
 * codeset data (102), index into the last brand search (59), the setup map from a model search
 * (64), and brand/model (55). Every added device is listed by Control 17, and Control 19 powers it
 * on. The lead mark of each sent frame shows which codeset was used: 9000, 4400 or 3400. Adds must
 * follow the order the service needs: brand search, then model search, then add by index or map. A
 * restart must keep each device's codeset and the Fixed flag of each function.
 */
package com.elvora.control.core;

import static com.elvora.ServiceTestHost.token;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.os.Parcel;
import android.util.Base64;

import com.elvora.ServiceTestHost;
import com.elvora.control.AirConDevice;
import com.elvora.control.AirConFunction;
import com.elvora.control.AirConState;
import com.elvora.control.AirConWidgetStatus;
import com.elvora.control.IACStateChangedCallback;
import com.elvora.control.IRAction;
import com.elvora.stubs.blaster.BlasterStandIn;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * J13: air conditioners added through the Setup binder (55, 58, 59, 64, 102) from the AC codesets
 * of asset qsdb6.txt (Z0001 Aerona, Z0002 Frostline, Z0003 Nordwind), listed by Control 17 and
 * controlled by Control 19 with the frame of their own codeset (leads 9000, 4400, 3400 us).
 */
@RunWith(RobolectricTestRunner.class)
public class AddAirConDeviceTest {
	/**
	 * The rule gives each test a licensed host with an open session.
	 */
	@Rule
	public final ServiceTestHost host = ServiceTestHost.licensed();

	/** Setup call with session and token first; the reply's AirConDevice or null. */
	private AirConDevice add(int code, Object... args) {
		Parcel reply = host.setup(code, args);
		return reply.readInt() != 0 ? AirConDevice.CREATOR.createFromParcel(reply) : null;
	}

	/** Powers a device on by Control 19 and returns the lead mark of the frame sent. */
	private int powerOnLead(int device) {
		// Frames are counted first so that frame() looks only at what this power-on sent.
		int from = host.blaster.getFrames().size();
		assertEquals(0, host.control(19, new IRAction(device, 1, 0)).readInt());
		return ServiceTestHost.signal(host.frame(BlasterStandIn.CMD_SEND, from)).make[0];
	}

	/**
	 * Asset lines are tab-separated, starting with the codeset name, with Base64 data in the last
	 * field. A missing name fails with AssertionError.
	 */
	private static byte[] assetCodeset(String name) throws Exception {
		BufferedReader in = new BufferedReader(new InputStreamReader(
				RuntimeEnvironment.getApplication().getAssets().open("qsdb6.txt"), "UTF-8"));
		for (String line; (line = in.readLine()) != null;)
			if (line.startsWith(name + "\t"))
				return Base64.decode(line.substring(line.lastIndexOf('\t') + 1), Base64.DEFAULT);
		throw new AssertionError(name);
	}

	private void check(AirConDevice device, String label, String brand, int functions) {
		assertNotNull(label, device);
		assertEquals(label, device.Label);
		// CodeSet holds the brand name of the device.
		assertEquals(brand, device.CodeSet);
		assertEquals(functions, device.Functions.size());
	}

	@Test
	public void addsAirConsByCodesetDataIndexAndSetupMapAndControlsEach() throws Exception {
		SetupService s = (SetupService) host.setupBinder();
		long session = host.session;
		AirConDevice byCodeset = add(58, "Living", "Z0001");
		check(byCodeset, "Living", "Aerona", 8);
		byte[] z0002 = assetCodeset("Z0002");
		// The label comes from the codeset data, "Frostline FL-12S", not from the name passed in.
		AirConDevice byData = add(102, "Kitchen", z0002.length, z0002);
		check(byData, "Frostline FL-12S", "Frostline", 6);

		// Brands listed for the Aircon type; their positions are the indexes that
		// retrieveCodesetsByBrand takes.
		List<String> brands = Arrays.asList(s.getBrandsForType(session, token(),
				Arrays.asList(s.getDeviceTypes(session, token())).indexOf("Aircon"), false, ""));
		// One codeset is found for the brand, and add 59 then takes index 0 of that result.
		assertEquals(1, s.retrieveCodesetsByBrand(session, token(), brands.indexOf("Nordwind")));
		AirConDevice byIndex = add(59, "Bedroom", 0);
		check(byIndex, "Bedroom", "Nordwind", 8);
		assertEquals(1, s.retrieveCodesetsByBrand(session, token(), brands.indexOf("Frostline")));
		// The model search fills the setup map that add 64 uses.
		s.getModelsByIndex(session, token(), 0);
		AirConDevice fromMap = add(64, "Office");
		check(fromMap, "Office", "Frostline", 6);

		// refused: unknown codeset, data that is no AC codeset, brand/model without a model search
		assertEquals(null, add(58, "X", "Z0999"));
		// Four bytes that are no AC codeset are refused.
		assertEquals(null, add(102, "X", 4, new byte[] { 'A', 'C', 'S', 9 }));
		s.retrieveCodesetsByBrand(session, token(), brands.indexOf("Aerona"));
		// Add 55 is refused because the last search was by brand, with no model search after it.
		assertEquals(null, add(55, "Aerona", "AR-09", "X"));

		// Only the four successful adds are listed.
		assertEquals(4, host.control(17).createTypedArray(AirConDevice.CREATOR).length);
		// a state callback hears only its own device
		final List<Integer> heard = new ArrayList<>();
		// Control 16 registers for byCodeset only. Registration reports function 0, and only that
		// device's power press reports function 1.
		host.control(16, byCodeset.Id, new IACStateChangedCallback.Stub() {
			@Override
			public void statesChanged(int function, AirConState[] states, AirConWidgetStatus[] widgets) {
				heard.add(function);
			}
		});
		// each device sends in its own codeset, the last added being no different from the others
		assertEquals(3400, powerOnLead(byIndex.Id));
		assertEquals(9000, powerOnLead(byCodeset.Id));
		assertEquals(4400, powerOnLead(byData.Id));
		assertEquals(4400, powerOnLead(fromMap.Id));
		assertEquals(Arrays.asList(0, 1), heard);

		// they come back with their codesets after a restart, and their functions as fixed as before
		List<Boolean> fixed = fixedFlags(byCodeset.Id);
		assertTrue(fixed.toString(), fixed.contains(false));
		host.restart();
		assertEquals(4400, powerOnLead(byData.Id));
		assertEquals(9000, powerOnLead(byCodeset.Id));
		assertEquals(fixed, fixedFlags(byCodeset.Id));
	}

	/** Fixed flag of each function of an air conditioner, as Control 17 lists it. */
	private List<Boolean> fixedFlags(int device) {
		List<Boolean> fixed = new ArrayList<>();
		for (AirConDevice ac : host.control(17).createTypedArray(AirConDevice.CREATOR))
			if (ac.Id == device)
				for (AirConFunction function : ac.Functions)
					fixed.add(function.Fixed);
		return fixed;
	}
}
