package com.elvora.control.core;

import android.os.Binder;
import android.os.RemoteCallbackList;
import com.elvora.codeset.CodesetLibrary;
import com.elvora.control.ILearnIRStatusCallback;
import com.elvora.control.IRFunction;
import com.elvora.driver.ControlServiceInterface;
import com.elvora.driver.DeviceModel;
import com.elvora.logging.Logger;
import com.elvora.quicksetsdk.zteitwo.R;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Enumeration;
import java.util.Iterator;

/**
 * Binder-side setup service. Most calls store their result in lastStatus, which getStatus returns,
 * and log it through logResultCode.
 */
public class SetupService extends Binder implements ControlServiceInterface {
    public static String DESCRIPTOR = "";
    static final int RESULT_CODE_54 = 54;
    static final int RESULT_CODE_60 = 60;
    private static final String OTHERS_BRAND_NAME = "Others";
    private static final String NO_BRAND = "no brand";
    static final int RESULT_CODE_7 = 7;
    static final int RESULT_CODE_8 = 8;
    static final int RESULT_CODE_12 = 12;
    static final int RESULT_CODE_6 = 6;
    private static final String[] EMPTY_STRINGS = new String[0];

    DeviceState codesetState = new DeviceState();
    int lastStatus = 0;
    Logger logger = null;

    private final RemoteCallbackList learnCallbacks = new RemoteCallbackList();
    private int currentFunctionId = 0;
    boolean busy = false;
    private boolean initialized = false;
    private long lastUpdateTime = 0;
    private boolean busy2 = false;
    private String apiKey = "";
    private long authTime = 0;
    boolean learnDataPending = false;

    IrBlaster irBlaster;
    private DeviceManager deviceManager;
    private QuicksetService brandProvider;

