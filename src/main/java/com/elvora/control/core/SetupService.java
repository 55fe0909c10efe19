package com.elvora.control.core;

import android.os.Binder;
import android.os.RemoteCallbackList;
import android.util.Base64;

import com.elvora.codeset.CodesetDescriptor;
import com.elvora.codeset.CodesetLibrary;
import com.elvora.control.AirConDevice;
import com.elvora.control.Device;
import com.elvora.control.SetupMapResult;
import com.elvora.device.DeviceIds;
import com.elvora.driver.ControlServiceInterface;
import com.elvora.driver.DeviceModel;
import com.elvora.quickset.ZipIRWaveforms;
import com.elvora.quickset.online.GetCodesResponse;
import com.elvora.quickset.online.ModelSearchResponse;
import com.elvora.quickset.online.OnlineService;
import com.elvora.setupmap.SetupCandidate;
import com.elvora.setupmap.SetupMapTestResult;
import com.elvora.token.TokenEncoder;
import com.elvora.token.TokenVerifier;
import com.elvora.util.Keys;
import com.elvora.logging.Logger;
import java.util.ArrayList;
import java.util.List;
import java.util.Timer;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantLock;

public class SetupService extends Binder implements ControlServiceInterface {

    /**
     * There is no MSG_52; values must stay unique.
     */
    static final int MSG_1 = 1;
    static final int MSG_2 = 2;
    static final int MSG_3 = 3;
    static final int MSG_4 = 4;
    static final int MSG_5 = 5;
    static final int MSG_6 = 6;
    static final int MSG_7 = 7;
    static final int MSG_8 = 8;
    static final int MSG_9 = 9;
    static final int MSG_10 = 10;
    static final int MSG_11 = 11;
    static final int MSG_12 = 12;
    static final int MSG_13 = 13;
    static final int MSG_14 = 14;
    static final int MSG_15 = 15;
    static final int MSG_16 = 16;
    static final int MSG_17 = 17;
    static final int MSG_18 = 18;
    static final int MSG_19 = 19;
    static final int MSG_20 = 20;
    static final int MSG_21 = 21;
    static final int MSG_22 = 22;
    static final int MSG_23 = 23;
    static final int MSG_24 = 24;
    static final int MSG_25 = 25;
    static final int MSG_26 = 26;
    static final int MSG_27 = 27;
    static final int MSG_28 = 28;
    static final int MSG_29 = 29;
    static final int MSG_30 = 30;
    static final int MSG_31 = 31;
    static final int MSG_32 = 32;
    static final int MSG_33 = 33;
    static final int MSG_34 = 34;
    static final int MSG_35 = 35;
    static final int MSG_36 = 36;
    static final int MSG_37 = 37;
    static final int MSG_38 = 38;
    static final int MSG_39 = 39;
    static final int MSG_40 = 40;
    static final int MSG_41 = 41;
    static final int MSG_42 = 42;
    static final int MSG_43 = 43;
    static final int MSG_44 = 44;
    static final int MSG_45 = 45;
    static final int MSG_46 = 46;
    static final int MSG_47 = 47;
    static final int MSG_48 = 48;
    static final int MSG_49 = 49;
    static final int MSG_50 = 50;
    static final int MSG_51 = 51;
    static final int MSG_53 = 53;
    static final int MSG_54 = 54;
    static final int MSG_55 = 55;
    static final int MSG_56 = 56;
    static final int MSG_57 = 57;
    static final int MSG_58 = 58;
    static final int MSG_59 = 59;
    static final int MSG_60 = 60;
    static final int MSG_61 = 61;
    static final int MSG_62 = 62;
    static final int MSG_63 = 63;
    static final int MSG_64 = 64;
    static final int MSG_65 = 65;
    static final int MSG_66 = 66;
    static final int MSG_67 = 67;
    static final int MSG_68 = 68;
    static final int MSG_69 = 69;
    static final int MSG_70 = 70;
    static final int MSG_71 = 71;
    static final int MSG_72 = 72;
    static final int MSG_73 = 73;
    static final int MSG_101 = 101;
    static final int MSG_102 = 102;

