/*
 * Hosts the Android service that creates the Quickset, IR blaster, setup and control binders when
 * it is created, and hands one out in onBind according to the intent action. initServices sets the
 * descriptors, builds the components and wires the device manager into them. It then starts a
 * background InitThread and binds the service to itself for the control interface, with a
 * ReconnectTask timer as a fallback. The static timerGeneration is bumped for every task
 * scheduled. onUnbind and onDestroy release the self-binding and timers, and onDestroy first waits
 * for QSApp to unlock.
 */
package com.elvora.control;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.os.IBinder;
import android.util.Log;

import com.elvora.control.core.DeviceManager;
import com.elvora.control.core.IControlStub;
import com.elvora.control.core.IrBlaster;
import com.elvora.control.core.KeyLabelTable;
import com.elvora.control.core.QSApp;
import com.elvora.control.core.QuicksetService;
import com.elvora.control.core.SetupService;
import com.elvora.device.DeviceIds;
import com.elvora.quicksetsdk.zteitwo.R;
import com.elvora.util.Keys;
import com.elvora.logging.Logger;

import java.util.Timer;

/**
 * Android app Service class, managing all QS APIs
 */
public class Service extends android.app.Service {

	/**
	 * Set in onCreate and never cleared in this class, so getInstance and getBlasterService return
	 * the last created service.
	 */
	private static Service service = null;

	/**
	 * Guards initServices so the components are built once per service lifetime; onDestroy resets
	 * it.
	 */
	private boolean servicesInitialized = false;

	// binders
	static IBinder ownControlBinder = null;

	private IrBlaster blasterService = null;
	private IControlStub controlBinder = null;
	private SetupService setupBinder = null;
	private QuicksetService qsService;
	DeviceManager deviceManager;
	/**
	 * Set by onUnbind once the self-binding is being released, which makes later onUnbind calls
	 * return at once; onCreate and onDestroy reset it.
	 */
	static boolean stopping = false;

	public static Service getInstance() {return service;}

	/**
	 * Returns null when no service instance exists yet.
	 */
	public static IrBlaster getBlasterService() {
		if(service != null) return service.blasterService;
		return null;
	}

	/**
	 * DeviceIds and the key labels are loaded on every call, before the guard; everything after
	 * the guard runs once. The descriptors must be assigned before bindControlService and onBind
	 * compare actions against them.
	 */
	private void initServices() {
		DeviceIds.init(this);
		KeyLabelTable.loadLabels(this);
		if(servicesInitialized) return;
		try {
			logger.verbose("Service initServices...");
			QuicksetService.descriptor = new String(Keys.QUICKSET_DESCRIPTOR_KEY);
			SetupService.DESCRIPTOR = new String(Keys.SETUP_DESCRIPTOR_KEY);
			IControlStub.DESCRIPTOR = new String(Keys.CONTROL_DESCRIPTOR_KEY);
			IrBlaster.DESCRIPTOR = new String(Keys.BLASTER_DESCRIPTOR_KEY);


			// Both window ids come from string resources. A non-numeric value throws, is caught
			// below and leaves the service uninitialized.
			final int AUTH_BOX = Integer.parseInt(getResources().getString(
					R.string.AuthWindow));
			final int ERROR_BOX = Integer.parseInt(getResources().getString(
					R.string.ErrorWindow));
			// A failure building any of the three core components is logged, and initialization
			// carries on with those fields left null.
			try {
				qsService = QuicksetService.create(this, AUTH_BOX, ERROR_BOX,
						QSApp.getDataList());
				blasterService = new IrBlaster(this);
				deviceManager = new DeviceManager(this, blasterService, qsService);
			} catch (Throwable e) {
				e.printStackTrace();
				logger.error(e);
			}
			new InitThread(this).start();
			// finish init
			if (blasterService != null)
				blasterService.setDeviceManager(deviceManager);
			if (qsService != null)
				qsService.setDeviceStore(deviceManager);

			setupBinder = new SetupService(deviceManager, blasterService, AUTH_BOX, ERROR_BOX,
					QSApp.getDataList());
			// The initial reconnect task gets a fresh generation and fires after TIMEOUT_MS.
			timerGeneration++;
			controlBinder = new IControlStub(deviceManager, blasterService);
			reconnectTimer = new Timer();
			ReconnectTask reconnectTask = new ReconnectTask(this, timerGeneration);
			reconnectTimer.schedule(reconnectTask, TIMEOUT_MS);

			logger.info("Services init done");
			bindControlService();
			// Reached only when nothing above threw, so a failed attempt leaves the flag false and
			// a later call retries.
			servicesInitialized = true;
		} catch (Throwable e) {
			e.printStackTrace();
			logger.error(e);
		}
	}

