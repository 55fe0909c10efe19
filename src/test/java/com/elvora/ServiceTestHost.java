/*
 * Drives the service in-process for tests. launch resets process-wide statics, points the blaster
 * settings at a BlasterStandIn port and creates Service through Robolectric; waitReady then polls
 * until the service is usable, and call sends each transaction as an AIDL proxy would. The session
 * field ties openSession to setup, which puts that session and a fresh PV token before every Setup
 * call's arguments, so openSession must run first. As a JUnit rule, before and after wrap each
 * test. Used directly, start, ready and stop play the same roles, and restart chains stop, launch
 * and ready.
 */
package com.elvora;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.os.Bundle;
import android.os.IBinder;
import android.os.Parcel;
import android.os.Parcelable;
import android.os.RemoteException;
import android.provider.Settings;

import com.elvora.control.Device;
import com.elvora.control.Service;
import com.elvora.control.core.CodesetNames;
import com.elvora.control.core.DeviceManager;
import com.elvora.control.core.QSApp;
import com.elvora.control.core.QuicksetService;
import com.elvora.stubs.blaster.BlasterStandIn;
import com.elvora.stubs.blaster.ZipIrDecoder;
import com.elvora.token.TokenEncoder;
import com.elvora.util.Keys;

import org.junit.rules.ExternalResource;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;

import java.io.File;
import java.lang.reflect.Field;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.List;
import java.util.function.BooleanSupplier;

/**
 * Test host: starts the service as Android would (QSApp is the application Robolectric made from the
 * manifest), with the blaster stand-in on the serial port, and plays a licensed client where a job
 * sits behind the licence check. Binder calls go through transact as a client's AIDL proxy makes them.
 * As a rule ({@code @Rule public final ServiceTestHost host = ServiceTestHost.licensed();}) it starts a
 * licensed, ready service with a Setup session before each test and stops it after.
 */
public final class ServiceTestHost extends ExternalResource {

	/** Licence bytes a test puts into QSApp by its own call; the service itself has none. */
	public static final byte[] PV = "test-pv-key-0123".getBytes();
	public static final byte[] PB = "test-pb-key-4567".getBytes();

	/** Binder actions, which are the binders' descriptors. */
	public static final String SETUP = new String(Keys.SETUP_DESCRIPTOR_KEY);
	public static final String CONTROL = new String(Keys.CONTROL_DESCRIPTOR_KEY);
	public static final String QUICKSET = new String(Keys.QUICKSET_DESCRIPTOR_KEY);
	public static final String BLASTER = new String(Keys.BLASTER_DESCRIPTOR_KEY);

	/** The longest a test waits for a condition, a frame or a callback (generous for slow machines). */
	public static final long WAIT = 60000;

	/**
	 * Null when the host runs with no BlasterStandIn; waitReady and restart check this.
	 */
	public BlasterStandIn blaster;
	public ServiceController<Service> controller;
	public Service service;
	/** the Setup session of the last openSession() */
	public long session;

	private ServiceTestHost() {
	}

	/** A rule: license(), start(), ready() before each test, stop() after it. */
	public static ServiceTestHost licensed() {
		return new ServiceTestHost();
	}

	@Override
	protected void before() throws Throwable {
		// license runs before launch, so the licence data is in QSApp when the service is created.
		license();
		launch(newBlaster());
		try {
			ready();
		} catch (Throwable e) {
			// ExternalResource does not call after when before throws, so a failed ready stops the
			// service and BlasterStandIn here instead of leaving them running.
			stop();
			throw e;
		}
	}

	@Override
	protected void after() {
		stop();
	}

	/** Starts the blaster stand-in, points the settings at it, then creates the service. */
	public static ServiceTestHost start() throws Exception {
		return start(newBlaster());
	}

	/** Creates the service with the serial port on the given stand-in (or, if null, on a port with nothing behind it). */
	public static ServiceTestHost start(BlasterStandIn blaster) throws Exception {
		ServiceTestHost host = new ServiceTestHost();
		host.launch(blaster);
		return host;
	}

	private static BlasterStandIn newBlaster() throws Exception {
		// Each BlasterStandIn gets its own new temp folder, so tests do not share its files.
		BlasterStandIn blaster = new BlasterStandIn(Files.createTempDirectory("blaster").toFile());
		blaster.start();
		return blaster;
	}

	private void launch(BlasterStandIn blaster) throws Exception {
		this.blaster = blaster;
		// A fixed ANDROID_ID gives every run the same device id.
		Settings.Secure.putString(RuntimeEnvironment.getApplication().getContentResolver(),
				Settings.Secure.ANDROID_ID, "0123456789abcdef");
		QuicksetService.setRegion(8);	// a fresh process's region (the static outlives a test)
		CodesetNames.deviceTypes.clear();	// and its empty device type list
		// Without a BlasterStandIn the port is a path inside a new, empty temp folder, so nothing
		// answers on it.
		QSApp.updateBlasterSettings(blaster != null ? blaster.getHostPort()
				: new File(Files.createTempDirectory("noport").toFile(), "tty").getPath(), 115200, "itwo");
		// create runs the service's onCreate only; binding is left to bind.
		controller = Robolectric.buildService(Service.class).create();
		service = controller.get();
	}

