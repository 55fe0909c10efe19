/*
 * Android Application that keeps one static instance, so its static methods read and change
 * per-process settings: UART port, baud rate, device model, and the activation and registration
 * flags. onCreate publishes that instance, sets defaults from resources, extracts a native library
 * from the assets, overlays the values kept in an encoded key=value settings file, and only then
 * marks itself initialized. Most setters rewrite the whole file through saveSettings, whose lines
 * loadSettings must be able to parse back. A counter guarded by a static ReentrantLock tracks
 * acquireLock calls not yet released, and the network check queries the system at most once per
 * ten seconds.
 */
package com.elvora.control.core;

import android.app.Application;
import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Build;
import android.util.Log;

import com.elvora.codeset.CodesetLibrary;
import com.elvora.control.Service;
import com.elvora.crypto.XorCipher;
import com.elvora.device.DeviceBrand;
import com.elvora.device.DeviceIds;
import com.elvora.device.ProductNames;
import com.elvora.driver.DeviceModel;
import com.elvora.util.IntArrayCodec;
import com.elvora.util.Keys;
import com.elvora.logging.Logger;
import com.elvora.quicksetsdk.zteitwo.R;

import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantLock;

public class QSApp extends Application
{
	private byte[] pvData = null;
	private Logger logger = null;
    private String id = "";
	/**
	 * Filled by onCreate with the pv data first and the pb data second; either entry may be null.
	 */
	private List dataList = new ArrayList(); 
	
	private static QSApp instance = null;
	/**
	 * Result of the last real check in hasNetworkConnection, returned unchanged between checks.
	 */
	private static boolean networkConnected = false;
	
	private boolean autoActivate = true;	// Whether to always mark the application as activated after loading settings
	private boolean activated = true;
	private boolean registered = false;
	private String uartPort = "";
	private int baudRate = 115200;
	private DeviceModel deviceType = DeviceModel.iTwo;
	private boolean initialized = false;	// set when onCreate has loaded the settings

	/**
	 * Guards only lockCount: acquireLock and releaseLock hold it just for the update and release
	 * it before returning, so the in-use state is the count, not ownership of this lock.
	 */
	private static final Lock lock = new ReentrantLock();
	/**
	 * Number of acquireLock calls not yet matched by releaseLock; releaseLock never takes it below
	 * zero and shutdown sets it back to zero.
	 */
	private static int lockCount = 0;

	/**
	 * Starts at zero, so the first hasNetworkConnection call with a cached MAC address always
	 * queries the system.
	 */
	private static long lastNetworkCheckMillis = 0;
	private static final long checkIntervalMillis = 10000;// Check every 10
															// seconds

	public static Context getContext()
	{
		return instance;
	}

	public static DeviceModel getDeviceType()
	{
		// Dereferences instance, so this and the other static accessors may only be called after
		// onCreate has set it.
		return instance.deviceType;
	}

	/**
	 * Get the QS id.
	 * 
	 * @return String with the id.
	 */
	public static String getId()
	{
		return instance.id;
	}

	/**
	 * Get a list with all the data received from the application controller.
	 * 
	 * @return List with data received from the application controller.
	 */
	public static List getDataList()
	{
		return instance.dataList;
	}

	public static void shutdown()
	{
		try
		{
			// A teardown failure is logged and does not stop the counter and DeviceIds state from
			// being reset.
			QuicksetService.destroy();
		} catch (Exception e)
		{
			instance.logger.logException(e);
		}
		lock.lock();
		lockCount = 0;
		lock.unlock();
		DeviceIds.resetState();
		Log.d("Vendor.SmartControl.app", "QS shutdown complete");
		Logger.getInstance().flush();
	}

	public static int getBaudRate() {
		return instance.baudRate;
	}

	public static void setBaudRate(int newRate, boolean saveChange) {
		// With saveChange false the new rate is kept only in memory until some other call saves
		// the settings.
		instance.baudRate = newRate;
		if (saveChange)
			instance.saveSettings();
	}

