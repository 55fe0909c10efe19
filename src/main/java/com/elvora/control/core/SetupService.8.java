package com.elvora.control.core;

import android.os.Binder;
import android.os.Parcel;
import android.os.Parcelable;
import android.os.RemoteCallbackList;

import com.elvora.codeset.CodesetLibrary;
import com.elvora.control.AirConDevice;
import com.elvora.control.Device;
import com.elvora.control.IFirmwareUpdateCallback;
import com.elvora.control.ILearnIRStatusCallback;
import com.elvora.control.ISetupReadyCallback;
import com.elvora.control.SetupMapResult;
import com.elvora.driver.ControlServiceInterface;
import com.elvora.logging.Logger;
import java.util.Timer;

public class SetupService extends Binder implements ControlServiceInterface {
	private static final String OTHERS_BRAND_NAME = "Others";
	public static String DESCRIPTOR = "";
	static final int RESULT_CODE_6 = 6;
	static final int RESULT_CODE_60 = 60;
	static final int RESULT_CODE_7 = 7;
	private volatile long lastAccessTime = -1l;
	Logger logger = null;
	private final RemoteCallbackList callbacks = new RemoteCallbackList();
	boolean busy = false;

	private long lastUpdateTime = 0;
	LearnThread callbackHandlerA = null;
	LearnController callbackHandlerB = null;
	FirmwareUpdater firmwareThread = null;
	private Timer timer = null;
	private String apiKey = "";
	private long authTime = 0;
	private CodesetCache codesetCache = null;
	boolean learning = false;
	private QuicksetService brandProvider;
	IrBlaster irBlaster;

	private DeviceManager deviceManager;

	@Override
	public synchronized boolean onTransact(int code, Parcel data, Parcel reply,
			int flags) {

		logger.debug("------ ISetup API: " + code);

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
			QSApp.acquireLock();

			try {

				switch (code) {

				case 1: {
					data.enforceInterface(DESCRIPTOR);
					String name = data.readString();
					reply.writeNoException();

					if (hasBrand(name))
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
					reply.writeInt(getSetupState());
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
					Parcelable[] models = getBrandResults(brand);
					reply.writeTypedArray(models, 1);

				}
					return true;

				case 9: {
					data.enforceInterface(DESCRIPTOR);

					long session = data.readLong();
					String sessionKey = data.readString();
					int deviceIndex = data.readInt();
					int result = selectDevice(session, sessionKey, deviceIndex);

					reply.writeNoException();
					reply.writeInt(result);

				}
					return true;

				case 10: {

					data.enforceInterface(DESCRIPTOR);

					long s = data.readLong();
					String k = data.readString();

					String[] list = listTestCodes(s, k);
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
					String[] list1 = listCodesetsFiltered(session, sessionKey,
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

					try {
						int onlineRaw = data.readInt();
						online = onlineRaw != 0;
					} catch (Exception e) {

						logger.logException(e);

					}

					logger.error(" ------ getCodesetCount online="
							+ online);

					int codesetCount = 0;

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
					String[] modelNames = listModelNames(s, k, b);
					reply.writeNoException();
					reply.writeStringArray(modelNames);
				}

					return true;

				case 19: {
					data.enforceInterface(DESCRIPTOR);

					long session = data.readLong();
					String sessionKey = data.readString();

					int timeOut = data.readInt();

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
					int flag1 = RESULT_CODE_6;
					long s = data.readLong();
					String k = data.readString();
					boolean matched = isSetupMapOk(s, k);
					if (matched) {
						flag1 = resetSetup();
					}

					reply.writeNoException();
					reply.writeInt(flag1);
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

					int[] routes = getSetupMapRoutes(s, k2, p);
					reply.writeNoException();
					reply.writeIntArray(routes);
				}
					return true;

				case 30: {

					data.enforceInterface(DESCRIPTOR);
					long session = data.readLong();
					String sessionKey = data.readString();
					int provinceCode = data.readInt();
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
					try {
						filePath = data.readString();
					} catch (Exception ex) {
						filePath = "";
					}

					byte[] xmlB = getSetupMapBinary(sessionB, sessionK,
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

					boolean result = isTestRunnable(session, sessionKey, pos);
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
					boolean param1 = data.readInt() != 0;

					SetupMapResult result = reportSetupMapTestResult(s1, k1,
							param1);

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

					int model = getBrandCount(s2, k2);
					reply.writeNoException();
					reply.writeInt(model);

				}

					return true;

				case 43: {
					data.enforceInterface(DESCRIPTOR);

					long s2 = data.readLong();
					String k2 = data.readString();
					int b1 = data.readInt();
					String f1 = data.readString();
					int result = addLearnedIrFunction(s2, k2, b1, f1);
					reply.writeNoException();
					reply.writeInt(result);
				}

					return true;

				case 44: {
					data.enforceInterface(DESCRIPTOR);
					long s2 = data.readLong();
					String k2 = data.readString();
					int a2 = data.readInt();
					int b2 = data.readInt();
					int result = editLearnedIrFunction(s2, k2, a2, b2);
					reply.writeNoException();
					reply.writeInt(result);

				}

					return true;

				case 45: {

					data.enforceInterface(DESCRIPTOR);
					long s3 = data.readLong();
					String k3 = data.readString();
					int b3 = data.readInt();
					int flag = data.readInt();
					flag = countCodesetsByBrand(s3, k3, b3, flag);
					reply.writeNoException();
					reply.writeInt(flag);
				}

					return true;

				case 46:
					data.enforceInterface(DESCRIPTOR);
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
					String extra = "";
					String[] list = listCodesetsFiltered(session, sessionKey,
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
					boolean sort = data.readInt() != 0;
					String filter = data.readString();
					String[] list = listCodesetsFiltered(session, sessionKey,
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
					String filter = data.readString();
					boolean sort = data.readInt() != 0;
					String[] list = listCodesetsByFilter(session, sessionKey,
							deviceIndex, filter, sort);
					reply.writeNoException();
					reply.writeStringArray(list);
				}

					return true;
				case 63: {
					data.enforceInterface(DESCRIPTOR);
					int setIndex = data.readInt();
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
					byte[] bytes = exportDeviceConfig(session, sessionKey);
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
					if (length > 0) {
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
					boolean loaded = loadCodeset(type, data1, false, null);
					if (loaded) {
						reply.writeNoException();
						reply.writeInt(1);

					} else {
						reply.writeNoException();
						reply.writeInt(0);
					}

					if (loaded == true) {
						try {
							logger.debug("Remove: " + data1);
							irBlaster.removeSavedCodeset(data1);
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

				default:
					logger.info("------ ISetup API: not supported: " + code);
					return true;
				}

			} catch (Exception e) {
				logger.error("ISetup: " + e.toString());
			} finally {
				QSApp.releaseLock();
				logger.debug("------ ISetup API: done " + code);
			}

		}

		return false;

	}

}
