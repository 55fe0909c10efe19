package com.elvora.control.core;

import android.os.Binder;
import android.os.RemoteCallbackList;
import com.elvora.control.IFirmwareUpdateCallback;
import com.elvora.control.ResultCodes;
import com.elvora.crypto.XorCipher;
import com.elvora.device.DeviceIds;
import com.elvora.driver.DeviceModel;
import com.elvora.region.City;
import com.elvora.region.Province;
import com.elvora.quickset.online.AuthenticateUserResponse;
import com.elvora.quickset.online.OnlineService;
import com.elvora.quicksetsdk.zteitwo.R;
import com.elvora.util.Keys;
import com.elvora.logging.LogLevel;
import com.elvora.logging.Logger;
import java.util.ArrayList;
import java.util.List;
import java.util.Timer;

/**
 * Binder-side control service. Most public calls first require checkReadiness() == 0 and
 * checkAccess(token, secretId), record their outcome in lastStatus, and log any non-zero code
 * through logResultCode.
 */
public class SetupService extends Binder implements com.elvora.driver.ControlServiceInterface
{
	static final int RESULT_CODE_6 = 6;
	static final int RESULT_CODE_7 = 7;
	static final int RESULT_CODE_8 = 8;
	static final int RESULT_CODE_9 = 9;
	static final int RESULT_CODE_10 = 10;
	static final int RESULT_CODE_12 = 12;
	static final int RESULT_CODE_54 = 54;
	static final int RESULT_CODE_57 = 57;
	static final int RESULT_CODE_60 = 60;
	static final int RESULT_CODE_61 = 61;
	static final int RESULT_CODE_63 = 63;
	static final int RESULT_CODE_64 = 64;
	static final int RESULT_CODE_65 = 65;
	static final int RESULT_CODE_66 = 66;
	static final int RESULT_CODE_70 = 70;

	private static final String NO_BRAND = "no brand";

	IrBlaster irBlaster;
	private DeviceManager deviceManager;
	private QuicksetService brandProvider;
	private static final String [] EMPTY_STRINGS = {};
	static boolean enabled = false;				//firm update in progress
	private RemoteCallbackList callbackList = null;
	/**
	 * volatile because checkBrand compares tokens against it, possibly from other threads.
	 */
	private volatile  long lastAccessTime = -1L;

	CodesetState codesetState = new CodesetState();
	int lastStatus = 0;
	Logger logger = null;
	boolean busy = false;
	private boolean initialized = false;
	private long lastUpdateTime = 0L;
	private boolean busy2 = false;
	private boolean regionReady = false;
	LearnThread callbackHandlerA = null;
	LearnController callbackHandlerB = null;
	FirmwareUpdater firmwareThread = null;
	private Timer timer = null;			    //for timeouts

	private String apiKey = "";
	private String  authCode = "";
	private long authTime = 0;

	private CodesetCache codesetCache = null;

	boolean learnDataPending = false;

	private int getCodesetCountByProvider(long token, String secretId, int index)
	{
		logger.debug("--- getCodesetCountByProvider " + index);
		logger.debug("--- Province index " + codesetState.slot);
		logger.debug("--- Province City index " + codesetState.position);
		// Cleared so that retrieveCodesetsByBrand does not take the online search path after a
		// provider lookup.
		codesetState.loaded = false;
		int length = 0;
		if (checkReadiness() == 0)
		{
			if (checkAccess(token, secretId))
			{
                this.cancelLearning();
				// When no provider matches, keys becomes this shared empty array and 0 is
				// returned, with lastStatus left at 1.
				String [] codesets = EMPTY_STRINGS;
				lastStatus = 1;
				try
				{
					// slot indexes waveforms, and position picks a city inside it. A negative
					// position means the province level, as set by getProvidersByProvince. A
					// position past the end of the city list throws, which is caught below and
					// returns 0.
					if (codesetState.slot >= 0 && codesetState.slot < codesetState.waveforms.size())
					{
						if (codesetState.position >= 0)
						{
							City city = codesetState.waveforms.get(codesetState.slot).cities.get(codesetState.position);
							if (city != null && city.providers != null && index >= 0 && index < city.providers.length)
							{
								codesetState.lastName = city.providers[index];
								codesets =  brandProvider.getCityProviderCodesets(index);
								lastStatus = 0;
							}
							else
								logger.debug("--- No province/city/provider info found for " + index);
						}
						else
						{
							Province  province = codesetState.waveforms.get(codesetState.slot);
							logger.debug("--- Province Info: " + province.name + " - " + province.code);
							if (province != null && province.providers != null && index >= 0 && index < province.providers.length)
							{
								codesetState.lastName = province.providers[index];
								codesets =  brandProvider.getProvinceProviderCodesets(index);
								lastStatus = 0;
							}
							else
								logger.debug("--- No province/provider info found for " + index);
						}
					}
					else
						logger.debug("--- No province is selected for provider: " + index);

					if (codesets != null)
					{
						for (String name: codesets)
						{
							logger.trace("------------- Codeset Name: " + name);
						}
						codesetState.keys = codesets;
						length = codesets.length;
					}
				}
				catch(Exception e)
				{
					logger.debug(e);
					length = 0;
				}
			}
			else
				lastStatus = RESULT_CODE_6;
		}
		logResultCode();
		return length;
	}

