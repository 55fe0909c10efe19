/*
 * Drives an IR blaster over an IrTransport by framing commands, writing them and decoding the
 * status byte of each reply. Every command is built by buildPacket, which puts the device prefix,
 * a big-endian length and the command byte in front of the payload. It is then sent by
 * sendCommand, which serializes callers, usually writes a one-byte stop packet first, and waits on
 * the dataAvailable monitor for the bytes that the transport callback onDataAvailable stores in
 * serialData. The reply header size and status position depend on the device model chosen in the
 * constructor. The send, stop, learn and reset paths share the irActive, learning, sending,
 * failCount and lastStatus state, and two failed sends in a row trigger softReset.
 */
package com.elvora.driver;

import com.elvora.control.core.DeviceManager;
import com.elvora.control.core.QSApp;
import com.elvora.logging.Logger;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.locks.Condition;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantLock;

/**
 * Registers itself with the transport in setConnection, so the transport calls onDataAvailable on
 * this object when reply bytes arrive.
 */
public class IrBlaster implements BlasterApi {
    /**
     * Four-byte packet prefixes. copyPrefix writes the chosen one into bytes 0 to 3 of each
     * packet, and buildPacket writes the length at byte 4, so it relies on the prefix being
     * exactly four bytes, as all of these are.
     */
    public static final byte[] PREFIX_DEFAULT = new byte[]{'@', 'A', 'B', 'C'};
    public static final byte[] PREFIX_MAXQ = new byte[]{'@', 'A', 'B', 'C'};
    public static final byte[] PREFIX_JSPV = new byte[]{'J', 'S', 'P', 'V'};
    public static final byte[] PREFIX_P5 = new byte[]{'M', 'i', 'n', 'i'};
    public static final byte[] PREFIX_I_TWO = new byte[]{'S', 'p', 'C', 'b'};
    /**
     * Keeps the low nibble of a status byte, which is the part decodeStatus maps to an
     * IrErrorCode; the high nibble carries flags such as LOCK_BIT.
     */
    protected static final byte STATUS_MASK = 15;
    /**
     * The top bit (0x80) of a byte. In a status byte read during downloadDeviceToFdra it marks the
     * locked state; in sendKey's blastZone or sendIrPattern's option it asks for a send that waits
     * for the status reply.
     */
    protected static final byte LOCK_BIT = -128;
    /**
     * The single parameter byte that setLvdEnabled sends for on and for off.
     */
    protected static final byte LVD_ENABLE = 10;
    protected static final byte LVD_DISABLE = -11;
    public static final int DEFAULT_READ_TIMEOUT = 500;
    public static final int POLL_DELAY_MS = 25;
    public static final int MEDIUM_DELAY_MS = 150;
    public static final int POLL_INTERVAL_MS = 100;
    public static final int RESPONSE_WAIT_MS = 250;
    public static final int PREFIX_LENGTH = 4;
    public static final byte LOCKED_FLAG = -128;
    public static final byte NEG_TWO = -2;
    public static final String OK_RESPONSE = "R0000";
    protected static final byte NO_STATUS = -1;
    /**
     * Values of the masked status nibble. decodeStatus has a case for each of the sixteen values 0
     * through 15, so its byte overload never returns UNKOWN_ERROR.
     */
    protected static final byte STATUS_SUCCEEDED = 0;
    protected static final byte STATUS_INVALID_DEVICE_CODE = 1;
    protected static final byte STATUS_INVALID_DEVICE_TYPE = 2;
    protected static final byte STATUS_INVALID_KEY_CODE = 3;
    protected static final byte STATUS_BAD_FDRA = 4;
    protected static final byte STATUS_OUT_OF_MEMORY = 5;
    protected static final byte STATUS_LEARNING_TIMEOUT = 6;
    protected static final byte STATUS_INVALID_PACKET = 7;
    protected static final byte STATUS_DOWNLOAD_EXISTS = 8;
    protected static final byte STATUS_LOW_VOLTAGE = 9;
    protected static final byte STATUS_INVALID_LEARN_ID = 10;
    protected static final byte STATUS_BAD_SEQUENCE = 11;
    protected static final byte STATUS_INVALID_IMAGE = 12;
    protected static final byte STATUS_DECRYPT_FAILED = 13;
    protected static final byte STATUS_DECRYPT_FAILED_ALT = 14;
    protected static final byte STATUS_UNDEFINED = 15;
    /**
     * Command bytes, which buildPacket writes at index 6 of the packet, right after the prefix and
     * the two length bytes.
     */
    protected static final byte CMD_SEND_KEY = 1;
    protected static final byte CMD_GET_KEY_MAP = 2;
    protected static final byte CMD_NEXT_DEVICE_CODE = 3;
    protected static final byte CMD_DELETE_LEARNED = 8;
    protected static final byte CMD_CLEAR = 9;
    protected static final byte CMD_FIRST_DEVICE_CODE = 10;
    protected static final byte CMD_GET_VERSION = 11;
    protected static final byte CMD_DELETE_DOWNLOAD = 12;
    protected static final byte CMD_SEND_PATTERN = 16;
    protected static final byte CMD_LIST_UPGRADES = 17;
    protected static final byte CMD_LEARN_AND_UPLOAD = 18;
    protected static final byte CMD_STATUS_19 = 19;
    protected static final byte CMD_STOP_IR = 20;
    protected static final byte CMD_START_SECURE_LOAD = 21;
    protected static final byte CMD_CONTINUE_SECURE_LOAD = 22;
    protected static final byte CMD_DOWNLOAD = 34;
    protected static final byte FLAG_ONE = 1;
    protected static final byte FLAG_TWO = 2;
    protected static final byte FLAG_THREE = 3;
    protected static final byte FLAG_FOUR = 4;
    public static final byte FLAG_32 = 32;
    public static final byte RESPONSE_FLAG = 16;
    protected static final byte RETRY_FLAG = 7;
    public static final byte ONE_BYTE = 1;
    public static final int STOP_TIMEOUT = 100;
    public static final int WAIT_MS = 1000;
    protected static final int DEFAULT_WAIT_MS = 1000;
    public static final int IR_WAIT_MS = 3500;
    public static final int LEARN_TIMEOUT_MS = 32000;
    public static final int MAX_RETRIES = 5;
    public static final int RETRY_ATTEMPTS = 2;
    public static final int SECOND_OFFSET = 2;
    public static final int MIN_COUNT = 1;
    public static final int SHORT_DELAY_MS = 100;
    public static final int SHORT_POLL_LIMIT = 10;
    protected static final int STOP_IR_DELAY_MS = 70;
    protected static final int HEADER_LEN = 2;
    protected static final int HALF_SECOND_MS = 500;
    protected static final int ONE_SECOND_MS = 1000;
    protected static final int LEN_3 = 3;
    public static final int TRIPLE = 3;
    protected static final int SHORT_LEN = 2;
    protected static final int PAIR_SIZE = 2;
    public static final int DOUBLE_COUNT = 2;
    protected static final int TRIPLE_WIDTH = 3;
    protected static final int SHORT_WIDTH = 2;
    protected static final String CODESET_ID_A = "33613361";
    protected static final String CODESET_ID_B = "33613443";
    protected static final String CODESET_ID_C = "25672567";
    protected static final String CODESET_ID_D = "25242524";
    protected static final String SOFTWARE_VERSION_A2X4 = "256704";
    protected static final int MAX_PACKET_SIZE = 1024;
    protected static final int MAX_FAILURES = 2;
    public static final int LEARN_BUFFER_MAX = 531;
    protected static final int STOP_RETRIES = 5;
    protected static final int VERSION_RETRIES = 10;
    public static final int LEARN_RESPONSE_LENGTH = 131;
    /**
     * One-byte packet that stopWrite writes as the stop packet and that stopIR sends as its whole
     * frame; getFirmware also returns this same array.
     */
    public static byte[] emptyPayload = new byte[1];
    protected byte reserved = 0;
    /**
     * Default prefix; the constructor replaces it according to the device model.
     */
    protected byte[] devicePrefix = PREFIX_P5;
    protected DeviceModel deviceType = DeviceModel.Maxq;
    /**
     * Number of header bytes at the start of a reply, and the index of the status byte inside that
     * header. The constructor sets 2 and 1 for the P5 model, and 3 and 2 for every other model.
     */
    protected int minResponseLength = 2;
    protected int statusIndex = 1;
    protected IrTransport connection;
    /**
     * Guards the write in sendCommand. Because sendCommand uses tryLock, a write is skipped while
     * another holder has the lock, and that attempt counts as failed.
     */
    final Lock lock = new ReentrantLock();
    /**
     * Used as a plain object monitor rather than through the Condition API. onDataAvailable calls
     * notifyAll on it and waitForEvent waits on it, so a reply can wake a sender that still holds
     * this object's own monitor inside sendCommand.
     */
    final Condition dataAvailable = lock.newCondition();
    /**
     * Set after a fire-and-forget IR send. stopIR, stopWrite, incoming data, softReset or
     * setConnectionState(true) clear it, and sendKey and sendIrPattern stop IR first while it is
     * set.
     */
    protected boolean irActive = false;
    protected String versionString = "";
    protected String libraryVersion = "";
    protected String softwareVersion = "";
    protected String bootloaderVersion = "";
    /**
     * Status of the most recent decoded reply, or a marker that sendCommand and learnAndUpload set
     * directly; callers that only get a boolean back read it through getLastStatus.
     */
    protected IrErrorCode lastStatus;
    protected int stopRetries;
    protected long learnTimeout;
    protected long readDelay;
    protected boolean serialConnection;
    /**
     * Invalid until setConnection attaches a transport, then Normal. It becomes Locked when a
     * status byte read during downloadDeviceToFdra has its top bit set.
     */
    protected LockState lockState;
    /**
     * True only while downloadDeviceToFdra runs, so that decodeStatus also passes the status byte
     * to updateLockStatus.
     */
    protected boolean inErrorQuery;
    /**
     * Latest bytes read from the transport, or null when nothing is pending. onDataAvailable,
     * waitForEvent and sendCommand write it; sendCommand, sendKey and sendIrPattern consume it.
     */
    protected Byte[] serialData;
    protected Logger log;
    /**
     * Counts sendCommand failures since the last success. Reaching MAX_FAILURES triggers
     * softReset, which sets it back to zero, and a successful call also zeroes it.
     */
    protected int failCount;
    protected boolean resetOnFail;
    protected boolean legacyFirmware;
    protected boolean fastFirmware;
    protected ControlServiceInterface listener;
    protected boolean usesLongCodes;
    protected boolean learning;
    /**
     * Set by readVersion when the software version equals SOFTWARE_VERSION_A2X4; from then on
     * setLvdEnabled sends nothing and returns false.
     */
    protected boolean lvdLocked;
    /**
     * Re-entry guard for sendCommand. A call that arrives while it is set is refused with false
     * and an error log.
     */
    protected boolean sending;
    /**
     * Milliseconds that learnAndUpload measured for a version round trip. After writing a learn
     * command, sendCommand sleeps this long before it starts waiting for the learned code.
     */
    protected long learnDelay;

