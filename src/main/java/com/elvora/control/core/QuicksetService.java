/*
 * Exposes a native IR codeset library (QSNativeLib) to other processes as a hand-written Android
 * Binder service. create() builds a single instance that unpacks region-specific database files
 * from an asset into a private app directory, then turns a formatted config string into a padded,
 * checksummed, encoded packet and starts the native library with it. onTransact takes QSApp's lock
 * for every call, checks the interface descriptor, reads arguments in a fixed order and calls
 * query helpers, most behind isSupported, which needs both QSApp activation and a token match in
 * the TokenVerifier. The helpers ask the library for a count, then fetch names by index, and
 * return a shared empty array while the library is not started. The static region picks the
 * database folder, file prefixes and region codes, so a region change must stop the library and
 * start it again, which re-extracts the database under the new name.
 */
package com.elvora.control.core;

import android.content.Context;
import android.os.Binder;
import android.os.Bundle;
import android.os.IBinder;
import android.os.Parcel;
import android.os.RemoteException;
import android.util.Log;

import com.elvora.control.Device;
import com.elvora.device.DeviceIds;
import com.elvora.driver.WaveformBuilder;
import com.elvora.quickset.QSNativeLib;
import com.elvora.quickset.ZipIRWaveforms;
import com.elvora.quickset.crypto.ConfigCipher;
import com.elvora.quicksetsdk.zteitwo.R;
import com.elvora.token.TokenVerifier;
import com.elvora.util.IntArrayCodec;
import com.elvora.util.Keys;
import com.elvora.logging.Logger;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantLock;

/**
 * Extends Binder directly and decodes transactions by hand, so the transaction codes below and the
 * order in which each case reads its arguments are the whole wire contract; clients must write
 * parcels in that same order.
 */
public class QuicksetService extends Binder
{
	private final Logger logger;
	/**
	 * Codeset name passed to QSgetCodesetBinary by getResetCodeset.
	 */
	private static final String RESET_CODESET_KEY = "u_rst";
	/**
	 * Asset opened by prepareDatabase; its contents are unpacked into dbFolder under the file
	 * names in the two parallel name lists.
	 */
	private static final String CONFIGURATIONS_ASSET = "configurations";
	private static final String SETTINGS_FILE = "settings";
	private static final String ENGLISH_LANG = "En";
	/**
	 * Written to the library by startQuickset after every start attempt that gets past cipher
	 * init, so a restart replaces any value set through setFuzzyThreshold.
	 */
	public static final int DEFAULT_FUZZY_THRESHOLD = 60;
	/**
	 * Written back for INTERFACE_TRANSACTION and checked by enforceInterface in every other
	 * handled case; client and service must agree on it or each call throws inside its case.
	 */
	public static String descriptor = "";
	
    /**
     * Each code is an offset from FIRST_CALL_TRANSACTION, and the client proxy must use the same
     * offsets. TRANSACTION_getFuzzyThreshold actually sets the threshold before reporting it.
     */
    static final int TRANSACTION_getDevice = IBinder.FIRST_CALL_TRANSACTION + 3;
    static final int TRANSACTION_getDeviceName = IBinder.FIRST_CALL_TRANSACTION + 4;
    static final int TRANSACTION_getDeviceTypes = IBinder.FIRST_CALL_TRANSACTION + 5;
    static final int TRANSACTION_getBrands = IBinder.FIRST_CALL_TRANSACTION + 6;
    static final int TRANSACTION_getModels = IBinder.FIRST_CALL_TRANSACTION + 7;
    static final int TRANSACTION_getCodesets = IBinder.FIRST_CALL_TRANSACTION + 8;
    static final int TRANSACTION_getCodesetsByBrand = IBinder.FIRST_CALL_TRANSACTION + 9;
    static final int TRANSACTION_getFuzzyValues = IBinder.FIRST_CALL_TRANSACTION + 10;
    static final int TRANSACTION_getFuzzyThreshold = IBinder.FIRST_CALL_TRANSACTION + 11;
    static final int TRANSACTION_getCodesetBinary = IBinder.FIRST_CALL_TRANSACTION + 12;
    static final int TRANSACTION_getDeviceWithKey = IBinder.FIRST_CALL_TRANSACTION + 13;
    static final int TRANSACTION_restart = IBinder.FIRST_CALL_TRANSACTION + 14;
    static final int TRANSACTION_getUtilsSource = IBinder.FIRST_CALL_TRANSACTION + 2;
    static final int TRANSACTION_getDevicesXml = IBinder.FIRST_CALL_TRANSACTION + 15;
    
    static final int TRANSACTION_isQuicksetAvailable = IBinder.FIRST_CALL_TRANSACTION + 1;
    static final int TRANSACTION_activate = IBinder.FIRST_CALL_TRANSACTION + 0;
    
	/**
	 * Static, so it outlives destroy() and is shared with the next instance; it drives
	 * getRegionName, updateRegionCodes, getRegionGroup and the region value in the config string.
	 */
	private static int region;
	/**
	 * Set only by create() and cleared only by a successful destroy(); getInstance returns null
	 * before create or after destroy.
	 */
	private static QuicksetService instance = null;
	
	/**
	 * Must be injected through setDeviceStore before the device transactions run; while it is null
	 * those calls throw, the catch logs the error, and the call falls through to super.onTransact.
	 */
	private DeviceManager deviceStore = null;

	/**
	 * True only after QSstartStream returned 0; every query helper checks it and returns its empty
	 * default while it is false. stopQuickset always clears it.
	 */
	private boolean started = false;
	
	/**
	 * A zero-length array has no elements to change, so this one instance is shared as the result
	 * for "not started", "not authorized" and "nothing found".
	 */
	private final String[] emptyArray = new String[0];
	/**
	 * Holds the token samples given to the constructor; activate, isSupported and containsCodeset
	 * all match caller input against it.
	 */
	private TokenVerifier qsSession = new TokenVerifier();
	
	private boolean ready = false;

    /**
     * Reentrant because changeRegion and restart hold it while calling startQuickset, which takes
     * it again; a plain lock would deadlock there.
     */
    final Lock lock = new ReentrantLock();
    /**
     * Set while startQuickset holds the lock, so a second call that sees it true returns the
     * current started value instead of starting twice.
     */
    private boolean starting = false;
	
	/**
	 * The region starts as 8 and keeps that value until setRegion or changeRegion changes it.
	 */
	static
	{
		region = 8;
	}
	
	/**
	 * Absolute path of the per-region private directory; set in create() and again in
	 * prepareDatabase, so it follows the region used by the latest start.
	 */
	private String dbFolder = "";
	/**
	 * Reported by hasSetupMaps; both flags are recomputed from file existence on every
	 * prepareDatabase run.
	 */
	private boolean setupMapsSupported = false;
	private boolean secondarySetupMapSupported = false;
	/**
	 * Name of the codeset last sent to the library; sendCodeset deletes it from the library before
	 * sending a different one, and deleteCodeset clears it when it is deleted directly.
	 */
	private String lastCodeset = "";
	/**
	 * Region and country codes used by getTopBrands; refreshed by updateRegionCodes on each
	 * database preparation.
	 */
	private String regionCode = "";
	private String countryCode = "";
	/**
	 * Type names loaded lazily from the library; a name's list index is the type id passed to
	 * QSRegionRetrieveBrandCountByRegion.
	 */
	private ArrayList topBrandTypes = new ArrayList<String>();
	/**
	 * Province and city last chosen through the province lookups; -1 means none. These values only
	 * appear in log output.
	 */
	private int selectedProvince = -1;
	private int selectedCity = -1;

    /**
     * Private so the only way to build an instance is create(). The expiry goes to the verifier's
     * period and the id to its tolerance.
     */
    private QuicksetService(int id, int expiry, List tokens)
    {
		this.logger = Logger.getInstance();
		qsSession.setPeriod(expiry);
		qsSession.setTolerance(id);
	    
	    // A null list leaves the verifier with no samples, so no token can match.
	    if (tokens != null)
	    {
		    for (Object o : tokens)
		    {
			    // Each element must be a byte[]; any other type throws ClassCastException out of
			    // the constructor and out of create().
			    byte[] sessionToken = (byte[]) o;
			    qsSession.addSample(sessionToken);
		    }
	    }
    }

    public static int getRegion()
    {
		return region;
    }

    public static QuicksetService getInstance()
    {
    	return instance;
    }

