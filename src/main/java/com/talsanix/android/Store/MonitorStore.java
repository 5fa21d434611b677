package com.talsanix.android.Store;

import com.talsanix.client.entities.MonitorJsonEnvelope;

import java.util.Collection;
import java.util.List;

public interface MonitorStore {

	// counts all stored entries
	public int count();

	// returns the entries not yet earmarked and earmarks them; null if there are none
	List<MonitorJsonEnvelope> fetchUnearmarked(boolean setEarmark);

	// deletes entries more than 14 days older than the given time in milliseconds
	void deleteOldEntries(long olderThanMs, int howMany);

	void store(MonitorJsonEnvelope monitor);

	void storeAll(Collection<MonitorJsonEnvelope> input);

	// remove the elements of the list from the repository
	void remove(List<MonitorJsonEnvelope> mJsons);

	int countGeoData();

	void clearEarmarks();

	// remove all items
	void clear();

}