	//Convert device classes supported for all brands supported codesets to a list of device names
	private String describeDeviceTypes()
	{
		String val = "";
		if (codesetState.deviceInfo != null)
		{
			//get list of device class names
			StringBuilder label = new StringBuilder();
			int count = codesetState.deviceInfo.typeNames.length;
			for (String name: codesetState.deviceInfo.typeNames)
			{
				label.append(name);
				--count;
				if (count > 0)
					label.append(",");
			}
			val = label.toString();
		}
		else
			val = CodesetNames.getNames(codesetState.currentTitle);
		logger.info("--- devuce types: " + val);
		return val;
	}

	private void pushSupportedDeviceTypes()
	{
		try
		{
			if (irBlaster !=null)
			{
				BaseDevice[] devices = deviceManager.getDeviceEntries();
				List<String> funcNames = new ArrayList<String>();
				if (devices != null)
				{
					String code = null;
					for (BaseDevice dev: devices)
					{
						code = dev.codesetId;
						// Keeps the first occurrence of each codeset id, skipping null, "O0000"
						// and ids starting with 'Z'.
						if (code != null && !funcNames.contains(code) && "O0000".compareTo(code) != 0 && code.charAt(0) != 'Z')
							funcNames.add(code);
					}
				}
				irBlaster.setFunctionNames(funcNames);
			}
		}
		catch (Exception e)
		{
			logger.debug(e);
		}
	}

	final void notifyFirmwareFinished(int resultCode)
	{
		cancelTimeout();
		// Any non-zero result master-resets the blaster before listeners are notified.
		if (resultCode != 0)
		{
			try
			{
				logger.info("Master reset IR Blaster.");
				irBlaster.masterReset();
			}
			catch(Exception e)
			{
				e.printStackTrace();
				logger.debug(e);
			}
		}
		if (callbackList != null)
		{
			logger.info("Notify firmware update event:");
			// beginBroadcast must always be paired with finishBroadcast, even when no clients
			// remain. One failing client is caught so the others are still told.
			int count = callbackList.beginBroadcast();
			if (count > 0)
			{
				for (int i=0; i < count; i++)
				{
					try
					{
						((IFirmwareUpdateCallback)callbackList.getBroadcastItem(i)).updateFinished(resultCode);
					}
					catch (Exception e)
					{
						e.printStackTrace();
						logger.debug(e);
					}
				}
			}
			callbackList.finishBroadcast();
			// Unregisters every listener and drops the list, so later progress calls do nothing
			// until updateFirmware registers a new one.
			callbackList.kill();
			callbackList = null;
		}
		// Clearing both flags is what lets updateFirmware accept a new update, since it returns 17
		// while either is set.
		enabled = false;
		firmwareThread = null;
	}

	//true = abort is in progress in another thread; false  = callbackHandler is ready
	private boolean cancelLearning()
	{
		if(irBlaster != null && irBlaster.isReady())
		{
			// Any pending learned data is dropped whenever the blaster is ready, even if nothing
			// is busy.
			codesetState.pendingFunction = null;
			// The initialized flag makes sure only one abort thread is started while learning is
			// busy. Later calls only report busy and do not start another.
			if (busy && !initialized)
			{	//IR device is busy now
				initialized = true;
				logger.error("aborting current IR Learning process...");
				Thread newThread = new LearnAbortThread(this);
				newThread.start();
				return busy;
			}
			else if (busy)
				return busy;
		}
		return false;
	}

