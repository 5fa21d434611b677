package com.talsanix.android.Store;

import android.content.Context;
import android.database.Cursor;

import com.talsanix.client.PlacerLogger;
import com.talsanix.client.PlacerService;
import com.talsanix.client.entities.MonitorJsonEnvelope;
import com.talsanix.client.entities.MonitorType;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

public final class MonitorStoreImpl implements MonitorStore {
	
	private final static String TAG = "MonitorStore";
	
	private static MonitorStore instance = null;
	private MonitorStoreSqlite sqliteStore;
	
	private MonitorStoreImpl(final Context ctx) {
		sqliteStore = new MonitorStoreSqlite(ctx);
	}
	
	public synchronized static MonitorStore getInstance(final Context ctx) {
		if (instance == null) {
			PlacerLogger.i(TAG, "Opening monitor store");
			instance = new MonitorStoreImpl(ctx);
		}
		return instance;
	}
	
	private void storeEnvelope(MonitorJsonEnvelope env) {
		final long result = sqliteStore.insertMonitor(
				env.getSerialNumber(), 
				env.getSessionSerialNumber(), 
				env.getTime(), 
				env.getMonitorType().getName(),
				env.getValue().toString()
				);
		if (result == -1) {
			PlacerLogger.e(TAG, "Failed to store monitor!");
		}
		
	}
	
	// replaces all stored entries with the given list
	private void storeList(List<MonitorJsonEnvelope> list) {
		synchronized (sqliteStore) {
			
			sqliteStore.openWritable();

			sqliteStore.deleteAll();
			
			if (list != null && list.size() > 0) {
				for (MonitorJsonEnvelope envelope : list) {
					storeEnvelope(envelope);
				}
			}
			sqliteStore.close();
		}
	}

	
	// fetch everything unconditionally
	private int countAll() {
		int result = 0;
		Cursor cursor = null;
		try {
			cursor = sqliteStore.queryAll();
			if (cursor != null) {
				result = cursor.getCount();
			}
		} catch (Exception ex) {
			PlacerService.logException(ex);
		} finally {
			if (cursor != null) cursor.close();
		}
		return result;
		
	}

	private int countGeoDataEntries() {
		final Cursor cursor = sqliteStore.queryGeoData();
		int result = 0;
		if (cursor != null) result = cursor.getCount();
		cursor.close();
		return result;
	}

	@Override
	public final int count() {
		int result;
		synchronized (sqliteStore) {
			sqliteStore.openReadable();
			result = countAll();
			sqliteStore.close();
		}
		return result;
	}


	
	@Override
	public final synchronized List<MonitorJsonEnvelope> fetchUnearmarked(boolean setEarmark) {
		final List<MonitorJsonEnvelope> result = new ArrayList<MonitorJsonEnvelope>();
		final List<String> internalIds = new ArrayList<String>();		// temporary list of ids for a later bulk earmark update

		synchronized (sqliteStore) {
			sqliteStore.openReadable();
			Cursor cursor = sqliteStore.queryAll();
			if (cursor == null) {
				sqliteStore.close();
				return null;
			}
			cursor.moveToFirst();
			while (!cursor.isAfterLast()) {
				final boolean earmarked = (cursor.getInt(MonitorStoreSqlite.COLUMN_INDEX_EARMARKED) > 0);
				if (earmarked) {	// earmarked entries are skipped
					cursor.moveToNext();
					continue;
				}

				final String rowId = cursor.getString(MonitorStoreSqlite.COLUMN_INDEX_ID);
				final String typeName = cursor.getString(MonitorStoreSqlite.COLUMN_INDEX_TYPE);
				final String strValue = cursor.getString(MonitorStoreSqlite.COLUMN_INDEX_VALUE);
				try {
					JSONObject value = new JSONObject(strValue);
					long time = cursor.getLong(MonitorStoreSqlite.COLUMN_INDEX_TIME);
					int sessionId = cursor.getInt(MonitorStoreSqlite.COLUMN_INDEX_SESSION_SERIAL);
					int serialNumber = cursor.getInt(MonitorStoreSqlite.COLUMN_INDEX_SERIAL);

					cursor.moveToNext();
					if (value.length() <= 0) continue;
					internalIds.add(rowId);
					MonitorJsonEnvelope monitorJson = new MonitorJsonEnvelope(time, MonitorType.parseName(typeName), value, sessionId, serialNumber, rowId);
					result.add(monitorJson);
				} catch (JSONException e) {
					e.printStackTrace();
					cursor.moveToNext();
					continue;
				}
			}	
			cursor.close();
			sqliteStore.close();
			if (setEarmark && internalIds.size() > 0) {
				sqliteStore.openWritable();
				sqliteStore.earmarkSet(internalIds, true);
				sqliteStore.close();
			}
		}
		if (result.size() == 0) return null;
		return result;		
	}


	@Override
	public final void deleteOldEntries(long beforeTime, final int maxCount) {
		synchronized (sqliteStore) {
			sqliteStore.openWritable();
			int before = countAll();
			if (before > 0) {	// attempt no deletions if nothing is there to start with
				final long deleteTime = Math.max(beforeTime - 1209600000L, 0); // 14 days; avoid negative values
				sqliteStore.deleteOlderThan(deleteTime);
				final int after = countAll();
				if (after < before) {
					PlacerLogger.i(TAG, String.format("Deleted %d entries older than %d days", before - after, 14));
				}
			}
			sqliteStore.close();
		}
	}



	@Override
	public final void store(MonitorJsonEnvelope monitor) {
		synchronized (sqliteStore) {
			sqliteStore.openWritable();
			storeEnvelope(monitor);
			sqliteStore.close();
		}
		
	}

	@Override
	public final void storeAll(Collection<MonitorJsonEnvelope> input) {
		synchronized (sqliteStore) {
			sqliteStore.openWritable();
			sqliteStore.beginTransaction();
			for (MonitorJsonEnvelope monitorJson : input) {
				storeEnvelope(monitorJson);
			}
			sqliteStore.commitTransaction();
			sqliteStore.close();
		}
	}

	@Override
	public final void remove(List<MonitorJsonEnvelope> input) {
	    if (input == null || input.size() == 0) {
	    	PlacerLogger.e(TAG, "Unable to clear monitor set");
	    	return;
	    }
	    final List<String> ids = new ArrayList<String>();
	    for (final MonitorJsonEnvelope env : input) {
	    	ids.add(env.getInternalId());
	    }
	    synchronized (sqliteStore) {
			sqliteStore.openWritable();
			sqliteStore.deleteSet(ids);
			sqliteStore.close();
		} 
	    PlacerLogger.i(TAG, "Location store cleared");
	}


	@Override
	public final int countGeoData() {
		synchronized (sqliteStore) {
			sqliteStore.openReadable();
			int result = 0;
			final Cursor cursor = sqliteStore.queryGeoData();
			if (cursor != null) {
				result = cursor.getCount();
			}
			cursor.close();
			sqliteStore.close();		
			return result;
		}
	}

	// resets the earmark flag on all stored entries
	@Override
	public final void clearEarmarks() {
		int recCount;
		synchronized (sqliteStore) {
			sqliteStore.openWritable();
			recCount = sqliteStore.clearEarmarks();
			sqliteStore.close();
		}
		if (recCount > 0) PlacerLogger.d(" clearAllEarmarks() cleard" + recCount + " rows");
	}


	@Override
	public final synchronized void clear() {
		synchronized (sqliteStore) {
			sqliteStore.openWritable();
			sqliteStore.deleteAll();
			sqliteStore.close();
		}
		PlacerLogger.i(TAG, "Location store cleared");
		
	}

}
