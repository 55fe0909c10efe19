/*
 * Caches device identifiers in static fields: serial number, Android ID, Wi-Fi MAC address and a
 * saved user id. init reads the serial and Android ID once and stores the context, which the lazy
 * MAC lookup needs. resetState allows init to run again. The MAC is fetched from WifiManager
 * whenever it is empty, and both a fresh MAC and a new user id call
 * QSApp.persistSettingsIfRunning. getUserOrMacId prefers the MAC and falls back to the saved id.
 */
package com.elvora.device;

import android.content.Context;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.provider.Settings;
import android.util.Log;

import com.elvora.control.core.QSApp;
import com.elvora.logging.Logger;

import java.lang.reflect.Method;

public class DeviceIds
{

    public static final String LOG_TAG = "UEI.SmartControl.ztei2";
    public static final String KEY = "Key";

    private static String strSerialNo = "";
    private static String strAndroidId = "";

    private static String strMacAddr = "";
    private static String strSavedId = "";

    public  static DeviceBrand _dev = DeviceBrand.Unknown;

    private static Context _ctx = null;


    /**
     * Set by init and cleared by resetState; while it is set, further init calls do nothing.
     */
    private static boolean bootstrapped = false;

    public static String getSerialNo()  { return strSerialNo; }


    public static final int BLOCK_SIZE     =   64;
    public static final int BUF_SIZE       =  96;

    public static final int RETRY_DELAY_MS  =750/3;
    public static final int DELAY_BACKOFF   = 350;
    public static final int TIMEOUT_MS      = 30000;

    public static final int INTERVAL_MS     = 1200;

    /**
     * Cached ids are kept and only the context is dropped, so loadMacAddress skips lookups until
     * init runs again.
     */
    public static void resetState(){
        bootstrapped = false;
        _ctx = null;
    }

    public static void init(Context ctx) {

        if(!bootstrapped) {
            bootstrapped = true;
            // The context must be stored before loadMacAddress runs, because that method does
            // nothing without it.
            _ctx = ctx;

            Logger log = Logger.init(ctx);

            loadMacAddress();

            // Serial no, read through the hidden SystemProperties API
            try {
                // The static get is invoked through reflection. On any failure strSerialNo keeps
                // its earlier value.
                Class<?> c = Class.forName("android.os.SystemProperties");
                Method get = c.getMethod("get", String.class);
                strSerialNo = (String) get.invoke(c, "ro.serialno");


                log.info("Serial ID: " + strSerialNo);

            } catch (Exception ex) {
                ex.printStackTrace();

                log.warn("Error getting Serial ID...");

                log.logException( ex);
            }

            // Android Id
            try {

                strAndroidId = Settings.Secure.getString(ctx.getContentResolver(),
                        Settings.Secure.ANDROID_ID);

                log.info("Android ID: " + strAndroidId);


            } catch (Exception ex) {
                ex.printStackTrace();

                log.logException( ex);
            }

        }

    } // init

    // ------ Mac Address -------------------

    public static void setMacAddress( String saved)
    {
        // Only the log line depends on this test. The assignment below always runs, so a null
        // argument clears the MAC and the next lookup reloads it from Wi-Fi.
        if(saved != null &&
                strMacAddr != null &&
                saved.compareToIgnoreCase(strMacAddr) != 0)
            Log.d(LOG_TAG, "Setting new MAC: " + strMacAddr + "->" + saved);

               strMacAddr =saved;

    } //setMacAddress

    /**
     * Always returns 6 bytes. They stay zero when no MAC is known or it has fewer than six
     * colon-separated parts, and a parse error keeps the bytes parsed so far. For example,
     * AA:BB:CC:DD:EE:FF gives 0xAA through 0xFF.
     */
    public static byte[] getMacAddressBytes()
    {
        loadMacAddress();

        byte[] b= new byte[6];

        if(strMacAddr != null && strMacAddr.length()>0) {

            String[] segs=strMacAddr.split(":");



            if(segs!=null && segs.length>=6)
            {
                int n=0;

                try
                {
                for(String seg:segs)
                {
                    short val= Short.parseShort(seg,16);
                    short val2=(short)(val&0xff);
                    b[n] = (byte)(val2 & 0xff);

                    // Stops after six bytes even if the string has more parts.
                    if(++n>=b.length)
                        break;
                } // for
                }
                catch(Exception ex)
                {
                    ex.printStackTrace();

                    Logger.getInstance().error("getMACAddressBytes: " +  ex.toString());
                }// try-catch
            } // if
        } // if

        return b;

    } // getMacAddressBytes

    public static String getMacAddress2(){
        return fetchMacAddress();
    }

    // Mac address
    private static void loadMacAddress(){

        // Looks up only when nothing is cached and init has stored a context.
        if((strMacAddr == null || strMacAddr.length()==0)
            && _ctx != null
                )
        {
            try {
                WifiManager wifiMan = (WifiManager) _ctx.getSystemService(Context.WIFI_SERVICE);

                // With Wi-Fi off nothing is stored, so the next caller tries again.
                if (wifiMan.isWifiEnabled()) {
                    WifiInfo wifiInf = wifiMan.getConnectionInfo();

                    // Setting backing field
                     strMacAddr = wifiInf.getMacAddress();

                    Logger log = Logger.getInstance();

                    log.debug("MAC: " + strMacAddr);

                    QSApp.persistSettingsIfRunning();

                }//if
            }
            catch(Exception ex)
            {
                ex.printStackTrace();

                Logger log = Logger.getInstance();

                log.logException(ex);
            } // try

        }//if

    }// loadMacAddress


    // --------- UserId ----------------------

    public  static void setUserId(String  saved){

        if (saved != null && saved.length()>0)
        {
            // A value containing a colon is taken as a MAC address and is copied into strSavedId
            // as well.
            if(saved.contains(":")) {

               setMacAddress(saved);

               strSavedId = strMacAddr;
            }
            else
            {
                try {
                    if (strSavedId != null && strSavedId.length() > 0 && strSavedId.compareToIgnoreCase(saved) != 0 )
                        Log.d(LOG_TAG, "Updating User id: " + strSavedId + "->" + saved);

                    if (saved != null && saved.length() > 0)
                    {
                        strSavedId = saved;

                        Log.d(LOG_TAG, "User id: " + strSavedId);
                    }
                } catch (Exception e) {

                    Log.e(LOG_TAG,  e.toString());
                }
            }

            // Settings are persisted for any non-empty value, whether or not it changed.
            QSApp.persistSettingsIfRunning();
        }// if

    } // setUserId

    /**
     * Unlike getCachedMacAddress, this tries a Wi-Fi lookup first.
     */
    public static String fetchMacAddress(){
        loadMacAddress();
        return strMacAddr;
    }

    public static String getCachedMacAddress(){
        return strMacAddr;
    }

    public static String getUserOrMacId(){
        String encodeId = "";
        try {

            // The MAC wins whenever one is known; the saved id is used only when the lookup leaves
            // the MAC empty.
            if(strMacAddr == null || strMacAddr.length()==0)
                loadMacAddress();

            if(strMacAddr != null && strMacAddr.length() >0)
                encodeId = strMacAddr;
            else
                encodeId = strSavedId;

        } catch (Exception e) {
            Log.e(LOG_TAG, e.toString());
        }
        return encodeId;
    }

    // -- Android ID --------------

    public static   String getAndroidId() { return strAndroidId; }

}