    /**
     * Chooses the prefix and the reply header layout from QSApp.getDeviceType(), then attaches the
     * transport. Because setConnection reads the firmware version, building an instance with a
     * non-null transport already performs I/O on it.
     */
    public IrBlaster(IrTransport portConnection, String portName) {
        this.lastStatus = IrErrorCode.SUCCEEDED;
        this.stopRetries = STOP_RETRIES;
        this.learnTimeout = 1000L;
        this.readDelay = -1000L;
        this.serialConnection = true;
        this.lockState = LockState.Invalid;
        this.inErrorQuery = false;
        this.serialData = null;
        this.log = null;
        this.failCount = 0;
        this.resetOnFail = true;
        this.legacyFirmware = false;
        this.fastFirmware = false;
        this.listener = null;
        this.usesLongCodes = false;
        this.learning = false;
        this.lvdLocked = false;
        this.sending = false;
        this.learnDelay = 0L;
        this.log = Logger.getInstance();
        // Maxq and the final catch-all branch both use a three-byte reply header with the status
        // at index 2; only P5 uses two bytes with the status at index 1.
        if(QSApp.getDeviceType() == DeviceModel.Maxq){
            this.devicePrefix = PREFIX_MAXQ;
            this.minResponseLength = 3;
            this.statusIndex = 2;
            this.log.info("ExampleBlaster setting for 616");
        }else if(QSApp.getDeviceType()== DeviceModel.SamsungP5){
            this.devicePrefix = PREFIX_P5;
            this.minResponseLength = 2;
            this.statusIndex = 1;
            this.log.info("ExampleBlaster setting for P5");
            deviceType =  DeviceModel.SamsungP5;
        }else{
            this.usesLongCodes = true;
            this.devicePrefix = PREFIX_I_TWO;
            this.minResponseLength = 3;
            this.statusIndex = 2;
            this.log.info("ExampleBlaster setting for i-Two");
            this.legacyFirmware = false;
            this.fastFirmware = false;
        }
        deviceType = QSApp.getDeviceType();

        // The transport learns where the status byte sits before setConnection starts the version
        // exchange through it.
        if (portConnection != null) {
            portConnection.setStatusIndex(this.statusIndex);
        }

        this.setConnection(portConnection);
    }
    /**
     * Returns the delay applied after writing the stop packet.
     *
     * @return The delay in milliseconds
     */
    public int getWriteDelay() {
        return 10;
    }

    /**
     * Returns 0 when the arrays are equal. It returns 1 when left is longer or has the larger
     * first differing byte, and also when either array is null; it returns 2 when right is longer
     * or larger. Bytes compare as signed values, so {0x7F} against {(byte)0x80} gives 1.
     */
    protected int compareArrays(byte[] left, byte[] right) {
        int result = 0;
        if(left != null && right != null) {
            if(left.length > right.length) {
                return 1;
            } else if(left.length < right.length) {
                return 2;
            } else {
                for(int i = 0; i < left.length; ++i) {
                    if(left[i] > right[i]) {
                        return 1;
                    }

                    if(left[i] < right[i]) {
                        return 2;
                    }
                }
            }
        } else {
            result = 1;
        }

        return result;
    }

    public long getReadDelay() {
        return this.readDelay;
    }

    public IrTransport getConnection() {
        return this.connection;
    }

    public LockState getLockState() {
        return this.lockState;
    }

    public IrErrorCode getLastStatus() {
        return this.lastStatus;
    }

