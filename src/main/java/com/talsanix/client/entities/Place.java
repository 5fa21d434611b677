package com.talsanix.client.entities;

import android.os.Parcel;
import android.os.Parcelable;

/** A place known to the server */
public class Place implements Parcelable {
	public String id;
	public String name;
	public double lat;
	public double lon;
	public double radius;
	public String tag;

	public Place() {
	}

	protected Place(Parcel source) {
		id = source.readString();
		name = source.readString();
		lat = source.readDouble();
		lon = source.readDouble();
		radius = source.readDouble();
		tag = source.readString();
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
		dest.writeDouble(radius);
		dest.writeString(tag);
	}

	public static final Parcelable.Creator<Place> CREATOR = new Parcelable.Creator<Place>() {
		@Override
		public Place createFromParcel(Parcel source) {
			return new Place(source);
		}

		@Override
		public Place[] newArray(int size) {
			return new Place[size];
		}
	};
}
