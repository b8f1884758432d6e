/*
 * Opens and creates the app's SQLite database through SQLiteOpenHelper. SQLiteOpenHelper calls
 * onCreate once, when the file does not yet exist, and calls onUpgrade when the stored version is
 * below the one passed in. onCreate builds three tables: idcard for card-read records,
 * blacklisttable for names and remarks by ID number, and WebConfig for the settings row that
 * IDCardDao reads and writes.
 */
package com.milatro.DB;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

public class DBHelper extends SQLiteOpenHelper{

	/**
	 * Schema version used by the one-argument constructor. Raising it runs onUpgrade on databases
	 * that already exist, while onCreate runs only for a new file.
	 */
	private final static int VERSION=7;
	private  final static String DB_NAME="idcard.db";
	// The records hold identity data and fingerprints, so the database stays in the app's
	// private storage, which other apps cannot read, whether or not external storage is mounted.
	private  static String getDbName(){
		return DB_NAME;
	}
	public DBHelper(Context ctx){
		this(ctx,getDbName(),null,VERSION);
	}
	
	/**
	 * Opens with a caller-chosen schema version. A version below the stored one makes
	 * SQLiteOpenHelper call onDowngrade, whose default implementation throws.
	 */
	public DBHelper(Context ctx,int version){
		this(ctx,getDbName(),null,version);
	}
	
	public DBHelper(Context context, String name,SQLiteDatabase.CursorFactory factory, int version) {
		super(context, name, factory, version);
	}

	@Override
	public void onCreate(SQLiteDatabase db) {
		//创建数据库
		String sql="create table idcard(" +
				"id integer primary key autoincrement," +
				"swingCardTime varchar(20)," +
				"name varchar(20)," +
				"sex varchar(20)," +
				"people varchar(30)," +
				"birthDay varchar(20)," +
				"address varchar(50)," +
				"idcard varchar(50)," +
				"department varchar(50)," +
				"strartDate varchar(50)," +
				"endDate varchar(50)," +
				"wltdata varchar(1024)," +
				"fpDate varchar(1024)," +
				"IsOut varchar(4)," +
				"IsFP varchar(10)," +
				"IsFace varchar(10)," +
				"blacklist varchar(20))";
		String sql1="CREATE TABLE blacklisttable (" +
								  "id     INTEGER      PRIMARY KEY AUTOINCREMENT," +
								  "name   VARCHAR (20)," +
								  "Remarks   VARCHAR (100)," +
								  "idcard VARCHAR (50)" +
								");";
		// The WebConfig id has no AUTOINCREMENT, and upadateWeb targets id 1. WebServer and
		// DeviceID are NOT NULL, so a row holding null in either is rejected.
		String sql2="CREATE TABLE WebConfig (" +
								  "id          INTEGER       PRIMARY KEY,"+
		                          "Version     INTEGER ,"+
								  "WebServer   VARCHAR (100) NOT NULL,"+
								  "DeviceID            VARCHAR (100) NOT NULL,"+
								  "ISSendWeb        INTEGER,"+
								  "IsFace        INTEGER,"+
		                          "FaceThreshold    INTEGER,"+
 								  "FpThreshold    INTEGER,"+
								  "ISFp         INTEGER"+
								");";
		// The three statements run inside the transaction that SQLiteOpenHelper opens around
		// onCreate, so if one fails the whole schema creation is rolled back.
		db.execSQL(sql);
		db.execSQL(sql1);
		db.execSQL(sql2);
	}

	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
	}

}