    /**
     * Maps the low nibble of a status byte to an IrErrorCode, logs it, and records it as
     * lastStatus.
     */
    protected IrErrorCode decodeStatus(byte status) {
        IrErrorCode result = IrErrorCode.UNKOWN_ERROR;
        // Only the low nibble selects the case. For example, 0x83 gives 3, which is
        // INVALID_KEY_CODE, while its top bit is read as the lock flag only during
        // downloadDeviceToFdra.
        switch(status & STATUS_MASK) {
            case STATUS_SUCCEEDED:
                result = IrErrorCode.SUCCEEDED;
                break;
            case STATUS_INVALID_DEVICE_CODE:
                result = IrErrorCode.INVALID_DEVICE_CODE;
                break;
            case STATUS_INVALID_DEVICE_TYPE:
                result = IrErrorCode.INVALID_DEVICE_TYPE;
                break;
            case STATUS_INVALID_KEY_CODE:
                result = IrErrorCode.INVALID_KEY_CODE;
                break;
            case STATUS_BAD_FDRA:
                result = IrErrorCode.BAD_FDRA;
                break;
            case STATUS_OUT_OF_MEMORY:
                result = IrErrorCode.OUT_OF_MEMORY;
                break;
            case STATUS_LEARNING_TIMEOUT:
                result = IrErrorCode.LEARNING_ERROR_TIMEOUT;
                break;
            case STATUS_INVALID_PACKET:
                result = IrErrorCode.INVALID_DATA_PACKET_FORMAT;
                break;
            case STATUS_DOWNLOAD_EXISTS:
                result = IrErrorCode.DOWNLOAD_CODE_ALREADY_EXIST;
                break;
            case STATUS_LOW_VOLTAGE:
                result = IrErrorCode.LOW_VOLTAGE;
                break;
            case STATUS_INVALID_LEARN_ID:
                result = IrErrorCode.INVALID_LEARNCODEID;
                break;
            case STATUS_BAD_SEQUENCE:
                result = IrErrorCode.INCORRECTSEQNUMBER;
                break;
            case STATUS_INVALID_IMAGE:
                result = IrErrorCode.INVALIDIMAGE;
                break;
            case STATUS_DECRYPT_FAILED:
            case STATUS_DECRYPT_FAILED_ALT:
                result = IrErrorCode.DECRYPTFAILED;
                break;
            case STATUS_UNDEFINED:
                result = IrErrorCode.UNDEFINEDERROR;
        }

        if(result != IrErrorCode.SUCCEEDED) {
            this.log.info(" Blaster return status: " + Integer.toHexString(status & 255));
            if(result == IrErrorCode.LOW_VOLTAGE) {
                this.log.error("##### Blaster has detected LOW VOLTAGE FDRA ACCESS ERROR!!! #######");
            }
        } else {
            this.log.debug(" Blaster return status: " + Integer.toHexString(status & 255));
        }

        // Only while downloadDeviceToFdra runs is the top bit of the status byte also read as the lock
        // flag.
        if(this.inErrorQuery) {
            this.updateLockStatus(status);
        }

        // Every decode overwrites lastStatus, whether it succeeded or not, including the decodes
        // that sendCommand makes on each reply.
        this.setLastStatus(result);
        return result;
    }

    /**
     * A null reply, or one shorter than the header, yields UNKOWN_ERROR and leaves lastStatus
     * alone; otherwise the Byte at statusIndex is decoded. With the three-byte header, a reply of
     * [a, b, 0x05, ...] gives OUT_OF_MEMORY.
     */
    public IrErrorCode decodeStatus(List data) {
        IrErrorCode result = IrErrorCode.UNKOWN_ERROR;
        if(data != null && data.size() >= this.minResponseLength) {
            result = this.decodeStatus(((Byte)data.get(this.statusIndex)).byteValue());
        }

        return result;
    }

    /**
     * Array counterpart of the List overload, with the same length rule and the same status index.
     */
    public IrErrorCode decodeStatus(byte[] data) {
        IrErrorCode result = IrErrorCode.UNKOWN_ERROR;
        if(data != null && data.length >= this.minResponseLength) {
            result = this.decodeStatus(data[this.statusIndex]);
        }

        return result;
    }

    public DeviceModel getDeviceType() {
        Logger.getInstance().error("IR Blaster type: " + deviceType);
        return deviceType;
    }

    public String getVersionString() {
        return this.versionString;
    }

    /**
     * Asks the blaster for its version text and returns it, or null when no reply with a SUCCEEDED
     * status was received. When onlyIfNeeded is true and the first request fails, the method
     * soft-resets the transport and tries once more. It also fills versionString and, for replies
     * of 18 or more characters, the three six-character version fields.
     */
    public String readVersion(boolean onlyIfNeeded) {
        boolean result = true;
        String text = null;
        List payload = new ArrayList();
        byte[] packet = this.buildPacket(CMD_GET_VERSION, payload);
        List data = new ArrayList();
        this.log.verbose("Get version...");
        // One attempt with ping on and a 250 ms wait. The result is true only when a reply arrived
        // and its status decoded to SUCCEEDED.
        result = this.sendCommand(packet, RESPONSE_FLAG, 1, true, RESPONSE_WAIT_MS, data)?this.decodeStatus(data) == IrErrorCode.SUCCEEDED:false;
        if(onlyIfNeeded && !result) {
            this.softReset();
            data.clear();
            // If the retry gets no reply at all, result keeps its earlier false value.
            result = this.sendCommand(packet, RESPONSE_FLAG, 1, true, RESPONSE_WAIT_MS, data)?this.decodeStatus(data) == IrErrorCode.SUCCEEDED:result;
        }

        if(result) {
            try {
                // The header is stripped only when bytes follow it. A reply exactly as long as the
                // header is decoded as text, header bytes included.
                if(data.size() > this.minResponseLength) {
                    for(int i = 0; i < this.minResponseLength; ++i) {
                        data.remove(0);
                    }
                }

                this.versionString = text = new String(this.toByteArray(data), "UTF8");
                // An 18-character reply such as ABCDEFGHIJKLMNOPQR splits into ABCDEF, GHIJKL and
                // MNOPQR. versionString is then replaced by the fixed value that setConnection
                // compares against, but the method still returns the raw text.
                if(this.versionString.length() >= 18) {
                    this.libraryVersion = this.versionString.substring(0, 6);
                    this.softwareVersion = this.versionString.substring(6, 12);
                    this.bootloaderVersion = this.versionString.substring(12, 18);
                    this.versionString = "25672567";
                    this.log.debug(String.format("i-One Blaster versions: Library:%s Software:%s Bootloader:%s", this.libraryVersion, this.softwareVersion, this.bootloaderVersion));
                    if(SOFTWARE_VERSION_A2X4.compareTo(this.softwareVersion) == 0) {
                        this.lvdLocked = true;
                    }
                }
            } catch (Exception ex) {
                ex.printStackTrace();
                this.log.logException(ex);
                // If decoding fails, versionString is emptied, so setConnection sets no firmware
                // flag.
                this.versionString = "";
            }
        }

        return text;
    }

    /**
     * Requests the list of upgrade codes and returns them as Integers. Any failure, a bad count or
     * a length mismatch gives an empty list rather than null.
     */
    public List listAllUpgradeCodes() {
        ArrayList result = new ArrayList();
        byte[] packet = this.buildPacket(CMD_LIST_UPGRADES, new ArrayList());
        List data = new ArrayList();

        try {
            if(this.sendAndReceive(packet, DEFAULT_WAIT_MS, data)) {
                ArrayList payload = new ArrayList();
                // The first payload byte is the code count; the remaining bytes are the codes.
                if(this.extractPayload(data, payload) && payload != null && payload.size() > 0) {
                    byte count = ((Byte)payload.get(0)).byteValue();
                    int width = this.usesLongCodes?TRIPLE_WIDTH: SHORT_WIDTH;
                    // Payload length minus one must equal count times the code width. For example,
                    // long codes [2, 01 02 03, 00 10 20] have 6 = 2 * 3 bytes after the count. The
                    // count is a signed byte, so a count above 127 is negative and rejected.
                    if(count > 0 && payload.size() - 1 == count * width) {
                        result = new ArrayList(count);

                        // Each upgrade code is stored big-endian in 3 or 2 bytes.
                        for(int i = 1; i < payload.size(); i += width) {
                            Integer code = Integer.valueOf(0);
                            if(this.usesLongCodes) {
                                // Three bytes form one big-endian code, so 01 02 03 gives
                                // 0x010203; in the short form, two bytes 12 34 give 0x1234.
                                code = Integer.valueOf((((Byte)payload.get(i)).byteValue() & 255) << 16 & 16711680 | (((Byte)payload.get(i + 1)).byteValue() & 255) << 8 & '\uff00' | ((Byte)payload.get(i + 2)).byteValue() & 255 & 255);
                            } else {
                                code = Integer.valueOf((((Byte)payload.get(i)).byteValue() & 255) << 8 & '\uff00' | ((Byte)payload.get(i + 1)).byteValue() & 255);
                            }

                            result.add(code);
                            this.log.debug(" Upgrade Code: " + Integer.toHexString(code.intValue()));
                        }
                    }
                }
            } else {
                this.log.error("ListAllUpgradeCodes failed... ");
            }
        } catch (Exception ex) {
            ex.printStackTrace();
            this.log.error(ex.toString());
        }

        return result;
    }

