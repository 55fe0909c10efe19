/*
 * Keeps the in-memory list of configured devices and learned IR records, and persists it as
 * XOR-encoded UTF-16 XML in internal storage. writeDevicesXml and parseDevicesXml convert between
 * the list and XML, and validateVersion decodes a file and rejects any whose FILEVER is below
 * "2.0". saveDevices keeps several copies: the config file, a ".bak" file that exists during a
 * write, a ".devices" copy, and fixed-name plus time-stamped copies in an external folder.
 * loadConfiguration falls back through these copies when the main file is missing or unreadable. A
 * separate "data" settings file tracks the model-search counter and its 30-day window, which gate
 * the blaster lock state. Registered remote callbacks are told when devices change and when setup
 * becomes ready.
 */
package com.elvora.control.core;

import android.content.Context;
import android.os.Environment;
import android.os.RemoteCallbackList;
import android.os.RemoteException;
import android.util.Base64;

import com.elvora.control.AirConDevice;
import com.elvora.control.Device;
import com.elvora.control.IControlCallback;
import com.elvora.control.IRFunction;
import com.elvora.control.ISetupReadyCallback;
import com.elvora.control.Service;
import com.elvora.crypto.XorCipher;
import com.elvora.driver.LockState;
import com.elvora.logging.LogLevel;
import com.elvora.logging.Logger;
import com.elvora.quickset.ntp.NtpClient;
import com.elvora.quicksetsdk.zteitwo.R;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.FilenameFilter;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.channels.FileChannel;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.Date;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.List;
import java.util.Random;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;
import org.xmlpull.v1.XmlPullParserFactory;
import org.xmlpull.v1.XmlSerializer;

public class DeviceManager {

    static final int connectTimeout = 30000;
    private static final String separator = "=";
    /**
     * Exclusive bound for random device ids in addDevice: nextInt(65535) yields 0..65534, and the
     * redraw loop rejects 0, so generated ids fall in 1..65534.
     */
    private static final int maxDeviceId = 65535;
    /**
     * Thirty days in seconds (2,592,000); checkModelSearchReset and isSearchExpired compare
     * elapsed seconds against the same product written inline.
     */
    private static final long modelSearchPeriod = (60 * 60 * 24 * 30);
    static final long workerDelay = 5000L;
    /**
     * Name of the settings file that holds TIMESTAMP, ONLINESYNC and COUNTER; saveSettings writes
     * it in internal storage and mirrors it to the external folder.
     */
    private static final String DATA_FILE_NAME = "data";
    /**
     * Chunk size for the copy loop in backupToExternal.
     */
    private static final int bufferSize = 2048;
    /**
     * Suffix of the second internal copy of the configuration; updateBackup writes it and
     * loadConfiguration uses it as its last source before saving an empty list.
     */
    private static final String DEVICES_EXTENSION = ".devices";
    static final int maxSearchCount = 2;
    /**
     * Once modelSearchCounter reaches this value, getSearchStatus and isSearchExpired treat model
     * search as exhausted, and markSearchExhausted sets the counter to exactly this value.
     */
    private static final int searchLimit = 100; // real model search count limit.

    /**
     * Set by the constructor, so the most recently constructed manager wins; getInstance returns
     * null until one exists.
     */
    private static DeviceManager instance = null;
    /**
     * Static and cleared by both the constructor and shutdown; getSetupStatus reports status 0
     * only while this is true.
     */
    static boolean ready = false;
    /**
     * Gate for the lookup methods: while false, findDeviceById, getDevice, getDevices and the like
     * return null or empty. reloadConfiguration and importConfiguration clear it during their work
     * and set it again at the end.
     */
    private static boolean deviceListLoaded = false;
    
    /**
     * Raw list of BaseDevice entries, including AirConDeviceConfig and ZipIRCodeSet subclasses.
     * loadConfiguration and importConfiguration replace the whole list object, so callers must not
     * hold on to the reference.
     */
    private List devices = new ArrayList(); // Storing list of Devices
    /**
     * Remote clients that receive devicesChanged after every successful saveDevices.
     */
    private final RemoteCallbackList deviceCallbacks = new RemoteCallbackList();
    /**
     * Remote clients that receive QSSetupIsReady from notifySetupReady, or immediately on
     * registration when setup is already ready.
     */
    private final RemoteCallbackList setupCallbacks = new RemoteCallbackList();
    private Random random = new Random();
    private IrBlaster driver = null;
    private SetupService setupService = null;
    /**
     * Start, in epoch milliseconds, of the current 30-day model-search window; 0 means no window
     * has started. It is persisted as TIMESTAMP in the settings file.
     */
    long lastModelSearchTime = 0;
    /**
     * Only read from and written back to the settings file as ONLINESYNC.
     */
    private long lastOnlineSyncTime = 0;
    /**
     * Model searches counted in the current window; persisted as COUNTER and compared against
     * searchLimit.
     */
    private int modelSearchCounter = 0;
    /**
     * Set before InitialSearchThread starts, so repeated setModelSearchAccess calls do not start a
     * second one.
     */
    boolean modelSearchRunning = false;

    Thread searchThread = null;
    /**
     * Set in shutdown just before the search thread is interrupted.
     */
    boolean driverReset = false;
    Logger logger = null;
    private Thread saveThread = null;

    /**
     * Learned records keyed by LearnRecord.id; writeDevicesXml writes them in an LRS block before
     * the devices.
     */
    private Hashtable learnedRecords = new Hashtable();
    boolean setupReady = false;

    /**
     * Set true by startWorker before the worker runs and cleared by shutdown.
     */
    boolean searchExpired = false;
    Thread workerThread = null;

    /**
     * Null means extractBrandsFile has not run yet, an empty string means it ran and skipped
     * extraction, and any other value is the absolute path of the extracted file.
     */
    private String brandsFilePath = null; // path of the extracted brands file
    
    /**
     * Once shutdown sets this, saveDevices writes nothing and returns false.
     */
    private boolean shuttingDown = false;

    /**
     * Set by parseDevicesXml only after the pull parser reaches END_DOCUMENT; importConfiguration
     * requires it in addition to the parse result.
     */
    private boolean devicesImportValid = false;

    Service service;
    
    public static DeviceManager getInstance() {
        return instance;
    }

    /**
     * Serializes to an in-memory UTF-16 document: a DEVICES root carrying VER and FILEVER, an LRS
     * block of learned records, then one element per device as written by each record's own
     * writer. Returns null if any record fails to write or the serializer throws, so callers get
     * either a complete document or nothing.
     */
    private ByteArrayOutputStream writeDevicesXml() {

        // Initial capacity only; the stream grows as needed.
        ByteArrayOutputStream out = new ByteArrayOutputStream(65536);
        boolean success = true;

        //
        // Serialize devices into XML
        //
        XmlSerializer serializer = null;
        try {
            XmlPullParserFactory factory = XmlPullParserFactory.newInstance();
            factory.setNamespaceAware(true);
            serializer = factory.newSerializer();
        } catch (XmlPullParserException e1) {
            e1.printStackTrace();
        }

        try {
            // The encoding must match the UTF-16 decoding done in parseDevicesXml and
            // validateVersion, or saved files will not load.
            serializer.setOutput(out, "UTF-16");
            serializer.startDocument("UTF-16", true);

            serializer.startTag(null, "DEVICES");
            serializer.attribute(null, "VER", Service.versionName);
            // validateVersion rejects files whose FILEVER compares below "2.0", so this value must
            // stay at or above it for saved files to reload.
            serializer.attribute(null, "FILEVER", "2.0"); // file format version

            //
            //  Do we have Devices?
            //
            if (devices.size() > 0) {
                //
                //  Add Named LearnRecord Data
                //
                if (learnedRecords != null && learnedRecords.size() > 0) {
                    Collection learnedRecordCollection = learnedRecords.values();
                    serializer.startTag(null, "LRS");
                    Iterator iter = learnedRecordCollection.iterator();
                    while (iter.hasNext()) {
                        LearnRecord record = (LearnRecord) iter.next();
                        logLearnRecord(record);
                        // The first failing record ends the loop, and the device loop below is
                        // skipped because success stays false.
                        success = record.writeRecord(serializer);
                        if (!success) {
                            logger.error("Failed to write learned record: " + record.id);
                            break;
                        }
                    }

                    serializer.endTag(null, "LRS");
                }

                if (success) {
                    Iterator iter = devices.iterator();
                    while (iter.hasNext()) {
                        BaseDevice device = (BaseDevice) iter.next();
                        logDevice(device);
                        success = device.writeDevice(serializer);
                        if (!success) {
                            logger.error("Failed to write device: " + device.name);
                            break;
                        }
                    }
                }
            }
            // The root is still closed after a failed record, but the stream is discarded below,
            // so the partial document never reaches the caller.
            serializer.endTag(null, "DEVICES");
            serializer.endDocument();
        } catch (Exception e) {
            e.printStackTrace();
            logger.error("Closing XML writer: " + e.toString());
            success = false;
        }

        // Setting out to null is what signals failure; buildDevicesBytes then returns null and
        // saveConfigFile writes nothing.
        if (!success && out != null) {
            try {
                out.close();
                out = null;
            } catch (Exception e) {
                e.printStackTrace();
                logger.error("Closing XML writer: " + e.toString());
            }
        }
        return out;
    }

