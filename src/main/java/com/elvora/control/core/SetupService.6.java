package com.elvora.control.core;

import android.os.Binder;
import android.os.RemoteCallbackList;

import com.elvora.codeset.CodesetLibrary;
import com.elvora.control.AirConDevice;
import com.elvora.control.Device;
import com.elvora.control.ILearnIRStatusCallback;
import com.elvora.control.IRFunction;
import com.elvora.control.Service;
import com.elvora.driver.ControlServiceInterface;
import com.elvora.driver.DeviceModel;
import com.elvora.driver.IrErrorCode;
import com.elvora.driver.ITwoBlaster;
import com.elvora.driver.WaveformBuilder;
import com.elvora.logging.LogLevel;
import com.elvora.logging.Logger;
import com.elvora.quickset.QSNativeLib;
import com.elvora.quickset.ZipIRWaveforms;
import com.elvora.quicksetsdk.zteitwo.R;
import com.elvora.token.TokenVerifier;
import com.elvora.setupmap.SetupCandidate;
import java.util.List;

/**
 * Most public calls leave their result code in lastStatus and either return it or log it through
 * logResultCode.
 */
public class SetupService extends Binder implements ControlServiceInterface {

	static final int RESULT_CODE_6 = 6;
	static final int RESULT_CODE_8 = 8;
	static final int RESULT_CODE_54 = 54;
	static final int RESULT_CODE_60 = 60;

	public static String DESCRIPTOR = "";
	static final int SETUP_STEP_TEST_KEYS = 68;

	private static final String EMPTY = "";
	private static final String[] EMPTY_STRINGS = new String[0];
	
	static boolean enabled = false;

	private RemoteCallbackList callbackList = null;
	private TokenVerifier deviceConfig = new TokenVerifier();
	private volatile long lastAccessTime = -1;

	CodesetState codesetState = new CodesetState();

	int lastStatus = 0;
	Logger logger = null;
	private final RemoteCallbackList callbacks = new RemoteCallbackList<>();
	boolean busy = false;
	private boolean initialized = false;
	private long lastUpdateTime = 0;
	private boolean busy2 = false;
	private boolean regionReady = false;
	private CodesetCache codesetCache = null;
	boolean learning = false;

	IrBlaster irBlaster;
	private QuicksetService brandProvider;
	private DeviceManager deviceManager;
	
	/**
	 * Null callbacks are ignored, and registration errors are logged rather than thrown.
	 */
	public void registerLearnCallback(ILearnIRStatusCallback callback) {
		if (callback != null) {
			try {
				logger.info("register IRLearningStatusCallback");
				callbacks.register(callback);
			} 
			catch (Exception e) {
				logger.error("registerIRLearningStatusCallback: " + e.toString());
			}
		}
	}