	private String [] getProvidersByProvince(long token, String secretId, int provinceIndex)
	{
		String [] providers = EMPTY_STRINGS;
		Province  province = null;
		logger.debug("--- getProvidersByProvince: " + provinceIndex);
		if (checkReadiness() == 0)
		{
			if (checkAccess(token, secretId))
			{
                this.cancelLearning();
				try
				{
					int count = codesetState.waveforms.size();
					// Resets the city selection so the next codeset lookup uses province-level
					// providers. slot is stored even when out of range; the later lookup checks
					// it.
					codesetState.position = -1;
					codesetState.slot = provinceIndex;
					lastStatus =  1;
					if (provinceIndex >= 0 && provinceIndex < count)
					{
						province = codesetState.waveforms.get(provinceIndex);
						if (province != null)
						{
							// Stores the list on the province so getCodesetCountByProvider can
							// resolve providers[index] to a name.
							province.providers = brandProvider.getProvinceProviders(provinceIndex);
							providers = province.providers;
							codesetState.slot = provinceIndex;
							lastStatus = 0;
						}
						else
							logger.debug("--- No province info found for " + provinceIndex);
						if (providers != null)
						{
							for (String name: providers)
							{
								logger.trace("------------- Provider Name: " + name);
							}
						}
					}
				}
				catch(Exception e)
				{
					logger.debug(e);
				}
			}
			else
				lastStatus = RESULT_CODE_6;
		}
		logResultCode();
		return providers;
	}

	private void loadLanguageData()
	{
        codesetCache = new CodesetCache();
        byte[] data = deviceManager.readBrandsFile();

        String lang = "";
        if (data != null && data.length > 0)
	        if (QuicksetService.getRegion() == 8 ||
	        		QuicksetService.getRegion() == 4)
	        {
	            lang = deviceManager.getService().getResources().getString(R.string.Language_Chinese);
	        }
        codesetCache.load(data, lang);
	}

	final void notifyFirmwareProgress(int percent)
	{
		if (callbackList != null)
		{
			logger.info("Notify firmware update event:");
			int count = callbackList.beginBroadcast();
			if (count > 0)
			{
				for (int i=0; i < count; i++)
				{
					try
					{
						((IFirmwareUpdateCallback)callbackList.getBroadcastItem(i)).updateProgress(percent);
					}
					catch (Exception e)
					{
						e.printStackTrace();
						logger.debug(e);
					}
				}
			}
			callbackList.finishBroadcast();
		}
	}

	//reuse last authentication code within 23 hours
	private boolean authenticateOnline()
	{
		boolean good = true;
		// A cached auth code is reused for 23 hours (23 * 60 * 60 * 1000 = 82,800,000 ms) after it
		// was issued. A null or empty code always forces a new request; clearAuthCache sets it to
		// null after any failed online result.
		if (authCode == null || authCode.length() <= 0 || (System.currentTimeMillis() - authTime) >= (23 * 60 * 60 * 1000L))
		{
			good = false;
			try
			{
				byte[] outBytes = new byte[500];
				//get encoded API key and id
				byte[] key = XorCipher.xorWithKey(Keys.getAuthKey());
				String raw = new String(key);
				byte [] id = DeviceIds.getMacAddress2().getBytes();
				if (logger.isEnabled(LogLevel.DEVELOPER))
				{
					id = "00:00:5E:00:53:01".getBytes();
				}
				int count = Keys.encodeAuthPacket(raw, id, outBytes);
				// The code is emptied before the request, so if the request fails or throws, the
				// next call authenticates again instead of reusing the old code.
				authCode = "";
				if (count > 0)
				{
					byte [] data = new byte[count];
					System.arraycopy(outBytes, 0, data, 0, count);
					String authId = new String(data);
					outBytes = XorCipher.xorWithKey(Keys.getOemKey());
					String oemKey = new String(outBytes);
					// Appends a fixed suffix, for example "{AC=1}", to the decoded OEM key before
					// it is sent.
					oemKey = oemKey + String.format("{AC=%d}", 1);
					if (logger.isEnabled(LogLevel.DEVELOPER))
					{
						try
						{
							logger.trace("Online authentication UserId: " + new String(id));
							logger.trace("Online authentication id: " + authId);
							logger.trace("Online authentication URL: " + apiKey);
							logger.trace("Online authentication OEM ID: " + oemKey);
						}
						catch (Exception e)
						{
							logger.error("Error on displaying online data: " + e.toString());
						}
					}

					AuthenticateUserResponse res = OnlineService.authenticateUser(apiKey, oemKey, authId);
					if (res != null)
					{
						if (res.AuthenticateUserResult == 0)
						{
							lastStatus = 0;
							good = true;
							authCode = res.ueiRc;
							authTime = System.currentTimeMillis();
							logger.trace("Online _ueiRC received");
						}
						// Called on success as well, so lastStatus and setLastStatus always
						// reflect the latest server answer. A non-zero answer also drops the
						// cached code.
						handleOnlineResult(res.AuthenticateUserResult);
					}
					else
					{
						logger.error("Onlie authentication failed: cannot access server");
						handleOnlineResult(1);
					}
				}
			}
			catch (Exception e)
			{
				handleOnlineResult(1);
				logger.error(e.toString());
			}
		}
		return good;
	}