    @SuppressWarnings("unused")
    public static final int PROBE_MIN = 2;

    public static final int PROBE_COUNT = 3;

    public static final int PROBE_LIMIT = 4;


    /**
     * 60 * 60 * 23 = 82,800 seconds; multiplying by 1000L gives 82,800,000 ms in long arithmetic.
     */
    private static final long SESSION_TIMEOUT_MS = (60 * 60 * 23) * 1000L;

    private static final int MATCH_THRESHOLD = 60;
    private static final int MAX_RESULTS = 8;
    private static final int PAGE_SIZE = 50;
    private static final int FIRST_PAGE = 1;
    /**
     * 29,500 ms, that is 29.5 seconds.
     */
    public static final int DOWNLOAD_TIMEOUT_MS = 29500;
    public static final int ONE_MINUTE_MS = 60000;
    public static final int ONE_SECOND_MS = 1000;
    /**
     * Unlike its neighbours, this value is in seconds, not milliseconds.
     */
    public static final int FIVE_MINUTES_SECONDS = 300;
    public static final int THREE_SECONDS_MS = 3000;
    /**
     * 60,000 * 10 = 600,000 ms.
     */
    public static final int TEN_MINUTES_MS = ONE_MINUTE_MS * 10;
    private static final int RETRY_CODE = 10;

    /**
     * For example, String.format(AC_FORMAT, 5) gives "{AC=5}".
     */
    static final String AC_FORMAT = "{AC=%d}";
    private static final String OTHERS = "Others";
    private static final String EMPTY = "";
    private static final String NO_BRAND = "no brand";

    public static String statusMessage = "";
    /**
     * One shared zero-length array, so keys can be reset without allocating and its length is 0
     * rather than null.
     */
    private static final String[] EMPTY_KEYS = new String[0];
    static boolean enabled = false;

    private RemoteCallbackList callbackList = null;
    private TokenVerifier deviceConfig = new TokenVerifier();


    private volatile long lastAccessTime = -1;


    DeviceState codesetState = new DeviceState();


    int lastStatus = 0;

    Logger logger = null;

    private final RemoteCallbackList callbacks = new RemoteCallbackList();
    private DeviceManager deviceManager;  // constructor param
    private QuicksetService brandProvider;
    private int currentFunctionId = 0;   //current test function Id


    boolean busy = false;
    private boolean sessionOpen = false;
    private long sessionStartTime = 0L;
    private boolean learning = false;
    private boolean authenticated = false;

    ServiceTask serviceTask = null;
    ServiceWorker serviceWorker = null;
    ServiceMonitor serviceMonitor = null;
    private Timer timer = null;

    private String apiKey = "";
    private String authCode = "";
    private long authTime = 0L;
    private CodesetCache codesetCache = null;
    boolean stopped = false;
    private Lock lock = new ReentrantLock();
    boolean released = false;


    IrBlaster irBlaster;                 //constructor param

    /**
     * constructor
     *
     * @param manager  DeviceManager
     * @param irBlaster IrBlaster
     */
    public SetupService(DeviceManager manager, IrBlaster irBlaster, int frequencyTolerance, int samplePeriod, List<byte[]> samples) {
        deviceManager = manager;
        deviceManager.registerSetupCallback(this);

        brandProvider = QuicksetService.getInstance();
        this.irBlaster = irBlaster;

        deviceConfig.setPeriod(samplePeriod);
        deviceConfig.setTolerance(frequencyTolerance);

        logger = Logger.getInstance();
        apiKey = new String(Keys.API_KEY);
        this.codesetCache = new CodesetCache();
        loadLanguageData();
        // samples may be null; each sample is added in list order.
        if (samples != null) {
            for (byte[] code : samples) {
                deviceConfig.addSample(code);
            }
        }
    }


