package com.elvora.stubs.engine;

import com.elvora.quickset.QSNativeLib;
import com.elvora.quickset.ZipIRWaveforms;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

/**
 * Stand-in for the native codeset engine libqs_jni.so, which cannot be had: a Robolectric shadow
 * of QSNativeLib (registered for every run in src/test/resources/robolectric.properties). The
 * static block that loads the .so is replaced by an empty one, and the natives the code calls are
 * implemented in Java by CodesetEngine, which works from the text database QuicksetService copies
 * out of the assets (formats in Catalogue).
 */
@Implements(value = QSNativeLib.class, isInAndroidSdk = false)
public class ShadowQSNativeLib {

	@Implementation
	protected static void __staticInitializer__() {
	}

	// start, stop, versions

	@Implementation
	protected static int QSstartStream(byte[] b64data, int size) {
		return CodesetEngine.startStream(b64data, size);
	}

	@Implementation
	protected static int QSstop() {
		return CodesetEngine.stop();
	}

	@Implementation
	protected static String QSgetRev() {
		return CodesetEngine.REVISION;
	}

	@Implementation
	protected static String QSgetLocalDBVersionString() {
		return CodesetEngine.dbVersion();
	}

	@Implementation
	protected static byte[] utilsrc() {
		return CodesetEngine.utilsSource();
	}

	@Implementation
	protected static int QSFuzzyThresholdSet(int fuzzyThreshold) {
		return CodesetEngine.setFuzzyThreshold(fuzzyThreshold);
	}

	@Implementation
	protected static int QSFuzzyThresholdGet() {
		return CodesetEngine.getFuzzyThreshold();
	}

	// device types, brands, models, codesets

	@Implementation
	protected static int QSretrieveDeviceTypes() {
		return CodesetEngine.deviceTypeCount();
	}

	@Implementation
	protected static String QSgetDeviceTypeName(int index) {
		return CodesetEngine.deviceTypeName(index);
	}

	/** First argument the device type name, second a brand search text ("" for all brands). */
	@Implementation
	protected static String[] QSretrieveBrandsArray(String modelname, String deviceType) {
		return CodesetEngine.brands(modelname, deviceType);
	}

	@Implementation
	protected static int QSretrieveCodesetsByBrand(int brand_index) {
		return CodesetEngine.codesetsByBrand(brand_index);
	}

	@Implementation
	protected static int QSretrieveModels(int brand_index, String model_name) {
		return CodesetEngine.models(brand_index, model_name);
	}

	@Implementation
	protected static String QSgetModelName(int index) {
		return CodesetEngine.modelName(index);
	}

	@Implementation
	protected static int QSgetModelFuzzyValue(int index) {
		return CodesetEngine.modelFuzzyValue(index);
	}

	@Implementation
	protected static int QSretrieveCodesets(int brand_index) {
		return CodesetEngine.codesetsOfModel(brand_index);
	}

	@Implementation
	protected static String QSgetCodesetName(int index) {
		return CodesetEngine.codesetName(index);
	}

	/** The engine has no online access; the online catalogue is the online service's. */
	@Implementation
	protected static int QSonlineRetrieveModels(int brand_index, String brand_name, int type) {
		return -1;
	}

	// top brands by region

	@Implementation
	protected static int QSRegionRetrieveTypeCount() {
		return CodesetEngine.topTypeCount();
	}

	@Implementation
	protected static String QSRegionRetrieveTypeName(int index) {
		return CodesetEngine.topTypeName(index);
	}

	/** Arguments: top-brand device type index, region code, country code. */
	@Implementation
	protected static int QSRegionRetrieveBrandCountByRegion(int deviceType, String countryId, String regionId) {
		return CodesetEngine.topBrandCount(deviceType, countryId, regionId);
	}

	@Implementation
	protected static String QSRegionRetrieveBrandName(int index) {
		return CodesetEngine.topBrandName(index);
	}

	@Implementation
	protected static int QSRegionGetCodesetsTotal(int brand_index) {
		return CodesetEngine.topCodesetCount(brand_index);
	}

