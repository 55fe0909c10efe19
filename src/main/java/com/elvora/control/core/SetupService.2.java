package com.elvora.control.core;

import android.os.Binder;
import android.os.RemoteCallbackList;
import android.util.Base64;
import com.elvora.common.state.ServiceState;
import com.elvora.driver.ControlServiceInterface;
import com.elvora.driver.DeviceModel;
import com.elvora.logging.Logger;
import com.elvora.quickset.QSNativeLib;
import com.elvora.quickset.online.GetBrandsResponse;
import com.elvora.quickset.online.ModelSearchResponse;
import com.elvora.quickset.online.OnlineService;
import com.elvora.region.City;
import com.elvora.region.Province;
import java.util.ArrayList;
import java.util.List;

public class SetupService extends Binder implements ControlServiceInterface {

    private static final String EMPTY = "";
    public static String DESCRIPTOR = EMPTY;
    private static final String[] EMPTY_STRINGS = new String[0];
    static final int RESULT_CODE_6 = 6;
    static final int RESULT_CODE_7 = 7;
    static final int RESULT_CODE_54 = 54;
    static final int RESULT_CODE_60 = 60;
    static final int RESULT_CODE_8 = 8;
    static final int SETUP_STEP_TEST_KEYS = 68;
    static boolean started = false;
    private RemoteCallbackList callbacks = null;
    private ServiceState serviceState = new ServiceState();
    CodesetState codesetState = new CodesetState();
    Logger logger = null;
    private boolean initialized = false;
    private boolean registered = false;
    private String apiKey = "";
    private String authCode = "";
    boolean learning = false;
    int lastStatus = 0;
    private DeviceConfiguration deviceConfiguration;
    private BrandProvider brandProvider;
    IrBlaster irBlaster;

    public static boolean isStarted() {
        return started;
    }

