/*
 * Checks that brand, model and code searches fall back to the online codes service run by
 * OnlineCodesServer, and that devices built from downloaded codesets send IR. start brings up the
 * server, turns on a connected network and caches an auth code by reflection. Every request then
 * goes through host.setup transactions or calls on the SetupService and IControlStub. network
 * flips connectivity and clears QSApp's check time, so the next request sees the change at once.
 * The last test calls OnlineService.getCodes directly from several threads.
 */
package com.elvora.control.core;

import static com.elvora.ServiceTestHost.token;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Parcel;

import com.elvora.ServiceTestHost;
import com.elvora.control.AirConDevice;
import com.elvora.control.AirConFunction;
import com.elvora.control.Device;
import com.elvora.control.IRAction;
import com.elvora.device.DeviceIds;
import com.elvora.quickset.online.GetCodesResponse;
import com.elvora.quickset.online.OnlineService;
import com.elvora.stubs.blaster.BlasterStandIn;
import com.elvora.stubs.online.OnlineCodesServer;
import com.elvora.util.Keys;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;
import org.robolectric.shadows.ShadowNetworkInfo;

import java.lang.reflect.Field;
import java.util.Arrays;

/**
 * J8/J13 online: when the local catalogue lacks a brand or model the service asks the online codes
 * service (stand-in on localhost) and builds devices from the downloaded codesets. The maker's
 * sign-in (AuthenticateUser) stays in force: the stand-in refuses it, so a test begins behind it by
 * putting an auth code into SetupService's cache by its own call.
 */
@RunWith(RobolectricTestRunner.class)
public class OnlineCodesetSearchTest {

	@Rule
	public final ServiceTestHost host = ServiceTestHost.licensed();
	/**
	 * These three are filled by start, and every test calls start first.
	 */
	private SetupService setup;
	private IControlStub control;
	private long session;

	private void start(String authCode) throws Exception {
		OnlineCodesServer.start();
		// The binders are cast to their service classes so tests can reach fields and methods
		// outside the AIDL interface.
		setup = (SetupService) host.setupBinder();
		control = (IControlStub) host.controlBinder();
		// hasNetworkConnection needs a cached MAC address and a connected network
		DeviceIds.setMacAddress("02:00:00:00:00:01");
		network(true);
		// The auth code and its time go straight into SetupService's private fields.
		setField(setup, "authCode", authCode);
		setField(setup, "authTime", System.currentTimeMillis());
		// The session opened here is what getDeviceTypes and getBrandsForType are called with.
		session = host.openSession();
	}