	@Override
	public void onLearningStatus(IrErrorCode errCode, byte[] length) {
		logger.info("learningIRStatus : " + ITwoBlaster.toStatus(errCode).toString());
		busy = false;
		int status = 12;
		// Native error codes are mapped through their ordinal; any unmapped value reports status
		// 12.
		switch (getErrorCodeMap()[errCode.ordinal()]) {
		default:
			status = 12;
			break;
		case 2:
			// initialized marks an aborted learn here, reported as status 14.
			if(initialized){
				logger.info("learningIRStatus : ABORTED");
				status = 14;
			}
			else{
				// Captures of 50 bytes or fewer, or a capture with no function waiting for data,
				// drop the pending function and report the default status 12.
				if (length != null && length.length > 0 && codesetState.pendingFunction != null && length.length > 50) {
					ZipIRWaveforms zipWaveform = new ZipIRWaveforms();
					try {
						logger.debug("learningIRStatus : data length = " + length.length);
						
						if (QSNativeLib.QSLearnertoWaveform(length, length.length, zipWaveform) == 0) {
							codesetState.pendingFunction.lastLearnTime = System.currentTimeMillis();
							
							if (logger.getLevel() == LogLevel.DEVELOPER) {
								logger.error("Learn Result: " + zipWaveform.carrierFrequency);
								StringBuilder builder = new StringBuilder();
								builder.append("\r\n");
								builder.append("Timings: ");
								for (int time : zipWaveform.charTimes) {
									builder.append(String.format("%d ", time));
								}
								logger.error("Learn Result: " + builder.toString());
								logLearnedWaveforms(zipWaveform);
							}
							
							WaveformBuilder waveformBuilder = new WaveformBuilder();
							// The learned data is kept both as the latest result and as the first
							// entry in learnedChunks.
							codesetState.pendingFunction.learnedData = waveformBuilder.convertToZipIr("O0000",zipWaveform);
							
							if (codesetState.pendingFunction.learnedData != null) {
								codesetState.pendingFunction.learnedChunks.add(codesetState.pendingFunction.learnedData);
								status = 0;
							}
							else {
								status = 12;
							}

							// Index 0 is the waveform already converted above. Indices 1 to
							// numToggleIndex-1 are the extra toggle variants; for example,
							// numToggleIndex 3 fetches indices 1 and 2.
							if(zipWaveform.numToggleIndex > 1){
								logger.error("--- Has Toggle Functions: " + zipWaveform.numToggleIndex);
								for(int idx = 1; idx < zipWaveform.numToggleIndex; idx++){
									logger.error("--- Loading Toggle Function: " + idx);
									zipWaveform = new ZipIRWaveforms();
									if(QSNativeLib.QSgetLearnerToggleWaveforms(zipWaveform, idx) == 0){
										if (logger.getLevel() == LogLevel.DEVELOPER) {
											logger.error("Learn Result: " + zipWaveform.carrierFrequency);
											StringBuilder builder = new StringBuilder();
											builder.append("Timings: ");
											for (int time : zipWaveform.charTimes) {
												builder.append(String.format("%08X ", time));
											}
											logger.error("Learn Result: " + builder.toString());													
										}
										
										byte[] toggleLearnedData = new WaveformBuilder().convertToZipIr("O0000", zipWaveform);
										if(toggleLearnedData != null){
											codesetState.pendingFunction.learnedChunks.add(toggleLearnedData);
											// A converted toggle sets status 0 even when the
											// primary waveform failed to convert, so one usable
											// chunk is enough for success.
											status = 0;
										}
									}
								}
							}
							logger.debug("Processing IR finished!");
						}
						else {
							logger.error("learningIRStatus : FAILED to convert/analyze learned data!!!");
							status = 12;
						}
					} 
					catch (Exception e) {
						logger.error("Processing IR Learngin Error: " + e.toString());
						// On a conversion error the learned data is dropped and status keeps its
						// last value.
						codesetState.pendingFunction.learnedData = null;
					}
				}
				else {
					codesetState.pendingFunction = null;
				}
			}
			break;
		case 4:
			status = 14;
			break;
		case 8:
			if(initialized){
				status = 14;
			}
			else{
				// This only runs when initialized is false. lastUpdateTime is reset to 0 after
				// every report, so an unset start time gives a huge delta and yields 13. A delta
				// of 29500 ms or more also gives 13; anything shorter gives 12.
				long delta = System.currentTimeMillis() - lastUpdateTime;
				if (delta >= 29500L) {
					status = 13;
				}
				else {
					status = 12;
				}
			}
			break;
		}

		// The learn state is cleared after each report whatever the outcome, so the next callback
		// starts with initialized false and no start time.
		lastStatus = status;
		notifyLearnCompleted(status);
		lastUpdateTime = 0;
		initialized = false;
	}