    /**
     * sets the user ID
     *
     * @param sessionId IR session ID
     * @param deviceId  user ID
     * @return 0 if success; otherwise error value
     */
    private int importConfigFromFile(long sessionId, String where, String deviceId) {
        // Defaults to failure; only an allowed session sets the user ID, and lastStatus mirrors
        // the return value.
        int status = 1;
        lastStatus = 1;
        if (isSetupAllowed(sessionId, where)) {
            DeviceIds.setUserId(deviceId);
            status = 0;
            lastStatus = 0;
        }
        logResultCode();
        return status;
    }

    /**
     * Returns 1 when the session is not allowed, the manager is not ready (lastStatus 9), or data
     * is null or empty; in the last case lastStatus keeps its earlier value.
     */
    private int importDeviceConfig(long sessionId, String where, byte[] data) {
        int status = 1;
        logger.trace("-- importing device configuration");
        if (isSetupAllowed(sessionId, where)) {
            if (DeviceManager.isReady()) {
                if (data != null && data.length > 0) {
                    status = deviceManager.importConfiguration(data);
                    lastStatus = status;
                }
            } else
                lastStatus = 9;
        }
        logResultCode();
        return status;
    }


    /**
     * Maps candidate statuses to 0..7 in the order listed. Any other status is logged and returns
     * 0, the same value as OK.
     */
    private int mapSetupStatus(SetupCandidate candidate) {
        int status = 0;
        switch (candidate.getStatus()) {
            case OK:
                status = 0;
                break;
            case Score:
                status = 1;
                break;
            case Trigger:
                status = 2;
                break;
            case NoDaysLeft:
                status = 3;
                break;
            case NoUsers:
                status = 4;
                break;
            case Error:
                status = 5;
                break;
            case Invalid:
                status = 6;
                break;
            case Inserted:
                status = 7;
                break;
            default:
                logger.info("--- Setup Map: unhandled status: {0}", candidate.getStatus());
                break;
        }
        return status;
    }


    //-----------------------
    // Online Codeset Management
    //-----------------------

    private int searchCodesetsByBrand(String searchName) {

        logger.debug("getOnlineCodesetsByBrand: " + searchName);
        cancelLearning();

        // The state is reset before any network work, so an unauthenticated or failed search
        // leaves keys empty and makes the method return 0. Setting loaded also makes
        // addAirConDeviceByCodeset skip the local database lookup and go straight to
        // downloadPicks.
        codesetState.loaded = true;
        codesetState.lastMessage = "";
        codesetState.ready = true;
        codesetState.busy = false;
        codesetState.keys = EMPTY_KEYS;
        codesetState.lastName = searchName;

        int regionGroup = brandProvider.getRegionGroup();
        boolean retVal = authenticateOnline();
        String at = authCode;
        String ak = apiKey;

        if (retVal) {
            String deviceTypes = describeDeviceTypes();
            logger.info("Online GetCodes: " + searchName + " = " + regionGroup + " - " + deviceTypes);
            int tryCount = 0;
            int resultCode = 0;

            // At most two calls are made: the first with tryCount 0, a second with tryCount 1 only
            // when the result code was RETRY_CODE and authenticateOnline succeeded again. If the
            // first authentication fails, no call is made and the method returns 0.
            while (retVal && tryCount++ < 2) {
                GetCodesResponse response = OnlineService.getCodes(ak, regionGroup, deviceTypes, searchName, "", 0, PAGE_SIZE, at);
                if (response != null) {
                    logger.debug("Online GetCodes search result: " + response.resultTotal);
                    resultCode = response.GetCodesResponseResult;
                    if (response.GetCodesResponseResult == 0) {
                        if (response.resultTotal > 0) {
                            // The array length comes from resultTotal, not from the length of
                            // codes; entries are filled in the order the response lists them.
                            codesetState.keys = new String[response.resultTotal];

                            int count = 0;
                            for (String downloadUrl : response.codes) {
                                codesetState.keys[count] = downloadUrl;
                                logger.info(" Online codeset: " + downloadUrl);
                                count++;
                            }
                        } else {
                            logger.error(" Online codeset failed: " + response.GetCodesResponseResult + " - " + response.resultTotal);
                        }
                        lastStatus = 0;
                    }
                } else {
                    resultCode = 1;
                    lastStatus = 23;
                }

                // retry only when a new token is needed
                handleOnlineResult(resultCode);
                // Any result other than RETRY_CODE (10), success included, ends the loop.
                if (resultCode != RETRY_CODE) {
                    break;
                }
                retVal = authenticateOnline();
            }
        }

        logResultCode();

        // The count of codeset keys found; 0 on every failure path, because keys was reset to
        // EMPTY_KEYS above.
        return codesetState.keys.length;
    }


