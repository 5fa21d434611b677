package com.talsanix.client.entities;

import android.os.Parcel;
import android.os.Parcelable;

/** A place near another one, with its distance from it in metres */
public class VenueInfo implements Parcelable {
	public String id;
	public String name;
	public double lat;
	public double lon;
	public double distance;

	private VenueInfo(Parcel source) {
		id = source.readString();
		name = source.readString();
		lat = source.readDouble();
		lon = source.readDouble();
		distance = source.readDouble();
	}

	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {
		dest.writeString(id);
		dest.writeString(name);
		dest.writeDouble(lat);
		dest.writeDouble(lon);
		dest.writeDouble(distance);
	}

	public static final Parcelable.Creator<VenueInfo> CREATOR = new Parcelable.Creator<VenueInfo>() {
		@Override
		public VenueInfo createFromParcel(Parcel source) {
			return new VenueInfo(source);
		}

		@Override
		public VenueInfo[] newArray(int size) {
			return new VenueInfo[size];
		}
	};
}
