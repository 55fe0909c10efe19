package com.elvora.control.core;

import android.os.Binder;
import android.os.RemoteCallbackList;
import android.os.RemoteException;
import android.util.Base64;
import com.elvora.control.ILearnIRStatusCallback;
import com.elvora.codeset.CodesetLibrary;
import com.elvora.region.City;
import com.elvora.region.CountryEntry;
import com.elvora.region.Province;
import com.elvora.driver.ControlServiceInterface;
import com.elvora.logging.Logger;
import com.elvora.quickset.online.GetBrandsResponse;
import com.elvora.quickset.online.GetPicksResponse;
import com.elvora.quickset.online.OnlineService;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Hashtable;
import java.util.List;
import java.util.Locale;
import java.util.Set;

public class SetupService extends Binder implements ControlServiceInterface {

	static final int STEP_LIMIT = 25;

	static final int SETUP_STEP_CODESETS = 62;
	static final int SETUP_STEP_TEST_KEYS = 68;
	
	static final int RESULT_CODE_6 = 6;
	static final int RESULT_CODE_7 = 7;
	static final int RESULT_CODE_8 = 8;
	static final int RESULT_CODE_9 = 9;
	static final int RESULT_CODE_10 = 10;

	static final int RESULT_CODE_60 = 60;


	/**
	 * Formats an A/C key token, e.g. String.format(AC_KEY_FORMAT, 5) gives "{AC=5}".
	 */
	static final String AC_KEY_FORMAT = "{AC=%d}";

	private static final String EMPTY = "";
	/**
	 * A zero-length array has no elements to change, so one instance is shared by every empty
	 * result.
	 */
	private static final String[] EMPTY_STRINGS = new String[0];

	//------------------------------------------------------------------------------
	//  Core setup logic
	//------------------------------------------------------------------------------
	IrBlaster irBlaster;
	private QuicksetService brandProvider;
	private DeviceManager deviceManager;
	DeviceState codesetState = new DeviceState();

	int lastStatus = 0;
	Logger logger = null;
	static boolean enabled = false;