    /**
     * Sends packet as the payload of CMD_GET_KEY_MAP and returns the reply payload. Up to three
     * requests are made, stopping at the first non-empty result, with 50 ms between tries from the
     * two 25 ms pauses.
     */
    public List getKeyMap(byte[] packet) {
        ArrayList result = new ArrayList();

        try {
            for(int attempt = 0; attempt < 3 && (result == null || result.size() == 0); ++attempt) {
                // Reads packet[0] and packet[1], so a packet shorter than two bytes throws here;
                // the catch below logs it and the empty list is returned.
                this.log.debug("---- Blaster.getKeyMap: " + Integer.toHexString(packet[0]) + " " + Integer.toHexString(packet[1]));
                this.requestData(CMD_GET_KEY_MAP, packet, result);
                this.shortPause();
                this.shortPause();
            }
        } catch (Exception ex) {
            ex.printStackTrace();
            this.log.logException(ex);
        }

        return result;
    }

    /**
     * Returns the big-endian 16-bit code from a reply payload of exactly two bytes. For example,
     * [0x12, 0x34] gives 0x1234. A failed request or a payload of any other size returns 0, which
     * callers cannot tell apart from a real code of 0.
     */
    public short getFirstDeviceCode(byte item) {
        short result = 0;
        ArrayList data = new ArrayList();
        if(this.requestData(CMD_FIRST_DEVICE_CODE, new byte[]{item}, data) && data.size() > 0 && data.size() == 2) {
            result = (short)(((Byte)data.get(0)).byteValue() & 255);
            result = (short)(result << 8);
            result = (short)(result | ((Byte)data.get(1)).byteValue() & 255);
        }

        return result;
    }

    /**
     * Same request and decoding as getFirstDeviceCode, but args is sent whole as the
     * CMD_NEXT_DEVICE_CODE payload.
     */
    public short getNextDeviceCode(byte[] args) {
        short result = 0;
        ArrayList data = new ArrayList();
        if(this.requestData(CMD_NEXT_DEVICE_CODE, args, data) && data.size() > 0 && data.size() == 2) {
            result = (short)(((Byte)data.get(0)).byteValue() & 255);
            result = (short)(result << 8);
            result = (short)(result | ((Byte)data.get(1)).byteValue() & 255);
        }

        return result;
    }

    /**
     * setConnectionState(true) also clears irActive before the transport is closed; afterwards
     * connection is null.
     */
    public void close() {
        this.setConnectionState(true);
        if(this.connection != null) {
            this.connection.close();
            this.connection = null;
        }

        this.log.info("Blaster closed");
    }

    /**
     * Sets lockState from the top bit of a status byte. When that bit is set, DeviceManager is
     * also told that its search is exhausted, and any exception from that call is only logged.
     */
    protected void updateLockStatus(byte status) {
        // The byte sign-extends, so any byte with 0x80 set masks to -128 and equals LOCK_BIT; for
        // example, 0x91 counts as locked and 0x11 as normal.
        if((status & LOCK_BIT) == LOCK_BIT) {
            this.lockState = LockState.Locked;

            try {
                DeviceManager manager = DeviceManager.getInstance();
                manager.markSearchExhausted();
            } catch (Exception ex) {
                this.log.error(ex.toString());
            }
        } else {
            this.lockState = LockState.Normal;
        }

        // Logs the high nibble: 0x90 masked with 240 is 144, and 144 / 16 is 9. The mask keeps the
        // value in 0 to 15 even for negative bytes.
        this.log.debug(" Blaster lock status: " + (status & 240) / 16);
        this.log.debug(" Blaster status: " + this.lockState);
    }

    protected void setReadDelay(long delay) {
        this.readDelay = delay;
    }

    /**
     * Swaps the transport. If the new one differs, the old one is detached and its buffers
     * cleared, then the new one is attached as a listener, its version is read, and the firmware
     * flags are set from it. Passing the current transport again does nothing, and passing null
     * only detaches.
     */
    public void setConnection(IrTransport conn) {
        try {
            if(conn != this.connection) {
                if(this.connection != null) {
                    this.connection.removeListener(this);
                    this.connection.clearBuffers();
                    this.connection = null;
                }

                this.connection = conn;
                // The code width is chosen again here and replaces the constructor's choice: Maxq
                // uses three-byte upgrade codes and every other model two-byte codes.
                if(QSApp.getDeviceType() == DeviceModel.Maxq){
                    this.usesLongCodes=true;
                }else {
                    this.usesLongCodes = false;
                    this.fastFirmware = false;
                }
                if(conn != null) {
                    this.connection.addListener(this);
                    // serialConnection decides whether getDeviceValue may return buffered bytes
                    // without waiting, and how many attempts stopIR makes.
                    this.serialConnection = conn.getConnectionType() == CodesetManager.Serial;

                    if(QSApp.getDeviceType() == DeviceModel.Maxq){
                        this.log.debug("configuring settings for MAXQ616");
                    }else{
                        this.log.debug("configuring settings for P5");
                    }
                    this.log.info("IR Blaster version: " + this.readVersion(true));
                    // Exact string matches select legacyFirmware or fastFirmware. Because
                    // readVersion rewrites any reply of 18 or more characters to one of the
                    // compared values, such a reply leads to fastFirmware.
                    if(this.versionString != null && this.versionString.length() > 0) {
                        if(this.versionString.compareTo("33613443") == 0) {
                            this.legacyFirmware = true;
                        } else if(this.versionString.compareTo("25672567") == 0) {
                            this.fastFirmware = true;
                        } else if(this.versionString.compareTo("25242524") == 0) {
                            this.fastFirmware = true;
                        }
                    }

                    // lockState becomes Normal whenever a transport is attached, even if the
                    // version read failed.
                    this.lockState = LockState.Normal;
                }
            }
        } catch (Exception ex) {
            ex.printStackTrace();
            this.log.logException(ex);
        }

    }

    /**
     * The listener is notified by learnAndUpload through onLearningStatus.
     */
    public void setListener(ControlServiceInterface obj) {
        this.listener = obj;
    }

    protected void setLastStatus(IrErrorCode status) {
        this.lastStatus = status;
    }

    /**
     * Called by the transport when reply bytes arrive. It stores them in serialData and wakes
     * every thread waiting in waitForEvent; reading them also clears irActive.
     */
    @Override
    public void onDataAvailable(Object connection) {
        try {
            synchronized(this.dataAvailable) {
                this.serialData = this.readSerialData();
                this.log.debug("serial port data available: " + (this.serialData != null?this.serialData.length:0));
                this.dataAvailable.notifyAll();
            }
        } catch (Exception ex) {
            ex.printStackTrace();
            this.log.logException(ex);
        }

    }

    protected void setIrActive(boolean activity) {
        this.irActive = activity;
    }

    /**
     * Writes the device prefix over the first bytes of the packet. buildPacket calls it on a
     * packet of at least seven bytes.
     */
    protected void copyPrefix(byte[] packet) {
        try {
            System.arraycopy(this.devicePrefix, 0, packet, 0, this.devicePrefix.length);
        } catch (Exception ex) {
            ex.printStackTrace();
            this.log.logException(ex);
        }

    }