    private AirConDevice addAirConDeviceByCodeset(String deviceName, String brandName, String modelName, String codesetName) {
        // read model codeset
        AirConDevice device = null;
        byte[] descriptor = null;

        logger.debug("--- addAirConDeviceByCodeset: " + codesetName);

        if (codesetName != null && codesetName.length() > 0) {
            try {
                // A codeset that is still selected with a pending learn and a signature reuses
                // that signature instead of loading it again.
                if (codesetState.selectedName != null && codesetState.selectedName.compareTo(codesetName) == 0 &&
                        codesetState.pendingLearn != null && codesetState.signature != null) {
                    descriptor = codesetState.signature;
                } else if (!codesetState.loaded) {
                    descriptor = brandProvider.getCodesetBinary(codesetName);
                    if (descriptor == null) {
                        logger.error(" ---- AC codeset not found in local DB: " + codesetName);
                    }
                }


                // When neither the signature nor the local database gives a descriptor, the
                // codeset is downloaded as Base64 text and decoded. A decode or download exception
                // is caught below and leaves descriptor null, which ends in lastStatus 1.
                if (descriptor == null) {
                    String downloadUrl = downloadPicks(codesetName);
                    if (downloadUrl != null && downloadUrl.length() > 0) {
                        descriptor = android.util.Base64.decode(downloadUrl, Base64.DEFAULT);
                    }
                }
            } catch (Exception e) {
                e.printStackTrace();
                logger.error(" ---- loading descriptor : " + e.toString());
            }
        } else {
            descriptor = null;
        }
        if (descriptor != null && descriptor.length > 0) {
            CodesetLibrary library = CodesetLibrary.getInstance();
            CodesetDescriptor codeset = library.loadDescriptor(descriptor, codesetName);
            if (codeset != null) {
                List tempList = codeset.getFunctionList();

                if (brandName == null || brandName.length() == 0) {
                    brandName = codeset.defaultName;
                }
                if (modelName == null)
                    modelName = "";
                if (deviceName == null || deviceName.length() == 0) {
                    deviceName = brandName + " " + modelName;
                }
                AirConDeviceConfig airConDeviceConfig = new AirConDeviceConfig(0, deviceName, "Aircon", brandName, modelName, codesetName);
                airConDeviceConfig.setFunctions(tempList);
                airConDeviceConfig.setVersion(codeset.version);
                airConDeviceConfig.descriptor = descriptor;
                codeset.airConDevice = airConDeviceConfig;
                int addDeviceRet = deviceManager.addDevice(airConDeviceConfig);
                lastStatus = addDeviceRet;
                // On a save failure the device is removed again, so the in-memory list does not
                // hold a device the stored configuration lacks.
                if (deviceManager.saveDevices()) {
                    deviceManager.updateBackup();
                    logResultCode();
                    // The descriptor is stored only after the device list was saved.
                    CodesetLibrary.getInstance().storeDescriptor(airConDeviceConfig.deviceId, codeset);
                    lastStatus = 0;
                    device = airConDeviceConfig.getAirConDevice();
                } else {
                    lastStatus = 1;
                    deviceManager.removeDevice(airConDeviceConfig.deviceId);
                    logger.error("---- Failed to save device configuration: " + codesetName);
                }

            } else {
                lastStatus = 1;
                logResultCode();
            }
        } else {
            logger.error("--- no AirCon descriptor found for " + codesetName);
            lastStatus = 1;
        }

        if (device == null) {
            logResultCode();
        }
        return device;
    }

