package com.talsanix.android.Store;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import com.talsanix.client.PlacerLogger;

public class MonitorDatabaseHelper extends SQLiteOpenHelper {

	private static final String TAG = MonitorDatabaseHelper.class.getName();

	private static MonitorDatabaseHelper instance = null;
	private static final String DATABASE_NAME = "monitor_store";
	private static final int DATABASE_VERSION = 13;
	static String tableName = "monitors";
	
	private static final String CREATE_TABLE_SQL = "CREATE TABLE "+tableName+" ("
            + "_ID INTEGER PRIMARY KEY AUTOINCREMENT, " + 
            "monitor_serial INTEGER NOT NULL, " +
            "monitor_session_serial INTEGER NOT NULL, " +
            "monitor_earmarked INTEGER NOT NULL, " +
            "monitor_time INTEGER NOT NULL, " +
            "monitor_type TEXT NOT NULL," +
            "monitor_value TEXT NOT NULL);";
	
	private MonitorDatabaseHelper(final Context context) {
		super(context, DATABASE_NAME, null, DATABASE_VERSION);
	}

	public static MonitorDatabaseHelper getInstance(final Context context) {
		if (instance == null) instance = new MonitorDatabaseHelper(context.getApplicationContext());
		return instance;
	}

    @Override
    public void onCreate(final SQLiteDatabase sqLiteDatabase) {
        sqLiteDatabase.execSQL(CREATE_TABLE_SQL);
    }

    @Override
    public void onUpgrade(final SQLiteDatabase sqLiteDatabase, final int oldVersion, final int newVersion) {
    	PlacerLogger.e(TAG, "No support for DB upgrade. Dropping monitorstable.");
        sqLiteDatabase.execSQL("DROP TABLE "+tableName);
        onCreate(sqLiteDatabase);
    }


}
