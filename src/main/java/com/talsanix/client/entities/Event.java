package com.talsanix.client.entities;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.Date;

/** A visit to a place, from its first to its last location there */
public class Event implements Parcelable {
	public String place_id;
	public String place_name;
	public Date start;
	public Date end;

	private Event(Parcel source) {
		place_id = source.readString();
		place_name = source.readString();
		start = new Date(source.readLong());
		end = new Date(source.readLong());
	}

	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {
		dest.writeString(place_id);
		dest.writeString(place_name);
		dest.writeLong(start.getTime());
		dest.writeLong(end.getTime());
	}

	public static final Parcelable.Creator<Event> CREATOR = new Parcelable.Creator<Event>() {
		@Override
		public Event createFromParcel(Parcel source) {
			return new Event(source);
		}

		@Override
		public Event[] newArray(int size) {
			return new Event[size];
		}
	};
}