    private Device addDevice(String deviceName, String deviceType, String binaryName) {
        Device device = null;
        try {
            // limit the length of the codeset name
            if (binaryName != null && binaryName.length() > 64) {
                binaryName = binaryName.substring(0, 63);
            }
            BaseDevice uniconDevice = null;
            if (irBlaster.getDeviceModel() == DeviceModel.iTwo) {
                uniconDevice = new ZipIRCodeSet(0, binaryName, codesetState.currentTitle, codesetState.lastName, codesetState.lastMessage, deviceType, null);
            } else {
                uniconDevice = new BaseDevice(0, binaryName, codesetState.currentTitle, codesetState.lastName, codesetState.lastMessage, deviceType);
            }
            codesetState.selectedName = codesetState.selectedPath = "";

            lastStatus = deviceManager.addDevice(uniconDevice);
            if (lastStatus == 0) {            //return 0 on success, UEI error otherwise
                // Attach and setup reset happen before the save; on a save failure only the device
                // list entry is removed.
                attachDevice(deviceName, uniconDevice);
                resetSetup();
                if (deviceManager.saveDevices()) {
                    deviceManager.updateBackup();
                    // On the iTwo model the codeset is selected on the blaster only after a
                    // successful save.
                    if (irBlaster.getDeviceModel() == DeviceModel.iTwo) {
                        irBlaster.selectDeviceCodeset(deviceType);
                    }
                    logResultCode();
                    device = uniconDevice.toDevice();
                } else {
                    lastStatus = 1;
                    deviceManager.removeDevice(uniconDevice.deviceId);
                    logger.error("---- Failed to save device configuration: " + deviceType);
                }
            }
        } catch (Exception e) {
            logger.logException(e);

            lastStatus = 1;
            logResultCode();
        }

        return device;
    }

    /**
     * moves to the next setup map test and collects the information to update the device screen:
     * function ID, key label, candidate count, test key index and the index of the best code candidate
     */
    private SetupMapResult moveToNextSetupTest(String setupCodeset) {
        SetupMapResult setupMap = new SetupMapResult();

        SetupMapTestResult result = codesetState.pendingRequest.getTestResult();
        Integer functionId = KeyLabelTable.findLabelId(result.functionName);
        String functionName = KeyLabelTable.getLabelName(functionId);

        setupMap.FunctionId = functionId;
        setupMap.FunctionLabel = functionName;
        setupMap.Status = mapSetupStatus(codesetState.pendingRequest);
        setupMap.CurrentBestMatchCodeIndex = result.bestMatchIndex;
        setupMap.CurrentCandidatesCount = codesetState.pendingRequest.getCandidateCount();
        setupMap.CurrentTestKeyIndex = codesetState.pendingRequest.getTestKeyIndex();
        currentFunctionId = functionId;
        codesetState.keys = codesetState.pendingRequest.getKeys();

        logger.trace("--- Setup Map: moveToNextTest: " + result.description);

        // Switching to a different key code drops the previously selected codeset and clears its
        // signature and label before the new one is loaded.
        if (codesetState.selectedName != null && result.keyCode.compareTo(codesetState.selectedName) != 0) {
            removeStaleCodeset();
            irBlaster.selectDeviceCodeset(codesetState.selectedName);
            codesetState.selectedName = "";
            codesetState.signature = null;
            codesetState.label = "";
        }

        // Only a positive function ID with a 5-character key code triggers a codeset load; a key
        // code equal to the current selection is not loaded again.
        if (functionId > 0 && result.keyCode != null && result.keyCode.length() == 5 &&
                result.keyCode.compareTo(codesetState.selectedName) != 0) {
            if (loadCodeset(setupCodeset, result.keyCode, false, null)) {
                codesetState.selectedName = result.keyCode;
                if (irBlaster.getDeviceModel() == DeviceModel.iTwo) {
                    loadZipIRFunctions(codesetState.selectedName);
                } else {
                    codesetState.selectionIds = irBlaster.getFunctionIds(codesetState.selectedName);
                }
            } else {
                logger.trace("--- Setup Map: Failed to download code for " + result.keyCode);
                // On a failed download the status reports 3 in place of the value mapped from the
                // candidate.
                setupMap.Status = 3;
            }
        }
        logger.info("--- Setup Map: moved to next test: {0}, {1} -> {2}, {3}", result.keyCode, result.functionName, functionId, functionName);
        return setupMap;
    }