    /**
     * Only the first call builds the instance; later calls ignore their arguments and return the
     * existing one, even if its start failed. Use changeRegion or restart to change how a running
     * instance is configured.
     */
    public static QuicksetService create(Context context, int id, int expiry, List tokens)
    {
    	if (instance == null)
    	{
    		instance = new QuicksetService(id, expiry, tokens);
    		try
    		{
	   			// The directory name comes from the current region, so a region set with setRegion
	   			// before this call picks the folder.
	   			File folder = context.getDir(instance.getRegionName(context), Context.MODE_PRIVATE);
	    		instance.dbFolder = folder.getAbsolutePath();
    		}
    		catch (Exception e) 
    		{
				e.printStackTrace();
    			Log.e("Example.SmartControl.client2", e.getMessage());
			}
    		try
    		{
    			// Start failures, including Errors thrown by the native library, are logged and
    			// swallowed here, so callers must check isStarted() instead of relying on an
    			// exception.
    			instance.startQuickset(context);
    		}
    		catch (Throwable e) 
    		{
				e.printStackTrace();
    			Log.e("Example.SmartControl.client2", e.getMessage());
			}
    	}
    	return instance;
    }

	/**
	 * Regions that match no case, such as 10, which changeRegion accepts, keep the Region_Korea
	 * string set before the switch. Regions 4, 7 and 9 share one directory.
	 */
	private String getRegionName(Context context) {
		String regionName = context.getResources().getString(R.string.Region_Korea);
    	
    	// The mapping must stay in step with updateRegionCodes and getRegionGroup, which group the
    	// region numbers the same way except that region 8 gets its own directory here and its own
    	// country code there.
    	switch (region)
    	{
			case 1:
				regionName = context.getResources().getString(R.string.Region_USA);
				break;
			case 2:
			case 3:
				regionName = context.getResources().getString(R.string.Region_Europe);
				break;
			case 4:
			case 7:
			case 9:
				regionName = context.getResources().getString(R.string.Region_Asia);
				break;
			case 5:
				regionName = context.getResources().getString(R.string.Region_LatinAmerica);
				break;
			case 6:
				regionName = context.getResources().getString(R.string.Region_AusOceania);
				break;
			case 8:
				regionName = context.getResources().getString(R.string.Region_China);
				break;
		}
		return regionName;
	}
	
	/**
	 * Prefixes a database file name with the region directory name; for region 1 the QSDB2
	 * resource becomes "<Region_USA string>_<QSDB2 string>". This prefixed name is what the
	 * extractor writes for the three region-specific files.
	 */
	private String getDbFileName(Context context, String file) {
		String dir = getRegionName(context);
		file = dir + "_" + file;
		this.logger.debug("DB File: " + file);
		return file;
	}
	
	/**
	 * With no instance, calling stopQuickset on null throws, the catch logs it and instance stays
	 * null, so a second destroy is a logged no-op. If stopping throws, instance is not cleared.
	 */
	public static void destroy()
    {
		try
		{
			// stopQuickset catches its own exceptions, so instance is cleared even when the native
			// stop reports an error.
			instance.stopQuickset();
			instance = null;
		}
		catch (Exception e) 
		{
			e.printStackTrace();
			Logger.getInstance().logException(e);
		}
    }
	
    /**
     * Changes only the static field; the running library and dbFolder keep the old region until
     * the next start, and changeRegion is the path that restarts.
     */
    public static void setRegion(int value)
    {
		Log.i("Example.SmartControl.client2", "--- Selecting new region: " + value);
		if (region != value)
		{
			region = value;
		}
    }

    /**
     * False when no instance exists, so callers can test this before getInstance.
     */
    public static boolean isStarted()
    {
    	return instance != null ? instance.started : false;
    }

	/**
	 * Returns the formatted config bytes, or null when Keys supplies no format string or when an
	 * IOException interrupts before the bytes are built; buildConfigPacket then fails on the null.
	 * Extraction and the setup-map checks still run when the format is missing.
	 */
	private byte[] prepareDatabase(Context context)
    {
		byte[] configPacket = null;
		try
		{
			// Cleared first so that an I/O failure before the existence check below leaves setup
			// maps reported as unsupported.
			setupMapsSupported = false;
			// The format must accept seven arguments in this order: folder path, app id, language,
			// region, MAC address, dealer email, product type CSV.
			String config = Keys.getConfigFormat();
			if (config != null)
			{
				String uniqueAppId = QSApp.getId();
				String macAddress = DeviceIds.fetchMacAddress();
							
				File folder = context.getDir(getRegionName(context), Context.MODE_PRIVATE);
				dbFolder = folder.getAbsolutePath();
				this.logger.debug(" ---- DB Folder: " + dbFolder);
				
				String dealerEmail = "";
				String productTypeCSV = "";
								
				// The dealer email and product type CSV are always passed empty here.
				config = String.format(config, 
						folder.getAbsolutePath(),
						uniqueAppId,
						ENGLISH_LANG,
						region,
						macAddress,
						dealerEmail,
						productTypeCSV);
	
				this.logger.debug("Config data length = " + config.length());
				// Uses the platform default charset; the byte count, not the string length,
				// decides the packet size in buildConfigPacket.
				configPacket = config.getBytes();
			}
			else
			{
				this.logger.info("failed open settings");
			}
			ArrayList dbNewFiles = new ArrayList();
			ArrayList dbAssetFiles = new ArrayList();
			
			// The two name lists below are index-aligned: entry i of the region-prefixed list and
			// entry i of the plain list describe the same database file. Files 1A, 6 and the
			// translation text carry no region prefix in either list.
			String qsdb1a = context.getResources().getString(R.string.QSDB1A);
			String qsdb6 = context.getResources().getString(R.string.QSDB6);
			String translation_txt = context.getResources().getString(R.string.translation_txt);
			String qsdb2 = getDbFileName(context, context.getResources().getString(R.string.QSDB2));
			String qsdb8 = getDbFileName(context, context.getResources().getString(R.string.QSDB8));
			String qsdb9a = getDbFileName(context, context.getResources().getString(R.string.QSDB9A));
			
			String qsdb2old = context.getResources().getString(R.string.QSDB2);
			String qsdb8old = context.getResources().getString(R.string.QSDB8);
			String qsdb9aold = context.getResources().getString(R.string.QSDB9A);
			
			// file list with region-prefixed names
			dbNewFiles.add(qsdb1a);
			dbNewFiles.add(qsdb2);
			dbNewFiles.add(qsdb6);
			dbNewFiles.add(qsdb8);
			dbNewFiles.add(qsdb9a);
			dbNewFiles.add(translation_txt);
			
			// file list with plain names
			dbAssetFiles.add(qsdb1a);
			dbAssetFiles.add(qsdb2old);
			dbAssetFiles.add(qsdb6);
			dbAssetFiles.add(qsdb8old);
			dbAssetFiles.add(qsdb9aold);
			dbAssetFiles.add(translation_txt);
			
			// The asset is unpacked on every start, so switching regions rewrites the database
			// files in the new region's folder.
			InputStream inputStream = context.getAssets().open(CONFIGURATIONS_ASSET);
	    	IntArrayCodec.prepareFolder(dbFolder);
			// A false result is only logged; preparation goes on and the library is started with
			// whatever files exist in the folder.
			boolean res = IntArrayCodec.extractFiles(inputStream, dbFolder, dbNewFiles, dbAssetFiles); 
			inputStream.close();
			if (!res)
			{
				this.logger.notice("Specific region DB is not found, use default...");
			}
	
			// Refreshed here so getTopBrands uses codes for the region this start is using.
			updateRegionCodes();
			
			// Emptying the cache makes loadTopBrandTypes reload type names from the newly started
			// library.
			topBrandTypes = new ArrayList<String>();
			
			// The check uses the plain QSDB8 and QSDB9A names inside dbFolder, not the
			// region-prefixed names given to the extractor.
			File db8 = new File(dbFolder, context.getResources().getString(R.string.QSDB8));
			setupMapsSupported = db8.exists();
			
			File db9a = new File(dbFolder, context.getResources().getString(R.string.QSDB9A));
			this.secondarySetupMapSupported = db9a.exists();
			
			this.logger.notice("Supports setup maps: " + setupMapsSupported);
		}
		catch (FileNotFoundException e) 
		{
			e.printStackTrace();
			this.logger.logException(e);
		}
		catch (IOException e) 
		{
			e.printStackTrace();
			this.logger.logException(e);
		}
        return configPacket;
    }