	private void bindControlService() {
		try {
			// Binds to this same service with the control descriptor as the action, so the request
			// arrives at onBind's control branch. The explicit component targets this class.
			Intent serviceIntent = new Intent(IControlStub.DESCRIPTOR);
			ComponentName serviceName = new ComponentName(getPackageName(), getClass().getName());
			serviceIntent.setClassName(serviceName.getPackageName(), serviceName.getClassName());
			bindService(serviceIntent, connection, Context.BIND_AUTO_CREATE);
		} catch (Exception e) {
			e.printStackTrace();
			Log.e("Example.SmartControl.svc", e.toString());
		}
	}

	/**
	 * Runs a ReconnectTask after timeout ms (on the current reconnect timer, or a new one).
	 */
	final void scheduleReconnect(int timeout) {
		try {
			// Each task carries the new generation, and the existing timer is reused when present.
			timerGeneration++;
			if (reconnectTimer == null)
				reconnectTimer = new Timer();
			reconnectTimer.schedule(new ReconnectTask(this, timerGeneration), timeout);
		} catch (Exception e) {
			e.printStackTrace();
			Log.e("Example.SmartControl.svc", e.toString());
		}
	}

	final void unbindControlService() {
		try {
			// Unbinds only while ownControlBinder is set, then clears it so a second call does
			// nothing. The timer reference is dropped without being cancelled.
			if (ownControlBinder != null) {
				unbindService(connection);
				ownControlBinder = null;
			}
			reconnectTimer = null;
		} catch (Exception e) {
			e.printStackTrace();
			Log.e("Example.SmartControl.svc", e.toString());
		}
	}

