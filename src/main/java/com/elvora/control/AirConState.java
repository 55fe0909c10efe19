/*
 * Carries one state value across Binder. The no-argument constructor leaves every field at its
 * default (0 and null) for the caller to fill, and the Parcel constructor reads the fields in the
 * order writeToParcel writes them.
 */
package com.elvora.control;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * One state of an air conditioner (power, temperature, timer, mode ...): its type, the index of
 * the current value in the state's value list, the numeric value and its display text.
 */
public class AirConState implements Parcelable {

	public int StateType;
	public int StateIndex;
	public int Value;
	public String Display;

	public AirConState() {
	}

	protected AirConState(Parcel in) {
		StateType = in.readInt();
		StateIndex = in.readInt();
		Value = in.readInt();
		// Display may be null, as the no-argument constructor leaves it, and writeString and
		// readString carry that null through.
		Display = in.readString();
	}

	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {
		dest.writeInt(StateType);
		dest.writeInt(StateIndex);
		dest.writeInt(Value);
		dest.writeString(Display);
	}

	public static final Parcelable.Creator<AirConState> CREATOR = new Parcelable.Creator<AirConState>() {
		@Override
		public AirConState createFromParcel(Parcel in) {
			return new AirConState(in);
		}

		@Override
		public AirConState[] newArray(int size) {
			return new AirConState[size];
		}
	};
}