	/**
	 * Fills the type cache once per start: it does nothing unless the library is started and the
	 * list is still empty. Callers read topBrandTypes right after this call.
	 */
	private void loadTopBrandTypes() 
	{
		try
		{
			// A library that reports zero types leaves the list empty, so every later call queries
			// the count again.
			if (started && topBrandTypes.size() == 0)
			{
				int typesCount = QSNativeLib.QSRegionRetrieveTypeCount();
				this.logger.debug(" ==== retrieveTopBrandsDeviceTypes: " + typesCount);
				for (int i = 0; i < typesCount; i++)
				{
					String type = QSNativeLib.QSRegionRetrieveTypeName(i);
					this.logger.debug(" ==== retrieveTopBrandsDeviceTypes: " + type + "<-");
					topBrandTypes.add(type);
				}
			}
		}
		catch (Exception e)
		{
			e.printStackTrace();
			this.logger.logException(e);
		}
	}
	
    public static boolean isReady()
    {
    	return instance.ready;
    }

    /**
     * Turns the config string into the start packet: copy, zero-pad, append a checksum byte, then
     * encode in place. A null config from prepareDatabase throws NullPointerException on the
     * length read, which startQuickset catches and logs, and the library is not started.
     */
    private byte[] buildConfigPacket(Context context)
    {
    	byte[] configPacket = prepareDatabase(context);
        int dataLength = configPacket.length;
        // data padded to 16-byte blocks plus one extra block, last byte holds the checksum
        int blockLen = (dataLength / 16) + 1;
        int payloadLen = 16 * blockLen;
        // The packet is always one more 16-byte block than the padded data; for 20 config bytes
        // blockLen is 2 and packetLen is 48, and for exactly 16 bytes it is also 48.
        int packetLen = 16 + 16 * blockLen;
        byte[] configBytes = new byte[packetLen];
        int i;
        
        for (i = 0; i < dataLength; i++)
        {
        	configBytes[i] = configPacket[i];
        }
        
        // Zero padding fills everything after the data, including the last byte that the checksum
        // overwrites.
        while (i < packetLen)
        {
        	configBytes[i] = 0;
            i++;
        }

        byte cksum = 0;
        i = 0;
        // Sums all bytes except the last into a byte that wraps at 256.
        while (i < packetLen - 1)
        {
        	cksum += configBytes[i];
        	i++;
        }
        // Two's-complement negation of the sum, so all packetLen bytes together add up to 0 mod
        // 256; a sum of 0x30 gives 0xCF + 1 = 0xD0, and 0x30 + 0xD0 wraps to 0x00.
        byte cs = (byte)((cksum ^ 0x000000FF) + 0x00000001);
        configBytes[packetLen - 1] = cs;

        // Encodes the whole packet, checksum byte included, after the checksum is computed; this
        // relies on ConfigCipher.init having returned 0 in startQuickset first.
        ConfigCipher.encode(configBytes, (byte)1);
        return configBytes;
    }

    
    private static int getProcessId()
    {
    	return android.os.Process.myPid();
    }
    
    /**
     * Updates the region and country codes from the current region
     */
    private void updateRegionCodes()
    {
    	// Defaults apply to regions without a case, such as 10: an empty region code and "**" as
    	// country. Only region 8 gets a country code.
    	this.regionCode = "";
    	this.countryCode = "**";
    	
    	switch (region)
    	{
			case 1:
				this.regionCode = "NA";
				break;
			case 2:
			case 3:
				this.regionCode = "EU";
				break;
			case 4:
			case 7:
			case 9:
				this.regionCode = "AS";
				break;
			case 5:
				this.regionCode = "SA";
				break;
			case 6:
				this.regionCode = "OC";
				break;
			case 8:
				this.regionCode = "AS";
				this.countryCode = "CN";
				break;
    	}
    }

	/**
	 * Returns the threshold the library reports after setting it, or -1 when the key is not
	 * accepted or the native call throws.
	 */
	public int setFuzzyThreshold(int threshold, String auth)
	{
        int res = -1;
        try 
        {
        	if (isSupported(auth))
        	{
        		QSNativeLib.QSFuzzyThresholdSet(threshold);
				res = QSNativeLib.QSFuzzyThresholdGet();
        	}
		}
        catch (Exception e)
        {
			e.printStackTrace();
			this.logger.logException(e);
		}
		return res;
	}

    /**
     * The service is its own Binder, so this returns the object that receives onTransact.
     */
    public IBinder getBinder()
    {
    	return this;
    }
    
    public String getDbFolder()
    {
    	return this.dbFolder;
    }

	public void setDeviceStore(DeviceManager instance)
	{
		deviceStore = instance;
	}
	
    /**
     * Returns the started flag; a call made while already started or while another start is
     * running returns at once without touching the library.
     */
    public boolean startQuickset(Context context)
    {
        // The check happens before the lock is taken; the lock then serialises the actual start
        // with changeRegion and restart.
        if (!started && !starting)
        {
        	this.lock.lock();
        	starting = true;
            try
            {
            	this.logger.info("QS start get config");
    			// Nothing is built or started unless the cipher init returns 0; in that case
    			// started stays false and no error is logged.
    			if (ConfigCipher.init(getProcessId(), 
						DeviceIds.getMacAddressBytes(), 
						DeviceIds.getAndroidId().getBytes()) == 0)
            	{
        			// Rebuilding the packet runs prepareDatabase, so each start unpacks the
        			// database again for the current region.
        			byte[] configPacket = buildConfigPacket(context);
                
	                // A nonzero return leaves started false; the version reads and the default
	                // threshold below still run.
	                int errorcode = QSNativeLib.QSstartStream(configPacket, configPacket.length);
	                started = errorcode == 0 ? true : false;
	                this.logger.info("QS start statue = " + started + " Error code = " + errorcode);
	                this.logger.notice("QS version = " + QSNativeLib.QSgetRev());
	                this.logger.notice("DB version = " + QSNativeLib.QSgetLocalDBVersionString());
	                QSNativeLib.QSFuzzyThresholdSet(DEFAULT_FUZZY_THRESHOLD);
            	}
            }
            catch (Exception e) 
            {
    			e.printStackTrace();
    			this.logger.logException(e);
    		}
            finally 
            {
                // The lock is released before starting is cleared, so a caller that takes the lock
                // next still sees starting true until this line runs.
                this.lock.unlock();
                starting = false;
            }
        }

        return started;
    }
    
    
    /**
     * Changes the current region and restarts the library
     */
    public boolean changeRegion(Context context, int newRegion)
    {
		// Returns true when the region is unchanged or the restart succeeds; values outside 1..10
		// are rejected and return false without changing anything.
		boolean result = false;
		Log.i("Example.SmartControl.client2", "--- Selecting new region: " + region +"->" + newRegion);
		
		if ((newRegion >= 1) && (newRegion <= 10))
		{
			// Returning early avoids restarting the library when nothing would change.
			if (region == newRegion)
			{
				result = true;
			}
			else
			{
                this.lock.lock();
                try
                {
                	// The region is set before the restart so startQuickset uses it for the
                	// folder, file prefixes and config string.
                	region = newRegion;
                	// stopQuickset must run first because startQuickset does nothing while started
                	// is true.
                	if (started)
                	{
                		stopQuickset();
                	}
                	// Settings are saved between stop and start, after the new region is in the
                	// static field.
                	QSApp.persistSettingsIfRunning();
                	result = startQuickset(context);
                }
                catch (Exception e) 
                {
        			e.printStackTrace();
        			this.logger.logException(e);
        		}
                finally 
                {
                    this.lock.unlock();
                }
			}
        }
        return result;
	}
    

    /**
     * Reads the "Key" byte array from the bundle and compares it with QSApp's stored data; a
     * missing bundle or key gives false.
     */
    public boolean activateFromBundle(Bundle args)
    {
        boolean result = false;
        
        if (args != null)
        {
	        byte[] key = args.getByteArray("Key");
	        
	        if (key != null)
	        {
		        result = matchesKey(key);
	        }
        }
        
        return result;
    }
    
    /**
     * Activates the Quickset services if the token is accepted.
     */
    public boolean activate(String tokenCSV)
    {
    	// A token that matches a sample activates QSApp; after that isSupported can succeed for
    	// keys the verifier accepts.
    	boolean result = false;

    	if (qsSession.matchesSample(tokenCSV))
    	{
            this.logger.notice("Activating Quickset services....");
    		QSApp.activate();
            result = true;
    	}
    	else
    	{
            this.logger.error("Failed to activate Quickset services....");
    	}
    	
    	return result;
    }

    
    