	public void configureDevice(String deviceId, BaseDevice config) {
		// stays false where the raw key data of the selected codeset is to be used instead
		boolean deviceConfigured = false;

		if (config != null && irBlaster != null) {
			logger.info("Configuring device: " + config.name);
			if (loadCodeset(deviceId, config.code, codesetState.busy, config)) {
				if (irBlaster.getDeviceType() == DeviceModel.iTwo) {
					// The key map is fetched only when none is cached, and never for code "O0000".
					if (codesetState.selectionIds == null && "O0000".compareTo(config.code) != 0) {
						codesetState.selectionIds = irBlaster.getKeyMap(config.code);
					}
					
					try	{
						
						if(codesetState.selectionIds != null){
							config.setKeyMap(codesetState.selectionIds);
							logger.info("Configuring device finished: Key Count = " + codesetState.selectionIds.length);
						}
						deviceConfigured = true;
					}
					catch(Exception ex){
						logger.debug(ex);
						deviceConfigured = true;
					}
				}				
				else if ("O0000".compareTo(config.code) != 0){
					try {
						int[] codeInfo = irBlaster.getKeyMap(config.code);
						// A null or empty key map leaves deviceConfigured false, which lets the
						// raw-data fallback fill the map.
						if(codeInfo != null && codeInfo.length != 0){
							config.setKeyMap(codeInfo);
							deviceConfigured = true;
						}
					} 
					catch (Exception e) {
						logger.debug(e);
						deviceConfigured = true;
					}					
				}
				else {
					deviceConfigured = true;
				}
				
			}
			else if (codesetState.selectedName == null || codesetState.selectedName.compareTo(config.code) != 0) {
				deviceConfigured = true;
			}

			// This fallback applies only to non-iTwo blasters. Each raw byte is widened to the
			// unsigned range 0..255, so byte -1 becomes key 255 and byte 0x7F stays 127.
			if (!deviceConfigured && irBlaster.getDeviceType() != DeviceModel.iTwo && codesetState.rawData != null) {
				int length = 0;
				int[] mapped = new int[codesetState.rawData.length];
				for (byte key : codesetState.rawData) {
					mapped[length++] = 0xFF & key;
				}
				config.setKeyMap(mapped);
			}
		}
	}

	/**
	 * A session is valid only when the device key matches and the access id equals the last
	 * recorded access time. lastStatus becomes 0, 6 (wrong session) or 10 (wrong key).
	 */
	public boolean isSessionValid(long accessId, String deviceId) {

		boolean valid = false;
		if (deviceConfig.matchesDeviceKey(deviceId)) {
			if (lastAccessTime == accessId) {
				lastStatus = 0;
				valid = true;
			}
			else {
				logger.error("!!! Invalid session!!!");
				lastStatus = RESULT_CODE_6;
			}
		}
		else {
			logger.error("!!! Invalid key!!!");
			lastStatus = 10;
		}

		return valid;
	}

	public boolean isSetupMapAvailable(long accessId, String deviceId, int selectionId) {
		boolean setupMapAvailable = false;
		codesetState.release();

		String[] brands = getSetupMapModels(selectionId);
		setupMapAvailable = false;
		lastStatus = 1;
		logger.debug("--- isSetupMapAvailable");
		if (isSessionValid(accessId, deviceId) && isValidIndex(brands, selectionId) && codesetState.currentTitle != null) {
			String brandId = brands[selectionId];
			// Switching to another brand drops the cached path and status text unless a codeset is
			// already loaded.
			if (codesetState.lastName != null && codesetState.lastName.compareTo(brandId) != 0) {
				if (!codesetState.loaded) {
					codesetState.busy = false;
					codesetState.statusText = null;
					codesetState.selectedPath = null;
				}
			}

			if (regionReady && !codesetState.loaded) {
				boolean validKeyIndex = true;
				String brandName = brandId;
				// A cached model path is reused while busy or learning. Otherwise codesets are
				// fetched for the brand, and at least one must exist.
				if(codesetState.busy && codesetState.selectedPath != null){
					validKeyIndex = codesetState.selectedPath.length >= 1;
				}
				else if(learning){
					validKeyIndex = codesetState.selectedPath.length >= 1;
				}
				else{
					validKeyIndex = retrieveCodesetsByBrand(accessId, deviceId, selectionId) >= 1;
				}
				
				lastStatus = 1;
				// Aircon types skip the setup map lookup and report available directly.
				if (validKeyIndex && codesetState.currentTitle.compareToIgnoreCase("Aircon") != 0) {
					
					cancelLearning();
					setupMapAvailable = false;
					
					try {
						String setupMapType = getSelectedBrandId();
						if(learning)
						{
							// While learning, the "CNS" map type is used in place of the selected
							// brand id.
							setupMapType = "CNS";
						}
						codesetState.pendingData = readSetupMapData(brandName, setupMapType);
						codesetState.setupMapKey = brandId + setupMapType;
						
						setupMapAvailable = codesetState.pendingData != null && codesetState.pendingData.length > 0;
						logger.debug("--- isSetupMapAvailable: " + brandName + " " + setupMapType + ": " + setupMapAvailable);
						if (setupMapAvailable) {
							try {
								codesetState.pendingRequest = new SetupCandidate();
								// The selected path is loaded into the candidate first, then the
								// setup map data is loaded into the same candidate.
								if((codesetState.verified || codesetState.busy) && codesetState.selectedPath != null){
									logger.info("--- isSetupMapAvailable: from Model search... " + codesetState.selectedPath.length);
									codesetState.pendingRequest.load(codesetState.selectedPath);
								}
								if (codesetState.pendingRequest.load(codesetState.pendingData) && codesetState.pendingRequest.size() > 0) {
									logger.info("--- isSetupMapAvailable: " + brandName + " " + setupMapType + ": " + setupMapAvailable);
									lastStatus = 0;
								}
								else{
									logger.info("--- SetupMap contains no codeset!");									
								}
							} catch (Exception e) {
								e.printStackTrace();
								logger.error(" ---- isSetupMapAvailable: " + e.toString());
							}
						}
						else {
							// Empty setup map data still reports available, with status 0.
							setupMapAvailable = true;
							lastStatus = 0;
							setupMapAvailable = true;
						}

					} catch (Exception e) {
						e.printStackTrace();
						logger.error(" ---- isSetupMapAvailable: " + e.toString());
					}

				}
				else {
					setupMapAvailable = true;
					lastStatus = 0;
				}

				// Every path that reaches this point with regionReady set and the codeset not
				// loaded ends as available with status 0. A missing, empty or unparsable setup map
				// is treated as a simulated one instead of a failure.
				if(!setupMapAvailable || lastStatus != 0){
					setupMapAvailable = true;
					lastStatus = 0;
					logger.error(" ---- isSetupMapAvailable: using simulated OSM");
				}
			}
			else {
				// When regions are not ready or the codeset is already loaded, the result is false
				// but the status is still 0.
				setupMapAvailable = false;
				lastStatus = 0;
			}
		}
		else {
			lastStatus = 1;
		}
		logResultCode();

		return setupMapAvailable;
	}

