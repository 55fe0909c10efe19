/*
 * Holds one learned IR code: its raw bytes, a record id, the owning device id and a creation time.
 * It reads and writes these as attributes of an RD element. entries, flags and toggleIndex are not
 * stored.
 */
package com.elvora.control.core;

import android.util.Base64;

import java.io.IOException;
import java.util.ArrayList;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlSerializer;

import com.elvora.logging.Logger;

public class LearnRecord {
    public short      id = 0;
    public int        deviceId = 0;
    public byte[]     learnData = new byte[0];
    public ArrayList  entries = new ArrayList();
    public long       timestamp = 0;
    public int        flags = 0;
    public int        toggleIndex = 0;          // Next of the entries to send when a learned code is replayed; not stored

    public LearnRecord() {
    }

    /**
     * The timestamp is set to the current time in milliseconds.
     */
    public LearnRecord(short Id, int deviceId, byte[] learned) {
        this.id = Id;
        this.deviceId = deviceId;
        this.learnData = learned;
        this.timestamp = System.currentTimeMillis();
    }

    /**
     * Reads only the attributes of the current element and does not move the parser. A missing
     * attribute keeps the field's value. A bad ID or DID is logged and skipped, but a bad TM or DT
     * fails the whole read after earlier fields are set.
     */
    public boolean readRecord(XmlPullParser xp) {
        boolean success = false;
        String value;
        try {
            if (xp != null) {
                value = xp.getAttributeValue(null, LearnRecordTags.ID);
                if (value != null) {
                    try {
                        // Short range is -32768..32767, so "40000" is logged and leaves id
                        // unchanged.
                        id = Short.parseShort(value);
                    } catch (Exception e) {
                        Logger.getInstance().error("Invalid Id: " + value);
                        Logger.getInstance().logException(e);
                    }
                }
                value = xp.getAttributeValue(null, LearnRecordTags.DID);
                if (value != null) {
                    try {
                        deviceId = Integer.parseInt(value);
                    } catch (Exception e) {
                        Logger.getInstance().error("Invalid device Id: " + value);
                        Logger.getInstance().logException(e);
                    }
                }
                value = xp.getAttributeValue(null, LearnRecordTags.TM);
                if (value != null) {
                    timestamp = Long.parseLong(value);
                }
                value = xp.getAttributeValue(null, LearnRecordTags.DT);
                if (value != null) {
                    learnData = Base64.decode(value, Base64.DEFAULT);
                }
                success = true;
            }
        } catch (Exception e) {
            Logger.getInstance().logException(e);
        }

        return success;
    }

    /**
     * Writes an RD element with attributes and no content; DT is left out when learnData is null,
     * and an empty array gives DT="".
     */
    public boolean writeRecord(XmlSerializer xs) {
        boolean success = false;
        if (xs != null) {
            try {
                xs.startTag(null, LearnRecordTags.RD);
                xs.attribute(null, LearnRecordTags.ID, Short.toString(id));
                xs.attribute(null, LearnRecordTags.DID, Integer.toString(deviceId));
                xs.attribute(null, LearnRecordTags.TM, Long.toString(timestamp));
                if (learnData != null) {
                    xs.attribute(null, LearnRecordTags.DT, Base64.encodeToString(learnData, Base64.DEFAULT));
                }
                xs.endTag(null, LearnRecordTags.RD);
                success = true;
            } catch (IOException e) {
                Logger.getInstance().logException(e);
            } catch (Exception e) {
                Logger.getInstance().logException(e);
            }
        }
        return success;
    }

}
