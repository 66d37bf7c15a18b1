/*
 * Defines the schema for four tables as name, column and SQL constants, and creates them through
 * SQLiteOpenHelper. DatabaseDAO builds its queries from these same constants and reads columns by
 * position, so the column order in each CREATE statement matters. On any version change every
 * table is dropped and recreated empty.
 */
package com.mimetec.lite.database;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

public class DatabaseHandler extends SQLiteOpenHelper {

	
	public static final String PROFILE_TABLE_NAME = "Profile";
	public static final String PROFILE_NAME = "name";
	public static final String PROFILE_EXP = "exp";
	public static final String PROFILE_ONLINE_SCORE = "score";
	public static final String PROFILE_PLAYED = "played";
	public static final String PROFILE_WIN = "win";
	public static final String PROFILE_LOSS = "loss";
	/**
	 * Name is the primary key, so each profile name is stored once; DatabaseDAO.addProfile with an
	 * existing name inserts nothing.
	 */
	public static final String PROFILE_TABLE_CREATE =
				"CREATE TABLE " + PROFILE_TABLE_NAME + " (" +
				PROFILE_NAME + " TEXT PRIMARY KEY, " +
				PROFILE_EXP + " INTEGER, " +
				PROFILE_ONLINE_SCORE + " INTEGER, " +
				PROFILE_PLAYED + " INTEGER, " +
				PROFILE_WIN + " INTEGER, " +
				PROFILE_LOSS +" INTEGER);";
	public static final String PROFILE_TABLE_DROP = "DROP TABLE IF EXISTS " + PROFILE_TABLE_NAME + ";";
	
	
	public static final String SAVE_TABLE_NAME = "Save";
	public static final String SAVE_TYPE = "type";
	public static final String SAVE_PROFILE = "profile";
	public static final String SAVE_MAP_SIZE = "size";
	public static final String SAVE_COLOR = "color";
	public static final String SAVE_IA_COLOR = "iacolor";
	public static final String SAVE_IA_LEVEL = "ialevel";
	public static final String SAVE_MAP = "map";
	/**
	 * The composite key on type and profile allows one save per game type for each profile.
	 */
	public static final String SAVE_TABLE_CREATE =
				"CREATE TABLE " + SAVE_TABLE_NAME + " (" +
				SAVE_TYPE + " TEXT, " +
				SAVE_PROFILE + " TEXT, " +
				SAVE_MAP_SIZE + " INTEGER, " +
				SAVE_COLOR + " INTEGER, " +
				SAVE_IA_COLOR + " INTEGER, " +
				SAVE_IA_LEVEL + " INTEGER, " +
				SAVE_MAP + " TEXT, " +
				"PRIMARY KEY("+SAVE_TYPE+","+SAVE_PROFILE+"));";
	public static final String SAVE_TABLE_DROP = "DROP TABLE IF EXISTS " + SAVE_TABLE_NAME + ";";
	
	public static final String SETTINGS_TABLE_NAME = "Settings";
	public static final String SETTINGS_ID = "id";
	public static final String SETTINGS_AUTO_SIGN_IN = "autosign";
	/**
	 * AUTOINCREMENT ids start at 1, and 1 is the row DatabaseDAO reads and updates for the auto
	 * sign-in flag.
	 */
	public static final String SETTINGS_TABLE_CREATE =
				"CREATE TABLE " + SETTINGS_TABLE_NAME + " (" +
				SETTINGS_ID + " INTEGER PRIMARY KEY AUTOINCREMENT ," +
				SETTINGS_AUTO_SIGN_IN + " INTEGER ); ";
	public static final String SETTINGS_TABLE_DROP = "DROP TABLE IF EXISTS " + SETTINGS_TABLE_NAME + ";";
	
	
	public static final String HASHMAP_TABLE_NAME = "hashmap";
	public static final String HASHMAP_KEY = "key";
	public static final String HASHMAP_VAL = "val";
	/**
	 * No key constraint, so the same key can be stored more than once; DatabaseDAO.getValue
	 * returns the value of the last matching row it reads.
	 */
	public static final String HASHMAP_TABLE_CREATE =
				"CREATE TABLE " + HASHMAP_TABLE_NAME + " (" +
				HASHMAP_KEY + " TEXT, " +
				HASHMAP_VAL + " INTEGER);";
	public static final String HASHMAP_TABLE_DROP = "DROP TABLE IF EXISTS " + HASHMAP_TABLE_NAME + ";";
	
	
	public DatabaseHandler(Context context, String name,
			SQLiteDatabase.CursorFactory factory, int version) {
		super(context, name, factory, version);
	}

	/**
	 * SQLiteOpenHelper calls this only when the database is first created, building all four
	 * tables in one pass.
	 */
	@Override
	public void onCreate(SQLiteDatabase db) {
		db.execSQL(PROFILE_TABLE_CREATE);
		db.execSQL(SAVE_TABLE_CREATE);
		db.execSQL(SETTINGS_TABLE_CREATE);
		db.execSQL(HASHMAP_TABLE_CREATE);
	}

	/**
	 * Runs for any old version, ignoring oldVersion and newVersion, and recreates the tables
	 * through onCreate, so no stored data survives a version change.
	 */
	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
		db.execSQL(PROFILE_TABLE_DROP);
		db.execSQL(SAVE_TABLE_DROP);
		db.execSQL(SETTINGS_TABLE_DROP);
		db.execSQL(HASHMAP_TABLE_DROP);
		onCreate(db);
	}
}