	final void stopThreads()
	{
		// Each handler is stopped in its own try block so a failure in one still lets the other
		// stop. A handler that is no longer alive keeps its reference.
		try
		{
			if (callbackHandlerA != null && callbackHandlerA.isAlive())
	        {
	            callbackHandlerA.shutdown();
	            callbackHandlerA = null;
	        }
		}
		catch(Exception e)
		{
			logger.error(e.toString());
		}

		try
		{
			if (callbackHandlerB != null && callbackHandlerB.isAlive())
	        {
	            callbackHandlerB.shutdown();
	            callbackHandlerB = null;
	        }
		}
		catch(Exception e)
		{
			logger.error(e.toString());
		}
	}

	private void handleOnlineResult(int authStatus)
	{
		logger.debug("Online access result: " + authStatus);
		// Maps server auth codes to this service's result codes. Several server codes share one
		// result (1 and 3 give 23; 13 and 14 give 25). Any unlisted code gives 1.
		switch(authStatus)
		{
			case 0:
				lastStatus = 0;
				break;
			case 1:
			case 3:
				logger.error("Online data service is failed or not available! " + authStatus);
				lastStatus = 23;
				break;
			case 10:
				logger.error("Online incorrect authentication parameter!  - " + authStatus);
				lastStatus = 26;
				break;
			case 11:
				logger.error("Online authorization error: incorrect registration code - " + authStatus);
				lastStatus = 22;
				break;
			case 12:
				logger.error("Online authorization error: Project Id has not been configured - " + authStatus);
				lastStatus = 22;
				break;
			case 13:
			case 14:
				logger.error("Online authorization error: Access Denied - " + authStatus);
				lastStatus = 25;
				break;
			case 15:
				logger.error("Online authorization error: quota limit reached - " + authStatus);
				lastStatus = 27;
				break;
			case 20:
				logger.error("Online Language is not available: " + authStatus);
				lastStatus = 26;
				break;
			case 21:
				logger.error("Online region code is not available: " + authStatus);
				lastStatus = 26;
				break;
			case 22:
				logger.error("Online pulgin is not available: " + authStatus);
				lastStatus = 26;
				break;
			case 23:
				logger.error("Online configuration error: " + authStatus);
				lastStatus = 26;
				break;
			case 30:
				logger.error("Online invalid parameter values: " + authStatus);
				lastStatus = 26;
				break;
			case 40:
				logger.error("Online threshold is too low: " + authStatus);
				lastStatus = 23;
				break;
			case 99:
				logger.error("Online access is disabled!");
				lastStatus = 23;
				break;
			default:
				logger.error("Online error: " + authStatus);
				lastStatus = 1;
				break;
		}
		if (authStatus != 0)
			clearAuthCache();
		setLastStatus(lastStatus);
	}

	private void logResultCode()
	{
		if(lastStatus != 0)
			logger.info("Last result code = " + lastStatus + "(" + ResultCodes.getMessage(lastStatus) + ")");
	}

	final void startTimeout()
	{
		// A cancelled java.util.Timer cannot be scheduled again, so the old one is discarded and a
		// new one is made for each 60 second learning timeout.
		cancelTimeout();
		if (timer == null)
		{
			timer = new Timer();
			timer.schedule(new LearnTimeoutTask(this), 60000L); //60 seconds
		}
	}