	public boolean activateServices(String deviceId) {
		boolean activated = false;
		
	    if (deviceConfig.matchesDeviceKey(deviceId))
	    {
	      logger.info("Activating Quickset services....");
	      QSApp.activate();
	      checkReadiness();
	      logResultCode();
	      activated = true;
	    }
	    else {
	      lastStatus = 10;
	      logResultCode();
	      logger.error("Failed to activate Quickset services....");
	    }
		
		return activated;
	}
	
	/**
	 * Accepts indices 0 to size-1, and sets lastStatus to 0 or 1 as a side effect.
	 */
	public boolean isValidIndex(List<?> selections, int selectionId) {
		boolean valid = false;
		if (selections != null && selectionId >= 0 && selectionId < selections.size()) {
			valid = true;
			lastStatus = 0;
		}
		else {
			lastStatus = 1;
		}

		return valid;
	}
	
	/**
	 * Same range rule and lastStatus side effect as the List overload.
	 */
	public boolean isValidIndex(String[] selections, int selectionId) {
		boolean valid = false;
		if (selections != null && selectionId >= 0 && selectionId < selections.length) {
			valid = true;
			lastStatus = 0;
		}
		else {
			lastStatus = 1;
		}

		return valid;
	}

	public byte[] getBrandXml(long accessId, String deviceId, String region) {
		byte[] brandXml = new byte[0];

		int status = checkReadiness();
		if (status == 0) {
			if (isSessionValid(accessId, deviceId)) {
				String language = region;
				// An empty region with region code 8 or 4 falls back to the Chinese language
				// string.
				if ((language == null || language.length() == 0) && (QuicksetService.getRegion() == 8 || QuicksetService.getRegion() == 4)) {
					language = deviceManager.getService().getResources().getString(R.string.Language_Chinese);
				}

				brandXml = deviceManager.readBrandAsset(language);
				if (brandXml != null && brandXml.length > 0) {
					lastStatus = 0;
				}
				else {
					logger.debug("No Brand XML available!");
					lastStatus = 2;
				}
			}
			else {
				lastStatus = RESULT_CODE_6;
			}
		}
		logResultCode();
		return brandXml;
	}