	public static void setUartPort(String newPort) {
		instance.uartPort = newPort;
		instance.saveSettings();
	}

	/**
	 * Just an estimate of the network connection state.
	 */
	public static boolean isNetworkConnected()
	{
		return networkConnected;
	}

	public static boolean updateBlasterSettings(String port, int rate,
			String deviceType) {
		// check the IR blaster settings changes
		Logger.getInstance().debug(
				"Old Blaster settings: " + deviceType + " - " + instance.baudRate
						+ " - " + instance.uartPort);
		// Computed before the fields are overwritten; port must not be null for compareTo. Only
		// port and rate count as a change, so a different deviceType alone returns false.
		boolean settingChanged = ((port.compareTo(instance.uartPort) != 0) || (rate != instance.baudRate));
		
		instance.uartPort = port;
		if(deviceType != null)
		{
			instance.deviceType = DeviceModel.iTwo;
		}
		instance.baudRate = rate;

		Logger.getInstance().debug(
				"New Blaster settings: " + deviceType + " - " + instance.baudRate
						+ " - " + instance.uartPort);

		// Saves even when nothing changed.
		instance.saveSettings();
		
		return settingChanged;
	}

	/**
	 * Gets the PV data
	 * 
	 * @return PV data
	 */
	public static byte[] getPvData()
	{
		return instance.pvData;
	}

	public static String getUartPort() {
		return instance.uartPort;
	}
	
	public static void acquireLock()
	{
		try
		{
			lock.lock();
			// Each call must be matched by exactly one releaseLock, since this is the only place
			// the count rises.
			lockCount++;
			Logger.getInstance().debug("Set lock: " + lockCount);
		} catch (Exception e)
		{
			Log.e("Vendor.SmartControl.app", "Set lock: " + e.toString());
		} finally
		{
			lock.unlock();
		}
	}

	public static boolean isAutoActivate()
	{
		return instance.autoActivate;
	}

	public static boolean isCompatible()
	{
		return true;
	}

	public static void persistSettings()
	{
		if (instance != null)
			instance.saveSettings();
	}

	/**
	 * Saves only once onCreate has finished, so that ids set while the settings file is being
	 * read do not rewrite it half-loaded.
	 */
	public static void persistSettingsIfRunning()
	{
		if (isInitialized())
			instance.saveSettings();
	}

	/**
	 * Whether the application has started: onCreate has run and loaded the settings.
	 */
	public static boolean isInitialized()
	{
		return instance != null && instance.initialized;
	}

	/**
	 * Version name of this SDK package, as the service read it when it was created.
	 */
	public static String getVersion()
	{
		return Service.versionName;
	}

	private String readDeviceId()
	{
		// detectManufacturer runs first. The id is the result of XorCipher.xorWithKey on the key
		// bytes, turned into a String with the platform charset.
		detectManufacturer();
		String id;

		byte[] ascii = Keys.getDeviceIdKey();

		byte[] decoded = XorCipher.xorWithKey(ascii);
		id = new String(decoded);
		logger.debug("Id = " + id);

		return id;
	}

	public static void releaseLock()
	{
		try
		{
			lock.lock();
			// An unmatched release at zero is only logged, so extra releases cannot make isLocked
			// miss a later acquire.
			if (lockCount > 0)
			{
				lockCount--;
				Logger.getInstance().debug("Release Lock: " + lockCount);
			} else
			{
				Log.d("Vendor.SmartControl.app", "No more to clear in use...");
			}
		} catch (Exception e)
		{
			Log.e("Vendor.SmartControl.app", "Check lock: " + e.toString());
		} finally
		{
			lock.unlock();
		}
	}

	public static boolean isLocked()
	{
		boolean locked = false;
		try
		{
			lock.lock();
			// True while at least one acquire is outstanding; the answer can change as soon as the
			// lock is released below.
			if (lockCount > 0)
			{
				locked = true;
			}
		} catch (Exception e)
		{
			Log.e("Vendor.SmartControl.app", "Check lock: " + e.toString());
		} finally
		{
			lock.unlock();
		}
		Logger.getInstance().debug("Lock is in USE " + locked);
		return locked;
	}