	private static void network(boolean connected) throws Exception {
		ConnectivityManager manager = (ConnectivityManager) RuntimeEnvironment.getApplication()
				.getSystemService(Context.CONNECTIVITY_SERVICE);
		// Robolectric's ShadowConnectivityManager reports a Wi-Fi network, connected or
		// disconnected according to the flag.
		Shadows.shadowOf(manager).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(
				connected ? NetworkInfo.DetailedState.CONNECTED : NetworkInfo.DetailedState.DISCONNECTED,
				ConnectivityManager.TYPE_WIFI, 0, true, connected));
		setField(null, "lastNetworkCheckMillis", 0L); // QSApp checks at most every 10 s
	}

	private static void setField(Object target, String name, Object value) throws Exception {
		// A non-null target selects an instance field of SetupService, and null selects a static
		// field of QSApp; no other class or combination can be reached.
		Field field = (target != null ? SetupService.class : QSApp.class).getDeclaredField(name);
		field.setAccessible(true);
		field.set(target, value);
	}

	private int typeIndex(String type) {
		// The result is -1 when the service does not list the type.
		return Arrays.asList(setup.getDeviceTypes(session, token())).indexOf(type);
	}

	/**
	 * The function is sent with duration 0, a held press; stopIR after the send frame is seen
	 * keeps the blaster from still transmitting when the next step runs.
	 */
	private void assertSends(int deviceId, int functionId) throws Exception {
		int from = host.blaster.getFrames().size();
		assertEquals(0, control.sendIR(new IRAction(deviceId, functionId, 0)));
		host.frame(BlasterStandIn.CMD_SEND, from);
		control.stopIR();
	}

	@Test
	public void modelTheCatalogueLacksIsFoundOnlineAndItsDownloadedCodesetSends() throws Exception {
		start("test-rc-1");
		int tv = typeIndex("TV");
		// With online false and an empty filter the brand list is the local catalogue's, so
		// Samsung's index is valid for Setup 14.
		int samsung = Arrays.asList(setup.getBrandsForType(session, token(), tv, false, "")).indexOf("Samsung");
		// Setup 14, local search (online=0): the catalogue has no such model; offline nothing is found
		network(false);
		assertEquals(0, host.setup(14, samsung, "QN65Q80T", 0).readInt());
		// with a network the search goes online (ModelSearchEx)
		network(true);
		assertEquals(1, host.setup(14, samsung, "QN65Q80T", 0).readInt());
		// codesetState.keys holds the codeset ids found by the last search; the online search
		// found T3910.
		assertArrayEquals(new String[] { "T3910" }, setup.codesetState.keys);
		// Setup 16: the device's codeset comes from GetPicks through the engine
		Parcel reply = host.setup(16, 0, "Online TV");
		assertEquals(1, reply.readInt());
		Device device = Device.CREATOR.createFromParcel(reply);
		assertEquals("T3910", DeviceManager.getInstance().getDeviceById(device.Id).codesetId);
		// More than 20 functions shows the device was built from the whole downloaded codeset.
		assertTrue(device.Functions.size() > 20);
		assertSends(device.Id, device.Functions.get(0).Id);
	}

	@Test
	public void airConBrandsCodesAndModelComeFromTheOnlineServiceAndAddAWorkingDevice() throws Exception {
		start("test-rc-2");
		int aircon = typeIndex("Aircon");
		// Setup 62 with useOnline: GetBrandsLike, prefix in any case and in any script
		assertArrayEquals(new String[] { "K\u00fchlwerk" }, host.setup(62, aircon, "k\u00fc", 1).createStringArray());
		assertArrayEquals(new String[] { "Aerona" }, host.setup(62, aircon, "ae", 1).createStringArray());
		// Setup 13 after an online brand list: codes of the brand (GetCodes)
		assertEquals(1, host.setup(13, 0).readInt());
		assertArrayEquals(new String[] { "Z3903" }, setup.codesetState.keys);
		// Setup 14 online=1: model search (ModelSearchEx), then Setup 55 adds the model (GetPicks)
		assertEquals(1, host.setup(14, 0, "AR-18X", 1).readInt());
		// Setup 55 names the brand and model as strings, and its reply is a leading 1 followed by
		// an AirConDevice parcel.
		Parcel reply = host.setup(55, "Aerona", "AR-18X", "Online AC");
		assertEquals(1, reply.readInt());
		AirConDevice device = AirConDevice.CREATOR.createFromParcel(reply);
		assertEquals("Z3903", DeviceManager.getInstance().getDeviceById(device.Id).codesetId);
		AirConFunction power = device.Functions.get(0);
		assertEquals("Power", power.Name);
		assertSends(device.Id, power.Id);
	}

	@Test
	public void signInIsRefusedAndResult10SignsInAgainBeforeAnyRetry() throws Exception {
		start("");
		int aircon = typeIndex("Aircon");
		// The brand index comes from the local catalogue, so the online model search is reached
		// through Aerona's place there.
		int aerona = Arrays.asList(setup.getBrandsForType(session, token(), aircon, false, "")).indexOf("Aerona");
		// no cached auth code: AuthenticateUser is refused, the search ends access-denied (25)
		assertEquals(0, host.setup(14, aerona, "AR-18X", 1).readInt());
		// getStatus keeps the reason for the last failure: 25 means sign-in was denied.
		assertEquals(25, setup.getStatus());
		// an auth code the service no longer accepts: ModelSearchEx answers 10 (status 26 alone); the
		// service signs in again, is refused (25) and makes no second search; the cached code is dropped
		setField(setup, "authCode", "rc-2019-0417-a1");
		setField(setup, "authTime", System.currentTimeMillis());
		assertEquals(0, host.setup(14, aerona, "AR-18X", 1).readInt());
		assertEquals(25, setup.getStatus());
		// After the refused second sign-in the cached code is gone, so the next request must sign
		// in from scratch.
		assertNull(getAuthCode());
	}

	@Test
	public void requestsMadeAtOnceEachGetTheirOwnAnswer() throws Exception {
		start("test-rc-3");
		GetCodesResponse[] answers = new GetCodesResponse[6];
		Thread[] threads = new Thread[answers.length];
		// Six threads start before any is joined, so the requests overlap at the server.
		for (int i = 0; i < threads.length; i++) {
			int n = i;
			threads[i] = new Thread(() -> answers[n] = OnlineService.getCodes(new String(Keys.API_KEY), 4, "Z",
					n % 2 == 0 ? "Aerona" : "Polarwind", "", 0, 50, "test-rc-3"));
			threads[i].start();
		}
		for (Thread thread : threads)
			thread.join();
		for (int i = 0; i < answers.length; i++)
			assertArrayEquals("request " + i, new String[] { i % 2 == 0 ? "Z3903" : "Z3901" }, answers[i].codes);
	}

	private String getAuthCode() throws Exception {
		// The private authCode field is read by reflection because SetupService offers no getter
		// for it.
		Field field = SetupService.class.getDeclaredField("authCode");
		field.setAccessible(true);
		return (String) field.get(setup);
	}
}