	public int[] getCodesetKeys(long accessId, String deviceId, int selectionId) {
		int[] setupKeys = new int[0];

		int status = checkReadiness();
		if (status == 0 && isSessionValid(accessId, deviceId) && codesetState.currentTitle.compareTo("Aircon") != 0) {
			
			cancelLearning();
		
			lastStatus = 1;
			// Per-code state is cleared before loading, so a failed load leaves no stale key map
			// or label behind.
			if (codesetState.selectedPath != null && selectionId >= 0 && selectionId < codesetState.selectedPath.length) {
				codesetState.selectedName = codesetState.selectedPath[selectionId];
				codesetState.aliases = new String[0];
				codesetState.rawData = new byte[0];
				codesetState.selectionIds = null;
				codesetState.label = "";
				codesetState.signature = null;
				
				if (irBlaster != null) {
					logger.verbose("test code: " + codesetState.selectedName);

					removeStaleCodeset();

					if (loadCodeset(deviceId, codesetState.selectedName, false, null)) {
						// testedCode changes only on a successful load, but status is still 0 once
						// a blaster exists.
						codesetState.testedCode = codesetState.selectedName;
					}					

					if (irBlaster.getDeviceType() == DeviceModel.iTwo) {
						loadZipIRFunctions(codesetState.selectedName);
					}
					else {
						codesetState.selectionIds = irBlaster.getKeyMap(codesetState.selectedName);
					}

					lastStatus = 0;
				}
				else {
					lastStatus = 2;
				}
				logResultCode();

				setupKeys = codesetState.selectionIds;
			}
		}

		return setupKeys;
	}

	public AirConDevice[] getAirConDevices() {
		return deviceManager.getAirConDevices();
	}

	public Device[] getDevices(String deviceId) {
		Device[] devices;

		int status = checkReadiness();
		// The stored access time is passed as the access id, so this check passes on the device
		// key alone.
		if (status == 0 && isSessionValid(lastAccessTime, deviceId)) {
			lastStatus = 0;

			devices = deviceManager.getDevices();
		}
		else {
			logResultCode();
			devices = new Device[0];
		}

		return devices;
	}

	public String[] getDeviceTypes(long accessId, String deviceId) {
		int status = checkReadiness();
		if (status == 0) {
			if (isSessionValid(accessId, deviceId)) {
				codesetState.clearState();
				cancelLearning();
				if (!codesetState.hasCodeNames()) {
					codesetState.loadCodeNames();
				}

				if (!busy2) {
					busy2 = true;
				}

				// This refreshes regionReady, which gates the setup map path in
				// isSetupMapAvailable.
				regionReady = brandProvider.hasSetupMaps();
				
				if (codesetState.codeNames != null) {

					for (String type : codesetState.codeNames) {

						logger.info(" #### Device type: " + type);
					}
					logger.info("Device types count: " + codesetState.codeNames.length);
				}
				lastStatus = 0;
				logResultCode();

				// codeNames is returned as is and can be null here.
				return codesetState.codeNames;
			}
			else {
				lastStatus = RESULT_CODE_6;
			}
		}

		logResultCode();
		return EMPTY_STRINGS;
	}

	public String[] getModelsByIndex(long accessId, String deviceId, int selectionId) {

		codesetState.releaseLearnData();
		if (isSessionValid(accessId, deviceId) && isValidIndex(codesetState.selectedPath, selectionId)) {
			cancelLearning();
			
			try {
				codesetState.signature = null;
				codesetState.label = "";
				// A null currentTitle throws inside the try and ends as status 1.
				return codesetState.currentTitle.compareTo("Aircon") == 0 ? loadAirConTestKeys(deviceId, selectionId) : getTestKeys(deviceId, selectionId);
			} catch (Exception e) {
				logger.debug(e);
				lastStatus = 1;
			}
		}
		logResultCode();

		return EMPTY_STRINGS;
	}

	public String[] searchBrands(long accessId, String deviceId, int selectionId, String query, boolean useOnline) {
		String[] choices = EMPTY_STRINGS;

		int status = checkReadiness();
		if (status == 0) {
			if (isSessionValid(accessId, deviceId) && isValidIndex(codesetState.codeNames, selectionId)) {

				// A query shorter than 2 characters changes no state and returns an empty array.
				if (query != null && query.length() >= 2) {
					codesetState.loaded = false;
					codesetState.lastName = "";
					codesetState.lastMessage = "";
					codesetState.busy = false;
					codesetState.ready = false;
					codesetState.lastCode = selectionId;
					codesetState.pendingCommand = null;

					codesetState.labels = EMPTY_STRINGS;
					codesetState.values = EMPTY_STRINGS;
					codesetState.verified = false;
					codesetState.currentTitle = codesetState.codeNames[selectionId];
					logger.info("--- search Brands : " + codesetState.currentTitle + " - " + query + " - " + useOnline);

					if (useOnline) {
						codesetState.labels = downloadBrands(query);
					}
					else {
						codesetState.labels = brandProvider.getBrands(codesetState.currentTitle, query);
						lastStatus = 0;
					}

					if (codesetState.labels != null) {
						if (logger.getLevel() == LogLevel.DEVELOPER) {
							for (String label : codesetState.labels) {
								logger.verbose("--- Brand: " + label);
							}
						}
					}
					
					choices = codesetState.labels;
				}
			}

		}
		logResultCode();

		return choices;

	}