	public static void activate()
	{
		instance.activated = true;
		instance.saveSettings();
	}

	public static boolean isActivated()
	{
		return instance.activated;
	}

	public static boolean isRegistered()
	{
		return instance.registered;
	}

	/**
	 * Extracts the JNI lib from the Assets Folder
	 */
	private void extractNativeLibs()
	{
		try
		{
			logger.info("Extracting JNI libs...");
			String libFormat = getResources().getString(R.string.JNILibs);

			String[] supportedABIS;

			try
			{
				// On API 21 and later, a device with both 32- and 64-bit ABIs is matched to the
				// process width by looking for lib64 in java.library.path. Otherwise the full
				// supported list is used, or on older APIs the two CPU_ABI fields. List order is
				// the order in which candidates are tried.
				if (Build.VERSION.SDK_INT >= 21)
				{
					if (Build.SUPPORTED_32_BIT_ABIS != null && Build.SUPPORTED_32_BIT_ABIS.length > 0
							&& Build.SUPPORTED_64_BIT_ABIS != null && Build.SUPPORTED_64_BIT_ABIS.length > 0)
					{
						String libPath = System.getProperty("java.library.path");
						logger.info("--- java.library.path =" + libPath);

						if (libPath.contains("lib64"))
						{
							supportedABIS = Build.SUPPORTED_64_BIT_ABIS;
						} else
						{
							supportedABIS = Build.SUPPORTED_32_BIT_ABIS;
						}
					} else
					{
						logger.info("--- this system supports 32-bit or 64-bit only");
						// fully supported ABIs.
						supportedABIS = Build.SUPPORTED_ABIS;
					}
				} else
				{
					logger.info("--- Build.CPU_ABI:->" + Build.CPU_ABI + "<-");
					logger.info("--- Build.CPU_ABI2:->" + Build.CPU_ABI2 + "<-");
					
					supportedABIS = new String[] { Build.CPU_ABI, Build.CPU_ABI2 };
				}
			}
			catch (Exception e)
			{
				// If ABI detection throws, the loop below has nothing to try and no library is
				// extracted.
				supportedABIS = new String[] { };
				Log.e("Vendor.SmartControl.app", e.toString());
			}
						
			
			// Names at the root of the assets folder; a candidate is opened only if it is listed
			// here.
			List<String> libTable = Arrays.asList(getAssets().list(""));
			
			for (String supportedABI: supportedABIS)
			{
				logger.info("--- Build.SUPPORTED_ABIS:->" + supportedABI + "<-");
				
				// The JNILibs resource is a format string filled with the ABI name, so each ABI
				// maps to one asset name.
				String nextLib = String.format(libFormat, supportedABI);
				
				Log.d("Vendor.SmartControl.app", "--- Checking lib: " + nextLib);
				if (libTable.contains(nextLib))
				{
					InputStream input;
					try
					{
						Log.d("Vendor.SmartControl.app", "--- Extracting JNI libs: " + nextLib);
						
						input = getAssets().open(nextLib);
						IntArrayCodec.extract(input, getFilesDir().getAbsolutePath());
						input.close();
						// Stops at the first asset that extracts without error; a failure falls
						// through to the next ABI.
						break;
					} catch (Exception e)
					{
						Log.e("Vendor.SmartControl.app", e.toString());
					}
				}
			}

		} catch (Exception e)
		{
			Log.e("Vendor.SmartControl.app", e.toString());
		}

	}

