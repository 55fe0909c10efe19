/*
 * Sends one air-conditioner function across Binder; writeToParcel and the Parcel constructor must
 * keep the same field order, or the receiving side reads the ints into the wrong fields.
 */
package com.elvora.control;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * One function (key) of an air conditioner as clients see it: id, name, widget type, function type
 * and whether it is fixed.
 */
public class AirConFunction implements Parcelable {

	public int Id;
	public String Name;
	public int WidgetType;
	public int FunctionType;
	public boolean Fixed;

	public AirConFunction(int id, String name, int widgetType, int functionType, boolean fixed) {
		Id = id;
		Name = name;
		WidgetType = widgetType;
		FunctionType = functionType;
		Fixed = fixed;
	}

	protected AirConFunction(Parcel in) {
		Id = in.readInt();
		Name = in.readString();
		WidgetType = in.readInt();
		FunctionType = in.readInt();
		// Fixed travels as an int: writeToParcel sends 1 or 0, and any non-zero value reads back
		// as true.
		Fixed = in.readInt() != 0;
	}

	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {
		dest.writeInt(Id);
		dest.writeString(Name);
		dest.writeInt(WidgetType);
		dest.writeInt(FunctionType);
		dest.writeInt(Fixed ? 1 : 0);
	}

	public static final Parcelable.Creator<AirConFunction> CREATOR = new Parcelable.Creator<AirConFunction>() {
		@Override
		public AirConFunction createFromParcel(Parcel in) {
			return new AirConFunction(in);
		}

		@Override
		public AirConFunction[] newArray(int size) {
			return new AirConFunction[size];
		}
	};
}