    /**
     * Returns the number of matching candidates, or 0 on any failure, with lastStatus giving the
     * reason. The current setup is cleared before authorization and search length are checked, so
     * a rejected call still resets it.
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
            this.codesetState.currentSetup = null;
            this.codesetState.currentDevice = null;
            this.codesetState.searchMode = true;
            this.codesetState.searchText = "";
            // Keeps the previous selection before selectedName is cleared after a successful
            // search.
            this.codesetState.previousName = this.codesetState.selectedName;
            this.codesetState.setupStarted = false;
            if (this.isAuthorized(authKey1, authKey2) && searchText.length() >= 2) {
                if (this.codesetState.useAltBrands) {
                    // Map the chosen alternate brand onto its index in the regular brand list
                    String brandName = "";
                    if (this.isValidIndex(this.codesetState.altBrands, brandIndex)) {
                        brandName = this.codesetState.altBrands[brandIndex];
                    }
                    // Brands are loaded on first use. brandList mirrors the array so a name can be
                    // turned back into an index.
                    if (!this.isValidIndex(this.codesetState.brands, 0)) {
                        this.codesetState.brands = this.brandProvider.getBrands(this.codesetState.deviceType, "");
                        this.codesetState.brandList = new ArrayList();
                        this.codesetState.brandList.addAll(Arrays.asList(this.codesetState.brands));
                        this.logger.info("searching " + brandName);
                    }
                    // indexOf gives -1 when the name is absent, including the empty name left by
                    // an invalid alternate index. The check below then reports status 2.
                    brandIndex = this.codesetState.brandList.indexOf(brandName);
                    if (!this.isValidIndex(this.codesetState.brands, brandIndex)) {
                        this.logger.error("Failed to find brand: " + brandName + " from regular Brands list");
                        this.lastStatus = 2;
                        this.logResultCode();
                        return 0;
                    }
                }

                if (this.isValidIndex(this.codesetState.brands, brandIndex)) {
                    this.codesetState.selectedBrand = this.codesetState.brands[brandIndex];
                    this.logger.info("searching " + this.codesetState.selectedBrand + " - " + brandIndex);
                    ArrayList models = this.searchModels(brandIndex, searchText);
                    this.codesetState.candidates = (String[]) models.toArray(new String[models.size()]);
                    this.codesetState.selectedName = "";
                    this.lastStatus = 0;
                    this.logResultCode();
                    // searchText is stored only after a successful search, so an empty value means
                    // no search has completed.
                    this.codesetState.searchText = searchText;
                    return this.codesetState.candidates.length;
                }
            }
        }
        this.logResultCode();
        return 0;
    }

    public String getDriverName() {
        this.checkReadiness();
        this.logResultCode();
        return (this.irBlaster != null) ? this.irBlaster.getName() : "UNKNOWN";
    }

    /**
     * Status starts at 1 and an empty string is returned, unless the caller is authorized and a
     * name is selected.
     */
    public String getCurrentSetupMapCodeset(long authKey1, String authKey2) {
        String setUpDevice = "";
        this.lastStatus = 1;
        try {
            if (this.isAuthorized(authKey1, authKey2) && this.codesetState.selectedName != null) {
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
    public void requestStop() {
        // Only sets the flag and does not stop anything directly.
        this.learnDataPending = true;
    }

    public void unregisterLearnCallback(ILearnIRStatusCallback callback) {
        try {
            this.learnCallbacks.unregister(callback);
            this.logger.debug("unregisterIRLearningStatusCallback");
        } catch (Exception e) {
            this.logger.error("unregisterIRLearningStatusCallback: " + e.toString());
        }
    }

    public boolean isQuicksetRegistered() {
        boolean registered = QSApp.isRegistered();
        this.logger.debug("Quickset SDK registration status = " + registered);
        this.checkReadiness();
        this.logResultCode();
        return registered;
    }

    /**
     * Returns the province/city asset bytes, or an empty array. Status 6 means not authorized.
     */
    public byte[] getProvinceCityXml(long authKey1, String authKey2, String unused) {
        InputStream stream = null;
        byte[] data = new byte[0];
        int status = this.checkReadiness();
        if (status == 0) {
            if (!isAuthorized(authKey1, authKey2)) {
                this.lastStatus = RESULT_CODE_6;
            } else {
                try {
                    String assetName = this.deviceManager.getContext().getResources().getString(R.string.ProvinceCityXMLAssetName);
                    this.logger.info("-- Open province/city translation xml: " + assetName);
                    stream = this.deviceManager.getContext().getAssets().open(assetName);
                    if (stream != null) {
                        int available = stream.available();
                        if (available > 0) {
                            data = new byte[available];
                            // The buffer is sized from available(), and a short read is only
                            // logged.
                            if (stream.read(data, 0, data.length) != available) {
                                Logger.getInstance().error("Get province/city Read error");
                            }
                        }
                        stream.close();
                        // Cleared after closing so the finally block does not close the stream a
                        // second time.
                        stream = null;
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                    this.logger.logException(e);
                } finally {
                    if (stream != null) {
                        try {
                            stream.close();
                        } catch (Exception e) {
                            e.printStackTrace();
                            this.logger.logException(e);
                        }
                    }
                }

                // Success depends only on getting a non-empty buffer. An empty or unreadable asset
                // returns the empty array with status 2.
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

        // On the authorized path the result comes straight from listDeviceCategories, and no
        // result code is logged here.
        if (isAuthorized(authKey1, authKey2)) {
            return this.listDeviceCategories(authKey1, authKey2);
        }

        result = EMPTY_STRINGS;
        this.lastStatus = RESULT_CODE_6;
        this.logResultCode();
        return result;
    }

    public int getStatus() {
        return this.lastStatus;
    }

    /**
     * An ongoing learn is cancelled before the driver status is read. Without an irBlaster the
     * status is 2.
     */
    public int updateDriverStatus(long authKey1, String authKey2) {
        if (this.isAuthorized(authKey1, authKey2)) {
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
     * Removes the device with this id through deviceManager, then resets the setup state. Any
     * exception gives status 1.
     */
    public int selectDevice(long authKey1, String authKey2, int deviceId) {
        try {
            if (this.checkReadiness() == 0) {
                this.cancelLearning();
                if (this.isAuthorized(authKey1, authKey2)) {
                    this.lastStatus = this.deviceManager.removeDevice(deviceId);
                    // resetSetup runs checkReadiness again and overwrites lastStatus, so the
                    // returned status is resetSetup's, not the result of removeDevice.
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

    public int renameDevice(long authKey1, String authKey2, int deviceId, String label) {
        if (this.checkReadiness() != 0 || !this.isAuthorized(authKey1, authKey2)) {
            this.logResultCode();
            return this.lastStatus;
        }

        this.cancelLearning();
        BaseDevice device = this.deviceManager.findDeviceById(deviceId);
        if (device == null) {
            this.lastStatus = 2;
        } else {
            String oldLabel = device.label;
            // Labels longer than 64 characters are cut to their first 63. A 70-character label
            // becomes 63 characters, while one of exactly 64 is kept whole.
            if (label != null && label.length() > 64) {
                label = label.substring(0, 63);
            }

            device.label = label;
            if (this.deviceManager.saveDevices()) {
                this.lastStatus = 0;
            } else {
                // Restores the old label when saving fails, so the label in memory matches what
                // was stored.
                device.label = oldLabel;
                this.lastStatus = 1;
                this.logger.error("Failed to edit Device label: " + label);
            }
        }

        this.logResultCode();
        return this.lastStatus;
    }

    public String getSdkVersion() {
        return QSApp.getVersion();
    }

    /**
     * Prefers the pending request's best candidate. Otherwise candidates[pendingIndex] is used
     * only when the index is in range, and an empty string with status 1 is returned if not.
     */
    public String getCurrentSetupMapBestCandidate(long authKey1, String authKey2) {
        String result = "";
        this.lastStatus = 1;
        try {
            if (this.isAuthorized(authKey1, authKey2)) {
                if (this.codesetState.pendingRequest != null) {
                    result = this.codesetState.pendingRequest.getBestCandidate();
                    this.lastStatus = 0;
                } else if (this.codesetState.pendingIndex >= 0 && this.codesetState.candidates != null
                        && this.codesetState.pendingIndex < this.codesetState.candidates.length) {
                    result = this.codesetState.candidates[this.codesetState.pendingIndex];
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
     * When both an active device and its data are set, only the active device's cache entry is
     * kept. Otherwise the whole cache is cleared.
     */
    public void releaseMemory() {
        try {
            this.logger.error("Setup service releasing memory...");
            this.clearAuthCache();
            if (this.codesetState != null) {
                if (this.codesetState.activeDevice == null || this.codesetState.activeData == null) {
                    this.codesetState.codesetCache.clear();
                } else if (this.codesetState.activeData != null) {
                    // Drop every cached entry except the one of the active device
                    ArrayList staleKeys = new ArrayList();
                    Enumeration keys = this.codesetState.codesetCache.keys();
                    while (keys.hasMoreElements()) {
                        String key = ((String) keys.nextElement());
                        if (this.codesetState.activeDevice != null && this.codesetState.activeDevice.name.compareTo(key) == 0) {
                            continue;
                        }

                        staleKeys.add(key);
                    }

                    Iterator iterator = staleKeys.iterator();
                    while (iterator.hasNext()) {
                        this.codesetState.codesetCache.remove(iterator.next());
                    }
                }

                System.gc();
            }
        } catch (Exception e) {
            this.logger.error(e.toString());
        }

    }

    /**
     * Returns true when the service is not ready or there is no irBlaster, the latter with status
     * 2. Otherwise the result of irBlaster.isAvailable() is returned as is.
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
     * Returns -1 when QSApp is not initialized, 0 when QuicksetService is started and
     * DeviceManager is ready, and 9 otherwise. It always overwrites lastStatus, so a caller that
     * checks readiness first discards any earlier status.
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
     * Sends the last learned IR data. If learning is still running, it is cancelled and 1 is
     * returned without sending. Exceptions, including a missing irBlaster, are only logged and
     * leave lastStatus unchanged.
     */
    public int transmitLearnedIr(long authKey1, String authKey2) {
        int i = 0;
        if (this.isAuthorized(authKey1, authKey2)) {
            if (this.busy) {
                this.cancelLearning();
                this.logger.error("IR Learning is in process, cancelling IR learing.");
                this.lastStatus = 1;
            } else if (this.codesetState.pendingLearn != null) {
                if (this.codesetState.pendingLearn.data != null) {
                    try {
                        if (this.irBlaster.getModel() == DeviceModel.iTwo) {
                            // Each call sends toggles[toggleIndex] and moves on, wrapping at the
                            // end. With 3 toggles, successive calls send 0, 1, 2, 0. If
                            // toggleIndex is out of range, nothing is sent and the index is not
                            // reset.
                            i = this.codesetState.pendingLearn.toggleIndex;
                            if ((this.codesetState.pendingLearn.toggles != null) && (i >= 0) && (i < this.codesetState.pendingLearn.toggles.size())) {
                                this.logger.error("IR Learning Transmit Toogle: " + i);
                                byte[] toggleData = (byte[]) this.codesetState.pendingLearn.toggles.get(i);
                                if (toggleData != null) {
                                    this.lastStatus = this.irBlaster.transmitBytes(toggleData, false);
                                }

                                // Advance to the next toggle, wrapping around at the end
                                i++;
                                if (i >= this.codesetState.pendingLearn.toggles.size()) {
                                    i = 0;
                                }

                                this.codesetState.pendingLearn.toggleIndex = i;
                            }
                        } else {
                            this.lastStatus = this.irBlaster.sendData("O0000", Short.valueOf(this.codesetState.pendingLearn.code), 0, this.codesetState.pendingLearn.data);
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
     * functionIndex is checked only against aliases but also indexes rawData, so rawData must be
     * at least as long as aliases. With a pending request, the function is picked by
     * currentFunctionId and the index only has to be in range.
     */
    public int testFunction(long authKey1, String authKey2, int functionIndex) {
        if (this.isAuthorized(authKey1, authKey2)) {
            this.cancelLearning();
            if (this.isValidIndex(this.codesetState.aliases, functionIndex)) {
                if ((this.codesetState.airConSetup != null) && (this.codesetState.airConSetup.airCon != null) && (this.codesetState.airConSetup.config != null) && (this.codesetState.ready)) {
                    AirConIRFunction airConFunction = this.codesetState.airConSetup.airCon.getFunction(this.codesetState.rawData[functionIndex]);
                    if (airConFunction != null) {
                        try {
                            byte[] functionData = CodesetLibrary.getInstance().getCodesetData(airConFunction.getFunctionType(), airConFunction.Id);
                            if (functionData != null) {
                                this.lastStatus = this.irBlaster.sendData(this.codesetState.airConSetup.airCon.deviceId, Short.valueOf((short) 1), 0, functionData);
                                // Blocks the caller for 350 ms after each air-con send.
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
                    if (this.irBlaster.getModel() == DeviceModel.iTwo) {
                        IRFunction function;
                        if (this.codesetState.pendingRequest != null) {
                            function = (IRFunction) this.codesetState.lookup.get(this.currentFunctionId);
                        } else {
                            function = (IRFunction) this.codesetState.lookup.get((int) this.codesetState.rawData[functionIndex]);
                        }

                        // Functions that are not ZipIRFunction are not sent on this model, and
                        // lastStatus keeps the value it had.
                        if ((function != null) && (function instanceof ZipIRFunction)) {
                            ZipIRFunction zipFunction = ((ZipIRFunction) function);
                            // counter carries the toggle position across calls. It is handed to
                            // the function before sending and read back afterwards, so repeated
                            // tests step through the toggles.
                            zipFunction.setToggleIndex(this.codesetState.counter);
                            this.lastStatus = this.irBlaster.sendFunction(zipFunction, 0);
                            this.codesetState.counter = zipFunction.getToggleIndex();
                        }
                    } else {
                        if (this.codesetState.pendingRequest != null) {
                            this.lastStatus = this.irBlaster.sendCodeset(this.codesetState.selectedName, this.currentFunctionId, 0);
                        } else {
                            this.lastStatus = this.irBlaster.sendCodeset(this.codesetState.selectedName, this.codesetState.rawData[functionIndex], 0);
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
     * Searches models through searchModelsOnline. The brand index refers to altBrands when
     * useAltBrands is set, and to brands otherwise. Candidates are emptied first, so every failure
     * leaves an empty list.
     */
    public int searchModelsByBrand2(long authKey1, String authKey2, int brandIndex, String searchText) {
        String[] brandNames;
        this.logger.debug("    --- Online search models by Brand: " + brandIndex + " - " + searchText);
        this.codesetState.candidates = EMPTY_STRINGS;
        int status = this.checkReadiness();
        if (status != 0) {
            this.logResultCode();
            return 0;
        }

        if (this.codesetState.useAltBrands) {
            brandNames = this.codesetState.altBrands;
        } else {
            brandNames = this.codesetState.brands;
        }

        // Authorization, index and a search text of at least 2 characters are checked before any
        // learning is cancelled. A failure here gives status 1.
        if (!this.isAuthorized(authKey1, authKey2) || !this.isValidIndex(brandNames, brandIndex) || searchText.length() < 2) {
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

        // Unlike searchCodesetsByBrand, searchText is left empty after this search.
        this.codesetState.searchMode = true;
        this.codesetState.searchText = "";
        this.codesetState.selectedBrand = brandNames[brandIndex];
        this.lastStatus = 0;
        this.logger.debug("    --- Online search models by Brand: " + this.codesetState.selectedBrand + " - " + searchText);
        ArrayList models = this.searchModelsOnline(this.codesetState.selectedBrand, searchText);
        this.codesetState.candidates = (String[]) models.toArray(new String[models.size()]);
        this.logResultCode();
        return this.codesetState.candidates.length;
    }

    public int getDeviceType() {
        this.checkReadiness();
        this.logResultCode();
        return this.deviceManager.getSearchStatus();
    }

    /**
     * Returns -1 with status 1 unless a pending request exists or a local selection index is set.
     * Any learning in progress is cancelled first.
     */
    public int getSetupMapIndex(long authKey1, String authKey2) {
        int i = -1;
        this.cancelLearning();
        this.lastStatus = 1;
        if (!this.isAuthorized(authKey1, authKey2)) {
            this.logResultCode();
            return i;
        }

        if (this.codesetState.pendingRequest != null) {
            i = this.mapSetupStatus(this.codesetState.pendingRequest);
            this.lastStatus = 0;
        } else if ((this.codesetState.candidates != null) && (this.codesetState.rawData != null)) {
            if (this.codesetState.pendingIndex >= 0) {
                i = this.codesetState.mapIndex;
                this.lastStatus = 0;
            }
        }

        this.logResultCode();
        return i;
    }

    public int resetSetup() {
        if (this.checkReadiness() == 0) {
            this.pushSupportedDeviceTypes();
        }

        this.logResultCode();
        return this.lastStatus;
    }

    /**
     * Returns -1 with status 1 when not authorized or no candidates are known. A pending request
     * takes priority over the local candidate list.
     */
    public int getSetupMapCandidatesCount(long authKey1, String authKey2) {
        int i = -1;
        this.lastStatus = 1;
        if (!this.isAuthorized(authKey1, authKey2)) {
            this.logResultCode();
            this.logger.debug("--- getSetupMapCandidatesCount: " + i);
            return i;
        }

        if (this.codesetState.pendingRequest != null) {
            i = this.codesetState.pendingRequest.getCandidateCount();
            this.lastStatus = 0;
        } else if ((this.codesetState.candidates != null) && (this.codesetState.candidates.length > 0)) {
            if (this.codesetState.pendingIndex >= 0) {
                // Counts the candidates from pendingIndex onward. With 10 candidates and
                // pendingIndex 3, this gives 7.
                i = this.codesetState.candidates.length - this.codesetState.pendingIndex;
                this.lastStatus = 0;
            }
        }

        this.logResultCode();
        this.logger.debug("--- getSetupMapCandidatesCount: " + i);
        return i;
    }

    /**
     * Uses the pending request's total when there is one, and otherwise the length of rawData.
     * Returns 0 with status 1 when neither is present.
     */
    public int getSetupMapTotalCount(long authKey1, String authKey2) {
        this.lastStatus = 1;
        if (this.isAuthorized(authKey1, authKey2)) {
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

    @Override
    public String getInterfaceDescriptor() {
        return DESCRIPTOR;
    }
}