    private boolean loadCodeset(String str, String str2, boolean z, CodesetInfo codesetInfo) {
        byte[] bArr = null;
        boolean z2 = false;
        try {
            if (this.irBlaster != null) {
                // This label counts as success without reading or writing any codeset.
                if (str2 != null && "O0000".compareTo(str2) == 0) {
                    z2 = true;
                } else {
                    logger.debug(" ------------ IR Blaster Type: " + this.irBlaster.getBlasterType());
                    // The reuse path needs both a stored signature and a matching label. After a
                    // failed load the label is set but the signature is null, so the next call
                    // with that label takes the full reload path.
                    if (this.codesetState.signature != null && this.codesetState.label != null
                            && this.codesetState.label.compareTo(str2) == 0) {
                        // same codeset as the one already loaded
                        if (z) {
                            // A locked blaster is never rewritten. Only an already stored codeset
                            // can be activated.
                            if (this.irBlaster.isLocked()) {
                                if (this.irBlaster.activateCodeset(str2) == 0) {
                                    return true;
                                }
                                logger.error("IR Blaster is locked by reaching model search limit!");
                                return z2;
                            }
                            if (this.codesetState.signature == null) {
                                if (this.codesetState.loaded) {
                                    logger.debug("online download code: " + str2);
                                    String str3 = fetchOnlineCodeset(str2);
                                    if (str3 != null && str3.length() > 0) {
                                        bArr = decodeCodeset(str3);
                                    }
                                } else if (this.irBlaster.getBlasterType() != DeviceModel.iTwo) {
                                    bArr = this.brandProvider.readCodeset(str, str2);
                                } else {
                                    bArr = new byte[0];
                                }
                                this.codesetState.signature = bArr;
                            }
                            if (this.codesetState.signature != null && this.codesetState.loaded) {
                                this.deviceConfiguration.setModified(true);
                                if (this.irBlaster.getBlasterType() != DeviceModel.iTwo && this.codesetState.signature.length > 0) {
                                    this.codesetState.signature[0] &= ~1;
                                }
                                this.irBlaster.clearCodeset(str2);
                                if (this.irBlaster.writeCodeset(str2, this.codesetState.signature) == 0) {
                                    z2 = true;
                                }
                            } else {
                                z2 = true;
                            }
                        } else {
                            z2 = true;
                        }
                    } else {
                        // The signature is cleared and the label set before anything is fetched,
                        // so a failed fetch cannot leave an older signature under the new label.
                        this.codesetState.signature = null;
                        this.codesetState.label = str2;
                        logger.debug("load code: " + str2);
                        // Once an online search has set loaded, codesets always come from the
                        // server. Otherwise the local store is tried first with online as
                        // fallback. iTwo blasters get an empty array instead.
                        if (!this.codesetState.loaded) {
                            if (this.irBlaster.getBlasterType() != DeviceModel.iTwo) {
                                bArr = this.brandProvider.readStoredCodeset(str2);
                                if (bArr == null) {
                                    logger.debug("online download code: " + str2);
                                    String str3 = fetchOnlineCodeset(str2);
                                    if (str3 != null && str3.length() > 0) {
                                        bArr = decodeCodeset(str3);
                                    }
                                }
                            } else {
                                bArr = new byte[0];
                            }
                        } else {
                            logger.debug("online download code: " + str2);
                            String str3 = fetchOnlineCodeset(str2);
                            if (str3 != null && str3.length() > 0) {
                                bArr = decodeCodeset(str3);
                            }
                        }
                        this.codesetState.signature = bArr;
                        if (bArr != null) {
                            logger.debug("Codeset binary: " + bArr.length);
                            if (this.irBlaster.getBlasterType() != DeviceModel.iTwo && this.codesetState.signature.length > 0) {
                                // A freshly loaded codeset gets bit 0 of its first byte set. When
                                // the same codeset is rewritten, that bit is cleared. iTwo
                                // blasters and empty arrays are left untouched.
                                bArr[0] |= 1;
                            }
                            // If writing fails, activating a codeset already present on the
                            // blaster still counts as success.
                            if (this.codesetState.signature != null && this.irBlaster.writeCodeset(str2, this.codesetState.signature) == 0) {
                                z2 = true;
                            } else if (this.irBlaster.activateCodeset(str2) == 0) {
                                z2 = true;
                            }
                        }
                    }
                    // The caller receives the current signature even when it is null. A timestamp
                    // is set only for codesets obtained through online search.
                    if (codesetInfo != null) {
                        codesetInfo.data = this.codesetState.signature;
                        codesetInfo.revision = QSNativeLib.QSgetRev();
                        if (this.codesetState.loaded) {
                            codesetInfo.timestamp = System.currentTimeMillis();
                        }
                    }
                }
            }
        } catch (Exception e) {
            logger.exception(e);
        }
        return z2;
    }

    private byte[] exportConfiguration(long j, String str) {
        byte[] bArr = new byte[0];
        logger.info("-- exporting device configuration");
        // An unauthorized client gets an empty array, and the last status is left unchanged.
        if (isClientAuthorized(j, str)) {
            if (DeviceConfiguration.isSupported()) {
                bArr = this.deviceConfiguration.export(false);
                this.lastStatus = 0;
            } else {
                // Status 9 means export is not supported on this device.
                this.lastStatus = 9;
            }
        }
        logResultCode();
        return bArr;
    }

    private byte[] decodeCodeset(String str) {
        byte[] bArr = null;
        if (str != null) {
            try {
                bArr = Base64.decode(str, 0);
                bArr = QSNativeLib.QSGetAirconCodesetBinary(bArr);
                if (bArr != null && bArr.length > 5) {
                    // bytes 1..4 hold the big-endian length of the codeset
                    int i = ((((bArr[1] & 255) << 24) | (
                            (bArr[2] & 255) << 16)) | (
                            bArr[3] & 255) << 8) | (
                            bArr[4] & 255);
                    // When the length field is not below the array length, or is 10000 or more,
                    // the whole decoded buffer is re-encoded untrimmed. Otherwise the buffer is
                    // cut to that length. For example, bytes 1..4 of 00 00 01 2C give 300, so a
                    // 400-byte buffer keeps its first 300 bytes.
                    if (bArr.length <= i || i >= 10000) {
                        return Base64.encodeToString(bArr, 2).getBytes();
                    }
                    byte[] bArr2 = new byte[i];
                    System.arraycopy(bArr, 0, bArr2, 0, i);
                    bArr = bArr2;
                    // The result is the Base64 text of the codeset as ASCII bytes, not the raw
                    // binary, and callers store it as the signature.
                    return Base64.encodeToString(bArr2, 2).getBytes();
                }
            } catch (Exception e) {
                e.printStackTrace();
                logger.exception(e);
            }
        }
        return bArr;
    }