    /**
     * Loads one codeset into the library and returns true for native result 0 or 8. Only one
     * codeset is tracked: sending a new name first deletes the previous one, while resending the
     * same name skips that step.
     */
    public boolean sendCodeset(String codesetName, byte[] codesetData)
    {
        boolean result = false;
        
        if (codesetName != null)
        {
        	// A failed delete is logged and the new codeset is still sent.
        	if (lastCodeset != null)
        	{
        		if (codesetName.compareTo(lastCodeset) != 0)
        		{
        	        try
        	        {
        	        	QSNativeLib.QSdeleteCodesetZipIR(lastCodeset);
        	        }
        	        catch (Exception ex)
        	        {
        	            ex.printStackTrace();
        	            this.logger.error(ex.toString());
        	        }
        		}
        	}
        	
            try
            {
    			int setCode = QSNativeLib.QSsendCodesetZipIRB64(codesetName, codesetData);
    			this.logger.debug("------ QSsendCodesetZipIRB64 : " + codesetName + " - " + setCode);
    			// code 8 is also treated as success
    			result = setCode == 0 || setCode == 8;
    			
    			// The name is recorded even when the send returned an error code, so the next
    			// different codeset will try to delete this one.
    			lastCodeset = codesetName;
            }
            catch (Exception ex)
            {
                ex.printStackTrace();
                this.logger.error(ex.toString());
            }
        }

        return result;
    }
    
    

	/**
	 * Byte-for-byte comparison with QSApp.getPvData(); null on either side or a length mismatch
	 * gives false, and the loop returns false at the first differing byte.
	 */
	public boolean matchesKey(byte[] key)
    {
    	boolean result = false;
		byte[] pv_data = QSApp.getPvData();
    	if (key != null && pv_data != null)
    	{
        	if (key.length == pv_data.length)
        	{
        		for (int x = 0; x < key.length; x++)
        		{
        			if (key[x] != pv_data[x])
        			{
        				return result;
        			}
        		}
    			result = true;
        	}
    	}
    	return result;
    }

	/**
	 * Fetches the reset codeset by its fixed key; null when the native call throws.
	 */
	public byte[] getResetCodeset()
	{
		byte[] resetCode = null;
		
		try
		{
			resetCode = QSNativeLib.QSgetCodesetBinary(QuicksetService.RESET_CODESET_KEY);
		}
		catch (Exception e)
		{
			e.printStackTrace();
		}
		
		return resetCode;
	}

	@Override
	public String getInterfaceDescriptor()
	{
		return descriptor;
	}

	/**
	 * Returns an empty array when the key is not accepted. Decoding into a String serves only the
	 * debug log, but a decoding failure also makes the method return an empty array.
	 */
	public byte[] getDevicesXml(String key) 
	{
		if (!isSupported(key))
		{
			return new byte[0];
		}
		// Needs deviceStore set; a null store throws here, outside the try, so the exception
		// reaches onTransact's catch.
		byte[] data = deviceStore.getDevicesXml(true);
		try 
		{
			String xml = new String(data);
			this.logger.debug(xml);
		} 
		catch (Exception e) 
		{
			Log.d("Example.SmartControl.client2", "getDevicesXml: " + e.toString());
			data = new byte[0];
		}
		return data;
	}


