/*
 * Loads a native library from the app's private files directory when the class is first used, and
 * exposes its entry points as static native methods that the rest of the code calls directly. No
 * Java logic sits between callers and the library. The static block runs once, before any of these
 * methods can be invoked, so the library file must already be in that directory by then.
 */
package com.elvora.quickset;

import android.util.Log;

import com.elvora.control.core.QSApp;

import java.io.File;

/**
 * Declares only a static initializer and static native methods, so it is used purely through the
 * class name and never needs an instance.
 */
public class QSNativeLib {

	static {
		// Any Exception here is logged and swallowed, so class loading still completes without the
		// library. That includes a NullPointerException when QSApp.getContext() returns null.
		try {
			Log.d("Acme.SmartControl.ztei2", "Loading JNI Libs...");
			File filesDirectory = QSApp.getContext().getFilesDir();
			// The path is formed by appending /libqs_jni.so to the absolute files directory; for a
			// files directory of /data/x/files it becomes /data/x/files/libqs_jni.so.
			File libQsJniSo = new File(filesDirectory.getAbsoluteFile() + "/libqs_jni.so");
			// System.load needs an absolute path and, unlike System.loadLibrary, does not search
			// the system library path, so only the copy in the files directory is considered.
			System.load(libQsJniSo.getAbsolutePath());
		} catch (Exception e) {
			Log.e("Acme.SmartControl.ztei2", e.toString());
		}
	}

	/**
	 * Each declaration below is bound at call time to a function in the loaded library; if the
	 * load above did not happen, calling one throws UnsatisfiedLinkError.
	 */
	public static native String[] QSretrieveBrandsArray(String modelname, String deviceType);
	public static native int QSprovinceGetCountryCount();
	public static native String QSprovinceGetCountryName(int index);
	public static native int QSprovinceGetProvinceCount(int country_index);
	public static native String QSprovinceGetProvinceName(int province_index);
	public static native int QSprovinceGetProvinceProviderCount(
		int province_index);
	public static native String QSprovinceGetProvinceProviderName(
		int provider_index);
	public static native int QSprovinceGetProvinceProviderCodesetCount(
		int provider_index);
	public static native String QSprovinceGetProvinceProviderCodesetName(
		int codeset_index);
	public static native int QSprovinceGetCityCount(int province_index);
	public static native String QSprovinceGetCityName(int city_index);
	public static native int QSprovinceGetCityProviderCount(int city_index);
	public static native String QSprovinceGetCityProviderName(int provider_index);
	public static native int QSprovinceGetCityProviderCodesetCount(
		int provider_index);
	public static native String QSprovinceGetCityProviderCodesetName(
		int codeset_index);
	public static native int QSLearnertoWaveform(byte[] w2, int wlen,
		ZipIRWaveforms coef);
	public static native int QSisCodesetExistZipIR(String codesetid);
	public static native int QSgetZipIRFunc(String codesetid, int fn,
		ZipIRWaveforms coef, int toggle);
	public static native int QSdeleteCodesetZipIR(String codesetid);
	public static native int QSsendCodesetZipIRB64(String codesetid,
		byte[] b64data);
	public static native byte[] QSsendZipIRBytestream(byte[] codesetid);
	public static native byte[] QSreadSetupMapDataDirect(String xml_path);
	public static native byte[] QSgetCodesetBinary(String codesetid);
	/**
	 * The C-style declaration byte codeset_b64[] is the same type as byte[]; the size argument is
	 * passed separately from the array.
	 */
	public static native int utilsfn(byte codeset_b64[], int size);
	public static native byte[] utilsrc();
	public static native int QSstart(String filePath);
	public static native int QSstop();
	public static native int QSRegionRetrieveTypeCount();
	public static native String QSRegionRetrieveTypeName(int index);
	public static native int QSRegionRetrieveBrandCountByRegion(int deviceType,
		String countryId, String regionId);
	public static native String QSRegionRetrieveBrandName(int index);
	public static native String QSgetLocalDBVersionString();
	public static native byte[] QSlistCodesetsZipIR();

	public static native int QSstartStream(byte[] b64data, int size);

	public static native int QSonlineRetrieveCodesetsByBrand(int brand_index,
		int type);

	public static native int QSonlineRetrieveBrands(String countryCode, String regionCode,
		int type);

	/**
	 * These error getters take no arguments, so what they report can only be state left on the
	 * library side by an earlier call.
	 */
	public static native int QSgetLastError();

	public static native String QSgetLastErrorName();

	public static native byte[] QSgetKeyMapZipIR(String codesetId);

	public static native String QSgetCodesetName(int index);

	public static native String QSgetBrandName(int brand_index);

	public static native String QSgetDeviceTypeName(int index);

	public static native int QSretrieveModels(int brand_index, String model_name);

	public static native int QSretrieveBrands(String model_name,
		String device_type);

	public static native String QSgetModelName(int index);

	public static native int QSretrieveCodesetsByBrand(int brand_index);

	public static native int QSRegionGetCodesetsTotal(int brand_index);

	public static native String QSRegionGetCodesetsName(int brand_index, int codeset_index);

	public static native int QSonlineGetLastErrorCode();

	public static native String QSonlineGetLastErrorName();

	public static native int QSonlineStart(String countryId);

	public static native int QSonlineRetrieveCodesets(int brand_index, int type);

	public static native int QSonlineRetrieveModels(int brand_index,
		String brand_name, int type);

	public static native int QSretrieveDeviceTypes();

	public static native int QSRegionRetrieveProviderCountByZipcode(String zipCode);

	public static native String QSRegionRetrieveProviderName(int index);

	public static native int QSretrieveCodesets(int brand_index);

	public static native int QSsendCodeset(int codeset_id, int function_index);

	public static native String QSgetRev();

	public static native int QSgetLearnerToggleWaveforms(ZipIRWaveforms wf, int toggle);

	public static native int QSgetModelFuzzyValue(int index);

	public static native int QSFuzzyThresholdSet(int fuzzyThreshold);

	public static native int QSFuzzyThresholdGet();
	
	public static native int QSqueryModeReset(int engine);
	
	public static native int QSqueryModeGet();

	public static native byte[] QSgetAirconCodesetBinary(byte[] ir_bytes);

}
