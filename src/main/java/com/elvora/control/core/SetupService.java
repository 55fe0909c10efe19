/*
 * Binder service that a remote-control setup client drives through numbered transactions:
 * onTransact unpacks each Parcel, calls the matching public method and writes its result back.
 * Session-bound calls validate the caller with isSessionValid, which compares a key against
 * deviceConfig and a session id against lastAccessTime, so a client first gets its id from
 * updateLastAccessTime (code 4). Brand, model and codeset browsing fill the shared codesetState
 * with brand lists, codeset keys and test keys, taken from brandProvider locally or from the
 * online service after authenticateOnline. Later calls such as testFunction, the setup map methods
 * and the add-device methods read that state. IR learning runs on helper threads and reports back
 * through onLearningStatus, and a firmware update runs on a FirmwareUpdater while the static
 * enabled flag makes onTransact answer 4. Results go into lastStatus, which logResultCode logs and
 * getStatus (code 22) returns.
 */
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
import android.os.IBinder;
import android.os.Parcel;
import android.os.Parcelable;
import android.os.RemoteException;
import com.elvora.control.IFirmwareUpdateCallback;
import com.elvora.control.ILearnIRStatusCallback;
import com.elvora.control.IRFunction;
import com.elvora.control.ISetupReadyCallback;
import com.elvora.control.ResultCodes;
import com.elvora.control.Service;
import com.elvora.crypto.XorCipher;
import com.elvora.driver.ITwoBlaster;
import com.elvora.driver.IrErrorCode;
import com.elvora.driver.LockState;
import com.elvora.driver.WaveformBuilder;
import com.elvora.logging.LogLevel;
import com.elvora.quickset.QSNativeLib;
import com.elvora.quickset.online.AuthenticateUserResponse;
import com.elvora.quickset.online.GetBrandsResponse;
import com.elvora.quickset.online.GetPicksResponse;
import com.elvora.quicksetsdk.zteitwo.R;
import com.elvora.region.City;
import com.elvora.region.CountryEntry;
import com.elvora.region.Province;
import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.util.Arrays;
import java.util.Collections;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.Locale;
import java.util.Set;
import org.xmlpull.v1.XmlPullParserException;
import org.xmlpull.v1.XmlPullParserFactory;
import org.xmlpull.v1.XmlSerializer;

/**
 * Extends Binder so the instance itself is handed out by getBinder and receives transactions in
 * onTransact. As the ControlServiceInterface listener set in startIrLearning, it also gets
 * onLearningStarted and onLearningStatus from the blaster.
 */
public class SetupService extends Binder implements ControlServiceInterface {

    /**
     * Transaction code values. onTransact switches on the literal numbers, not on these names.
     * There is no MSG_52, and codes 52, 56 and 57 have no case there, so they reach the default
     * branch, which logs and returns true.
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
    /**
     * Code 101 is the highest one that onTransact refuses during a firmware update; code 102 still
     * runs while an update is in progress.
     */
    static final int MSG_101 = 101;
    static final int MSG_102 = 102;

    @SuppressWarnings("unused")
    public static final int PROBE_MIN = 2;

    public static final int PROBE_COUNT = 3;

    public static final int PROBE_LIMIT = 4;


    /**
     * (60 * 60 * 23) * 1000 = 82,800,000 ms, the same 23-hour span that authenticateOnline writes
     * out inline for reusing an auth code.
     */
    private static final long SESSION_TIMEOUT_MS = (60 * 60 * 23) * 1000L;

    /**
     * Fuzzy-match floor. searchModels and searchModelsOnline keep a model only when its match
     * value is at least 60, and searchOnlineModels sends the literal 60 to the service as its
     * threshold.
     */
    private static final int MATCH_THRESHOLD = 60;
    private static final int MAX_RESULTS = 8;
    /**
     * Page size sent with each online codes and model search, so a single request asks for at most
     * 50 results.
     */
    private static final int PAGE_SIZE = 50;
    private static final int FIRST_PAGE = 1;
    /**
     * 29500 ms is also the boundary onLearningStatus uses, as a literal, to tell a learn that
     * timed out from one that failed early.
     */
    public static final int DOWNLOAD_TIMEOUT_MS = 29500;
    public static final int ONE_MINUTE_MS = 60000;
    public static final int ONE_SECOND_MS = 1000;
    public static final int FIVE_MINUTES_SECONDS = 300;
    public static final int THREE_SECONDS_MS = 3000;
    /**
     * 60000 * 10 = 600,000 ms.
     */
    public static final int TEN_MINUTES_MS = ONE_MINUTE_MS * 10;
    /**
     * Online result that makes the search and download loops re-authenticate and send their
     * request once more. handleOnlineResult maps it to status 26 and clears the cached auth code,
     * so the next authenticateOnline requests a new one.
     */
    private static final int RETRY_CODE = 10;

    /**
     * authenticateOnline appends this same pattern, filled with 1, to the OEM key it sends.
     */
    static final String AC_FORMAT = "{AC=%d}";
    private static final String OTHERS = "Others";
    private static final String EMPTY = "";
    /**
     * getCombinedBrands uses the literal "no brand" as its exclusion prefix.
     */
    private static final String NO_BRAND = "no brand";

    public static String statusMessage = "";
    /**
     * Shared zero-length result that the list methods return on failure. It is also stored in
     * codesetState.keys and aliases so that their length reads as 0.
     */
    private static final String[] EMPTY_STRINGS = new String[0];
    /**
     * Static, set while a firmware update runs and cleared by notifyFirmwareFinished. While it is
     * set, onTransact answers every code up to 101 with status 4 and runs nothing else.
     */
    static boolean enabled = false;

    /**
     * Firmware update listeners. updateFirmware creates this list only when a callback is passed,
     * and notifyFirmwareFinished kills it and sets it back to null.
     */
    private RemoteCallbackList callbackList = null;
    /**
     * Holds the sample codes and the period and tolerance from the constructor. Its
     * matchesDeviceKey check gates isSessionValid and activateServices, and matchesSample gates
     * selectIRPort.
     */
    private TokenVerifier deviceConfig = new TokenVerifier();


    /**
     * Session id. It stays -1 until updateLastAccessTime stores the current time in milliseconds,
     * and every session check compares the caller's id with it exactly. It is volatile because it
     * is read and written outside onTransact's lock.
     */
    private volatile long lastAccessTime = -1;


    /**
     * Shared setup state: brand lists, codeset keys, test keys, the selected codeset and setup map
     * progress. Nearly every setup call reads or replaces parts of it.
     */
    DeviceState codesetState = new DeviceState();


    /**
     * Result code of the last operation. It is overwritten by most helpers, including
     * checkReadiness, isSessionValid and isValidIndex, so each public method sets it again at the
     * end of its own path.
     */
    int lastStatus = 0;

    Logger logger = null;

    /**
     * The device store. The constructor also registers this service with it through
     * setSetupService.
     */
    private DeviceManager deviceManager;  // constructor param
    private QuicksetService brandProvider;
    /**
     * Key id of the current real setup map test. moveToNextSetupTest sets it, and testFunction
     * sends it in place of the test key index while a setup map request is pending.
     */
    private int currentFunctionId = 0;   //current test function Id


    /**
     * True while a learn is running. cancelLearning and the learned-function methods read it, and
     * onLearningStatus clears it when the blaster reports.
     */
    boolean busy = false;
    private boolean sessionOpen = false;
    private long sessionStartTime = 0L;
    /**
     * Set by getSetupMapModels when brands come from the province and city provider lists. Setup
     * map lookup then uses the suffix "CNS" and takes the candidate count from codesetState.keys.
     */
    private boolean learning = false;
    private boolean authenticated = false;

    /**
     * Learn timeout timer. startTimeout schedules it and cancelTimeout cancels it and sets it back
     * to null.
     */
    private Timer timer = null;

    /**
     * First argument of every online service call. authenticateOnline logs it as the URL.
     */
    private String apiKey = "";
    /**
     * Online auth code from the last successful authenticateOnline. handleOnlineResult clears it
     * on any non-zero online result, together with authTime, so that the next call authenticates
     * again.
     */
    private String authCode = "";
    private long authTime = 0L;
    /**
     * Resolves brand names for addAirConDevice and filters brand lists for the "cn" region in
     * getBrandsForType. loadLanguageData replaces it with a freshly loaded cache.
     */
    private CodesetCache codesetCache = null;
    boolean stopped = false;
    private Lock lock = new ReentrantLock();
    boolean released = false;


    /**
     * The IR hardware driver. The model it reports (iTwo or another) decides between the ZipIR
     * function path and the key-map path in most send and load code.
     */
    IrBlaster irBlaster;                 //constructor param

    static final int RESULT_CODE_7 = 7;
    static final int RESULT_CODE_54 = 54;
    static final int RESULT_CODE_60 = 60;
    static final int RESULT_CODE_8 = 8;
    static final int SETUP_STEP_TEST_KEYS = 68;
    /**
     * Set by cancelLearning when it starts an abort thread, so later calls do not start another.
     * onLearningStatus reads it to report an abort as status 14, then clears it.
     */
    private boolean aborting = false;
    private boolean registered = false;

	static final int STEP_LIMIT = 25;

	static final int SETUP_STEP_CODESETS = 62;
	
	static final int RESULT_CODE_9 = 9;

	//--------------------------------------------------------------------------------
	// Callback handling
	//--------------------------------------------------------------------------------
	private final RemoteCallbackList<ILearnIRStatusCallback> callbacks = new RemoteCallbackList<ILearnIRStatusCallback>();

	//--------------------------------------------------------------------------------
	// Online states
	//--------------------------------------------------------------------------------
	private boolean setupStarted = false;

	static final int RESULT_CODE_12 = 12;
	static final int RESULT_CODE_57 = 57;
	static final int RESULT_CODE_61 = 61;
	static final int RESULT_CODE_63 = 63;
	static final int RESULT_CODE_64 = 64;
	static final int RESULT_CODE_65 = 65;
	static final int RESULT_CODE_66 = 66;
	static final int RESULT_CODE_70 = 70;

	/**
	 * Start time of the current learn, set in startIrLearning. onLearningStatus uses it to
	 * classify a timeout and then resets it to 0.
	 */
	private long lastUpdateTime = 0;
	/**
	 * Set from brandProvider.hasSetupMaps in getDeviceTypes and cleared by selectRegion.
	 * createSetupMap and isSetupMapAvailable require it before they read setup map data.
	 */
	private boolean regionReady = false;
	LearnThread learnThread = null;
	LearnController learnController = null;
	FirmwareUpdater firmwareThread = null;

	/**
	 * Set by onLearningStarted once the blaster waits for a signal, and cleared when a new learn
	 * is started.
	 */
	boolean learnDataPending = false;

	/**
	 * Interface token that each transaction checks with enforceInterface and that
	 * getInterfaceDescriptor returns.
	 */
	public static String DESCRIPTOR = "";


    /**
     * constructor
     *
     * @param manager  DeviceManager
     * @param irBlaster IrBlaster
     */
    public SetupService(DeviceManager manager, IrBlaster irBlaster, int frequencyTolerance, int samplePeriod, List<byte[]> samples) {
        // The manager must be assigned before loadLanguageData runs below, because that method
        // reads the brands file through it.
        deviceManager = manager;
        deviceManager.setSetupService(this);

        // brandProvider is the local brand and codeset database used for every lookup that does
        // not go online.
        brandProvider = QuicksetService.getInstance();
        this.irBlaster = irBlaster;

        // Period and tolerance are set on the verifier before any sample is added to it.
        deviceConfig.setPeriod(samplePeriod);
        deviceConfig.setTolerance(frequencyTolerance);

        logger = Logger.getInstance();
        apiKey = new String(Keys.API_KEY);
        this.codesetCache = new CodesetCache();
        // Loads the brand-name cache from the manager's brands file. The cache created on the line
        // above is replaced inside this call.
        loadLanguageData();
        // A null sample list is allowed and simply leaves the verifier without samples.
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
        // On a valid session it stores deviceId as the user id and returns 0. Otherwise it returns
        // 1, and lastStatus keeps the code isSessionValid set (10 for a bad key, INVALID_SESSION
        // for a bad id), because the early lastStatus = 1 is overwritten by that check.
        int status = 1;
        lastStatus = 1;
        if (isSessionValid(sessionId, where)) {
            DeviceIds.setUserId(deviceId);
            status = 0;
            lastStatus = 0;
        }
        logResultCode();
        return status;
    }