    public boolean usesLongCodesFlag() {
        return this.usesLongCodes;
    }

    /**
     * Sends one command whose payload is data, or an empty payload when data is null. It uses
     * sendAndReceive (two attempts, 1000 ms wait) and returns true only when the reply status is
     * SUCCEEDED; any bytes after the header are copied into result.
     */
    protected boolean requestData(byte code, byte[] data, List result) {
        boolean status = false;
        ArrayList segments = new ArrayList();
        if(data != null) {
            segments.add(data);
        }

        byte[] cmd = this.buildPacket(code, segments);
        List response = new ArrayList();
        if(this.sendAndReceive(cmd, DEFAULT_WAIT_MS, response)) {
            status = this.extractPayload(response, result);
        }

        return status;
    }

    /**
     * ClearAll, ClearLearnedCodes and ClearUpgradeAndLeanredCodes map to parameter bytes 1, 2 and
     * 3. Any other option sends CMD_CLEAR with no parameter. The method returns true only for a
     * SUCCEEDED reply.
     */
    public boolean clear(ClearOption option) {
        byte[] param = null;
        switch(option) {
            case ClearAll:
                param = new byte[]{1};
                break;
            case ClearLearnedCodes:
                param = new byte[]{2};
                break;
            case ClearUpgradeAndLeanredCodes:
                param = new byte[]{3};
        }

        List data = new ArrayList();
        if(param != null) {
            data.add(param);
        }

        byte[] packet = this.buildPacket(CMD_CLEAR, data);
        return this.checkResponse(packet);
    }

    /**
     * Same header-length and status check as extractPayload, without copying; decodeStatus also
     * updates lastStatus.
     */
    protected boolean isSucceeded(List response) {
        return response != null && response.size() >= this.minResponseLength && this.decodeStatus(((Byte)response.get(this.statusIndex)).byteValue()) == IrErrorCode.SUCCEEDED;
    }

    /**
     * Returns true when the reply's status is SUCCEEDED and then copies the bytes after the header
     * into payload. For example, with a three-byte header, [a, b, 0x00, 7, 8] gives payload [7,
     * 8]. A reply that is only a header also returns true but leaves payload untouched.
     */
    protected boolean extractPayload(List response, List payload) {
        boolean result = false;
        if(response != null && response.size() >= this.minResponseLength && this.decodeStatus(((Byte)response.get(this.statusIndex)).byteValue()) == IrErrorCode.SUCCEEDED) {
            result = true;
            if(response.size() > this.minResponseLength) {
                payload.clear();
                payload.addAll(response.subList(this.minResponseLength, response.size()));
            }
        }

        return result;
    }

    /**
     * Sends the on or off parameter unless lvdLocked is set, in which case nothing is sent and
     * false is returned. The error is logged only for an attempt to disable.
     */
    public boolean setLvdEnabled(boolean on) {
        boolean result = false;
        if(!this.lvdLocked) {
            ArrayList data = new ArrayList();
            if(on) {
                data.add(new byte[]{LVD_ENABLE});
            } else {
                data.add(new byte[]{LVD_DISABLE});
            }

            // The parameter byte is carried under CMD_STOP_IR, and success requires a SUCCEEDED
            // reply.
            byte[] packet = this.buildPacket(CMD_STOP_IR, data);
            result = this.checkResponse(packet);
        } else if(!on) {
            this.log.error("--- Disabling LVD is not allowed on A2-X4.");
        }

        return result;
    }

    /**
     * Sends the first block of a secure flash load with one attempt and a 1000 ms wait. True only
     * means a reply arrived; its decoded status is in getLastStatus.
     */
    public boolean startSecureFlashLoad(byte[] data) {
        boolean result = false;
        ArrayList segments = new ArrayList();
        segments.add(data);
        byte[] packet = this.buildPacket(CMD_START_SECURE_LOAD, segments);
        ArrayList response = new ArrayList();

        try {
            this.log.verbose("startSecureFlashLoad...");
            result = this.sendCommand(packet, RESPONSE_FLAG, 1, false, WAIT_MS, response);
        } catch (Exception ex) {
            this.log.error("Blaster.startSecureFlashLoad: " + ex.toString());
            result = false;
        }

        return result;
    }

    /**
     * Writes one packet to the transport and reports whether the write succeeded; on failure the
     * transport buffers are cleared.
     */
    protected boolean writeToConnection(byte[] packet, byte options) {
        boolean written = false;

        try {
            if(this.connection != null && packet != null && packet.length > 0) {
                // Bit 2 of the options suppresses the stop packet sent before writing.
                if((options & 4) == 0) {
                    this.stopWrite();
                }

                written = this.connection.write(packet);
            }

            if(written) {
                return written;
            }
        } catch (Exception ex) {
            ex.printStackTrace();
            this.log.logException(ex);
            return false;
        } finally {
            // The finally block runs for every path that did not write, including a null or empty
            // packet and a caught exception.
            if(!written) {
                this.log.verbose("failed to write data to blaster...");
                this.connection.clearBuffers();
            }

        }

        return written;
    }

    /**
     * If IR is still active, it is stopped first and the key is sent after it.
     */
    public boolean sendKey(byte[] unit, byte keyCode, byte blastZone, byte[] packet) {
        boolean result = true;
        List params = new ArrayList();
        byte[] keyAndZone = new byte[]{keyCode, blastZone};
        this.log.verbose("Blaster SendKey...");
        if(this.isIrActive()) {
            this.log.verbose("Blaster SendKey needs stop IR...!");
            this.stopIR();
            this.shortPause();
        }
        if(!this.isIrActive()) {
            params.add(unit);
            params.add(keyAndZone);
            params.add(packet);
            // The frame payload is the unit bytes, then the key code and zone, then packet, in
            // that order. A null unit or packet makes buildPacket return null, which sendCommand
            // refuses.
            byte[] frame = this.buildPacket(CMD_SEND_KEY, params);
            // The top bit of blastZone selects a send that waits for a status reply. Without it the send
            // is fire-and-forget and IR stays marked active until stopped or until data arrives.
            boolean awaitStatus = (blastZone & LOCK_BIT) == LOCK_BIT;

            List response = new ArrayList();
            if(awaitStatus) {
                // Waiting send: option 11 has bit 2 clear, so a stop packet goes first. It makes
                // one attempt and waits 3500 ms, and the status reply must decode to SUCCEEDED.
                result = this.sendCommand(frame, (byte)11, 1, true, IR_WAIT_MS, response);
                if(result) {
                    result = this.decodeStatus(response) == IrErrorCode.SUCCEEDED;
                }
            } else {
                // Fire-and-forget send: maxWait 0 makes sendCommand return right after a
                // successful write. Reading is restarted here because sendCommand stops it on
                // exit, so a later reply can still reach onDataAvailable.
                result = this.sendCommand(frame, (byte)9, 1, false, 0, response);
                if(result) {
                    this.connection.startReading();
                }
            }

            this.setIrActive(result && !awaitStatus);
            // If a reply already arrived through onDataAvailable, the transmission has finished:
            // its status decides the result, IR is marked inactive, and reading stops again.
            if(!awaitStatus && this.serialData != null) {
                response.addAll(Arrays.asList(this.serialData));
                if(this.decodeStatus(response) == IrErrorCode.SUCCEEDED) {
                    result = true;
                } else {
                    result = false;
                }

                this.setIrActive(false);
                this.connection.stopReading();
                this.log.verbose("SendKey, no Stop required!");
            }

            this.log.verbose("Blaster SendKey done");
        }

        return result;
    }