    /**
     * Returns the ".devices" copy only when it exists and is non-empty; otherwise, or on any
     * exception, it returns null. restoreFromExternalBackup uses its modification time to discard
     * older external backups.
     */
    private File getDevicesFile() {
        try {
            String name = service.getResources().getString(R.string.DeviceConfig) + DEVICES_EXTENSION;
            File f = service.getFileStreamPath(name);
            if (f != null && f.exists() && f.length() > 0) {
                return f;
            }
        } catch (Exception e) {
            e.printStackTrace();
            logger.logException(e);
        }
        return null;
    }

    private FilenameFilter createBackupFilter() {
        return new ExternalBackupFilter(this);
    }

    /**
     * Logs only at DEVELOPER level, ten keys per line; for example, 23 functions give lines of 10,
     * 10 and 3 keys after the device header.
     */
    private void logDevice(BaseDevice dev) {
        if (logger.getLevel() == LogLevel.DEVELOPER) {
            StringBuilder line = new StringBuilder();
            int counter = 0;

            logger.debug("\t\tDevice: " + dev.name + " " + dev.brand + " " + dev.model + " #" + dev.id);

            if (dev.functions != null) {
                line.append("      Keys: ");
                for (IRFunction fun : (Collection<IRFunction>) dev.functions.values()) {
                    line.append(fun.Name + "(" + fun.Id + "-" + fun.IsLearned + ") ");
                    counter++;
                    if (counter >= 10) {
                        logger.debug("\t\t" + line.toString());
                        line = new StringBuilder();
                        counter = 0;
                    }
                }
                logger.debug("\t\t" + line.toString());
            }
        }
    }

    /**
     * Dumps learn data as hex, ten bytes per line, and only at DEVELOPER level.
     */
    private void logLearnRecord(LearnRecord dev) {

        if (logger.getLevel() == LogLevel.DEVELOPER) {
            StringBuilder line = new StringBuilder();
            int counter = 0;

            logger.debug("\t\tLearn Record: " + dev.id + " device #" + dev.deviceId + " " + new Date(dev.timestamp));

            if (dev.learnData != null) {

                line.append("      Data: ");
                for (byte b : dev.learnData) {

                    // Masking with 0xFF prints a byte of -1 as "ff" rather than the sign-extended
                    // "ffffffff".
                    line.append(Integer.toHexString(b & 0xFF) + " ");

                    counter++;
                    if (counter >= 10) {
                        logger.debug("\t\t" + line.toString());
                        line = new StringBuilder();
                        counter = 0;
                    }
                }
                logger.debug("\t\t" + line.toString());
            }
        }
    }