	@Implementation
	protected static String QSRegionGetCodesetsName(int brand_index, int codeset_index) {
		return CodesetEngine.topCodesetName(brand_index, codeset_index);
	}

	// countries, provinces, cities, providers

	@Implementation
	protected static int QSprovinceGetCountryCount() {
		return CodesetEngine.countryCount();
	}

	@Implementation
	protected static String QSprovinceGetCountryName(int index) {
		return CodesetEngine.countryName(index);
	}

	@Implementation
	protected static int QSprovinceGetProvinceCount(int country_index) {
		return CodesetEngine.provinceCount(country_index);
	}

	@Implementation
	protected static String QSprovinceGetProvinceName(int province_index) {
		return CodesetEngine.provinceName(province_index);
	}

	@Implementation
	protected static int QSprovinceGetProvinceProviderCount(int province_index) {
		return CodesetEngine.provinceProviderCount(province_index);
	}

	@Implementation
	protected static String QSprovinceGetProvinceProviderName(int provider_index) {
		return CodesetEngine.provinceProviderName(provider_index);
	}

	@Implementation
	protected static int QSprovinceGetProvinceProviderCodesetCount(int provider_index) {
		return CodesetEngine.provinceProviderCodesetCount(provider_index);
	}

	@Implementation
	protected static String QSprovinceGetProvinceProviderCodesetName(int codeset_index) {
		return CodesetEngine.provinceProviderCodesetName(codeset_index);
	}

	@Implementation
	protected static int QSprovinceGetCityCount(int province_index) {
		return CodesetEngine.cityCount(province_index);
	}

	@Implementation
	protected static String QSprovinceGetCityName(int city_index) {
		return CodesetEngine.cityName(city_index);
	}

	@Implementation
	protected static int QSprovinceGetCityProviderCount(int city_index) {
		return CodesetEngine.cityProviderCount(city_index);
	}

	@Implementation
	protected static String QSprovinceGetCityProviderName(int provider_index) {
		return CodesetEngine.cityProviderName(provider_index);
	}

	@Implementation
	protected static int QSprovinceGetCityProviderCodesetCount(int provider_index) {
		return CodesetEngine.cityProviderCodesetCount(provider_index);
	}

	@Implementation
	protected static String QSprovinceGetCityProviderCodesetName(int codeset_index) {
		return CodesetEngine.cityProviderCodesetName(codeset_index);
	}

	// codesets held by the engine, waveforms, key maps, binaries

	@Implementation
	protected static int QSgetZipIRFunc(String codesetid, int fn, ZipIRWaveforms coef, int toggle) {
		return CodesetEngine.zipIrFunction(codesetid, fn, coef, toggle);
	}

	@Implementation
	protected static byte[] QSgetKeyMapZipIR(String codesetId) {
		return CodesetEngine.keyMap(codesetId);
	}

	@Implementation
	protected static byte[] QSgetCodesetBinary(String codesetid) {
		return CodesetEngine.codesetBinary(codesetid);
	}

	@Implementation
	protected static byte[] QSgetAirconCodesetBinary(byte[] ir_bytes) {
		return CodesetEngine.airconBinary(ir_bytes);
	}

	@Implementation
	protected static int QSsendCodesetZipIRB64(String codesetid, byte[] b64data) {
		return CodesetEngine.sendCodeset(codesetid, b64data);
	}

	@Implementation
	protected static int QSdeleteCodesetZipIR(String codesetid) {
		return CodesetEngine.deleteCodeset(codesetid);
	}

	@Implementation
	protected static byte[] QSlistCodesetsZipIR() {
		return CodesetEngine.listCodesets();
	}

	// setup maps

	@Implementation
	protected static byte[] QSreadSetupMapDataDirect(String xml_path) {
		return CodesetEngine.setupMapData(xml_path);
	}

	// learner

	@Implementation
	protected static int QSLearnertoWaveform(byte[] w2, int wlen, ZipIRWaveforms coef) {
		return CodesetEngine.learnerToWaveform(w2, wlen, coef);
	}

	@Implementation
	protected static int QSgetLearnerToggleWaveforms(ZipIRWaveforms wf, int toggle) {
		return CodesetEngine.learnerToggle(wf, toggle);
	}
}