    private byte[] readSetupMapData(String str, String str2) {
        byte[] bArr = null;
        try {
            // The map key is the sanitized name, an underscore, then the second argument.
            String format = String.format("%s_%s", sanitizeName(str), str2);
            logger.verbose("--- checking setup map: " + format);
            bArr = QSNativeLib.QSreadSetupMapDataDirect(format);
            logger.verbose("--- setup map size: " + (bArr != null ? bArr.length : 0));
        } catch (Exception e) {
            logger.error(e.toString());
        }
        return bArr;
    }

    private String[] getSetupMapModels(int i) {
        this.learning = false;
        String[] strArr = this.codesetState.labels;
        // The status is set to 1 here, and nothing in this method changes it.
        this.lastStatus = 1;
        if (this.codesetState.verified) {
            strArr = this.codesetState.values;
        } else if (this.codesetState.slot >= 0 && this.codesetState.waveforms != null && this.codesetState.waveforms.size() > 0) {
            try {
                logger.verbose("--- isSetupMapAvailable: Provinces...");
                City city;
                int size = this.codesetState.waveforms.size();
                if (this.codesetState.slot >= 0 && this.codesetState.slot < size) {
                    Province province = (Province) this.codesetState.waveforms.get(this.codesetState.slot);
                    if (province != null) {
                        // A valid city position takes precedence, and the province-level providers
                        // are used only when the province has no cities or the position is
                        // negative.
                        if (this.codesetState.position >= 0 && province.cities != null && province.cities.size() > 0) {
                            size = province.cities.size();
                            if (this.codesetState.position >= 0 && this.codesetState.position < size) {
                                city = (City) province.cities.get(this.codesetState.position);
                                if (city != null) {
                                    strArr = city.providers;
                                    if (strArr == null) {
                                        // The city named "Others" takes its providers from the
                                        // whole province.
                                        if (city.name.compareTo("Others") == 0) {
                                            // Providers are cached on the city, so later calls
                                            // skip the lookup.
                                            city.providers = this.brandProvider.getProvinceProviders(this.codesetState.slot);
                                        } else {
                                            city.providers = this.brandProvider.getCityProviders(this.codesetState.position);
                                        }
                                        strArr = city.providers;
                                    }
                                    this.codesetState.keys = this.brandProvider.getCityProviderCodesets(i);
                                    // Learning is true only when a provider list was resolved.
                                    this.learning = true;
                                }
                            }
                        } else if (province.providers != null) {
                            strArr = province.providers;
                            this.codesetState.keys = this.brandProvider.getProvinceProviderCodesets(i);
                            this.learning = true;
                        }
                    }
                }
            } catch (Exception e) {
                logger.exception(e);
            }
        }
        return strArr;
    }