	/**
	 * Every handled case holds QSApp's lock for the whole call and sets result to true only after
	 * the full reply is written. An exception leaves result false, so the call falls through to
	 * super.onTransact; the default branch returns true for every unknown code, so the superclass
	 * is reached only after such a caught exception.
	 */
	@Override
	public boolean onTransact(int aCode, Parcel data, Parcel reply, int flags) throws RemoteException 
	{
		boolean result = false;
		switch (aCode)
		{
		case TRANSACTION_getDevicesXml:
		{
			QSApp.acquireLock();
			try
			{
				data.enforceInterface(descriptor);
				byte[] xml = getDevicesXml(data.readString());
				reply.writeNoException();
				// The reply carries an explicit int length followed by writeByteArray's own length
				// and data, so the client must read the extra int first.
				reply.writeInt(xml.length);
				reply.writeByteArray(xml);
				result = true;
			}
			catch (Exception e)
			{
				Logger.getInstance().error("Setup.onTransact: " + e.toString());
			}
			finally
			{
				QSApp.releaseLock();
			}
		}
		break;
		// Replies with the descriptor without enforceInterface, because this standard code arrives
		// without an interface header.
		case INTERFACE_TRANSACTION:
		{
			QSApp.acquireLock();
			try
			{
				reply.writeString(descriptor);
				result = true;
			}
			catch (Exception e)
			{
				Logger.getInstance().error("Setup.onTransact: " + e.toString());
			}
			finally
			{
				QSApp.releaseLock();
			}
		}
		break;
		case TRANSACTION_activate:
		{
			QSApp.acquireLock();
			try
			{
				// The verifier decides here, through activate, whether QSApp is switched on for
				// later authorized calls.
				data.enforceInterface(descriptor);

				String tokenCSV = data.readString();
				boolean isActivated = activate(tokenCSV);

				reply.writeNoException();
				reply.writeInt(isActivated ? 1 : 0);

				result = true;
			}
			catch (Exception ex)
			{
				Logger.getInstance().error("Setup.onTransact: " + ex.toString());
			}
			finally
			{
				QSApp.releaseLock();
			}
		}
		break;
		case TRANSACTION_isQuicksetAvailable:
		{
			QSApp.acquireLock();
			try
			{
				data.enforceInterface(descriptor);
				// Reports QSApp.isCompatible(), not whether the native library started.
				boolean quicksetAvailable = isQuicksetRunning();
				reply.writeNoException();
				reply.writeInt(quicksetAvailable ? 1 : 0);
				result = true;
			}
			catch (Exception e)
			{
				Logger.getInstance().error("Setup.onTransact: " + e.toString());
			}
			finally
			{
				QSApp.releaseLock();
			}
		}
		break;
		case TRANSACTION_getUtilsSource:
		{
			QSApp.acquireLock();
			try
			{
				data.enforceInterface(descriptor);
				String utilSrc = getUtilsSource();
				reply.writeNoException();
				reply.writeString(utilSrc);
				result = true;
			}
			catch (Exception e)
			{
				Logger.getInstance().error("Setup.onTransact: " + e.toString());
			}
			finally
			{
				QSApp.releaseLock();
			}
		}
		break;
		case TRANSACTION_getDevice:
		{
			QSApp.acquireLock();
			try
			{
				data.enforceInterface(descriptor);
				String deviceKeyBits = data.readString();
				String clusterName = data.readString();
				String ktd = data.readString();
				String deviceName = data.readString();
				String deviceComment = data.readString();
				// Reads five strings in this order and passes an empty string as the sixth
				// argument; the store is saved only when a device was added.
				Device device = deviceStore.addNewDevice(deviceKeyBits, clusterName, ktd, deviceName, deviceComment, "");
				if (device != null) {
					deviceStore.saveDevices();
				}
				reply.writeNoException();
				// A leading 1 tells the client a Device parcel follows, and 0 that nothing
				// follows.
				if (device != null) {
					reply.writeInt(1);
					device.writeToParcel(reply, 1);
				}
				else {
					reply.writeInt(0);
				}
				result = true;
			}
			catch (Exception e)
			{
				Logger.getInstance().error("Setup.onTransact: " + e.toString());
			}
			finally
			{
				QSApp.releaseLock();
			}
		}
		break;
		case TRANSACTION_getDeviceWithKey:
		{
			QSApp.acquireLock();
			try
			{
				data.enforceInterface(descriptor);
				String ie = data.readString();
				String deviceKeyBits = data.readString();
				String clusterName = data.readString();
				String ktd = data.readString();
				String deviceName = data.readString();
				String deviceComment = data.readString();
				// Same layout as the getDevice case with one extra leading string, which goes to
				// addNewDevice as its first argument, shifting the other five one position.
				Device device = deviceStore.addNewDevice(ie, deviceKeyBits, clusterName, ktd, deviceName, deviceComment);
				if (device != null) {
					deviceStore.saveDevices();
				}
				reply.writeNoException();
				if (device != null) {
					reply.writeInt(1);
					device.writeToParcel(reply, 1);
				}
				else {
					reply.writeInt(0);
				}
				result = true;
			}
			catch (Exception e)
			{
				Logger.getInstance().error("Setup.onTransact: " + e.toString());
			}
			finally
			{
				QSApp.releaseLock();
			}
		}
		break;
		case TRANSACTION_getDeviceName:
		{
			QSApp.acquireLock();
			try
			{
				data.enforceInterface(descriptor);
				String deviceKeyBits = data.readString();
				// The int after the key string is passed to the store as a mask along with the key
				// bits.
				int bitsMask = data.readInt();
				String deviceName = deviceStore.getDeviceValue(deviceKeyBits, bitsMask);
				reply.writeNoException();
				reply.writeString(deviceName);
				result = true;
			}
			catch (Exception e)
			{
				Logger.getInstance().error("Setup.onTransact: " + e.toString());
			}
			finally
			{
				QSApp.releaseLock();
			}
		}
		break;
		case TRANSACTION_getDeviceTypes:
		{
			QSApp.acquireLock();
			try
			{
				data.enforceInterface(descriptor);
				String deviceKeyBits = data.readString();
				String [] deviceTypes = getDeviceTypesChecked(deviceKeyBits);
				reply.writeNoException();
				reply.writeStringArray(deviceTypes);
				result = true;
			}
			catch (Exception e)
			{
				Logger.getInstance().error("Setup.onTransact: " + e.toString());
			}
			finally
			{
				QSApp.releaseLock();
			}
		}
		break;
		case TRANSACTION_getBrands:
		{
			QSApp.acquireLock();
			try
			{
				data.enforceInterface(descriptor);
				String deviceType = data.readString();
				String isoLangCode = data.readString();
				String deviceKeyBits = data.readString();
				String [] brands = getBrandsChecked(deviceType, isoLangCode, deviceKeyBits);
				reply.writeNoException();
				reply.writeStringArray(brands);
				result = true;
			}
			catch (Exception e)
			{
				Logger.getInstance().error("Setup.onTransact: " + e.toString());
			}
			finally
			{
				QSApp.releaseLock();
			}
		}
		break;
		case TRANSACTION_getModels:
		{
			QSApp.acquireLock();
			try
			{
				data.enforceInterface(descriptor);
				// The int read first goes to getModelsChecked as its categoryId and the string
				// after it as its isoLanguageCode; the last string is the authorization key.
				int brandId = data.readInt();
				String deviceType = data.readString();
				String deviceKeyBits = data.readString();
				String [] models = getModelsChecked(brandId, deviceType, deviceKeyBits);
				reply.writeNoException();
				reply.writeStringArray(models);
				result = true;
			}
			catch (Exception e)
			{
				Logger.getInstance().error("Setup.onTransact: " + e.toString());
			}
			finally
			{
				QSApp.releaseLock();
			}
		}
		break;
		case TRANSACTION_getCodesets:
		{
			QSApp.acquireLock();
			try
			{
				data.enforceInterface(descriptor);
				// The int read here reaches getCodesets, which passes it to QSretrieveCodesets.
				int modelId = data.readInt();
				String deviceKeyBits = data.readString();
				String [] codesets = getCodesetsChecked(modelId, deviceKeyBits);
				reply.writeNoException();
				reply.writeStringArray(codesets);
				result = true;
			}
			catch (Exception e)
			{
				Logger.getInstance().error("Setup.onTransact: " + e.toString());
			}
			finally
			{
				QSApp.releaseLock();
			}
		}
		break;
		case TRANSACTION_getCodesetsByBrand:
		{
			QSApp.acquireLock();
			try
			{
				data.enforceInterface(descriptor);
				int brandId = data.readInt();
				String deviceKeyBits = data.readString();
				String [] codesets = getCodesetsByBrandChecked(brandId, deviceKeyBits);
				reply.writeNoException();
				reply.writeStringArray(codesets);
				result = true;
			}
			catch (Exception e)
			{
				Logger.getInstance().error("Setup.onTransact: " + e.toString());
			}
			finally
			{
				QSApp.releaseLock();
			}
		}
		break;
		case TRANSACTION_getFuzzyValues:
		{
			QSApp.acquireLock();
			try
			{
				data.enforceInterface(descriptor);
				int modelId = data.readInt();
				String deviceKeyBits = data.readString();
				int [] fuzzyValues = getFuzzyValues(modelId, deviceKeyBits);
				reply.writeNoException();
				reply.writeIntArray(fuzzyValues);
				result = true;
			}
			catch (Exception e)
			{
				Logger.getInstance().error("Setup.onTransact: " + e.toString());
			}
			finally
			{
				QSApp.releaseLock();
			}
		}
		break;
		case TRANSACTION_getFuzzyThreshold:
		{
			QSApp.acquireLock();
			try
			{
				data.enforceInterface(descriptor);
				// Despite the code name, this stores the given threshold and replies with the
				// value read back, or -1 when the key is not accepted.
				int fuzzyThreshold = data.readInt();
				String deviceKeyBits = data.readString();
				int threshold = setFuzzyThreshold(fuzzyThreshold, deviceKeyBits);
				reply.writeNoException();
				reply.writeInt(threshold);
				result = true;
			}
			catch (Exception e)
			{
				Logger.getInstance().error("Setup.onTransact: " + e.toString());
			}
			finally
			{
				QSApp.releaseLock();
			}
		}
		break;
		case TRANSACTION_getCodesetBinary:
		{
			QSApp.acquireLock();
			try
			{
				data.enforceInterface(descriptor);
				String deviceKeyBits = data.readString();
				String code = data.readString();
				// A null result (not authorized, null code or fetch failure) is written as a null
				// byte array.
				byte [] codeData = getCodesetBytesIfSupported(deviceKeyBits, code);
				reply.writeNoException();
				reply.writeByteArray(codeData);
				result = true;
			}
			catch (Exception e)
			{
				Logger.getInstance().error("Setup.onTransact: " + e.toString());
			}
			finally
			{
				QSApp.releaseLock();
			}
		}
		break;
		case TRANSACTION_restart:
		{
			QSApp.acquireLock();
			try
			{
				data.enforceInterface(descriptor);
				boolean isRestarted = restart();
				reply.writeNoException();
				reply.writeInt(isRestarted ? 1 : 0);
				result = true;
			}
			catch (Exception e)
			{
				Logger.getInstance().error("Setup.onTransact: " + e.toString());
			}
			finally
			{
				QSApp.releaseLock();
			}
		}
		break;
		default:
			// unknown codes are reported as handled
			QSApp.acquireLock();
			result = true;
			QSApp.releaseLock();
			break;
		}
		// super.onTransact only runs when a handled case threw before setting result.
		return (result ? true : super.onTransact(aCode, data, reply, flags));
	}


	/**
	 * Restarts with the application context held by QSApp and returns the new started value; the
	 * lock keeps the stop and start together against changeRegion and other restarts.
	 */
	public boolean restart()
	{
		this.lock.lock();
		try
		{
			// Stopping first is needed because startQuickset does nothing while started is true.
			if (started)
			{
				stopQuickset();
			}
			startQuickset(QSApp.getContext());
		}
		catch (Exception e) 
		{
			e.printStackTrace();
			this.logger.logException(e);
		}
		finally 
		{
            this.lock.unlock();
		}
		return started;
	}


	/**
	 * Returns null unless the key is accepted, the code name is not null and the library returns
	 * more than one byte for it.
	 */
	public byte[] getCodesetBytesIfSupported(String deviceKeyBits, String code)
	{
		byte[] codesetData = null;
		
		try 
		{
    		if (isSupported(deviceKeyBits))
    		{
				if (code != null)
				{
					codesetData = getCodesetBinary(code);
				}
    		}
		}
        catch (Exception e) 
        {
			e.printStackTrace();
	        this.logger.logException(e);
		}
		return codesetData;
	}