	public static boolean hasNetworkConnection()
	{
		boolean result = false;

		// Without a cached MAC address no query is made and the cached value, false at start, is
		// returned.
		String id = DeviceIds.getCachedMacAddress();
		// to reduce the frequency of checks since this method may be
		// called often
		if (id != null && id.length() > 0
				&& (System.currentTimeMillis() - lastNetworkCheckMillis) >= checkIntervalMillis)
		{
			// The timestamp is updated before the query, so even a failing query delays the next
			// one by ten seconds. For example, calls at T, T+4 s and T+10 s query, reuse the
			// cached value, then query again.
			lastNetworkCheckMillis = System.currentTimeMillis();
			try
			{
				Context context = getContext();
				ConnectivityManager manager = (ConnectivityManager) context
						.getSystemService(Context.CONNECTIVITY_SERVICE);
				NetworkInfo info = manager.getActiveNetworkInfo();
				if (info != null && info.isConnected())
				{
					instance.logger.info("Has Network connection...");
					result = true;
				} else
				{
					instance.logger.info("No Network connection...");
				}
			} catch (Exception e)
			{
				instance.logger.logException(e);
			}
			// An exception leaves result false, so the cache then records no connection.
			networkConnected = result;
		} else
		{
			result = networkConnected;
		}
		return result;
	}

	private void detectManufacturer()
	{
		String manu = Build.MANUFACTURER;
		if (manu != null && (manu.length() > 0))
		{
			DeviceIds._dev = DeviceBrand.Oppo;
			logger.warn("Manufacture = " + manu);
		}

	}

