/*
 * Keeps a remote-control device's descriptive properties, its byte data and a map of its
 * functions, and moves them to and from XML. writeDevice wraps writeAttributes in a D element.
 * writeAttributes writes each text property twice, once through IntArrayCodec and once as Base64,
 * then writes the timestamp, the data and the function list. readDevice calls readAttributes,
 * which uses the LED flag to pick which copy to read and then hands the parser to readFunctions.
 * deviceType decides which function class is built, which closing tag ends the read, and whether
 * the F id list is used. Learned codes are added, replaced and removed through the function map,
 * and each old code is released through DeviceManager.
 */
package com.elvora.control.core;

import android.util.Base64;

import com.elvora.control.Device;
import com.elvora.control.IRFunction;
import com.elvora.util.IntArrayCodec;
import com.elvora.logging.Logger;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Iterator;
import java.util.SortedMap;
import java.util.TreeMap;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlSerializer;

@SuppressWarnings({"rawtypes", "unchecked"})
public class BaseDevice {
    public String  name              = "";
    public String  brand             = "";
    public String  model             = "";
    public String  type              = "";
    public String  codesetId         = "";                                  // Codeset of the device, e.g. "T1234" (TG attribute)
    public int     id                = 0;
    public long    timestamp         = 0;
    public int     flags             = 0;
    // Maps Integer function ids to IRFunction objects in ascending id order, which is the order
    // buildFunctionIds and writeFunctions emit; setFunctionIds replaces the whole map.
    public SortedMap functions       = Collections.synchronizedSortedMap(new TreeMap());
    public short[] shortValues       = new short[0];                        // Short array values
    public byte[]  data              = new byte[0];                         // Device specified data;
    public String  version           = "";                                  // Version
    // Protected so that device kinds other than IR can set it; only IR devices write and read the
    // F id list.
    protected DeviceType deviceType  = DeviceType.IR;                       // Device type
    private boolean legacyFormat     = false;                               // True when the properties are read from their encoded attributes
    public byte[]  descriptor        = null;                                // Codeset descriptor (air conditioners keep it in DSP)
    int            functionToggleIndex = 0;                                 // Toggle position shared by the functions of a ZipIR code set

    public BaseDevice() {
    }

    // The name is built as brand + " - " + type, so brand "B1" and type "TV" give "B1 - TV";
    // folder_name becomes the codeset id.
    public BaseDevice(int v_devid, String d_type, String brand_name, String model_name, String folder_name) {
        id    = v_devid;
        name  = brand_name + " - " + d_type;
        type  = d_type;
        brand = brand_name;
        model = model_name;
        codesetId = folder_name;
    }

    // Same as the other constructor, except that a non-empty dev_name is kept as the name; null or
    // "" falls back to "brand - type".
    public BaseDevice(int v_devid, String dev_name, String d_type, String brand_name, String model_name, String folder_name) {
        id    = v_devid;
        type  = d_type;
        brand = brand_name;
        model = model_name;
        codesetId = folder_name;
        if (dev_name == null || dev_name.length() == 0) {
            name = brand_name + " - " + d_type;
        } else {
            name = dev_name;
        }
    }

    // Base64-decodes s and builds a String with the platform default charset; null input gives "",
    // and so does an undecodable string, whose failure is logged.
    public static String decode(String s) {
        String decoded = "";
        if (s != null) {
            try {
                decoded = new String(Base64.decode(s, Base64.DEFAULT));
            } catch (Exception e) {
                Logger.getInstance().logException(e);
            }
        }
        return decoded;
    }

    // The key attribute gets IntArrayCodec's form of the text and keyEncoded gets its Base64. A
    // null value writes "" under key and the Base64 of "" under keyEncoded. readAttributes reads
    // the keyEncoded copy back when LED is non-zero.
    public static void writeEncodedAttributes(XmlSerializer xs, String key, String keyEncoded, String value)
        throws IOException {
        Logger.getInstance().debug("--- Writing " + key + "-" + value);
        String valueEncoded = "";
        if (value != null) {
            valueEncoded = IntArrayCodec.encode(value);
        } else {
            value = "";
        }
        xs.attribute(null, key, valueEncoded);
        xs.attribute(null, keyEncoded, encode(value));
    }