	private void cancelTimeout()
	{
		if (timer != null)
		{
			try
			{
				timer.cancel();
				timer.purge();
				timer = null;
			}
			catch (Exception e)
			{
				e.printStackTrace();
				logger.debug(e);
			}
		}
	}

	final void cancelFirmwareUpdate()
	{
		if (firmwareThread != null)
		{
			try
			{
				firmwareThread.cancel();
				firmwareThread = null;
			}
			catch (Exception e)
			{
				logger.debug(e);
			}
		}
	}

	private void clearAuthCache()
	{
		authCode = null;
		authTime = 0;
	}

	/**
	 * Checks readiness and returns the current region id
	 */
	public int getVersion()
	{
		// The region is returned whatever the readiness result; only the log shows a failure.
		checkReadiness();
		logResultCode();
		return QuicksetService.getRegion();
	}

	/**
	 * Select custom region.
	 */
	public int selectRegion(int region)
	{
		try
		{
			logger.debug("--- Selecting new region : " + region);
			if (QSApp.isCompatible())
			{
				if (brandProvider.changeRegion(deviceManager.getService(), region))
				{
					// The cached selection is reset before the brands file is re-extracted and the
					// worker restarted. If the app is not compatible, or an exception is thrown,
					// the previous lastStatus is returned.
					codesetState.reset();
					regionReady = false;
					busy2 = false;

					deviceManager.extractBrandsFile();
					loadLanguageData();
					deviceManager.startWorker();
					lastStatus = 0;
				}
				else
					lastStatus = 1;
			}
		}
		catch(Exception e)
		{
			logger.debug(e);
		}
		logResultCode();
		return lastStatus;
	}

	/**
	 * Checks readiness and validates the given token
	 */
	public int checkBrand(long token) {
		lastStatus = checkReadiness();
		if (lastStatus ==0)
			lastStatus = (lastAccessTime == token)? 0: RESULT_CODE_6;
		logResultCode();
		return lastStatus;
	}

	/**
	 * Start Learning procedure
	 */
	public int startIrLearning(long token, String secretId)
	{
		lastStatus = 1;
		codesetState.pendingFunction = null;
		// Returns 1 without logging while an earlier learning run is still busy or being aborted.
		if (cancelLearning())
		{
			logger.error("IR Learning is in process, cancel current learning...");
			return lastStatus;
		}
		else if (checkReadiness() == 0)
		{
			if (checkAccess(token, secretId))
			{
				if(irBlaster != null && irBlaster.isReady() )
				{
					irBlaster.setCallback(this);
					Short functionKey;
					// The iTwo model always learns into function key 1. Other models take the next
					// free learn code from the device manager, and a code below
					// CodesetNames.minLearnCode fails with 15.
					if (irBlaster.getDeviceModel() == DeviceModel.iTwo)
						functionKey = 1;
					else
						functionKey = deviceManager.getNextLearnCode();
					codesetState.pendingFunction = new LearnRecord();
					codesetState.pendingFunction.code = functionKey;
					learnDataPending = false;
					if (functionKey < CodesetNames.minLearnCode)
						lastStatus = 15;
					else
					{
						// Recorded before the learn threads start.
						lastUpdateTime = System.currentTimeMillis();
				        //start the two learning threads
						callbackHandlerA = new LearnThread(this, functionKey);
				        callbackHandlerA.start();
			        	callbackHandlerB = new LearnController(this);
				        callbackHandlerB.start();
				        lastStatus = 0;
					}
				}
				else
				{
					logger.error("IR Learning is not suppported by existing hardware!");
					lastStatus = 3;
				}
			}
			else
				lastStatus = RESULT_CODE_6;

		}
		logResultCode();
		return lastStatus;
	}