	private void loadSettings()
	{
		try
		{
			// With no settings file every field keeps the default onCreate set.
			if (getFileStreamPath(getResources().getString(R.string.APPCONFIGNAME)).exists())
			{
				FileInputStream checkFile = openFileInput(getResources().getString(R.string.APPCONFIGNAME));
				// available() is taken as the file length and a single read fills the buffer.
				byte[] data = new byte[checkFile.available()];
				checkFile.read(data);

				// Applies the same XorCipher call that saveSettings used on the bytes it wrote.
				data = XorCipher.xorWithKey(data);
				String temp = new String(data);

				if (temp.length() > 0)
				{
					logger.debug(" ------ Quikcset getAppLaunchState: " + temp);

					String[] lines = temp.split("\n"); // jump to next line

					String actTag = getResources().getString(R.string.ACTIVITIONTAG);
					String regTag = getResources().getString(R.string.REGISTRATIONTAG);
					String uart = getResources().getString(R.string.UARTPORTTAG);
					String baudrate = getResources().getString(R.string.BAUDRATETAG);
					String macTag = getResources().getString(R.string.MACADDRESSTAG);
					String regionCode = getResources().getString(R.string.REGIONCODETAG);
					String expDate = getResources().getString(R.string.ACEXPIRATION);

					String irbType = getResources().getString(R.string.HARDWARETAG);

					if (lines != null)
					{
						for (String line : lines)
						{
							if ((line != null) && (line.length() > 0))
							{
								logger.debug(" ------- SETTIGN ITEM: " + line);
								String[] items = line.split("=");
								// Only lines splitting into exactly two parts are used. "TAG="
								// yields one part because split drops trailing empty strings, and
								// a value containing = yields three, so both are skipped.
								if (items != null && (items.length == 2))
								{
									logger.debug(" ------- SETTIGN ITEM: " + items[0]);
									if (actTag.equalsIgnoreCase(items[0]))
									{
										try
										{
											// Boolean.parseBoolean does not throw; any value other
											// than true, in any case, gives false.
											activated = Boolean.parseBoolean(items[1]);

										} catch (Exception e)
										{
											logger.logException(e);
										}
									} else if (regTag.equalsIgnoreCase(items[0]))
									{
										try
										{
											registered = Boolean.parseBoolean(items[1]);

										} catch (Exception e)
										{
											logger.logException(e);
										}
									} else if (regionCode.equalsIgnoreCase(items[0]))
									{
										try
										{
											int regionCodeVal = Integer.parseInt(items[1]);
											logger.debug("Quikcset region code =  " + regionCodeVal);
											// The region is kept in QuicksetService, and
											// saveSettings reads it back from there.
											QuicksetService.setRegion(regionCodeVal);
										} catch (Exception e)
										{
											logger.logException(e);
										}
									} else if (macTag.equalsIgnoreCase(items[0]))// MAC
																					// address
									{
										try
										{
											String MAC = items[1];
											DeviceIds.setMacAddress(MAC);
											logger.debug(" ---- MAC Addres read from Settings: " + MAC);
										} catch (Exception e)
										{
											logger.logException(e);
										}
									} else if (uart.equalsIgnoreCase(items[0]))
									{
										if (items[1] != null && items[1].length() > 0)
											uartPort = items[1];
										logger.debug(" ---- UART Port read from Settings: " + uartPort);
									} else if (baudrate.equalsIgnoreCase(items[0]))
									{
										try
										{
											baudRate = Integer.parseInt(items[1]);
											logger.debug(" ---- UART baud rate read from Settings: " + baudRate);
										} catch (Exception e)
										{
											logger.logException(e);
										}
									}
									else if(expDate.equalsIgnoreCase(items[0]))
									{
										  try
										  {
											  //is a hours value
											  int expTime = Integer.parseInt(items[1]);									  
											  // saveSettings writes getExpiry divided by 3600000,
											  // so a stored 7200000 is saved as 2, and 2 is the
											  // value passed here.
											  CodesetLibrary.getInstance().setExpiry(expTime);
												
										  }
										  catch (Exception e)
										  {
											 logger.error(" ---- parsing AC expiration value");
										  }
										  logger.debug(" ----SETTING  ACExp: " + items[1]);
									}
									else if("ID".equalsIgnoreCase(items[0]))
									{
										try
										{
											// The ID key is a literal, unlike the other tags,
											// which come from string resources.
											DeviceIds.setUserId(items[1]);
											logger.debug(" ---- IMEI read from Settings: " + items[1]);
										} catch (Exception e)
										{
											logger.logException(e);
										}
									}									
									else if(irbType.equalsIgnoreCase(items[0]) && items[1] != null)
									{
										// Only ione, p5 and itwo are matched, ignoring case; any
										// other value leaves deviceType as it was.
										if(items[1].compareToIgnoreCase("ione") == 0)
										{
											instance.deviceType = DeviceModel.Maxq;
										}
										else if(items[1].compareToIgnoreCase("p5") == 0)
										{
											instance.deviceType = DeviceModel.SamsungP5;
										}
										else if(items[1].compareToIgnoreCase("itwo") == 0)
										{
											instance.deviceType = DeviceModel.iTwo;
										}
										
										logger.debug(" ----SETTING  IRB Type: " + items[1]);
									
									}
										
								}
							}
						}
					}
				}
				checkFile.close();
			}

		} catch (FileNotFoundException e1)
		{
			e1.printStackTrace();
			logger.logException(e1);
		} catch (Exception e1)
		{
			e1.printStackTrace();
			logger.logException(e1);
		}
		// Runs after parsing, so with autoActivate set, a stored false activation flag is
		// overridden. It also runs when the file is missing or reading failed.
		if (isAutoActivate())
		{
			activated = true;
		}
	}