    private SetupMapResult createSimulatedSetupMap(boolean atStart, int functionId) {
        SetupMapResult setupMap = null;
        logger.debug("--- Setup Map: createSimulatedSetupMap...");

        // Learn data is released first, so a failed attempt leaves none behind.
        codesetState.releaseLearnData();

        // Returns null unless there are keys and functionId is below their count. functionId is
        // also passed on to the test-key loaders.
        if (codesetState.keys != null && codesetState.keys.length > 0 &&
                functionId < codesetState.keys.length) {
            try {
                TokenEncoder codes = new TokenEncoder();
                if (codesetState.currentTitle.compareTo("Aircon") == 0) {
                    String token = codes.encodeToString(QSApp.getPvData());
                    loadAirConTestKeys(token, functionId);
                } else {
                    String token = codes.encodeToString(QSApp.getPvData());
                    getTestKeys(token, functionId);
                }

                if (codesetState.rawData != null && codesetState.rawData.length > 0) {
                    setupMap = new SetupMapResult();

                    if (atStart) {
                        // At the start currentIndex is -1, so the best match falls back to
                        // pendingIndex and the candidate count is the full list. Later the count
                        // is what remains, for example 8 keys with pendingIndex 3 give 5.
                        codesetState.currentIndex = -1;
                        setupMap.CurrentCandidatesCount = codesetState.keys.length;
                    } else {
                        setupMap.CurrentCandidatesCount = codesetState.keys.length - codesetState.pendingIndex;
                    }
                    codesetState.selectedIndex = 0; //set to first code
                    // Masking reads the byte as unsigned, so a stored -1 becomes function ID 255.
                    setupMap.FunctionId = (codesetState.rawData[codesetState.selectedIndex] & 0xFF);
                    setupMap.FunctionLabel = codesetState.aliases[codesetState.selectedIndex];
                    // Sets both Status and lastIndex to 1.
                    setupMap.Status = codesetState.lastIndex = 1;
                    if (codesetState.currentIndex >= 0) {
                        setupMap.CurrentBestMatchCodeIndex = codesetState.currentIndex;
                    } else {
                        setupMap.CurrentBestMatchCodeIndex = codesetState.pendingIndex;
                    }
                    setupMap.CurrentTestKeyIndex = codesetState.selectedIndex;

                    logger.debug("--- Setup Map: createSimulatedSetupMap: " + setupMap.CurrentCandidatesCount + " - " + setupMap.CurrentBestMatchCodeIndex);
                } else {
                    logger.error("--- No valid test keys for simulated setup map");
                    lastStatus = 1;
                }

            } catch (Exception e) {
                e.printStackTrace();
                logger.error("--- createSimulatedSetupMap: " + e.toString());
                lastStatus = 1;
            }
        }

        return setupMap;
    }


