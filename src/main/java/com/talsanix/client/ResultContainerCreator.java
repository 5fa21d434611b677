package com.talsanix.client;

import android.os.Parcel;
import android.os.Parcelable;

final class ResultContainerCreator implements Parcelable.Creator<ResultContainer> {
	@Override
	public final ResultContainer createFromParcel(Parcel source) {
		return new ResultContainer(source, (byte) 0);
	}

	@Override
	public final ResultContainer[] newArray(int size) {
		return new ResultContainer[size];
	}
}
