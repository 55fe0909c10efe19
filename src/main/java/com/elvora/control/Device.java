/*
 * Sends a stored IR device with its IRFunction list across Binder, in one fixed field order. The
 * functions go through IRFunction.CREATOR, so only each function's id, name and learned flag cross
 * over, not its learn code or parent.
 */
package com.elvora.control;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.ArrayList;

/**
 * Client-side snapshot of a stored IR device: id, name, type, brand, model and its functions.
 */
public class Device implements Parcelable {

	public int Id;
	public String Name;
	public String Type;
	public String Brand;
	public String Model;
	public ArrayList<IRFunction> Functions;

	public Device(int id, String name, String type, String brand, String model, ArrayList<IRFunction> functions) {
		Id = id;
		Name = name;
		Type = type;
		Brand = brand;
		Model = model;
		// Null becomes an empty list, so toString can call Functions.size() on an object built
		// here.
		Functions = functions != null ? functions : new ArrayList<IRFunction>();
	}

	protected Device(Parcel in) {
		Id = in.readInt();
		Name = in.readString();
		Type = in.readString();
		Brand = in.readString();
		Model = in.readString();
		Functions = in.createTypedArrayList(IRFunction.CREATOR);
	}

	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {
		dest.writeInt(Id);
		dest.writeString(Name);
		dest.writeString(Type);
		dest.writeString(Brand);
		dest.writeString(Model);
		dest.writeTypedList(Functions);
	}

	public static final Parcelable.Creator<Device> CREATOR = new Parcelable.Creator<Device>() {
		@Override
		public Device createFromParcel(Parcel in) {
			return new Device(in);
		}

		@Override
		public Device[] newArray(int size) {
			return new Device[size];
		}
	};

	@Override
	public String toString() {
		// With id 3, name Lamp and two functions, the text starts "3: Lamp (" and ends ", 2
		// functions)".
		return Id + ": " + Name + " (" + Type + ", " + Brand + ", " + Model + ", " + Functions.size() + " functions)";
	}
}
