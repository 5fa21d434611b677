package com.talsanix.android.Store;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.talsanix.client.PlacerLogger;
import com.talsanix.client.entities.MonitorType;

import java.util.List;

public final class MonitorStoreSqlite {
	
	private final static String TAG = "MonitorStoreSqlite";
	
	private Context context;
    private MonitorDatabaseHelper dbHelper;
    private SQLiteDatabase database;
    private static String COLUMN_ID = "_ID";
    private static String COLUMN_SERIAL = "monitor_serial";
    private static String COLUMN_SESSION_SERIAL = "monitor_session_serial";
    private static String COLUMN_EARMARKED = "monitor_earmarked";
    private static String COLUMN_TIME = "monitor_time";
    private static String COLUMN_TYPE = "monitor_type";
    private static String COLUMN_VALUE = "monitor_value";
    static int COLUMN_INDEX_ID = 0;
    static int COLUMN_INDEX_SERIAL = 1;
    static int COLUMN_INDEX_SESSION_SERIAL = 2;
    static int COLUMN_INDEX_EARMARKED = 3;
    static int COLUMN_INDEX_TIME = 4;
    static int COLUMN_INDEX_TYPE = 5;
    static int COLUMN_INDEX_VALUE = 6;

    public MonitorStoreSqlite(final Context context) {
        this.context = context;
    }

    public final long insertMonitor(int serialNumber, int sessionSerialNumber, long time, String type, String value) {
        ContentValues values = new ContentValues();
        values.put(COLUMN_SERIAL, serialNumber);
        values.put(COLUMN_SESSION_SERIAL, sessionSerialNumber);    
        values.put(COLUMN_TIME, time);
        values.put(COLUMN_TYPE, type);
        values.put(COLUMN_VALUE, value);
        values.put(COLUMN_EARMARKED, false);
    	return database.insert(MonitorDatabaseHelper.tableName, null, values);
    }
    
	public final MonitorStoreSqlite openReadable() {
		dbHelper = MonitorDatabaseHelper.getInstance(context);
		database = dbHelper.getReadableDatabase();
		return this;
	}

	public final void deleteOlderThan(long beforeTime) {
		final String where = COLUMN_TIME+" < "+beforeTime;
		database.delete(MonitorDatabaseHelper.tableName, where, null);
	}

	public final void deleteSet(List<String> ids) {
	    String delIdString = "";
	    for (String str : ids) {
	      delIdString += ", " + str;
	    }
	    String where = "_ID in (" + delIdString.substring(2) + ")";
	    if (database == null) {
	    	PlacerLogger.e("sqLiteDatabase should not have been null here");
	    	database = dbHelper.getWritableDatabase();
	    } else {
	    	final int recCount = database.delete(MonitorDatabaseHelper.tableName, where, null);
	    	PlacerLogger.i(TAG, "deleteMonitorSet has delete " + recCount + " records");
	    }
	}

	// set eamarked status for rows in the given list to true
	public final void earmarkSet(List<String> idList, boolean onFlag) {
		String idString = "";
	    for (String str : idList) idString += ", " + str;
	    String where = "_ID in (" + idString.substring(2) + ")";
	    if (database == null) {
	    	PlacerLogger.e("sqLiteDatabase should not have been null here");
	    	database = dbHelper.getWritableDatabase();
	    } else {
	        ContentValues values = new ContentValues();
	        values.put(COLUMN_EARMARKED, true);
	        final int recCount = database.update(MonitorDatabaseHelper.tableName, values, where, null);
	    	PlacerLogger.i(TAG, "earmarkMonitorSet has update " + recCount + " records");
	    }
	}
        
    public final MonitorStoreSqlite openWritable() {
        dbHelper = MonitorDatabaseHelper.getInstance(context);
        database = dbHelper.getWritableDatabase();
        return this;
    }

    public final void close() {
        dbHelper.close();
    }

	// resets the earmark flag on all rows, returns the number of updated rows
    public final int clearEarmarks() {
        int recCount = 0;
	    if (database == null) {
	    	PlacerLogger.e("sqLiteDatabase should not have been null here");
	    	database = dbHelper.getWritableDatabase();
	    } else {
	        ContentValues values = new ContentValues();
	        values.put(COLUMN_EARMARKED, false);
	        recCount = database.update(MonitorDatabaseHelper.tableName, values,
	        		null, null);
	    	PlacerLogger.i(TAG, "earmarkMonitorSet has update " + recCount + " records");
	    }
	    return recCount;
	}


	public final int deleteAll() {
		return database.delete(MonitorDatabaseHelper.tableName, null, null);		
	}

	public final Cursor queryAll() {
	    String[] columns = {COLUMN_ID, COLUMN_SERIAL, COLUMN_SESSION_SERIAL, COLUMN_EARMARKED, COLUMN_TIME, COLUMN_TYPE, COLUMN_VALUE};
	    return database.query(MonitorDatabaseHelper.tableName, columns, null, null, null, null, null);		
	}

	public final Cursor queryGeoData() {
	    String[] columns = {COLUMN_ID, COLUMN_SERIAL, COLUMN_SESSION_SERIAL, COLUMN_EARMARKED, COLUMN_TIME, COLUMN_TYPE, COLUMN_VALUE};
	    String where = COLUMN_TYPE + " = '" + MonitorType.GeoData.getName() + "'";
	    return database.query(MonitorDatabaseHelper.tableName, columns, where, null, null, null, null);		
	}
    
	public final void beginTransaction() {
        database.beginTransaction();
	}

	public final void commitTransaction() {
        database.setTransactionSuccessful();
        database.endTransaction();
	}



}