	@Override
	public IBinder onBind(Intent intent) {
		String serviceAction = null;
		if (intent != null) {
			serviceAction = intent.getAction();
		}
		// With no action, no binder is returned. An unrecognised action also returns null after it
		// is logged.
		if ((serviceAction == null) || (serviceAction.length() == 0)) {
			logger.error("onBind: empty action in intent!");
			return null;
		}
		IBinder result = null;
		if (serviceAction.equals(QuicksetService.descriptor)) {
			// check connection:
			boolean connected = false;
			try {
				Bundle bundle = intent.getExtras();
				if (bundle != null) {
					// The Quickset and blaster binders are returned only when qsService accepts
					// the intent extras. A missing bundle or an exception leaves result null.
					if (qsService.activateFromBundle(bundle)) {
						connected = true;
						result = qsService;
					}
				}
			} catch (Exception e) {
				logger.warn("Service request failed: ", e);
			}
			if (connected) {
				logger.info("Service requested: Quickset");
			} else
				logger.info("Invalid access to QS service...");
		}

		else if (serviceAction.equals(IrBlaster.DESCRIPTOR)) {
			// check connection:
			boolean connected = false;
			try {
				Bundle bundle = intent.getExtras();
				if (bundle != null) {
					if (qsService.activateFromBundle(bundle)) {
						connected = true;
						result = blasterService;
					}
				}
			} catch (Exception e) {
				logger.warn("Service request failed: ", e);
			}
			if (connected)
				logger.info("Service requested: Blaster");
			else
				logger.info("Invalid access to Blaster service...");
		}
		else if (serviceAction.equals(IControlStub.DESCRIPTOR)) {
			logger.info("Service requested: Control");
			// Polls every 5 ms, for up to about 500 ms, until the device list is loaded. On
			// timeout it still returns controlBinder.
			if (!DeviceManager.isDeviceListLoaded()) {
				// we must wait for devices initialization...
				try {
					long ts = System.currentTimeMillis();
					while (true) {
						if (DeviceManager.isDeviceListLoaded()) {
							break;
						}
						Thread.sleep(5);
						if ((System.currentTimeMillis() - ts) > 500) {
							logger.info(" --- Timeout on waiting for devices initialization...");
							break;
						}
					}
				} catch (Exception e) {
					e.printStackTrace();
					logger.error(e);
				}
				logger.info("Request IControl service: devices are loaded...");
			}
			result = controlBinder;
		}

		else if (serviceAction.equals(SetupService.DESCRIPTOR)) {
			logger.info("Service requested: Setup");
			try {
				Bundle bundle = intent.getExtras();
				if (bundle != null) {

					String name = bundle.getString("Port");
					if (name != null && name.length() > 0) {
						logger.info("--- setting serial info...");
						logger.debug("Setting serial port name: " + name);
						// The baud rate defaults to 115200 when absent, and the blaster is
						// re-initialized only if the settings actually changed. The setup binder
						// is returned whatever happens here.
						int baudRate = bundle.getInt("Baudrate", 115200);
						if (baudRate > 0) {
							logger.debug("Setting baud rate: " + baudRate);
							boolean changed = QSApp.updateBlasterSettings(name,
									baudRate, "itwo");
							if ((blasterService != null) && changed) {
								logger.debug("Update serial");
								blasterService.initBlaster(name);
							}
						}
					}
				}
			} catch (Exception e) {
				logger.warn("Failed to get serial port name: ", e);
			}
			result = setupBinder;
		}

		else {
			logger.info("Service requested: " + serviceAction);
		}
		return result;
	}

	private Logger logger = null;

	private Timer reconnectTimer = null;

	@Override
	public void onCreate() {
		super.onCreate();
		service = this;
		stopping = false;
		try {
			// Reuses an existing logger and initializes one only when none exists yet.
			logger = Logger.getInstance();
			if (logger == null) {
				Logger.init(this);
				logger = Logger.getInstance();
			}
			logger.info("QS Service created");
			initServices();
			logger.info("QS Service init finished");
		} catch (Exception e) {
			e.printStackTrace();
		}

		try {
			// Publishes the package version into the static fields below.
			PackageInfo packageInfo = getPackageManager().getPackageInfo(this.getPackageName(), 0);
			if(packageInfo != null) {
				versionName = packageInfo.versionName;
				versionCode = packageInfo.versionCode;
				logger.info("QS Service version name: " + versionName);
				logger.info("QS Service version code: " + versionCode);
				logger.info("QS SDK AIRCON version: v1");
			}
		} catch (PackageManager.NameNotFoundException e) {
			e.printStackTrace();
		}
	}

	public static String versionName = "";
	public static int versionCode = 1;

	static int timerGeneration = 0;
	/**
	 * Delay in milliseconds of the first reconnect task, which initServices schedules.
	 */
	private static final int TIMEOUT_MS = 15000;

    /**
     * Both memory callbacks only ask the setup binder to release memory; the trim level is logged
     * but not otherwise used.
     */
    @Override
    public void onLowMemory(){
        try {
            logger.info("Service.onLowMemory...");
            if(setupBinder != null)
               setupBinder.releaseMemory();
        }catch (Exception e) {
            e.printStackTrace();
        }

    }

