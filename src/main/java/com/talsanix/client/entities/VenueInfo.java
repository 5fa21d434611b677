package com.talsanix.client.entities;

import android.os.Parcel;
import android.os.Parcelable;

/** A place near another one, with its distance from it in metres */
public class VenueInfo extends Place {
	public double distance;

	private VenueInfo(Parcel source) {
		super(source);
		distance = source.readDouble();
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {
		super.writeToParcel(dest, flags);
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