	/**
	 * @param categoryId
	 *            The category ID for which to return model fuzzy score values
	 * @return An array of fuzzy score values for the specified category ID. Returns empty array on error.
	 */
	public int[] getModelFuzzyValues(int categoryId)
	{
		// Despite the parameter name, categoryId is used as the number of values to read; 3 gives
		// an array holding the scores at indices 0, 1 and 2.
		int[] fuzzyScores = new int[0];
		try
		{
			if (started) 
			{
				if (categoryId > 0)
				{
					fuzzyScores = new int[categoryId];
					for (int i = 0; i < fuzzyScores.length; i++)
					{
						fuzzyScores[i] = QSNativeLib.QSgetModelFuzzyValue(i);
					}
				}
			}
		}
		catch (Exception e)
		{
			e.printStackTrace();
			this.logger.logException(e);
			// Any failure in the loop discards values already read and returns an empty array.
			fuzzyScores = new int[0];
		}
		return fuzzyScores;
	}


	/**
	 * @param selectedModel The category ID for which to return model fuzzy score values
	 * @param authorizationKey User's authorization key
	 * @return An array of fuzzy score values for the specified category ID. Returns null if not authorized.
	 */
	public int[] getFuzzyValues(int selectedModel, String authorizationKey)
	{
		// Returns null, not an empty array, when the key is not accepted; the transaction writes
		// that as a null int array.
		return isSupported(authorizationKey) ? getModelFuzzyValues(selectedModel) : null;
	}


	/**
	 * Returns the library's key map as unsigned values, or null when the name is null, the library
	 * has no map or the call throws.
	 */
	public int[] getKeyMap(String codesetName)
	{
		int[] map = null;
		try
		{
			if (codesetName != null)
			{
				byte[] codesetBytes = QSNativeLib.QSgetKeyMapZipIR(codesetName);
				this.logger.debug(" --------------QSgetKeyMapZipIR : " + codesetName);
				if (codesetBytes != null)
				{
					this.logger.debug(" --------------QSgetKeyMapZipIR : Key Maps Length = " + codesetBytes.length);
					map = new int[codesetBytes.length];
					for (int i = 0; i < codesetBytes.length; i++)
					{
						// Masking turns signed bytes into 0..255, so a byte of -1 becomes 255
						// instead of -1.
						map[i] = codesetBytes[i] & 0x00FF;
					}
				}
			}
		}
		catch (Exception ex)
		{
			ex.printStackTrace();
			this.logger.error(ex.toString());
		}
		return map;
	}