	/**
	 * Retrieve supported device codesets for particular brand
	 */
    public int retrieveCodesetsByBrand(long token, String secretId, int index)
	{
		logger.info("    --- Retrieve codesets by Brand...");
		String [] brands = codesetState.labels;	//default labels
		// When verified, the index refers to values (top brands) instead of labels, and the
		// codesets come from the top-brand list.
		if (codesetState.verified)
			brands = codesetState.values;
		if (checkReadiness() == 0 )
		{
			if (checkAccess(token, secretId))
			{
				if (isIndexValid(brands, index))
				{
                    this.cancelLearning();
					codesetState.resetPosition(false);
					codesetState.keys = null;
					codesetState.lastMessage = "";
					codesetState.options = null;
					codesetState.busy = false;
					codesetState.selectedName = "";
					codesetState.lastName = brands[index];
					codesetState.signature = null;
					codesetState.label = null;
					// loaded sends the lookup to the online brand search by name.
					if (codesetState.loaded)
					{
						logger.trace("    --- Retrieve codesets by Brand online");
						return searchCodesetsByBrand(codesetState.lastName);
					}
					if (codesetState.verified)
					{
						codesetState.keys = brandProvider.getCodesetsByTopBrand(index);
						if (codesetState.keys != null)
						{
							lastStatus = 0;
							logger.info("    --- Retrieve total codesets: " + codesetState.keys.length);
							logResultCode();
							return codesetState.keys.length;
						}
						else
							lastStatus = 1;
					}
					else
					{
						codesetState.keys = brandProvider.getCodesetsByBrand(index);
						if (codesetState.keys != null)
						{
							lastStatus = 0;
							logger.info("    --- Retrieve total codesets: " + codesetState.keys.length);
							logResultCode();
							return codesetState.keys.length;
						}
						else
							lastStatus = 1;
					}
				}
			}
		}
        logResultCode();
		return 0;
	}

	/**
	 * Edit learned IR function selected
	 */
	public int editLearnedIrFunction(long token, String secretId, int configId, int functionId)
	{
		if (checkReadiness() == 0)
		{
			if (checkAccess(token, secretId))
			{
				if (irBlaster != null && irBlaster.isReady())
				{
					if (busy)
					{
						cancelLearning();
						logger.error("Cancelling current IR learning process!");
						lastStatus = 1;
					}
					else
					{
						BaseDevice config = deviceManager.getDeviceById(configId);
						if (config != null)
						{
							if (codesetState.pendingFunction != null)
							{
								boolean status = false;
								if (irBlaster.getDeviceModel() == DeviceModel.iTwo)
								{
									if (config.getType() == DeviceType.ZipIR)
									{
										status = ((ZipIRCodeSet)config).clearLearnData(functionId, codesetState.pendingFunction.data);
									}
								}
								else
									status = config.updateLearnedFunction(functionId, codesetState.pendingFunction.code);
								if (status)
								{
									codesetState.pendingFunction.functionId = configId;
									status = false;
									if (irBlaster.getDeviceModel() == DeviceModel.iTwo)
										status = deviceManager.saveDevices();
									else
										status = deviceManager.addLearnedRecord(codesetState.pendingFunction);
									if (status)
										lastStatus = 0;
									else
									{
										lastStatus = 1;
										logger.error("--- Failed to save config for editing Leanred IR functrion: " + functionId);
									}
								}
								else if (config instanceof AirConDeviceConfig)
								{
									logger.error("AirCon device does not support adding learned function!");
									lastStatus = 3;
								}
								else
								{
									logger.error("Device function Id is not found!");
									lastStatus = 2;
								}
							}
							else
							{
								logger.error("Learned data is not found!");
								lastStatus = 2;
							}
						}
						else
						{
							logger.error("IR Device: " + configId + " is not found!");
							lastStatus = 2;
						}
						// As with adding, the pending learned data is cleared whether or not the
						// edit succeeded.
						codesetState.pendingFunction = null;
					}
				}
				else
					lastStatus = 3;
			}
			else
				lastStatus = RESULT_CODE_6;
		}
		logResultCode();
		return lastStatus;
	}