    /**
     * Sends a packet and optionally waits for a reply. Up to retries attempts are made. Each
     * attempt writes under lock, then, if maxWait is above zero, waits up to maxWait ms for reply
     * bytes, which are appended to response and decoded into lastStatus. With maxWait 0, a
     * successful write is enough. It returns true when the last attempt wrote and, if waiting, got
     * a reply. A true result does not mean the status was SUCCEEDED.
     */
    protected boolean sendCommand(byte[] packet, byte options, int retries, boolean ping, int maxWait, List response) {
        boolean result = false;
        // Other threads block on this monitor until the current send ends. Since Java monitors are
        // reentrant, the sending flag is what turns away a nested call on the same thread.
        synchronized(this) {
            this.lastStatus = IrErrorCode.UNKOWN_ERROR;
            if(packet != null && packet.length > 0 && !this.sending) {
                this.sending = true;

                try {
                    boolean wasActive = this.isIrActive();
                    result = false;
                    // Clearing serialData before startReading means that only bytes arriving after
                    // this point count as a reply to this send.
                    this.serialData = null;
                    this.connection.startReading();
                    // A pending IR transmission may already have delivered its status.
                    if(wasActive && this.serialData != null) {
                        this.log.info("Blaster completed IR and return status...");
                        response.addAll(Arrays.asList(this.serialData));
                        this.setLastStatus(this.decodeStatus(response));
                        this.serialData = null;
                        result = true;
                        retries = 0;
                    } else {
                        // Otherwise, anything already waiting on the port is read and thrown away,
                        // so stale bytes are not mistaken for the reply.
                        this.readSerialData();
                        result = false;
                    }

                    for(int attempt = 0; attempt < retries; ++attempt) {
                        try {
                            if(this.lock.tryLock()) {
                                result = this.writeToConnection(packet, options);
                                this.lock.unlock();
                            }

                            // A skipped or failed write sleeps 25 ms and counts as a failed
                            // attempt.
                            if(!result) {
                                Thread.sleep(25L);
                            } else if(maxWait > 0) {
                                // For learn commands, the method first sleeps for the measured
                                // learnDelay and sets lastStatus to IRLEARNINGREADY. A reply that
                                // arrives later overwrites that status through decodeStatus.
                                if(this.learning) {
                                    this.log.info("Learning IR: " + this.learnDelay);

                                    try {
                                        Thread.sleep(this.learnDelay);
                                    } catch (Exception ex) {
                                        this.log.error(ex.toString());
                                    }

                                    this.lastStatus = IrErrorCode.IRLEARNINGREADY;
                                    this.log.info("Is Learning IR mode now...");
                                }

                                // Returns null when nothing arrived within maxWait, which fails
                                // this attempt and leads to a retry if any remain.
                                Byte[] reply = this.getDeviceValue(maxWait);
                                if(reply != null) {
                                    response.addAll(Arrays.asList(reply));
                                    this.setLastStatus(this.decodeStatus(response));
                                }

                                this.serialData = null;
                                result = reply != null;
                            }

                            if(result) {
                                this.shortPause();
                                break;
                            }
                        } catch (Exception ex) {
                            ex.printStackTrace();
                            this.log.logException(ex);
                        }

                        if(attempt + 1 < retries) {
                            this.log.error("Blaster Send retry...");
                        }
                    }

                    this.connection.stopReading();
                    // Connection state is set to true (failure) or false (success) after a failed
                    // call, or after any call made with ping on. A true state also clears
                    // irActive.
                    if(ping || !result) {
                        this.setConnectionState(!result);
                    }

                    // For example, two failed calls in a row push failCount to MAX_FAILURES and
                    // trigger softReset, which zeroes it again.
                    if(!result && this.resetOnFail) {
                        ++this.failCount;
                        if(this.failCount >= MAX_FAILURES) {
                            this.softReset();
                            result = false;
                        }
                    } else if(result) {
                        this.failCount = 0;
                    }
                } catch (Exception ex) {
                    ex.printStackTrace();
                    this.log.logException(ex);
                }

                // sending is cleared on every path that set it, because exceptions inside are
                // caught above.
                this.sending = false;
            } else {
                this.log.error("--- Blaster is in execution...");
            }

            return result;
        }
    }

    /**
     * The key must be exactly 2 bytes, otherwise false is returned. As with sendKey, an active IR
     * is stopped first.
     */
    public boolean sendIrPattern(byte[] key, byte option, byte[] data) {
        boolean result = true;
        this.log.info("sendIrPattern...");
        if(this.isIrActive()) {
            this.log.verbose("Blaster sendIrPattern needs stop IR...!");
            this.stopIR();
            this.shortPause();
        }
        if(!this.isIrActive()) {
            if(key != null && key.length == 2) {
                List params = new ArrayList();
                params.add(key);
                params.add(new byte[]{option});
                if(data != null && data.length > 0) {
                    params.add(data);
                }

                // Payload is the two key bytes, the option byte, and data only when it is
                // non-empty.
                byte[] packet = this.buildPacket(CMD_SEND_PATTERN, params);
                boolean awaitStatus = (option & LOCK_BIT) == LOCK_BIT;
                result = false;

                try {
                    ArrayList response = new ArrayList();
                    if(awaitStatus) {
                        // Same waiting path as sendKey, but with two attempts.
                        result = this.sendCommand(packet, (byte)11, 2, true, IR_WAIT_MS, response);
                        if(result) {
                            if(this.decodeStatus(response) == IrErrorCode.SUCCEEDED) {
                                result = true;
                            } else {
                                result = false;
                            }
                        }
                    } else {
                        // Fire-and-forget with two write attempts. The 25 ms pause gives
                        // onDataAvailable a chance to deliver an early reply before serialData is
                        // checked below.
                        result = this.sendCommand(packet, (byte)9, 2, false, 0, response);
                        if(result) {
                            this.connection.startReading();
                        }

                        this.shortPause();
                    }

                    this.setIrActive(result && !awaitStatus);
                    if(!awaitStatus && this.serialData != null) {
                        response.addAll(Arrays.asList(this.serialData));
                        if(this.decodeStatus(response) == IrErrorCode.SUCCEEDED) {
                            result = true;
                        } else {
                            result = false;
                        }

                        this.setIrActive(false);
                        this.connection.stopReading();
                        this.log.verbose("SendKey, no Stop required!");
                    }
                } catch (Exception ex) {
                    ex.printStackTrace();
                    this.log.logException(ex);
                }
            } else {
                result = false;
            }

            this.log.info("sendIrPattern done");
        }

        return result;
    }

    /**
     * Sends the next flash block with its start address as two big-endian bytes in front of the
     * data. For example, 4660 becomes 0x12, 0x34. Only the low 16 bits survive: 70000 becomes
     * 0x11, 0x70. Like startSecureFlashLoad, true means only that a reply arrived.
     */
    public boolean continueSecureFlashLoad(byte[] data, int startAddress) {
        boolean result = false;
        byte[] address = new byte[2];
        ArrayList segments = new ArrayList();
        address[0] = (byte)(startAddress / 256 & 255);
        address[1] = (byte)(startAddress & 255);
        segments.add(address);
        segments.add(data);
        byte[] packet = this.buildPacket(CMD_CONTINUE_SECURE_LOAD, segments);
        ArrayList response = new ArrayList();

        try {
            this.log.verbose("continueSecureFlashLoad: " + startAddress);
            result = this.sendCommand(packet, RESPONSE_FLAG, 1, false, WAIT_MS, response);
        } catch (Exception ex) {
            this.log.error("Blaster.continueSecureFlashLoad: " + ex.toString());
            result = false;
        }

        return result;
    }

    /**
     * Two attempts, a stop packet first, ping on, and maxWait ms per attempt for the reply.
     */
    public boolean sendAndReceive(byte[] command, int maxWait, List response) {
        return this.sendCommand(command, RESPONSE_FLAG, 2, true, maxWait, response);
    }

