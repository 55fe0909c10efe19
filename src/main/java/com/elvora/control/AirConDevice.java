/*
 * Carries an air conditioner's stored description across a Binder boundary. writeToParcel writes
 * the fields in a fixed order and the Parcel constructor reads them back in that same order, so
 * adding or moving a field means changing both together. The functions travel as a typed list
 * through AirConFunction.CREATOR.
 */
package com.elvora.control;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.ArrayList;

/**
 * Client-side snapshot of a stored air conditioner: id, label, remote type, codeset, language,
 * version and its functions.
 */
public class AirConDevice implements Parcelable {

	public int Id;
	public String Label;
	public String RemoteType;
	public String CodeSet;
	public String LanguageCode;
	public String Version;
	public ArrayList<AirConFunction> Functions;

	public AirConDevice(int id, String label, String remoteType, String codeSet, String languageCode,
			String version, ArrayList<AirConFunction> functions) {
		Id = id;
		Label = label;
		RemoteType = remoteType;
		CodeSet = codeSet;
		LanguageCode = languageCode;
		Version = version;
		// A null list is replaced by an empty one, so code reading Functions right after this
		// constructor need not check for null.
		Functions = functions != null ? functions : new ArrayList<AirConFunction>();
	}

	protected AirConDevice(Parcel in) {
		Id = in.readInt();
		Label = in.readString();
		RemoteType = in.readString();
		CodeSet = in.readString();
		LanguageCode = in.readString();
		Version = in.readString();
		Functions = in.createTypedArrayList(AirConFunction.CREATOR);
	}

	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {
		dest.writeInt(Id);
		dest.writeString(Label);
		dest.writeString(RemoteType);
		dest.writeString(CodeSet);
		dest.writeString(LanguageCode);
		dest.writeString(Version);
		dest.writeTypedList(Functions);
	}

	public static final Parcelable.Creator<AirConDevice> CREATOR = new Parcelable.Creator<AirConDevice>() {
		@Override
		public AirConDevice createFromParcel(Parcel in) {
			return new AirConDevice(in);
		}

		@Override
		public AirConDevice[] newArray(int size) {
			return new AirConDevice[size];
		}
	};
}