    // Encodes the value's bytes in the platform default charset as Base64; null gives "", and so
    // does a failure, which is logged; decode reverses it.
    public static String encode(String value) {
        String decoded = "";
        Logger.getInstance().debug("=========== BEFORE Encode Property: >" + value + "<");
        if (value != null) {
            try {
                decoded = Base64.encodeToString(value.getBytes(), Base64.DEFAULT);
            } catch (Exception e) {
                Logger.getInstance().logException(e);
            }
        }
        Logger.getInstance().debug("=========== AFTER Encode Property: >" + decoded + "<");
        return decoded;
    }

    // Returns the id used, e.g. 0x102 when 0x100 and 0x101 are taken, or 0 once every slot up to
    // 0x1ff is taken; the true constructor argument is the one toDevice fills from IsLearned.
    public int addFunction(Short data, String key_name) {
        // Added functions take the first free id in 0x100..0x1ff
        int id = 0x100;
        IRFunction func;
        if (functions != null) {
            while (id <= 0x1ff) {
                func = (IRFunction) functions.get(id);
                if (func == null) {
                    break;
                }
                id = id + 1;
            }
            if (id > 0x1ff) {
                return 0;
            }
            Integer fid = id;
            func = new IRFunction(id, key_name, true);
            func.LearnedCode = data;
            functions.put(fid, func);
            func.setParent(this);
        }
        return id;
    }

    // Each copied function is a new plain IRFunction built only from Id, Name and IsLearned, even
    // when the entry is an AirCon or ZipIR function.
    public Device toDevice() {
        ArrayList functions = new ArrayList();
        if (this.functions != null) {
            functions = new ArrayList();
            Collection collection = this.functions.values();
            for (Iterator iterator = collection.iterator(); iterator.hasNext(); ) {
                IRFunction func = (IRFunction) iterator.next();
                functions.add(new IRFunction(func.Id, func.Name, func.IsLearned));
            }
        }
        return new Device(id, name, type, brand, model, functions);
    }

    // Returns null when no function has this id; the int is boxed to Integer so that it matches
    // the map's keys.
    public IRFunction getFunction(int id) {
        Integer key = id;
        return (IRFunction) functions.get(key);
    }

    public DeviceType getDeviceType() {
        return deviceType;
    }

    public boolean hasFunction(int id) {
        return functions != null && functions.containsKey(id);
    }

    // Splits on commas and parses each part; empty parts are skipped and unparsable parts are
    // logged and skipped, so "3,,7,x" gives [3, 7]. A null param throws.
    protected ArrayList parseIntList(String param) {
        String[] values = param.split(",");
        ArrayList results = new ArrayList();
        if (values == null) return results;
        for (String value : values) {
            try {
                if (value.length() > 0) {
                    results.add(Integer.parseInt(value));
                }
            } catch (Exception e) {
                Logger.getInstance().logException(e);
            }
        }
        return results;
    }

    // Only name, type, brand and model are reset to "" here; a null version is handled by
    // writeEncodedAttributes and a null codesetId by the read and write code.
    protected void normalizeFields() {
        if (name == null) name = "";
        if (type == null) type = "";
        if (brand == null) brand = "";
        if (model == null) model = "";
        if (name == null) name = "";
    }

    public void touchFunction(int id) {
    }

