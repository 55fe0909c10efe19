package com.elvora.control.core;

import android.os.Binder;
import android.os.IBinder;
import android.os.RemoteCallbackList;

import com.elvora.codeset.CodesetDescriptor;
import com.elvora.codeset.CodesetLibrary;
import com.elvora.control.AirConDevice;
import com.elvora.control.Device;
import com.elvora.control.Service;
import com.elvora.control.SetupMapResult;
import com.elvora.driver.ControlServiceInterface;
import com.elvora.logging.Logger;
import com.elvora.token.TokenEncoder;
import com.elvora.token.TokenVerifier;
import com.elvora.setupmap.SetupCandidate;
import com.elvora.setupmap.SetupMapTestResult;

import java.io.ByteArrayOutputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.Timer;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantLock;

import org.xmlpull.v1.XmlPullParserException;
import org.xmlpull.v1.XmlPullParserFactory;
import org.xmlpull.v1.XmlSerializer;

/**
 * Each public call records its outcome in lastStatus and most of them log it through logResultCode
 * before returning; getBinder hands out this object itself as the binder.
 */
public class SetupService extends Binder implements
		ControlServiceInterface
{
    // 23 hours
    private static final long SESSION_TIMEOUT_MS = 82800000L;

    static final int STATUS_60 = 60;
    static final int STATUS_68 = 68;
    static final int STATUS_6 = 6;
    static final int STATUS_7 = 7;
    static final int STATUS_8 = 8;
    static final int STATUS_10 = 10;

    private RemoteCallbackList callbackList = null;
    private TokenVerifier deviceConfig = new TokenVerifier();

    /**
     * -1 means no access yet; volatile so readers on other threads see the latest stamp.
     */
    private volatile long lastAccessTime = -1L;
    DeviceState codesetState = new DeviceState();

    // current service status
    int lastStatus = 0;

    Logger logger = null;
    private final RemoteCallbackList callbacks = new RemoteCallbackList();

    // state management flags
    private boolean initialized = false;
    private boolean busy2 = false;
    private boolean regionReady = false;

    private Timer timer = null;

    // components used by the service
    private CodesetCache codesetCache = null;

    private Lock lock = new ReentrantLock();

    boolean learning = false;

    private DeviceManager deviceManager;
    private QuicksetService brandProvider;
    IrBlaster irBlaster;

	/**
	 * A non-matching sample gives 10 and a null or empty port gives 1. The UART port is always
	 * accepted (0). Any other port gives 0 only if irBlaster exists and has it, else 2.
	 */
	public int selectIRPort(String sample, String port) {
		if (deviceConfig.matchesSample(sample)) {
			cancelLearning();
			if (port != null && port.length() > 0) {
				if (QSApp.getUartPort().compareTo(port) != 0) {
					if (irBlaster != null && irBlaster.hasPort(port)) {
						lastStatus = 0;
					} else {
						lastStatus = 2;
					}
				} else {
					lastStatus = 0;
				}
			} else {
				logger.error("Invalid port name on calling selectIRPort!");
				lastStatus = 1;
			}
		} else {
			lastStatus = 10;
		}

		logResultCode();
		return lastStatus;
	}

    public long updateLastAccessTime()
    {
    	// The stamp is taken before the readiness check and is returned whatever that check
    	// reports.
    	lastAccessTime = System.currentTimeMillis();
    	checkReadiness();
    	logResultCode();
		return lastAccessTime;
	}

    public IBinder getBinder() {
        return this;
    }

	/**
	 * An in-range pendingIndex picks from keys; otherwise selectedName is used. The setup state is
	 * released on every path, including an invalid session.
	 */
	public AirConDevice addAirConDeviceFromSetupMap(long sessionId, String sessionKey, String deviceName) {
		AirConDevice machine = null;
		cancelLearning();
		if (isSessionValid(sessionId, sessionKey)) {
			String codeset;
			if (codesetState.pendingIndex >= 0 && codesetState.keys != null
					&& codesetState.pendingIndex < codesetState.keys.length) {
				codeset = codesetState.keys[codesetState.pendingIndex];
			} else {
				codeset = codesetState.selectedName;
			}

			// only if we got valid codeset
			if (codeset != null) {
				machine = createAirConDevice(deviceName, codesetState.lastName, "", codeset);
				lastStatus = 0;
			} else {
				lastStatus = 1;
			}
		} else {
			lastStatus = 1;
		}

		codesetState.release();
		logResultCode();
		return machine;
	}

	/**
	 * Status is preset to 1. It is logged here only on failure; on success, createAirConDevice
	 * decides what lastStatus holds.
	 */
	public AirConDevice addAirConDeviceByIndex(long sessionId, String sessionKey, String deviceName, int codeIndex) {
    	AirConDevice machine = null;
    	lastStatus = 1;
    	if (checkReadiness() == 0
    			&& isSessionValid(sessionId, sessionKey)
    			&& isValidIndex(codesetState.keys, codeIndex)) {
    		// only if we got valid codeset
    		String codeset = codesetState.keys[codeIndex];
			logger.verbose("--- addAirConDeviceByIndex: " + codeset);
			machine = createAirConDevice(deviceName, codesetState.lastName, "", codeset);
    	}

    	if (machine == null) {
    		logResultCode();
    	}
    	return machine;
	}

	public AirConDevice addAirConDeviceByCodeset(long sessionId, String sessionKey, String deviceName, String codeset) {
		AirConDevice machine = null;
		lastStatus = 1;
		logger.verbose("--- addAirConDeviceByCodeset: " + codeset);
		if (checkReadiness() == 0 && isSessionValid(sessionId, sessionKey)) {
			machine = createAirConDevice(deviceName, null, null, codeset);
		} else {
			logResultCode();
		}
		return machine;
	}

	public AirConDevice addAirConDevice(long sessionId, String sessionKey, String brand, String model, String deviceName) {
		AirConDevice machine = null;
		logger.info("--- addAirConDevice: " + brand + " - " + model);
		if (checkReadiness() == 0) {
			logger.debug("--- addAirConDevice: state ok - " + codesetState.lastName);
			String name = codesetCache.resolve(brand);
			// The resolved brand must equal lastName exactly, so models are matched only against
			// the brand whose options are loaded.
			if (isSessionValid(sessionId, sessionKey) && name != null && name.compareTo(codesetState.lastName) == 0) {
				String codeset = "";
				for (int i = 0; i < codesetState.options.length; i++) {
					logger.debug("--- Check model: -" + codesetState.options[i] + "-" + model + "-");
					if (codesetState.options[i].compareTo(model) == 0) {
						codeset = codesetState.keys[i];
						logger.debug("--- addAirConDevice: ==> " + codeset);
						break;
					}
				}
				machine = createAirConDevice(deviceName, name, model, codeset);
			} else {
				logger.error("--- addAirConDevice: invalid session!");
			}
		}

		if (machine == null) {
			logResultCode();
		} else if (codesetState.loaded && codesetState.busy) {
			deviceManager.setModelSearchAccess(true);
		}

		return machine;
	}

	/**
	 * A device is kept only if saving succeeds. Only then is the backup updated and the descriptor
	 * cached under the new deviceId, and the status from addDevice is what gets logged.
	 */
	public AirConDevice addAirConDeviceByData(long sessionId, String sessionKey, String deviceName, byte[] data) {
		logger.verbose("--- addAirConDeviceByCodeset by data: " + deviceName);
		if (checkReadiness() == 0 && isSessionValid(sessionId, sessionKey)) {
			if (data != null && data.length > 0) {
				CodesetDescriptor desc = CodesetLibrary.getInstance().loadDescriptor(data, deviceName, false);
				if (desc == null) {
					lastStatus = 1;
					logResultCode();
					logger.verbose("--- Failed to load descriptor!");
					return null;
				}
				List functions = desc.getFunctions();
				// Example: brand "X" and model "Y" give "X Y"; a null brand becomes "null".
				String info = new StringBuilder(String.valueOf(desc.brand)).append(" ").append(desc.model).toString();
				AirConDeviceConfig config = new AirConDeviceConfig(0, info, "Aircon", desc.brand, desc.model, deviceName);
				config.setFunctions(functions);
				config.setVersion(desc.version);
				config.data = data;
				desc.config = config;
				lastStatus = deviceManager.addDevice(config);
				if (deviceManager.saveDevices()) {
					deviceManager.updateBackup();
					logResultCode();
					CodesetLibrary.getInstance().cacheDescriptor(config.deviceId, desc);
					return config.getAirConDevice();
				}
				lastStatus = 1;
				// If saving failed, the device added above is removed again and the call returns
				// null with status 1.
				deviceManager.removeDevice(config.deviceId);
				logger.verbose("--- Failed to save configuration: " + deviceName);
			} else {
				logger.error("--- no AirCon descriptor found for " + deviceName);
				lastStatus = 1;
			}
		}
		logResultCode();
		return null;
	}

	public Device addCurrentSetupMapDevice(long sessionId, String sessionKey) {
		Device device = null;
    	cancelLearning();
		if (isSessionValid(sessionId, sessionKey)) {
			String codeset = null;
			if (codesetState.pendingRequest != null) {
				// A pending setup-map request takes precedence over pendingIndex. The device name
				// is "lastName - currentTitle", for example "B - T".
				codeset = codesetState.pendingRequest.getPrimaryCodeset();
			} else if (codesetState.pendingIndex >= 0 && codesetState.keys != null
					&& codesetState.pendingIndex < codesetState.keys.length) {
				codeset = codesetState.keys[codesetState.pendingIndex];
			}

			String name = new StringBuilder(String.valueOf(codesetState.lastName)).append(" - ").append(codesetState.currentTitle).toString();
			logger.debug("------addCurrentSetupMapDevice: " + codeset + " - " + name);
			// only if we got valid codeset
			if (codeset != null) {
				device = addDevice(sessionKey, codeset, name);
	            lastStatus = 0;
	        } else {
	        	lastStatus = 1;
	        }
		} else {
			lastStatus = 1;
		}

		codesetState.release();
		logResultCode();
		return device;
	}

    /**
     * This is refused with status 1 only when the title is Aircon and a pending learn with owner
     * and priority exists while ready is set. In every other case a device is added.
     */
    public Device addEmptyIRDevice(long sessionId, String sessionKey, int deviceType) {
    	Device device = null;
        if (checkReadiness() == 0 && isSessionValid(sessionId, sessionKey)) {
            cancelLearning();

            if (codesetState.currentTitle.compareTo("Aircon") != 0 || codesetState.pendingLearn == null
                    || codesetState.pendingLearn.owner == null || codesetState.pendingLearn.priority == null
                    || !codesetState.ready) {
                boolean bEmptyIRDevice = false;

                String name = null;
                String type = "O0000";
                // An out-of-range deviceType falls back to the "O0000" placeholder codeset.
                if (isValidIndex(codesetState.keys, deviceType)) {
                    type = codesetState.keys[deviceType];
                } else {
                    bEmptyIRDevice = true;
                    logger.verbose(" --- Adding empty IR device...");
                }

                // When finished, the title and brand are taken from deviceInfo and pendingCommand
                // first, so the name below uses them.
                if (codesetState.finished) {
                    codesetState.currentTitle = codesetState.deviceInfo.code;
                    codesetState.lastName = codesetState.pendingCommand.name;
                }

                // get name
                name = new StringBuilder(String.valueOf(codesetState.lastName)).append(" - ").append(codesetState.currentTitle).toString();
                if (bEmptyIRDevice) {
                    logger.verbose(" --- Adding empty IR device: " + name);
                }

                device = addDevice(sessionKey, type, name);
            } else {
                lastStatus = 1;
            }
        }

        if (device == null) {
            logResultCode();
        }

        return device;
    }

    public Device addDeviceByIndex(long sessionId, String sessionKey, int deviceType, String deviceName) {
    	Device device = null;
    	if (checkReadiness() == 0
    			&& isSessionValid(sessionId, sessionKey)) {
    		cancelLearning();

    		String type = "O0000";
    		if (isValidIndex(codesetState.keys, deviceType)) {
    			type = codesetState.keys[deviceType];
    		} else {
    			logger.verbose(" --- Adding empty IR device...");
    		}

    		// The state is updated the same way as in addEmptyIRDevice, but the caller's
    		// deviceName is used as given.
    		if (codesetState.finished) {
    			codesetState.currentTitle = codesetState.deviceInfo.code;
    			codesetState.lastName = codesetState.pendingCommand.name;
    		}

    		device = addDevice(sessionKey, type, deviceName);
    	}

    	if (device == null) {
    		logResultCode();
    	}

    	return device;
    }

    public Device addDeviceFromSetupMap(long sessionId, String sessionKey, String deviceName) {
        Device device = null;
        cancelLearning();
        if (isSessionValid(sessionId, sessionKey)) {
            String codeset = null;
            if (codesetState.pendingRequest != null) {
                codeset = codesetState.pendingRequest.getPrimaryCodeset();
            } else if (codesetState.pendingIndex >= 0 && codesetState.keys != null
                    && codesetState.pendingIndex < codesetState.keys.length) {
                codeset = codesetState.keys[codesetState.pendingIndex];
            }

            if (codeset != null) {
                device = addDevice(sessionKey, codeset, deviceName);
                lastStatus = 0;
            } else {
                lastStatus = 1;
            }
        } else {
            lastStatus = 1;
        }

        codesetState.release();
        logResultCode();
        return device;
    }

    public Device addCustomDevice(long sessionId, String sessionKey,
            String deviceModel, String deviceBrand, String deviceName) {

        Device device = null;
        if (checkReadiness() == 0
                && isSessionValid(sessionId, sessionKey)) {

            cancelLearning();
            logger.verbose(" --- Adding empty IR device...");
            // A custom device starts from cleared selection state with the placeholder codeset
            // name. Null model or brand fall back to "Custom Device" and "Custom".
            codesetState.lastMessage = "";
            codesetState.selectionIds = null;
            codesetState.selectedName = "O0000";

            if (deviceModel != null) {
                String str = deviceModel != null && deviceModel.length() > 64
                        ? deviceModel.substring(0, 63) : deviceModel;
                codesetState.currentTitle = str;
            } else {
                codesetState.currentTitle = "Custom Device";
            }

            if (deviceBrand != null) {
                String str = deviceBrand != null && deviceBrand.length() > 64
                        ? deviceBrand.substring(0, 63) : deviceBrand;
                codesetState.lastName = str;
            } else {
                codesetState.lastName = "Custom";
            }

            device = addDevice(sessionKey, "O0000", deviceName);
        }

        if (device == null) {
            logResultCode();
        }

        return device;
    }

    /**
     * On a failed load the codeset is tried once more with loaded forced to true. The previous
     * loaded flag is restored on both outcomes; a second failure gives status 2 and no device.
     */
    public Device addDeviceByCodeset(long sessionId, String sessionKey,
            String deviceBrand, String deviceModel, String deviceName, String codesetName) {
        Device device = null;
        logger.verbose("--- addDeviceByCodeset:  " + codesetName);
        if (checkReadiness() == 0
                && isSessionValid(sessionId, sessionKey)
                && codesetName != null && codesetName.length() > 0) {
            codesetState.signature = null;
            codesetState.label = "";

            boolean loaded = loadCodeset(sessionKey, codesetName, false,  null);
            if (loaded) {
                codesetState.currentTitle = DeviceUtils.getDisplayName(codesetName);
                codesetState.lastName = deviceBrand;
                codesetState.lastMessage = deviceModel;
                codesetState.selectedName = codesetName;
            } else {
                // retry with the loaded flag set, then restore it
                boolean oldLoaded = codesetState.loaded;
                codesetState.loaded = true;
                if (!loadCodeset(sessionKey, codesetName, false, null)) {
                    codesetState.loaded = oldLoaded;
                    lastStatus = 2;
                    logResultCode();
                    logger.verbose("--- Codeset " + codesetName + " is not found!");
                    return device;
                }
                codesetState.currentTitle = DeviceUtils.getDisplayName(codesetName);
                codesetState.lastName = deviceBrand;
                codesetState.lastMessage = deviceModel;
                codesetState.selectedName = codesetName;
                codesetState.loaded = oldLoaded;
            }

            // auto generate name
            if (deviceName == null || deviceName.length() == 0) {
                // Example: brand "B" and display name "T" give "B - T"; a null brand gives "null -
                // T" through String.valueOf.
                deviceName = new StringBuilder(String.valueOf(codesetState.lastName)).append(" - ").append(codesetState.currentTitle).toString();
            }

            device = addDevice(sessionKey, codesetName, deviceName);
        }

        if (device == null) {
            logResultCode();
        }
        logger.verbose("--- addDeviceByCodeset:  " + codesetName + " DONE");
        return device;
    }

	/**
	 * With a pendingRequest, only READY, DISCOVER and IN_PROGRESS advance; any other status gives
	 * 1. Without one, the next test is computed from keys, rawData and aliases.
	 */
	public SetupMapResult getNextSetupMapTest(long sessionId, String sessionKey) {
		SetupMapResult result = new SetupMapResult();
    	cancelLearning();
		if (isSessionValid(sessionId, sessionKey)) {
			if (codesetState.pendingRequest != null) {
				switch (codesetState.pendingRequest.getStatus()) {
				case READY:
				case DISCOVER:
				case IN_PROGRESS:
					result = moveToNextSetupTest(sessionKey);
					lastStatus = 0;
					break;
				default:
					logger.error("--- Setup Map: can't move to next test, status: {0}", codesetState.pendingRequest.getStatus());
					lastStatus = 1;
					break;
				}
			} else {
				try {
					if (codesetState.selectedIndex < codesetState.rawData.length) {
						result.CurrentBestMatchCodeIndex = codesetState.pendingIndex;
						// The byte is masked to 0..255 so values above 127 are not negative.
						result.FunctionId = codesetState.rawData[codesetState.selectedIndex] & 0xff;
						result.FunctionLabel = codesetState.aliases[codesetState.selectedIndex];
					    result.Status = 2;
					    result.CurrentBestMatchCodeIndex = codesetState.pendingIndex;
					    // On the first test key, the count is the codes still untried; for
					    // example, 10 keys and pendingIndex 3 give 7. Later keys test a single
					    // code.
					    if (codesetState.selectedIndex == 0) {
				    		result.CurrentCandidatesCount = codesetState.keys.length - codesetState.pendingIndex;
					    } else {
					    	result.CurrentCandidatesCount = 1;
					    }
					    result.CurrentTestKeyIndex = codesetState.selectedIndex;
					    lastStatus = 0;
					} else {
						// no more test keys
						logger.debug("--- Setup Map: can't move to next test!");
						lastStatus = 1;
					}
				} catch (Exception ex) {
					ex.printStackTrace();
					lastStatus = 1;
				}
			}
		} else {
			lastStatus = 1;
		}

		logResultCode();
		return result;
	}

	public SetupMapResult createSetupMap(long sessionId, String sessionKey, int deviceTypeIndex, int metaFeatures, int testKeyKind) {
    	return createSetupMapWithPrimaryTestKey(sessionId, sessionKey, deviceTypeIndex, metaFeatures, testKeyKind, -1);
	}

	/**
	 * This runs only when the region is ready, the session is valid, deviceTypeIndex is in range
	 * and no codeset is loaded; otherwise it reports status 3. Aircon is always refused here. Any
	 * other failure falls back to a simulated setup map at code 0.
	 */
	SetupMapResult createSetupMapWithPrimaryTestKey(long sessionId, String sessionKey, int deviceTypeIndex, int metaFeatures,
			int testKeyKind, int primaryTestKey) {
		SetupMapResult result = new SetupMapResult();
		logger.info("--- createSetupMapWithPrimaryTestKey");

		String[] keys = getSetupMapModels(deviceTypeIndex);
		codesetState.label = null;
		codesetState.signature = null;
		lastStatus = 1;
		if (regionReady
				&& isSessionValid(sessionId, sessionKey)
				&& isValidIndex(keys, deviceTypeIndex)
				&& !codesetState.loaded) {
			cancelLearning();

        	if (codesetState.currentTitle.compareToIgnoreCase("Aircon") == 0) {
        		lastStatus = 1;
        	} else {

	    		String key = keys[deviceTypeIndex];
	    		String brand = getSelectedBrandId();

	    		// While learning, the brand is forced to "CNS" whatever is selected.
	    		if (learning) {
	    			brand = "CNS";
	    		}

	    		// reuse the cached setup map data for the same key and brand
	    		byte[] data = codesetState.pendingData;
	    		// The cache tag is the plain concatenation of key and brand, so data is read again
	    		// only when that pair changes or nothing is cached.
	    		if (data == null || codesetState.statusText == null
	    				|| codesetState.statusText.compareTo(key + brand) != 0) {
	    			codesetState.statusText = key + brand;
	    			codesetState.pendingData = data = readSetupMapData(key, brand);
	    		}

	    		lastStatus = 1;
				// Data shorter than 8 bytes counts as no setup map.
				if (data != null && data.length >= 8) {
					try {
						int count = 0;
						if (codesetState.busy && codesetState.keys != null) {
							count = codesetState.keys.length;
						} else if (learning) {
							count = codesetState.keys.length;
						} else {
							retrieveCodesetsByBrand(sessionId, sessionKey, deviceTypeIndex);
						}

			            codesetState.pendingRequest = new SetupCandidate();
			            // Candidates are preloaded from keys only after verification, a model
			            // search or learning; otherwise the request starts from the loaded data
			            // alone.
			            if (codesetState.verified || codesetState.busy || learning) {
			            	if (codesetState.keys != null) {
			            		logger.verbose("--- isSetupMapAvailable: from Model search... " + codesetState.keys.length);
			            		codesetState.pendingRequest.setCandidates(codesetState.keys);
			            	}
			            }

						boolean available = codesetState.pendingRequest.load(data);
				        logger.debug("--- Setup Map: loaded for {0}, {1}: {2}", key, brand, available);

				        lastStatus = 1;
				        // Success needs both loadable data and at least one candidate, and then a
				        // first test with FunctionId above 0.
				        if (available && codesetState.pendingRequest.getCandidateCount() > 0) {
			                selectSetupMapRoute(deviceTypeIndex);
			                codesetState.pendingRequest.setFunction(metaFeatures);
			                codesetState.pendingRequest.setKey(testKeyKind);

			                // primaryTestKey is -1 when called through createSetupMap. The label
			                // is set only when the lookup gives a non-empty name.
			                String vendorName = KeyLabelTable.getLabelById(primaryTestKey);
			                if (vendorName != null && vendorName.length() > 0) {
			                	codesetState.pendingRequest.setLabel(vendorName);
			                }

			                codesetState.pendingRequest.prepare();
			                result = moveToNextSetupTest(new TokenEncoder().encodeToString(QSApp.getPvData()));
			                if (result.FunctionId > 0) {
			                	lastStatus = 0;
			                }
				        }

				    } catch (Exception ex) {
				    	ex.printStackTrace();
				    }
				} else {
					logger.debug("--- Setup Map: not available for {0}, {1}", key, brand);
				}
        	}

            // Learn data is released before the simulated map is built, so the fallback does not
            // reuse it.
            if (lastStatus != 0) {
            	codesetState.releaseLearnData();
            	result = createSimulatedSetupMap(true, 0);
            	if (result != null) {
            		lastStatus = 0;
            	}
            }
		} else {
			lastStatus = 3;
			logger.info("--- Setup Map not available!");
		}

		logResultCode();
		return result;
	}

	/**
	 * There are two paths. With a pendingRequest, the request judges the result and the remaining
	 * candidates replace keys. Without one, keys is walked one code at a time (pendingIndex) and
	 * one test key at a time (selectedIndex).
	 */
	public SetupMapResult reportSetupMapTestResult(long sessionId, String sessionKey, boolean result) {
		SetupMapResult setupMapResult = new SetupMapResult();
		boolean bFailed = false;

		cancelLearning();
		logger.verbose("--- Setup Map: reportTestResult {0}, ", result);
		if (isSessionValid(sessionId, sessionKey)) {
			if (codesetState.pendingRequest != null) {
	            SetupMapTestResult status = codesetState.pendingRequest.reportResult(result);
	            logger.verbose("--- Setup Map: function worked: {0}, status: {1}, best code: {2}", result, status.status, status.bestCode);
	            setupMapResult.Status = mapSetupStatus(codesetState.pendingRequest);
	            setupMapResult.CurrentBestMatchCodeIndex = status.index;
	            setupMapResult.CurrentCandidatesCount = codesetState.pendingRequest.getCandidatesCount();
	            setupMapResult.CurrentTestKeyIndex = codesetState.pendingRequest.getTestKeyIndex();

	            // update codesets
	            codesetState.keys = codesetState.pendingRequest.getCandidates();
	            lastStatus = 0;
			} else if (codesetState.keys != null && codesetState.keys.length > 0) {
	        	// A success on the last code ends the map with status 7; for example, with 5 keys
	        	// and pendingIndex 4 a true result finishes here.
	        	logger.debug("--- Setup Map: Code Index: {0}, Total Codes: {1}, Test Key Index: {2}", codesetState.pendingIndex, codesetState.keys.length, codesetState.selectedIndex);

	        	// determine status
	        	if ((codesetState.pendingIndex + 1) == codesetState.keys.length && result) {
	        		// last code with success
	        		setupMapResult.Status = 7;
	        		setupMapResult.CurrentBestMatchCodeIndex = codesetState.pendingIndex;
	        		setupMapResult.CurrentCandidatesCount = 1;
	        		setupMapResult.CurrentTestKeyIndex = codesetState.selectedIndex;
	        		lastStatus = 0;
	        	} else {
	        		if (result) {
	            		// next test key
	            		codesetState.currentIndex = codesetState.pendingIndex;
	    	        	// A working key moves on to the next test key and currentIndex remembers
	    	        	// the last code that worked. Status stays 2 while rawData has more keys
	    	        	// and becomes 7 once they run out.
	    	        	codesetState.selectedIndex++;
	    	        	if (codesetState.selectedIndex < codesetState.rawData.length) {
		    	            setupMapResult.Status = 2;
		    	            setupMapResult.CurrentCandidatesCount = 1;
	    	        	} else {
	    	        		setupMapResult.Status = 7;
		    	            setupMapResult.CurrentCandidatesCount = 1;
	    	        	}

	    	            // get selected code index and test key index
	    	            setupMapResult.CurrentBestMatchCodeIndex = codesetState.pendingIndex;
	    	            setupMapResult.CurrentTestKeyIndex = codesetState.selectedIndex;
	    	            lastStatus = 0;
	    	        	bFailed = false;
					} else {
						bFailed = true;
					}
	        	}

	            if (bFailed) {
	            	// A failure skips to the next code and rebuilds the simulated map there. If
	            	// none can be built, status 3 reports currentIndex as the best match and the
	            	// setup state is released.
	            	codesetState.pendingIndex++;
		            setupMapResult = createSimulatedSetupMap(false, codesetState.pendingIndex);
		            if (setupMapResult == null) {
			            setupMapResult = new SetupMapResult();
			            setupMapResult.Status = 3;
			            setupMapResult.CurrentBestMatchCodeIndex = codesetState.currentIndex;
			            setupMapResult.CurrentCandidatesCount = 0;
			            setupMapResult.CurrentTestKeyIndex = -1;
			            lastStatus = 0;
			            codesetState.release();
		            }
	            }

	            // lastIndex holds the status just reported, whichever branch set it.
	            codesetState.lastIndex = setupMapResult.Status;
			}
		} else {
			lastStatus = 1;
		}

		logResultCode();
		return setupMapResult;
	}

	public String getServiceVersion() {
		checkReadiness();
		logResultCode();
		return Service.versionName;
	}

	public String getSetupMapCodesXml(long sessionId, String sessionKey) {
		String xml = "";
		if (isSessionValid(sessionId, sessionKey)) {
			if (codesetState.keys != null && codesetState.keys.length > 0) {
				cancelLearning();
				if (codesetState.currentTitle.compareTo("Aircon") == 0) {
					lastStatus = 3;
				} else {
					ArrayList<Integer> codes = new ArrayList<Integer>();
					ArrayList<String> keysList = new ArrayList<String>();

					TokenEncoder generator = new TokenEncoder();
					// busy is cleared while the test keys are gathered and restored after the try,
					// so an exception still restores it.
					boolean oldBusy = codesetState.busy;
					codesetState.busy = false;
					codesetState.releaseLearnData();
					try {
						for (int i = 0; i < codesetState.keys.length; i++) {
			                String[] tests = getTestKeys(generator.encodeToString(QSApp.getPvData()), i);
			                String list = "";
		                    codes.add(i);
			                // A code without test keys gets an empty Keys attribute; otherwise
			                // keys are comma-joined, for example "a,b".
			                if (tests != null && tests.length > 0) {
			                	StringBuilder keys = new StringBuilder();
			                	for (int j = 0; j < tests.length; j++) {
			                		keys.append(tests[j]);
			                		if (j < (tests.length - 1)) {
			                			keys.append(",");
			                		}
			                	}
			                	list = keys.toString();
			                }

			                keysList.add(list);
						}

						int count = codes.size();
						ByteArrayOutputStream dataStream = new ByteArrayOutputStream(16384);
						XmlSerializer serializer;
						try {
							XmlPullParserFactory factory = XmlPullParserFactory.newInstance();
						    factory.setNamespaceAware(true);
						    serializer = factory.newSerializer();
				        } catch (XmlPullParserException ex) {
				            ex.printStackTrace();
				            serializer = null;
				        }

					    serializer.setOutput(dataStream, "UTF-8");
				        serializer.startDocument("UTF-8", true);

				        // The output has the shape Codes Count="n", then one Code element per
				        // index with Index and Keys attributes.
				        serializer.startTag(null, "Codes");
				        serializer.attribute(null, "Count", Integer.valueOf(count).toString());
			            for (int i = 0; i < count; i++) {
	            			serializer.startTag(null, "Code");
	            			serializer.attribute(null, "Index", codes.get(i).toString());
	            			serializer.attribute(null, "Keys", keysList.get(i));
	            			serializer.endTag(null, "Code");
			            }

			            serializer.endTag(null, "Codes");
				        serializer.endDocument();
				        serializer.flush();

				        byte[] content = dataStream.toByteArray();
				        dataStream.close();
						lastStatus = 0;
						logResultCode();
			            xml = new String(content);
					} catch (Exception ex) {
						logger.logException(ex);
						lastStatus = 1;
						xml = "";
					}

					codesetState.busy = oldBusy;
				}
			}
		}

		logResultCode();
		return xml;
	}

	public void shutdown() {
    	try {
    		// Steps run in this order with the codeset library released last. An exception in any
    		// step skips the rest and is only logged.
    		codesetCache.clear();
    		cancelLearning();
    		cancelTimeout();
    		cancelFirmwareUpdate();
    		stopThreads();

    		// release codeset library
    		CodesetLibrary.release();
    	} catch (Exception ex) {
    		logger.error("Setup helper shutdown error: " + ex.toString());
    	}
	}

	/**
	 * Overwrites the status for the next caller and logs it at once.
	 */
	public void setLastStatus(int status) {
		this.lastStatus = status;
		logResultCode();
	}
}
