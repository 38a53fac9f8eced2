/*
 * Creates and opens the SQLite database MoteDB, which holds one table, MoteList, with an integer
 * _id key and five text columns. onCreate runs the create statement on a new database file, and
 * onUpgrade drops the table and recreates it, so an upgrade discards every stored row.
 */
package de.telribex.comsys.usblab;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

public class DatabaseHelper extends SQLiteOpenHelper {
	
	/**
	 * SQLiteOpenHelper compares this value with the version stored in the file and calls onUpgrade
	 * when the stored one is lower.
	 */
	public static final int DATABASE_VERSION = 1;
    public static final String DATABASE_NAME = "MoteDB";
    private static final String TEXT_TYPE = " TEXT";
    private static final String COMMA_SEP = ",";
    private static final String SQL_CREATE_ENTRIES =
        "CREATE TABLE "
        + "MoteList" + " ("
        + "_id" + " INTEGER PRIMARY KEY" + COMMA_SEP
        + "serial" + TEXT_TYPE + COMMA_SEP
        + "alias" + TEXT_TYPE + COMMA_SEP
        + "info" + TEXT_TYPE + COMMA_SEP
        + "lastimage" + TEXT_TYPE + COMMA_SEP
        + "nodeid" + TEXT_TYPE 
        + " )";
    
	 public DatabaseHelper(Context context) {
        super(context, DATABASE_NAME, null, DATABASE_VERSION);
    }
    @Override
    public void onCreate(SQLiteDatabase db) {
        db.execSQL(SQL_CREATE_ENTRIES);
    }
    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        // TODO: instead of recreating the table, it would make sense to simply add 
    	// the new columns...
    	db.execSQL("DROP TABLE IF EXISTS MoteList");
    	db.execSQL(SQL_CREATE_ENTRIES);
    }
}