    /**
     * Reads the decoded settings text line by line: each line is split on "=", only lines with
     * exactly two tokens are used, and unknown keys are ignored. For example,
     * "TIMESTAMP=5000\r\nCOUNTER=3" sets lastModelSearchTime to 5000 and modelSearchCounter to 3,
     * and leaves lastOnlineSyncTime unchanged.
     */
    private void parseSettings(String settings) {

        // line separator is "\r\n"
        if (settings != null) {
            String[] lines = settings.split("\r\n");
            if (lines != null) {
                for (String line : lines) {
                    try {
                        // A value that itself contains "=" yields three tokens, so that line is
                        // skipped entirely.
                        String[] tokens = line.split(separator);

                        //
                        // key=value pair?
                        //
                        if (tokens.length == 2) {

                            // LAST MODEL SEARCH START TIME
                            if ("TIMESTAMP".compareTo(tokens[0]) == 0) {

                                lastModelSearchTime = Long.parseLong(tokens[1]);
                                Date d = new Date(lastModelSearchTime);
                                if (logger.isEnabled(LogLevel.DEVELOPER)) {
                                    logger.debug("Read model search time: " + d.toString());
                                }
                            }
                            // LAST ONLINE SYNC TIME
                            else if ("ONLINESYNC".compareTo(tokens[0]) == 0) {

                                lastOnlineSyncTime = Long.parseLong(tokens[1]);
                                Date d = new Date(lastOnlineSyncTime);
                                logger.debug("Read online sync time: " + d.toString());
                            }
                            // MODEL SEARCH COUNTER
                            else if ("COUNTER".compareTo(tokens[0]) == 0) {
                                modelSearchCounter = Integer.parseInt(tokens[1]);
                                logger.debug("Read model search counter: " + modelSearchCounter);
                            }

                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                        logger.logException(e);
                        // A number that does not parse, such as "COUNTER=abc", lands here. Passing
                        // false does not increment the counter, but it can still start the initial
                        // search thread or run the 30-day reset check.
                        setModelSearchAccess(false);
                    }
                }
            }
        }
    }

    public static boolean isReady() {
        return ready;
    }

    /**
     * Always false while deviceListLoaded is false, so in that state addDevice's redraw loop only
     * rejects 0.
     */
    private boolean hasDeviceId(int deviceId) {
        boolean exists = false;
        if (deviceListLoaded) {
            for (int i = 0; i < devices.size(); i++) {
                if (deviceId == ((BaseDevice) devices.get(i)).id) {
                    exists = true;
                    break;
                }
            }
        }
        return exists;
    }

    /**
     * Copies the whole source through FileChannel.transferTo into a newly created or truncated
     * destination; any exception turns into a false result.
     */
    private boolean copyFile(File src, File dest) {

        boolean success = true;

        try {
            logger.info("copying configuration start!");
            InputStream in = new FileInputStream(src);
            OutputStream out = new FileOutputStream(dest);

            FileChannel srcChannel = ((FileInputStream) in).getChannel();
            FileChannel destChannel = ((FileOutputStream) out).getChannel();
            srcChannel.transferTo(0, srcChannel.size(), destChannel);

            in.close();
            out.close();
            logger.info("copying configuration done!");
        } catch (Exception e) {
            e.printStackTrace();
            logger.logException(e);
            success = false;
        }

        return success;

    }

    /**
     * Fills the caller's collections: D, ACD and ZIRD elements become BaseDevice,
     * AirConDeviceConfig and ZipIRCodeSet entries, and RD elements become learned records. Every
     * other tag, including the DEVICES and LRS containers, is ignored. An entry whose reader
     * returns false is dropped silently. Returns false for null or empty input or on a parser or
     * I/O error; otherwise true.
     */
    private boolean parseDevicesXml(byte[] array, List devices, Hashtable learnedRecords) {

        boolean result = true;
        // Reset first, so a failed parse never leaves an earlier success visible to
        // importConfiguration.
        devicesImportValid = false;

        if (array != null && array.length > 0) {
            try {

                InputStream in = new ByteArrayInputStream(array);

                XmlPullParserFactory factory = XmlPullParserFactory.newInstance();
                // Unlike the writer, this parser is not namespace-aware, and tag names are matched
                // case-insensitively.
                factory.setNamespaceAware(false);
                XmlPullParser xpp = factory.newPullParser();

                // The bytes must already be XOR-decoded; validateVersion returns them in that
                // form.
                xpp.setInput(in, "UTF-16");
                int event = xpp.next();
                String tag = "";
                while (event != XmlPullParser.END_DOCUMENT) {
                    switch (event) {
                        case XmlPullParser.START_TAG:
                            tag = xpp.getName();
                            if (tag.equalsIgnoreCase("D")) {
                                BaseDevice device = new BaseDevice();
                                if (device.readDevice(xpp)) {
                                    devices.add(device);

                                    logger.verbose("----------- adding device: " + device.name);
                                }
                            } else if (tag.equalsIgnoreCase("ACD")) {
                                AirConDeviceConfig airConDevice = new AirConDeviceConfig();
                                if (airConDevice.readDevice(xpp)) {
                                    devices.add(airConDevice);
                                    logger.verbose("----------- adding Aircon device: " + airConDevice.name);
                                }
                            } else if (tag.equalsIgnoreCase("ZIRD")) {
                                ZipIRCodeSet codeset = new ZipIRCodeSet();

                                if (codeset.readDevice(xpp)) {
                                    devices.add(codeset);
                                    logger.verbose("----------- adding ZipIR device: " + codeset.name);
                                }
                            } else if (tag.equalsIgnoreCase("RD")) {
                                LearnRecord record = new LearnRecord();

                                if (record.readRecord(xpp)) {
                                    logger.verbose("----------- adding Learned record: " + record.id);
                                    // A second RD with the same id replaces the first in the
                                    // Hashtable.
                                    learnedRecords.put(record.id, record);
                                }
                            }

                            break;
                    }
                    event = xpp.next();
                }

                // The loop exits only at END_DOCUMENT, so reaching this line without an exception
                // always marks the import valid.
                if (event == XmlPullParser.END_DOCUMENT) {
                    devicesImportValid = true;
                }

                in.close();
            } catch (XmlPullParserException xe) {
                xe.printStackTrace();
                // Entries added before the parse error stay in the collections passed in;
                // loadConfiguration passes its live fields, while importConfiguration passes
                // temporary lists.
                logger.error(" --- Failed ot pasrs device xml... " + xe);
                return false;
            } catch (IOException e) {
                e.printStackTrace();
                logger.error(" --- Loading device xml: " + e);
                result = false;
            }
        } else {
            result = false;
        }

        return result;
    }

    /**
     * Decodes the file with the XOR cipher and reads the FILEVER attribute from the UTF-16 text.
     * Returns the decoded bytes when the version is at least "2.0", null for null, empty or older
     * input.
     */
    private byte[] validateVersion(byte[] array) {
        byte[] result = null;
        if (array != null && array.length > 0) {

            result = XorCipher.xorWithKey(array);

            String fileVer = "";
            try {
                String text = new String(result, "UTF-16");
                logger.debug("----- DeviceManager UTF-16: " + text);

                int index = text.indexOf("FILEVER");
                if (index > 0) {

                    // Skips the attribute name plus the two characters `="`. For `FILEVER="2.0"`
                    // the remaining text begins `2.0"`, the next quote is at index 3, and fileVer
                    // becomes "2.0".
                    text = text.substring(index + "FILEVER".length() + 2);
                    index = text.indexOf('\"');

                    if (index > 0) {
                        fileVer = text.substring(0, index);
                        logger.debug("----- DeviceManager UTF-16: " + fileVer);
                    }
                }
            } catch (Exception ex) {
                ex.printStackTrace();
            }

            // earlier version of the devices XML does not have file version
            if (fileVer == null || fileVer.compareToIgnoreCase("2.0") < 0) {
                result = null;
            }
        }

        return result;
    }

    /**
     * Produces the exact format parseSettings reads, with no trailing line break; fresh values
     * give "TIMESTAMP=0\r\nONLINESYNC=0\r\nCOUNTER=0".
     */
    private String buildSettingsString() {

        StringBuilder builder = new StringBuilder();
        builder.append("TIMESTAMP" + separator + lastModelSearchTime);
        builder.append("\r\n");
        builder.append("ONLINESYNC" + separator + lastOnlineSyncTime);
        builder.append("\r\n");
        builder.append("COUNTER" + separator + modelSearchCounter);
        return builder.toString();
    }


    public static boolean isDeviceListLoaded() {
        return deviceListLoaded;
    }


    /**
     * Returns 0 when the service has started and ready is set, and 11 when the service has not
     * started. Otherwise it returns the setup service's own status, keeping 1 if that call throws
     * (for example, before setSetupService has been called).
     */
    private int getSetupStatus() {

        int status = 1;

        if (QuicksetService.isStarted() && ready) {
            status = 0;
        } else if (!QuicksetService.isStarted()) {
            status = 11;

        } else {//prevent exception
            try {
                status = setupService.getStatus();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        return status;
    }


    /**
     * Serialized and XOR-encoded bytes from the in-memory lists; saveConfigFile writes them to
     * disk, and getDevicesXmlBase64 returns them encoded.
     */
    private byte[] getDevicesData() throws IOException {

        byte[] data = XorCipher.xorWithKey(buildDevicesBytes());
        return data;
    }

    /**
     * Returns null when writeDevicesXml reports a failure.
     */
    private byte[] buildDevicesBytes() throws IOException {

        ByteArrayOutputStream writer = writeDevicesXml();

        byte[] backupBytes = null;
        if (writer != null) {
            backupBytes = writer.toByteArray();
            writer.close();
        }
        return backupBytes;
    }

    private void startSaveThread() {
        new SaveThread(this).start();
    }

    /**
     * The write order protects the previous file. The current config is first renamed to ".bak",
     * then the new data is written, and ".bak" is deleted only after a successful write and close.
     * If anything fails, ".bak" survives, and loadConfiguration renames it back on the next load.
     * Returns true only when the new file is fully written.
     */
    private boolean saveConfigFile() {

        boolean success = false;
        FileOutputStream fos = null;

        logger.info("saving configuration...");

        File bak = service.getFileStreamPath(service.getResources().getString(R.string.DeviceConfig) + ".bak");

        File config = service.getFileStreamPath(service.getResources().getString(R.string.DeviceConfig));

        if (config.exists()) {
            if (config.renameTo(bak))
                logger.debug("rename to backup file OK.");
            else
                logger.debug("rename to backup file failed.");
        }

        try {
            byte[] data = getDevicesData();

            // When serialization fails, no new config file is created; the old data then exists
            // only as ".bak" until the next load restores it.
            if (data != null) {
                fos = service.openFileOutput(service.getResources().getString(R.string.DeviceConfig), Context.MODE_PRIVATE);

                if (fos != null) {
                    try {
                        fos.write(data);
                        fos.flush();
                        fos.close();
                        fos = null;
                        success = true;

                        logger.info("Device configuration is saved.");

                        if (bak.exists()) {
                            bak.delete();
                            logger.info("deleting bak file...");
                        }
                    } catch (Exception e) {
                        // A failed write leaves success false and keeps ".bak" in place.
                        logger.error(e.toString());
                    }
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
            logger.logException(e);
        } finally {
            try {
                if (fos != null) {
                    fos.close();
                    fos = null;
                }
            } catch (Exception e) {
                e.printStackTrace();
                logger.logException(e);
            }
        }

        return success;
    }


    /**
     * Keeps only the two newest external time-stamped backups. Arrays.asList is backed by the
     * files array, so sorting with FileAgeComparator reorders it in place. For example, five
     * backups give deleteCount 3, and sorted indexes 0 to 2 are removed.
     */
    final synchronized void deleteOldExternalBackups() {

        try {
            String state = Environment.getExternalStorageState();
            if (Environment.MEDIA_MOUNTED.equals(state) || Environment.MEDIA_MOUNTED_READ_ONLY.equals(state)) {

                File backupFolder = new File(Environment.getExternalStorageDirectory() +
                        service.getResources().getString(R.string.ExternalFolder));

                File[] files = backupFolder.listFiles(createBackupFilter());
                if (files != null && files.length > 2) {
                    List oldFiles = Arrays.asList(files);
                    Collections.sort(oldFiles, new FileAgeComparator());

                    // delete all devices backup file except the newest 2 backups
                    int deleteCount = files.length - 2;
                    for (int i = 0; i < deleteCount; i++) {
                        logger.debug("----------- delete external backup: " + ((File) oldFiles.get(i)).getAbsolutePath());
                        ((File) oldFiles.get(i)).delete();
                    }
                }
            }
        } catch (Exception ex) {
            ex.printStackTrace();
            logger.logException(ex);
        }
    }


    /**
     * Load device configuration from internal storage
     */
    private boolean loadConfiguration() {

        // Sources are tried in this order. First, restoreFromExternalConfig may copy a newer
        // external config over the internal file. Then the internal file is read, decoded,
        // version-checked and parsed. If that fails, the ".bak" file or the newest external
        // time-stamped backup is moved into place and this method recurses. After that comes the
        // ".devices" copy. When nothing is left, the current (possibly empty) list is saved so a
        // file exists next time.
        boolean configLoaded = false;
        boolean loadBackup = false;
        File config = null;

        try {
            logger.verbose("Device manager: loading config....");

            configLoaded = false;
            // Runs before the internal file is opened, so a newer external copy replaces it and is
            // what gets parsed below.
            loadBackup = restoreFromExternalConfig();

            config = service.getFileStreamPath(service.getResources().getString(R.string.DeviceConfig));

            if (config.exists()) {

                logger.info("----------- loading internal config...");
                try {
                    FileInputStream fis = new FileInputStream(config);
                    // The buffer is sized from the file length, and each read is capped to the
                    // space left, so a growing available() count cannot overrun it.
                    byte[] xml = new byte[(int) config.length()];

                    int read = 0;
                    while (fis.available() > 0) {

                        int len = fis.available();

                        if (read + len > xml.length) {
                            len = xml.length - read;
                        }
                        read += fis.read(xml, read, len);
                    }

                    fis.close();

                    // check backup validity
                    if ((xml = validateVersion(xml)) != null)//check  version
                    {
                        // The live fields are replaced before parsing, so after a failed parse
                        // they hold whatever entries were read before the error.
                        devices = new ArrayList();
                        learnedRecords = new Hashtable();

                        configLoaded = parseDevicesXml(xml, devices, learnedRecords);
                    } else {
                        logger.error("----------- internal config is not valid on file version...");
                    }
                    // end of validity check if

                } catch (Exception e) {
                    e.printStackTrace();
                    logger.logException(e);
                    logger.error("----------- internal config is corrupted");
                }
            } // config.exists()
        } catch (Exception e) {
            e.printStackTrace();
            logger.logException(e); // handled unexpected exception
        }

        if (!configLoaded) {

            if (!loadBackup) // external config is not loaded
            {
                // try restoring from backup config
                File configBackup =
                        service.getFileStreamPath(service.getResources().getString(R.string.DeviceConfig) + ".bak");

                if (configBackup.exists() && configBackup.length() > 0) {
                    // Moves ".bak" onto the config name; the recursive call then goes through the
                    // full read and version check again.
                    boolean success = configBackup.renameTo(config);
                    if (success) {
                        logger.debug("copying backup to CONFIG OK.");
                        configLoaded = loadConfiguration();
                    } else {
                        logger.debug("copying backup to CONFIG failed.");
                        configBackup.delete();
                    }
                } else {
                    // No ".bak" file, so the newest external time-stamped backup is copied in, and
                    // the load is retried only if that copy succeeded.
                    loadBackup = restoreFromExternalBackup();
                    if (loadBackup) {
                        configLoaded = loadConfiguration();
                    }
                }
            } else // external config is loaded
            {
                loadBackup = restoreFromExternalBackup();
                if (loadBackup) {
                    configLoaded = loadConfiguration();
                }
            }

            // Data recovered from a fallback is saved again, so the config file, the ".devices"
            // copy and the external backups all hold the recovered list.
            if (configLoaded) {
                if (saveDevices()) {
                    updateBackup();
                } else {
                    logger.error("--- Failed to save devices configuration in loadConfiguration");
                    configLoaded = false;
                }
            }
        }

        if (!configLoaded) {
            // The ".devices" copy is the last source; its rename is followed by one more full load
            // attempt.
            if (getDevicesFile() != null) {
                logger.info("----------- has backup, copy it from backup..");
                renameDevicesToConfig();

                logger.info("----------- RELOAD CONFIG...");
                configLoaded = loadConfiguration();
            } else {
                // With no source left, saving the current list creates a valid config file, empty
                // when nothing was loaded.
                logger.info("----------- save  empty config ...");
                if (saveDevices()) {
                    updateBackup();
                } else {
                    logger.error("--- Failed to save devices configuration in loadConfiguration");
                    configLoaded = false;
                }
            }
        }

        return configLoaded;
    }

    /**
     * Deletes every file in the external folder that ExternalBackupFilter matches; saveDevices
     * calls it when the device list is empty, so no old backup can be restored later.
     */
    private synchronized void deleteExternalBackups() {
        try {
            String state = Environment.getExternalStorageState();
            if (Environment.MEDIA_MOUNTED.equals(state) || Environment.MEDIA_MOUNTED_READ_ONLY.equals(state)) {
                File backupFolder = new File(Environment.getExternalStorageDirectory() +
                        service.getResources().getString(R.string.ExternalFolder));
                File[] files = backupFolder.listFiles(createBackupFilter());
                if (files != null) {
                    List deleteFiles = Arrays.asList(files);
                    for (int i = 0, end = files.length; i < end; i++) {
                        logger.debug("----------- delete external backup: " + ((File) deleteFiles.get(i)).getAbsolutePath());
                        ((File) deleteFiles.get(i)).delete();
                    }
                }
            }
        } catch (Exception ex) {
            ex.printStackTrace();
            logger.logException(ex);
        }
    }

    /**
     * Picks the newest usable external time-stamped backup and copies it over the internal config
     * file without checking its version; the recursive loadConfiguration call checks it. Returns
     * true only when the copy succeeded.
     */
    private boolean restoreFromExternalBackup() {
        File configBackup = getDevicesFile();
        File latestBackup = null;
        boolean success = false;

        String state = Environment.getExternalStorageState();
        if (Environment.MEDIA_MOUNTED.equals(state) || Environment.MEDIA_MOUNTED_READ_ONLY.equals(state)) {
            File backupFolder = new File(Environment.getExternalStorageDirectory() +
                    service.getResources().getString(R.string.ExternalFolder));

            File[] backupList = backupFolder.listFiles(new ExternalBackupFilter(this));

            if (backupList != null) {

                // select the newest valid backup file in the directory
                for (File f : backupList) {

                    logger.debug("----------- external backup: " + f.getAbsolutePath());
                    // Files of 192 bytes or less are deleted without any further check.
                    if (f.length() <= 192) // sanity check for file size
                    {
                        f.delete();
                    }
                    // backup devices file is newer, delete the older external backup
                    else if (configBackup != null && configBackup.lastModified() > f.lastModified()) {
                        logger.debug("-------------- Deleting OLDER external backup: " + f.getAbsolutePath());
                        f.delete();
                    } else if (latestBackup == null) {
                        latestBackup = f;
                    }

                    // is f newer than latest backup
                    else if (latestBackup.lastModified() < f.lastModified()) {
                        latestBackup = f;
                    }
                }

                // copy latest backup file to internal storage
                if (latestBackup != null) {
                    String configFileName = service.getResources().getString(R.string.DeviceConfig);

                    try {
                        success = copyFile(latestBackup, service.getFileStreamPath(configFileName));
                        logger.debug("----------- RESTORING FROM external backup: " + latestBackup.getAbsolutePath());

                        // delete the latest backup after restoring from backup; a failed copy keeps it
                        // will create another backup after devices manager is successfully loaded config.
                        if (success)
                            latestBackup.delete();
                    } catch (Exception e) {
                        e.printStackTrace();
                        logger.logException(e);
                    }
                }
            }
        }

        return success;
    }


    /**
     * Makes sure a settings file exists internally, copying the external "data" file in when the
     * internal one is missing. It then XOR-decodes and parses the file, and finally rewrites both
     * copies through saveSettings. Values that could not be read stay at their current values, and
     * those are what gets written back.
     */
    private void loadSettingsFile() {
        try {

            File settings = service.getFileStreamPath(DATA_FILE_NAME);

            if (!settings.exists()) {
                // try loading from external storage if the settings file is missing from internal storage
                String state = Environment.getExternalStorageState();
                if (Environment.MEDIA_MOUNTED.equals(state) || Environment.MEDIA_MOUNTED_READ_ONLY.equals(state)) {
                    File folder = new File(Environment.getExternalStorageDirectory() +
                            service.getResources().getString(R.string.ExternalFolder));
                    if (!folder.exists()) {
                        folder.mkdirs();
                        // This early return skips parsing and saveSettings, so no settings file is
                        // written on this pass.
                        return; // no need to copy if we just created the folder
                    }
                    File devicesFile = new File(Environment.getExternalStorageDirectory() +
                            service.getResources().getString(R.string.ExternalFolder) + "/data");

                    if (devicesFile.exists() && devicesFile.canRead()) {
                        try {
                            InputStream in = new FileInputStream(devicesFile);
                            FileOutputStream fos = service.openFileOutput(DATA_FILE_NAME, Context.MODE_PRIVATE);

                            // The buffer is sized from available() at open, and the loop caps each
                            // read to that size.
                            byte[] xml = new byte[in.available()];
                            int read = 0;
                            while (in.available() > 0) {
                                int len = in.available();
                                if (read + len > xml.length)
                                    len = xml.length - read;
                                read += in.read(xml, read, len);
                            }

                            in.close();
                            fos.write(xml);
                            fos.flush();
                            fos.close();
                            logger.debug("Saving external SETTINGS to local");

                            // load setting after backup is copied to internal storage
                            settings = service.getFileStreamPath(DATA_FILE_NAME);
                        } catch (IOException e) {
                            e.printStackTrace();
                            logger.logException(e);
                        }
                    }
                }
            }

            if (settings.exists()) {
                try {
                    FileInputStream fos = service.openFileInput(DATA_FILE_NAME);
                    if (fos != null) {
                        byte[] xml = new byte[(int) settings.length()];
                        int read = 0;
                        while (fos.available() > 0) {
                            int len = fos.read(xml, read, fos.available());
                            // A read returning zero or less ends the loop, so a short file leaves
                            // the rest of the buffer zero.
                            if (len <= 0) {
                                break;
                            }
                            read += len;
                        }

                        if (xml.length > 0) {

                            xml = XorCipher.xorWithKey(xml);
                            // Decoded with the platform default charset, matching getBytes() in
                            // saveSettings.
                            String data = new String(xml);

                            parseSettings(data);

                        }
                        fos.close();
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                    logger.logException(e); // swallow exception
                }
            }

            // Runs even when nothing was read, so a missing file is recreated with the current
            // in-memory values.
            saveSettings();
        } catch (Exception ex) {
            ex.printStackTrace();
            logger.logException(ex);
        }
    }

    /**
     * Copies the external config into internal storage when no internal file exists, or when the
     * external one qualifies as newer. The copied bytes are the raw stored ones; the decoded
     * result of validateVersion is only used as a check. An external file that fails the version
     * check is deleted. Returns true only when the copy was written.
     */
    private boolean restoreFromExternalConfig() {
        boolean success = false;
        FileInputStream fis = null;
        FileOutputStream fos = null;
        String configFileName = service.getResources().getString(R.string.DeviceConfig);
        File config = service.getFileStreamPath(configFileName);

        String state = Environment.getExternalStorageState();
        if (Environment.MEDIA_MOUNTED.equals(state) || Environment.MEDIA_MOUNTED_READ_ONLY.equals(state)) {
            File backupFile = new File(Environment.getExternalStorageDirectory() +
                    service.getResources().getString(R.string.ExternalFolder) + "/" + configFileName);

            logger.debug("Checking external config: " + backupFile.getAbsolutePath());

            if (backupFile.exists() && backupFile.canRead()) {
                logger.debug("Has external config: " + backupFile.getAbsolutePath());

                try {
                    boolean loadBackup = false;

                    if (config.exists()) {
                        //
                        // Which is the latest backup?
                        //				
                        if (backupFile.lastModified() > config.lastModified() + 300000 &&
                                backupFile.length() > 192 && backupFile.length() != config.length()) {
                            logger.debug("external config is newer..." + backupFile.getAbsolutePath());
                            loadBackup = true;
                        }
                    } else {
                        loadBackup = true;
                    }
                    if (loadBackup) {
                        logger.verbose("-------- loading backup...");

                        fis = new FileInputStream(backupFile);

                        // Reads the file in a single call sized by available().
                        byte[] xml = new byte[fis.available()];
                        fis.read(xml);

                        fis.close();
                        fis = null;

                        // validating version should be done here before loading confiuration
                        if (validateVersion(xml) != null) {
                            logger.debug("copying from external storage: " + backupFile.getAbsolutePath());
                            fos = service.openFileOutput(configFileName, Context.MODE_PRIVATE);
                            fos.write(xml);
                            fos.flush();
                            fos.close();
                            fos = null;
                            success = true;
                        } else {
                            logger.info("Invalid backup, deleting from external storage. ");
                            backupFile.delete();
                        }
                    }
                } catch (IOException ex) {
                    ex.printStackTrace();
                    logger.logException(ex);
                }
            }
        }

        return success;
    }

    /**
     * Moves the ".devices" copy onto the config name so loadConfiguration can parse it; a failed
     * rename is not reported.
     */
    private void renameDevicesToConfig() {
        String configFileName = service.getResources().getString(R.string.DeviceConfig);
        try {
            File config = service.getFileStreamPath(configFileName);
            File devices =
                    service.getFileStreamPath(configFileName + DEVICES_EXTENSION);

            if (devices.exists() && devices.length() > 0) {
                devices.renameTo(config);
            }
        } catch (Exception ex) {
            ex.printStackTrace();
            logger.logException(ex);
        }
    }


    /**
     * Copies the internal config file to two external files: a fixed-name copy that is replaced
     * each time, and a copy whose name ends in "." plus the current milliseconds. The time-stamped
     * copies build up until deleteOldExternalBackups or deleteExternalBackups removes them.
     * Nothing happens unless storage is mounted writable.
     */
    private void backupToExternal() {

        String configFileName = service.getResources().getString(R.string.DeviceConfig);
        String state = Environment.getExternalStorageState();

        try {
            logger.info("Saving config to external....");

            if (Environment.MEDIA_MOUNTED.equals(state)) {
                FileInputStream fis = service.openFileInput(configFileName);
                if (fis != null) {
                    OutputStream out = null;
                    try {
                        File backupFolder = new File(Environment.getExternalStorageDirectory() +
                                service.getResources().getString(R.string.ExternalFolder));

                        // check if external folder exist
                        if (!backupFolder.exists()) {
                            backupFolder.mkdirs();
                        }
                        logger.debug("External storage folder: " + backupFolder.getAbsolutePath());

                        File backupFile = new File(backupFolder.getAbsolutePath() + "/" + configFileName);
                        File stampedFile = new File(backupFolder.getAbsolutePath() + "/" + configFileName + "." + System.currentTimeMillis());

                        if (backupFile.exists()) {
                            backupFile.delete();
                        }
                        out = new FileOutputStream(backupFile);
                        FileOutputStream stampedDevicesFile = new FileOutputStream(stampedFile);

                        byte[] buf = new byte[bufferSize];
                        int read = 0;

                        int avail = fis.available();
                        // The copy loop runs while available() reports bytes left, writing each
                        // chunk to both files.
                        while (avail > 0) {
                            read = fis.read(buf, 0, buf.length);
                            out.write(buf, 0, read);
                            stampedDevicesFile.write(buf, 0, read);
                            out.flush();
                            stampedDevicesFile.flush();
                            avail = fis.available();
                        }

                        out.flush();
                        out.close();
                        out = null;

                        stampedDevicesFile.flush();
                        stampedDevicesFile.close();
                        stampedDevicesFile = null;

                        logger.debug("Writing backup to External storage folder: " + backupFile.getAbsolutePath());
                    } catch (Exception e) {
                        e.printStackTrace();
                        logger.logException(e);
                    } finally {
                        if (fis != null) {
                            fis.close();
                            fis = null;
                        }
                    }
                }
            }
        } catch (FileNotFoundException e) {
            e.printStackTrace();
            logger.logException(e);
        } catch (IOException e) {
            e.printStackTrace();
            logger.logException(e);
        }
    }

    /**
     * Every beginBroadcast must be paired with finishBroadcast. A RemoteException from one client
     * is logged, and the loop continues with the rest.
     */
    private void notifyClientsDevicesChanged() {
        // Broadcast events to registered callbacks
        int n = deviceCallbacks.beginBroadcast();
        logger.verbose("notifyAllClients");

        for (int i = 0; i < n; i++) {
            try {
                ((IControlCallback) deviceCallbacks.getBroadcastItem(i)).devicesChanged();

            } catch (RemoteException e) {
                e.printStackTrace();
                logger.logException(e);
            }
        }

        deviceCallbacks.finishBroadcast();
    }


    /**
     * The status is computed once and sent to every registered client.
     */
    final void notifySetupReady() {
        int n = setupCallbacks.beginBroadcast();
        logger.verbose("Notify AllClients services are ready...");

        int status = getSetupStatus();

        for (int i = 0; i < n; i++) {
            try {
                ((ISetupReadyCallback) setupCallbacks.getBroadcastItem(i)).QSSetupIsReady(status);
            } catch (RemoteException e) {
                e.printStackTrace();
                logger.logException(e);
            }
        }

        setupCallbacks.finishBroadcast();
    }

    /**
     * Replaces the stored reference, so shutdown can interrupt only the most recently started
     * search thread.
     */
    final void startSearchThread() {
        searchThread = new SearchThread(this);
        searchThread.start();
    }

    /**
     * Starts a window when none is recorded, and after 30 days clears the counter, unlocks the
     * blaster and zeroes the window start. For example, a start of 1,000,000 ms and a current time
     * of 2,600,000,000 ms give 2,599,000 seconds, which is at least 2,592,000, so the reset runs.
     */
    private void checkModelSearchReset() {
        // only while searches remain or the driver is not locked
        if (modelSearchCounter < searchLimit || driver != null && driver.getLockState() != LockState.Locked) {
            long currentTime = NtpClient.getNetworkTime();
            if (currentTime == 0) // if network time is unavailable, just use system time
            {
                currentTime = System.currentTimeMillis();
            }

            // if the start time is missing (e.g. the settings file was reset),
            // set it to the current time.
            if (lastModelSearchTime == 0) {
                // Network time is preferred; only a window start taken from network time is saved
                // at once, while a fallback to system time stays in memory.
                lastModelSearchTime = NtpClient.getNetworkTime();
                if (lastModelSearchTime != 0) {
                    saveSettings();
                } else {
                    lastModelSearchTime = System.currentTimeMillis();
                }

                logger.debug("### _lastModelSearchStartTime = " + lastModelSearchTime);
            }

            long diff = (currentTime - lastModelSearchTime) / 1000;

            // reset after 30 days (difference in seconds)
            if (currentTime != 0 && (diff >= (60 * 60 * 24 * 30)))
            {
                logger.info("+++ resetBlasterState: after 30 days");
                modelSearchCounter = 0;
                driver.unlockBlaster(true);
                lastModelSearchTime = 0;
                // Saving here persists COUNTER=0 and TIMESTAMP=0, so the next call starts a new
                // window.
                saveSettings();
            }
        }
    }

    /**
     * Returns 0 when search is allowed, or when the 30-day window has expired and the driver reset
     * succeeds. Returns -1 when the reset fails or the time is unknown, 1 within the first 24
     * hours of the window, and otherwise a day count. The division is long division, so
     * 302,400,000 ms (three and a half days) yields 3.
     */
    public int getSearchStatus() {

        int nSearchStatus = 0;

        if (driver.getLockState() == LockState.Locked || modelSearchCounter >= searchLimit) {
            if (isSearchExpired()) {
                if (!resetDriver()) {  // failed to reset blaster
                    nSearchStatus = -1;
                }
            } else {
                long currTime = NtpClient.getNetworkTime();
                if (currTime != 0 && lastModelSearchTime != 0) {
                    long interval = currTime - lastModelSearchTime;
                    if (interval <= (60 * 60 * 24) * 1000) { //Within first 24 hours
                        nSearchStatus = 1;
                    } else {
                        nSearchStatus = (int) Math.ceil(interval / ((60 * 60 * 24) * 1000));
                    }
                } else {
                    nSearchStatus = -1;
                }
            }
        } else {
            // When search is not blocked, the reset check still runs, so a window that has passed
            // 30 days clears its counter here.
            checkModelSearchReset();
        }

        return nSearchStatus;
    }

    /**
     * Returns 0 when the device was found and removed, and 2 otherwise. It also drops the learned
     * records that the device's learned functions point to. While the list is loaded, it saves and
     * refreshes the ".devices" copy even when no device matched.
     */
    public int removeDevice(int devId) {

        int reポンス = 2;

        BaseDevice dev = findDeviceById(devId);

        if (deviceListLoaded) {
            if (dev != null && devices.remove(dev)) {
                reポンス = 0;
                logger.verbose("Device " + dev.name + "(" + devId + ") is removed");

                try {
                    Collection functions = dev.getFunctions();
                    if (functions != null) {
                        Iterator itr = functions.iterator();
                        while (itr.hasNext()) {
                            IRFunction fun = (IRFunction) itr.next();
                            if (fun.IsLearned) {
                                logger.verbose("\t\tLearned Data: " + fun.LearnedCode + " is removed");
                                removeLearnedCode(fun.LearnedCode);
                            }
                        }
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                    logger.error(e.toString());
                }
            }

            saveDevices();
            updateBackup();
        }

        return reポンス;
    }


    /**
     * Returns 8 when 96 devices already exist, 5 when a non-zero id is already taken, and 0 after
     * adding. An id of 0 is replaced with a random unused one. Nothing is saved here; callers
     * follow up with saveDevices.
     */
    public int addDevice(BaseDevice device) {
        int reポンス = 2;

        // Check for overflow
        if (devices.size() >= 96) { // 96 devices
            reポンス = 8;
        } else {
            // add
            if (device.id == 0) {
                // nextInt(65535) gives 0..65534; the loop redraws on 0 or on a collision that
                // hasDeviceId reports.
                int id = random.nextInt(maxDeviceId) & 0xFFFF;
                while (id == 0 || hasDeviceId(id)) {
                    id = random.nextInt(maxDeviceId) & 0xFFFF;
                }
                device.id = id; // replace id from 0 to new id
                logger.verbose("add new device id: " + id);
            } else {

                //check if devie id is duplicated.
                for (int i = 0, size = devices.size(); i < size; i++) {
                    BaseDevice dev = (BaseDevice) devices.get(i);
                    if (dev.id == device.id) {
                        reポンス = 5;

                        return reポンス;
                    }
                }
            }
            // Add the device
            devices.add(device);

            reポンス = 0; // overwrite the initial error
        }

        return reポンス;
    }

    /**
     * Takes bytes in stored form, still XOR-encoded, and swaps in the parsed lists only when the
     * parse is complete. A ".temp" copy of the current file is kept so a failed save can be rolled
     * back. Returns 0 on success and 1 otherwise.
     */
    public int importConfiguration(byte[] importedList) {

        int result = 1;

        logger.debug("---- loading user configuration...");
        if (importedList != null && importedList.length > 0) {
            byte[] xml = validateVersion(importedList); // check version

            // decoded data must have the original length
            if (xml != null && xml.length == importedList.length) {
                logger.debug("---- valdating device file successful");

                // The finally block below sets this back to true on every path, including the
                // early return.
                deviceListLoaded = false; // prevent SDK calls

                try {
                    ArrayList importDevices = new ArrayList();
                    Hashtable importLrs = new Hashtable();

                    if (parseDevicesXml(xml, importDevices, importLrs) && devicesImportValid) {

                        // The fields are replaced before saving, so on failure the old data comes
                        // back only through the restore and reload below.
                        devices = importDevices;
                        learnedRecords = importLrs;

                        // keep a copy of the current configuration before saving
                        File backup = service.getFileStreamPath(service.getResources().getString(R.string.DeviceConfig) + ".temp");

                        File config = service.getFileStreamPath(service.getResources().getString(R.string.DeviceConfig));
                        try {
                            if (backup.exists()) {
                                backup.delete();
                            }

                            if (config.exists()) {
                                if (copyFile(config, backup)) {
                                    logger.info("Backup copy is done.");
                                } else {
                                    logger.info("Failed to copy devices backup!");
                                }
                            }
                        } catch (Exception e) {
                            logger.error("---- Failed to make device configuration copy! " + e.toString());
                        }

                        // save device set and widgetset
                        if (saveDevices()) {
                            // update backup files
                            updateBackup();

                            result = 0;
                        } else {
                            logger.error("---- Failed to save imported device configuration!");

                            if (backup.exists()) {
                                if (copyFile(backup, config)) {
                                    logger.info("Revert back to original devices configuration!");
                                }
                                backup.delete();
                            }

                            // loadConfiguration rebuilds the lists from the restored file,
                            // replacing the imported ones that failed to save.
                            loadConfiguration(); // reload old configuration;
                            return 1;
                        }

                        if (backup.exists()) {
                            backup.delete();
                        }

                        deviceListLoaded = true;

                        // Reset only after a successful import; the failure path returns above
                        // without it.
                        driver.reset();
                    } else {
                        logger.error("---- Failed to import device configuration!");
                    }
                } catch (Exception ex) {
                    logger.error("---- Failed to import device configuration! " + ex.toString());
                } finally {
                    deviceListLoaded = true;
                }
            }
        }

        return result;
    }

    /**
     * The index counts every entry in the devices list, including air-conditioner entries, so it
     * does not line up with the array from getDevices.
     */
    public Device getDevice(int index) {
        Device dev = null;

        if (deviceListLoaded && devices != null && index >= 0 && index < devices.size()) {
            dev = ((BaseDevice) devices.get(index)).toDevice();
        }

        return dev;
    }

    /**
     * The device gets id 0, so addDevice assigns a random one, and the codeset is configured only
     * when the add succeeded. Nothing is saved here.
     */
    public Device addNewDevice(String codeset, String type, String categoryId, String brand, String model, String deviceInfo) {
        Device device = null;

        BaseDevice baseDevice = new BaseDevice(0, categoryId, type, model, deviceInfo, brand);

        int result = addDevice(baseDevice);

        if (result == 0) {
            setupService.configureDevice(codeset, baseDevice);
            device = baseDevice.toDevice();
        }

        return device;
    }

    public Service getService() {
        return service;
    }

    /**
     * Matches on both device type and id; null when the list is not loaded or nothing matches.
     */
    public AirConDeviceConfig getAirConDevice(int deviceid) {
        AirConDeviceConfig device = null;

        if (deviceListLoaded && devices != null && devices.size() > 0) {
            Iterator iter = devices.iterator();
            while (iter.hasNext()) {
                BaseDevice dev = (BaseDevice) iter.next();
                if (dev.getDeviceType() == DeviceType.AirCon && dev.id == deviceid) {
                    try {
                        device = (AirConDeviceConfig) dev;
                        break;
                    } catch (Exception ex) {
                        Logger.getInstance().error(ex.toString());
                    }
                }
            }
        }
        return device;
    }

    /**
     * Returns the first entry with the id, or null when none matches or the list is not loaded.
     */
    public BaseDevice findDeviceById(int devId) {
        BaseDevice dev = null;

        if (deviceListLoaded && devices != null) {
            // search for device with matching id
            for (int i = 0; i < devices.size(); i++) {
                BaseDevice d = (BaseDevice) devices.get(i);
                if (d.id == devId) {
                    dev = d;
                    break;
                }
            }
        }

        return dev;
    }

    /**
     * Null when no record has that code.
     */
    public LearnRecord getLearnedRecord(Short learnCode) {

        return (LearnRecord) learnedRecords.get(learnCode);
    }


    public SetupService getSetupService() {
        return setupService;
    }

    public IrBlaster getDriver() {
        return driver;
    }

    /**
     * Returns NO_AVAILABLE_LEARN_CODE once 1200 records exist. Otherwise it sorts the records and
     * walks them from FIRST_AVAILABLE_LEARN_CODE, stepping past each code already used and
     * stopping at the first gap. If the first code is F and records hold F, F+1 and F+3, the
     * result is F+2.
     */
    public Short getNextLearnCode() {
        Short result = LearnCodeConstants.FIRST_AVAILABLE_LEARN_CODE;

        if (learnedRecords == null || learnedRecords.size() < 0 || learnedRecords.size() >= 1200) {
            result = LearnCodeConstants.NO_AVAILABLE_LEARN_CODE;
            logger.verbose("LearnCodes have reached the limit: " + learnedRecords.size());
        } else {
            LearnRecord rec;
            LearnRecord[] objArray = (LearnRecord[]) learnedRecords.values().toArray(new LearnRecord[learnedRecords.size()]);

            // use comparator to sort learn records by learn codes before searching for the next
            // available code.
            Arrays.sort(objArray, new LearnRecordComparator());

            for (Object o : objArray) {
                rec = (LearnRecord) o;
                if (result == rec.id) {
                    result++;
                } else if (result < rec.id) {
                    break;
                }
            }
        }
        return result;
    }


    /**
     * Serializes the in-memory lists rather than reading the file. Base64.DEFAULT wraps output
     * into lines.
     */
    public String getDevicesXmlBase64() throws IOException {
        return Base64.encodeToString(getDevicesData(), Base64.DEFAULT);
    }


    /**
     * Returns the codeset id of the device with that id, or "" when no device matches.
     */
    public String getDeviceValue(String domain, int id) {
        String deviceName = "";

        BaseDevice device = findDeviceById(id);

        if (device != null) {
            deviceName = device.codesetId;
        }

        return deviceName;
    }


    /**
     * Starts the worker only once per instance; searchExpired is set before the thread starts.
     */
    public void startWorker() {
        if (workerThread == null) {
            searchExpired = true;
            workerThread = new WorkerThread(this);
            workerThread.start();
        }
    }

    /**
     * The worker starts before the constructor returns, so setSetupService has not been called yet
     * when it begins.
     */
    public DeviceManager(Service service, IrBlaster driver, QuicksetService quickset) {

        this.service = service;
        this.driver = driver;

        logger = Logger.getInstance();
        instance = this;
        ready = false;

        startWorker();
    }


    public void registerCallback(IControlCallback cb) {
        if (cb != null) {
            logger.verbose("Registering callback...");
            deviceCallbacks.register(cb);
        }
    }

    /**
     * A client that registers after setup is already ready is called right away, so it does not
     * miss the broadcast.
     */
    public void registerSetupCallback(ISetupReadyCallback cb) {
        if (cb != null) {
            logger.verbose("Registering Services Ready callback...");
            setupCallbacks.register(cb);

            if (QuicksetService.isStarted() && setupReady) {
                try {
                    logger.verbose("Notify client services are ready...");
                    cb.QSSetupIsReady(getSetupStatus());
                } catch (RemoteException e) {
                    e.printStackTrace();
                }
            }
        }
    }


    public void setSetupService(SetupService setupService) {
        this.setupService = setupService;
    }


    /**
     * With true, the counter is incremented and saved; at DEVELOPER log level it is reset to 0
     * first, which removes the limit. Either way, the first call with no window starts
     * InitialSearchThread; later calls run the 30-day reset check.
     */
    public void setModelSearchAccess(boolean increment) {

        if (increment) {
            modelSearchCounter++;
            logger.debug("Set Model search access: " + modelSearchCounter + "- " + lastModelSearchTime);
            logger.info("Set Model search: " + modelSearchCounter);

            // make search limit unlimited to speed up development and testing.
            if (logger.getLevel() == LogLevel.DEVELOPER) {
                modelSearchCounter = 0;
            }

            saveSettings();
        }

        // check if model search reset is due
        if (!modelSearchRunning) {
            if (lastModelSearchTime == 0) {
                // just start reset initial search time
                modelSearchRunning = true;
                (new InitialSearchThread(this)).start();
            } else {
                checkModelSearchReset();
            }
        }
    }

    /**
     * Rejects null and duplicate ids, and returns the saveDevices result. Learned records are only
     * written to the file when at least one device exists.
     */
    public boolean addLearnedRecord(LearnRecord record) {
        boolean success = false;

        if (record != null && !learnedRecords.containsKey(record.id)) {
            learnedRecords.put(record.id, record);

            // save device set and widgetset
            logger.debug("Saving configuration");
            success = saveDevices();

        } else if (record != null) {
            logger.error("DUPLICATED Learn Record: " + record.id);
        }

        return success;
    }


    /**
     * Matches on codesetId, not the device name, and ignores deviceListLoaded.
     */
    public boolean hasDeviceNamed(String devName) {
        boolean found = false;
        if (devices != null) {
            for (int i = 0; i < devices.size(); i++) {
                BaseDevice dev = (BaseDevice) devices.get(i);
                if (dev.codesetId != null && dev.codesetId.compareTo(devName) == 0) {
                    found = true;
                    break;
                }
            }
        }

        return found;
    }

    /**
     * Removes the record from memory only; the change reaches disk with the next saveDevices.
     */
    public boolean removeLearnedCode(short learnCode) {
        boolean result = false;

        if (learnedRecords.containsKey(learnCode)) {
            logger.error("removeLearnedCode: " + learnCode);
            if (learnedRecords.remove(learnCode) != null) {
                logger.error("removeLearnedCode: " + learnCode + " is removed!");

                result = true;
            }
        }

        return result;
    }


    /**
     * Extracts the brands file if needed, then returns its contents, or an empty array when no
     * file is available. An empty brandsFilePath means extraction was skipped, so nothing is read.
     */
    public synchronized byte[] readBrandsFile() {
        byte[] brands = new byte[0];
        ArrayList items = null;

        try {
            // not extracted yet (the worker extracts it while the services start): extract it now
            if (brandsFilePath == null)
                extractBrandsFile();
            if (brandsFilePath != null && brandsFilePath.length() > 0) {
                File path = new File(brandsFilePath);

                if (!path.exists()) {
                    extractBrandsFile();

                    logger.debug(" --- brands file is not found ....");
                }

                // Re-checked after re-extraction, since extractBrandsFile may delete the file or
                // skip writing it.
                path = new File(brandsFilePath);
                if (path.exists()) {
                    logger.debug(" --- read brands list....");

                    FileInputStream fs = new FileInputStream(path);
                    int read = 0;

                    items = new ArrayList();
                    while (fs.available() > 0) {
                        int count = fs.available();
                        byte[] buffer = new byte[count];
                        read += fs.read(buffer, 0, buffer.length);

                        items.add(buffer);
                    }

                    fs.close();
                    fs = null;

                    // The collected chunks are joined into one array sized to the total bytes
                    // read.
                    brands = new byte[read];
                    int bytesRead = 0;
                    for (byte[] bytes : (ArrayList<byte[]>) items) {
                        System.arraycopy(bytes, 0, brands, bytesRead, bytes.length);
                        bytesRead += bytes.length;
                    }
                }
            }
        } catch (FileNotFoundException ex) {
            ex.printStackTrace();
            logger.logException(ex);
        } catch (IOException ex) {
            ex.printStackTrace();
            logger.logException(ex);
        }

        return brands;
    }

    /**
     * Reads the asset named BrandXMLAssetName plus "_" plus the language in a single read sized by
     * available(); returns null when the asset is missing or empty.
     */
    public byte[] readBrandAsset(String language) {

        byte[] brands = null;
        try {
            String assetName = service.getResources().getString(R.string.BrandXMLAssetName) + "_" + language;

            logger.debug("-- Open brand translation xml: " + assetName);
            InputStream input = service.getAssets().open(assetName);
            if (input != null) {
                int availability = input.available();
                if (availability > 0) {
                    brands = new byte[availability];
                    input.read(brands, 0, brands.length);
                }
                input.close();
            }
        } catch (FileNotFoundException ex) {
            ex.printStackTrace();
            logger.logException(ex);
        } catch (IOException ex) {
            ex.printStackTrace();
            logger.logException(ex);
        }
        return brands;
    }

    /**
     * The saved device file as stored (XOR-encoded UTF-16 XML, the form importConfiguration takes:
     * Setup 65/66), or with encrypt the XOR cipher applied once more, which gives the readable
     * XML (QS 16).
     */
    public byte[] getDevicesXml(boolean encrypt) {
        // Stays an empty array when no config file exists or reading fails.
        byte[] xml = new byte[0];

        try {
            File config = service.getFileStreamPath(service.getResources().getString(R.string.DeviceConfig));

            logger.info("getDevicesXml...");

            if (config.exists()) {
                logger.debug("getDevicesXml has config file...");
                FileInputStream fis = service.openFileInput(service.getResources().getString(R.string.DeviceConfig));
                byte[] data = new byte[(int) config.length()];

                logger.debug("getDevicesXml has config file: " + config.length());

                int read = 0;
                while (fis.available() > 0) {

                    int len = fis.available();

                    if (read + len > data.length) {
                        len = data.length - read;
                    }
                    read += fis.read(data, read, len);
                }

                if (encrypt) {
                    xml = XorCipher.xorWithKey(data);
                } else {
                    xml = data;
                }

                fis.close();
                logger.debug("getDevicesXml has config file done");

            }
        } catch (Exception ex) {
            ex.printStackTrace();
            logger.logException(ex);
        }

        return xml;
    }


    /**
     * Returns an empty array when nothing matches, the list is empty or not loaded, or conversion
     * throws.
     */
    public AirConDevice[] getAirConDevices() {

        AirConDevice[] devs = new AirConDevice[0];

        try {
            if (deviceListLoaded && devices != null && devices.size() > 0) {
                logger.debug(" retrieving AirConDevice...");

                ArrayList list = new ArrayList();

                Iterator iter = devices.iterator();
                while (iter.hasNext()) {
                    BaseDevice device = (BaseDevice) iter.next();
                    if (device instanceof AirConDeviceConfig) {
                        AirConDeviceConfig dev = (AirConDeviceConfig) device;
                        if (dev != null) {
                            logger.debug(" retrieving AirConDevice - " + dev.name);
                            list.add(dev);
                        }
                    }
                }
                devs = new AirConDevice[list.size()];
                for (int i = 0; i < devs.length; i++) {
                    devs[i] = ((AirConDeviceConfig) list.get(i)).getAirConDevice();
                }
            }
        } catch (Exception ex) {
            Logger.getInstance().error(ex.toString());
        }

        return devs;
    }

    /**
     * Leaves out air-conditioner entries. Returns null while the list is not loaded, but an empty
     * array when it is loaded and empty.
     */
    public Device[] getDevices() {
        Device[] devs = null;

        if (deviceListLoaded) {
            try {
                ArrayList list = new ArrayList();
                if (devices != null && devices.size() > 0) {
                    Iterator iter = devices.iterator();
                    while (iter.hasNext()) {
                        BaseDevice device = (BaseDevice) iter.next();
                        if (!(device instanceof AirConDeviceConfig)) {
                            list.add(device);
                        }
                    }
                    devs = new Device[list.size()];
                    int i = 0;
                    iter = list.iterator();
                    while (iter.hasNext()) {
                        devs[i] = ((BaseDevice) iter.next()).toDevice();
                        i++;
                    }
                } else {
                    // no devices configured
                    devs = new Device[0];
                }
            } catch (Exception ex) {
                ex.printStackTrace();
                logger.logException(ex);
            }
        }

        return devs;
    }

    /**
     * Returns the live entries, not copies; null when the list is empty or not loaded.
     */
    public BaseDevice[] getDeviceEntries() {
        BaseDevice[] devs = null;

        if (deviceListLoaded && devices != null && devices.size() > 0) {
            devs = new BaseDevice[devices.size()];
            devices.toArray(devs);
        }
        return devs;
    }

    /**
     * Counts every entry of every type and ignores deviceListLoaded.
     */
    public int getDeviceCount() {
        return (devices != null) ? devices.size() : 0;
    }

    public BaseDevice getDeviceById(int id) {
        BaseDevice dev = null;

        if (deviceListLoaded && devices != null && devices.size() > 0) {
            Iterator iter = devices.iterator();
            while (iter.hasNext()) {
                BaseDevice d = (BaseDevice) iter.next();
                if (d.id == id) {
                    dev = d;
                    break;
                }
            }
        }
        return dev;
    }

    /**
     * Once shuttingDown is set, saveDevices does nothing. Killing the callback lists unregisters
     * every client; the worker thread is not interrupted here.
     */
    public void shutdown() {
        shuttingDown = true;
        deviceCallbacks.kill();
        setupCallbacks.kill();
        searchExpired = false;
        ready = false;
        try {
            if (searchThread != null) {
                driverReset = true;
                searchThread.interrupt();
                searchThread = null;
            }
            if (saveThread != null) {
                saveThread.interrupt();
                saveThread = null;
            }
        } catch (Exception e) {
            e.printStackTrace();
            logger.logException(e);
        }
    }

    /**
     * Remove a requested registered device callback.
     */
    public void unregisterCallback(IControlCallback cb) {
        if (cb != null) {
            deviceCallbacks.unregister(cb);
        }
    }

    public void unregisterSetupCallback(ISetupReadyCallback cb) {
        if (cb != null) {
            logger.verbose("Unregistering Services Ready callback...");

            setupCallbacks.unregister(cb);
        }
    }

    /**
     * Deletes any previously extracted brands file and copies it again only when the region is 8.
     * For any other region it sets brandsFilePath to "" and returns null, which readBrandsFile
     * takes as nothing to read. The returned bytes are the asset contents written.
     */
    public synchronized byte[] extractBrandsFile() {
        byte[] result = null;
        try {

            boolean chinese = false;

            if (QuicksetService.getRegion() == 8)
                chinese = true;

            String folder = service.getResources().getString(R.string.ExternalResourceAssetFolder);
            File file = service.getDir(folder, Context.MODE_PRIVATE);
            File brands = new File(file, service.getResources().getString(R.string.BrandXMLResource));
            // The path is recorded before any early return, so readBrandsFile never calls this
            // again once it has run.
            brandsFilePath = brands.getAbsolutePath();

            if (brands.exists()) {
                try {
                    brands.delete();
                } catch (Exception ex) {
                    ex.printStackTrace();
                    logger.logException(ex);
                }

                if (!chinese) {
                    brandsFilePath = "";
                    return result;
                }
            } else if (!chinese) {
                brandsFilePath = "";
                return result;
            }

            OutputStream out = null;
            InputStream fis = null;

            String language = service.getResources().getString(R.string.Language_Chinese);
            String assetName = service.getResources().getString(R.string.BrandXMLAssetName) + "_" + language;
            logger.debug("-- Open brand translation xml: " + assetName);

            fis = service.getAssets().open(assetName);
            out = new FileOutputStream(brands);

            if (fis != null) {

                int availability = fis.available();
                byte[] data = new byte[availability];

                if (availability > 0) {
                    int len = fis.read(data, 0, data.length);
                    out.write(data, 0, len);
                    fis.available();

                    result = data;
                }
                out.flush();
                out.close();
                out = null;

                fis.close();
                fis = null;


            }
        } catch (FileNotFoundException ex) {
            ex.printStackTrace();
            logger.logException(ex);
        } catch (IOException ex) {
            ex.printStackTrace();
            logger.logException(ex);
        }

        return result;
    }

    /**
     * Matches on codesetId and returns the device's own data array, or null when nothing matches.
     */
    public byte[] getDeviceBytesByName(String devName) {
        byte[] bytes = null;

        if (devName != null && devices != null) {
            Iterator iter = devices.iterator();
            while (iter.hasNext()) {
                BaseDevice dev = (BaseDevice) iter.next();
                if (dev.codesetId != null && devName.equals(dev.codesetId)) {
                    bytes = dev.data;
                    break;
                }
            }
        }

        return bytes;
    }


    /**
     * Clears the list, then loads the configuration, the settings and the brands file in that
     * order. The loaded and setupReady flags are set at the end even if a step failed, so lookups
     * see whatever was loaded.
     */
    public void reloadConfiguration() {

        devices.clear();

        try {
            deviceListLoaded = false;

            loadConfiguration();
            loadSettingsFile();

            extractBrandsFile();
        } catch (Exception ex) {
            ex.printStackTrace();
            logger.logException(ex);
        }

        deviceListLoaded = true;
        setupReady = true;
    }

    public boolean isSearchLimitReached() {
        return (modelSearchCounter >= searchLimit);
    }

    /**
     * Writes the XOR-encoded settings internally, then mirrors them to the external folder when
     * storage is mounted writable. An external write failure does not undo the internal write.
     */
    public void saveSettings() {
        try {
            FileOutputStream fos = service.openFileOutput(DATA_FILE_NAME, Context.MODE_PRIVATE);

            // Uses the platform default charset, matching new String(xml) in loadSettingsFile.
            byte data[] = XorCipher.xorWithKey(buildSettingsString().getBytes());
            fos.write(data);
            fos.flush();
            fos.close();

            // backup data file to external storage
            String state = Environment.getExternalStorageState();
            if (Environment.MEDIA_MOUNTED.equals(state)) {
                File file = new File(Environment.getExternalStorageDirectory() +
                        service.getResources().getString(R.string.ExternalFolder) + "/" + DATA_FILE_NAME);

                try {
                    fos = new FileOutputStream(file);
                    fos.write(data);
                    fos.flush();
                    fos.close();
                } catch (IOException e) {
                    e.printStackTrace();
                    logger.logException(e);
                }
            }
        } catch (Exception ex) {
            ex.printStackTrace();
            logger.logException(ex);
        }
    }


    /**
     * Synchronized so that concurrent saves cannot interleave the ".bak" rename with a write.
     * After the config file is written, it refreshes the external copies, then deletes all
     * external backups when the list is empty or prunes them in a SaveThread otherwise. Clients
     * are notified only after a successful save.
     */
    public synchronized boolean saveDevices() {
        boolean success = false;
        if (!shuttingDown) {
            try {
                if (saveConfigFile()) {
                    success = true;
                    backupToExternal();
                    if (devices == null || devices.size() == 0) {
                        deleteExternalBackups();
                    } else {
                        startSaveThread(); // delete older backups except for the newest 2
                    }
                    success = true;
                }
            } catch (Exception ex) {
                ex.printStackTrace();
                logger.logException(ex);
            }
            if (success) {
                // send notification to remote clients
                notifyClientsDevicesChanged();
            }
        }

        return success;
    }

    /**
     * Forces the counter to the limit and runs the status check, which resets the driver if the
     * window has already passed 30 days.
     */
    public void markSearchExhausted() {
        modelSearchCounter = searchLimit;
        getSearchStatus();
    }


    /**
     * True only when search is blocked and network time shows at least 30 days since the window
     * start. When network time is 0 the result is always false; for example, 2,592,000 elapsed
     * seconds counts as expired.
     */
    public boolean isSearchExpired() {
        boolean expired = false;
        if (driver.getLockState() == LockState.Locked || modelSearchCounter >= searchLimit) {
            long currTime = NtpClient.getNetworkTime();
            long diff = ((currTime - lastModelSearchTime) / 1000);

            //if diff greater 30 days then limit expired reset it later
            if (currTime != 0 && (diff >= (60 * 60 * 24 * 30))) {
                expired = true;
            }
        }

        return expired;
    }


    /**
     * Clears memory only; nothing is saved.
     */
    public void clearLearnedRecords() {
        learnedRecords.clear();
    }



    /**
     * After a successful unlock, clears the counter and window start and saves them; returns false
     * when there is no driver or the unlock fails.
     */
    public boolean resetDriver() {
        boolean reset = false;

        if (driver != null) {
            reset = driver.unlockBlaster(true);

            if (reset) {
                // the 30-day window is over: the search count starts again with the next window
                modelSearchCounter = 0;
                lastModelSearchTime = 0;
                saveSettings();
            }
        }

        return reset;
    }

    /**
     * Copies the internal config file to the ".devices" copy, or deletes that copy when the list
     * is empty. A failed copy is not reported.
     */
    public void updateBackup() {
        boolean removeBackup = false;
        String configFileName = service.getResources().getString(R.string.DeviceConfig);

        if (devices.size() == 0) {
            removeBackup = true;
        }

        boolean checkBackup = false;
        try {
            File config = service.getFileStreamPath(configFileName);
            File backup = service.getFileStreamPath(configFileName + DEVICES_EXTENSION);
            if (removeBackup && backup.exists()) {
                logger.debug("Deleting backup...");
                backup.delete();
            } else
                checkBackup = !removeBackup;

            if (checkBackup) {
                copyFile(config, backup);
                logger.debug("Saving config to backup....");
            }
        } catch (Exception ex) {
            ex.printStackTrace();
            logger.logException(ex);
        }
    }
}