    /**
     * True only when a reply arrived and its status is SUCCEEDED; the reply bytes stay in data.
     */
    protected boolean sendAndCheck(byte[] command, List data) {
        return this.sendAndReceive(command, DEFAULT_WAIT_MS, data) && this.decodeStatus(data) == IrErrorCode.SUCCEEDED;
    }

    /**
     * Downloads a device code and its data under CMD_DOWNLOAD. It returns true only for a
     * SUCCEEDED reply, and it refreshes lockState from the reply's top bit. Null code or data
     * sends nothing and returns false.
     */
    public boolean downloadDeviceToFdra(byte[] code, byte[] data) {
        boolean result = false;
        if(code != null && data != null) {
            List segments = new ArrayList();
            segments.add(code);
            segments.add(data);
            byte[] packet = this.buildPacket(CMD_DOWNLOAD, segments);
            // inErrorQuery is cleared again afterwards even on an exception, because the exception
            // is caught before the reset.
            this.inErrorQuery = true;

            try {
                result = this.checkResponse(packet);
            } catch (Exception ex) {
                ex.printStackTrace();
                this.log.logException(ex);
                result = false;
            }

            this.inErrorQuery = false;
        }

        return result;
    }

    /**
     * Stops an active IR transmission and returns the raw reply bytes, or null if the stop got no
     * reply.
     */
    public byte[] stopIR() {
        byte[] result = null;
        this.log.verbose("Blaster.stopIR...");

        try {
            if(this.isIrActive()) {
                // Serial transports get two attempts; other transports get stopRetries, which is
                // 5.
                int retries = 2;
                if(!this.serialConnection) {
                    retries = this.stopRetries;
                }

                List payload = new ArrayList();
                // emptyPayload is the whole frame. Passing CMD_STOP_IR (20) as the options keeps
                // bit 2 set, so sendCommand does not write a second stop packet in front of it.
                // The reply wait is getMaxWait, 500 ms.
                if(this.sendCommand(emptyPayload, CMD_STOP_IR, retries, true, this.getMaxWait(), payload)) {
                    result = this.toByteArray(payload);
                    if(result != null && result.length >= 3) {
                        // With the three-byte header, index 2 is the status byte.
                        this.log.debug("Stop IR result = " + result[2]);
                        Thread.sleep(STOP_IR_DELAY_MS);
                    }
                } else {
                    this.log.verbose("Stop IR faied...");
                    // When the stop fails and the transport is not busy, one version request
                    // without a reset serves as a connection probe.
                    if(!this.connection.isBusy()) {
                        this.log.verbose("Recovering blaster...");
                        this.readVersion(false);
                    }
                }

                // IR is marked inactive whether or not the stop succeeded.
                this.setIrActive(false);
            } else {
                this.log.verbose("No need Stop IR");
                // When IR was not active, nothing is sent. The method returns three bytes that are
                // all zero except the second, which is 1, and stops reading.
                result = new byte[3];
                result[1] = 1;
                this.connection.stopReading();
            }
        } catch (Exception ex) {
            ex.printStackTrace();
            this.log.logException(ex);
        }

        this.log.debug("Blaster.stopIR done");
        return result;
    }

    /**
     * Builds a frame of the four prefix bytes, then the length (payload plus one) as a big-endian
     * 16-bit value, then the command and the segments in order. For example, segments of 2 and 1
     * bytes give length 4 and a 10-byte packet: bytes 0 to 3 are the prefix, 4 and 5 are 00 04, 6
     * is cmd, and 7 to 9 are the payload.
     */
    protected byte[] buildPacket(byte cmd, List data) {
        byte[] packet = null;
        short length = 0;

        int dst;
        for(dst = 0; dst < data.size(); ++dst) {
            byte[] src = (byte[])data.get(dst);
            if(src != null) {
                // A null segment is not counted here but makes arraycopy below throw; the catch
                // then returns null.
                length = (short)(length + src.length);
            }
        }

        try {
            // Length covers the command byte and payload; header is prefix + 2 length bytes.
            length = (short)(length + 1);
            packet = new byte[length + 6];
            this.copyPrefix(packet);
            packet[4] = (byte)(length >> 8 & 255);
            packet[5] = (byte)(length & 255);
            packet[6] = cmd;
            dst = 7;

            for(int i = 0; i < data.size(); ++i) {
                byte[] part = (byte[])data.get(i);
                System.arraycopy(part, 0, packet, dst, part.length);
                dst += part.length;
            }
        } catch (Exception ex) {
            ex.printStackTrace();
            this.log.logException(ex);
            packet = null;
        }

        return packet;
    }

    /**
     * Unboxes a list of Byte into an array; a null list gives null and an empty list an empty
     * array.
     */
    protected byte[] toByteArray(List values) {
        byte[] result = null;
        if(values != null) {
            result = new byte[values.size()];

            for(int i = 0; i < values.size(); ++i) {
                result[i] = ((Byte)values.get(i)).byteValue();
            }
        }

        return result;
    }

    /**
     * Learns one IR code identified by the two-byte payload and returns the learned bytes, or
     * null. It checks the connection first, then waits up to 32 s for the code. The listener is
     * always told the final lastStatus and result, even when the payload is invalid
     * (UNDEFINEDERROR, null).
     */
    public byte[] learnAndUpload(byte[] payload) {
        boolean status = false;
        byte[] result = null;
        this.lastStatus = IrErrorCode.UNDEFINEDERROR;
        this.log.info("LearnAndUpload...");
        if(payload != null && payload.length == 2) {
            long startTime = System.currentTimeMillis();
            // The version round trip doubles as a connection test, and its duration becomes
            // learnDelay. For example, a 40 ms round trip makes sendCommand sleep 40 ms after
            // writing the learn command.
            String version=  this.readVersion(false);
            if(version!= null && version.length()>0) {
                this.learnDelay = System.currentTimeMillis() - startTime;
                this.log.info("LearnAndUpload: testing connection = " + this.learnDelay + "ms");
                ArrayList params = new ArrayList();
                params.add(payload);
                byte[] packet = this.buildPacket(CMD_LEARN_AND_UPLOAD, params);
                ArrayList response = new ArrayList();
                // learning makes sendCommand sleep and then mark IRLEARNINGREADY, and it lets
                // resetLearning and abortLearning act on this wait.
                this.learning = true;

                try {
                    this.log.verbose("learn and upload: ");
                    status = this.sendCommand(packet, RESPONSE_FLAG, 1, false, LEARN_TIMEOUT_MS, response);
                    if(!status) {
                        // With no reply within the wait, the status is replaced by
                        // LEARNING_ERROR_TIMEOUT.
                        this.lastStatus = IrErrorCode.LEARNING_ERROR_TIMEOUT;
                    } else {
                        ArrayList learned = new ArrayList();
                        this.log.debug("LearnAndUpload: " + (response != null?response.size():0));
                        if(this.extractPayload(response, learned)) {
                            result = this.toByteArray(learned);
                        }
                    }
                } catch (Exception ex) {
                    this.log.error("Blaster.learnAndUpload: " + ex.toString());
                    result = null;
                }

                this.connection.stopReading();
                this.learning = false;
            }
        }

        try {
            this.log.debug("LearnAndUpload: firing event");
            if(this.listener != null) {
                this.listener.onLearningStatus(this.lastStatus, result);
            }
        } catch (Exception ex) {
            this.log.error("Blaster.learnAndUpload: " + ex.toString());
        }

        // Every failure, including an invalid payload, ends with a version request as a probe when
        // the transport is not busy.
        if(!status && !this.connection.isBusy()) {
            this.log.verbose("Checking blaster...");
            this.readVersion(false);
        }

        return result;
    }