	/**
	 * Reads all toggle variants of one function: index 0 returns the variant count in
	 * numToggleIndex, then indices 1 up to that count are fetched one by one. Each variant gets
	 * its ZipIRData built by WaveformBuilder. Returns null when the first fetch fails.
	 */
	public ZipIRWaveforms[] getZipIRWaveforms(String codesetName, int functionId)
	{
		this.logger.debug(" --------- getZipIRWaveformsByKey: " + codesetName + " - " + functionId);
		ZipIRWaveforms[] waveforms = null;
		try 
		{
			ZipIRWaveforms firstWave = new ZipIRWaveforms();
			int result = QSNativeLib.QSgetZipIRFunc(codesetName, functionId, firstWave, 0);
			if (result == 0) 
			{
				this.logger.debug(" --------- getZipIRWaveformsByKey: count = " + firstWave.numToggleIndex);
				// A count of 0 makes the array empty, so storing index 0 throws; the catch
				// swallows it and the empty array is returned.
				waveforms = new ZipIRWaveforms[firstWave.numToggleIndex];
				waveforms[0] = firstWave;
				waveforms[0].ZipIRData = new WaveformBuilder().convertToZipIr(codesetName, waveforms[0]);
				if (firstWave.numToggleIndex > 1)
				{
					for (int i = 1; i < firstWave.numToggleIndex; i++)
					{
						ZipIRWaveforms nextWave = new ZipIRWaveforms();
						// A failed fetch for a later index leaves a null slot in the array instead
						// of ending the loop.
						result = QSNativeLib.QSgetZipIRFunc(codesetName, functionId, nextWave, i);
						if (result == 0) 
						{
							waveforms[i] = nextWave;
							waveforms[i].ZipIRData = new WaveformBuilder().convertToZipIr(codesetName, nextWave);
						}
					}
				}
				this.logger.debug(" --------- getZipIRWaveformsByKey: total count = " + waveforms.length);
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		return waveforms;
	}


	/**
	 * Count-then-index pattern: the retrieve call reports how many types there are and the
	 * index-only getter reads from the list that call just produced, so the two must run back to
	 * back.
	 */
	public String[] getDeviceTypes()
	{
		String[] types = emptyArray;
		try
		{
			if (started)
			{
				int typesCount = QSNativeLib.QSretrieveDeviceTypes();
				this.logger.debug("Retrieving Device Types: " + typesCount);
				if (typesCount > 0)
				{
					types = new String[typesCount];
					for (int i = 0; i < types.length; i++)
					{
						types[i] = QSNativeLib.QSgetDeviceTypeName(i);
						this.logger.debug("Retrieving Device Types: " + types[i] + "<-");
					}
				}
			}
		}
		catch (Exception e)
		{
			e.printStackTrace();
			this.logger.logException(e);
		}
		return types;
	}


	/**
	 * @return An array of coding (codeset) names
	 */
	public String[] getCodesets(int brandId)
	{
		// Despite the documented purpose, the int is passed straight to QSretrieveCodesets; a
		// count of zero or less, or a stopped library, gives the shared empty array.
		String[] codesets = emptyArray;
		try
		{
			if (started)
			{
				int codesetsCount = QSNativeLib.QSretrieveCodesets(brandId);
				if (codesetsCount > 0)
				{
					codesets = new String[codesetsCount];
					for (int i = 0; i < codesets.length; i++)
					{
						codesets[i] = QSNativeLib.QSgetCodesetName(i);
					}
				}
			}
		}
		catch (Exception e)
		{
			e.printStackTrace();
			this.logger.logException(e);
		}
		return codesets;
	}


	/**
	 * @return An array of model names
	 */
	public String[] getModels(int categoryId, String isoLanguageCode)
	{
		String[] models = emptyArray;
		try
		{
			if (started)
			{
				// The name getter takes only an index, so it reads the list produced by this
				// retrieve call; getOnlineModels depends on that by calling this method after its
				// online fetch.
				int modelsCount = QSNativeLib.QSretrieveModels(categoryId, isoLanguageCode);
				if (modelsCount > 0)
				{
					models = new String[modelsCount];
					for (int i = 0; i < models.length; i++)
					{
						models[i] = QSNativeLib.QSgetModelName(i);
					}
				}
			}
		}
		catch (Exception e)
		{
			e.printStackTrace();
			this.logger.logException(e);
		}
		return models;
	}


	/**
	 * Authorization wrappers like this one return the shared empty array, never null, when the key
	 * is not accepted.
	 */
	public String[] getModelsChecked(int categoryId, String isoLanguageCode, String authorizationKey)
	{
		return isSupported(authorizationKey) ? getModels(categoryId, isoLanguageCode) : emptyArray;
	}


	public String[] getDeviceTypesChecked(String authorizationKey)
	{
		return isSupported(authorizationKey) ? getDeviceTypes() : emptyArray;
	}

    
    /**
     * Get brands using device type and ISO language code
     * @param typeName the device type name
     * @param isoLanguageCode ISO language code
     * @return the brands, or an empty array if the library is not started
     */
	public String[] getBrands(String typeName, String isoLanguageCode)
    {
    	// The library returns the brand array in one call, so its result, null included, is
    	// returned as is once the library is started.
    	String[] brands = emptyArray;
    	try 
    	{
	        if (started)
			{
				brands = QSNativeLib.QSretrieveBrandsArray(typeName, isoLanguageCode);
			}
		}
    	catch (Exception e) 
    	{
			e.printStackTrace();
			this.logger.logException(e);
		}
    	return brands;
    }


    public String[] getBrandsChecked(String typeName, String isoLanguageCode, String authorizationKey)
    {
    	return isSupported(authorizationKey) ? getBrands(typeName, isoLanguageCode) : emptyArray;
    }

    
    /**
     * Folds regions into groups: 1, 2, 3, 5 and 6 map to themselves, 4, 7, 8 and 9 map to 4, and
     * anything else, such as 10, gives 0.
     */
    public int getRegionGroup()
    {
    	int result = 0;
    	
    	switch (region)
    	{
    		case 1:
    		case 2:
    		case 3:
    		case 5:
    		case 6:
    			result = region;
    			break;
    		case 4:
    		case 7:
    		case 8:
    		case 9:
    			result = 4;
    			break;
    	}
    	
    	return result;
    }


	public String getUtilsSource() 
	{
		String source = null;
		try 
    	{
			byte[] sourceBytes = QSNativeLib.utilsrc();
			// Decoded with the platform default charset; null is returned if the native call or
			// the decoding throws.
			source = new String(sourceBytes);
    	}
		catch (Exception e)
		{
			this.logger.logException(e);
		}
		return source;		
	}


	/**
	 * Checks the name against the verifier's device keys, not against codesets loaded in the
	 * library.
	 */
	public boolean containsCodeset(String codesetName)
	{
		return (codesetName != null) && qsSession.matchesDeviceKey(codesetName);
	}


	public byte[] getCodesetBinary(String codeset)
	{
		byte[] codesetData = null;
		try
		{
			if (codeset != null)
			{
				this.logger.debug("------ getCodesetBinary : " + codeset);
				codesetData = QSNativeLib.QSgetCodesetBinary(codeset);
				// A result of zero or one byte counts as a failure and is turned into null, so
				// callers only see codesets of two or more bytes.
				if (codesetData == null || codesetData.length <= 1)
				{
					this.logger.error("------- getCodesetBinary: FAILED" + codeset);
					codesetData = null;
				}
			}
		}
		catch (Exception e)
		{
			codesetData = null;
			e.printStackTrace();
			this.logger.logException(e);
		}
		return codesetData;
	}


	/**
	 * First step of the location lookups: countries, then provinces, then cities or province
	 * providers, then codesets. Each step reads the list the library built on the previous call.
	 */
	public String [] getCountries()
	{
		String countryNames[] = emptyArray;
		try 
		{
	        if (started)
			{
				int countryCount = QSNativeLib.QSprovinceGetCountryCount();
				this.logger.info("QSprovinceGetCountryCount : " + countryCount);
				if (countryCount > 0)
				{
					countryNames = new String[countryCount];
					for (int x = 0; x < countryCount; x++)
					{
						countryNames[x] = QSNativeLib.QSprovinceGetCountryName(x);
						this.logger.debug("QSprovinceGetCountryName: " + countryNames[x]);
					}
				}
			}
		} 
		catch (UnsatisfiedLinkError e) 
		{
			// Caught on its own because UnsatisfiedLinkError is an Error, not an Exception, and
			// would otherwise escape when the native library lacks this function.
			Log.e("Example.SmartControl.client2", e.toString());
		}
		catch (Exception e) 
		{
			Log.d("Example.SmartControl.client2", e.toString());
		}
		
		return countryNames;
	}


	/**
	 * Shares QSgetCodesetName with getCodesets; the name list comes from whichever retrieve call
	 * ran last.
	 */
	public String[] getCodesetsByBrand(int brandId)
	{
    	String[] codesetsName = emptyArray;
    	try 
    	{
	        if (started) 
			{
				int codesetCount = QSNativeLib.QSretrieveCodesetsByBrand(brandId);
				this.logger.debug("retrieveCodesetsByBrand : " + brandId + " = " + codesetCount);
				if (codesetCount > 0) 
				{
					codesetsName = new String[codesetCount];
					for (int i = 0; i < codesetsName.length; i++) 
					{
						codesetsName[i] = QSNativeLib.QSgetCodesetName(i);
					}
				}
			}
		}
    	catch (Exception e) 
    	{
			Log.d("Example.SmartControl.client2", e.toString());
		}
    	return codesetsName;
	}


	public String[] getOnlineModels(int categoryId, String isoLanguageCode)
	{
    	String[] models = emptyArray;
    	try 
    	{
	        if (started)
			{
	        	// Only a zero return from the online fetch leads to reading models, and getModels
	        	// runs the regular retrieve again for the same category and language.
	        	if (QSNativeLib.QSonlineRetrieveModels(categoryId, isoLanguageCode, 1) == 0 )
	            {
	        		models = getModels(categoryId, isoLanguageCode);
	            }
			}
		}
    	catch (Exception e) 
    	{
			e.printStackTrace();
			this.logger.logException(e);
		}
    	return models;
	}


	/**
	 * Finds the type by case-insensitive name in the cached list and uses its index as the type
	 * id; a label with no match gives the empty array.
	 */
	public String[] getTopBrands(String label)
	{
    	String[] topBrands = emptyArray;
    	try 
    	{
	        if (started)
			{
				loadTopBrandTypes();
				this.logger.debug(" ==== retrieveTopBrands: " + label);
				int typeId = -1;
				for (int i = 0; i < this.topBrandTypes.size(); i++)
				{
					String type = (String)topBrandTypes.get(i);
					this.logger.debug(" ==== retrieveTopBrands: comparing ->" + type + "-" + label);
					
					if (type.compareToIgnoreCase(label) == 0)
					{
						typeId = i;
						break;
					}
				}
				
				if (typeId >= 0)
				{
					String reg = regionCode;
					String ctry = countryCode;
					
					// These two types ignore the configured region and always query with "WW" and
					// "**".
					if (label.compareToIgnoreCase("Projector") == 0 
							|| label.compareToIgnoreCase("Aircon") == 0)
					{
						reg = "WW";
						ctry = "**";
					}
	
					// Brand names are then read by index from the list this count call built.
					int brandCount = QSNativeLib.QSRegionRetrieveBrandCountByRegion(typeId, reg, ctry);
					
					this.logger.info(" ==== retrieveTopBrands: " + typeId + " - " + reg + " - " + ctry);
					if (brandCount > 0)
					{
						topBrands = new String[brandCount];
						for (int i = 0; i < topBrands.length; i++)
						{
							topBrands[i] = QSNativeLib.QSRegionRetrieveBrandName(i);
							this.logger.debug(" ==== retrieveTopBrands: " + topBrands[i]);
						}
					}
				}
			}
		}
    	catch (Exception e) 
    	{
			e.printStackTrace();
			this.logger.logException(e);
		}
    	return topBrands;
	}


	/**
	 * Reflects whether the plain QSDB8 file existed in dbFolder at the last database preparation.
	 */
	public boolean hasSetupMaps()
	{
		return setupMapsSupported;
	}


	/**
	 * Returns true only for a zero native status. A matching lastCodeset is cleared even when the
	 * delete failed, so sendCodeset will not try to delete that name again.
	 */
	public boolean deleteCodeset(String codesetName)
	{
		boolean result = false;
        if (codesetName != null)
        {
            try
            {
    			int removeStatus = QSNativeLib.QSdeleteCodesetZipIR(codesetName);
    			result = removeStatus == 0;
            }
            catch (Exception ex)
            {
                ex.printStackTrace();
                this.logger.error(ex.toString());
            }
            
            if (lastCodeset != null)
            {
	            if (codesetName.compareTo(lastCodeset) == 0)
				{
					lastCodeset = "";
				}
            }
        }
		return result;
	}


	public String[] getCodesetsByTopBrand(int brandId)
	{
		String[] codesetsName = emptyArray;
		try 
		{
	        if (started) 
			{
				// Unlike the other codeset lookups, each name fetch here passes the brand id along
				// with the index.
				int codesetCount = QSNativeLib.QSRegionGetCodesetsTotal(brandId);
				this.logger.debug("retrieveCodesetsByTopBrand : " + brandId + " = " + codesetCount);
				if (codesetCount > 0) 
				{
					codesetsName = new String[codesetCount];
					for (int i = 0; i < codesetsName.length; i++) 
					{
						codesetsName[i] = QSNativeLib.QSRegionGetCodesetsName(brandId, i);
						this.logger.debug("retrieveCodesetsByTopBrand Code: " + codesetsName[i]);
					}
				}
			}
		}
		catch (Exception e) 
		{
			Log.d("Example.SmartControl.client2", e.toString());
		}
		return codesetsName;
	}

	
	/**
	 * The int goes to getCodesets, which passes it to QSretrieveCodesets.
	 */
	public String[] getCodesetsChecked(int modelId, String deviceKeyBits)
	{
	    return isSupported(deviceKeyBits) ? getCodesets(modelId) : emptyArray;
	}


	public String[] getCodesetsByBrandChecked(int brandId, String deviceKeyBits)
	{
	    return isSupported(deviceKeyBits) ? getCodesetsByBrand(brandId) : emptyArray;
	}


	/**
	 * Both conditions must hold: QSApp must be activated and the key must match a verifier sample;
	 * before activation every key is rejected.
	 */
	public boolean isSupported(String authorizationKey)
	{
		return QSApp.isActivated() ? qsSession.matchesSample(authorizationKey) : false;
	}


	public String[] getProvinces(int countryId)
	{
		String provinceNames[] = emptyArray;
		// Any province choice is dropped up front, whether or not the lookup succeeds.
		selectedProvince = -1;
		this.logger.info("------- QS getProvinces: " + countryId);
		
		try 
		{
	        if (started)
			{
				int provCount = QSNativeLib.QSprovinceGetProvinceCount(countryId);
				this.logger.info("QSprovinceGetProvinceCount : " + provCount);
				if (provCount > 0)
				{
					provinceNames = new String[provCount];
					for (int x = 0; x < provCount; x++)
					{
						provinceNames[x] = QSNativeLib.QSprovinceGetProvinceName(x);
						this.logger.debug("QSprovinceGetProvinceName: " + provinceNames[x]);
					}
				}
			}
		} 
		catch (UnsatisfiedLinkError e) 
		{
			Log.e("Example.SmartControl.client2", e.toString());
		}
		catch (Exception e) 
		{
			Log.d("Example.SmartControl.client2", e.toString());
		}
		
		return provinceNames;
	}


	/**
	 * started is cleared even when the native stop fails or throws, so a later startQuickset will
	 * try to start again.
	 */
	public boolean stopQuickset()
	{
	    boolean stopSuccess = false;
	    
        this.logger.info("Stopping QS lib");
	    try 
	    {
			int errorCode = QSNativeLib.QSstop();
		    stopSuccess = errorCode == 0;
	        this.logger.info("QS lib stop result = " + stopSuccess);
		} 
	    catch (Exception e) 
	    {
			e.printStackTrace();
			this.logger.logException(e);
		}
        this.logger.info("Stopped QS lib");
		started = false;
		return stopSuccess;
	}


	public String[] getCitiesByProvince(int invalue)
	{
		String cityNames[] = emptyArray;
		// Both selections are cleared first; the province is recorded again only when it has at
		// least one city.
		this.selectedProvince = -1;
		selectedCity = -1;
		this.logger.info("------- QS getCitiesByProvince: " + invalue);
		
		try 
		{
	        if (started)
			{
				int cityCount = QSNativeLib.QSprovinceGetCityCount(invalue);
				this.logger.info("QSprovinceGetCityCount : " + invalue + " -> " + cityCount);
				if (cityCount > 0)
				{
					cityNames = new String[cityCount];
					for (int x = 0; x < cityCount; x++)
					{
						cityNames[x] = QSNativeLib.QSprovinceGetCityName(x);
						this.logger.debug("QSprovinceGetCityName: " + cityNames[x]);
					}
					this.selectedProvince = invalue;
				}
			}
		} 
		catch (UnsatisfiedLinkError e) 
		{
			Log.e("Example.SmartControl.client2", e.toString());
		}
		catch (Exception e) 
		{
			Log.d("Example.SmartControl.client2", e.toString());
		}
		
		return cityNames;
	}


	/**
	 * Delegates to QSApp.isCompatible and does not look at the started flag.
	 */
	public boolean isQuicksetRunning()
	{
		return QSApp.isCompatible();
	}


	/**
	 * The count call reads the city from the list built by getCitiesByProvince, so that must run
	 * first for the same province.
	 */
	public String [] getCityProviders(int invalue)
	{
		String providerNames[] = emptyArray;
		this.logger.info("------- QS getCitiesByProvince: P=" + selectedProvince + ", C=" + invalue);
		
		try 
		{
	        if (started)
			{
				int providerCount = QSNativeLib.QSprovinceGetCityProviderCount(invalue);
				this.logger.info("QSprovinceGetCityProviderCount : " + invalue + " -> " + providerCount);
				if (providerCount > 0)
				{
					ArrayList names = new ArrayList();
					for (int x = 0; x < providerCount; x++)
					{
						String name = QSNativeLib.QSprovinceGetCityProviderName(x);
						this.logger.debug("QSprovinceGetCityProviderName: " + name);
						// Null or empty names are skipped, so the result can be shorter than the
						// count; a count of 3 with one empty name gives 2 entries.
						if ((name != null) && (name.length() > 0))
						{
							names.add(name);
						}
						else
						{
							this.logger.info("QSprovinceGetCityProviderName: Provider name is empty! - " + x);
						}
					}
					String newNames[] = new String[names.size()];
					newNames = (String[])names.toArray(newNames);
					providerNames = newNames;
					// The city is recorded only when the library reports at least one provider,
					// even if every name was skipped.
					this.selectedCity = invalue;
				}
			}
		} 
		catch (UnsatisfiedLinkError e) 
		{
			Log.e("Example.SmartControl.client2", e.toString());
		}
		catch (Exception e) 
		{
			Log.d("Example.SmartControl.client2", e.toString());
		}
		
		return providerNames;
	}


	/**
	 * Reads codesets for a provider index from the list built by the last getCityProviders call.
	 */
	public String[] getCityProviderCodesets(int provider)
	{
		String codesetNames[] = emptyArray;
		this.logger.info("------- QS getCodesetsByProvinceCityProvider: P=" + selectedProvince + ", C=" + selectedCity + "PV=" + provider);
		
		try 
		{
	        if (started)
			{
				int codesetCount = QSNativeLib.QSprovinceGetCityProviderCodesetCount(provider);
				this.logger.info("QSprovinceGetCityProviderCodesetCount : " + provider + "->" + codesetCount);
				if (codesetCount > 0)
				{
					codesetNames = new String[codesetCount];
					for (int x = 0; x < codesetCount; x++)
					{
						codesetNames[x] = QSNativeLib.QSprovinceGetCityProviderCodesetName(x);
						this.logger.debug("QSprovinceGetCityProviderCodesetName: " + codesetNames[x]);
					}
				}
			}
		} 
		catch (UnsatisfiedLinkError e) 
		{
			Log.e("Example.SmartControl.client2", e.toString());
		}
		catch (Exception e) 
		{
			Log.d("Example.SmartControl.client2", e.toString());
		}
		
		return codesetNames;
	
	}


	public String [] getProvinceProviders(int invalue)
	{
		String providerNames[] = emptyArray;
		this.logger.info("------- QS getProvidersByProvince: P=" + invalue);
		
		try 
		{
	        if (started)
			{
				int providerCount = QSNativeLib.QSprovinceGetProvinceProviderCount(invalue);
				this.logger.info("QSprovinceGetProvinceProviderCount : " + invalue + " -> " + providerCount);
				if (providerCount > 0)
				{
					providerNames = new String[providerCount];
					for (int x = 0; x < providerCount; x++)
					{
						providerNames[x] = QSNativeLib.QSprovinceGetProvinceProviderName(x);
						this.logger.debug("QSprovinceGetCityProviderCodesetName: " + providerNames[x]);
					}
				}
				// Recorded whenever the library is started, even when no providers were found,
				// unlike getCitiesByProvince, which records only on a nonzero count.
				this.selectedCity = -1;
				this.selectedProvince = invalue;
			}
		} 
		catch (UnsatisfiedLinkError e) 
		{
			Log.e("Example.SmartControl.client2", e.toString());
		}
		catch (Exception e) 
		{
			Log.d("Example.SmartControl.client2", e.toString());
		}
		
		return providerNames;
	}


	/**
	 * Reads codesets for a provider index from the list built by the last getProvinceProviders
	 * call.
	 */
	public String[] getProvinceProviderCodesets(int provider)
	{
		String codesetNames[] = emptyArray;
		this.logger.info("------- QS getProvidersByProvince: P=" + selectedProvince + ", PV= " + provider);
		
		try 
		{
	        if (started)
			{
				int codesetCount = QSNativeLib.QSprovinceGetProvinceProviderCodesetCount(provider);
				this.logger.info("QSprovinceGetProvinceProviderCodesetCount : " + provider + " -> " + codesetCount);
				if (codesetCount > 0)
				{
					codesetNames = new String[codesetCount];
					for (int x = 0; x < codesetCount; x++)
					{
						codesetNames[x] = QSNativeLib.QSprovinceGetProvinceProviderCodesetName(x);
						this.logger.debug("QSprovinceGetProvinceProviderCodesetName: " + codesetNames[x]);
					}
				}
			}
		} 
		catch (UnsatisfiedLinkError e) 
		{
			Log.e("Example.SmartControl.client2", e.toString());
		}
		catch (Exception e) 
		{
			Log.d("Example.SmartControl.client2", e.toString());
		}
		
		return codesetNames;
	
	}
}
