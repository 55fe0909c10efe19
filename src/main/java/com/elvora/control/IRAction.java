/*
 * Packs one send request of three ints (device id, function id, duration) for the Binder calls;
 * writeToParcel and the Parcel constructor keep that order.
 */
package com.elvora.control;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * A request to send one function of a device: device id, function id and duration in ms (in a
 * list sent with sendIRList, a duration of 0 sends the function as a macro).
 */
public class IRAction implements Parcelable {

	public int DeviceId;
	public int Function;
	public int Duration;

	public IRAction(int deviceId, int function, int duration) {
		DeviceId = deviceId;
		Function = function;
		Duration = duration;
	}

	protected IRAction(Parcel in) {
		DeviceId = in.readInt();
		Function = in.readInt();
		// Reading Duration before Function would swap the two values, since both are untagged
		// ints.
		Duration = in.readInt();
	}

	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {
		dest.writeInt(DeviceId);
		dest.writeInt(Function);
		dest.writeInt(Duration);
	}

	public static final Parcelable.Creator<IRAction> CREATOR = new Parcelable.Creator<IRAction>() {
		@Override
		public IRAction createFromParcel(Parcel in) {
			return new IRAction(in);
		}

		@Override
		public IRAction[] newArray(int size) {
			return new IRAction[size];
		}
	};
}