	/**
	 * Runs garbage collection and logs the current memory usage
	 */
	public static long logMemoryUsage() {

		long total = 0, free = 0;
		// Stays -1 if reading the runtime figures fails. Values are in KB, e.g. 8192 total and
		// 2048 free gives 6144 used.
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

	
	//--------------------------------------------------------------------------------
	// Callback handling
	//--------------------------------------------------------------------------------
	private final RemoteCallbackList<ILearnIRStatusCallback> callbacks = new RemoteCallbackList<ILearnIRStatusCallback>();


	//--------------------------------------------------------------------------------
	// Online states
	//--------------------------------------------------------------------------------
	private boolean initialized = false;
	private boolean busy2 = false;
	private String apiKey = "";
	private String authCode = "";

	private String downloadPicks(String brandId) {
		
		String newStream = EMPTY;

		logger.debug("Online download: " + brandId);

		boolean successful = authenticateOnline();
		String ac = authCode;
		String ak = apiKey;

		// attempt to send picks request
		if (successful) {
			try {
				lastStatus = 1;
				int remaining = 2;
				// At most two requests. A retry happens only when the service answers
				// RESULT_CODE_10, and the session is re-authenticated before it. Any other status
				// ends the loop after handleOnlineResult has seen it.
				while (successful == true && remaining > 0 ) {
					// The first character of brandId is sent as a separate argument. An empty
					// brandId throws here, which is caught below, so the method returns EMPTY.
					GetPicksResponse response = OnlineService.getPicks(ak, brandId.substring(0, 1), brandId, ac);
					int status = 1;
					if(response != null){
						logger.debug("Online GetPicks - " + response.GetPicksResult);
						status = response.GetPicksResult;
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
					if (status != RESULT_CODE_10){
						break;
					}
					remaining--;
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
		// Must run while selectedPath still holds the previous route. Clearing the path first
		// would leave the old codeset registered with irBlaster.
		removeStaleCodeset();

		// Configure setup map route
		codesetState.selectedName = EMPTY;
		codesetState.selectedPath = EMPTY;
		codesetState.loaded = false;
		codesetState.label = null;
		codesetState.signature = null;

		if (codesetState.finished) {
			// No bounds check: the index must be valid for history when finished, otherwise for
			// values when verified, otherwise for labels.
			codesetState.pendingCommand = codesetState.history.get(index);
			codesetState.lastName = codesetState.pendingCommand.name;
		} else {
			String[] brands = (codesetState.verified ? codesetState.values : codesetState.labels);
			codesetState.lastName = brands[index];
		}
		logger.info("--- Configured setup map route for brand " + codesetState.lastName);
	}


	@SuppressWarnings("unchecked")
	private String[] getCombinedBrands(int deviceIndex) {
		
		logger.warn("--- Get Combined Brands ----");
		String[] values = EMPTY_STRINGS;
		// An out-of-range device index returns an empty array and leaves the current device
		// selection unchanged.
		if(deviceIndex < 0 || deviceIndex >= DeviceUtils.profiles.size()){
			System.gc();
			return values;
		}
		
		codesetState.deviceInfo = DeviceUtils.profiles.get(deviceIndex);
		
		//check cache.
		codesetState.history = (ArrayList<BrandEntry>)codesetState.cache.get(codesetState.deviceInfo.key);
		// On a cache miss the list is built once per device profile key. Later calls return the
		// same list without querying the database.
		if(codesetState.history == null){
			Hashtable<String, BrandEntry> brandTable = new Hashtable<String, BrandEntry>();
			codesetState.history = new ArrayList<BrandEntry>();
			
			String[] brandInfos = codesetState.deviceInfo.brandNames;
			for(String brandInfo : brandInfos){

				int index = DeviceUtils.getSlotIndex(brandInfo);
				
				String slot = codesetState.codeNames[index];
				String[] aliases = brandProvider.getBrands(slot, "");
				if(aliases != null){
					
					logger.info(" --- Brands total count from DB = " + aliases.length);
					boolean bInsertValue = true;
					for(int i = 0;i < aliases.length; ++i){
						
						// Brands with the same trimmed name in different slots merge into one
						// entry. For example, slot 2 returning "Sony" at 0 and slot 3 returning
						// "Sony " at 4 gives one Sony entry with locations {2:0, 3:4}.
						String brandName = aliases[i].trim();
						bInsertValue = true;
						// "No brand" entries are dropped except in regions 7 and 9. Locale.US
						// keeps the lower-casing independent of the device language.
						if(QuicksetService.getRegion() != 7
								&& QuicksetService.getRegion() != 9
								&& brandName.toLowerCase(Locale.US).startsWith("no brand")){
							logger.warn(" ----- EXCLUDE: " + brandName);
							bInsertValue = false;
						}
						
						if(bInsertValue){
							BrandEntry existing = brandTable.get(brandName);
							BrandLocation location = new BrandLocation(i, index);
							if(existing == null){
								existing = new BrandEntry(brandName);
								brandTable.put(brandName, existing);
								codesetState.history.add(existing);
							}
							
							// locations keeps one position per slot, so a name repeated within a
							// slot keeps its last index. addLocation receives every occurrence.
							existing.locations.put(index, i);
							existing.addLocation(location);
						}
					}
				}
			}
			
			//save to cache
			codesetState.cache.put(codesetState.deviceInfo.key, codesetState.history);
			//sort the list
			Collections.sort(codesetState.history, new BrandComparator());
		}
		else{
			logger.info("    --- Retrieve brands from cached data --- ");
		}
		
		//collect the brand names
		StringBuilder builder = new StringBuilder();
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

		String[] values = EMPTY_STRINGS;
		logger.debug("--- getProvincesByCountry: " + countryId);

		int result = checkReadiness();
		if (result == 0) {
			if (checkAccess(deviceType, slot)) {

				cancelLearning();

				codesetState.resetPosition(true);

				// Attempt to load
				try {

					codesetState.clearState();
					lastStatus = 1;

					codesetState.currentTitle = "STB";

					int countryCount = codesetState.learned.size();
					// Countries are loaded on demand, so a province request works even if the
					// country list was never fetched.
					if(countryCount == 0){
						getCountriesForProvinces(deviceType, slot);
						countryCount = codesetState.learned.size();
					}
					
					if(countryId >=0 && countryId < countryCount){
						values = brandProvider.getProvinces(countryId);
						if(values != null){
							for(int i=0; i<values.length; i++){
								// Each province keeps its list position, which is the index later
								// passed to getCitiesByProvince.
								codesetState.waveforms.add(new Province(values[i], i));
							}
						}
						codesetState.pendingSlot = countryId;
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

		String[] baBrands = EMPTY_STRINGS;
		logger.debug("Online GetBrands");

		boolean successful = authenticateOnline();

		if (successful) {
			try {
				// Set before the request is sent and left set even on failure, so the next
				// loadAirConTestKeys goes straight to the online download.
				codesetState.loaded = true;
				int remaining = 2;
				// Same two-attempt retry as downloadPicks: repeat only on RESULT_CODE_10, after
				// re-authenticating.
				while (successful == true && remaining > 0 ) {
					int status = 1;
					GetBrandsResponse response = OnlineService.getBrands(apiKey, brandProvider.getRegionGroup(), DeviceUtils.getSlotIndex(codesetState.currentCode),  brandId, 0, 0, authCode);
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

					handleOnlineResult(status);
					if (status != RESULT_CODE_10) {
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

		logger.warn(" --Get Aircon test key for index: " + type);

		// Clear the previous test result first, so a failure below returns an empty list rather
		// than keys from another codeset.
		codesetState.names = new String[0];
		codesetState.keys = new byte[0];
		codesetState.testCodeset = null;
		codesetState.deleteOldStreams();
		codesetState.testKeyIndex = -1;
		
		String[] values;
		// Stored before the range check, so an invalid index is still recorded as the current
		// codeset index.
		codesetState.codesetIndex = type;
		if(type < 0 || type >= codesetState.aliases.length){
			logger.error(" ---- Invalid codeset index: " + type);
            lastStatus = 1;
            logResultCode();
			return codesetState.names;
		}	

		codesetState.signature = null;

		// Download the A/C descriptor and its corresponding data stream
		byte[] codeset = null;
		codesetState.selectedName = codesetState.aliases[type];
		byte[] selections = DeviceUtils.decodeCodeset(codesetState.selectedName);
		int limit = selections.length;
		if(codesetState.selectedName != null && codesetState.selectedName.length() > 0){
			try {
				codesetState.ready = true;
				codesetState.pendingLearn = new LearnPair();
				
				// Once downloadBrands has set loaded, the local database is skipped and the
				// codeset comes only from the online picks. selectSetupMapRoute clears the flag
				// again.
				if(!codesetState.loaded){
			        codeset = brandProvider.getCodesetBinary(codesetState.selectedName);
			        if(codeset == null){
			            logger.error(" ---- AC codeset not found in local DB: " + codesetState.selectedName);
			        }
				}
				
				if(codeset == null){
                    String onlineData = downloadPicks(codesetState.selectedName);
					if(onlineData != null && onlineData.length() > 0){
						// Online picks arrive as Base64 text, and an empty string leaves codeset
						// null.
						codeset = Base64.decode(onlineData, Base64.DEFAULT);
					}
				}
				
		        
		        //Attempt codeset descriptor parsing now
		        if(codeset != null && codeset.length > 0){
		        	codesetState.pendingLearn.learnData = CodesetLibrary.getInstance().parse(codeset, codesetState.selectedName);	
		        	if(codesetState.pendingLearn.learnData != null){
                        codesetState.signature = codeset;
                        
						// Parse keys and create temporary A/C function
						List keys = codesetState.pendingLearn.learnData.getKeys();

						// Create a temporary A/C function from the parsed codeset
						codesetState.pendingLearn.function = new AirConDeviceConfig(0, "", "Aircon", "", "", codesetState.selectedName);
						codesetState.pendingLearn.function.setFunctions(keys);
						codesetState.pendingLearn.function.setVersion(codesetState.pendingLearn.learnData.version);
						codesetState.pendingLearn.function.codesetBytes = codeset;
						// Link the parsed codeset data to the temporary function
						codesetState.pendingLearn.learnData.linkedFunction = codesetState.pendingLearn.function;

						// Registers the temporary function's codeset with the library before
						// flushing.
						CodesetLibrary.getInstance().attach(codesetState.pendingLearn.function.codeset, codesetState.pendingLearn.learnData);
						CodesetLibrary.getInstance().attachPair(codesetState.pendingLearn.function.codeset, codesetState.pendingLearn.learnData);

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
            Set supportedCodes = codesetState.pendingLearn.function.keyMap.keySet();

            for(byte c : selections) {
				// Keys are compared as unsigned values, so (byte)0xC8, which is -56 as a byte, is
				// looked up as 200. Only keys that the parsed codeset defines are offered, in
				// decoded order and without duplicates.
				if(supportedCodes.contains(0x000000FF & c)) {
                    if(!keyList.contains((byte)c)) {
						keyList.add((byte)c);
						logger.info("\tAdd Test Key: " + KeyLabelTable.getKeyName(0x000000FF & c) + "(" + (0x000000FF & c) +")");
					}
                }
				
				// Stops once every decoded key has been accepted. For example, 3 selections that
				// are all supported stop the loop after the third.
				if(keyList.size() == limit){
					break;
				}
			}

			logger.info("\t--- Total test Keys: " + keyList.size());
			if(keyList.size() >= 0) {
				
				codesetState.names = new String[keyList.size()];
				codesetState.keys = new byte[codesetState.names.length];
				
				for(int i=0; i<keyList.size(); ++i) {
					
					codesetState.keys[i] = keyList.get(i);
					
					int decimalNum = (0x000000FF & codesetState.keys[i]);					
					codesetState.names[i]= KeyLabelTable.getKeyName(decimalNum);
				}
				lastStatus = 0;
			}
		}
	
		logResultCode();
		// The result is never null; when no key qualifies, the shared empty array is returned.
		if(codesetState.names == null || codesetState.names.length == 0){
			logger.error("\tNo test keys found for: " + codesetState.selectedName);
			codesetState.names = EMPTY_STRINGS;
		}
		
		if(codesetState.names != null){
			values = codesetState.names;
			logger.warn(" -- Test keys: " + values.length);
		}
		else{
			values = EMPTY_STRINGS;
			codesetState.names = EMPTY_STRINGS;
		}
		return values;
	}

    final void notifyLearnReady(int status) {
        if(callbacks != null) {

	        // Every beginBroadcast must be matched by finishBroadcast before another broadcast can
	        // start on this list.
	        final int N = callbacks.beginBroadcast();
	        logger.warn("Notify IR Learning ready status : " + status);

	        for(int i = 0; i < N; i++) {
	           try {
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

		String[] values = EMPTY_STRINGS;
		logger.debug("--- getCountriesForProvinces...");
		
		int result = checkReadiness();
		if (result == 0) {
			if (checkAccess(deviceType, slot)) {
				// cancel learning
				cancelLearning();
				// clear previous list
				codesetState.resetPosition(true);
				
				int countryCount = codesetState.learned.size();
				if(countryCount != 0){
					values = new String[countryCount];
					for(int i=0; i<countryCount; i++){
						values[i] = codesetState.learned.get(i).name;
					}
				}
				else{
					values = brandProvider.getCountries();
					if(values != null){
						for(int i=0; i<values.length; i++){
							// Countries are cached in learned, and an entry's index equals its
							// position, which is the countryId expected by getProvincesByCountry.
							codesetState.learned.add(new CountryEntry(values[i], i));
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
            	// 6 means the device type and slot were refused by checkAccess. When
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
		
		String[] cities = EMPTY_STRINGS;
		logger.debug("--- getCitiesByProvince: " + provinceIndex);
		
		int result = checkReadiness();
		if (result == 0) {
			if (checkAccess(deviceType, slot)) {
				// cancel learning
				cancelLearning();
				
				// Retrieve locations and associated names
				try {
					// Reset the selection first, so a failed lookup cannot leave an earlier
					// province selected for getProvidersByCity.
					codesetState.position = -1;
					codesetState.slot = -1;
					lastStatus = 1;
					
					int provinceCount = codesetState.waveforms.size();
					if(provinceIndex >=0 && provinceIndex < provinceCount){
						Province province = codesetState.waveforms.get(provinceIndex);
						
						if(province != null){
							// Cities are fetched from the provider only once per province and kept
							// on the Province afterwards.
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
									// "Others" is appended when the provider lacks it, indexed
									// after the real cities. For example, ["A","B"] becomes A(0),
									// B(1), Others(2).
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
							
							// getProvidersByCity reads this to find the province, so cities must
							// be requested before providers.
							codesetState.slot = provinceIndex;
						}
						else{
							logger.debug("--- No province info found for " + provinceIndex);
						}
						
						if(cities != null){
							for(String item : cities){
								logger.info("------------- City Name: " + item);
							}
						}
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
	 * This will retrieve provider by city index
	 */
	private String[] getProvidersByCity(long deviceType, String slot, int cityIndex) {
		
		String[] values = EMPTY_STRINGS;
		logger.debug("--- getProvidersByCity: " + cityIndex);
		
		int result = checkReadiness();
		if (result == 0) {
			if (checkAccess(deviceType, slot)) {
				// cancel learning
				cancelLearning();
				
				// Retrieve locations and associated names
				try {
					codesetState.position = -1;
					lastStatus = 1;
					
					int provinceCount = codesetState.waveforms.size();
					if(codesetState.slot >=0 && codesetState.slot < provinceCount){
						Province province = codesetState.waveforms.get(codesetState.slot);
						if(province != null && province.cities.size() > 0){
							int cityCount = province.cities.size();
							if(cityIndex >=0 && cityIndex < cityCount){
								City city = province.cities.get(cityIndex);
								if(city != null){
									// "Others" has no provider list of its own and uses the
									// providers of the whole selected province.
									if(city.name.compareTo("Others") != 0){
										city.providers = brandProvider.getCityProviders(cityIndex);
									}
									else{
										city.providers = brandProvider.getProvinceProviders(codesetState.slot);
									}
									values = city.providers;
									codesetState.position = cityIndex;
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
	
	private String getSelectedBrandId(){
		return DeviceUtils.getBrandId(codesetState.currentCode);
	}	
	
	// Removes the previously selected codeset path unless a device still uses it
	private void removeStaleCodeset() {
		try {
			if (codesetState.selectedPath != null && codesetState.selectedPath.length() > 0) {
				// The codeset is removed from irBlaster only when no configured device is named by
				// the path. The path is cleared either way, even after an exception.
				if(!deviceManager.hasDeviceNamed(codesetState.selectedPath)) {
			        logger.warn("Remove: " + codesetState.selectedPath);
					irBlaster.removeDevice(codesetState.selectedPath);
			    }
			}
		} catch (Exception e) { 
			e.printStackTrace();
			logger.debug(e); 
		}
		codesetState.selectedPath = EMPTY;
	}
	
	private void notifyLearnCompleted(int status)
    {
       if(callbacks != null){
          // RemoteCallbackList's broadcast support
           final int N = callbacks.beginBroadcast();
           logger.debug("Notify IR Learning ready status : " + status);
           // Same pairing rule as notifyLearnReady: each client is tried, and the broadcast is
           // always finished.
           for(int i = 0; i < N; i++) {
              try {
                   callbacks.getBroadcastItem(i).learnIRCompleted(status);
               } catch (RemoteException e) {
               	e.printStackTrace();
               	logger.debug(e);
               }
           }
           callbacks.finishBroadcast();
       }
    }
}
