package com.elvora.control.core;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

import android.os.IBinder;
import android.os.Parcel;
import android.util.Base64;

import com.elvora.ServiceTestHost;
import com.elvora.control.AirConDevice;
import com.elvora.control.AirConState;
import com.elvora.control.AirConWidgetStatus;
import com.elvora.control.IACStateChangedCallback;
import com.elvora.control.IRAction;
import com.elvora.stubs.blaster.BlasterStandIn;
import com.elvora.stubs.blaster.ZipIrDecoder;
import com.elvora.util.Keys;

import org.junit.After;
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
	private ServiceTestHost host;
	private IBinder setup;
	private IBinder control;
	private long session;
	private String token;

	@After
	public void tearDown() {
		if (host != null)
			host.stop();
	}

	private void start() throws Exception {
		host = ServiceTestHost.start();
		setup = host.bind(new String(Keys.SETUP_DESCRIPTOR_KEY), null);
		control = host.bind(new String(Keys.CONTROL_DESCRIPTOR_KEY), null);
		long t0 = System.currentTimeMillis();
		while (!(DeviceManager.isReady() && DeviceManager.getInstance().getDriver().isReady())
				&& System.currentTimeMillis() - t0 < 60000)
			Thread.sleep(20);
		session = ((SetupService) setup).updateLastAccessTime();
		token = ServiceTestHost.token(ServiceTestHost.PV);
	}

	/** Setup call with session and token first; ints, strings and byte arrays (size, then array) follow. */
	private AirConDevice add(int code, Object... args) throws Exception {
		Parcel data = Parcel.obtain(), reply = Parcel.obtain();
		data.writeInterfaceToken(new String(Keys.SETUP_DESCRIPTOR_KEY));
		data.writeLong(session);
		data.writeString(token);
		for (Object a : args) {
			if (a instanceof Integer) {
				data.writeInt((Integer) a);
			} else if (a instanceof byte[]) {
				data.writeInt(((byte[]) a).length);
				data.writeByteArray((byte[]) a);
			} else {
				data.writeString((String) a);
			}
		}
		setup.transact(code, data, reply, 0);
		reply.readException();
		return reply.readInt() != 0 ? AirConDevice.CREATOR.createFromParcel(reply) : null;
	}

	/** Powers a device on by Control 19 and returns the lead mark of the frame sent. */
	private int powerOnLead(int device) throws Exception {
		int from = host.blaster.getFrames().size();
		Parcel data = Parcel.obtain(), reply = Parcel.obtain();
		data.writeInterfaceToken(new String(Keys.CONTROL_DESCRIPTOR_KEY));
		data.writeInt(1);
		new IRAction(device, 1, 0).writeToParcel(data, 0);
		control.transact(19, data, reply, 0);
		reply.readException();
		assertEquals(0, reply.readInt());
		BlasterStandIn.Frame f = host.blaster.waitForFrame(BlasterStandIn.CMD_SEND, from, 10000);
		return ZipIrDecoder.decode(Arrays.copyOfRange(f.payload, 2, f.payload.length - 2)).make[0];
	}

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
		assertEquals(brand, device.CodeSet);
		assertEquals(functions, device.Functions.size());
	}

	@Test
	public void addsAirConsByCodesetDataIndexAndSetupMapAndControlsEach() throws Exception {
		ServiceTestHost.license();
		start();
		SetupService s = (SetupService) setup;
		AirConDevice byCodeset = add(58, "Living", "Z0001");
		check(byCodeset, "Living", "Aerona", 8);
		AirConDevice byData = add(102, "Kitchen", assetCodeset("Z0002"));
		check(byData, "Frostline FL-12S", "Frostline", 6);

		List<String> brands = Arrays.asList(s.getBrandsForType(session, token,
				Arrays.asList(s.getDeviceTypes(session, token)).indexOf("Aircon"), false, ""));
		assertEquals(1, s.retrieveCodesetsByBrand(session, token, brands.indexOf("Nordwind")));
		AirConDevice byIndex = add(59, "Bedroom", 0);
		check(byIndex, "Bedroom", "Nordwind", 8);
		assertEquals(1, s.retrieveCodesetsByBrand(session, token, brands.indexOf("Frostline")));
		s.getModelsByIndex(session, token, 0);
		AirConDevice fromMap = add(64, "Office");
		check(fromMap, "Office", "Frostline", 6);

		// refused: unknown codeset, data that is no AC codeset, brand/model without a model search
		assertEquals(null, add(58, "X", "Z0999"));
		assertEquals(null, add(102, "X", new byte[] { 'A', 'C', 'S', 9 }));
		s.retrieveCodesetsByBrand(session, token, brands.indexOf("Aerona"));
		assertEquals(null, add(55, "Aerona", "AR-09", "X"));

		Parcel data = Parcel.obtain(), reply = Parcel.obtain();
		data.writeInterfaceToken(new String(Keys.CONTROL_DESCRIPTOR_KEY));
		control.transact(17, data, reply, 0);
		reply.readException();
		assertEquals(4, reply.createTypedArray(AirConDevice.CREATOR).length);
		// a state callback hears only its own device
		final List<Integer> heard = new ArrayList<>();
		data = Parcel.obtain();
		reply = Parcel.obtain();
		data.writeInterfaceToken(new String(Keys.CONTROL_DESCRIPTOR_KEY));
		data.writeInt(byCodeset.Id);
		data.writeStrongBinder(new IACStateChangedCallback.Stub() {
			@Override
			public void statesChanged(int function, AirConState[] states, AirConWidgetStatus[] widgets) {
				heard.add(function);
			}
		});
		control.transact(16, data, reply, 0);
		// each device sends in its own codeset, the last added being no different from the others
		assertEquals(3400, powerOnLead(byIndex.Id));
		assertEquals(9000, powerOnLead(byCodeset.Id));
		assertEquals(4400, powerOnLead(byData.Id));
		assertEquals(4400, powerOnLead(fromMap.Id));
		assertEquals(Arrays.asList(0, 1), heard);

		// they come back with their codesets after a restart
		host.stop();
		start();
		assertEquals(4400, powerOnLead(byData.Id));
		assertEquals(9000, powerOnLead(byCodeset.Id));
	}
}