    private String[] searchModelsByBrand(long j, String str, int i, String str2) {
        logger.info("    --- Online search models by Brand: " + i + " - " + str2);
        if (checkReadiness() != 0) {
            logResultCode();
            return EMPTY_STRINGS;
        }
        String[] labels = this.codesetState.labels;
        if (this.codesetState.verified) {
            labels = this.codesetState.values;
        }
        if (!isClientAuthorized(j, str)) {
            this.lastStatus = 1;
            logger.error("searchOnlineModelByBrand API is not supported.");
            this.lastStatus = 1;
            logResultCode();
            return EMPTY_STRINGS;
        } else if (!isValidIndex(labels, i) || str2.length() < 2) {
            this.lastStatus = 1;
            logger.error("searchOnlineModelByBrand API is not supported.");
            this.lastStatus = 1;
            logResultCode();
            return EMPTY_STRINGS;
        } else {
            cancelLearning();
            // Learning is cancelled first, and if the driver is still busy the call fails with
            // status 16.
            if (isDriverBusy()) {
                this.lastStatus = 16;
                logResultCode();
                return EMPTY_STRINGS;
            }
            // The chosen brand name is saved before the search, so the search and later steps use
            // it.
            this.codesetState.busy = true;
            this.codesetState.lastMessage = EMPTY;
            this.codesetState.lastName = labels[i];
            this.lastStatus = 0;
            logger.info("    --- Online search models by Brand: " + this.codesetState.lastName + " - " + str2);
            labels = searchOnlineModels(this.codesetState.lastName, str2);
            this.codesetState.selectedName = EMPTY;
            // The search text is kept as the last message after the search.
            this.codesetState.lastMessage = str2;
            logResultCode();
            return labels;
        }
    }



