/*
 * Holds one device function and moves it two ways: as an FI element in the stored XML through read
 * and write, and to clients through the Parcel code. Only the id, name and learned flag cross a
 * Parcel; the learn code and parent stay in the service. For ids under 256 the name is never
 * stored, because read replaces it with the KeyLabelTable label, so read and write must keep the
 * same 256 boundary.
 */
package com.elvora.control;

import android.os.Parcel;
import android.os.Parcelable;

import com.elvora.control.core.BaseDevice;
import com.elvora.control.core.BaseDeviceTags;
import com.elvora.control.core.KeyLabelTable;
import com.elvora.logging.Logger;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlSerializer;

/**
 * One function (key) of a device. Clients get it inside Device.functions; in the service it is
 * also the stored function of a plain IR device (an FI element under FL) and the base of the
 * air-conditioner and ZipIR functions, which keep their own XML forms.
 */
public class IRFunction implements Parcelable {
	/**
	 * When set, stored labels are read from their Base64 attribute (EN) rather than from N, the
	 * same rule as the LED flag of a device. writeEncodedAttributes writes both.
	 */
	public static boolean EncodeLabel = true;

	public int Id = 0;
	public String Name = "";
	public boolean IsLearned = false;
	/** Code of the LearnRecord that holds the learned IR data; 0 when none. */
	public short LearnedCode = 0;

	/**
	 * Set by read or setParent. It is not parceled, so a function built from a Parcel has a null
	 * parent.
	 */
	protected BaseDevice parent = null;

	public static final Parcelable.Creator<IRFunction> CREATOR = new IRFunctionCreator();

	public IRFunction() {
	}

	public IRFunction(int id, String name, boolean learned) {
		Id = id;
		Name = name;
		IsLearned = learned;
	}

	IRFunction(Parcel in) {
		Id = in.readInt();
		Name = in.readString();
		IsLearned = in.readInt() != 0;
	}

	public void setParent(BaseDevice parent) {
		this.parent = parent;
	}

	/**
	 * Reads the attributes of the FI element the parser sits on; the parser is not moved. A
	 * missing attribute keeps the current value. Ids below 256 take their label from
	 * KeyLabelTable, which is why write leaves it out for them.
	 */
	public boolean read(XmlPullParser xpp, BaseDevice parent) {
		boolean ok = false;
		Logger logger = Logger.getInstance();

		this.parent = parent;
		try {
			String value = xpp.getAttributeValue(null, BaseDeviceTags.ID);
			if (value != null) {
				try {
					// A bad ID is logged and Id keeps its value, which is 0 on a new function; it
					// then takes a KeyLabelTable label below.
					Id = Integer.parseInt(value);
				} catch (Exception e) {
					logger.error("Invalid function Id: " + value);
					logger.logException(e);
				}
			}

			// ID=12 takes its name from KeyLabelTable.getLabelName(12), whatever N or EN say.
			// ID=300 reads EN when EncodeLabel is set and N otherwise.
			if (Id < 256) {
				Name = KeyLabelTable.getLabelName(Id);
			} else {
				value = EncodeLabel ? xpp.getAttributeValue(null, BaseDeviceTags.EN)
						: xpp.getAttributeValue(null, BaseDeviceTags.N);
				if (value != null) {
					Name = EncodeLabel ? BaseDevice.decode(value) : value;
				}
				if (Name == null) {
					Name = "";
				}
			}

			value = xpp.getAttributeValue(null, BaseDeviceTags.LRN);
			if (value != null) {
				try {
					// Only "1" sets the flag, and any other number clears it. Text that is not a
					// number is logged and leaves the flag as it was.
					IsLearned = Integer.parseInt(value) == 1;
				} catch (Exception e) {
					logger.error("Invalid IsLearned flag: " + value);
					logger.logException(e);
				}
			}

			value = xpp.getAttributeValue(null, BaseDeviceTags.LID);
			if (value != null) {
				try {
					// Short.parseShort rejects values outside -32768..32767, so "40000" is logged
					// and the old code is kept.
					LearnedCode = Short.parseShort(value);
				} catch (Exception e) {
					logger.error("Invalid learn code: " + value);
					logger.logException(e);
				}
			}
			// Bad attribute values were logged and skipped above, so ok stays false only when
			// reading the parser itself throws.
			ok = true;
		} catch (Exception e) {
			logger.logException(e);
		}
		return ok;
	}

	/**
	 * Writes one FI element: ID, the label for ids from 256 up, LRN and the learn code (LID).
	 */
	public boolean write(XmlSerializer xs) {
		boolean ok = false;
		if (xs != null) {
			try {
				xs.startTag(null, BaseDeviceTags.FI);
				xs.attribute(null, BaseDeviceTags.ID, Integer.toString(Id));
				// Ids below 256 get no label, matching read. An empty name is also left out, and
				// read then keeps Name as it was ("" on a new function).
				if (Id >= 256 && Name != null && Name.length() > 0) {
					BaseDevice.writeEncodedAttributes(xs, BaseDeviceTags.N, BaseDeviceTags.EN, Name);
				}
				xs.attribute(null, BaseDeviceTags.LRN, IsLearned ? "1" : "0");
				xs.attribute(null, BaseDeviceTags.LID, Short.toString(LearnedCode));
				xs.endTag(null, BaseDeviceTags.FI);
				ok = true;
			} catch (Exception e) {
				Logger.getInstance().logException(e);
			}
		}
		return ok;
	}

	public int describeContents() {
		return 0;
	}

	public void writeToParcel(Parcel dest, int flags) {
		dest.writeInt(Id);
		dest.writeString(Name);
		dest.writeInt(IsLearned ? 1 : 0);
	}
}

/**
 * Parcel creator of IRFunction.
 */
class IRFunctionCreator implements Parcelable.Creator<IRFunction> {
	public IRFunction createFromParcel(Parcel in) {
		return new IRFunction(in);
	}

	public IRFunction[] newArray(int size) {
		return new IRFunction[size];
	}
}