    // Starts with xp.next(), which moves past the element whose attributes were read, so this must
    // run after every attribute read. It stops at an empty FL start tag, at the FL end tag, at the
    // closing tag of the device kind (D, ACD or ZIRD) or at the end of the document. An exception
    // stops the read, and the functions read so far are kept.
    protected void readFunctions(XmlPullParser xp) {
        String tagName;
        String terminator = "D";
        IRFunction func;
        boolean eof = false;
        try {
            int event = xp.next();
            if (deviceType == DeviceType.AirCon) {
                terminator = "ACD";
            } else if (deviceType == DeviceType.ZipIR) {
                terminator = "ZIRD";
            }
            while (!eof && event != XmlPullParser.END_DOCUMENT) {
                tagName = xp.getName();
                switch (event) {
                case XmlPullParser.START_TAG:
                    if (tagName.equalsIgnoreCase(BaseDeviceTags.FL) && xp.isEmptyElementTag()) {
                        eof = true;
                        Logger.getInstance().debug(" ----- Reading empty function list...");
                    }
                    if (tagName.equalsIgnoreCase(BaseDeviceTags.FI)) {
                        // An item whose read returns false is dropped; an item that is read
                        // replaces any entry with the same id, such as the unlearned ones made by
                        // setFunctionIds.
                        switch (deviceType) {
                        case AirCon:
                            func = null;
                            break;
                        case ZipIR:
                            func = new ZipIRFunction();
                            break;
                        case IR:
                            func = new IRFunction();
                            break;
                        default:
                            func = null;
                            break;
                        }
                        if (func.read(xp, this)) {
                            functions.put(func.Id, func);
                        }
                    } else if (tagName.equalsIgnoreCase(BaseDeviceTags.ACFI)) {
                        func = new AirConIRFunction();
                        if (func.read(xp, this)) {
                            Logger.getInstance().debug(" ----- Adding new Aircon function: " + func.Id + " " +
                                                       (func instanceof AirConIRFunction));
                            functions.put(func.Id, func);
                        }
                    }
                    break;
                case XmlPullParser.END_TAG:
                    if (tagName.equalsIgnoreCase(BaseDeviceTags.FL) || tagName.equalsIgnoreCase(terminator)) {
                        eof = true;
                    }
                    break;
                }
                if (eof) {
                    break;
                }
                event = xp.next();
            }
        } catch (Exception e) {
            Logger.getInstance().logException(e);
        }
    }

    // A null data array writes no DA attribute; an empty array writes an empty one.
    protected void writeDataAttribute(XmlSerializer xs) {
        if (xs != null && data != null) {
            try {
                xs.attribute(null, BaseDeviceTags.DA, Base64.encodeToString(data, Base64.DEFAULT));
            } catch (Exception e) {
                e.printStackTrace();
                Logger.getInstance().logException(e);
            }
        }
    }

    // Every id gets an unlearned IRFunction labelled by KeyLabelTable. Null leaves the map empty,
    // and a repeated id keeps only its last entry.
    public void setFunctionIds(int[] ids) {
        IRFunction func;
        functions = Collections.synchronizedSortedMap(new TreeMap());
        if (ids == null) return;
        for (int i : ids) {
            func = new IRFunction(i, KeyLabelTable.getLabelName(i), false);
            functions.put(i, func);
            func.setParent(this);
        }
    }

    // Releases the learned code through DeviceManager. Ids from 0x100 up, the ones addFunction
    // hands out, are dropped outright, while lower ids stay in the map with their learning
    // cleared. Every device is saved on success; an unknown id returns false.
    public boolean removeFunction(int id) {
        boolean removed = false;
        if (functions != null) {
            IRFunction func = (IRFunction)functions.get(id);
            if (func != null) {
                if (func.IsLearned) {
                    DeviceManager.getInstance().removeLearnedCode(func.LearnedCode);
                }
                if (func.Id >= 0x100) {
                    functions.remove(id);
                } else {
                    func.IsLearned = false;
                    func.LearnedCode = 0;
                }
                DeviceManager.getInstance().saveDevices();
                removed = true;
            }
        }
        return removed;
    }

    // Releases any code the function held before taking the new one. Unlike removeFunction it does
    // not save; an unknown id returns false.
    public boolean setLearnedCode(int key_id, Short data) {
        boolean assigned = false;
        if (functions != null) {
            IRFunction func = (IRFunction)functions.get(key_id);
            if (func != null) {
                if (func.IsLearned) {
                    DeviceManager.getInstance().removeLearnedCode(func.LearnedCode);
                }
                func.IsLearned = true;
                func.LearnedCode = data;
                assigned = true;
            }
        }
        return assigned;
    }

