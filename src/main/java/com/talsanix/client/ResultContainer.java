/*
 * Parcelable result holder. The typed value lives only in memory, so an instance rebuilt from a
 * parcel by CREATOR (a ResultContainerCreator) has a null value and only the payload restored.
 */
package com.talsanix.client;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * Holds a result value; only the string payload is written to a parcel.
 */
public class ResultContainer<T> implements Parcelable
{
    private T value = null;
    private String payload;

    public ResultContainer()
    {
    }

    /**
     * Reads exactly the one string that writeToParcel writes, so the two methods must change
     * together.
     */
    private ResultContainer(Parcel source)
    {
        payload = source.readString();
    }

    ResultContainer(Parcel source, byte ignored)
    {
        this(source);
    }

    public static final Parcelable.Creator<ResultContainer> CREATOR = new ResultContainerCreator();

	private T getValue()
	{
		return value;
	}

	private void setValue(T value)
	{
		this.value = value;
	}

	@Override
	public int describeContents()
    {
        // 0 signals, under the Parcelable contract, that no special objects such as file
        // descriptors are contained.
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags)
    {
        dest.writeString(payload);
    }
}