    /**
     * Returns the manager's import result only when the session is valid, the manager is ready and
     * data is non-empty. A manager that is not ready gives lastStatus 9 but a return of 1. Empty
     * data returns 1 while lastStatus keeps the 0 set by isSessionValid. onTransact code 66 calls
     * this only when the sent length is positive.
     */
    private int importDeviceConfig(long sessionId, String where, byte[] data) {
        int status = 1;
        logger.verbose("-- importing device configuration");
        if (isSessionValid(sessionId, where)) {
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
     * Converts the setup candidate's status into the number the client sees, in enum order from OK
     * = 0 to Inserted = 7; for example Trigger gives 2. Any other status is logged and reported as
     * 0.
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

        // Online codeset search by brand name. It returns how many codeset keys were stored in
        // codesetState.keys and leaves the service in online mode through the loaded flag.
        logger.debug("getOnlineCodesetsByBrand: " + searchName);
        // Any running learn is aborted first so that the blaster is free for the codesets this
        // search selects.
        cancelLearning();

        // The state is reset before any network work, so an unauthenticated or failed search
        // leaves keys empty and makes the method return 0. Setting loaded also makes
        // createAirConDevice skip the local database lookup and go straight to
        // downloadPicks.
        codesetState.loaded = true;
        codesetState.model = "";
        codesetState.ready = true;
        codesetState.busy = false;
        codesetState.keys = EMPTY_STRINGS;
        codesetState.selectedBrand = searchName;

        // The region group is read once and sent with every attempt.
        int regionGroup = brandProvider.getRegionGroup();
        // The API key is copied after authentication; each request in the loop below uses the
        // authCode field as it stands at that moment.
        boolean retVal = authenticateOnline();
        String ak = apiKey;

        if (retVal) {
            String deviceTypes = describeDeviceTypes();
            logger.info("Online GetCodes: " + searchName + " = " + regionGroup + " - " + deviceTypes);
            int tryCount = 0;
            int resultCode = 0;

            // tryCount++ < 2 permits two requests at most: the first, plus one more only after a
            // RETRY_CODE answer and a successful re-authentication.
            while (retVal && tryCount++ < 2) {
                // Offset 0 and PAGE_SIZE 50, so at most one page of codes is asked for.
                GetCodesResponse response = OnlineService.getCodes(ak, regionGroup, deviceTypes, searchName, "", 0, PAGE_SIZE, authCode);
                if (response != null) {
                    logger.debug("Online GetCodes search result: " + response.resultTotal);
                    resultCode = response.GetCodesResponseResult;
                    // Result 0 means success. The code list is copied only when the service
                    // reports at least one result; a success with a total of 0 still sets
                    // lastStatus to 0 and leaves keys empty.
                    if (response.GetCodesResponseResult == 0) {
                        if (response.resultTotal > 0) {
                            // The array is sized by resultTotal and filled in the order of
                            // response.codes. For example, a total of 3 with codes [a, b, c] gives
                            // keys [a, b, c].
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
                    // A null response counts as failure 1, which handleOnlineResult below turns
                    // into lastStatus 23 and which also ends the loop.
                    resultCode = 1;
                    lastStatus = 23;
                }

                // retry only when a new token is needed
                handleOnlineResult(resultCode);
                // Any result other than RETRY_CODE, success included, ends the loop after one
                // request.
                if (resultCode != RETRY_CODE) {
                    break;
                }
                retVal = authenticateOnline();
            }
        }

        logResultCode();

        // The count of codeset keys found; 0 on every failure path, because keys was reset to
        // EMPTY_STRINGS above.
        return codesetState.keys.length;
    }


    /**
     * Builds, stores and saves an A/C device from a codeset descriptor. The descriptor is taken,
     * in this order, from the one loadAirConTestKeys cached for the same codeset, from the local
     * database when not in online mode, or from an online download. It returns the new device, or
     * null with lastStatus 1 on any failure.
     */
    private AirConDevice createAirConDevice(String deviceName, String brandName, String modelName, String codesetName) {
        // read model codeset
        AirConDevice device = null;
        byte[] descriptor = null;

        logger.debug("--- addAirConDeviceByCodeset: " + codesetName);

        if (codesetName != null && codesetName.length() > 0) {
            try {
                // The cached signature is reused only when the codeset being added is the one
                // whose test keys were loaded (selectedName) and its parse result (pendingLearn)
                // is still present.
                if (codesetState.selectedName != null && codesetState.selectedName.compareTo(codesetName) == 0 &&
                        codesetState.pendingLearn != null && codesetState.signature != null) {
                    descriptor = codesetState.signature;
                } else if (!codesetState.loaded) {
                    descriptor = brandProvider.getCodesetBinary(codesetName);
                    if (descriptor == null) {
                        logger.error(" ---- AC codeset not found in local DB: " + codesetName);
                    }
                }


                // An online download is also the fallback after a local miss. downloadPicks
                // returns Base64 text, which is decoded to the raw descriptor here; an empty
                // result leaves the descriptor null.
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
        // A null or empty descriptor, including an empty codeset name, ends with lastStatus 1 and
        // no device.
        if (descriptor != null && descriptor.length > 0) {
            CodesetLibrary library = CodesetLibrary.getInstance();
            // The descriptor is parsed under the codeset name; a null result means it could not be
            // read and the add fails with status 1.
            CodesetDescriptor codeset = library.loadDescriptor(descriptor, codesetName);
            if (codeset != null) {
                List tempList = codeset.getFunctionList();

                // Empty fields get defaults. The brand comes from the codeset's default name, and
                // the device name is brand + " " + model; for example brand "Acme" with no model
                // gives "Acme " with a trailing space.
                if (brandName == null || brandName.length() == 0) {
                    brandName = codeset.defaultName;
                }
                if (modelName == null)
                    modelName = "";
                if (deviceName == null || deviceName.length() == 0) {
                    deviceName = brandName + " " + modelName;
                }
                // Id 0 here; the manager's addDevice assigns the real id, which storeDescriptor
                // and removeDevice use below.
                AirConDeviceConfig airConDeviceConfig = new AirConDeviceConfig(0, deviceName, "Aircon", brandName, modelName, codesetName);
                airConDeviceConfig.setFunctions(tempList);
                airConDeviceConfig.setVersion(codeset.version);
                airConDeviceConfig.descriptor = descriptor;
                // Links the parsed codeset to its config, so the descriptor stored under the
                // config id carries the device it belongs to.
                codeset.config = airConDeviceConfig;
                // The addDevice result goes into lastStatus, and the save is attempted after it; a
                // successful save overwrites lastStatus with 0.
                int addDeviceRet = deviceManager.addDevice(airConDeviceConfig);
                lastStatus = addDeviceRet;
                // The device counts only once it is saved. A failed save removes it from the
                // manager again, so the stored list and memory stay in step.
                if (deviceManager.saveDevices()) {
                    deviceManager.updateBackup();
                    logResultCode();
                    // The parsed descriptor is registered under the new device id, after the save
                    // and backup succeed.
                    CodesetLibrary.getInstance().storeDescriptor(airConDeviceConfig.id, codeset);
                    lastStatus = 0;
                    device = airConDeviceConfig.getAirConDevice();
                } else {
                    lastStatus = 1;
                    deviceManager.removeDevice(airConDeviceConfig.id);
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

    /**
     * Creates and saves a non-A/C device. The first argument is passed on to configureDevice as
     * the key loadCodeset receives, the second is the codeset id, and the third is the display
     * name. Brand, type and model come from codesetState. It returns the device, or null when
     * adding, saving or any step throws.
     */
    private Device addDevice(String deviceName, String deviceType, String binaryName) {
        Device device = null;
        try {
            // limit the length of the codeset name
            if (binaryName != null && binaryName.length() > 64) {
                // Names longer than 64 characters are cut to their first 63; for example a
                // 70-character name keeps 63.
                binaryName = binaryName.substring(0, 63);
            }
            BaseDevice uniconDevice = null;
            // An iTwo blaster gets a ZipIRCodeSet entry and any other a plain BaseDevice; both are
            // built from the same selection fields.
            if (irBlaster.getDeviceType() == DeviceModel.iTwo) {
                uniconDevice = new ZipIRCodeSet(0, binaryName, codesetState.deviceType, codesetState.selectedBrand, codesetState.model, deviceType, null);
            } else {
                uniconDevice = new BaseDevice(0, binaryName, codesetState.deviceType, codesetState.selectedBrand, codesetState.model, deviceType);
            }
            // Clearing selectedPath means a later removeStaleCodeset finds nothing to remove, so
            // the codeset just tested stays on the blaster for the new device.
            codesetState.selectedName = codesetState.selectedPath = "";

            lastStatus = deviceManager.addDevice(uniconDevice);
            // Configuration runs only when the manager accepted the device. Any non-zero addDevice
            // result is left in lastStatus and the method returns null.
            if (lastStatus == 0) {            //return 0 on success, UEI error otherwise
                // Loads the device's codeset onto the blaster and sets its function ids, before
                // the device is saved.
                configureDevice(deviceName, uniconDevice);
                // resetSetup hands the blaster the codeset ids of all stored devices, which now
                // include this one.
                resetSetup();
                if (deviceManager.saveDevices()) {
                    deviceManager.updateBackup();
                    // On iTwo the blaster is also told to select the new device's codeset.
                    if (irBlaster.getDeviceType() == DeviceModel.iTwo) {
                        irBlaster.selectDeviceCodeset(deviceType);
                    }
                    logResultCode();
                    device = uniconDevice.toDevice();
                } else {
                    // A save that fails removes the device again, so the manager holds no unsaved
                    // entry.
                    lastStatus = 1;
                    deviceManager.removeDevice(uniconDevice.id);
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
        // Turns the pending real setup map's current test into a SetupMapResult, and makes sure
        // the codeset that test uses is loaded. The codeset candidates replace codesetState.keys,
        // and the map's test keys become aliases and rawData, so testFunction and the count
        // methods see the map's view.
        SetupMapResult setupMap = new SetupMapResult();

        SetupMapTestResult result = codesetState.pendingRequest.getTestResult();
        // The test's function name is resolved to a key label id and back to the label's own name,
        // so the result carries both the id and its canonical text.
        Integer functionId = KeyLabelTable.findLabelId(result.functionName);
        String functionName = KeyLabelTable.getLabelName(functionId);

        setupMap.FunctionId = functionId;
        setupMap.FunctionLabel = functionName;
        // Status comes from mapSetupStatus over the request's current status, and Status 3 below
        // replaces it when the codeset cannot be loaded.
        setupMap.Status = mapSetupStatus(codesetState.pendingRequest);
        setupMap.CurrentBestMatchCodeIndex = result.bestMatchIndex;
        setupMap.CurrentCandidatesCount = codesetState.pendingRequest.getCandidateCount();
        setupMap.CurrentTestKeyIndex = codesetState.pendingRequest.getTestKeyIndex();
        // testFunction sends this key id while a setup map request is pending.
        currentFunctionId = functionId;
        codesetState.keys = codesetState.pendingRequest.getKeys();
        // The map's test keys are the test keys of the setup: testFunction takes
        // CurrentTestKeyIndex as an index into them.
        String[] keyNames = codesetState.pendingRequest.getKeyNames();
        codesetState.aliases = new String[keyNames.length];
        codesetState.rawData = new byte[keyNames.length];
        // Each key name becomes a label id; rawData keeps the id as a byte (for example id 130 is
        // stored as (byte) 130) and aliases keep its label.
        for (int i = 0; i < keyNames.length; i++) {
            int keyId = KeyLabelTable.findLabelId(keyNames[i]);
            codesetState.aliases[i] = KeyLabelTable.getLabelName(keyId);
            codesetState.rawData[i] = (byte) keyId;
        }

        logger.verbose("--- Setup Map: moveToNextTest: " + result.description);

        // When the test moves on to a different codeset, the stale one is removed from the blaster
        // and the cached signature and label are reset, so loadCodeset below does not treat the
        // new codeset as already loaded.
        if (codesetState.selectedName != null && result.keyCode != null && result.keyCode.compareTo(codesetState.selectedName) != 0) {
            removeStaleCodeset();
            irBlaster.selectDeviceCodeset(codesetState.selectedName);
            codesetState.selectedName = "";
            codesetState.signature = null;
            codesetState.label = "";
        }

        // A codeset is loaded only for a real key (id above 0), a five-character code and a code
        // that differs from the one now selected.
        if (functionId > 0 && result.keyCode != null && result.keyCode.length() == 5 &&
                result.keyCode.compareTo(codesetState.selectedName) != 0) {
            // On iTwo the ZipIR function lookup is rebuilt for the new code; other blasters only
            // need its key map ids.
            if (loadCodeset(setupCodeset, result.keyCode, false, null)) {
                codesetState.selectedName = result.keyCode;
                if (irBlaster.getDeviceType() == DeviceModel.iTwo) {
                    loadZipIRFunctions(codesetState.selectedName);
                } else {
                    codesetState.selectionIds = irBlaster.getKeyMapArray(codesetState.selectedName);
                }
            } else {
                logger.verbose("--- Setup Map: Failed to download code for " + result.keyCode);
                // Status 3 tells the client that the candidate codeset could not be loaded.
                setupMap.Status = 3;
            }
        }
        logger.info("--- Setup Map: moved to next test: {0}, {1} -> {2}, {3}", result.keyCode, result.functionName, functionId, functionName);
        return setupMap;
    }

    /**
     * Builds a setup map result from the plain codeset list when no real setup map is in use. The
     * functionId argument is used as the index into codesetState.keys of the codeset to test, and
     * that codeset's test keys are loaded first. It returns null when the index is out of range or
     * no test keys were found.
     */
    private SetupMapResult createSimulatedSetupMap(boolean atStart, int functionId) {
        SetupMapResult setupMap = null;
        logger.debug("--- Setup Map: createSimulatedSetupMap...");

        // Learn data held for the previous codeset is released before the next one is loaded.
        codesetState.releaseLearnData();

        // An index at or past the end of the keys, or an empty key list, returns null, which
        // reportSetupMapTestResult treats as no codeset left.
        if (codesetState.keys != null && codesetState.keys.length > 0 &&
                functionId < codesetState.keys.length) {
            try {
                // A token built from QSApp.getPvData is passed as the key that getTestKeys and
                // loadAirConTestKeys receive.
                TokenEncoder codes = new TokenEncoder();
                if (codesetState.deviceType.compareTo("Aircon") == 0) {
                    String token = codes.encodeToString(QSApp.getPvData());
                    loadAirConTestKeys(token, functionId);
                } else {
                    String token = codes.encodeToString(QSApp.getPvData());
                    getTestKeys(token, functionId);
                }

                if (codesetState.rawData != null && codesetState.rawData.length > 0) {
                    setupMap = new SetupMapResult();

                    // At the start every codeset is a candidate. Later it counts from
                    // pendingIndex, which the test-key loaders set to the codeset index: with 10
                    // keys and index 3 the count is 7.
                    if (atStart) {
                        codesetState.currentIndex = -1;
                        setupMap.CurrentCandidatesCount = codesetState.keys.length;
                    } else {
                        setupMap.CurrentCandidatesCount = codesetState.keys.length - codesetState.pendingIndex;
                    }
                    // Each codeset is tested from its first test key; rawData holds unsigned key
                    // ids, so & 0xFF turns, for example, byte -126 into 130.
                    codesetState.selectedIndex = 0; //set to first code
                    setupMap.FunctionId = (codesetState.rawData[codesetState.selectedIndex] & 0xFF);
                    setupMap.FunctionLabel = codesetState.aliases[codesetState.selectedIndex];
                    // Status 1 is also kept in lastIndex, which getSetupMapIndex returns for a
                    // simulated map.
                    setupMap.Status = codesetState.lastIndex = 1;
                    // currentIndex holds the last codeset that passed a test key, and the result
                    // falls back to the codeset now under test when none has.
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
        // For example "Set Top-2" becomes "Set_Top_2". A null name gives null.
        if (name != null) {
            return name.replaceAll("[^A-Za-z0-9]", "_");
        }
        return null;
    }

    //---------------------------
    // Model Search
    //---------------------------

    private ArrayList searchModels(int brandIndex, String pattern) {
        // Local model search within a brand that returns the distinct codeset ids of the matching
        // models, in the order met. When nothing matches locally and a network connection exists,
        // it switches to the online search for the selected brand.
        ArrayList processed = new ArrayList();
        String[] models = brandProvider.getModels(brandIndex, pattern);
        // Only an empty local result goes online; a null local result with no network returns the
        // empty list.
        if ((models == null || models.length == 0) && QSApp.hasNetworkConnection()) {
            logger.debug("Model search has no result from local");
            processed = searchModelsOnline(codesetState.selectedBrand, pattern);
        } else if (models != null) {
            try {
                // One fuzzy value is fetched for each model, in the same order as models.
                int[] matches = brandProvider.getModelFuzzyValues(models.length);

                for (int i = 0; i < models.length; i++) {
                    logger.info("Model: " + models[i]);
                    logger.info("Model Match: " + models[i] + " - " + matches[i]);

                    // With 10 or fewer models every model is kept; with more, only those at or
                    // above MATCH_THRESHOLD. For example with 12 models valued 80 and 40, only the
                    // first contributes codesets.
                    if (models.length <= 10 || matches[i] >= MATCH_THRESHOLD) {
                        logger.info("Add Model: " + models[i]);
                        // getCodesets takes the model's position in the last search, so the index
                        // i must follow the same model order.
                        String[] codesets = brandProvider.getCodesets(i);
                        for (int j = 0; j < codesets.length; j++) {
                            if (!processed.contains(codesets[j])) {
                                processed.add(codesets[j]);
                            }
                        }
                    }
                }
                // no model matched: take the codesets of all models
                if (models.length > 0 && processed.size() == 0) {
                    // When no model passes the threshold, the codesets of all models are taken, so
                    // a search that found models never returns an empty list.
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

    /**
     * Online model search that returns the distinct codeset ids whose match value is at least
     * MATCH_THRESHOLD. Alongside them it stores the first model name found for each codeset in
     * codesetState.options, so options[i] names the model of the i-th codeset.
     */
    private ArrayList searchModelsOnline(String brand, String modelName) {
        ArrayList processed = new ArrayList();
        ModelSearchResponse response = null;
        try {
            logger.debug("Online model search....");
            ArrayList found = new ArrayList();
            // model names beside found (the first model of each codeset), which addAirConDevice
            // matches to pick a codeset
            ArrayList foundModels = new ArrayList();
            int fuzzyValue = 0;

            // Without a successful authentication the loop never runs and the empty list is
            // returned.
            boolean retVal = authenticateOnline();

            int tryCount = 0;
            while (retVal && tryCount++ < 2) {
                int resultCode = 0;
                response = OnlineService.modelSearchAsync(apiKey, brandProvider.getRegionGroup(), describeDeviceTypes(), brand, modelName, MATCH_THRESHOLD, 0, PAGE_SIZE, authCode);
                // A null response counts as failure 1 and ends the loop.
                if (response != null) {
                    resultCode = response.ModelSearchExResult;
                    logger.info("Online model search result: " + response.resultTotal);
                    String[] models = response.models;
                    String[] codes = response.codes;

                    // Models and codes are read as parallel arrays, so they are used only when
                    // both exist with equal length.
                    if (response.models != null && response.codes != null &&
                            response.codes.length == response.models.length) {
                        for (int i = 0; i < response.models.length; i++) {
                            logger.info("online Model: " + models[i] + " - " + codes[i]);
                            fuzzyValue = response.fuzzyValues[i];

                            // The first occurrence of a codeset wins; later models sharing the
                            // same codeset are dropped, together with their names.
                            if (fuzzyValue >= MATCH_THRESHOLD && !found.contains(codes[i])) {
                                found.add(codes[i]);
                                foundModels.add(models[i]);
                            }
                        }
                        // Online mode is switched on only when the lists were usable.
                        codesetState.loaded = true;
                    }
                    // busy marks model-search results, which createSetupMap, isSetupMapAvailable
                    // and loadCodeset treat differently from a plain brand list.
                    codesetState.busy = true;
                    codesetState.selectedName = codesetState.selectedPath = "";
                    processed = found;
                    // Options are rebuilt from the kept model names, so a failed or empty search
                    // leaves options empty.
                    codesetState.options = (String[]) foundModels.toArray(new String[foundModels.size()]);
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
            // Any exception counts as online failure 1, which also clears the cached auth code.
            handleOnlineResult(1);
            logger.logException(e);
        }
        return processed;
    }


    /**
     * Logs every timing list of a learned waveform at error level, so it appears whatever level
     * filtering applies. onLearningStatus calls it only at DEVELOPER level.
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

    /**
     * Rebuilds codesetState.lookup, which maps each key id of the given codeset to a ZipIRFunction
     * with its label and waveforms. testFunction and testFunctionByKeyId send from this map on
     * iTwo blasters.
     */
    private void loadZipIRFunctions(String modelName) {
        try {
            // The lookup is cleared first, so functions of an earlier codeset never remain; a null
            // name or a missing key map leaves it empty.
            codesetState.lookup.clear();
            if (modelName != null) {
                logger.verbose(" ------- getZipIRFunctions: " + modelName);
                // selectionIds is also left set for the callers, which use it as the list of keys
                // the codeset supports.
                codesetState.selectionIds = irBlaster.getKeyMapArray(modelName);
                if (codesetState.selectionIds != null) {
                    for (int i = 0; i < codesetState.selectionIds.length; i++) {
                        // Waveforms are fetched per key id from the local database; any exception
                        // stops the loop and keeps the entries built so far.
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




    public static boolean isEnabled() {
        return enabled;
    }

    /**
     * Makes sure the named codeset is on the blaster and returns whether that worked. Code "O0000"
     * succeeds at once without touching the blaster. A codeset already loaded (same label,
     * signature present) succeeds unless a reload is asked for. A new one is read from the local
     * database or downloaded, flagged and uploaded. When codesetInfo is given, the loaded data and
     * native revision are copied into it.
     */
    private boolean loadCodeset(String sessionKey, String codesetName, boolean reload, BaseDevice codesetInfo) {
        byte[] binary = null;
        boolean success = false;
        try {
            if (this.irBlaster != null) {
                // "O0000" also skips the codesetInfo update at the end, which sits inside this
                // else branch.
                if (codesetName != null && "O0000".compareTo(codesetName) == 0) {
                    success = true;
                } else {
                    logger.debug(" ------------ IR Blaster Type: " + this.irBlaster.getDeviceType());
                    // label names the codeset whose binary is cached in signature; matching it
                    // means the blaster already holds this codeset.
                    if (this.codesetState.signature != null && this.codesetState.label != null
                            && this.codesetState.label.compareTo(codesetName) == 0) {
                        // same codeset as the one already loaded
                        if (reload) {
                            // A reload while the blaster's lock state is not Normal (the path
                            // logged as locked by the model search limit) succeeds only if the
                            // blaster already has the codeset, and nothing is uploaded.
                            if (this.irBlaster.getLockState() != LockState.Normal) {
                                if (this.irBlaster.checkCodesetAvailable(codesetName) == 0) {
                                    return true;
                                }
                                logger.error("IR Blaster is locked by reaching model search limit!");
                                return success;
                            }
                            if (this.codesetState.signature == null) {
                                if (this.codesetState.loaded) {
                                    logger.debug("online download code: " + codesetName);
                                    String picks = downloadPicks(codesetName);
                                    if (picks != null && picks.length() > 0) {
                                        binary = decodeCodeset(picks);
                                    }
                                } else if (this.irBlaster.getDeviceType() != DeviceModel.iTwo) {
                                    binary = this.brandProvider.getCodesetBytesIfSupported(sessionKey, codesetName);
                                } else {
                                    binary = new byte[0];
                                }
                                this.codesetState.signature = binary;
                            }
                            // Only an online codeset is re-sent on reload; its first byte gets bit
                            // 0 cleared (for example 0x05 becomes 0x04) before it is removed and
                            // uploaded again, and model search access is switched on.
                            if (this.codesetState.signature != null && this.codesetState.loaded) {
                                this.deviceManager.setModelSearchAccess(true);
                                if (this.irBlaster.getDeviceType() != DeviceModel.iTwo && this.codesetState.signature.length > 0) {
                                    this.codesetState.signature[0] &= ~1;
                                }
                                this.irBlaster.removeCodeset(codesetName);
                                if (this.irBlaster.uploadCodeset(codesetName, this.codesetState.signature) == 0) {
                                    success = true;
                                }
                            } else {
                                success = true;
                            }
                        } else {
                            success = true;
                        }
                    } else {
                        // A different codeset: the cache is reset and the label is set before
                        // loading, so a failed load leaves the label pointing at this codeset with
                        // no signature.
                        this.codesetState.signature = null;
                        this.codesetState.label = codesetName;
                        logger.debug("load code: " + codesetName);
                        if (!this.codesetState.loaded) {
                            // iTwo blasters get an empty array instead of a local binary;
                            // otherwise a local miss falls back to an online download.
                            if (this.irBlaster.getDeviceType() != DeviceModel.iTwo) {
                                binary = this.brandProvider.getCodesetBinary(codesetName);
                                if (binary == null) {
                                    logger.debug("online download code: " + codesetName);
                                    String picks = downloadPicks(codesetName);
                                    if (picks != null && picks.length() > 0) {
                                        binary = decodeCodeset(picks);
                                    }
                                }
                            } else {
                                binary = new byte[0];
                            }
                        } else {
                            // In online mode the download is the only source.
                            logger.debug("online download code: " + codesetName);
                            String picks = downloadPicks(codesetName);
                            if (picks != null && picks.length() > 0) {
                                binary = decodeCodeset(picks);
                            }
                        }
                        this.codesetState.signature = binary;
                        if (binary != null) {
                            logger.debug("Codeset binary: " + binary.length);
                            // Non-iTwo binaries get bit 0 of the first byte set before upload, the
                            // opposite of the reload path above; for example 0x04 becomes 0x05.
                            if (this.irBlaster.getDeviceType() != DeviceModel.iTwo && this.codesetState.signature.length > 0) {
                                binary[0] |= 1;
                            }
                            // If the upload fails but the blaster reports the codeset as
                            // available, the load still counts; otherwise the cached signature is
                            // dropped.
                            if (this.codesetState.signature != null && this.irBlaster.uploadCodeset(codesetName, this.codesetState.signature) == 0) {
                                success = true;
                            } else if (this.irBlaster.checkCodesetAvailable(codesetName) == 0) {
                                success = true;
                            } else {
                                this.codesetState.signature = null;
                            }
                        }
                    }
                    if (codesetInfo != null) {
                        codesetInfo.data = this.codesetState.signature;
                        codesetInfo.version = QSNativeLib.QSgetRev();
                        // The timestamp is set only for codesets that came from the online
                        // service.
                        if (this.codesetState.loaded) {
                            codesetInfo.timestamp = System.currentTimeMillis();
                        }
                    }
                }
            }
        } catch (Exception e) {
            logger.logException(e);
        }
        return success;
    }

    /**
     * Returns the device list as XML bytes from the manager, or an empty array on an invalid
     * session or a manager that is not ready.
     */
    private byte[] exportConfiguration(long sessionId, String sessionKey) {
        byte[] config = new byte[0];
        logger.info("-- exporting device configuration");
        if (isSessionValid(sessionId, sessionKey)) {
            if (DeviceManager.isReady()) {
                config = this.deviceManager.getDevicesXml(false);
                this.lastStatus = 0;
            } else {
                // Status 9 means the device manager is not ready yet.
                this.lastStatus = 9;
            }
        }
        logResultCode();
        return config;
    }

    /**
     * Turns an online picks string into Base64 text of the trimmed native codeset binary, and
     * returns that text as bytes, which callers upload as the codeset. Base64 flag 0 is DEFAULT on
     * decode and flag 2 is NO_WRAP on encode.
     */
    private byte[] decodeCodeset(String picks) {
        byte[] binary = null;
        if (picks != null) {
            try {
                binary = Base64.decode(picks, 0);
                // The native call converts the decoded download into a codeset binary; a result of
                // 5 bytes or fewer is returned as it is, without Base64 encoding.
                binary = QSNativeLib.QSgetAirconCodesetBinary(binary);
                if (binary != null && binary.length > 5) {
                    // bytes 1..4 hold the big-endian length of the codeset
                    int length = ((((binary[1] & 255) << 24) | (
                            (binary[2] & 255) << 16)) | (
                            binary[3] & 255) << 8) | (
                            binary[4] & 255);
                    // For example bytes 1..4 of 00 00 01 2C give 300: a 512-byte buffer is cut to
                    // 300 before encoding, while a length of 10000 or more, or one not shorter
                    // than the buffer, encodes the whole buffer.
                    if (binary.length <= length || length >= 10000) {
                        return Base64.encodeToString(binary, 2).getBytes();
                    }
                    byte[] trimmed = new byte[length];
                    System.arraycopy(binary, 0, trimmed, 0, length);
                    binary = trimmed;
                    return Base64.encodeToString(trimmed, 2).getBytes();
                }
            } catch (Exception e) {
                e.printStackTrace();
                logger.logException(e);
            }
        }
        // Reached with null on null input or an exception, or with the raw native output when it
        // is too short to hold the length field.
        return binary;
    }

    /**
     * Reads setup map data for a name and suffix, or returns null on any exception.
     */
    private byte[] readSetupMapData(String name, String suffix) {
        byte[] data = null;
        try {
            // The map key is the sanitized name, an underscore and the suffix; for example "Set
            // Top" with "A" gives "Set_Top_A".
            String mapKey = String.format("%s_%s", sanitizeName(name), suffix);
            logger.verbose("--- checking setup map: " + mapKey);
            data = QSNativeLib.QSreadSetupMapDataDirect(mapKey);
            logger.verbose("--- setup map size: " + (data != null ? data.length : 0));
        } catch (Exception e) {
            logger.error(e.toString());
        }
        return data;
    }

    /**
     * Returns the brand list that selectionId indexes: top brands when verified, otherwise the
     * regular labels. When a province is selected, the list is that city's or province's providers
     * instead, and codesetState.keys is loaded with the provider's codesets and learning is set.
     */
    private String[] getSetupMapModels(int selectionId) {
        // learning is cleared first and set again only on the province path, so it always reflects
        // the last list chosen here.
        this.learning = false;
        // Regular labels are the default, and no lists are loaded on that path.
        String[] brands = this.codesetState.labels;
        this.lastStatus = 1;
        if (this.codesetState.verified) {
            brands = this.codesetState.values;
        } else if (this.codesetState.provinceIndex >= 0 && this.codesetState.provinces != null && this.codesetState.provinces.size() > 0) {
            try {
                logger.verbose("--- isSetupMapAvailable: Provinces...");
                City city;
                int size = this.codesetState.provinces.size();
                // A province index past the end of the list falls back to the default labels.
                if (this.codesetState.provinceIndex >= 0 && this.codesetState.provinceIndex < size) {
                    Province province = (Province) this.codesetState.provinces.get(this.codesetState.provinceIndex);
                    if (province != null) {
                        // A negative cityIndex means province level, handled by the province
                        // providers branch below.
                        if (this.codesetState.cityIndex >= 0 && province.cities != null && province.cities.size() > 0) {
                            size = province.cities.size();
                            if (this.codesetState.cityIndex >= 0 && this.codesetState.cityIndex < size) {
                                city = (City) province.cities.get(this.codesetState.cityIndex);
                                if (city != null) {
                                    brands = city.providers;
                                    // City providers are fetched once and cached on the City. The
                                    // synthetic "Others" city stands for the whole province.
                                    if (brands == null) {
                                        if (city.name.compareTo("Others") == 0) {
                                            city.providers = this.brandProvider.getProvinceProviders(this.codesetState.provinceIndex);
                                        } else {
                                            city.providers = this.brandProvider.getCityProviders(this.codesetState.cityIndex);
                                        }
                                        brands = city.providers;
                                    }
                                    // keys now hold the codesets of the provider at selectionId,
                                    // which callers later test or turn into setup map candidates.
                                    this.codesetState.keys = this.brandProvider.getCityProviderCodesets(selectionId);
                                    this.learning = true;
                                }
                            }
                        } else if (province.providers != null) {
                            brands = province.providers;
                            this.codesetState.keys = this.brandProvider.getProvinceProviderCodesets(selectionId);
                            this.learning = true;
                        }
                    }
                }
            } catch (Exception e) {
                logger.logException(e);
            }
        }
        return brands;
    }


    /**
     * Online model search within a brand from the active list. It returns the model names, and
     * leaves codeset ids in keys and the search text in codesetState.model. It returns the empty
     * array when the service is not ready, the session is invalid, the brand index is out of
     * range, the text is shorter than 2 characters, or the driver is busy.
     */
    private String[] searchModelsByBrand(long sessionId, String sessionKey, int brandIndex, String searchText) {
        logger.info("    --- Online search models by Brand: " + brandIndex + " - " + searchText);
        if (checkReadiness() != 0) {
            logResultCode();
            return EMPTY_STRINGS;
        }
        // With verified set the top-brands list is the one brandIndex refers to.
        String[] labels = this.codesetState.labels;
        if (this.codesetState.verified) {
            labels = this.codesetState.values;
        }
        if (!isSessionValid(sessionId, sessionKey)) {
            this.lastStatus = 1;
            logger.error("searchOnlineModelByBrand API is not supported.");
            this.lastStatus = 1;
            logResultCode();
            return EMPTY_STRINGS;
        } else if (!isValidIndex(labels, brandIndex) || searchText.length() < 2) {
            this.lastStatus = 1;
            logger.error("searchOnlineModelByBrand API is not supported.");
            this.lastStatus = 1;
            logResultCode();
            return EMPTY_STRINGS;
        } else {
            // Learning is cancelled before the busy check, so an abort thread may already be
            // running when status 16 is returned.
            cancelLearning();
            if (isDriverBusy()) {
                this.lastStatus = 16;
                logResultCode();
                return EMPTY_STRINGS;
            }
            this.codesetState.busy = true;
            this.codesetState.model = EMPTY;
            // The brand is fixed before the search, so later add calls can check brand names
            // against it.
            this.codesetState.selectedBrand = labels[brandIndex];
            this.lastStatus = 0;
            logger.info("    --- Online search models by Brand: " + this.codesetState.selectedBrand + " - " + searchText);
            labels = searchOnlineModels(this.codesetState.selectedBrand, searchText);
            this.codesetState.selectedName = EMPTY;
            // The search text is kept as the model after the search.
            this.codesetState.model = searchText;
            logResultCode();
            return labels;
        }
    }



    /**
     * Loads the codeset at index i of codesetState.keys onto the blaster and returns the labels of
     * its test keys, also kept in aliases with their ids in rawData. Candidates are the default,
     * device-specific and type-specific key codes, in that order, kept only when the codeset's key
     * map has them and limited to the number of default keys. An out-of-range index returns the
     * empty aliases.
     */
    private String[] getTestKeys(String sessionKey, int i) {
        logger.info(" --Get test key for index: " + i);
        // Test state is reset before the index check, so even an invalid index leaves empty
        // aliases, no signature, selectedIndex -1 and pendingIndex i.
        this.codesetState.aliases = new String[0];
        this.codesetState.rawData = new byte[0];
        this.codesetState.releaseLearnData();
        this.codesetState.signature = null;
        this.codesetState.label = EMPTY;
        this.codesetState.selectedIndex = -1;
        this.codesetState.pendingIndex = i;
        // Resets the toggle counter used when iTwo functions are sent.
        this.codesetState.counter = 0;
        String[] testKeys;
        if (i < 0 || i >= this.codesetState.keys.length) {
            testKeys = this.codesetState.aliases;
        } else {
            this.codesetState.selectedName = this.codesetState.keys[i];
            byte[] baseKeys = CodesetNames.getDefaultKeyCodes(this.codesetState.selectedName);
            byte[] extraKeys = CodesetNames.getDeviceKeyCodes(this.codesetState.selectedName);
            // The projector flag selects which type-specific key codes are added as optional
            // candidates.
            boolean projector = this.codesetState.deviceInfo != null && this.codesetState.deviceInfo.type == DeviceKind.Projector;
            byte[] optionalKeys = CodesetNames.getKeyCodesForType(this.codesetState.selectedName, projector);
            int baseCount = baseKeys.length;
            // i is reused as the number of extra keys; for example 5 default, 2 device-specific
            // and 3 optional codes give a 10-byte candidate array, filled in that order.
            i = (extraKeys == null || extraKeys.length <= 0) ? 0 : extraKeys.length;
            byte[] candidates = new byte[(i + baseKeys.length) + (optionalKeys != null ? optionalKeys.length : 0)];
            System.arraycopy(baseKeys, 0, candidates, 0, baseKeys.length);
            int offset = baseKeys.length;
            if (extraKeys != null) {
                System.arraycopy(extraKeys, 0, candidates, offset, extraKeys.length);
                offset += extraKeys.length;
            }
            if (optionalKeys != null) {
                System.arraycopy(optionalKeys, 0, candidates, offset, optionalKeys.length);
            }
            List keyMap = null;
            if (this.irBlaster != null) {
                logger.debug("test code: " + this.codesetState.selectedName);
                // The previously tested codeset is removed from the blaster before this one is
                // loaded, unless a saved device uses it.
                removeStaleCodeset();
                // selectedPath records the codeset as loaded, so the next removeStaleCodeset
                // removes it again.
                if (loadCodeset(sessionKey, this.codesetState.selectedName, false, null)) {
                    this.codesetState.selectedPath = this.codesetState.selectedName;
                } else if (this.irBlaster.getLockState() != LockState.Normal && this.codesetState.busy) {
                    this.lastStatus = 16;
                    logResultCode();
                    this.codesetState.aliases = EMPTY_STRINGS;
                    return this.codesetState.aliases;
                }
                List functionIds;
                // On iTwo the key map is rebuilt from the ZipIR lookup's key ids, cut to bytes;
                // for example id 300 becomes byte 44.
                if (this.irBlaster.getDeviceType() == DeviceModel.iTwo) {
                    loadZipIRFunctions(this.codesetState.selectedName);
                    if (this.codesetState.selectionIds != null) {
                        functionIds = new ArrayList();
                        for (int id : this.codesetState.selectionIds) {
                            functionIds.add(Byte.valueOf((byte) (id & 255)));
                        }
                    } else {
                        functionIds = null;
                    }
                    keyMap = functionIds;
                } else {
                    // Other blasters give both the key id array and a byte key-map list.
                    this.codesetState.selectionIds = this.irBlaster.getKeyMapArray(this.codesetState.selectedName);
                    keyMap = this.irBlaster.getKeyMap(this.codesetState.selectedName);
                }
                if (keyMap != null) {
                    if (keyMap.size() > 0) {
                        List testKeyCodes = new ArrayList();
                        // Candidates are tried in priority order and duplicates are skipped. The
                        // loop stops once as many keys as there are default codes are collected;
                        // for example with 4 default codes, matches b, c, e and f end it after f.
                        for (byte b : candidates) {
                            if (keyMap.contains(Byte.valueOf(b)) && !testKeyCodes.contains(Byte.valueOf(b))) {
                                i = b & 255;
                                testKeyCodes.add(Byte.valueOf(b));
                                logger.debug("\tAdd Test Key: " + KeyLabelTable.getLabelName(i) + "(" + i + ")");
                            }
                            if (testKeyCodes.size() == baseCount) {
                                break;
                            }
                        }
                        logger.debug("\t--- Total test Keys: " + testKeyCodes.size());
                        if (testKeyCodes.size() >= 0) {
                            this.codesetState.aliases = new String[testKeyCodes.size()];
                            this.codesetState.rawData = new byte[testKeyCodes.size()];
                            for (i = 0; i < testKeyCodes.size(); i++) {
                                this.codesetState.rawData[i] = ((Byte) testKeyCodes.get(i)).byteValue();
                                this.codesetState.aliases[i] = KeyLabelTable.getLabelName(this.codesetState.rawData[i] & 255);
                            }
                            this.lastStatus = 0;
                        }
                    }
                } else if (QSApp.isAutoActivate()) {
                    // With no key map but auto-activation on, every candidate is used unfiltered,
                    // duplicates included.
                    this.codesetState.aliases = new String[candidates.length];
                    this.codesetState.rawData = new byte[candidates.length];
                    for (i = 0; i < candidates.length; i++) {
                        this.codesetState.rawData[i] = candidates[i];
                        this.codesetState.aliases[i] = KeyLabelTable.getLabelName(this.codesetState.rawData[i] & 255);
                    }
                    this.lastStatus = 0;
                } else {
                    logger.error("\tNo key map found for : " + this.codesetState.selectedName);
                }
            } else if (QSApp.isAutoActivate()) {
                this.codesetState.aliases = new String[candidates.length];
                this.codesetState.rawData = new byte[candidates.length];
                for (i = 0; i < candidates.length; i++) {
                    this.codesetState.rawData[i] = candidates[i];
                    this.codesetState.aliases[i] = KeyLabelTable.getLabelName(this.codesetState.rawData[i] & 255);
                }
                this.lastStatus = 0;
            }
            logResultCode();
            // If filtering left nothing, the first min(default count, key map size) key map
            // entries are used instead; for example 4 default codes and a 2-entry map give 2 keys.
            if (this.codesetState.aliases == null || this.codesetState.aliases.length == 0) {
                logger.error("\tNo test keys found for: " + this.codesetState.selectedName);
                if (keyMap == null || keyMap.size() <= 0) {
                    logger.error("\t No Key Map found!!");
                    this.codesetState.aliases = EMPTY_STRINGS;
                } else {
                    logger.info("\t Selecting test keys from functions...");
                    i = Math.min(baseCount, keyMap.size());
                    this.codesetState.aliases = new String[i];
                    this.codesetState.rawData = new byte[i];
                    for (int k = 0; k < i; k++) {
                        this.codesetState.rawData[k] = ((Byte) keyMap.get(k)).byteValue();
                        this.codesetState.aliases[k] = KeyLabelTable.getLabelName(this.codesetState.rawData[k] & 255);
                    }
                    this.lastStatus = 0;
                }
            }
            if (this.codesetState.aliases != null) {
                logger.info(" -- Test keys: " + this.codesetState.aliases.length);
            } else {
                this.codesetState.aliases = EMPTY_STRINGS;
            }
            testKeys = this.codesetState.aliases;
        }
        return testKeys;
    }

    /**
     * Online model search that returns the model names for a brand and text. codesetState.options
     * gets the names and codesetState.keys the matching codeset ids, index for index, and online
     * mode is switched on. A failed or unauthenticated search returns the empty array with options
     * and keys emptied.
     */
    private String[] searchOnlineModels(String brand, String model) {
        String[] models = EMPTY_STRINGS;
        boolean authenticated = authenticateOnline();
        // The URL is captured once; each attempt sends the auth code authenticateOnline last
        // stored.
        String apiKey = this.apiKey;
        int attempt;
        try {
            logger.verbose("Online model search: " + brand + " - " + model);
            // Options and keys are cleared before any request, so nothing from an earlier search
            // survives a failure.
            this.codesetState.options = models;
            this.codesetState.keys = EMPTY_STRINGS;
            attempt = 0;
            // At most two requests: the second is sent only after a RETRY_CODE answer and a new
            // authentication.
            while (authenticated && attempt < 2) {
                int result;
                ModelSearchResponse response = OnlineService.modelSearchAsync(
                        apiKey, this.brandProvider.getRegionGroup(),
                        describeDeviceTypes(), brand, model, 60, 0, 50, this.authCode);
                if (response == null) {
                    result = 1;
                } else {
                    logger.debug("Online model search result: " + response.resultTotal);
                    result = response.ModelSearchExResult;
                    // Results are taken only on status 0 with a non-null model list; a null codes
                    // array would leave keys null.
                    if (response.ModelSearchExResult == 0 && response.models != null) {
                        models = response.models;
                        this.codesetState.options = models;
                        // keys[i] is the codeset of options[i]; addAirConDevice relies on that
                        // pairing to turn a model name into a codeset.
                        this.codesetState.keys = response.codes;
                        try {
                            for (int i = 0; i < response.models.length; i++) {
                                logger.debug("Model: " + response.models[i] + " - " + response.fuzzyValues[i] + " - " + response.codes[i]);
                            }
                        } catch (Exception e) {
                            handleOnlineResult(1);
                            logger.logException(e);
                        }
                        // Marks online mode and model-search results, and clears the selection, so
                        // the next test load downloads the codeset.
                        this.codesetState.loaded = true;
                        this.codesetState.busy = true;
                        this.codesetState.selectedName = EMPTY;
                        this.codesetState.selectedPath = EMPTY;
                    }
                }
                handleOnlineResult(result);
                // Any answer except RETRY_CODE, success included, returns here after
                // handleOnlineResult has set lastStatus.
                if (result != 10) {
                    return models;
                }
                authenticated = authenticateOnline();
                attempt++;
            }
        } catch (Exception e) {
            handleOnlineResult(1);
            logger.logException(e);
        }
        return models;
    }

    /**
     * Online brand list filtered by prefix, requested with the one-character device-type argument
     * "Z". It returns the brand names, or the empty array when authentication fails, the service
     * gives no brands or a call throws.
     */
    private String[] getOnlineBrands(String prefix) {
        int attempt = 0;
        String[] brands = EMPTY_STRINGS;
        logger.verbose("Online AirCon GetBrands");
        boolean authenticated = authenticateOnline();
        if (authenticated) {
            while (authenticated && attempt < 2) {
                try {
                    GetBrandsResponse response = OnlineService.getBrands(this.apiKey,
                            this.brandProvider.getRegionGroup(), String.valueOf('Z'), prefix, 0, 0, this.authCode);
                    int result;
                    if (response != null) {
                        logger.verbose(" get aircon brands: " + response.GetBrandsResponseResult + " - " + response.resultTotal);
                        result = response.GetBrandsResponseResult;
                        if (response.GetBrandsResponseResult == 0 && response.resultTotal > 0 && response.brands != null) {
                            brands = response.brands;
                        }
                    } else {
                        logger.error("Onlie authentication failed: cannot access server");
                        result = 1;
                    }
                    handleOnlineResult(result);
                    // As in the other online loops, only RETRY_CODE leads to re-authentication and
                    // a second request.
                    if (result != 10) {
                        break;
                    }
                    authenticated = authenticateOnline();
                    attempt++;
                } catch (Exception e) {
                    logger.error(e.toString());
                    handleOnlineResult(1);
                    return brands;
                }
            }
        }
        return brands;
    }



	//------------------------------------------------------------------------------
	//  Core setup logic
	//------------------------------------------------------------------------------


	/**
	 * Runs garbage collection and logs the current memory usage
	 */
	public static long logMemoryUsage() {

		// Values are in KB: for example a total of 65536 and 16384 free gives 49152 used. used
		// stays -1 if reading Runtime fails, and that is returned.
		long total = 0, free = 0;
		long used = -1;
		
		//1.- Run Garbage Collection
		System.gc();
		
		//2.- Get memory usage
		try {  
			Runtime info = Runtime.getRuntime();
			free  = info.freeMemory() / 1024;
			total = info.totalMemory() / 1024;
			used = total - free;
		} catch (Exception e) {
			e.printStackTrace();
		}
		
		
		Logger.getInstance().info(String.format("##### Memory Usage: Free=%dKB, Total=%dKB, Used=%dKB", 
						(int)free, (int)total, (int)used ));
		
		
		//3.- return
		return used;
	} 

	

	/**
	 * Downloads the codeset data (Base64 text) for the given codeset id from the online service.
	 * It returns an empty string, never null, when authentication fails, the service returns no
	 * data or an exception occurs. The first character of the id is sent as its own argument.
	 */
	private String downloadPicks(String brandId) {
		
		String newStream = EMPTY;

		logger.debug("Online download: " + brandId);

		boolean successful = authenticateOnline();
		String ak = apiKey;

		// attempt to send picks request
		if (successful) {
			try {
				// lastStatus starts at 1 and is set to 0 only by a successful answer or by
				// handleOnlineResult.
				lastStatus = 1;
				int remaining = 2;
				// At most two requests. A retry happens only when the service answers
				// RETRY_CODE, and the session is re-authenticated before it. Any other status
				// ends the loop after handleOnlineResult has seen it.
				while (successful == true && remaining > 0 ) {
					// substring(0, 1) on an empty id throws, which the catch below turns into an
					// empty result.
					GetPicksResponse response = OnlineService.getPicks(ak, brandId.substring(0, 1), brandId, authCode);
					int status = 1;
					if(response != null){
						logger.debug("Online GetPicks - " + response.GetPicksResult);
						status = response.GetPicksResult;
						// A success with empty picks still sets lastStatus 0 but returns an empty
						// string, which callers treat as codeset not found.
						if(response.GetPicksResult == 0){//SUCCESS
							if(response.picks != null && response.picks.length() > 0){
								newStream = response.picks;
								logger.info("Online GetPicks - " + response.GetPicksResult + ", Data = " + response.picks);
							}
							lastStatus = 0;
						}
					}
					else{
						handleOnlineResult(1);
						status = 1;
					}
						
					handleOnlineResult(status);
					if (status != RETRY_CODE){
						break;
					}
					remaining--;
					// The retry needs a fresh auth code; handleOnlineResult has already cleared
					// the old one for any non-zero status.
					successful = authenticateOnline();
				}
			} catch (Exception e) {
				logger.error(e.toString());
			}
		}

		return newStream;
	}
	
	/*
	 * This will reselect setup map route
	 */
	private void selectSetupMapRoute(int index) {
		// Prepares a real setup map run for the brand at index. It removes the tested codeset and
		// clears the selection and cached signature, turns online mode off, and sets selectedBrand
		// from the combined history entry when finished is set, or from the active brand list.
		removeStaleCodeset();

		// Configure setup map route
		codesetState.selectedName = EMPTY;
		codesetState.selectedPath = EMPTY;
		// Setup maps run on local data only, so online mode is switched off here.
		codesetState.loaded = false;
		codesetState.label = null;
		codesetState.signature = null;

		if (codesetState.finished) {
			codesetState.pendingCommand = codesetState.history.get(index);
			codesetState.selectedBrand = codesetState.pendingCommand.name;
		} else {
			// The same verified rule as elsewhere picks between top brands and regular labels.
			String[] brands = (codesetState.verified ? codesetState.values : codesetState.labels);
			codesetState.selectedBrand = brands[index];
		}
		logger.info("--- Configured setup map route for brand " + codesetState.selectedBrand);
	}


	/**
	 * Builds and caches the merged, sorted brand list of a device profile across all its codeset
	 * types, and returns the brand names. Each BrandEntry records where the brand sits in each
	 * type's list. An index outside the profile list returns the empty array.
	 */
	@SuppressWarnings("unchecked")
	private String[] getCombinedBrands(int deviceIndex) {
		
		logger.warn("--- Get Combined Brands ----");
		String[] values = EMPTY_STRINGS;
		// The garbage collector is requested on both exits, after the profile's brand lists may
		// have been built.
		if(deviceIndex < 0 || deviceIndex >= CodesetNames.deviceTypes.size()){
			System.gc();
			return values;
		}
		
		// deviceInfo stays set to the profile and is read later by describeDeviceTypes,
		// releaseMemory and the add-device calls.
		codesetState.deviceInfo = (DeviceProfile) CodesetNames.deviceTypes.get(deviceIndex);
		
		//check cache.
		codesetState.history = (ArrayList<BrandEntry>)codesetState.cache.get(codesetState.deviceInfo.name);
		// A cache hit reuses the stored list as it is; a miss builds it, stores it and then sorts
		// it in place, so the cached list is sorted too.
		if(codesetState.history == null){
			Hashtable<String, BrandEntry> brandTable = new Hashtable<String, BrandEntry>();
			codesetState.history = new ArrayList<BrandEntry>();
			
			String[] brandInfos = codesetState.deviceInfo.codesets;
			for(String brandInfo : brandInfos){

				// Each codeset name of the profile is turned into a device-type index, which picks
				// the type name used for the brand query.
				int index = CodesetNames.getDeviceTypeIndex(brandInfo);
				
				String slot = codesetState.codeNames[index];
				String[] aliases = brandProvider.getBrands(slot, "");
				if(aliases != null){
					
					logger.info(" --- Brands total count from DB = " + aliases.length);
					boolean bInsertValue = true;
					for(int i = 0;i < aliases.length; ++i){
						
						// Names are trimmed before merging, so "Acme" and "Acme " become one
						// entry.
						String brandName = aliases[i].trim();
						bInsertValue = true;
						// Names starting with "no brand", in any case, are dropped except in
						// regions 7 and 9.
						if(QuicksetService.getRegion() != 7
								&& QuicksetService.getRegion() != 9
								&& brandName.toLowerCase(Locale.US).startsWith("no brand")){
							logger.warn(" ----- EXCLUDE: " + brandName);
							bInsertValue = false;
						}
						
						if(bInsertValue){
							// The first time a name appears it gets a BrandEntry. Later types add
							// locations to it; for example "Acme" at index 3 in type 0 and index 5
							// in type 2 gives locations {0: 3, 2: 5}.
							BrandEntry existing = brandTable.get(brandName);
							BrandLocation location = new BrandLocation(i, index);
							if(existing == null){
								existing = new BrandEntry(brandName);
								brandTable.put(brandName, existing);
								codesetState.history.add(existing);
							}
							
							existing.locations.put(index, i);
							existing.addLocation(location);
						}
					}
				}
			}
			
			//save to cache
			codesetState.cache.put(codesetState.deviceInfo.name, codesetState.history);
			//sort the list
			Collections.sort(codesetState.history, new BrandNameComparator());
		}
		else{
			logger.info("    --- Retrieve brands from cached data --- ");
		}
		
		//collect the brand names
		StringBuilder builder = new StringBuilder();
		// The returned names follow the sorted list order, so an index into them is an index into
		// history as well, which selectSetupMapRoute relies on.
		values = new String[codesetState.history.size()];
		for (int i=0; i < codesetState.history.size(); i++){
			BrandEntry brand = codesetState.history.get(i);
			values[i] = brand.name;
			builder.append(brand.name + ",");
			logger.info("    --- " + values[i] + " - " + brand.locations.size());
		}
        
        
		logger.info("--- Included Brands: " + builder.toString());
		logger.warn("    --- Retrieve total brands: " + values.length);

		lastStatus = 0;
		System.gc();
		return values;
	}

	/**Load provinces by country Id
	 */
	private String[] getProvincesByCountry(long deviceType, String slot, int countryId) {

		// Returns the province names of a country and also adds a Province per name to
		// codesetState.provinces. deviceType and slot are passed to isSessionValid as the session
		// id and key. A failed readiness check leaves lastStatus as checkReadiness set it; an
		// invalid session gives 6.
		String[] values = EMPTY_STRINGS;
		logger.debug("--- getProvincesByCountry: " + countryId);

		int result = checkReadiness();
		if (result == 0) {
			if (isSessionValid(deviceType, slot)) {

				// Any learn in progress is cancelled and the list position reset before the region
				// lists change.
				cancelLearning();

				codesetState.resetPosition(true);

				// Attempt to load
				try {

					// The status stays 1 unless the country index turns out valid.
					codesetState.clearState();
					lastStatus = 1;

					// The device type is set to "STB" for this path.
					codesetState.deviceType = "STB";

					int countryCount = codesetState.countries.size();
					// Countries are fetched first when none are cached, because the index is
					// checked against that list.
					if(countryCount == 0){
						getCountriesForProvinces(deviceType, slot);
						countryCount = codesetState.countries.size();
					}
					
					if(countryId >=0 && countryId < countryCount){
						// Provinces are appended with their list position as code.
						values = brandProvider.getProvinces(countryId);
						if(values != null){
							for(int i=0; i<values.length; i++){
								codesetState.provinces.add(new Province(values[i], i));
							}
						}
						codesetState.countryIndex = countryId;
						lastStatus = 0;
					}
					else{
						logger.debug("--- No country index: " + countryId);
					}
					
					if(values != null){
						for(String item : values){
							logger.info("------------- Province Name: " + item);
						}
					}


				} catch (Exception e) {
					logger.debug(e);
				}
			} else {
				// 6 replaces the code from isSessionValid for an invalid session.
				lastStatus = 6;
			}
		}
		logResultCode();
		return values;
	}

    

	/*
	 * Downloads the brand names matching the given brand id from the online service
	 */
	@SuppressWarnings("unchecked")
	private String[] downloadBrands(String brandId) {

		// Online brand search for the current device type, filtered by the given text. It returns
		// the brand names, or the empty array on any failure. Online mode is switched on before
		// the first request, so a failed search still leaves loaded set.
		String[] baBrands = EMPTY_STRINGS;
		logger.debug("Online GetBrands");

		boolean successful = authenticateOnline();

		if (successful) {
			try {
				codesetState.loaded = true;
				int remaining = 2;
				// Same two-attempt retry as downloadPicks: repeat only on RETRY_CODE, after
				// re-authenticating.
				while (successful == true && remaining > 0 ) {
					int status = 1;
					// The device type name is turned into its mode string by CodesetNames for the
					// request.
					GetBrandsResponse response = OnlineService.getBrands(apiKey, brandProvider.getRegionGroup(), CodesetNames.findModeByName(codesetState.deviceType),  brandId, 0, 0, authCode);
					if(response != null){
						status = response.GetBrandsResponseResult;
						int totalCount = response.resultTotal;
						if (totalCount > 0 && response.brands != null) {							
							baBrands = response.brands;
						}
						logger.debug("Online GetBrands - " + totalCount + " = " + response.GetBrandsResponseResult);
					}
					else{
						logger.error("Onlie authentication failed: cannot access server");
						status = 1;//GET BRANDS CALL FAILED
					}

					// A status of 0 with no brands still returns the empty array.
					handleOnlineResult(status);
					if (status != RETRY_CODE) {
						break;
					}
					remaining--;
					successful = authenticateOnline();
				}
			} catch (Exception e) {
				logger.error(e.toString());
				handleOnlineResult(1);
			}
		} else {
			logger.error("Online AirCon GetBrands - FAILED ");
		}
		return baBrands;

	}

	/*
	 * Loads the A/C codeset at the given index and returns the names of its test keys
	 */
	private String[] loadAirConTestKeys(String brand, int type) {

		// Prepares an A/C codeset at index type of codesetState.keys for testing. It reads the
		// descriptor locally or online, parses it into a temporary A/C config held in
		// pendingLearn, registers that with the codeset library, and returns the labels of the
		// default test keys the codeset supports. The first argument is not read.
		logger.warn(" --Get Aircon test key for index: " + type);

		// Test state is reset before the index check; an invalid index returns the fresh empty
		// aliases with status 1.
		codesetState.aliases = new String[0];
		codesetState.rawData = new byte[0];
		codesetState.label = null;
		codesetState.releaseLearnData();
		codesetState.selectedIndex = -1;
		
		String[] values;
		// pendingIndex records the codeset under test even when the index is invalid.
		codesetState.pendingIndex = type;
		if(type < 0 || type >= codesetState.keys.length){
			logger.error(" ---- Invalid codeset index: " + type);
            lastStatus = 1;
            logResultCode();
			return codesetState.aliases;
		}	

		codesetState.signature = null;

		// Download the A/C descriptor and its corresponding data stream
		byte[] codeset = null;
		codesetState.selectedName = codesetState.keys[type];
		// Candidates are the default key codes of the codeset, and their count caps the number of
		// test keys.
		byte[] selections = CodesetNames.getDefaultKeyCodes(codesetState.selectedName);
		int limit = selections.length;
		if(codesetState.selectedName != null && codesetState.selectedName.length() > 0){
			try {
				codesetState.ready = true;
				// pendingLearn is created before loading, so testFunction sees a half-filled pair
				// with no function or data when parsing fails.
				codesetState.pendingLearn = new LearnPair();
				
				// Outside online mode the local database is tried first; a miss falls through to
				// the online download.
				if(!codesetState.loaded){
			        codeset = brandProvider.getCodesetBinary(codesetState.selectedName);
			        if(codeset == null){
			            logger.error(" ---- AC codeset not found in local DB: " + codesetState.selectedName);
			        }
				}
				
				if(codeset == null){
                    String onlineData = downloadPicks(codesetState.selectedName);
					if(onlineData != null && onlineData.length() > 0){
						// The online data is Base64 and is decoded to the raw descriptor.
						codeset = Base64.decode(onlineData, Base64.DEFAULT);
					}
				}
				
		        
		        //Attempt codeset descriptor parsing now
		        if(codeset != null && codeset.length > 0){
		        	// Parse without the extra option that createAirConDevice leaves to its
		        	// default; a null result means the descriptor is unusable and status 1
		        	// follows.
		        	codesetState.pendingLearn.learnData = CodesetLibrary.getInstance().loadDescriptor(codeset, codesetState.selectedName, false);	
		        	if(codesetState.pendingLearn.learnData != null){
                        // The raw descriptor is cached, so createAirConDevice can reuse it when
                        // the same codeset is added.
                        codesetState.signature = codeset;
                        
						// Parse keys and create temporary A/C function
						List keys = codesetState.pendingLearn.learnData.getFunctionList();

						// Create a temporary A/C function from the parsed codeset
						codesetState.pendingLearn.function = new AirConDeviceConfig(0, "", "Aircon", "", "", codesetState.selectedName);
						// The temporary config uses id 0 and the codeset name as its codeset id,
						// which testFunction passes to sendIRPattern.
						codesetState.pendingLearn.function.setFunctions(keys);
						codesetState.pendingLearn.function.setVersion(codesetState.pendingLearn.learnData.version);
						codesetState.pendingLearn.function.data = codeset;
						// Link the parsed codeset data to the temporary function
						codesetState.pendingLearn.learnData.config = codesetState.pendingLearn.function;

						// The parsed codeset is registered under the codeset id, so
						// CodesetLibrary.getFunctionData can return A/C function data for testing.
						CodesetLibrary.getInstance().attach(codesetState.pendingLearn.function.codesetId, codesetState.pendingLearn.learnData);
						CodesetLibrary.getInstance().attachPair(codesetState.pendingLearn.function.codesetId, codesetState.pendingLearn.learnData);

						CodesetLibrary.getInstance().flush();
                    
		        	}
		        	else{
		        		lastStatus = 1;
		        	}
		          
                }
                else{
                	logger.error(" ---- codeset not found: " + codesetState.selectedName);
                	lastStatus = 1;
                }
				
			} catch (Exception e) {
				e.printStackTrace();
				logger.error(" ---- loading descriptor : " + e.toString());
			}
		}	
		
		//Gather all supported test keys
		if(codesetState.pendingLearn != null && codesetState.pendingLearn.function != null){
			
            logger.info("test code: " + codesetState.selectedName);
            ArrayList<Byte> keyList = new ArrayList<Byte>();
            Set supportedCodes = codesetState.pendingLearn.function.functions.keySet();

            for(byte c : selections) {
				// A default code counts only when its unsigned value (for example byte -1 as 255)
				// is one of the temporary config's function keys; duplicates are skipped and
				// collecting stops at the default count.
				if(supportedCodes.contains(0x000000FF & c)) {
                    if(!keyList.contains((byte)c)) {
						keyList.add((byte)c);
						logger.info("\tAdd Test Key: " + KeyLabelTable.getKeyName(0x000000FF & c) + "(" + (0x000000FF & c) +")");
					}
                }
				
				if(keyList.size() == limit){
					break;
				}
			}

			logger.info("\t--- Total test Keys: " + keyList.size());
			if(keyList.size() >= 0) {
				
				codesetState.aliases = new String[keyList.size()];
				codesetState.rawData = new byte[codesetState.aliases.length];
				
				for(int i=0; i<keyList.size(); ++i) {
					
					codesetState.rawData[i] = keyList.get(i);
					
					int decimalNum = (0x000000FF & codesetState.rawData[i]);					
					codesetState.aliases[i]= KeyLabelTable.getKeyName(decimalNum);
				}
				lastStatus = 0;
			}
		}
	
		logResultCode();
		// An empty result is normalised to EMPTY_STRINGS after the error is logged.
		if(codesetState.aliases == null || codesetState.aliases.length == 0){
			logger.error("\tNo test keys found for: " + codesetState.selectedName);
			codesetState.aliases = EMPTY_STRINGS;
		}
		
		if(codesetState.aliases != null){
			values = codesetState.aliases;
			logger.warn(" -- Test keys: " + values.length);
		}
		else{
			values = EMPTY_STRINGS;
			codesetState.aliases = EMPTY_STRINGS;
		}
		return values;
	}

    /**
     * Tells every registered learn callback that learning is ready, with the given status.
     */
    final void notifyLearnReady(int status) {
        if(callbacks != null) {

	        // beginBroadcast returns how many callbacks to visit and must be matched by
	        // finishBroadcast, which follows the loop.
	        final int N = callbacks.beginBroadcast();
	        logger.warn("Notify IR Learning ready status : " + status);

	        for(int i = 0; i < N; i++) {
	           try {
	                // A RemoteException from one callback is logged and the loop goes on to the
	                // others.
	                callbacks.getBroadcastItem(i).learnIRReady(status);
	            } catch (RemoteException e) {
	            	e.printStackTrace();
	            	logger.debug(e);
	            }
	        }

	        callbacks.finishBroadcast();
        }
    }

    /**
     * This will retrieve countries for provinces
     */
	private String[] getCountriesForProvinces(long deviceType, String slot) {

		// Returns country names, from the cached list when countries were loaded before, otherwise
		// from brandProvider. A first fetch also fills codesetState.countries, with each entry's
		// list position as its code.
		String[] values = EMPTY_STRINGS;
		logger.debug("--- getCountriesForProvinces...");
		
		int result = checkReadiness();
		if (result == 0) {
			if (isSessionValid(deviceType, slot)) {
				// cancel learning
				cancelLearning();
				// clear previous list
				codesetState.resetPosition(true);
				
				// Cached countries are returned by name without asking brandProvider again.
				int countryCount = codesetState.countries.size();
				if(countryCount != 0){
					values = new String[countryCount];
					for(int i=0; i<countryCount; i++){
						values[i] = codesetState.countries.get(i).name;
					}
				}
				else{
					values = brandProvider.getCountries();
					if(values != null){
						for(int i=0; i<values.length; i++){
							codesetState.countries.add(new CountryEntry(values[i], i));
						}
					}
				}
				
				if(values != null){
					for(String item : values){
						logger.info("------------- Country Name: " + item);
					}
				}
				
		    	lastStatus = 0;
			} else {
            	// 6 means the device type and slot were refused by isSessionValid. When
            	// checkReadiness fails, lastStatus is not changed here.
            	lastStatus = 6;
			}
		}
		logResultCode();
		return values;
	}

	/**
	 * This will handle the cities by province id
	 */
	private String[] getCitiesByProvince(long deviceType, String slot, int provinceIndex) {
		
		// Returns the city names of the province at provinceIndex and selects that province. A
		// province's cities are fetched once, and an "Others" entry is appended when the fetched
		// list lacks one. Both indexes are reset first, so an invalid index leaves no province and
		// no city selected.
		String[] cities = EMPTY_STRINGS;
		logger.debug("--- getCitiesByProvince: " + provinceIndex);
		
		int result = checkReadiness();
		if (result == 0) {
			if (isSessionValid(deviceType, slot)) {
				// cancel learning
				cancelLearning();
				
				// Retrieve locations and associated names
				try {
					codesetState.cityIndex = -1;
					codesetState.provinceIndex = -1;
					lastStatus = 1;
					
					int provinceCount = codesetState.provinces.size();
					if(provinceIndex >=0 && provinceIndex < provinceCount){
						Province province = codesetState.provinces.get(provinceIndex);
						
						if(province != null){
							// Cities are fetched only while the province has none cached; later
							// calls rebuild the names from the cache.
							if(province.cities.size() == 0){
								cities = brandProvider.getCitiesByProvince(provinceIndex);
								if(cities != null && cities.length > 0){
									boolean bFound = false;
									for(int i=0; i<cities.length; i++){
										if(cities[i].compareTo("Others") == 0){
											bFound = true;
										}
										
										province.cities.add(new City(cities[i], i));
									}
									// For example ["A", "B"] becomes A, B and "Others" at position
									// 2; a list that already has "Others" is left as it is.
									if(!bFound){
										province.cities.add(new City("Others", province.cities.size()));
									}
								}
							}
							
							if(province.cities != null && province.cities.size() > 0){
								cities = new String[province.cities.size()];
								for(int i=0; i<cities.length; i++){
									cities[i] = province.cities.get(i).name;
								}
							}
							
							// The province becomes the selection even when it yields no cities.
							codesetState.provinceIndex = provinceIndex;
						}
						else{
							logger.debug("--- No province info found for " + provinceIndex);
						}
						
						if(cities != null){
							for(String item : cities){
								logger.info("------------- City Name: " + item);
							}
						}
						// Status 0 follows any in-range index, including one whose province entry
						// is null.
						lastStatus = 0;
					}
					else{
						logger.debug("--- Invalid province index: " + provinceIndex);
					}

				} catch (Exception e) {
					logger.debug(e);
				}
			} else {
				lastStatus = 6;
			}
		}
		logResultCode();
		return cities;
	}

	/**
	 * Number of cities for a province, or 0 on any failure, which leaves an empty list.
	 */
	private int getCityCount(long deviceType, String slot, int provinceIndex) {
		String[] cities = getCitiesByProvince(deviceType, slot, provinceIndex);
		return (cities != null) ? cities.length : 0;
	}
	
	/**
	 * This will retrieve provider by city index
	 */
	private String[] getProvidersByCity(long deviceType, String slot, int cityIndex) {
		
		// Returns the providers of the city at cityIndex within the selected province and selects
		// that city. The synthetic "Others" city lists the whole province's providers. cityIndex
		// is reset first, so a failure leaves the selection at province level.
		String[] values = EMPTY_STRINGS;
		logger.debug("--- getProvidersByCity: " + cityIndex);
		
		int result = checkReadiness();
		if (result == 0) {
			if (isSessionValid(deviceType, slot)) {
				// cancel learning
				cancelLearning();
				
				// Retrieve locations and associated names
				try {
					codesetState.cityIndex = -1;
					lastStatus = 1;
					
					int provinceCount = codesetState.provinces.size();
					if(codesetState.provinceIndex >=0 && codesetState.provinceIndex < provinceCount){
						Province province = codesetState.provinces.get(codesetState.provinceIndex);
						if(province != null && province.cities.size() > 0){
							int cityCount = province.cities.size();
							if(cityIndex >=0 && cityIndex < cityCount){
								City city = province.cities.get(cityIndex);
								if(city != null){
									if(city.name.compareTo("Others") != 0){
										// the engine lists the cities of the province it listed last
										// (cities are kept per province here): list this one's again
										brandProvider.getCitiesByProvince(codesetState.provinceIndex);
										city.providers = brandProvider.getCityProviders(cityIndex);
									}
									else{
										// "Others" takes the province providers, keeping
										// getCodesetCountByProvider's province branch in step with
										// it.
										city.providers = brandProvider.getProvinceProviders(codesetState.provinceIndex);
									}
									values = city.providers;
									// Recording the city moves getCodesetCountByProvider to the
									// city branch.
									codesetState.cityIndex = cityIndex;
									lastStatus = 0;
								}
								else{
									logger.debug("--- No city info found for " + cityIndex);
								}
							}
							else{
								logger.debug("--- Invalid city index: " + cityIndex);
							}
						}
						else{
							logger.debug("--- No province/city info found for " + cityIndex);
						}

						if(values != null){
							for(String item : values){
								logger.info("------------- Provider Name: " + item);
							}
						}
					}
					else{
						logger.debug("--- No province is selected!");
					}

				} catch (Exception e) {
					logger.debug(e);
				}
			} else {
				lastStatus = 6;
			}
		}
		logResultCode();
		return values;
	}
	
	/**
	 * Mode string of the device type at index lastCode, used as the setup map suffix.
	 */
	private String getSelectedBrandId(){
		return CodesetNames.getDeviceTypeMode(codesetState.lastCode);
	}	
	
	// Removes the previously selected codeset path unless a device still uses it
	private void removeStaleCodeset() {
		// Only a codeset that no saved device is named after is removed from the blaster; one in
		// use stays.
		try {
			if (codesetState.selectedPath != null && codesetState.selectedPath.length() > 0) {
				if(!deviceManager.hasDeviceNamed(codesetState.selectedPath)) {
			        logger.warn("Remove: " + codesetState.selectedPath);
					irBlaster.removeCodeset(codesetState.selectedPath);
			    }
			}
		} catch (Exception e) { 
			e.printStackTrace();
			logger.debug(e); 
		}
		// selectedPath is cleared even after an exception, so the same path is never removed
		// twice.
		codesetState.selectedPath = EMPTY;
	}
	
	/**
	 * Tells every registered learn callback that learning completed, with the given status;
	 * onLearningStatus calls it once per report.
	 */
	private void notifyLearnCompleted(int status)
    {
       if(callbacks != null){
          // RemoteCallbackList's broadcast support
           final int N = callbacks.beginBroadcast();
           logger.debug("Notify IR Learning ready status : " + status);
           // A RemoteException from one callback is logged and the rest are still notified.
           for(int i = 0; i < N; i++) {
              try {
                   callbacks.getBroadcastItem(i).learnIRCompleted(status);
               } catch (RemoteException e) {
               	e.printStackTrace();
               	logger.debug(e);
               }
           }
           // Must pair with the beginBroadcast above.
           callbacks.finishBroadcast();
       }
    }


	/**
	 * Stores the codesets of the provider at index in codesetState.keys and returns their count.
	 * It uses the selected city's providers, or the province's when no city is selected. Online
	 * mode is switched off first, so tests of these codesets use local data.
	 */
	private int getCodesetCountByProvider(long token, String secretId, int index)
	{
		logger.debug("--- getCodesetCountByProvider " + index);
		logger.debug("--- Province index " + codesetState.provinceIndex);
		logger.debug("--- Province City index " + codesetState.cityIndex);
		codesetState.loaded = false;
		int length = 0;
		if (checkReadiness() == 0)
		{
			if (isSessionValid(token, secretId))
			{
                this.cancelLearning();
				String [] codesets = EMPTY_STRINGS;
				// Status stays 1 unless a provider index inside the chosen list is found.
				lastStatus = 1;
				try
				{
					// provinceIndex indexes provinces, and cityIndex picks a city inside it. A negative
					// cityIndex means the province level, as set by getProvidersByProvince. A
					// cityIndex past the end of the city list throws, which is caught below and
					// returns 0.
					if (codesetState.provinceIndex >= 0 && codesetState.provinceIndex < codesetState.provinces.size())
					{
						if (codesetState.cityIndex >= 0)
						{
							City city = codesetState.provinces.get(codesetState.provinceIndex).cities.get(codesetState.cityIndex);
							if (city != null && city.providers != null && index >= 0 && index < city.providers.length)
							{
								codesetState.selectedBrand = city.providers[index];
								// "Others" lists the providers of the whole province (getProvidersByCity)
								if (city.name.compareTo("Others") != 0)
									codesets =  brandProvider.getCityProviderCodesets(index);
								else
									codesets = brandProvider.getProvinceProviderCodesets(index);
								lastStatus = 0;
							}
							else
								logger.debug("--- No province/city/provider info found for " + index);
						}
						else
						{
							Province  province = codesetState.provinces.get(codesetState.provinceIndex);
							if (province != null && province.providers != null && index >= 0 && index < province.providers.length)
							{
								logger.debug("--- Province Info: " + province.name + " - " + province.code);
								codesetState.selectedBrand = province.providers[index];
								// the engine answers for the province whose providers it listed last
								brandProvider.getProvinceProviders(codesetState.provinceIndex);
								codesets =  brandProvider.getProvinceProviderCodesets(index);
								lastStatus = 0;
							}
							else
								logger.debug("--- No province/provider info found for " + index);
						}
					}
					else
						logger.debug("--- No province is selected for provider: " + index);

					// A null codeset list leaves keys unchanged and returns 0.
					if (codesets != null)
					{
						for (String name: codesets)
						{
							logger.verbose("------------- Codeset Name: " + name);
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
				lastStatus = ResultCodes.INVALID_SESSION;
		}
		logResultCode();
		return length;
	}

	//Convert device classes supported for all brands supported codesets to a list of device names
	private String describeDeviceTypes()
	{
		// Returns the device types sent to the online service. With a profile selected it is its
		// codeset names joined by commas, for example ["TV", "STB"] gives "TV,STB"; otherwise it
		// is the mode string of deviceType.
		String val = "";
		if (codesetState.deviceInfo != null)
		{
			//get list of device class names
			StringBuilder label = new StringBuilder();
			int count = codesetState.deviceInfo.codesets.length;
			for (String name: codesetState.deviceInfo.codesets)
			{
				label.append(name);
				// count falls to 0 at the last name, so no comma follows it.
				--count;
				if (count > 0)
					label.append(",");
			}
			val = label.toString();
		}
		else
			val = CodesetNames.findModeByName(codesetState.deviceType);
		logger.info("--- devuce types: " + val);
		return val;
	}

	/**
	 * Gives the blaster the distinct codeset ids of all stored devices, leaving out "O0000" and
	 * ids that start with 'Z'. For example T1, T1, Z9, O0000 and C2 give [T1, C2].
	 */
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
						if (code != null && !funcNames.contains(code) && "O0000".compareTo(code) != 0 && code.charAt(0) != 'Z')
							funcNames.add(code);
					}
				}
				// The list is handed over even when it is empty or the manager has no devices.
				irBlaster.setFunctionNames(funcNames);
			}
		}
		catch (Exception e)
		{
			logger.debug(e);
		}
	}

	/**
	 * Ends a firmware update: it stops the timer, master-resets the blaster when the result is not
	 * 0, tells each listener, and then clears enabled and the updater.
	 */
	final void notifyFirmwareFinished(int resultCode)
	{
		cancelTimeout();
		if (resultCode != 0)
		{
			try
			{
				logger.info("Master reset IR Blaster.");
				irBlaster.reset();
			}
			catch(Exception e)
			{
				e.printStackTrace();
				logger.debug(e);
			}
		}
		// The listener list is used once: it is killed and dropped after the broadcast, so a new
		// update needs a new callback.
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
			callbackList.kill();
			callbackList = null;
		}
		// Clearing enabled lets onTransact run calls again.
		enabled = false;
		firmwareThread = null;
	}

	//true = abort is in progress in another thread; false  = callbackHandler is ready
	private boolean cancelLearning()
	{
		// Clears the pending learn result whenever the blaster is ready, so anything learned
		// earlier is discarded. It returns true while a learn is running and false when the
		// blaster is idle or not ready.
		if(irBlaster != null && irBlaster.isReady())
		{
			codesetState.pendingFunction = null;
			// The aborting flag makes sure only one abort thread is started while learning is
			// busy. Later calls only report busy and do not start another.
			if (busy && !aborting)
			{	//IR device is busy now
				aborting = true;
				logger.error("aborting current IR Learning process...");
				// The abort runs on its own thread, so this call returns at once; onLearningStatus
				// clears busy and aborting when the blaster reports.
				Thread newThread = new LearnAbortThread(this);
				newThread.start();
				return busy;
			}
			else if (busy)
				return busy;
		}
		return false;
	}

	/**
	 * Returns the providers of the province at provinceIndex and selects it at province level,
	 * with cityIndex set to -1.
	 */
	private String [] getProvidersByProvince(long token, String secretId, int provinceIndex)
	{
		String [] providers = EMPTY_STRINGS;
		Province  province = null;
		logger.debug("--- getProvidersByProvince: " + provinceIndex);
		if (checkReadiness() == 0)
		{
			if (isSessionValid(token, secretId))
			{
                this.cancelLearning();
				try
				{
					int count = codesetState.provinces.size();
					codesetState.cityIndex = -1;
					// The index is stored before the range check, so an out-of-range value stays
					// stored and later province lookups treat it as no selection.
					codesetState.provinceIndex = provinceIndex;
					lastStatus =  1;
					if (provinceIndex >= 0 && provinceIndex < count)
					{
						province = codesetState.provinces.get(provinceIndex);
						if (province != null)
						{
							// Providers are fetched again on every call and cached on the
							// Province, replacing any earlier list.
							province.providers = brandProvider.getProvinceProviders(provinceIndex);
							providers = province.providers;
							codesetState.provinceIndex = provinceIndex;
							lastStatus = 0;
						}
						else
							logger.debug("--- No province info found for " + provinceIndex);
						if (providers != null)
						{
							for (String name: providers)
							{
								logger.verbose("------------- Provider Name: " + name);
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
				lastStatus = ResultCodes.INVALID_SESSION;
		}
		logResultCode();
		return providers;
	}

	/**
	 * Loads the brand-name cache from the manager's brands file, with the Chinese language string
	 * in regions 8 and 4 when the file has data, and an empty language otherwise.
	 */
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
        // load also runs when data is null or empty, with an empty language.
        codesetCache.load(data, lang);
	}

	/**
	 * Sends a progress percentage to the firmware update listeners. Unlike notifyFirmwareFinished
	 * it keeps the list for later calls.
	 */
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
		// Returns true when an auth code is available. A cached code is reused while it is
		// non-empty and less than 23 hours (82,800,000 ms) old. Otherwise a packet is built from
		// the key material and the device id, and sent with the OEM key. authCode and authTime are
		// stored only on result 0.
		boolean good = true;
		if (authCode == null || authCode.length() <= 0 || (System.currentTimeMillis() - authTime) >= (23 * 60 * 60 * 1000L))
		{
			good = false;
			try
			{
				// The encoded packet must fit in 500 bytes; count gives how many were written.
				byte[] outBytes = new byte[500];
				//get encoded API key and id
				byte[] key = XorCipher.xorWithKey(Keys.getAuthKey());
				String raw = new String(key);
				// The MAC address text is the device id, and at DEVELOPER log level a fixed id
				// string is sent instead.
				byte [] id = DeviceIds.getMacAddress2().getBytes();
				if (logger.isEnabled(LogLevel.DEVELOPER))
				{
					id = "00:00:5E:00:53:01".getBytes();
				}
				int count = Keys.encodeAuthPacket(raw, id, outBytes);
				// The old code is dropped before the request, so a failed attempt leaves no stale
				// code behind.
				authCode = "";
				if (count > 0)
				{
					byte [] data = new byte[count];
					System.arraycopy(outBytes, 0, data, 0, count);
					String authId = new String(data);
					outBytes = XorCipher.xorWithKey(Keys.getOemKey());
					String oemKey = new String(outBytes);
					oemKey = oemKey + String.format("{AC=%d}", 1);
					if (logger.isEnabled(LogLevel.DEVELOPER))
					{
						try
						{
							logger.verbose("Online authentication UserId: " + new String(id));
							logger.verbose("Online authentication id: " + authId);
							logger.verbose("Online authentication URL: " + apiKey);
							logger.verbose("Online authentication OEM ID: " + oemKey);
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
							logger.verbose("Online _ueiRC received");
						}
						// Any non-zero result also clears the auth cache through
						// handleOnlineResult.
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
		// false whenever a new code was needed and not obtained, including a packet count of 0.
		return good;
	}



	/**
	 * Cancels the learn thread and its controller separately, so a failure on one still lets the
	 * other be cancelled.
	 */
	final void stopThreads()
	{
		try
		{
			if (learnThread != null && learnThread.isAlive())
	        {
	            learnThread.cancel();
	            learnThread = null;
	        }
		}
		catch(Exception e)
		{
			logger.error(e.toString());
		}

		try
		{
			if (learnController != null && learnController.isAlive())
	        {
	            learnController.cancel();
	            learnController = null;
	        }
		}
		catch(Exception e)
		{
			logger.error(e.toString());
		}
	}

	/**
	 * Maps an online service result to lastStatus, for example 15 to 27 and 11 or 12 to 22. Any
	 * non-zero result also clears the cached auth code, which is how the retry loops get a fresh
	 * token after RETRY_CODE.
	 */
	private void handleOnlineResult(int authStatus)
	{
		logger.debug("Online access result: " + authStatus);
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
		// setLastStatus stores the same value again and logs it when it is not 0.
		setLastStatus(lastStatus);
	}

	/**
	 * Logs the current lastStatus with its message, but only when it is not 0.
	 */
	private void logResultCode()
	{
		if(lastStatus != 0)
			logger.info("Last result code = " + lastStatus + "(" + ResultCodes.getMessage(lastStatus) + ")");
	}

	/**
	 * Starts a 60-second learn timeout that runs LearnTimeoutTask; any earlier timer is cancelled
	 * first.
	 */
	final void startTimeout()
	{
		cancelTimeout();
		if (timer == null)
		{
			timer = new Timer();
			timer.schedule(new LearnTimeoutTask(this), 60000L); //60 seconds
		}
	}

	/**
	 * Cancels and drops the learn timeout timer, if one is set.
	 */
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

	/**
	 * Cancels a running firmware update thread and drops it.
	 */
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

	/**
	 * A null authCode makes the next authenticateOnline request a new code.
	 */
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
		// Refreshes the readiness status and returns the current region id.
		checkReadiness();
		logResultCode();
		return QuicksetService.getRegion();
	}

	/**
	 * Select custom region.
	 */
	public int selectRegion(int region)
	{
		// Switches to another region when QSApp reports compatibility. On success it resets all
		// setup state, clears region readiness, re-extracts the brands file, reloads the language
		// cache and restarts the manager's worker. When not compatible, lastStatus keeps whatever
		// an earlier call left and that is what is returned.
		try
		{
			logger.debug("--- Selecting new region : " + region);
			if (QSApp.isCompatible())
			{
				if (brandProvider.changeRegion(deviceManager.getService(), region))
				{
					// After a switch, getDeviceTypes must run again, because it is what sets
					// regionReady.
					codesetState.reset();
					regionReady = false;
					setupStarted = false;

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
		// Checks readiness, then only the session id: the token must equal lastAccessTime, and no
		// device key is checked here.
		lastStatus = checkReadiness();
		if (lastStatus ==0)
			lastStatus = (lastAccessTime == token)? 0: ResultCodes.INVALID_SESSION;
		logResultCode();
		return lastStatus;
	}

	/**
	 * Start Learning procedure
	 */
	public int startIrLearning(long token, String secretId)
	{
		// Starts learning a new IR code. It returns 1 without starting when a learn is already
		// running (that call also begins its abort), 15 when no learn code is free, and 3 when the
		// blaster is not ready. On success two threads are started and the result arrives later
		// through onLearningStatus.
		lastStatus = 1;
		// Any earlier learn result is discarded up front.
		codesetState.pendingFunction = null;
		if (cancelLearning())
		{
			logger.error("IR Learning is in process, cancel current learning...");
			return lastStatus;
		}
		else if (checkReadiness() == 0)
		{
			if (isSessionValid(token, secretId))
			{
				if(irBlaster != null && irBlaster.isReady() )
				{
					// Registers this service for the blaster's learn callbacks before the threads
					// start.
					irBlaster.setListener(this);
					Short functionKey;
					// iTwo blasters always learn into code 1; others take the manager's next free
					// learn code.
					if (irBlaster.getDeviceType() == DeviceModel.iTwo)
						functionKey = 1;
					else
						functionKey = deviceManager.getNextLearnCode();
					codesetState.pendingFunction = new LearnRecord();
					codesetState.pendingFunction.id = functionKey;
					learnDataPending = false;
					// A code below the minimum learn code means none is free, and nothing is
					// started.
					if (functionKey < CodesetNames.minLearnCode)
						lastStatus = 15;
					else
					{
						// The start time lets onLearningStatus tell a real timeout (29.5 s or
						// more) from an early failure.
						lastUpdateTime = System.currentTimeMillis();
				        //start the two learning threads
						learnThread = new LearnThread(this, functionKey);
				        learnThread.start();
			        	learnController = new LearnController(this);
				        learnController.start();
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
				lastStatus = ResultCodes.INVALID_SESSION;

		}
		logResultCode();
		return lastStatus;
	}

	/**
	 * Retrieve supported device codesets for particular brand
	 */
    public int retrieveCodesetsByBrand(long token, String secretId, int index)
	{
		// Loads the codesets of the brand at index into codesetState.keys and returns their count,
		// or 0 on any failure. In online mode it hands the search to the online path, otherwise it
		// uses the top-brand or regular brand lists from brandProvider.
		logger.info("    --- Retrieve codesets by Brand...");
		// index refers to the top brands when verified is set, otherwise to the regular labels.
		String [] brands = codesetState.labels;	//default labels
		if (codesetState.verified)
			brands = codesetState.values;
		if (checkReadiness() == 0 )
		{
			if (isSessionValid(token, secretId))
			{
				if (isValidIndex(brands, index))
				{
                    this.cancelLearning();
					// The selection, model results and cached signature are cleared before the
					// lookup, so a failure leaves keys null.
					codesetState.resetPosition(false);
					codesetState.keys = null;
					codesetState.model = "";
					codesetState.options = null;
					codesetState.busy = false;
					codesetState.selectedName = "";
					codesetState.selectedBrand = brands[index];
					codesetState.signature = null;
					codesetState.label = null;
					if (codesetState.loaded)
					{
						logger.verbose("    --- Retrieve codesets by Brand online");
						// In online mode the brand name is searched online.
						return searchCodesetsByBrand(codesetState.selectedBrand);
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
		// Assigns the pending learned code to an existing function of the device with id configId
		// and saves it. A learn still running is cancelled and reported as 1. The learn result is
		// discarded after every attempt, successful or not.
		if (checkReadiness() == 0)
		{
			if (isSessionValid(token, secretId))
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
						// Unknown device ids give 2.
						BaseDevice config = deviceManager.getDeviceById(configId);
						if (config != null)
						{
							if (codesetState.pendingFunction != null)
							{
								boolean status = false;
								// iTwo stores the learned waveforms (entries) on ZipIR devices
								// only; others store the learn code id on the function.
								if (irBlaster.getDeviceType() == DeviceModel.iTwo)
								{
									if (config.getDeviceType() == DeviceType.ZipIR)
									{
										status = ((ZipIRCodeSet)config).setLearnList(functionId, codesetState.pendingFunction.entries);
									}
								}
								else
									status = config.setLearnedCode(functionId, codesetState.pendingFunction.id);
								if (status)
								{
									codesetState.pendingFunction.deviceId = configId;
									status = false;
									// iTwo devices keep the data themselves and are saved
									// directly; others record the learned entry through the
									// manager.
									if (irBlaster.getDeviceType() == DeviceModel.iTwo)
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
						// The pending result is used once, whatever the outcome.
						codesetState.pendingFunction = null;
					}
				}
				else
					lastStatus = 3;
			}
			else
				lastStatus = ResultCodes.INVALID_SESSION;
		}
		logResultCode();
		return lastStatus;
	}

	/**
	 * Attach learned function to existing device configuration
	 */
	public int addLearnedIrFunction(long token, String secretId, int configId, String functionName)
	{
		// Adds the pending learned code as a new named function of the device with id configId. It
		// returns the new function id on success and otherwise an error code (2, 3, 15, 1 or
		// INVALID_SESSION), which also goes into lastStatus except for the initial 1 when learning
		// is cancelled.
		int functionId = 1;
		logger.verbose("addLearnedIRFunction: " + configId);
		if (checkReadiness() == 0)
		{
			if (isSessionValid(token, secretId))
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
									if (functionName != null)
									{
										// Names longer than 64 characters are cut to their first
										// 63.
										int maxLen = 64;
										int len = functionName.length();
										if (len > maxLen)
											functionName = functionName.substring(0, maxLen - 1);
									}
									// iTwo adds the learned waveform data to ZipIR devices; other
									// devices get the learn code id.
									if (irBlaster.getDeviceType() == DeviceModel.iTwo)
									{
										functionId = 0;
										if (config.getDeviceType() == DeviceType.ZipIR)
											 functionId = ((ZipIRCodeSet)config).addFunction(functionName, codesetState.pendingFunction.learnData);
									}
									else
										functionId = config.addFunction(codesetState.pendingFunction.id, functionName);
									// A non-positive id means the device refused the function,
									// reported as 15, the code the log describes as the maximum of
									// learned functions.
									if (functionId > 0)
									{
										logger.verbose("addLearnedIRFunction: " + functionId);
										codesetState.pendingFunction.deviceId = configId;
										boolean status = false;
										if (irBlaster.getDeviceType() == DeviceModel.iTwo)
											status = deviceManager.saveDevices();
										else
											status = deviceManager.addLearnedRecord(codesetState.pendingFunction);
										// A failed save gives 1 for both the return value and
										// lastStatus.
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
						// The learn result is used once, whatever the outcome.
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
				functionId = ResultCodes.INVALID_SESSION;
				lastStatus = ResultCodes.INVALID_SESSION;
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
		// Starts a firmware update on its own thread and returns 0, or 17 when one is already
		// running, 3 for the SamsungP5 model, or 1 for missing data or a failure to start.
		// outBufferId is the firmware length read from the parcel. Progress and the final result
		// go to the optional callback.
		logger.verbose("updateFirmware:");
		int status = 0;
		if (checkReadiness() == 0)
		{
			if (!isSessionValid(token, secretId))
				status = lastStatus;
			else
			{
				if (irBlaster.getDeviceType() == DeviceModel.SamsungP5)
					status = 3;
				else
				{
					// Returns 17 while an earlier update is running; the blaster is master-reset
					// only when none is.
					boolean updating = firmwareThread != null || enabled;
					// The reset happens before the length and data are checked, so even a call
					// without firmware resets an idle blaster.
					if (!updating)
						irBlaster.reset();
					if (updating)
					{
						logger.debug(" -------- Firmware update is in progress...");
						status = 17;
					}
					else if (outBufferId > 0 && firmware != null)
					{
						if (uiUpdateListener != null)
						{
							// A new listener list replaces any earlier one; with no listener the
							// list stays as it was.
							callbackList = new RemoteCallbackList<IFirmwareUpdateCallback>();
							callbackList.register(uiUpdateListener);
						}
						try
						{
							firmwareThread = new FirmwareUpdater(this, firmware);
							// enabled is set before the thread starts, so onTransact answers 4
							// from then on until notifyFirmwareFinished clears it.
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
		// Every path stores its result in lastStatus.
		lastStatus = status;
		logResultCode();
		return status;
	}





	/**
	 * Checks a port name for a caller that passes a known sample. It returns 0 for the current
	 * UART port or one the blaster has, 2 for an unknown port, 1 for an empty name and 10 when the
	 * sample does not match. Nothing here switches ports.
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

    /**
     * Starts a session: the current time in milliseconds becomes the id that session checks
     * compare against. Calling it again makes any earlier id invalid.
     */
    public long updateLastAccessTime()
    {
    	lastAccessTime = System.currentTimeMillis();
    	checkReadiness();
    	logResultCode();
		return lastAccessTime;
	}

    public IBinder getBinder() {
        return this;
    }

	/**
	 * Adds an A/C device from the codeset being tested: keys[pendingIndex] when that index is in
	 * range, otherwise selectedName. Status 0 is set after a codeset was found even when creation
	 * fails, and the setup state is released afterwards.
	 */
	public AirConDevice addAirConDeviceFromSetupMap(long sessionId, String sessionKey, String deviceName) {
		AirConDevice machine = null;
		cancelLearning();
		if (isSessionValid(sessionId, sessionKey)) {
			String codeset;
			// The current simulated candidate takes precedence over the last selected name.
			if (codesetState.pendingIndex >= 0 && codesetState.keys != null
					&& codesetState.pendingIndex < codesetState.keys.length) {
				codeset = codesetState.keys[codesetState.pendingIndex];
			} else {
				codeset = codesetState.selectedName;
			}

			// only if we got valid codeset
			if (codeset != null) {
				machine = createAirConDevice(deviceName, codesetState.selectedBrand, "", codeset);
				lastStatus = 0;
			} else {
				lastStatus = 1;
			}
		} else {
			lastStatus = 1;
		}

		// Released on every path, so the next setup starts from clean state.
		codesetState.release();
		logResultCode();
		return machine;
	}

	/**
	 * Adds an A/C device from codesetState.keys[codeIndex] under the selected brand, or returns
	 * null with status 1 when readiness, session or index fail.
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
			machine = createAirConDevice(deviceName, codesetState.selectedBrand, "", codeset);
    	}

    	if (machine == null) {
    		logResultCode();
    	}
    	return machine;
	}

	/**
	 * Adds an A/C device from a codeset name, with brand and model taken from the parsed
	 * descriptor.
	 */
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

	/**
	 * Adds an A/C device by brand and model name. The brand is resolved through codesetCache and
	 * must equal the selected brand, and the model must equal one of the search's option names
	 * exactly. The codeset at the same index in keys is then used.
	 */
	public AirConDevice addAirConDevice(long sessionId, String sessionKey, String brand, String model, String deviceName) {
		AirConDevice machine = null;
		logger.info("--- addAirConDevice: " + brand + " - " + model);
		if (checkReadiness() == 0) {
			logger.debug("--- addAirConDevice: state ok - " + codesetState.selectedBrand);
			String name = codesetCache.resolve(brand);
			// The resolved brand must equal selectedBrand exactly, so models are matched only against
			// the brand whose options are loaded.
			if (isSessionValid(sessionId, sessionKey) && name != null && name.compareTo(codesetState.selectedBrand) == 0) {
				String codeset = "";
				// No matching model leaves the codeset empty, and createAirConDevice then fails
				// with status 1.
				for (int i = 0; codesetState.options != null && i < codesetState.options.length; i++) {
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
			// Adding a device found by online model search switches on model search access.
			deviceManager.setModelSearchAccess(true);
		}

		return machine;
	}

	/**
	 * Adds an A/C device from a raw descriptor. deviceName is the codeset name the descriptor is
	 * parsed and stored under, and the display name becomes "brand model" from the descriptor.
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
				List functions = desc.getFunctionList();
				String info = new StringBuilder(String.valueOf(desc.brand)).append(" ").append(desc.model).toString();
				AirConDeviceConfig config = new AirConDeviceConfig(0, info, "Aircon", desc.brand, desc.model, deviceName);
				config.setFunctions(functions);
				config.setVersion(desc.version);
				config.data = data;
				desc.config = config;
				// As in createAirConDevice, the save decides success; a failed save removes the
				// device again.
				lastStatus = deviceManager.addDevice(config);
				if (deviceManager.saveDevices()) {
					deviceManager.updateBackup();
					logResultCode();
					CodesetLibrary.getInstance().storeDescriptor(config.id, desc);
					return config.getAirConDevice();
				}
				lastStatus = 1;
				deviceManager.removeDevice(config.id);
				logger.verbose("--- Failed to save configuration: " + deviceName);
			} else {
				logger.error("--- no AirCon descriptor found for " + deviceName);
				lastStatus = 1;
			}
		}
		logResultCode();
		return null;
	}

	/**
	 * Adds a non-A/C device for the codeset under test. Status 0 is set whenever a codeset was
	 * found, replacing addDevice's own result, and the setup state is released afterwards.
	 */
	public Device addCurrentSetupMapDevice(long sessionId, String sessionKey) {
		Device device = null;
    	cancelLearning();
		if (isSessionValid(sessionId, sessionKey)) {
			String codeset = null;
			if (codesetState.pendingRequest != null) {
				// A pending setup-map request takes precedence over pendingIndex. The device name
				// is "selectedBrand - deviceType", for example "B - T".
				codeset = codesetState.pendingRequest.getPrimaryCodeset();
			} else if (codesetState.pendingIndex >= 0 && codesetState.keys != null
					&& codesetState.pendingIndex < codesetState.keys.length) {
				codeset = codesetState.keys[codesetState.pendingIndex];
			}

			String name = new StringBuilder(String.valueOf(codesetState.selectedBrand)).append(" - ").append(codesetState.deviceType).toString();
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
     * This is refused with status 1 only when the title is Aircon and a pending learn with function
     * and learn data exists while ready is set. In every other case a device is added.
     */
    public Device addEmptyIRDevice(long sessionId, String sessionKey, int deviceType) {
    	// The deviceType argument is used as an index into codesetState.keys; an out-of-range
    	// index adds an empty device with code "O0000".
    	Device device = null;
        if (checkReadiness() == 0 && isSessionValid(sessionId, sessionKey)) {
            cancelLearning();

            if (codesetState.deviceType.compareTo("Aircon") != 0 || codesetState.pendingLearn == null
                    || codesetState.pendingLearn.function == null || codesetState.pendingLearn.learnData == null
                    || !codesetState.ready) {
                boolean bEmptyIRDevice = false;

                String name = null;
                String type = "O0000";
                if (isValidIndex(codesetState.keys, deviceType)) {
                    type = codesetState.keys[deviceType];
                } else {
                    bEmptyIRDevice = true;
                    logger.verbose(" --- Adding empty IR device...");
                }

                // After a combined-brand run, the profile name and the brand of the chosen entry
                // are used for the name and type.
                if (codesetState.finished) {
                    codesetState.deviceType = codesetState.deviceInfo.name;
                    codesetState.selectedBrand = codesetState.pendingCommand.name;
                }

                // get name
                name = new StringBuilder(String.valueOf(codesetState.selectedBrand)).append(" - ").append(codesetState.deviceType).toString();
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

    /**
     * Adds a device for codesetState.keys[deviceType] under the given name, or an empty "O0000"
     * device when the index is out of range.
     */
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

    		if (codesetState.finished) {
    			codesetState.deviceType = codesetState.deviceInfo.name;
    			codesetState.selectedBrand = codesetState.pendingCommand.name;
    		}

    		device = addDevice(sessionKey, type, deviceName);
    	}

    	if (device == null) {
    		logResultCode();
    	}

    	return device;
    }

    /**
     * Same choice of codeset as addCurrentSetupMapDevice, but with the caller's device name.
     */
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

    /**
     * Adds a device with no codeset ("O0000") and free-text type and brand. Each is cut to its
     * first 63 characters when longer than 64, and "Custom Device" or "Custom" is used when null.
     */
    public Device addCustomDevice(long sessionId, String sessionKey,
            String deviceModel, String deviceBrand, String deviceName) {

        Device device = null;
        if (checkReadiness() == 0
                && isSessionValid(sessionId, sessionKey)) {

            cancelLearning();
            logger.verbose(" --- Adding empty IR device...");
            codesetState.model = "";
            codesetState.selectionIds = null;
            codesetState.selectedName = "O0000";

            if (deviceModel != null) {
                codesetState.deviceType = deviceModel != null && deviceModel.length() > 64
                        ? deviceModel.substring(0, 63) : deviceModel;
            } else {
                codesetState.deviceType = "Custom Device";
            }

            if (deviceBrand != null) {
                codesetState.selectedBrand = deviceBrand != null && deviceBrand.length() > 64
                        ? deviceBrand.substring(0, 63) : deviceBrand;
            } else {
                codesetState.selectedBrand = "Custom";
            }

            device = addDevice(sessionKey, "O0000", deviceName);
        }

        if (device == null) {
            logResultCode();
        }

        return device;
    }

    /**
     * Adds a device for a named codeset, with the caller's brand, model and name. It first tries
     * to load the codeset in the current mode, then once more in online mode, and returns null
     * with status 2 when both fail.
     */
    public Device addDeviceByCodeset(long sessionId, String sessionKey,
            String deviceBrand, String deviceModel, String deviceName, String codesetName) {
        Device device = null;
        logger.verbose("--- addDeviceByCodeset:  " + codesetName);
        if (checkReadiness() == 0
                && isSessionValid(sessionId, sessionKey)
                && codesetName != null && codesetName.length() > 0) {
            // Clearing the cached signature makes loadCodeset treat the codeset as new and upload
            // it.
            codesetState.signature = null;
            codesetState.label = "";
            // Device type names are loaded lazily, because the type of the codeset is resolved
            // from them below.
            if (!codesetState.hasCodeNames()) {
                codesetState.loadCodeNames();
            }

            boolean loaded = loadCodeset(sessionKey, codesetName, false,  null);
            if (loaded) {
                codesetState.deviceType = CodesetNames.getDeviceTypeByCodeset(codesetName);
                codesetState.selectedBrand = deviceBrand;
                codesetState.model = deviceModel;
                codesetState.selectedName = codesetName;
            } else {
                // retry with the loaded flag set, then restore it
                boolean oldLoaded = codesetState.loaded;
                codesetState.loaded = true;
                // The second attempt forces the download path, and the previous mode is restored
                // on both outcomes.
                if (!loadCodeset(sessionKey, codesetName, false, null)) {
                    codesetState.loaded = oldLoaded;
                    lastStatus = 2;
                    logResultCode();
                    logger.verbose("--- Codeset " + codesetName + " is not found!");
                    return device;
                }
                codesetState.deviceType = CodesetNames.getDeviceTypeByCodeset(codesetName);
                codesetState.selectedBrand = deviceBrand;
                codesetState.model = deviceModel;
                codesetState.selectedName = codesetName;
                codesetState.loaded = oldLoaded;
            }

            // auto generate name
            if (deviceName == null || deviceName.length() == 0) {
                // An empty name becomes "brand - type".
                deviceName = new StringBuilder(String.valueOf(codesetState.selectedBrand)).append(" - ").append(codesetState.deviceType).toString();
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
	 * Returns the next test. With a real setup map the request must be in READY, DISCOVER or
	 * IN_PROGRESS to advance. Otherwise the current simulated test key is described. Status 1 and
	 * an empty result come back when no key is left or the session is invalid.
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
					// selectedIndex is the simulated test key position; at or past the key count
					// there is nothing left to test.
					if (codesetState.selectedIndex < codesetState.rawData.length) {
						result.CurrentBestMatchCodeIndex = codesetState.pendingIndex;
						result.FunctionId = codesetState.rawData[codesetState.selectedIndex] & 0xff;
						result.FunctionLabel = codesetState.aliases[codesetState.selectedIndex];
					    result.Status = 2;
					    result.CurrentBestMatchCodeIndex = codesetState.pendingIndex;
					    // The candidate count is the codesets left only at a codeset's first key;
					    // for example 10 keys with pendingIndex 4 give 6. Later keys report 1.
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

	/**
	 * Setup map start without a preferred first test key (-1).
	 */
	public SetupMapResult createSetupMap(long sessionId, String sessionKey, int deviceTypeIndex, int metaFeatures, int testKeyKind) {
    	return createSetupMapWithPrimaryTestKey(sessionId, sessionKey, deviceTypeIndex, metaFeatures, testKeyKind, -1);
	}

	/**
	 * Starts a setup map for the brand at deviceTypeIndex and returns its first test. Setup map
	 * data is read for the brand and type suffix and loaded with candidate codesets. When no
	 * usable map exists, any non-A/C type falls back to a simulated map over the brand's codesets.
	 * It returns status 3 when the region has no setup maps, the session or index is invalid, or
	 * online mode is on.
	 */
	SetupMapResult createSetupMapWithPrimaryTestKey(long sessionId, String sessionKey, int deviceTypeIndex, int metaFeatures,
			int testKeyKind, int primaryTestKey) {
		SetupMapResult result = new SetupMapResult();
		logger.info("--- createSetupMapWithPrimaryTestKey");

		// The list is read before the checks, because in province mode it also loads keys and sets
		// learning.
		String[] keys = getSetupMapModels(deviceTypeIndex);
		codesetState.label = null;
		codesetState.signature = null;
		lastStatus = 1;
		if (regionReady
				&& isSessionValid(sessionId, sessionKey)
				&& isValidIndex(keys, deviceTypeIndex)
				&& !codesetState.loaded) {
			cancelLearning();

			// A/C types have no setup map and, as the later check shows, no simulated fallback
			// either.
			boolean airCon = codesetState.deviceType.compareToIgnoreCase("Aircon") == 0;
        	if (airCon) {
        		lastStatus = 1;
        	} else {

	    		String key = keys[deviceTypeIndex];
	    		String brand = getSelectedBrandId();

	    		if (learning) {
	    			brand = "CNS";
	    		}

	    		// reuse the cached setup map data for the same key and brand
	    		byte[] data = codesetState.pendingData;
	    		// The data read last is reused while key + suffix is unchanged; for example "Acme"
	    		// with "TV" is cached as "AcmeTV", the same form isSetupMapAvailable stores.
	    		if (data == null || codesetState.statusText == null
	    				|| codesetState.statusText.compareTo(key + brand) != 0) {
	    			codesetState.statusText = key + brand;
	    			codesetState.pendingData = data = readSetupMapData(key, brand);
	    		}

	    		lastStatus = 1;
				// Data shorter than 8 bytes is treated as no setup map.
				if (data != null && data.length >= 8) {
					try {
						int count = 0;
						// Model-search and province lists already fill keys; otherwise the brand's
						// codesets are loaded now, and that call clears busy.
						if (codesetState.busy && codesetState.keys != null) {
							count = codesetState.keys.length;
						} else if (learning) {
							count = codesetState.keys.length;
						} else {
							retrieveCodesetsByBrand(sessionId, sessionKey, deviceTypeIndex);
						}

			            codesetState.pendingRequest = new SetupCandidate();
			            // Candidates are preset only from verified, model-search or province
			            // lists; otherwise the request keeps what load finds in the map data.
			            if (codesetState.verified || codesetState.busy || learning) {
			            	if (codesetState.keys != null) {
			            		logger.verbose("--- isSetupMapAvailable: from Model search... " + codesetState.keys.length);
			            		codesetState.pendingRequest.setCandidates(codesetState.keys);
			            	}
			            }

						boolean available = codesetState.pendingRequest.load(data);
				        logger.debug("--- Setup Map: loaded for {0}, {1}: {2}", key, brand, available);

				        lastStatus = 1;
				        if (available && codesetState.pendingRequest.getCandidateCount() > 0) {
			                // The route is set only when the map loaded and has at least one
			                // candidate.
			                selectSetupMapRoute(deviceTypeIndex);
			                codesetState.pendingRequest.setFunction(metaFeatures);
			                codesetState.pendingRequest.setKey(testKeyKind);

			                // A label is set only when the primary test key id has one; -1 from
			                // createSetupMap normally gives none.
			                String vendorName = KeyLabelTable.getLabelById(primaryTestKey);
			                if (vendorName != null && vendorName.length() > 0) {
			                	codesetState.pendingRequest.setLabel(vendorName);
			                }

			                codesetState.pendingRequest.prepare();
			                // A fresh token is passed as the key for loading the first candidate
			                // codeset.
			                result = moveToNextSetupTest(new TokenEncoder().encodeToString(QSApp.getPvData()));
			                // Success needs a real first key id; otherwise the simulated fallback
			                // below is tried.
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
            // reuse it. Aircon, refused above, gets no fallback.
            if (lastStatus != 0 && !airCon) {
            	codesetState.releaseLearnData();
            	result = createSimulatedSetupMap(true, 0);
            	if (result != null) {
            		lastStatus = 0;
            	}
            }
		} else {
			// 3 means setup maps are not available for this request.
			lastStatus = 3;
			logger.info("--- Setup Map not available!");
		}

		logResultCode();
		return result;
	}

	/**
	 * Records whether the last test key worked and returns the next step. A real setup map takes
	 * the answer itself and narrows codesetState.keys to the remaining candidates. The simulated
	 * map moves to the next test key of the same codeset on success, and to the next codeset on
	 * failure; Status 7 means a codeset passed every key, and 3 means none is left.
	 */
	public SetupMapResult reportSetupMapTestResult(long sessionId, String sessionKey, boolean result) {
		SetupMapResult setupMapResult = new SetupMapResult();
		boolean bFailed = false;

		// Cancels learning first, so the blaster is free for the next test.
		cancelLearning();
		logger.verbose("--- Setup Map: reportTestResult {0}, ", result);
		if (isSessionValid(sessionId, sessionKey)) {
			if (codesetState.pendingRequest != null) {
	            // The result index is the request's current best code, not a position in the old
	            // keys.
	            SetupMapTestResult status = codesetState.pendingRequest.reportResult(result);
	            logger.verbose("--- Setup Map: function worked: {0}, status: {1}, best code: {2}", result, status.status, status.bestCode);
	            setupMapResult.Status = mapSetupStatus(codesetState.pendingRequest);
	            setupMapResult.CurrentBestMatchCodeIndex = status.index;
	            setupMapResult.CurrentCandidatesCount = codesetState.pendingRequest.getCandidateCount();
	            setupMapResult.CurrentTestKeyIndex = codesetState.pendingRequest.getTestKeyIndex();

	            // update codesets
	            codesetState.keys = codesetState.pendingRequest.getCandidates();
	            lastStatus = 0;
			} else if (codesetState.keys != null && codesetState.keys.length > 0) {
	        	logger.debug("--- Setup Map: Code Index: {0}, Total Codes: {1}, Test Key Index: {2}", codesetState.pendingIndex, codesetState.keys.length, codesetState.selectedIndex);

	        	// determine status
	        	if ((codesetState.pendingIndex + 1) == codesetState.keys.length && result) {
	        		// last code with success
	        		setupMapResult.Status = 7;
	        		// The last codeset passing finishes the run; for example 3 keys with
	        		// pendingIndex 2 and a success give Status 7 at once, without testing its
	        		// other keys.
	        		setupMapResult.CurrentBestMatchCodeIndex = codesetState.pendingIndex;
	        		setupMapResult.CurrentCandidatesCount = 1;
	        		setupMapResult.CurrentTestKeyIndex = codesetState.selectedIndex;
	        		lastStatus = 0;
	        	} else {
	        		if (result) {
	            		// next test key
	            		codesetState.currentIndex = codesetState.pendingIndex;
	    	        	// A pass marks this codeset as the best so far (currentIndex) and moves to
	    	        	// its next key; for example selectedIndex 2 of 3 keys becomes 3, which
	    	        	// reports Status 7.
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
	            	// A fail moves to the next codeset and loads its test keys from key 0; running
	            	// past the last codeset gives null.
	            	codesetState.pendingIndex++;
		            setupMapResult = createSimulatedSetupMap(false, codesetState.pendingIndex);
		            if (setupMapResult == null) {
			            setupMapResult = new SetupMapResult();
			            setupMapResult.Status = 3;
			            // With no codeset left, the best index is the last codeset that passed a
			            // key, or -1 when none did.
			            setupMapResult.CurrentBestMatchCodeIndex = codesetState.currentIndex;
			            setupMapResult.CurrentCandidatesCount = 0;
			            setupMapResult.CurrentTestKeyIndex = -1;
			            lastStatus = 0;
			            // State is released because the run has ended.
			            codesetState.release();
		            }
	            }

	            // getSetupMapIndex reports this stored status for simulated maps.
	            codesetState.lastIndex = setupMapResult.Status;
			}
		} else {
			lastStatus = 1;
		}

		logResultCode();
		return setupMapResult;
	}

	/**
	 * Refreshes the readiness status and returns the service version name.
	 */
	public String getServiceVersion() {
		checkReadiness();
		logResultCode();
		return Service.versionName;
	}

	/**
	 * Builds an XML list of every codeset in codesetState.keys with the labels of its test keys,
	 * loading each codeset in turn through getTestKeys. It returns an empty string for A/C types,
	 * an invalid session, no keys or any error. For two codesets it has the form Codes Count="2"
	 * holding Code elements with Index 0 and 1 and Keys such as "K1,K2".
	 */
	public String getSetupMapCodesXml(long sessionId, String sessionKey) {
		String xml = "";
		if (isSessionValid(sessionId, sessionKey)) {
			if (codesetState.keys != null && codesetState.keys.length > 0) {
				cancelLearning();
				if (codesetState.deviceType.compareTo("Aircon") == 0) {
					lastStatus = 3;
				} else {
					ArrayList<Integer> codes = new ArrayList<Integer>();
					ArrayList<String> keysList = new ArrayList<String>();

					TokenEncoder generator = new TokenEncoder();
					// busy is turned off during the loop, because getTestKeys stops with status 16
					// when the blaster is locked during a model search; the old value is restored
					// afterwards.
					boolean oldBusy = codesetState.busy;
					codesetState.busy = false;
					codesetState.releaseLearnData();
					try {
						for (int i = 0; i < codesetState.keys.length; i++) {
			                // Each call also replaces the test state, so after the loop it
			                // describes the last codeset.
			                String[] tests = getTestKeys(generator.encodeToString(QSApp.getPvData()), i);
			                String list = "";
		                    codes.add(i);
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
				            // A null serializer makes the next line throw, which the outer catch
				            // turns into status 1 and an empty result.
				            serializer = null;
				        }

					    serializer.setOutput(dataStream, "UTF-8");
				        serializer.startDocument("UTF-8", true);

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

	/**
	 * Stops everything on service shutdown: it clears the brand cache, cancels learning, the learn
	 * timer and any firmware update, stops the learn threads and releases the codeset library. An
	 * exception at any step skips the rest and is logged.
	 */
	public void shutdown() {
    	try {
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
	 * Stores a status from outside, for example from the learn helpers, and logs it when it is not
	 * 0.
	 */
	public void setLastStatus(int status) {
		this.lastStatus = status;
		logResultCode();
	}


	
	/**
	 * Adds a learn status callback. Null is ignored, and registration errors are only logged.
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
	public void onLearningStatus(IrErrorCode errCode, byte[] data) {
		// Called by the blaster when a learn ends. It turns the result into a status: 0 learned,
		// 12 failed, 13 timed out, 14 aborted. On success the raw capture is converted into ZipIR
		// data in pendingFunction, including any toggle variants. The status is then broadcast
		// through notifyLearnCompleted.
		logger.info("learningIRStatus : " + ITwoBlaster.toStatus(errCode).toString());
		// The learn is over whatever the outcome, so busy is cleared first.
		busy = false;
		int status = 12;
		// INVALID_DEVICE_TYPE is the blaster's learning-abort status; any other unlisted code
		// reports status 12.
		switch (errCode) {
		default:
			status = 12;
			break;
		case SUCCEEDED:
			// aborting marks an aborted learn here, reported as status 14.
			if(aborting){
				logger.info("learningIRStatus : ABORTED");
				status = 14;
			}
			else{
				// Only a capture longer than 50 bytes with a pending function is analysed;
				// anything shorter drops the pending function and reports 12.
				if (data != null && data.length > 0 && codesetState.pendingFunction != null && data.length > 50) {
					ZipIRWaveforms zipWaveform = new ZipIRWaveforms();
					try {
						logger.debug("learningIRStatus : data length = " + data.length);
						
						// The native analyser fills zipWaveform from the capture and returns 0 on
						// success.
						if (QSNativeLib.QSLearnertoWaveform(data, data.length, zipWaveform) == 0) {
							codesetState.pendingFunction.timestamp = System.currentTimeMillis();
							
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
							// The waveform is stored as ZipIR data under code "O0000", and becomes
							// the first entry of the function's toggle list.
							codesetState.pendingFunction.learnData = waveformBuilder.convertToZipIr("O0000",zipWaveform);
							
							if (codesetState.pendingFunction.learnData != null) {
								codesetState.pendingFunction.entries.add(codesetState.pendingFunction.learnData);
								status = 0;
							}
							else {
								status = 12;
							}

							// For a toggle code, variants 1 to numToggleIndex - 1 are fetched and
							// added; for example numToggleIndex 3 leaves three entries, which
							// transmitLearnedIr then sends in turn.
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
										
										// A variant that converts also sets status 0, even if the
										// main waveform failed to convert.
										byte[] toggleLearnedData = new WaveformBuilder().convertToZipIr("O0000", zipWaveform);
										if(toggleLearnedData != null){
											codesetState.pendingFunction.entries.add(toggleLearnedData);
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
						// An exception leaves status 12, so the pending function is dropped below.
						codesetState.pendingFunction.learnData = null;
					}
				}
				else {
					codesetState.pendingFunction = null;
				}
			}
			break;
		case INVALID_DEVICE_TYPE:
			status = 14;
			break;
		case LEARNING_ERROR_TIMEOUT:
			if(aborting){
				status = 14;
			}
			else{
				// This only runs when aborting is false. lastUpdateTime is reset to 0 after
				// every report, so an unset start time gives a huge delta and yields 13. A delta
				// of 29500 ms or more also gives 13; anything shorter gives 12.
				long delta = System.currentTimeMillis() - lastUpdateTime;
				// For example a timeout reported 30,000 ms after the start gives 13 and one after
				// 10,000 ms gives 12.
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
		// starts with aborting false and no start time. A learn that failed leaves nothing to
		// transmit or save.
		if (status != 0)
			codesetState.pendingFunction = null;
		// The status is stored and broadcast before the timers and flags are reset.
		lastStatus = status;
		notifyLearnCompleted(status);
		lastUpdateTime = 0;
		aborting = false;
	}

	/**
	 * Loads a device's codeset onto the blaster and gives the device its function ids. They come
	 * from the blaster's key map where it has one. On non-iTwo blasters, when nothing else
	 * configured the device, the test key ids in rawData are used instead. deviceId is passed to
	 * loadCodeset as its key, and codesetState.busy decides whether an already loaded codeset is
	 * uploaded again.
	 */
	public void configureDevice(String deviceId, BaseDevice config) {
		// stays false where the raw key data of the selected codeset is to be used instead
		boolean deviceConfigured = false;

		if (config != null && irBlaster != null) {
			logger.info("Configuring device: " + config.name);
			if (loadCodeset(deviceId, config.codesetId, codesetState.busy, config)) {
				// iTwo devices count as configured once the load worked, even with no key ids at
				// all.
				if (irBlaster.getDeviceType() == DeviceModel.iTwo) {
					// The key map of the device's codeset is fetched, never for code "O0000"; the
					// cached one (of the codeset tried last) stays only where that gives none.
					if ("O0000".compareTo(config.codesetId) != 0) {
						int[] keyMap = irBlaster.getKeyMapArray(config.codesetId);
						if (keyMap != null) {
							codesetState.selectionIds = keyMap;
						}
					}
					
					try	{
						
						if(codesetState.selectionIds != null){
							config.setFunctionIds(codesetState.selectionIds);
							logger.info("Configuring device finished: Key Count = " + codesetState.selectionIds.length);
						}
						deviceConfigured = true;
					}
					catch(Exception ex){
						logger.debug(ex);
						deviceConfigured = true;
					}
				}				
				else if ("O0000".compareTo(config.codesetId) != 0){
					try {
						// A non-empty key map configures the device; an empty one leaves it
						// unconfigured, so the rawData fallback below applies.
						int[] codeInfo = irBlaster.getKeyMapArray(config.codesetId);
						if(codeInfo != null && codeInfo.length != 0){
							config.setFunctionIds(codeInfo);
							deviceConfigured = true;
						}
					} 
					catch (Exception e) {
						logger.debug(e);
						// A failure while reading the key map still counts as configured, so no
						// fallback is used.
						deviceConfigured = true;
					}					
				}
				else {
					// "O0000" devices have no key map and need none.
					deviceConfigured = true;
				}
				
			}
			else if (codesetState.selectedName == null || codesetState.selectedName.compareTo(config.codesetId) != 0) {
				// A failed load counts as configured, and skips the fallback, unless the device's
				// codeset is the one just tested.
				deviceConfigured = true;
			}

			if (!deviceConfigured && irBlaster.getDeviceType() != DeviceModel.iTwo && codesetState.rawData != null) {
				int length = 0;
				// rawData bytes become unsigned ids; for example bytes 0x10 and (byte) 0x85 give
				// 16 and 133.
				int[] mapped = new int[codesetState.rawData.length];
				for (byte key : codesetState.rawData) {
					mapped[length++] = 0xFF & key;
				}
				config.setFunctionIds(mapped);
			}
		}
	}

	/**
	 * The device key is checked first and gives 10 when wrong; only then is the id compared with
	 * lastAccessTime, giving INVALID_SESSION when they differ. Success sets lastStatus to 0,
	 * replacing whatever was there.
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
				lastStatus = ResultCodes.INVALID_SESSION;
			}
		}
		else {
			logger.error("!!! Invalid key!!!");
			lastStatus = 10;
		}

		return valid;
	}

	/**
	 * Reports whether a setup run can start for the brand at selectionId and primes the setup map
	 * data cache. Whenever the region has setup maps and online mode is off, the answer is true. A
	 * missing or unusable map only means createSetupMap will fall back to a simulated map. Online
	 * mode or a region without maps gives false with status 0; an invalid session, index or type
	 * gives false with status 1.
	 */
	public boolean isSetupMapAvailable(long accessId, String deviceId, int selectionId) {
		boolean setupMapAvailable = false;
		// Earlier setup state is released before the brand list is read.
		codesetState.release();

		// In province mode this also loads keys and sets learning.
		String[] brands = getSetupMapModels(selectionId);
		setupMapAvailable = false;
		lastStatus = 1;
		logger.debug("--- isSetupMapAvailable");
		if (isSessionValid(accessId, deviceId) && isValidIndex(brands, selectionId) && codesetState.deviceType != null) {
			String brandId = brands[selectionId];
			// A new brand drops cached map data and model-search keys, unless online mode is on.
			if (codesetState.selectedBrand != null && codesetState.selectedBrand.compareTo(brandId) != 0) {
				if (!codesetState.loaded) {
					codesetState.busy = false;
					codesetState.statusText = null;
					codesetState.keys = null;
				}
			}

			if (regionReady && !codesetState.loaded) {
				boolean validKeyIndex = true;
				String brandName = brandId;
				// Model-search and province lists need at least one key; otherwise the brand's
				// codesets are loaded and counted.
				if(codesetState.busy && codesetState.keys != null){
					validKeyIndex = codesetState.keys.length >= 1;
				}
				else if(learning){
					validKeyIndex = codesetState.keys.length >= 1;
				}
				else{
					validKeyIndex = retrieveCodesetsByBrand(accessId, deviceId, selectionId) >= 1;
				}
				
				lastStatus = 1;
				// A/C types and brands without codesets skip the map read and still answer true.
				if (validKeyIndex && codesetState.deviceType.compareToIgnoreCase("Aircon") != 0) {
					
					cancelLearning();
					setupMapAvailable = false;
					
					try {
						String setupMapType = getSelectedBrandId();
						if(learning)
						{
							setupMapType = "CNS";
						}
						// The data and its cache key brandId + suffix are stored here, so
						// createSetupMap reuses them for the same brand.
						codesetState.pendingData = readSetupMapData(brandName, setupMapType);
						codesetState.statusText = brandId + setupMapType;
						
						setupMapAvailable = codesetState.pendingData != null && codesetState.pendingData.length > 0;
						logger.debug("--- isSetupMapAvailable: " + brandName + " " + setupMapType + ": " + setupMapAvailable);
						if (setupMapAvailable) {
							try {
								codesetState.pendingRequest = new SetupCandidate();
								// Model-search and verified keys are given to the request as
								// candidates before the map data is loaded.
								if((codesetState.verified || codesetState.busy) && codesetState.keys != null){
									logger.info("--- isSetupMapAvailable: from Model search... " + codesetState.keys.length);
									codesetState.pendingRequest.load(codesetState.keys);
								}
								// The map counts only when it loads and holds at least one entry;
								// otherwise the answer still becomes true below.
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
							// No map data: the simulated map will be used.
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

				// Every failure on this path is turned into true with status 0, because the
				// simulated map serves as the fallback.
				if(!setupMapAvailable || lastStatus != 0){
					setupMapAvailable = true;
					lastStatus = 0;
					logger.error(" ---- isSetupMapAvailable: using simulated OSM");
				}
			}
			else {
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

	/**
	 * Activates the services for a caller with the right device key and refreshes readiness. A
	 * wrong key gives false with status 10.
	 */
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
	 * Range check for a list that also sets lastStatus to 0 or 1; a null list is always invalid.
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
	 * Same check for arrays, used by nearly every index-taking method here. Note that it
	 * overwrites lastStatus.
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

	/**
	 * Returns the brand XML asset for a language. The region argument is used as the language, and
	 * an empty one becomes the Chinese string in regions 8 and 4. It returns an empty array with
	 * status 2 when the asset is missing.
	 */
	public byte[] getBrandXml(long accessId, String deviceId, String region) {
		byte[] brandXml = new byte[0];

		int status = checkReadiness();
		if (status == 0) {
			if (isSessionValid(accessId, deviceId)) {
				String language = region;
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
				lastStatus = ResultCodes.INVALID_SESSION;
			}
		}
		logResultCode();
		return brandXml;
	}

	/**
	 * Loads the codeset at selectionId onto the blaster and returns its key ids from the blaster's
	 * key map. It returns an empty array for A/C types or failed checks, and null when the blaster
	 * gives no key map.
	 */
	public int[] getCodesetKeys(long accessId, String deviceId, int selectionId) {
		int[] setupKeys = new int[0];

		int status = checkReadiness();
		if (status == 0 && isSessionValid(accessId, deviceId) && codesetState.deviceType.compareTo("Aircon") != 0) {
			
			cancelLearning();
		
			lastStatus = 1;
			if (codesetState.keys != null && selectionId >= 0 && selectionId < codesetState.keys.length) {
				// The test state is reset, so these key ids replace any earlier test keys.
				codesetState.selectedName = codesetState.keys[selectionId];
				codesetState.aliases = new String[0];
				codesetState.rawData = new byte[0];
				codesetState.selectionIds = null;
				codesetState.label = "";
				codesetState.signature = null;
				
				if (irBlaster != null) {
					logger.verbose("test code: " + codesetState.selectedName);

					// The previously tested codeset is removed first unless a saved device uses
					// it.
					removeStaleCodeset();

					if (loadCodeset(deviceId, codesetState.selectedName, false, null)) {
						// selectedPath changes only on a successful load, but status is still 0 once
						// a blaster exists.
						codesetState.selectedPath = codesetState.selectedName;
					}					

					// On iTwo the ZipIR lookup is rebuilt for testFunctionByKeyId, which also sets
					// selectionIds.
					if (irBlaster.getDeviceType() == DeviceModel.iTwo) {
						loadZipIRFunctions(codesetState.selectedName);
					}
					else {
						codesetState.selectionIds = irBlaster.getKeyMapArray(codesetState.selectedName);
					}

					lastStatus = 0;
				}
				else {
					// 2 means there is no blaster to load onto.
					lastStatus = 2;
				}
				logResultCode();

				setupKeys = codesetState.selectionIds;
			}
		}

		return setupKeys;
	}

	/**
	 * All saved A/C devices, without any session or readiness check.
	 */
	public AirConDevice[] getAirConDevices() {
		return deviceManager.getAirConDevices();
	}

	/**
	 * Returns all saved devices. The session id compared is lastAccessTime itself, so only the
	 * device key is actually checked.
	 */
	public Device[] getDevices(String deviceId) {
		Device[] devices;

		int status = checkReadiness();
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

	/**
	 * Starts a setup: it clears the selection state, loads the device type names once, and records
	 * whether the region has setup maps. It returns the type names, which every later selectionId
	 * of a type indexes.
	 */
	public String[] getDeviceTypes(long accessId, String deviceId) {
		int status = checkReadiness();
		if (status == 0) {
			if (isSessionValid(accessId, deviceId)) {
				codesetState.clearState();
				cancelLearning();
				if (!codesetState.hasCodeNames()) {
					codesetState.loadCodeNames();
				}

				if (!setupStarted) {
					setupStarted = true;
				}

				// regionReady gates createSetupMap and isSetupMapAvailable, and is refreshed on
				// each call.
				regionReady = brandProvider.hasSetupMaps();
				
				if (codesetState.codeNames != null) {

					for (String type : codesetState.codeNames) {

						logger.info(" #### Device type: " + type);
					}
					logger.info("Device types count: " + codesetState.codeNames.length);
				}
				lastStatus = 0;
				logResultCode();

				// May return null when no type names could be loaded.
				return codesetState.codeNames;
			}
			else {
				lastStatus = ResultCodes.INVALID_SESSION;
			}
		}

		logResultCode();
		return EMPTY_STRINGS;
	}

	/**
	 * Returns the test key labels of the codeset at selectionId, through loadAirConTestKeys for
	 * A/C types and getTestKeys otherwise. deviceId is passed on as their key.
	 */
	public String[] getModelsByIndex(long accessId, String deviceId, int selectionId) {

		// Learn data is released before any check, so even a refused call drops it.
		codesetState.releaseLearnData();
		if (isSessionValid(accessId, deviceId) && isValidIndex(codesetState.keys, selectionId)) {
			cancelLearning();
			
			try {
				codesetState.signature = null;
				codesetState.label = "";
				// A null deviceType throws inside the try and ends as status 1.
				return codesetState.deviceType.compareTo("Aircon") == 0 ? loadAirConTestKeys(deviceId, selectionId) : getTestKeys(deviceId, selectionId);
			} catch (Exception e) {
				logger.debug(e);
				lastStatus = 1;
			}
		}
		logResultCode();

		return EMPTY_STRINGS;
	}

	/**
	 * Brand search by text for the type at selectionId, locally or online. A query shorter than 2
	 * characters returns the empty array with the status isValidIndex left. The found brands
	 * become the regular labels, so later brand indexes refer to this result.
	 */
	public String[] searchBrands(long accessId, String deviceId, int selectionId, String query, boolean useOnline) {
		String[] choices = EMPTY_STRINGS;

		int status = checkReadiness();
		if (status == 0) {
			if (isSessionValid(accessId, deviceId) && isValidIndex(codesetState.codeNames, selectionId)) {

				if (query != null && query.length() >= 2) {
					// Resets the selection and top-brand state, so the search result is the only
					// brand list in use.
					codesetState.loaded = false;
					codesetState.selectedBrand = "";
					codesetState.model = "";
					codesetState.busy = false;
					codesetState.ready = false;
					codesetState.lastCode = selectionId;
					codesetState.pendingCommand = null;

					codesetState.labels = EMPTY_STRINGS;
					codesetState.values = EMPTY_STRINGS;
					codesetState.verified = false;
					codesetState.deviceType = codesetState.codeNames[selectionId];
					logger.info("--- search Brands : " + codesetState.deviceType + " - " + query + " - " + useOnline);

					// The online search also switches on online mode inside downloadBrands.
					if (useOnline) {
						codesetState.labels = downloadBrands(query);
					}
					else {
						codesetState.labels = brandProvider.getBrands(codesetState.deviceType, query);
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

	/**
	 * Lists the brands of the type at selectionId and resets the setup selection. With deferred
	 * set and a named type, the top-brands list is used (verified); otherwise, or when top brands
	 * are empty, the full brand list is used. A region of "cn", in any case, filters the result
	 * through codesetCache.
	 */
	public String[] getBrandsForType(long accessId, String deviceId, int selectionId, boolean deferred, String region) {
		String[] brands = EMPTY_STRINGS;
		logger.info("    --- getBrands...");
		
		int status = checkReadiness();
		if (status == 0) {
			
			if(!codesetState.hasCodeNames()){
				codesetState.loadCodeNames();
			}
			
			if (isSessionValid(accessId, deviceId) && isValidIndex(codesetState.codeNames, selectionId)) {
				cancelLearning();

				codesetState.resetPosition(false);
				codesetState.loaded = false;
				codesetState.labels = null;
				codesetState.model = "";
				codesetState.statusText = null;
				codesetState.selectedBrand = "";
				codesetState.values = EMPTY_STRINGS;
				codesetState.labels = EMPTY_STRINGS;
				codesetState.ready = false;
				codesetState.busy = false;
				codesetState.lastCode = selectionId;
				
				// verified decides which list every later brand index refers to, here and in the
				// codeset, setup map and search calls.
				if (deferred) {
					codesetState.verified = CodesetNames.isNamedIndex(selectionId);
				}
				else {
					codesetState.verified = false;
				}
				
				codesetState.deviceType = codesetState.codeNames[selectionId];
				codesetState.signature = null;
				codesetState.label = null;
				if(codesetState.verified){
					codesetState.values = brandProvider.getTopBrands(codesetState.deviceType);
					// No top brands falls back to the regular list with verified cleared.
					if(codesetState.values == null || codesetState.values.length == 0){
						codesetState.verified = false;
						codesetState.labels = brandProvider.getBrands(codesetState.deviceType, "");
					}
				}
				else {
					codesetState.labels = brandProvider.getBrands(codesetState.deviceType, "");
				}
				lastStatus = 0;

				brands = codesetState.verified ? codesetState.values : codesetState.labels;

				if(brands != null){
					if (region != null && region.compareToIgnoreCase("cn") == 0) {
						brands = codesetCache.filterCnBrands(brands);
					}				
				}
			
			}
		}

		logResultCode();
		return brands;
	}
	
	/**
	 * Lists online brands for the last device type in the list, using region as the name prefix,
	 * and switches on online mode.
	 */
	public String[] getBrandsFromOnline(long accessId, String deviceId, String region) {
		String[] choices = EMPTY_STRINGS;

		int status = checkReadiness();
		if (status == 0) {			
			if (isSessionValid(accessId, deviceId)) {
				cancelLearning();
				codesetState.loaded = true;
				codesetState.labels = null;
				codesetState.selectedBrand = "";
				codesetState.model = "";
				codesetState.ready = true;
				codesetState.busy = false;
				codesetState.pendingCommand = null;
				// The last type name is used for online brand listing.
				codesetState.lastCode = codesetState.codeNames.length - 1;
				codesetState.deviceType = codesetState.codeNames[codesetState.lastCode];

				codesetState.labels = getOnlineBrands(region);
				lastStatus = 0;

				choices = codesetState.labels;
			}
		}

		logResultCode();
		return choices;
	}

	/**
	 * Refreshes the readiness status and returns the service version code.
	 */
	public int getVersionCode() {
		checkReadiness();
		logResultCode();

		return Service.versionCode;
	}

	/**
	 * Makes the blaster ready for a new learn. With a ready blaster the result is 0 whether it was
	 * idle or busy; when busy, an abort is started or already running. It returns 3 without a
	 * ready blaster and INVALID_SESSION for a bad session.
	 */
	public int prepareLearning(long accessId, String deviceId) {

		lastStatus = 1;
		if (isSessionValid(accessId, deviceId)) {			
			
			if (irBlaster != null && irBlaster.isReady()) {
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
			lastStatus = ResultCodes.INVALID_SESSION;
		}
		
		logResultCode();
		return lastStatus;
	}
	
	/**
	 * Sends one key of the codeset under test by key id. With a key map loaded it sends on iTwo
	 * through the ZipIR lookup, otherwise by codeset and key. With an A/C codeset parsed instead,
	 * it sends that function's data and then waits 350 ms. It returns 1 when nothing is loaded.
	 */
	public int testFunctionByKeyId(long accessId, String deviceId, int funId) {
		
		lastStatus = 1;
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
							// The toggle counter is passed in and read back, so repeated presses
							// of a toggle key alternate between its waveforms.
							zip.setToggleIndex(codesetState.counter);
							lastStatus = irBlaster.sendIR(zip, 0);
							codesetState.counter = zip.getToggleIndex();
						}
						else{
							logger.debug(" --------- testFunctionByKeyIdStartIR: Zip has NO IR Fucntion");
						}
					}
					else {
						logger.debug(" --------- testFunctionByKeyIdStartIR: IR has IR Fucntion");
						lastStatus = irBlaster.sendKey(codesetState.selectedName, funId, 0);
					}
				}
				else if (codesetState.pendingLearn != null) {
					
					if(codesetState.pendingLearn.function != null && codesetState.pendingLearn.learnData != null){
						
						logger.debug("AirCon function data found: " + funId);
						
						AirConIRFunction lookup = codesetState.pendingLearn.function.getFunction(funId);
						if (lookup != null) {
							
							try {
								// A/C function data comes from the codeset library registration
								// made in loadAirConTestKeys.
								byte[] data = CodesetLibrary.getInstance().getFunctionData(lookup.getFunctionType(), lookup.Id);
								if (data != null) {
									lastStatus = irBlaster.sendIRPattern(codesetState.pendingLearn.function.codesetId, Short.valueOf((short) 1), 0, data);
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

	/**
	 * Checks that the device with id locationId has functionId: 0 when it has, 3 for an A/C
	 * device, and 2 for an unknown device or function. A learn still running is cancelled and
	 * reported as 1.
	 */
	public int checkLearnedFunctionSlot(long accessId, String deviceId, int locationId, int functionId) {
		int status = checkReadiness();
		if (status == 0) {
			if (isSessionValid(accessId, deviceId)) {
				if (irBlaster != null && irBlaster.isReady()) {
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
				lastStatus = ResultCodes.INVALID_SESSION;
			}
		}
		logResultCode();
		return lastStatus;
	}



    /**
     * Local model search within a brand that stores the matching codeset ids in codesetState.keys
     * and returns their count. When verified is set, brandIndex refers to the top brands and is
     * mapped by name to its index in the regular list. It returns 0 with status 16 when the driver
     * is busy, and 0 when the text is shorter than 2 characters.
     */
    public int searchCodesetsByBrand(long authKey1, String authKey2, int brandIndex, String searchText) {
        logger.debug("    --- Retrieve codesets by Brand/Model search: " + searchText);
        if (this.checkReadiness() == 0) {
            this.cancelLearning();
            if (this.isDriverBusy()) {
                this.lastStatus = 16;
                this.logResultCode();
                return 0;
            }
            // Any real setup map or combined-brand selection is dropped, so later tests use these
            // search results.
            this.codesetState.pendingRequest = null;
            this.codesetState.pendingCommand = null;
            this.codesetState.busy = true;
            this.codesetState.model = "";
            // The codeset now tested becomes the path that the next removeStaleCodeset removes.
            this.codesetState.selectedPath = this.codesetState.selectedName;
            this.codesetState.finished = false;
            if (this.isSessionValid(authKey1, authKey2) && searchText.length() >= 2) {
                if (this.codesetState.verified) {
                    // Map the chosen alternate brand onto its index in the regular brand list
                    String brandName = "";
                    if (this.isValidIndex(this.codesetState.values, brandIndex)) {
                        brandName = this.codesetState.values[brandIndex];
                    }
                    // Brands are loaded on first use. functionList mirrors the array so a name can be
                    // turned back into an index.
                    if (!this.isValidIndex(this.codesetState.labels, 0)) {
                        this.codesetState.labels = this.brandProvider.getBrands(this.codesetState.deviceType, "");
                        this.codesetState.functionList = new ArrayList();
                        this.codesetState.functionList.addAll(Arrays.asList(this.codesetState.labels));
                        this.logger.info("searching " + brandName);
                    }
                    // A name missing from the regular list gives -1, which fails the check below
                    // with status 2.
                    brandIndex = this.codesetState.functionList.indexOf(brandName);
                    if (!this.isValidIndex(this.codesetState.labels, brandIndex)) {
                        this.logger.error("Failed to find brand: " + brandName + " from regular Brands list");
                        this.lastStatus = 2;
                        this.logResultCode();
                        return 0;
                    }
                }

                if (this.isValidIndex(this.codesetState.labels, brandIndex)) {
                    this.codesetState.selectedBrand = this.codesetState.labels[brandIndex];
                    this.logger.info("searching " + this.codesetState.selectedBrand + " - " + brandIndex);
                    // An empty result still counts as success and returns 0.
                    ArrayList models = this.searchModels(brandIndex, searchText);
                    this.codesetState.keys = (String[]) models.toArray(new String[models.size()]);
                    this.codesetState.selectedName = "";
                    this.lastStatus = 0;
                    this.logResultCode();
                    // The search text is stored only after a successful search, so an empty value means
                    // no search has completed.
                    this.codesetState.model = searchText;
                    return this.codesetState.keys.length;
                }
            }
        }
        this.logResultCode();
        return 0;
    }

    /**
     * Refreshes the readiness status and returns the blaster name, or "UNKNOWN" without a blaster.
     */
    public String getDriverName() {
        this.checkReadiness();
        this.logResultCode();
        return (this.irBlaster != null) ? this.irBlaster.getName() : "UNKNOWN";
    }

    /**
     * Returns the name of the codeset under test, or an empty string with status 1 for an invalid
     * session.
     */
    public String getCurrentSetupMapCodeset(long authKey1, String authKey2) {
        String setUpDevice = "";
        this.lastStatus = 1;
        try {
            if (this.isSessionValid(authKey1, authKey2) && this.codesetState.selectedName != null) {
                setUpDevice = this.codesetState.selectedName;
                this.lastStatus = 0;
            }
            this.logger.debug("--- getCurrentSetupMapTestCodeset: " + setUpDevice);
        } catch (Exception e) {
            this.logger.error(e.toString());
        }

        this.logResultCode();
        return setUpDevice;
    }

    @Override
    public void onLearningStarted() {
        // The blaster waits for the remote's signal; the learned data is now pending.
        this.learnDataPending = true;
    }

    /**
     * Removes a learn status callback; errors are only logged.
     */
    public void unregisterLearnCallback(ILearnIRStatusCallback callback) {
        try {
            this.callbacks.unregister(callback);
            this.logger.debug("unregisterIRLearningStatusCallback");
        } catch (Exception e) {
            this.logger.error("unregisterIRLearningStatusCallback: " + e.toString());
        }
    }

    /**
     * Returns the registration state from QSApp and refreshes the readiness status.
     */
    public boolean isQuicksetRegistered() {
        boolean registered = QSApp.isRegistered();
        this.logger.debug("Quickset SDK registration status = " + registered);
        this.checkReadiness();
        this.logResultCode();
        return registered;
    }

    /**
     * Reads the province and city XML asset whose name is a string resource, and returns its
     * bytes, or an empty array with status 2. The third argument is not read.
     */
    public byte[] getProvinceCityXml(long authKey1, String authKey2, String unused) {
        InputStream stream = null;
        byte[] data = new byte[0];
        int status = this.checkReadiness();
        if (status == 0) {
            if (!isSessionValid(authKey1, authKey2)) {
                this.lastStatus = ResultCodes.INVALID_SESSION;
            } else {
                try {
                    String assetName = this.deviceManager.getService().getResources().getString(R.string.ProvinceCityXMLAssetName);
                    this.logger.info("-- Open province/city translation xml: " + assetName);
                    stream = this.deviceManager.getService().getAssets().open(assetName);
                    if (stream != null) {
                        // The buffer is sized from available(), and a short read is only logged;
                        // the bytes read are still returned.
                        int available = stream.available();
                        if (available > 0) {
                            data = new byte[available];
                            if (stream.read(data, 0, data.length) != available) {
                                Logger.getInstance().error("Get province/city Read error");
                            }
                        }
                        stream.close();
                        stream = null;
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                    this.logger.logException(e);
                } finally {
                    // The finally block closes the stream only when the normal path did not
                    // already close it and set it to null.
                    if (stream != null) {
                        try {
                            stream.close();
                        } catch (Exception e) {
                            e.printStackTrace();
                            this.logger.logException(e);
                        }
                    }
                }

                if (data != null && data.length > 0) {
                    this.lastStatus = 0;
                } else {
                    this.logger.warn("No province/city XML available!");
                    this.lastStatus = 2;
                }
            }
        }

        this.logResultCode();
        return data;
    }

    public String[] getDeviceCategories(long authKey1, String authKey2) {
        this.logger.debug("---- get Device Categories ----");
        int status = this.checkReadiness();
        String[] result;
        if (status != 0) {
            result = EMPTY_STRINGS;
            this.logResultCode();
            return result;
        }

        // On the authorized path the result comes straight from getDeviceTypes, and no
        // result code is logged here.
        if (isSessionValid(authKey1, authKey2)) {
            return this.getDeviceTypes(authKey1, authKey2);
        }

        result = EMPTY_STRINGS;
        this.lastStatus = ResultCodes.INVALID_SESSION;
        this.logResultCode();
        return result;
    }

    /**
     * Status of the last operation, as left by whatever ran most recently.
     */
    public int getStatus() {
        return this.lastStatus;
    }

    /**
     * Returns the blaster's own status after cancelling any running learn, 2 without a blaster, or
     * isSessionValid's code for a bad session.
     */
    public int updateDriverStatus(long authKey1, String authKey2) {
        if (this.isSessionValid(authKey1, authKey2)) {
            if (this.irBlaster != null) {
                if (this.busy) {
                    this.cancelLearning();
                }

                this.lastStatus = this.irBlaster.readStatus();
            } else {
                this.lastStatus = 2;
            }
        }

        this.logResultCode();
        return this.lastStatus;
    }

    /**
     * Removes the saved device with the given id and then hands the blaster the codeset ids of the
     * remaining devices. The manager's removal result is the status, unless resetSetup's readiness
     * check overwrites it.
     */
    public int selectDevice(long authKey1, String authKey2, int deviceId) {
        try {
            if (this.checkReadiness() == 0) {
                this.cancelLearning();
                if (this.isSessionValid(authKey1, authKey2)) {
                    this.lastStatus = this.deviceManager.removeDevice(deviceId);
                    this.resetSetup();
                }
            }
        } catch (Exception e) {
            this.logger.logException(e);
            this.lastStatus = 1;
        }

        this.logResultCode();
        return this.lastStatus;
    }

    /**
     * Renames the device with the given id. Labels longer than 64 characters are cut to their
     * first 63, and a failed save restores the old name with status 1.
     */
    public int renameDevice(long authKey1, String authKey2, int deviceId, String label) {
        if (this.checkReadiness() != 0 || !this.isSessionValid(authKey1, authKey2)) {
            this.logResultCode();
            return this.lastStatus;
        }

        this.cancelLearning();
        BaseDevice device = this.deviceManager.findDeviceById(deviceId);
        if (device == null) {
            this.lastStatus = 2;
        } else {
            String oldLabel = device.name;
            if (label != null && label.length() > 64) {
                label = label.substring(0, 63);
            }

            device.name = label;
            if (this.deviceManager.saveDevices()) {
                this.lastStatus = 0;
            } else {
                device.name = oldLabel;
                this.lastStatus = 1;
                this.logger.error("Failed to edit Device label: " + label);
            }
        }

        this.logResultCode();
        return this.lastStatus;
    }

    /**
     * Version string from QSApp, without any checks.
     */
    public String getSdkVersion() {
        return QSApp.getVersion();
    }

    /**
     * Returns the best codeset so far, from the real setup map or the codeset under test in the
     * simulated one, or an empty string with status 1.
     */
    public String getCurrentSetupMapBestCandidate(long authKey1, String authKey2) {
        String result = "";
        this.lastStatus = 1;
        try {
            if (this.isSessionValid(authKey1, authKey2)) {
                if (this.codesetState.pendingRequest != null) {
                    result = this.codesetState.pendingRequest.getBestCandidate();
                    this.lastStatus = 0;
                } else if (this.codesetState.pendingIndex >= 0 && this.codesetState.keys != null
                        && this.codesetState.pendingIndex < this.codesetState.keys.length) {
                    result = this.codesetState.keys[this.codesetState.pendingIndex];
                    this.lastStatus = 0;
                }
            }

            this.logger.debug("--- getCurrentSetupMapBestCandidate: " + result);
        } catch (Exception e) {
            this.logger.error(e.toString());
        }

        this.logResultCode();
        return result;
    }

    /**
     * Frees memory on request. It drops the auth code, so the next online call authenticates
     * again, and removes every cached brand list except the active profile's.
     */
    public void releaseMemory() {
        try {
            this.logger.error("Setup service releasing memory...");
            this.clearAuthCache();
            if (this.codesetState != null) {
                // Without an active profile or history the whole cache is cleared.
                if (this.codesetState.deviceInfo == null || this.codesetState.history == null) {
                    this.codesetState.cache.clear();
                } else if (this.codesetState.history != null) {
                    // Drop every cached entry except the one of the active device
                    ArrayList staleKeys = new ArrayList();
                    Enumeration keys = this.codesetState.cache.keys();
                    while (keys.hasMoreElements()) {
                        String key = ((String) keys.nextElement());
                        if (this.codesetState.deviceInfo != null && this.codesetState.deviceInfo.name.compareTo(key) == 0) {
                            continue;
                        }

                        staleKeys.add(key);
                    }

                    // Keys are collected first and removed after the enumeration has finished.
                    Iterator iterator = staleKeys.iterator();
                    while (iterator.hasNext()) {
                        this.codesetState.cache.remove(iterator.next());
                    }
                }

                System.gc();
            }
        } catch (Exception e) {
            this.logger.error(e.toString());
        }

    }

    /**
     * Returns true when the service is not ready or there is no blaster (status 2); otherwise it
     * returns the blaster's isAvailable result.
     */
    public boolean isDriverBusy() {
        if (this.checkReadiness() != 0) {
            this.logResultCode();
            return true;
        }

        if (this.irBlaster != null) {
            this.logResultCode();
            return this.irBlaster.isAvailable();
        }

        this.lastStatus = 2;
        this.logResultCode();
        return true;
    }

    /**
     * Readiness code that every entry point relies on: -1 when QSApp is not initialised, 0 when
     * the service is started and the manager is ready, 9 otherwise. It always overwrites
     * lastStatus.
     */
    public int checkReadiness() {
        int code;
        if (!QSApp.isInitialized()) {
            code = -1;
        } else if (QuicksetService.isStarted() && DeviceManager.isReady()) {
            code = 0;
        } else {
            code = 9;
        }

        this.lastStatus = code;
        return code;
    }

    /**
     * Sends the pending learned code for checking. On iTwo it sends the current toggle entry and
     * moves to the next one; for example with 3 entries and index 2 it sends entry 2 and wraps to
     * 0. Other blasters send the learned pattern under code "O0000" and the learn code id. A learn
     * still running is cancelled with status 1, and a missing result gives 2.
     */
    public int transmitLearnedIr(long authKey1, String authKey2) {
        int i = 0;
        if (this.isSessionValid(authKey1, authKey2)) {
            if (this.busy) {
                this.cancelLearning();
                this.logger.error("IR Learning is in process, cancelling IR learing.");
                this.lastStatus = 1;
            } else if (this.codesetState.pendingFunction != null) {
                if (this.codesetState.pendingFunction.learnData != null) {
                    try {
                        if (this.irBlaster.getDeviceType() == DeviceModel.iTwo) {
                            i = this.codesetState.pendingFunction.toggleIndex;
                            // The index is used only when it lies within the entries, so a stored
                            // index past the end sends nothing.
                            if ((this.codesetState.pendingFunction.entries != null) && (i >= 0) && (i < this.codesetState.pendingFunction.entries.size())) {
                                this.logger.error("IR Learning Transmit Toogle: " + i);
                                byte[] toggleData = (byte[]) this.codesetState.pendingFunction.entries.get(i);
                                if (toggleData != null) {
                                    this.lastStatus = this.irBlaster.sendRawIR(toggleData, false);
                                }

                                // Advance to the next toggle, wrapping around at the end
                                i++;
                                if (i >= this.codesetState.pendingFunction.entries.size()) {
                                    i = 0;
                                }

                                this.codesetState.pendingFunction.toggleIndex = i;
                            }
                        } else {
                            this.lastStatus = this.irBlaster.sendIRPattern("O0000", Short.valueOf(this.codesetState.pendingFunction.id), 0, this.codesetState.pendingFunction.learnData);
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                        this.logger.error("NtestLearnedIRFunction: " + e.toString());
                    }
                } else {
                    this.logger.error("No valid learned IR data found!");
                    this.lastStatus = 2;
                }
            } else {
                this.logger.error("No valid Learned IR data to be transmitted!");
                this.lastStatus = 2;
            }
        }

        this.logResultCode();
        return this.lastStatus;
    }

    /**
     * Sends the test key at functionIndex of aliases and rawData. A parsed A/C codeset sends that
     * function's library data and waits 350 ms. Otherwise the blaster sends the key, using
     * currentFunctionId while a real setup map is pending. An index outside aliases gives 2.
     */
    public int testFunction(long authKey1, String authKey2, int functionIndex) {
        if (this.isSessionValid(authKey1, authKey2)) {
            this.cancelLearning();
            if (this.isValidIndex(this.codesetState.aliases, functionIndex)) {
                // The A/C path needs the parsed pair from loadAirConTestKeys and the ready flag it
                // set.
                if ((this.codesetState.pendingLearn != null) && (this.codesetState.pendingLearn.function != null) && (this.codesetState.pendingLearn.learnData != null) && (this.codesetState.ready)) {
                    AirConIRFunction airConFunction = this.codesetState.pendingLearn.function.getFunction(this.codesetState.rawData[functionIndex]);
                    if (airConFunction != null) {
                        try {
                            byte[] functionData = CodesetLibrary.getInstance().getFunctionData(airConFunction.getFunctionType(), airConFunction.Id);
                            if (functionData != null) {
                                this.lastStatus = this.irBlaster.sendIRPattern(this.codesetState.pendingLearn.function.codesetId, Short.valueOf((short) 1), 0, functionData);
                                Thread.sleep(350L);
                            } else {
                                this.lastStatus = 2;
                                this.logger.error("No AirCon function data found: " + airConFunction.Id);
                            }
                        } catch (Exception e) {
                            e.printStackTrace();
                            this.logger.logException(e);
                        }
                    } else {
                        this.logger.error("Failed on lock in IControl.sendIR...");
                        this.lastStatus = 1;
                    }
                } else if (this.irBlaster != null) {
                    if (this.irBlaster.getDeviceType() == DeviceModel.iTwo) {
                        IRFunction function;
                        // In a real setup map the key is the map's current function; otherwise the
                        // rawData byte at the index is used.
                        if (this.codesetState.pendingRequest != null) {
                            function = (IRFunction) this.codesetState.lookup.get(this.currentFunctionId);
                        } else {
                            function = (IRFunction) this.codesetState.lookup.get((int) this.codesetState.rawData[functionIndex]);
                        }

                        if ((function != null) && (function instanceof ZipIRFunction)) {
                            ZipIRFunction zipFunction = ((ZipIRFunction) function);
                            // The toggle counter is carried between presses, as in
                            // testFunctionByKeyId.
                            zipFunction.setToggleIndex(this.codesetState.counter);
                            this.lastStatus = this.irBlaster.sendIR(zipFunction, 0);
                            this.codesetState.counter = zipFunction.getToggleIndex();
                        }
                    } else {
                        if (this.codesetState.pendingRequest != null) {
                            this.lastStatus = this.irBlaster.sendKey(this.codesetState.selectedName, this.currentFunctionId, 0);
                        } else {
                            this.lastStatus = this.irBlaster.sendKey(this.codesetState.selectedName, this.codesetState.rawData[functionIndex], 0);
                        }
                    }
                }
            } else {
                this.logger.error("IR testFunction: INVALID INDEX");
                this.lastStatus = 2;
            }
        }

        this.logResultCode();
        return this.lastStatus;
    }

    /**
     * Online model search within a brand that stores the codeset ids in codesetState.keys and
     * returns their count. keys are cleared first, so every refusal returns 0 with no codesets.
     */
    public int searchModelsByBrand2(long authKey1, String authKey2, int brandIndex, String searchText) {
        String[] brandNames;
        this.logger.debug("    --- Online search models by Brand: " + brandIndex + " - " + searchText);
        this.codesetState.keys = EMPTY_STRINGS;
        int status = this.checkReadiness();
        if (status != 0) {
            this.logResultCode();
            return 0;
        }

        if (this.codesetState.verified) {
            brandNames = this.codesetState.values;
        } else {
            brandNames = this.codesetState.labels;
        }

        // An invalid session, an index outside the active list or a text shorter than 2 characters
        // all give 1.
        if (!this.isSessionValid(authKey1, authKey2) || !this.isValidIndex(brandNames, brandIndex) || searchText.length() < 2) {
            this.lastStatus = 1;
            this.logResultCode();
            return 0;
        }

        this.cancelLearning();
        if (this.isDriverBusy()) {
            this.lastStatus = 16;
            this.logResultCode();
            return 0;
        }

        // Unlike searchCodesetsByBrand, model is left empty after this search.
        this.codesetState.busy = true;
        this.codesetState.model = "";
        this.codesetState.selectedBrand = brandNames[brandIndex];
        this.lastStatus = 0;
        this.logger.debug("    --- Online search models by Brand: " + this.codesetState.selectedBrand + " - " + searchText);
        ArrayList models = this.searchModelsOnline(this.codesetState.selectedBrand, searchText);
        // The option names set by searchModelsOnline stay parallel to these keys.
        this.codesetState.keys = (String[]) models.toArray(new String[models.size()]);
        this.logResultCode();
        return this.codesetState.keys.length;
    }

    /**
     * Refreshes the readiness status and returns the manager's search status.
     */
    public int getDeviceType() {
        this.checkReadiness();
        this.logResultCode();
        return this.deviceManager.getSearchStatus();
    }

    /**
     * Returns the setup map status, despite the method name. A real map gives mapSetupStatus; a
     * simulated one gives the last Status reported; -1 means there is no map or the session is
     * invalid.
     */
    public int getSetupMapIndex(long authKey1, String authKey2) {
        int i = -1;
        this.cancelLearning();
        this.lastStatus = 1;
        if (!this.isSessionValid(authKey1, authKey2)) {
            this.logResultCode();
            return i;
        }

        if (this.codesetState.pendingRequest != null) {
            i = this.mapSetupStatus(this.codesetState.pendingRequest);
            this.lastStatus = 0;
        } else if ((this.codesetState.keys != null) && (this.codesetState.rawData != null)) {
            if (this.codesetState.pendingIndex >= 0) {
                i = this.codesetState.lastIndex;
                this.lastStatus = 0;
            }
        }

        this.logResultCode();
        return i;
    }

    /**
     * Hands the blaster the codeset ids of all stored devices when the service is ready, and
     * returns the resulting status.
     */
    public int resetSetup() {
        if (this.checkReadiness() == 0) {
            this.pushSupportedDeviceTypes();
        }

        this.logResultCode();
        return this.lastStatus;
    }

    /**
     * Number of codesets still in play: the real map's candidate count, or for a simulated map the
     * codesets from pendingIndex on; for example 8 keys at index 3 give 5. It returns -1
     * otherwise.
     */
    public int getSetupMapCandidatesCount(long authKey1, String authKey2) {
        int i = -1;
        this.lastStatus = 1;
        if (!this.isSessionValid(authKey1, authKey2)) {
            this.logResultCode();
            this.logger.debug("--- getSetupMapCandidatesCount: " + i);
            return i;
        }

        if (this.codesetState.pendingRequest != null) {
            i = this.codesetState.pendingRequest.getCandidateCount();
            this.lastStatus = 0;
        } else if ((this.codesetState.keys != null) && (this.codesetState.keys.length > 0)) {
            if (this.codesetState.pendingIndex >= 0) {
                i = this.codesetState.keys.length - this.codesetState.pendingIndex;
                this.lastStatus = 0;
            }
        }

        this.logResultCode();
        this.logger.debug("--- getSetupMapCandidatesCount: " + i);
        return i;
    }

    /**
     * Total count: the real map's total, or for a simulated map the number of test keys of the
     * codeset under test. It returns 0 when neither applies.
     */
    public int getSetupMapTotalCount(long authKey1, String authKey2) {
        this.lastStatus = 1;
        if (this.isSessionValid(authKey1, authKey2)) {
            if (this.codesetState.pendingRequest != null) {
                int i = this.codesetState.pendingRequest.getTotalCount();
                this.lastStatus = 0;
                this.logResultCode();
                return i;
            }

            if (this.codesetState.rawData != null) {
                int i = this.codesetState.rawData.length;
                this.lastStatus = 0;
                this.logResultCode();
                return i;
            }

        }

        this.logResultCode();
        return 0;
    }

    /**
     * Returns the token that transactions are checked against.
     */
    @Override
    public String getInterfaceDescriptor() {
        return DESCRIPTOR;
    }

	/**
	 * Entry point for every client call. It checks the interface token, reads the arguments in the
	 * order the client wrote them, runs the method and writes a no-exception marker and the
	 * result. synchronized lets only one transaction at a time run here. An exception is logged
	 * and the method returns false.
	 */
	@Override
	public synchronized boolean onTransact(int code, Parcel data, Parcel reply,
			int flags) {

		logger.debug("------ ISetup API: " + code);

		// During a firmware update, codes up to 101 are answered with status 4 and nothing is run;
		// code 102 still goes through normally.
		if (isEnabled() && code <= 101) {
			// answer every call with status 4 without running it
			try {
				String desc = DESCRIPTOR;
				data.enforceInterface(desc);

				reply.writeNoException();
				reply.writeInt(4);
				return true;

			} catch (Exception e) {
				logger.error("ISetup: " + e.toString());
			} finally {
				logger.debug("------ ISetup API: done " + code);
			}

			
		} else {
			// Held for the whole dispatch and released in the finally block, also when a case
			// throws.
			QSApp.acquireLock();

			try {

				switch (code) {

				case 1: {
					data.enforceInterface(DESCRIPTOR);
					String name = data.readString();
					reply.writeNoException();

					// Answers 1 when the device key activated the services, 0 otherwise.
					if (activateServices(name))
						reply.writeInt(1);

					else
						// otherwise set return value to 0
						reply.writeInt(0);

				}

					return true;

				case 2: {
					data.enforceInterface(DESCRIPTOR);
					int regionIdx = data.readInt();
					reply.writeNoException();
					reply.writeInt(selectRegion(regionIdx));

				}

					return true;

				case 3: {
					data.enforceInterface(DESCRIPTOR);
					reply.writeNoException();
					reply.writeInt(getVersion());
				}

					return true;

				case 4: {
					data.enforceInterface(DESCRIPTOR);
					reply.writeNoException();
					// Replies with the new session id, which every later session-bound call must
					// send.
					reply.writeLong(updateLastAccessTime());
				}

					return true;

				case 5: {
					data.enforceInterface(DESCRIPTOR);
					reply.writeNoException();
					String serviceVersion = getServiceVersion();
					reply.writeString(serviceVersion);

				}

					return true;

				case 6: {
					data.enforceInterface(DESCRIPTOR);
					reply.writeNoException();
					reply.writeInt(getVersionCode());
				}

					return true;

				case 7: {
					data.enforceInterface(DESCRIPTOR);
					reply.writeNoException();
					reply.writeString(getDriverName());
				}
					return true;

				case 8: {
					data.enforceInterface(DESCRIPTOR);
					String brand = data.readString();
					reply.writeNoException();
					// The string read is used as the device key; Device objects are Parcelable and
					// written as a typed array.
					Parcelable[] models = getDevices(brand);
					reply.writeTypedArray(models, 1);

				}
					return true;

				case 9: {
					data.enforceInterface(DESCRIPTOR);

					long session = data.readLong();
					String sessionKey = data.readString();
					int deviceIndex = data.readInt();
					// The int read is a saved device id, and selectDevice removes that device.
					int result = selectDevice(session, sessionKey, deviceIndex);

					reply.writeNoException();
					reply.writeInt(result);

				}
					return true;

				case 10: {

					data.enforceInterface(DESCRIPTOR);

					long s = data.readLong();
					String k = data.readString();

					String[] list = getDeviceTypes(s, k);
					reply.writeNoException();
					reply.writeStringArray(list);
				}
					return true;

				case 11: {
					data.enforceInterface(DESCRIPTOR);

					int deviceType = getDeviceType();

					reply.writeNoException();
					reply.writeInt(deviceType);
				}
					return true;

				case 12: {

					data.enforceInterface(DESCRIPTOR);

					long session = data.readLong();
					String sessionKey = data.readString();
					int deviceIndex = data.readInt();
					// Regular brands only: no top brands and no region filter.
					String[] list1 = getBrandsForType(session, sessionKey,
							deviceIndex, false, null);
					reply.writeNoException();
					reply.writeStringArray(list1);
				}

					return true;

				case 13: {
					data.enforceInterface(DESCRIPTOR);

					long session = data.readLong();
					String sessionKey = data.readString();
					int model = data.readInt();

					int result = retrieveCodesetsByBrand(session, sessionKey, model);
					reply.writeNoException();
					reply.writeInt(result);

				}
					return true;

				case 14: {

					data.enforceInterface(DESCRIPTOR);

					long session = data.readLong();
					String sessionKey = data.readString();
					int model = data.readInt();
					String filter = data.readString();

					boolean online = false;

					// The online flag is optional; a failing read leaves it false.
					try {
						int onlineRaw = data.readInt();
						online = onlineRaw != 0;
					} catch (Exception e) {

						logger.logException(e);

					}

					logger.error(" ------ getCodesetCount online="
							+ online);

					int codesetCount = 0;

					// Offline searches locally, online uses the online model search.
					if (!online) {
						codesetCount = searchCodesetsByBrand(session,
								sessionKey, model, filter);

					} else {

						codesetCount = searchModelsByBrand2(session,
								sessionKey, model, filter);
					}
					reply.writeNoException();
					reply.writeInt(codesetCount);

				}

					return true;

				case 15: {

					data.enforceInterface(DESCRIPTOR);

					long session = data.readLong();
					String sessionKey = data.readString();
					int deviceIndex = data.readInt();
					Device device = addEmptyIRDevice(session, sessionKey,
							deviceIndex);

					reply.writeNoException();

					// Object replies are written as a 1 marker followed by the parcel, or a single
					// 0 when the result is null.
					if (device != null) {
						reply.writeInt(1);
						device.writeToParcel(reply, 1);

					} else {
						reply.writeInt(0);
					}
				}

					return true;

				case 16: {
					data.enforceInterface(DESCRIPTOR);
					long s = data.readLong();
					String k = data.readString();
					int deviceIdx = data.readInt();
					String newName = data.readString();
					Device device = addDeviceByIndex(s, k, deviceIdx, newName);
					reply.writeNoException();
					if (device != null) {
						reply.writeInt(1);
						device.writeToParcel(reply, 1);
					} else {
						reply.writeInt(0);
					}

				}

					return true;

				case 17: {
					data.enforceInterface(DESCRIPTOR);
					long session = data.readLong();
					String sessionKey = data.readString();
					int deviceIndex = data.readInt();
					String name = data.readString();
					int result = renameDevice(session, sessionKey, deviceIndex,
							name);
					reply.writeNoException();
					reply.writeInt(result);
				}

					return true;

				case 18: {
					data.enforceInterface(DESCRIPTOR);
					long s = data.readLong();
					String k = data.readString();
					int b = data.readInt();
					String[] modelNames = getModelsByIndex(s, k, b);
					reply.writeNoException();
					reply.writeStringArray(modelNames);
				}

					return true;

				case 19: {
					data.enforceInterface(DESCRIPTOR);

					long session = data.readLong();
					String sessionKey = data.readString();

					int timeOut = data.readInt();

					// The int read is the test key index that testFunction sends.
					int result = testFunction(session, sessionKey, timeOut);
					reply.writeNoException();
					reply.writeInt(result);

				}

					return true;

				case 20: {
					data.enforceInterface(DESCRIPTOR);
					long s = data.readLong();
					String k = data.readString();
					int driverStatus = updateDriverStatus(s, k);
					reply.writeNoException();
					reply.writeInt(driverStatus);
				}

					return true;

				case 21: {
					data.enforceInterface(DESCRIPTOR);
					// The reply is INVALID_SESSION unless the session matches, in which case it is
					// the resetSetup status.
					int status = ResultCodes.INVALID_SESSION;
					long s = data.readLong();
					String k = data.readString();
					boolean matched = isSessionValid(s, k);
					if (matched) {
						status = resetSetup();
					}

					reply.writeNoException();
					reply.writeInt(status);
				}

					return true;

				case 22: {
					data.enforceInterface(DESCRIPTOR);
					int status = getStatus();
					reply.writeNoException();
					reply.writeInt(status);
				}

					return true;

				case 23: {
					data.enforceInterface(DESCRIPTOR);
					boolean quickSet = isQuicksetRegistered();
					reply.writeNoException();
					if (quickSet)
						reply.writeInt(1);
					else
						reply.writeInt(0);
				}
					return true;

				case 24: {
					data.enforceInterface(DESCRIPTOR);
					long s = data.readLong();
					reply.writeNoException();
					// Only the session id is checked, not the device key.
					reply.writeInt(checkBrand(s));
				}

					return true;

				case 25: {
					data.enforceInterface(DESCRIPTOR);
					long s = data.readLong();
					String k = data.readString();
					String xml = getSetupMapCodesXml(s, k);
					reply.writeNoException();
					reply.writeString(xml);
					return true;
				}

				case 26: {

					data.enforceInterface(DESCRIPTOR);

					ISetupReadyCallback asInterface = ISetupReadyCallback.Stub
							.asInterface(data.readStrongBinder());
					// Ready callbacks are kept by the manager, not in this class's lists.
					deviceManager.registerSetupCallback(asInterface);
					reply.writeNoException();

				}

					return true;

				case 27: {
					data.enforceInterface(DESCRIPTOR);
					ISetupReadyCallback asInterface = ISetupReadyCallback.Stub
							.asInterface(data.readStrongBinder());
					deviceManager
							.unregisterSetupCallback(asInterface);
					reply.writeNoException();
				}
					return true;

				case 28: {

					data.enforceInterface(DESCRIPTOR);

					long s = data.readLong();
					String k = data.readString();
					String[] deviceCategories = getDeviceCategories(s, k);
					reply.writeNoException();
					reply.writeStringArray(deviceCategories);

				}

					return true;

				case 29: {
					data.enforceInterface(DESCRIPTOR);
					long s = data.readLong();
					String k2 = data.readString();
					int p = data.readInt();

					// May write null when the blaster gave no key map.
					int[] routes = getCodesetKeys(s, k2, p);
					reply.writeNoException();
					reply.writeIntArray(routes);
				}
					return true;

				case 30: {

					data.enforceInterface(DESCRIPTOR);
					long session = data.readLong();
					String sessionKey = data.readString();
					int provinceCode = data.readInt();
					// Fetching cities also selects the province.
					int cityCount = getCityCount(session, sessionKey,
							provinceCode);
					reply.writeNoException();
					reply.writeInt(cityCount);

				}

					return true;

				case 31: {

					data.enforceInterface(DESCRIPTOR);

					long sessionB;
					String sessionK;
					sessionB = data.readLong();
					sessionK = data.readString();

					String filePath = "";
					// The language string is optional; without it getBrandXml applies the region
					// default.
					try {
						filePath = data.readString();
					} catch (Exception ex) {
						filePath = "";
					}

					byte[] xmlB = getBrandXml(sessionB, sessionK,
							filePath);
					reply.writeNoException();
					reply.writeByteArray(xmlB);

				}

					return true;

				case 32: {
					data.enforceInterface(DESCRIPTOR);
					long session = data.readLong();
					String sessionKey = data.readString();
					int pos = data.readInt();

					// Written as 1 or 0.
					boolean result = isSetupMapAvailable(session, sessionKey, pos);
					reply.writeNoException();
					reply.writeInt(result ? 1 : 0);

				}

					return true;

				case 33: {
					data.enforceInterface(DESCRIPTOR);
					long s1 = data.readLong();
					String k1 = data.readString();
					int sel_setupMap = data.readInt();
					int location1 = data.readInt();
					int location2 = data.readInt();

					// The three ints are the type index, meta features and test key kind, in that
					// order.
					SetupMapResult result = createSetupMap(s1, k1, sel_setupMap,
							location1, location2);

					reply.writeNoException();

					if (result != null) {
						reply.writeInt(1);
						result.writeToParcel(reply, 1);

					} else {
						reply.writeInt(0);
					}

				}
					return true;

				case 34: {
					data.enforceInterface(DESCRIPTOR);
					long s1 = data.readLong();
					String k1 = data.readString();
					// Any non-zero int counts as the test key having worked.
					boolean worked = data.readInt() != 0;

					SetupMapResult result = reportSetupMapTestResult(s1, k1,
							worked);

					reply.writeNoException();

					if (result != null) {
						reply.writeInt(1);
						result.writeToParcel(reply, 1);

					} else {
						reply.writeInt(0);
					}

				}
					return true;

				case 35: {
					data.enforceInterface(DESCRIPTOR);
					long s1 = data.readLong();
					String k1 = data.readString();

					SetupMapResult setupMapResult = getNextSetupMapTest(s1, k1);

					reply.writeNoException();

					if (setupMapResult != null) {
						reply.writeInt(1);
						setupMapResult.writeToParcel(reply, 1);

					} else {
						reply.writeInt(0);
					}

				}
					return true;

				case 36: {
					data.enforceInterface(DESCRIPTOR);
					long s1 = data.readLong();
					String k1 = data.readString();

					Device device1 = addCurrentSetupMapDevice(s1, k1);

					reply.writeNoException();

					if (device1 != null) {
						reply.writeInt(1);
						device1.writeToParcel(reply, 1);

					} else {
						reply.writeInt(0);
					}

				}
					return true;

				case 37: {

					data.enforceInterface(DESCRIPTOR);
					long s = data.readLong();
					String k = data.readString();
					// The third string is the device name.
					String sessionKey = data.readString();

					Device device = addDeviceFromSetupMap(s, k, sessionKey);

					reply.writeNoException();

					if (device != null) {
						reply.writeInt(1);
						device.writeToParcel(reply, 1);

					} else {
						reply.writeInt(0);
					}

				}
					return true;

				case 38: {

					data.enforceInterface(DESCRIPTOR);
					long s = data.readLong();
					String k = data.readString();
					int index = getSetupMapIndex(s, k);

					reply.writeNoException();
					reply.writeInt(index);

				}

					return true;

				case 39: {
					data.enforceInterface(DESCRIPTOR);
					String brandName = data.readString();

					String modelName = data.readString();
					// The first string is the sample that selectIRPort checks, the second the port
					// name.
					int ret = selectIRPort(brandName, modelName);
					reply.writeNoException();
					reply.writeInt(ret);
				}

					return true;

				case 40: {
					data.enforceInterface(DESCRIPTOR);
					String sdkVersion = getSdkVersion();
					reply.writeNoException();
					reply.writeString(sdkVersion);
				}

					return true;

				case 41: {

					data.enforceInterface(DESCRIPTOR);

					long s2 = data.readLong();
					String k2 = data.readString();
					int status = startIrLearning(s2, k2);
					reply.writeNoException();
					reply.writeInt(status);

				}

					return true;

				case 42: {

					data.enforceInterface(DESCRIPTOR);

					long s2 = data.readLong();
					String k2 = data.readString();

					int model = prepareLearning(s2, k2);
					reply.writeNoException();
					reply.writeInt(model);

				}

					return true;

				case 43: {
					data.enforceInterface(DESCRIPTOR);

					long s2 = data.readLong();
					String k2 = data.readString();
					int configId = data.readInt();
					String functionName = data.readString();
					int result = addLearnedIrFunction(s2, k2, configId, functionName);
					reply.writeNoException();
					reply.writeInt(result);
				}

					return true;

				case 44: {
					data.enforceInterface(DESCRIPTOR);
					long s2 = data.readLong();
					String k2 = data.readString();
					int configId = data.readInt();
					int functionId = data.readInt();
					int result = editLearnedIrFunction(s2, k2, configId, functionId);
					reply.writeNoException();
					reply.writeInt(result);

				}

					return true;

				case 45: {

					data.enforceInterface(DESCRIPTOR);
					long s3 = data.readLong();
					String k3 = data.readString();
					int locationId = data.readInt();
					int flag = data.readInt();
					// The second int is the function id checked, and the reply replaces it with
					// the status.
					flag = checkLearnedFunctionSlot(s3, k3, locationId, flag);
					reply.writeNoException();
					reply.writeInt(flag);
				}

					return true;

				case 46:
					data.enforceInterface(DESCRIPTOR);
					// Binder callbacks arrive as strong binders and are wrapped with
					// Stub.asInterface.
					ILearnIRStatusCallback learnRawCallback = ILearnIRStatusCallback.Stub
							.asInterface(data.readStrongBinder());
					registerLearnCallback(learnRawCallback);
					reply.writeNoException();

					return true;

				case 47:
					data.enforceInterface(DESCRIPTOR);
					learnRawCallback = ILearnIRStatusCallback.Stub
							.asInterface(data.readStrongBinder());
					unregisterLearnCallback(learnRawCallback);
					reply.writeNoException();

					return true;

				case 48: {
					data.enforceInterface(DESCRIPTOR);
					boolean ready = false;
					if (irBlaster != null)
						ready = irBlaster.isReady();

					reply.writeNoException();
					if (ready)
						reply.writeInt(1);
					else
						reply.writeInt(0);
				}

					return true;

				case 49: {

					data.enforceInterface(DESCRIPTOR);
					// Arguments are read in call order: session id, key, model, brand and name.
					Device device = addCustomDevice(data.readLong(),
							data.readString(), data.readString(),
							data.readString(), data.readString());
					reply.writeNoException();
					if (device != null) {
						reply.writeInt(1);
						device.writeToParcel(reply, 1);
					} else {
						reply.writeInt(0);
					}
				}
					return true;

				case 50: {

					data.enforceInterface(DESCRIPTOR);
					int transmitLearnedIr = transmitLearnedIr(data.readLong(),
							data.readString());
					reply.writeNoException();
					reply.writeInt(transmitLearnedIr);
				}

					return true;

				case 51:
					data.enforceInterface(DESCRIPTOR);
					int setupMapCount = getSetupMapTotalCount(
							data.readLong(), data.readString());
					reply.writeNoException();
					reply.writeInt(setupMapCount);

					return true;

				case 53: {

					data.enforceInterface(DESCRIPTOR);

					// Arguments in order: session id, key, brand, model, name and codeset name.
					Device dev = addDeviceByCodeset(data.readLong(),
							data.readString(), data.readString(),
							data.readString(), data.readString(),
							data.readString());

					reply.writeNoException();

					if (dev != null) {
						reply.writeInt(1);
						dev.writeToParcel(reply, 1);

					} else {
						reply.writeInt(0);
					}

				}
					return true;

				case 54: {
					data.enforceInterface(DESCRIPTOR);
					long sessionId = data.readLong();
					String sessionKey = data.readString();
					byte[] firmwareData = null;
					// The length is checked against the bytes left before allocating.
					// readByteArray(byte[]) reads the array's own length prefix and throws if it
					// differs from the buffer size.
					int length = data.readInt();
					if (length > 0) {
						logger.info(" -------- Firmware length = " + length);
						if (length > data.dataAvail())
							throw new IllegalArgumentException(
									"Firmware length exceeds parcel data: " + length);
						firmwareData = new byte[length];
						data.readByteArray(firmwareData);
					}

					IFirmwareUpdateCallback firmwareCallback = IFirmwareUpdateCallback.Stub
							.asInterface(data.readStrongBinder());

					// The length is passed as outBufferId, which must be positive for an update to
					// start.
					int status = updateFirmware(sessionId, sessionKey, length,
							firmwareData, firmwareCallback);
					reply.writeNoException();
					reply.writeInt(status);
				}
					return true;

				case 55: {

					data.enforceInterface(DESCRIPTOR);

					AirConDevice device = addAirConDevice(data.readLong(),
							data.readString(), data.readString(),
							data.readString(), data.readString());

					reply.writeNoException();

					if (device != null) {
						reply.writeInt(1);
						device.writeToParcel(reply, 1);

					} else {
						reply.writeInt(0);
					}

				}

					return true;

				case 58: {
					data.enforceInterface(DESCRIPTOR);
					AirConDevice device = addAirConDeviceByCodeset(
							data.readLong(), data.readString(),
							data.readString(), data.readString());
					reply.writeNoException();
					if (device != null) {
						reply.writeInt(1);
						device.writeToParcel(reply, 1);
					} else {
						reply.writeInt(0);

					}

				}

					return true;

				case 59: {

					data.enforceInterface(DESCRIPTOR);
					AirConDevice device = addAirConDeviceByIndex(
							data.readLong(), data.readString(),
							data.readString(), data.readInt());

					reply.writeNoException();
					if (device != null) {
						reply.writeInt(1);
						device.writeToParcel(reply, 1);
					} else {
						reply.writeInt(0);

					}

				}
					return true;

				case 60: {
					data.enforceInterface(DESCRIPTOR);
					long session = data.readLong();
					String sessionKey = data.readString();
					int deviceIndex = data.readInt();
					// Top brands are allowed, and the empty region means no "cn" filter.
					String extra = "";
					String[] list = getBrandsForType(session, sessionKey,
							deviceIndex, true, extra);
					reply.writeNoException();
					reply.writeStringArray(list);
				}

					return true;

				case 61: {
					data.enforceInterface(DESCRIPTOR);
					long session = data.readLong();
					String sessionKey = data.readString();
					int deviceIndex = data.readInt();
					// Here the flag comes before the filter, the reverse of code 62.
					boolean sort = data.readInt() != 0;
					String filter = data.readString();
					String[] list = getBrandsForType(session, sessionKey,
							deviceIndex, sort, filter);
					reply.writeNoException();
					reply.writeStringArray(list);
				}

					return true;

				case 62: {
					data.enforceInterface(DESCRIPTOR);
					long session = data.readLong();
					String sessionKey = data.readString();
					int deviceIndex = data.readInt();
					// The filter comes before the flag.
					String filter = data.readString();
					boolean sort = data.readInt() != 0;
					String[] list = searchBrands(session, sessionKey,
							deviceIndex, filter, sort);
					reply.writeNoException();
					reply.writeStringArray(list);
				}

					return true;
				case 63: {
					data.enforceInterface(DESCRIPTOR);
					int setIndex = data.readInt();
					// Removes the codeset at the index read from the codeset library; no result
					// value is written.
					CodesetLibrary.getInstance().removeCodeset(setIndex);
					reply.writeNoException();
					return true;
				}

				case 64: {
					data.enforceInterface(DESCRIPTOR);
					AirConDevice airConDevice = addAirConDeviceFromSetupMap(
							data.readLong(), data.readString(),
							data.readString());
					reply.writeNoException();
					if (airConDevice != null) {
						reply.writeInt(1);
						airConDevice.writeToParcel(reply, 1);
					} else {
						reply.writeInt(0);
					}
					return true;
				}

				case 65: {
					data.enforceInterface(DESCRIPTOR);
					long session = data.readLong();
					String sessionKey = data.readString();
					byte[] bytes = exportConfiguration(session, sessionKey);
					reply.writeNoException();
					reply.writeByteArray(bytes);
					return true;
				}

				case 66: {
					data.enforceInterface(DESCRIPTOR);
					long session = data.readLong();
					String sessionKey = data.readString();
					int length = data.readInt();
					int result = 1;
					// A length of 0 or less gives 1 without reading any bytes.
					if (length > 0) {
						// Checked against the bytes left before allocating, as in code 54.
						if (length > data.dataAvail())
							throw new IllegalArgumentException(
									"Config length exceeds parcel data: " + length);
						byte[] data2 = new byte[length];
						data.readByteArray(data2);
						result = importDeviceConfig(session, sessionKey, data2);
					}
					reply.writeNoException();
					reply.writeInt(result);
					return true;
				}

				case 67: {
					data.enforceInterface(DESCRIPTOR);
					long session = data.readLong();
					String sessionKey = data.readString();
					String[] countries = getCountriesForProvinces(session,
							sessionKey);
					reply.writeNoException();
					reply.writeStringArray(countries);
					return true;
				}

				case 68: {
					data.enforceInterface(DESCRIPTOR);
					long session = data.readLong();
					String sessionKey = data.readString();
					int countryIndex = data.readInt();
					String[] provinces = getProvincesByCountry(session,
							sessionKey, countryIndex);
					reply.writeNoException();
					reply.writeStringArray(provinces);
					return true;
				}

				case 69: {
					data.enforceInterface(DESCRIPTOR);
					long session = data.readLong();
					String sessionKey = data.readString();
					int provinceIndex = data.readInt();
					String[] cities = getCitiesByProvince(session, sessionKey,
							provinceIndex);
					reply.writeNoException();
					reply.writeStringArray(cities);
					return true;
				}

				case 70: {
					data.enforceInterface(DESCRIPTOR);
					long session = data.readLong();
					String sessionKey = data.readString();
					int cityIndex = data.readInt();
					String[] providers = getProvidersByCity(session, sessionKey,
							cityIndex);
					reply.writeNoException();
					reply.writeStringArray(providers);
					return true;
				}

				case 71: {
					data.enforceInterface(DESCRIPTOR);
					long session = data.readLong();
					String sessionKey = data.readString();
					int provinceIndex = data.readInt();
					String[] providers = getProvidersByProvince(session,
							sessionKey, provinceIndex);
					reply.writeNoException();
					reply.writeStringArray(providers);
					return true;
				}

				case 72: {
					data.enforceInterface(DESCRIPTOR);
					long session = data.readLong();
					String sessionKey = data.readString();
					int providerIndex = data.readInt();
					int countForProvider = getCodesetCountByProvider(session,
							sessionKey, providerIndex);
					reply.writeNoException();
					reply.writeInt(countForProvider);
					return true;
				}

				case 73: {
					data.enforceInterface(DESCRIPTOR);
					long sessionId = data.readLong();
					String sessionKey = data.readString();
					String filePath = "";
					try {
						filePath = data.readString();
					} catch (Exception e) {
						Logger.getInstance().error(e.toString());
					}
					byte[] xmlBytes = getProvinceCityXml(sessionId, sessionKey,
							filePath);
					reply.writeNoException();
					reply.writeByteArray(xmlBytes);
				}
					return true;

				case 101: {
					data.enforceInterface(DESCRIPTOR);
					String type = data.readString();
					String data1 = data.readString();
					// The first string is passed as loadCodeset's key and the second is the
					// codeset name.
					boolean loaded = loadCodeset(type, data1, false, null);
					// The reply is written before the codeset is removed, so the client gets the
					// load result even if the removal fails.
					if (loaded) {
						reply.writeNoException();
						reply.writeInt(1);

					} else {
						reply.writeNoException();
						reply.writeInt(0);
					}

					// A codeset loaded only for this check is removed from the blaster again.
					if (loaded == true) {
						try {
							logger.debug("Remove: " + data1);
							irBlaster.removeCodeset(data1);
						} catch (Exception e) {
							logger.logException(e);

						}
					}

				}

					return true;

				case 102: {
					data.enforceInterface(DESCRIPTOR);
					long sessionId = data.readLong();
					String sessionKey = data.readString();
					String filePath = data.readString();
					int size = data.readInt();
					// A negative size or one past the bytes left throws, which the catch below
					// turns into a false return.
					if (size < 0 || size > data.dataAvail())
						throw new IllegalArgumentException(
								"Invalid data size: " + size);
					byte[] bytes = new byte[size];
					data.readByteArray(bytes);
					AirConDevice device = addAirConDeviceByData(sessionId,
							sessionKey, filePath, bytes);
					reply.writeNoException();
					if (device != null) {
						reply.writeInt(1);
						device.writeToParcel(reply, 1);
					} else {
						reply.writeInt(0);
					}

				}
					return true;

				// Unknown codes are logged and still acknowledged with true, with no reply data.
				default:
					logger.info("------ ISetup API: not supported: " + code);
					return true;
				}

			} catch (Exception e) {
				// Exceptions in any case end here, after which the finally block releases the lock
				// and the method returns false.
				logger.error("ISetup: " + e.toString());
			} finally {
				QSApp.releaseLock();
				logger.debug("------ ISetup API: done " + code);
			}

		}

		// Reached after an exception in either branch.
		return false;

	}



	// Rethrows any Throwable without the compiler requiring it to be declared or caught.
	private static <T extends Throwable> RuntimeException rethrow(Throwable thrown) throws T {
		// The unchecked cast to T lets a checked Throwable be thrown from a method that does not
		// declare it.
		throw (T) thrown;
	}

}