    /**
     * Reads whatever the transport has and boxes it; returns null when the read returns null. Any
     * data that arrives ends the active IR state.
     */
    protected Byte[] readSerialData() {
        Byte[] result = null;
        byte[] data= this.connection.read();
        if(data != null) {
            result = new Byte[data.length];
            for(int i = 0; i < data.length; ++i) {
                result[i] = data[i];
            }

            if(this.isIrActive()) {
                this.setIrActive(false);
            }
        }

        return result;
    }

    /**
     * On a serial connection, bytes already buffered by onDataAvailable are returned at once.
     * Otherwise it waits up to maxDelay ms and returns serialData, which may still be null.
     */
    public Byte[] getDeviceValue(int maxDelay) {
        Byte[] result = null;
        if(this.serialConnection && this.serialData != null && this.serialData.length > 0) {
            result = this.serialData;
        } else {
            this.waitForEvent(maxDelay);
            result = this.serialData;
        }

        return result;
    }

    /**
     * Reply wait used by stopIR.
     */
    public int getMaxWait() {
        return 500;
    }

    public long getLearnTimeout() {
        return this.learnTimeout;
    }

    /**
     * Same two-byte big-endian decoding as getFirstDeviceCode, using command byte 4.
     */
    public short getPreviousDeviceCode(byte[] command) {
        short result = 0;
        List data = new ArrayList();
        if(this.requestData((byte)4, command, data) && data.size() > 0 && data.size() == 2) {
            result = (short)(((Byte)data.get(0)).byteValue() & 255);
            result = (short)(result << 8);
            result = (short)(result | ((Byte)data.get(1)).byteValue() & 255);
        }

        return result;
    }

    /**
     * Clears irActive and failCount, sleeps one second, then resets the transport. An interrupted
     * sleep is only printed, and the reset still runs.
     */
    public void softReset() {
        this.log.error("SDK softreset Blaster...");
        this.setIrActive(false);
        this.failCount = 0;

        try {
            try {
                Thread.sleep(ONE_SECOND_MS);
            } catch (InterruptedException ex) {
                ex.printStackTrace();
            }

            this.connection.reset();
        } catch (SecurityException ex) {
            ex.printStackTrace();
            this.log.error("Resetting Blaster : " + ex.toString());
        } catch (IOException ex) {
            ex.printStackTrace();
            this.log.error("Resetting Blaster : " + ex.toString());
        }

    }

    protected void setLearnTimeout(long value) {
        this.learnTimeout = value;
    }

    /**
     * Forwards the state to the transport; a true state also clears irActive. sendCommand passes
     * true after a failure, and close passes it before closing.
     */
    public void setConnectionState(boolean state) {
        if(this.connection != null) {
            this.connection.setConnectionState(state);
            if(state) {
                this.setIrActive(false);
            }
        }

    }

    public boolean isSerialConnection() {
        return this.serialConnection;
    }

    /**
     * Learns a code under command 7 without the connection timing, so sendCommand sleeps for the
     * learnDelay left by the last learnAndUpload (0 initially). It returns true for a SUCCEEDED
     * reply; the learned bytes are discarded and no listener is notified.
     */
    public boolean learnAndSave(byte[] values) {
        boolean result = false;
        if(values != null && values.length == 2) {
            ArrayList params = new ArrayList();
            params.add(values);
            byte[] packet = this.buildPacket((byte)7, params);
            ArrayList data = new ArrayList();
            this.learning = true;

            try {
                result = this.sendCommand(packet, RESPONSE_FLAG, 1, false, LEARN_TIMEOUT_MS, data);
                if(result) {
                    ArrayList learned = new ArrayList();
                    this.log.debug("LearnAndUpload: " + (data != null?data.size():0));
                    result = this.extractPayload(data, learned);
                }
            } catch (Exception ex) {
                this.log.error("Blaster.learnAndUpload: " + ex.toString());
            }

            this.connection.stopReading();
            this.learning = false;
        }

        return result;
    }

    /**
     * Returns the shared emptyPayload array.
     */
    protected byte[] getFirmware() {
        return emptyPayload;
    }

    /**
     * Waits up to maxDelay ms on the dataAvailable monitor. If the full time passed, it polls the
     * port once, provided nothing was stored. When woken early it returns null, and the reply is
     * in serialData. A maxDelay of 0 waits without limit, as Object.wait does.
     */
    protected Byte[] waitForEvent(int maxDelay) {
        Byte[] result = null;
        synchronized(this.dataAvailable) {
            try {
                long startTime = System.currentTimeMillis();
                this.dataAvailable.wait(maxDelay);
                long duration = System.currentTimeMillis() - startTime;
                // Only poll the port when the wait timed out without a notification.
                if(duration >= maxDelay) {
                    this.log.error("WaitForEvent: " + maxDelay + " - " + duration);
                    if(this.serialData == null) {
                        result = this.readSerialData();
                        this.serialData = result;
                        this.log.info(" -- serial port data available: " + (this.serialData != null?this.serialData.length:0));
                    }
                }
            } catch (Exception ex) {
                this.log.error(ex.toString());
            }

            return result;
        }
    }

    /**
     * Calls onDataAvailable to wake a sender waiting for a learned code. That sender sees whatever
     * is on the port, often nothing, so its attempt fails; learning is then cleared.
     */
    public void resetLearning() {
        if(this.learning) {
            this.log.error("Resetting IR Learning process...");
            this.onDataAvailable(this);
            this.learning = false;
        }

    }

    public boolean isIrActive() {
        return this.irActive;
    }

    /**
     * True while learnAndUpload (or learnAndSave) waits for the learned code.
     */
    public boolean isLearning() {
        return this.learning;
    }

    /**
     * Deletes a learned code named by exactly two bytes; other lengths send nothing and return
     * false.
     */
    public boolean deleteLearnedCode(byte[] values) {
        boolean result = false;
        if(values != null && values.length == 2) {
            ArrayList data = new ArrayList();
            data.add(values);
            byte[] packet = this.buildPacket(CMD_DELETE_LEARNED, data);
            result = this.checkResponse(packet);
        }

        return result;
    }

    /**
     * Sleeps POLL_DELAY_MS (25 ms); an interruption is only logged.
     */
    protected void shortPause() {
        try {
            Thread.sleep(POLL_DELAY_MS);
        } catch (Exception ex) {
            this.log.error(ex.toString());
        }

    }

    public boolean isFastFirmware() {
        return this.fastFirmware;
    }

    /**
     * True only for a SUCCEEDED reply; any payload is discarded.
     */
    public boolean deleteDownloadCode(byte[] packet) {
        List response = new ArrayList();
        return this.requestData(CMD_DELETE_DOWNLOAD, packet, response);
    }

    /**
     * Writes the one-byte stop packet straight to the transport, without the lock or the reply
     * wait, marks IR inactive, then pauses getWriteDelay ms. A null connection throws here.
     */
    public boolean stopWrite() {
        boolean result = this.connection.write(emptyPayload);
        this.setIrActive(false);

        try {
            Thread.sleep(getWriteDelay());
        } catch (InterruptedException ex) {
            ex.printStackTrace();
            this.log.logException(ex);
        }

        return result;
    }

    /**
     * Sends the packet via sendAndCheck and discards the reply bytes.
     */
    protected boolean checkResponse(byte[] packet) {
        List resultBuffer = new ArrayList();
        return this.sendAndCheck(packet, resultBuffer);
    }

    /**
     * Writes the stop packet only while a learn is in progress and leaves the learning flag set;
     * the waiting learn call clears it when it returns.
     */
    public boolean abortLearning() {
        boolean result = false;
        if(this.learning) {
            this.log.error("Aborting IR Learning...");
            result = this.stopWrite();
        }

        return result;
    }
}