    // Exceptions that escape readAttributes are logged and reported as false.
    public boolean readDevice(XmlPullParser xp) {
        boolean success = false;
        if (xp != null) {
            try {
                readAttributes(xp);
                success = true;
            } catch (Exception e) {
                Logger.getInstance().logException(e);
            }
        }
        return success;
    }

    // Reads what a device kind keeps beside the common attributes (AirConDeviceConfig reads its
    // whole ACD element here). A plain IR device keeps nothing more, so it has nothing to read.
    public boolean readDeviceState(XmlPullParser xp) {
        return xp != null;
    }

    // Returns false for a null serializer or for any exception while writing.
    public boolean writeDevice(XmlSerializer xs) {
        boolean success = false;
        normalizeFields();
        if (xs != null) {
            try {
                xs.startTag(null, BaseDeviceTags.D);
                writeAttributes(xs);
                xs.endTag(null, BaseDeviceTags.D);
                success = true;
            } catch (IOException e) {
                Logger.getInstance().logException(e);
            } catch (Exception e) {
                Logger.getInstance().logException(e);
            }
        }
        return success;
    }

    // Joins the function ids with commas in ascending key order, e.g. ids 3, 7 and 260 give
    // "3,7,260"; an empty map gives "".
    protected String buildFunctionIds() {
        String s = "";
        IRFunction func;
        if (functions != null) {
            Collection keys = functions.values();
            int count = 0;
            StringBuilder buffer = new StringBuilder();
            for (Iterator iterator = keys.iterator(); iterator.hasNext();) {
                func = (IRFunction)iterator.next();
                buffer.append(func.Id);
                count++;
                if (count < keys.size()) buffer.append(",");
            }
            s = buffer.toString();
        }
        return s;
    }

    public Collection getFunctions() {
        return functions.values();
    }

    // For IR devices the full id list goes into F before FL is opened, because attributes belong
    // to the element still open. Only learned functions are written as items, and readAttributes
    // rebuilds the rest from F. Other device kinds write every function.
    protected void writeFunctions(XmlSerializer xs) {
        if (xs == null || functions == null)
            return;
        try {
            if (deviceType == DeviceType.IR) {
                xs.attribute(null, BaseDeviceTags.F, buildFunctionIds());
            }
            xs.startTag(null, BaseDeviceTags.FL);
            Collection items = functions.values();
            for (Object item : items) {
                IRFunction func = (IRFunction) item;
                if (deviceType == DeviceType.IR && !func.IsLearned) continue;
                func.write(xs);
            }
            xs.endTag(null, BaseDeviceTags.FL);
        } catch (Exception e) {
            e.printStackTrace();
            Logger.getInstance().logException(e);
        }
    }

    // A missing DA leaves data unchanged and still returns true; only a decode failure returns
    // false.
    protected boolean readData(XmlPullParser xp) {
        if (xp != null) {
            try {
                String iter = xp.getAttributeValue(null, BaseDeviceTags.DA);
                if (iter != null) data = Base64.decode(iter, Base64.DEFAULT);
            } catch (Exception e) {
                e.printStackTrace();
                Logger.getInstance().logException(e);
                return false;
            }
        }
        return true;
    }

    // LED is always written as "1", so a device written here is read back from its Base64 copies.
    // Every D attribute must come before writeFunctions opens the FL child.
    protected boolean writeAttributes(XmlSerializer xs) {
        boolean success = false;
        normalizeFields();
        if (xs != null) {
            try {
                xs.attribute(null, BaseDeviceTags.LED, "1");
                writeEncodedAttributes(xs, BaseDeviceTags.N, BaseDeviceTags.EN, name);
                writeEncodedAttributes(xs, BaseDeviceTags.B, BaseDeviceTags.EB, brand);
                writeEncodedAttributes(xs, BaseDeviceTags.M, BaseDeviceTags.EM, model);
                writeEncodedAttributes(xs, BaseDeviceTags.DT, BaseDeviceTags.EDT, type);
                writeEncodedAttributes(xs, BaseDeviceTags.V, BaseDeviceTags.EV, version);
                if (codesetId == null)
                    codesetId = "";
                xs.attribute(null, BaseDeviceTags.TG, codesetId);
                xs.attribute(null, BaseDeviceTags.ID, Integer.toString(id));
                xs.attribute(null, BaseDeviceTags.TM, Long.toString(timestamp));
                writeDataAttribute(xs);
                writeFunctions(xs);
                success = true;
            } catch (Exception e) {
                Logger.getInstance().logException(e);
            }
        }
        return success;
    }