    private String[] getTestKeys(String str, int i) {
        logger.info(" --Get test key for index: " + i);
        // All test-key state is reset before the index is checked, so even an out-of-range index
        // clears the previous selection.
        this.codesetState.aliases = new String[0];
        this.codesetState.rawData = new byte[0];
        this.codesetState.releaseLearnData();
        this.codesetState.signature = null;
        this.codesetState.label = EMPTY;
        this.codesetState.selectedIndex = -1;
        this.codesetState.pendingIndex = i;
        this.codesetState.counter = 0;
        String[] strArr;
        // An index outside the current key list returns the empty aliases set just above.
        if (i < 0 || i >= this.codesetState.keys.length) {
            strArr = this.codesetState.aliases;
        } else {
            this.codesetState.selectedName = this.codesetState.keys[i];
            byte[] baseKeys = CodesetNames.getBaseKeys(this.codesetState.selectedName);
            byte[] extraKeys = CodesetNames.getExtraKeys(this.codesetState.selectedName);
            // Projector mode affects the optional keys only when the device type is Projector.
            // Otherwise it is false.
            boolean z = (this.codesetState.deviceInfo == null || this.codesetState.deviceInfo.deviceType != DeviceType.Projector) ? false : this.codesetState.deviceInfo.projectorMode;
            byte[] optionalKeys = CodesetNames.getOptionalKeys(this.codesetState.selectedName, z);
            int length = baseKeys.length;
            i = (extraKeys == null || extraKeys.length <= 0) ? 0 : extraKeys.length;
            // The candidate buffer is base, then extra, then optional keys. For example, 10 base,
            // 4 extra and 3 optional keys give 17 bytes.
            byte[] obj = new byte[(((i + baseKeys.length) + (optionalKeys != null ? optionalKeys.length : 0)) + 0)];
            System.arraycopy(baseKeys, 0, obj, 0, baseKeys.length);
            int length2 = 0 + baseKeys.length;
            if (extraKeys != null) {
                System.arraycopy(extraKeys, 0, obj, length2, extraKeys.length);
                length2 += extraKeys.length;
            }
            if (optionalKeys != null) {
                System.arraycopy(optionalKeys, 0, obj, length2, optionalKeys.length);
            }
            List obj2 = null;
            if (this.irBlaster != null) {
                logger.debug("test code: " + this.codesetState.selectedName);
                removeStaleCodeset();
                if (loadCodeset(str, this.codesetState.selectedName, false, null)) {
                    this.codesetState.selectedPath = this.codesetState.selectedName;
                } else if (this.irBlaster.isLocked() && this.codesetState.busy) {
                    this.lastStatus = 16;
                    logResultCode();
                    this.codesetState.aliases = EMPTY_STRINGS;
                    return this.codesetState.aliases;
                }
                List list2;
                // iTwo blasters take their function ids from the loaded functions. Other blasters
                // supply ids and keys directly.
                if (this.irBlaster.getBlasterType() == DeviceModel.iTwo) {
                    loadZipIRFunctions(this.codesetState.selectedName);
                    if (this.codesetState.selectionIds != null) {
                        list2 = new ArrayList();
                        // Function ids are narrowed to their low 8 bits so they compare with the
                        // byte key codes.
                        for (int valueOf : this.codesetState.selectionIds) {
                            list2.add(Byte.valueOf((byte) (valueOf & 255)));
                        }
                    } else {
                        list2 = null;
                    }
                    obj2 = list2;
                } else {
                    this.codesetState.selectionIds = this.irBlaster.getFunctionIds(this.codesetState.selectedName);
                    obj2 = this.irBlaster.getFunctionKeys(this.codesetState.selectedName);
                }
                if (obj2 != null) {
                    if (obj2.size() > 0) {
                        List arrayList = new ArrayList();
                        for (byte b : obj) {
                            // Candidates are kept in priority order, without duplicates, and only
                            // if the codeset has that function.
                            if (obj2.contains(Byte.valueOf(b)) && !arrayList.contains(Byte.valueOf(b))) {
                                i = b & 255;
                                list2 = arrayList;
                                list2.add(Byte.valueOf(b));
                                logger.debug("\tAdd Test Key: " + KeyLabelTable.getLabelName(i) + "(" + i + ")");
                            }
                            // Collection stops once as many keys as there are base keys have been
                            // found. For example, 10 base keys cap the result at 10 even if 17
                            // candidates match.
                            if (arrayList.size() == length) {
                                break;
                            }
                        }
                        logger.debug("\t--- Total test Keys: " + arrayList.size());
                        if (arrayList.size() >= 0) {
                            this.codesetState.aliases = new String[arrayList.size()];
                            this.codesetState.rawData = new byte[arrayList.size()];
                            for (i = 0; i < arrayList.size(); i++) {
                                this.codesetState.rawData[i] = ((Byte) arrayList.get(i)).byteValue();
                                this.codesetState.aliases[i] = KeyLabelTable.getLabelName(this.codesetState.rawData[i] & 255);
                            }
                            this.lastStatus = 0;
                        }
                    }
                } else if (QSApp.isAutoActivate()) {
                    this.codesetState.aliases = new String[obj.length];
                    this.codesetState.rawData = new byte[obj.length];
                    for (i = 0; i < obj.length; i++) {
                        this.codesetState.rawData[i] = obj[i];
                        this.codesetState.aliases[i] = KeyLabelTable.getLabelName(this.codesetState.rawData[i] & 255);
                    }
                    this.lastStatus = 0;
                } else {
                    logger.error("\tNo key map found for : " + this.codesetState.selectedName);
                }
            } else if (QSApp.isAutoActivate()) {
                this.codesetState.aliases = new String[obj.length];
                this.codesetState.rawData = new byte[obj.length];
                for (i = 0; i < obj.length; i++) {
                    this.codesetState.rawData[i] = obj[i];
                    this.codesetState.aliases[i] = KeyLabelTable.getLabelName(this.codesetState.rawData[i] & 255);
                }
                this.lastStatus = 0;
            }
            logResultCode();
            if (this.codesetState.aliases == null || this.codesetState.aliases.length == 0) {
                logger.error("\tNo test keys found for: " + this.codesetState.selectedName);
                // If filtering left nothing but functions exist, the first min(base count,
                // function count) functions are used instead.
                if (obj2 == null || obj2.size() <= 0) {
                    logger.error("\t No Key Map found!!");
                    this.codesetState.aliases = EMPTY_STRINGS;
                } else {
                    logger.info("\t Selecting test keys from functions...");
                    i = Math.min(length, obj2.size());
                    this.codesetState.aliases = new String[i];
                    this.codesetState.rawData = new byte[i];
                    for (int i2 = 0; i2 < i; i2++) {
                        this.codesetState.rawData[i2] = ((Byte) obj2.get(i2)).byteValue();
                        this.codesetState.aliases[i2] = KeyLabelTable.getLabelName(this.codesetState.rawData[i2] & 255);
                    }
                    this.lastStatus = 0;
                }
            }
            // The aliases are never left null on return.
            if (this.codesetState.aliases != null) {
                logger.info(" -- Test keys: " + this.codesetState.aliases.length);
            } else {
                this.codesetState.aliases = EMPTY_STRINGS;
            }
            strArr = this.codesetState.aliases;
        }
        return strArr;
    }