	// Saves all settings to the configuration file.
	private void saveSettings()
	{
		logger.warn("QS saving settings...");
		// setting values
		try

		{
			// MODE_PRIVATE output replaces the file, so every save writes the full set of
			// settings.
			FileOutputStream checkFile = openFileOutput(getResources().getString(R.string.APPCONFIGNAME),
					Context.MODE_PRIVATE);
			StringBuilder builder = new StringBuilder();

			builder.append(getResources().getString(R.string.ACTIVITIONTAG));
			builder.append("=");
			builder.append(activated);
			builder.append("\n");

			builder.append(getResources().getString(R.string.REGISTRATIONTAG));
			builder.append("=");
			builder.append(registered);
			builder.append("\n");

			builder.append(getResources().getString(R.string.REGIONCODETAG));
			builder.append("=");
			builder.append(QuicksetService.getRegion());
			builder.append("\n");

			builder.append(getResources().getString(R.string.UARTPORTTAG));
			builder.append("=");
			builder.append(uartPort);
			builder.append("\n");

			builder.append(getResources().getString(R.string.BAUDRATETAG));
			builder.append("=");
			builder.append(baudRate);
			builder.append("\n");
			
			builder.append(getResources().getString(R.string.ACEXPIRATION));
			builder.append("=");
			// Written in whole hours; integer division drops the remainder, so 5400000 ms is saved
			// as 1.
			builder.append(CodesetLibrary.getInstance().getExpiry() / (3600000L));
			builder.append("\n");
			
			builder.append(getResources().getString(R.string.HARDWARETAG));
			builder.append("=");
			builder.append(getHardwareName());
			builder.append("\n");

			builder.append("ID");
			builder.append("=");
			// The ID line has no trailing newline; the MAC line, when present, adds its own
			// leading one, so the file does not end with an empty line.
			builder.append(DeviceIds.getMacAddress2());
			//save MAC address
			String macAdd = DeviceIds.getCachedMacAddress();
			// The MAC line is left out when no address is cached, and loadSettings then does not
			// set one.
			if (macAdd != null && macAdd.length() > 0)
			{
				builder.append("\n");

				builder.append(getResources().getString(R.string.MACADDRESSTAG));
				builder.append("=");
				builder.append(macAdd);
				
			}

			byte[] toWrite = builder.toString().getBytes();

			toWrite = XorCipher.xorWithKey(toWrite);
			checkFile.write(toWrite);

			checkFile.close();
		} catch (FileNotFoundException e1)
		{
			e1.printStackTrace();
			logger.logException(e1);
		} catch (IOException e2)
		{
			e2.printStackTrace();
			logger.logException(e2);
		}
	}

	/**
	 * Called when the application is starting.
	 */
	@Override
	public void onCreate()
	{
		// instance is published first because the static accessors and the settings code use it,
		// and the logger is created before readDeviceId logs through it.
		instance = this;
		logger = Logger.init(this);
		logger.info("Quickset Services start...");

		id = readDeviceId();
		// Resource defaults are set before loadSettings so that stored values override them; a key
		// absent from the file keeps its default.
		uartPort = getResources().getString(R.string.SerialPort);

		baudRate = Integer.parseInt(getResources().getString(R.string.Baudrate_IOneLow));
		deviceType = DeviceModel.iTwo;
		
		// extract the JNI libs from the assets
		extractNativeLibs();

		loadSettings();

		// Get PV, PB data
		try
		{
			// Data to compare for activation purposes
			byte[] ascii = Keys.getPvKey();
			// An empty key (none in this build) gives no data, so that no key matches it.
			pvData = ascii.length > 0 ? XorCipher.xorWithKey(ascii) : null;
			// pv data goes in first and pb second, so they sit at indexes 0 and 1; an exception in
			// the pb step leaves only the pv entry.
			dataList.add(pvData);

			logger.debug("++++++ pv loaded");

			ascii = Keys.getPbKey();
			byte[] pbData = ascii.length > 0 ? XorCipher.xorWithKey(ascii) : null;
			dataList.add(pbData);

			logger.debug("++++++ pb loaded");
		} catch (Exception e)
		{
			e.printStackTrace();
			logger.logException(e);
		}

		logger.warn("Model = " + Build.MODEL);

		// Set last, so persistSettingsIfRunning skips saving for anything triggered while the
		// settings were loading.
		initialized = true;
	}

	// The hardware names loadSettings reads back into deviceType.
	private String getHardwareName()
	{
		if (deviceType == DeviceModel.Maxq)
			return ProductNames.IONE;
		if (deviceType == DeviceModel.SamsungP5)
			return ProductNames.P5;
		return ProductNames.ITWO;
	}

	/**
	 * Called when the application is terminating.
	 */
	@Override
	public void onTerminate()
	{
		super.onTerminate();
	}
}