    // The parser must sit on the device's start tag, because the attributes are read from the
    // current element before readFunctions moves on.
    protected boolean readAttributes(XmlPullParser xp) {
        boolean success = false;
        try {
            if (xp != null) {
                String s = xp.getAttributeValue(null, BaseDeviceTags.LED);
                String iter;
                int n ;
                legacyFormat = false;
                // LED "1" or any other non-zero number selects the Base64 attributes; "0", a
                // missing LED or a non-number selects the plain ones.
                if (s != null) {
                    try {
                        n = Integer.valueOf(s);
                        legacyFormat = n != 0;
                    } catch (Exception e) {
                        Logger.getInstance().logException(e);
                    }
                }
                // In the encoded branch a missing attribute decodes to "", while the plain branch
                // keeps the current value.
                if (legacyFormat) {
                    name    = decode(xp.getAttributeValue(null, BaseDeviceTags.EN));
                    brand   = decode(xp.getAttributeValue(null, BaseDeviceTags.EB));
                    model   = decode(xp.getAttributeValue(null, BaseDeviceTags.EM));
                    type    = decode(xp.getAttributeValue(null, BaseDeviceTags.EDT));
                    version = decode(xp.getAttributeValue(null, BaseDeviceTags.EV));
                } else {
                    iter = xp.getAttributeValue(null, BaseDeviceTags.N);
                    if (iter != null) name = iter;
                    iter = xp.getAttributeValue(null, BaseDeviceTags.B);
                    if (iter != null) brand = iter;
                    iter = xp.getAttributeValue(null, BaseDeviceTags.M);
                    if (iter != null) model = iter;
                    iter = xp.getAttributeValue(null, BaseDeviceTags.DT);
                    if (iter != null) type = iter;
                    iter = xp.getAttributeValue(null, BaseDeviceTags.V);
                    if (iter != null) version = iter;
                }
                // The codeset is plain text in both formats, and a missing one becomes "".
                codesetId = xp.getAttributeValue(null, BaseDeviceTags.TG);
                if (codesetId == null) codesetId = "";
                String value = xp.getAttributeValue(null, BaseDeviceTags.ID);
                // A bad ID is logged and the old id is kept. A bad TM instead throws to the outer
                // catch and fails the read after the earlier fields are already set.
                if (value != null) {
                    try {
                        id = Integer.parseInt(value);
                    } catch (Exception e) {
                        Logger.getInstance().error("Invalid device Id: " + value);
                        Logger.getInstance().logException(e);
                    }
                }
                value = xp.getAttributeValue(null, BaseDeviceTags.TM);
                if (value != null) timestamp = Long.parseLong(value);
                readData(xp);
                // F is applied before readFunctions so that learned items read later replace the
                // unlearned entries it creates; without F the existing map is kept.
                if (deviceType == DeviceType.IR) {
                    value = xp.getAttributeValue(null, BaseDeviceTags.F);
                    if (value != null) {
                        ArrayList fids = parseIntList(value);
                        int[] list = new int[fids.size()];
                        for (n = 0; n < fids.size(); n++) {
                            list[n] = (Integer)fids.get(n);
                        }
                        setFunctionIds(list);
                    }
                }
                readFunctions(xp);
                normalizeFields();
                success = true;
            }
        } catch (Exception e) {
            Logger.getInstance().logException(e);
        }
        return success;
    }

    public String toString() {
        return name;
    }
}