    /**
     * chars A to Z, a to z, and digits from 0 to 9 remains
     * everything else, including but not limited to special characters and spaces, will be replaced with an underscore
     */
    private String sanitizeName(String name) {
        if (name != null) {
            // For example "LG TV-2" becomes "LG_TV_2"; each character outside A-Z, a-z and 0-9
            // becomes one underscore, so the length is unchanged.
            return name.replaceAll("[^A-Za-z0-9]", "_");
        }
        return null;
    }

    //---------------------------
    // Model Search
    //---------------------------

    private ArrayList searchModels(int brandIndex, String pattern) {
        ArrayList processed = new ArrayList();
        String[] models = brandProvider.getModels(brandIndex, pattern);
        // Only an empty or missing local result with a network connection goes online, and the
        // online search uses the brand name from the last brand search rather than brandIndex.
        // With no connection and no local models, the result is an empty list.
        if ((models == null || models.length == 0) && QSApp.hasNetworkConnection()) {
            logger.debug("Model search has no result from local");
            processed = searchModelsOnline(codesetState.lastName, pattern);
        } else if (models != null) {
            try {
                // The scores are indexed in parallel with models, and getCodesets(i) uses the same
                // index, so both must follow the order of this models array.
                int[] matches = brandProvider.getModelFuzzyValues(models.length);

                for (int i = 0; i < models.length; i++) {
                    logger.info("Model: " + models[i]);
                    logger.info("Model Match: " + models[i] + " - " + matches[i]);

                    // With 10 or fewer models every model is taken whatever its score; above that
                    // only scores of at least MATCH_THRESHOLD (60) count. For example, 12 models
                    // scoring 55 add nothing here and fall through to the all-models pass below.
                    if (models.length <= 10 || matches[i] >= MATCH_THRESHOLD) {
                        logger.info("Add Model: " + models[i]);
                        String[] codesets = brandProvider.getCodesets(i);
                        for (int j = 0; j < codesets.length; j++) {
                            // Duplicates are dropped and first-seen order is kept, so a codeset
                            // shared by several models appears once, at its first model's
                            // position.
                            if (!processed.contains(codesets[j])) {
                                processed.add(codesets[j]);
                            }
                        }
                    }
                }
                // no model matched: take the codesets of all models
                if (models.length > 0 && processed.size() == 0) {
                    for (int i = 0; i < models.length; i++) {
                        String[] codesets = brandProvider.getCodesets(i);
                        for (int j = 0; j < codesets.length; j++) {
                            if (!processed.contains(codesets[j])) {
                                processed.add(codesets[j]);
                            }
                        }
                    }
                }

            } catch (Exception e) {
                logger.logException(e);
            }
        }


        return processed;
    }