    private String[] searchOnlineModels(String str, String str2) {
        String[] strArr = EMPTY_STRINGS;
        boolean authenticated = authenticateOnline();
        // The credentials are captured once, and retries reuse these values even after
        // re-authenticating.
        String str3 = this.authCode;
        String apiKey = this.apiKey;
        int i2;
        try {
            logger.verbose("Online model search: " + str + " - " + str2);
            this.codesetState.options = strArr;
            this.codesetState.keys = EMPTY_STRINGS;
            i2 = 0;
            // At most two attempts are made, and a retry happens only when the server answers 10,
            // after authenticating again.
            while (authenticated && i2 < 2) {
                int i;
                ModelSearchResponse response = OnlineService.searchModels(
                        apiKey, this.brandProvider.getRegionGroup(),
                        describeDeviceTypes(), str, str2, 60, 0, 50, str3);
                if (response == null) {
                    i = 1;
                } else {
                    logger.debug("Online model search result: " + response.resultTotal);
                    i = response.ModelSearchExResult;
                    if (response.ModelSearchExResult == 0 && response.models != null) {
                        strArr = response.models;
                        this.codesetState.options = strArr;
                        this.codesetState.keys = response.codes;
                        // If the code or fuzzy arrays are shorter than the models, logging stops
                        // and failure is reported, but the models found are kept.
                        try {
                            for (int i3 = 0; i3 < response.models.length; i3++) {
                                logger.debug("Model: " + response.models[i3] + " - " + response.fuzzyValues[i3] + " - " + response.codes[i3]);
                            }
                        } catch (Exception e) {
                            handleOnlineResult(1);
                            logger.exception(e);
                        }
                        // Setting loaded makes later codeset loads fetch from the server, and busy
                        // marks a search in progress for the locked-blaster check.
                        this.codesetState.loaded = true;
                        this.codesetState.busy = true;
                        this.codesetState.selectedName = EMPTY;
                        this.codesetState.selectedPath = EMPTY;
                    }
                }
                handleOnlineResult(i);
                // Any result other than 10 ends the search, whether it succeeded or not.
                if (i != 10) {
                    return strArr;
                }
                authenticated = authenticateOnline();
                i2++;
            }
        } catch (Exception e) {
            handleOnlineResult(1);
            logger.exception(e);
        }
        return strArr;
    }

    private String[] getOnlineBrands(String str) {
        int i = 0;
        String[] strArr = EMPTY_STRINGS;
        logger.verbose("Online AirCon GetBrands");
        boolean authenticated = authenticateOnline();
        if (authenticated) {
            while (authenticated && i < 2) {
                try {
                    GetBrandsResponse response = OnlineService.getBrands(this.apiKey,
                            this.brandProvider.getRegionGroup(), String.valueOf('Z'), str, 0, 0, this.authCode);
                    int i2;
                    if (response != null) {
                        logger.verbose(" get aircon brands: " + response.GetBrandsResponseResult + " - " + response.resultTotal);
                        i2 = response.GetBrandsResponseResult;
                        // Brands are accepted only on result 0 with a positive total and a
                        // non-null list. Otherwise the empty array is returned.
                        if (response.GetBrandsResponseResult == 0 && response.resultTotal > 0 && response.brands != null) {
                            strArr = response.brands;
                        }
                    } else {
                        logger.error("Onlie authentication failed: cannot access server");
                        i2 = 1;
                    }
                    handleOnlineResult(i2);
                    // Only result 10 triggers re-authentication and a second request. The loop
                    // allows at most two.
                    if (i2 != 10) {
                        break;
                    }
                    authenticated = authenticateOnline();
                    i++;
                } catch (Exception e) {
                    logger.error(e.toString());
                    handleOnlineResult(1);
                    // A failed request ends the loop with whatever brands were already collected.
                    return strArr;
                }
            }
        }
        return strArr;
    }
}