	public String[] getBrandsForType(long accessId, String deviceId, int selectionId, boolean deferred, String region) {
		String[] brands = EMPTY_STRINGS;
		logger.info("    --- getBrands...");
		
		int status = checkReadiness();
		if (status == 0) {
			
			// Code names must be loaded before isValidIndex can check the selection against them.
			if(!codesetState.hasCodeNames()){
				codesetState.loadCodeNames();
			}
			
			if (isSessionValid(accessId, deviceId) && isValidIndex(codesetState.codeNames, selectionId)) {
				cancelLearning();

				codesetState.resetPosition(false);
				codesetState.loaded = false;
				codesetState.labels = null;
				codesetState.lastMessage = "";
				codesetState.statusText = null;
				codesetState.lastName = "";
				codesetState.values = EMPTY_STRINGS;
				codesetState.labels = EMPTY_STRINGS;
				codesetState.ready = false;
				codesetState.busy = false;
				codesetState.lastCode = selectionId;
				
				if (deferred) {
					// Deferred mode marks only named indices as verified. Verified selections show
					// top brands and fall back to the full list when none exist.
					codesetState.verified = CodesetNames.isNamedIndex(selectionId);
				}
				else {
					codesetState.verified = false;
				}
				
				codesetState.currentTitle = codesetState.codeNames[selectionId];
				codesetState.signature = null;
				codesetState.label = null;
				if(codesetState.verified){
					codesetState.values = brandProvider.getTopBrands(codesetState.currentTitle);
					if(codesetState.values == null || codesetState.values.length == 0){
						codesetState.verified = false;
						codesetState.labels = brandProvider.getBrands(codesetState.currentTitle, "");
					}
				}
				else {
					codesetState.labels = brandProvider.getBrands(codesetState.currentTitle, "");
				}
				lastStatus = 0;

				brands = codesetState.verified ? codesetState.values : codesetState.labels;

				if(brands != null){
					// The "cn" match ignores case; other regions get the list unfiltered.
					if (region != null && region.compareToIgnoreCase("cn") == 0) {
						brands = codesetCache.filterCnBrands(brands);
					}				
				}
			
			}
		}

		logResultCode();
		return brands;
	}
	
	public String[] getBrandsFromOnline(long accessId, String deviceId, String region) {
		String[] choices = EMPTY_STRINGS;

		int status = checkReadiness();
		if (status == 0) {			
			if (isSessionValid(accessId, deviceId)) {
				cancelLearning();
				codesetState.loaded = true;
				codesetState.labels = null;
				codesetState.lastName = "";
				codesetState.lastMessage = "";
				codesetState.ready = true;
				codesetState.busy = false;
				codesetState.pendingCommand = null;
				// The last device type entry is always chosen for online brands; for example, 5
				// names select index 4.
				codesetState.lastCode = codesetState.codeNames.length - 1;
				codesetState.currentTitle = codesetState.codeNames[codesetState.lastCode];

				codesetState.labels = getOnlineBrands(region);
				lastStatus = 0;

				choices = codesetState.labels;
			}
		}

		logResultCode();
		return choices;
	}

	public int getVersionCode() {
		checkReadiness();
		logResultCode();

		return Service.versionCode;
	}

	public int prepareLearning(long accessId, String deviceId) {

		lastStatus = 1;
		if (isSessionValid(accessId, deviceId)) {			
			
			// Status is 0 when IR is active and either no learn is running or the running one
			// cancels. Status 3 means no IR hardware, and 6 means an invalid session.
			if (irBlaster != null && irBlaster.isIrActive()) {
				if (busy) {
					if (cancelLearning()) {
						lastStatus = 0;
					}
				}
				else if(!busy){
					lastStatus = 0;
				}					
			}
			else {
				logger.error("IR Learning is not suppported by existing hardware!");
				lastStatus = 3;
			}
		}
		else {
			lastStatus = RESULT_CODE_6;
		}
		
		logResultCode();
		return lastStatus;
	}
	