	/** Waits until the service is ready, then opens a Setup session. */
	public ServiceTestHost ready() {
		waitReady();
		openSession();
		return this;
	}

	/** Waits for the device list, the engine and, with a stand-in behind the port, the blaster's version answer. */
	public void waitReady() {
		// The driver's readiness is awaited only when a BlasterStandIn is there to answer.
		waitFor("service ready", () -> DeviceManager.isReady() && QuicksetService.isStarted()
				&& (blaster == null || DeviceManager.getInstance().getDriver().isReady()));
	}

	/** Stops the service and starts it again as after a process restart, with a new stand-in if there was one. */
	public void restart() throws Exception {
		// The choice is read before stop, so the restarted host keeps the same
		// with-or-without-blaster setup.
		boolean withBlaster = blaster != null;
		stop();
		launch(withBlaster ? newBlaster() : null);
		ready();
	}

	/** Destroys the service and stops the blaster stand-in. */
	public void stop() {
		if (controller != null)
			controller.destroy();
		// Clearing the controller makes a second stop skip destroy.
		controller = null;
		if (blaster != null)
			blaster.close();
	}

	/** Puts the test's licence bytes into QSApp's PV/PB data (a test's own call; main code has no way to). */
	@SuppressWarnings("unchecked")
	public static void license() throws Exception {
		QSApp app = (QSApp) RuntimeEnvironment.getApplication();
		// pvData and dataList are private fields of QSApp reached by reflection; renaming either
		// makes this throw NoSuchFieldException.
		Field pv = QSApp.class.getDeclaredField("pvData");
		pv.setAccessible(true);
		pv.set(app, PV);
		Field data = QSApp.class.getDeclaredField("dataList");
		data.setAccessible(true);
		List<byte[]> list = (List<byte[]>) data.get(app);
		// The list is cleared first, so repeated licensing leaves exactly PV then PB, in that
		// order.
		list.clear();
		list.add(PV);
		list.add(PB);
	}

	/** A token a licensed client mints from its key for the current time window (a few seconds). */
	public static String token(byte[] key) {
		TokenEncoder encoder = new TokenEncoder();
		// ErrorWindow and AuthWindow are resource strings parsed as ints; a non-numeric value
		// throws NumberFormatException.
		encoder.setPeriod(Integer.parseInt(RuntimeEnvironment.getApplication().getString(
				com.elvora.quicksetsdk.zteitwo.R.string.ErrorWindow)));
		encoder.setTolerance(Integer.parseInt(RuntimeEnvironment.getApplication().getString(
				com.elvora.quicksetsdk.zteitwo.R.string.AuthWindow)));
		return encoder.encodeToString(key);
	}

	/** The licensed client's (PV) token, fresh. */
	public static String token() {
		return token(PV);
	}

	// ---- binders and calls

	/** Binds like a client app: the intent action is the binder's descriptor. */
	public IBinder bind(String action, Bundle extras) {
		Intent intent = new Intent(action);
		if (extras != null)
			intent.putExtras(extras);
		// onBind is called directly, so each bind returns the service's binder for that action
		// without going through a ServiceConnection.
		return service.onBind(intent);
	}

	/** Bind extras with a client's key (the Quickset and Blaster binders ask for the PV key). */
	public static Bundle key(byte[] key) {
		Bundle extras = new Bundle();
		extras.putByteArray("Key", key);
		return extras;
	}

	public IBinder setupBinder() {
		return bind(SETUP, null);
	}

	public IBinder controlBinder() {
		return bind(CONTROL, null);
	}

	/** Setup 4: a new session id. */
	public long openSession() {
		// This uses setupPlain because the session call itself carries no session or token.
		session = setupPlain(4).readLong();
		return session;
	}

	/** Setup call with the session and a fresh token before the arguments. */
	public Parcel setup(int code, Object... args) {
		// Example: with session 7, setup(12, 0) sends long 7, a fresh token String, then int 0.
		// Before any openSession the session is 0.
		Object[] all = new Object[args.length + 2];
		all[0] = session;
		all[1] = token();
		System.arraycopy(args, 0, all, 2, args.length);
		return setupPlain(code, all);
	}

	/** Setup call with the arguments as given. */
	public Parcel setupPlain(int code, Object... args) {
		return call(setupBinder(), SETUP, code, args);
	}

	public Parcel control(int code, Object... args) {
		return call(controlBinder(), CONTROL, code, args);
	}