	/**
	 * Attach learned function to existing device configuration
	 */
	public int addLearnedIrFunction(long token, String secretId, int configId, String functionName)
	{
		int functionId = 1;
		logger.trace("addLearnedIRFunction: " + configId);
		if (checkReadiness() == 0)
		{
			if (checkAccess(token, secretId))
			{
				if (irBlaster != null && irBlaster.isReady())
				{
					if (busy)
					{
						cancelLearning();
						logger.error("Cancelling current IR learning process!");
						lastStatus = 1;
					}
					else
					{
						BaseDevice config = deviceManager.getDeviceById(configId);
						if (config != null)
						{
							if (config instanceof AirConDeviceConfig)
							{
								logger.error("AirCon device does not support adding learned function!");
								lastStatus = 3;
								functionId = 3;
							}
							else
							{
								if (codesetState.pendingFunction != null)
								{
									// Names longer than 64 characters are cut to their first 63,
									// so a 70-character name keeps 63.
									if (functionName != null)
									{
										int maxLen = 64;
										int len = functionName.length();
										if (len > maxLen)
											functionName = functionName.substring(0, maxLen - 1);
									}
									// On iTwo, learned data is stored in a ZipIR codeset and all
									// devices are saved. Any other device type leaves functionId
									// at 0, which is reported as 15.
									if (irBlaster.getDeviceModel() == DeviceModel.iTwo)
									{
										functionId = 0;
										if (config.getType() == DeviceType.ZipIR)
											 functionId = ((ZipIRCodeSet)config).addFunction(functionName, codesetState.pendingFunction.data);
									}
									else
										functionId = config.addLearnedFunction(codesetState.pendingFunction.code, functionName);
									if (functionId > 0)
									{
										logger.trace("addLearnedIRFunction: " + functionId);
										codesetState.pendingFunction.functionId = configId;
										boolean status = false;
										if (irBlaster.getDeviceModel() == DeviceModel.iTwo)
											status = deviceManager.saveDevices();
										else
											status = deviceManager.addLearnedRecord(codesetState.pendingFunction);
										if (status)
										{
											lastStatus = 0;
										}
										else
										{
											lastStatus = 1;
											logger.error("--- Failed to add new Leanred IR functrion: " + functionId);
											functionId = 1;
										}
									}
									else
									{
										logger.error("IR Device has reached the maximum learned functions: " + configId);
										functionId = 15;
										lastStatus = 15;
									}
								}
								else
								{
									logger.error("Learned data is not found!");
									lastStatus = 2;
									functionId = 2;
								}
							}
						}
						else
						{
							logger.error("IR Device: " + configId + " is not found!");
							lastStatus = 2;
							functionId = 2;
						}
						// The pending learned data is used once. It is cleared after every
						// attempt, whether it succeeds or fails.
						codesetState.pendingFunction = null;
					}
				}
				else
				{
					lastStatus = 3;
					functionId = 3;
				}
			}
			else
			{
				functionId = RESULT_CODE_6;
				lastStatus = RESULT_CODE_6;
			}
		}
		else
			functionId = lastStatus;
		logResultCode();
		return functionId;
	}

	/**
	 * Update firmware of the IR blaster
	 * @param outBufferId - must be positive
	 * @param firmware - firmware binary
	 * @param uiUpdateListener - callback for firmware update progress and completion
	 */
	public int updateFirmware(long token, String secretId, int outBufferId, byte[] firmware, IFirmwareUpdateCallback uiUpdateListener)
	{
		logger.trace("updateFirmware:");
		int status = 0;
		if (checkReadiness() == 0)
		{
			if (!checkAccess(token, secretId))
				status = lastStatus;
			else
			{
				if (irBlaster.getDeviceModel() == DeviceModel.SamsungP5)
					status = 3;
				else
				{
					irBlaster.masterReset();
					// Returns 17 while an earlier update is running. Note that the blaster has
					// already been master-reset by this point.
					if (firmwareThread != null || enabled)
					{
						logger.debug(" -------- Firmware update is in progress...");
						status = 17;
					}
					else if (outBufferId > 0 && firmware != null)
					{
						if (uiUpdateListener != null)
						{
							// Each update gets a fresh callback list holding only this caller's
							// listener.
							callbackList = new RemoteCallbackList<IFirmwareUpdateCallback>();
							callbackList.register(uiUpdateListener);
						}
						try
						{
							firmwareThread = new FirmwareUpdater(this, firmware);
							// enabled is static, so it blocks a second update across all
							// instances. It is set before start() and rolled back if starting the
							// thread throws.
							enabled = true;
							firmwareThread.start();
						}
						catch (Exception e)
						{
							logger.error(e.toString());
							enabled = false;
							firmwareThread = null;
							status = 1;
						}
					}
					else
						status = 1;
				}
			}
		}
		else
			status = 1;
		lastStatus = status;
		logResultCode();
		return status;
	}

}