    @Override
    public void onTrimMemory(int value) {
        try {
            logger.info("Service.onTrimMemory: " + value);
            if(setupBinder != null)
                setupBinder.releaseMemory();
        }catch (Exception e) {
            e.printStackTrace();
        }
    }

	@Override
	public void onDestroy() {
		try {
			logger.info("Service.onDestroy");
			// Waits for QSApp to unlock before shutting components down, polling every 50 ms and
			// giving up after 60 seconds.
			long ts = System.currentTimeMillis();
			while (true) {
				if (!QSApp.isLocked()) break;
				if ((System.currentTimeMillis() - ts) >= 60000) {
					logger.error("Timed out on wating for status to be cleared!");
					break;
				}
				try {
					Thread.sleep(50);
				} catch (Exception e) {
					e.printStackTrace();
					logger.error(e.toString());
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
			logger.error(e.toString());
		}

		// Components shut down in this order: setup, device manager, blaster, then QSApp. An
		// exception stops the remaining calls in this block but not the reset below.
		try {
			setupBinder.shutdown();
			deviceManager.shutdown();
			blasterService.close();
			logger.info("Shut down QS...");
			QSApp.shutdown();
		} catch (Exception e) {
			e.printStackTrace();
		}

		stopping = false;
		// a pending reconnect timer must not fire on the destroyed service
		timerGeneration++;
		if (reconnectTimer != null)
			reconnectTimer.cancel();
		reconnectTimer = null;
		servicesInitialized = false;
		blasterService = null;
		controlBinder = null;
		deviceManager = null;
		qsService = null;
		setupBinder = null;
		super.onDestroy();
	}

	@Override
    public int onStartCommand(Intent intent, int flags, int startId)
    {
        super.onStartCommand(intent, flags, startId);
        Log.d("Example.SmartControl.svc", "QS Service onStartcommand");
        // START_STICKY asks the system to recreate the service after it has been killed.
        return(START_STICKY);
    }

    @Override
	public boolean onUnbind(Intent intent) {

		if (intent != null) {
			if (intent.getAction().equals(IControlStub.DESCRIPTOR)) {
				Log.d("Example.SmartControl.svc", "Service.onUnbind: Control");
			} else if (intent.getAction().equals(SetupService.DESCRIPTOR)) {
				Log.d("Example.SmartControl.svc", "Service.onUnbind: Setup");
			} else
				Log.d("Example.SmartControl.svc", "Service.onUnbind");
		}
		// Once stopping is set, the self-binding is already being released, so nothing more is
		// done.
		if (stopping) {
			return super.onUnbind(intent);
		}
		try {
			logger.info("Cancel timer...");
			reconnectTimer.cancel();
			reconnectTimer.purge();
			reconnectTimer = null;
		} catch (Exception e) {
			e.printStackTrace();
		}
		// When devices are ready, the self-binding is released. Otherwise a new ReconnectTask with
		// a fresh generation retries after ReconnectTask.RETRY_MS.
		if (DeviceManager.isReady()) {
			stopping = true;
			Log.d("Example.SmartControl.svc", "Service.onUnbind local service");
			try {
				unbindControlService();
			} catch (Exception e) {
				e.printStackTrace();
				Log.e("Example.SmartControl.svc", e.toString());
			}
		} else {
			try {
				timerGeneration++;
				Log.d("Example.SmartControl.svc", "Start new timer: " + timerGeneration);
				reconnectTimer = new Timer();
				ReconnectTask reconnectTask = new ReconnectTask(this,
						timerGeneration);
				// not ready yet: start a new one-second timer
				reconnectTimer.schedule(reconnectTask, ReconnectTask.RETRY_MS);
			} catch (Exception e) {
				e.printStackTrace();
				Log.e("Example.SmartControl.svc", e.toString());
			}
		}
		return super.onUnbind(intent);
	}

	/**
	 * The same connection object is passed to bindService and unbindService, as Android requires
	 * to release that binding.
	 */
	private ServiceConnection connection = new ServiceConnectionImpl(this);

}