	public int testFunctionByKeyId(long accessId, String deviceId, int funId) {
		
		lastStatus = 1;
		// Learning is cancelled even before the session is checked.
		cancelLearning();
		logger.debug(" --------- testFunctionByKeyIdStartIR: " + funId);
		if (isSessionValid(accessId, deviceId)) {
			
			if (irBlaster != null) {
				if (codesetState.selectionIds != null) {
					logger.debug(" --------- testFunctionByKeyIdStartIR: has codeset key map");
					if (irBlaster.getDeviceType() == DeviceModel.iTwo) {
						IRFunction function = (IRFunction) codesetState.lookup.get(funId);
						if (function != null && function instanceof ZipIRFunction) {
							logger.debug(" --------- testFunctionByKeyIdStartIR: Zip has IR Fucntion");
							ZipIRFunction zip = (ZipIRFunction) function;
							// The toggle counter is handed in and read back after sending, so
							// repeated presses of the same key continue the toggle sequence.
							zip.setToggleIndex(codesetState.counter);
							lastStatus = irBlaster.sendZipFunction(zip, 0);
							codesetState.counter = zip.getToggleIndex();
						}
						else{
							logger.debug(" --------- testFunctionByKeyIdStartIR: Zip has NO IR Fucntion");
						}
					}
					else {
						logger.debug(" --------- testFunctionByKeyIdStartIR: IR has IR Fucntion");
						lastStatus = irBlaster.sendIRFunction(codesetState.selectedName, funId, 0);
					}
				}
				else if (codesetState.pendingLearn != null) {
					
					if(codesetState.pendingLearn.airCon != null && codesetState.pendingLearn.airConData != null){
						
						logger.debug("AirCon function data found: " + funId);
						
						AirConIRFunction lookup = codesetState.pendingLearn.airCon.getFunction(funId);
						if (lookup != null) {
							
							try {
								byte[] data = CodesetLibrary.getInstance().getCodesetData(lookup.getFunctionType(), lookup.Id);
								if (data != null) {
									lastStatus = irBlaster.sendAirConData(codesetState.pendingLearn.airCon.code, Short.valueOf((short) 1), 0, data);
									// Sending pauses 350 ms after each AirCon frame before
									// returning.
									Thread.sleep(350);
								}							
								else {
									lastStatus = 2;
									logger.error("No AirCon function data found: " + lookup.Id);
								}
							} catch (Exception e) {
								e.printStackTrace();
								logger.debug(e);
							}
						}
						else {
							logger.error("Failed on lock in IControl.sendIR...");
							lastStatus = 1;
						}
					}
					else{
						lastStatus = 1;
					}
				}
				else {
					lastStatus = 1;
				}
				
			}
			else {
				lastStatus = 1;
			}
		}

		logResultCode();

		return lastStatus;
	}

	public int checkLearnedFunctionSlot(long accessId, String deviceId, int locationId, int functionId) {
		int status = checkReadiness();
		if (status == 0) {
			if (isSessionValid(accessId, deviceId)) {
				if (irBlaster != null && irBlaster.isIrActive()) {
					// A learn in progress is cancelled and reported as status 1, so the caller has
					// to ask again.
					if (busy) {
						cancelLearning();
						logger.error("Cancelling current IR learning process!");
						lastStatus = 1;
					}
					else {
						BaseDevice device = deviceManager.getDeviceById(locationId);
						if (device != null) {
							if (device.hasFunction(functionId)) {
								lastStatus = 0;
							}
							else if (device instanceof AirConDeviceConfig) {
								logger.error("AirCon device does not support adding learned function!");
								lastStatus = 3;
							}
							else {
								logger.error("IR Device: function (" + functionId + ") is not found from Device (" + locationId + ")");
								lastStatus = 2;
							}
						}
						else {
							logger.error("IR Device: " + locationId + " is not found!");
							lastStatus = 2;
						}
					}
				}
				else {
					lastStatus = 3;
				}
			}
			else {
				lastStatus = RESULT_CODE_6;
			}
		}
		logResultCode();
		return lastStatus;
	}

}
