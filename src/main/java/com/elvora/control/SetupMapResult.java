/*
 * Parcelable value carrying one step of a guided setup map between processes. writeToParcel and
 * the Parcel constructor must handle the six fields in the same order, because a parcel carries no
 * field names.
 */
package com.elvora.control;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * Next step of a guided setup map: the function to test (id and label), the status of the map,
 * the best matching code so far, how many candidates are left and the index of the test key.
 */
public class SetupMapResult implements Parcelable {

	public int FunctionId;
	public String FunctionLabel;
	public int Status;
	public int CurrentBestMatchCodeIndex;
	public int CurrentCandidatesCount;
	public int CurrentTestKeyIndex;

	public SetupMapResult() {
	}

	/**
	 * Reads in exactly the order writeToParcel writes; a change to one side needs the same change
	 * to the other, or every later field is read shifted.
	 */
	protected SetupMapResult(Parcel in) {
		FunctionId = in.readInt();
		FunctionLabel = in.readString();
		Status = in.readInt();
		CurrentBestMatchCodeIndex = in.readInt();
		CurrentCandidatesCount = in.readInt();
		CurrentTestKeyIndex = in.readInt();
	}

	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {
		dest.writeInt(FunctionId);
		// writeString accepts null, so a null FunctionLabel is sent and comes back as null.
		dest.writeString(FunctionLabel);
		dest.writeInt(Status);
		dest.writeInt(CurrentBestMatchCodeIndex);
		dest.writeInt(CurrentCandidatesCount);
		dest.writeInt(CurrentTestKeyIndex);
	}

	/**
	 * Framework hook the receiving side uses to rebuild instances and arrays of them.
	 */
	public static final Parcelable.Creator<SetupMapResult> CREATOR = new Parcelable.Creator<SetupMapResult>() {
		@Override
		public SetupMapResult createFromParcel(Parcel in) {
			return new SetupMapResult(in);
		}

		@Override
		public SetupMapResult[] newArray(int size) {
			return new SetupMapResult[size];
		}
	};
}