	/** Quickset call n (QS n is transaction n: FIRST_CALL_TRANSACTION is 1), bound with the PV key. */
	public Parcel qs(int code, Object... args) {
		// Each call binds anew with the PV key in the extras.
		return call(bind(QUICKSET, key(PV)), QUICKSET, code, args);
	}

	/** Blaster call n, bound with the PV key. */
	public Parcel blaster(int code, Object... args) {
		return call(bind(BLASTER, key(PV)), BLASTER, code, args);
	}

	/**
	 * One call as an AIDL proxy makes it: interface token, the arguments (Long, Integer, Boolean as an
	 * int, String or null, byte[], IBinder, Parcelable as 1 + its fields), transact, exception header.
	 * A byte[] the service reads with its size first is passed as (length, array).
	 */
	public static Parcel call(IBinder binder, String descriptor, int code, Object... args) {
		assertNotNull("binder " + descriptor, binder);
		Parcel data = Parcel.obtain();
		Parcel reply = Parcel.obtain();
		data.writeInterfaceToken(descriptor);
		// The order of checks matters. Boolean becomes an int, and Parcelable gets a 1 mark before
		// its fields, as device() expects. Anything else is cast to String, so null writes a null
		// string and an unlisted type such as Short throws ClassCastException.
		for (Object a : args) {
			if (a instanceof Long)
				data.writeLong((Long) a);
			else if (a instanceof Integer)
				data.writeInt((Integer) a);
			else if (a instanceof Boolean)
				data.writeInt((Boolean) a ? 1 : 0);
			else if (a instanceof byte[])
				data.writeByteArray((byte[]) a);
			else if (a instanceof IBinder)
				data.writeStrongBinder((IBinder) a);
			else if (a instanceof Parcelable) {
				data.writeInt(1);
				((Parcelable) a).writeToParcel(data, 0);
			} else
				data.writeString((String) a);
		}
		try {
			// transact returns false when the code is not handled, and that fails the test.
			assertTrue("transaction " + code, binder.transact(code, data, reply, 0));
		} catch (RemoteException e) {
			throw new AssertionError(e);
		} finally {
			// Only data is recycled; reply goes back to the caller, which owns it from then on.
			data.recycle();
		}
		// The reply is rewound so readException reads its header first and rethrows any exception
		// the service wrote; the caller then reads results from the start.
		reply.setDataPosition(0);
		reply.readException();
		return reply;
	}

	/** The Device of a reply (after its non-null mark); fails if there is none. */
	public static Device device(Parcel reply) {
		// Device replies carry a 1 before a present Device, so a 0 fails the assertion here.
		assertEquals("device added", 1, reply.readInt());
		return Device.CREATOR.createFromParcel(reply);
	}

	/** The function ids of a device, in order. */
	public static int[] functionIds(Device device) {
		int[] ids = new int[device.Functions.size()];
		for (int i = 0; i < ids.length; i++)
			ids[i] = device.Functions.get(i).Id;
		return ids;
	}

	// ---- waiting

	/** Waits (up to WAIT) until the condition holds; fails naming what did not happen. */
	public static void waitFor(String what, BooleanSupplier condition) {
		// Polls every 20 ms. The deadline is checked only while the condition is false, so a
		// condition that turns true at any point before the deadline passes.
		long end = System.currentTimeMillis() + WAIT;
		while (!condition.getAsBoolean()) {
			// With WAIT at 60000 the message ends "not within 60 s".
			assertTrue(what + " not within " + WAIT / 1000 + " s", System.currentTimeMillis() < end);
			try {
				Thread.sleep(20);
			} catch (InterruptedException e) {
				throw new AssertionError(e);
			}
		}
	}

	/** The first frame of this command the stand-in got at index from or later (from = getFrames().size() before the action). */
	public BlasterStandIn.Frame frame(int command, int from) {
		try {
			// from skips frames already received, so an earlier frame of the same command is not
			// taken as the answer.
			BlasterStandIn.Frame frame = blaster.waitForFrame(command, from, WAIT);
			assertNotNull(String.format("frame 0x%02X", command), frame);
			return frame;
		} catch (InterruptedException e) {
			throw new AssertionError(e);
		}
	}

	/** The IR signal a 0x23 frame sends: [zone, key] + ZipIR data + two check bytes. */
	public static ZipIrDecoder.Signal signal(BlasterStandIn.Frame frame) {
		// Example: a 10-byte payload yields bytes 2 to 7. These are the six ZipIR bytes between
		// the leading zone and key pair and the two trailing check bytes.
		ZipIrDecoder.Signal signal = ZipIrDecoder.decode(Arrays.copyOfRange(frame.payload, 2, frame.payload.length - 2));
		assertNotNull("ZipIR data", signal);
		return signal;
	}
}