    private ArrayList searchModelsOnline(String brand, String modelName) {
        ArrayList processed = new ArrayList();
        ModelSearchResponse response = null;
        try {
            logger.debug("Online model search....");
            ArrayList found = new ArrayList();
            int fuzzyValue = 0;

            boolean retVal = authenticateOnline();

            int tryCount = 0;
            // Same two-attempt rule as searchCodesetsByBrand. apiKey and authCode are read from
            // the fields on each attempt, so the second call uses whatever token
            // authenticateOnline has just stored.
            while (retVal && tryCount++ < 2) {
                int resultCode = 0;
                response = OnlineService.modelSearchAsync(apiKey, brandProvider.getRegionGroup(), describeDeviceTypes(), brand, modelName, MATCH_THRESHOLD, 0, PAGE_SIZE, authCode);
                if (response != null) {
                    resultCode = response.ModelSearchExResult;
                    logger.info("Online model search result: " + response.resultTotal);
                    String[] models = response.models;
                    String[] codes = response.codes;

                    // models and codes are parallel arrays and must be the same length;
                    // fuzzyValues is indexed the same way. On a length mismatch nothing is added,
                    // and loaded stays as it was.
                    if (response.models != null && response.codes != null &&
                            response.codes.length == response.models.length) {
                        for (int i = 0; i < response.models.length; i++) {
                            logger.info("online Model: " + models[i] + " - " + codes[i]);
                            fuzzyValue = response.fuzzyValues[i];

                            if (fuzzyValue >= MATCH_THRESHOLD && !found.contains(codes[i])) {
                                found.add(codes[i]);
                            }
                        }
                        codesetState.loaded = true;
                    }
                    // This runs for every non-null response, even one whose arrays were rejected,
                    // so the selection is cleared and processed may be replaced by an empty list.
                    codesetState.busy = true;
                    codesetState.selectedName = codesetState.selectedPath = "";
                    processed = found;
                } else {
                    resultCode = 1;
                }
                // retry only when a new token is needed
                handleOnlineResult(resultCode);
                if (resultCode != RETRY_CODE) {
                    break;
                }
                retVal = authenticateOnline();
            }

        } catch (Exception e) {
            // On an exception the list from an earlier completed attempt is kept and returned;
            // otherwise the result is empty.
            handleOnlineResult(1);
            logger.logException(e);
        }
        return processed;
    }


    /**
     * Writes each timing list of a learned result to the log. Make, repeat and break lists may be
     * null and then log only their header.
     */
    private void logLearnedWaveforms(ZipIRWaveforms result) {
        logger.error("Learn RAW Data");
        StringBuilder strbuf;
        strbuf = new StringBuilder();
        logger.error("Learn Result: " + result.carrierFrequency);

        strbuf = new StringBuilder();
        logger.error("Timing length = " + result.numCharTimes);
        strbuf.append("Timings: ");
        for (int time : result.charTimes) {
            strbuf.append(String.format("%d ", time));
        }
        logger.error("Learn Result: " + strbuf.toString());

        strbuf = new StringBuilder();
        logger.error("Timing length = " + result.numMakeTimes);
        strbuf.append("MAKE Timings: ");
        if (result.makeTimes != null) {
            for (int time : result.makeTimes) {
                strbuf.append(String.format("%d ", time));
            }
        }
        logger.error(strbuf.toString());

        strbuf = new StringBuilder();
        logger.error("Timing length = " + result.numRepeatTimes);
        strbuf.append("REPEAT Timings: ");
        if (result.repeatTimes != null) {
            for (int time : result.repeatTimes) {
                strbuf.append(String.format("%d ", time));
            }
        }
        logger.error(strbuf.toString());

        strbuf = new StringBuilder();
        logger.error("Timing length = " + result.numBreakTimes);
        strbuf.append("BREAK Timings: ");
        if (result.breakTimes != null) {
            for (int time : result.breakTimes) {
                strbuf.append(String.format("%d ", time));
            }
        }
        logger.error(strbuf.toString());
    }

    private void loadZipIRFunctions(String modelName) {
        try {
            // The lookup is cleared first, so a null model or missing function IDs leave it empty;
            // an exception partway through leaves only the functions added so far.
            codesetState.lookup.clear();
            if (modelName != null) {
                logger.trace(" ------- getZipIRFunctions: " + modelName);
                codesetState.selectionIds = irBlaster.getFunctionIds(modelName);
                if (codesetState.selectionIds != null) {
                    for (int i = 0; i < codesetState.selectionIds.length; i++) {
                        ZipIRWaveforms[] waveforms = brandProvider.getZipIRWaveforms(modelName, codesetState.selectionIds[i]);
                        ZipIRFunction function = new ZipIRFunction(
                                codesetState.selectionIds[i],
                                KeyLabelTable.getLabelName(codesetState.selectionIds[i]),
                                waveforms);
                        codesetState.lookup.put(codesetState.selectionIds[i], function);
                    }
                }
            }
        } catch (Exception e) {
            logger.logException(e);
        }
    }


}
