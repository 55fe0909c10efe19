/*
 * Pairs a function id with an enabled flag for sending across Binder. The flag travels as an int:
 * it is written as 1 or 0, and any non-zero value reads back as true.
 */
package com.elvora.control;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * Whether the widget of an air-conditioner function is enabled in the current state (e.g. the
 * temperature keys while the unit is off).
 */
public class AirConWidgetStatus implements Parcelable {

	public int FunctionId;
	public boolean Enabled;

	public AirConWidgetStatus(int functionId, boolean enabled) {
		FunctionId = functionId;
		Enabled = enabled;
	}

	/**
	 * FunctionId must be read before Enabled, matching writeToParcel, or the two ints swap on the
	 * receiving side.
	 */
	protected AirConWidgetStatus(Parcel in) {
		FunctionId = in.readInt();
		Enabled = in.readInt() != 0;
	}

	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {
		dest.writeInt(FunctionId);
		dest.writeInt(Enabled ? 1 : 0);
	}

	public static final Parcelable.Creator<AirConWidgetStatus> CREATOR = new Parcelable.Creator<AirConWidgetStatus>() {
		@Override
		public AirConWidgetStatus createFromParcel(Parcel in) {
			return new AirConWidgetStatus(in);
		}

		@Override
		public AirConWidgetStatus[] newArray(int size) {
			return new AirConWidgetStatus[size];
		}
	};
}
