/*
 * Wraps the SQLite database opened through DatabaseHandler and offers reads and writes on the
 * profile, save, settings and key-value tables. open must be called before any other method,
 * because each one uses mDb, which stays null until then; close releases it. Lookups run
 * parameterized queries and walk the whole cursor, keeping the last row found. They return null or
 * -1 when nothing matches.
 */
package com.mimetec.lite.database;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.mimetec.lite.Profile;
import com.mimetec.lite.core.Save;

import java.util.ArrayList;

/**
 * classe utilisee pour manipuler la base de donnee
 */
public class DatabaseDAO {
	/**
	 * Raising VERSION makes DatabaseHandler.onUpgrade drop and recreate every table, losing stored
	 * profiles, saves, settings and values.
	 */
	private static final int VERSION = 5;
	private static final String NAME = "database.db";
	private SQLiteDatabase mDb = null;
	private DatabaseHandler mHandler = null;

	public DatabaseDAO (Context context)
	{
		mHandler = new DatabaseHandler(context, NAME, null, VERSION);
	}
	
	/**
	 * On first use getWritableDatabase creates the file and runs DatabaseHandler.onCreate to build
	 * the tables.
	 */
	public SQLiteDatabase open()
	{
		mDb = mHandler.getWritableDatabase();
		return mDb;
	}
	public void close()
	{
		mDb.close();
	}
	public SQLiteDatabase getDb()
	{
		return mDb;
	}
	public void addProfile (String name)
	{
		ContentValues value = new ContentValues();
		value.put(DatabaseHandler.PROFILE_NAME, name);
		value.put(DatabaseHandler.PROFILE_EXP, 0);
		value.put(DatabaseHandler.PROFILE_ONLINE_SCORE, 0);
		value.put(DatabaseHandler.PROFILE_PLAYED, 0);
		value.put(DatabaseHandler.PROFILE_WIN, 0);
		value.put(DatabaseHandler.PROFILE_LOSS, 0);
		mDb.insert(DatabaseHandler.PROFILE_TABLE_NAME, null, value);
	}
	/**
	 * Columns are read by position, so the order here must match PROFILE_TABLE_CREATE: name, exp,
	 * score, played, win, loss. Name is the primary key, so at most one row matches; null is
	 * returned when none does.
	 */
	public Profile getProfile (String name)
	{	
		Profile p = null;
		Cursor c = mDb.rawQuery("select * from "+DatabaseHandler.PROFILE_TABLE_NAME+" where "+DatabaseHandler.PROFILE_NAME
				+" = ?" , new String[]{name});
        while (c.moveToNext())
        {
        	p = new Profile (c.getString(0),c.getInt(1),c.getInt(2),c.getInt(3),c.getInt(4), c.getInt(5));
        }
        c.close();
		return p;
	}
	public void deleteProfile (String name)
	{
		mDb.delete(DatabaseHandler.PROFILE_TABLE_NAME
				, DatabaseHandler.PROFILE_NAME+ " = ?", new String[]{name});
	}
	public ArrayList<Profile> getProfilesList ()
	{
		ArrayList<Profile> result = new ArrayList<Profile> ();
		Cursor c = mDb.rawQuery("select * from "+DatabaseHandler.PROFILE_TABLE_NAME, new String[]{});
        while (c.moveToNext())
        {
        	Profile p = new Profile (c.getString(0),c.getInt(1),c.getInt(2),c.getInt(3),c.getInt(4), c.getInt(5));
        	result.add(p);
        }
        c.close();
		return result;
	}
	public void updateProfile (Profile player)
	{
		ContentValues value = new ContentValues();
		value.put(DatabaseHandler.PROFILE_EXP, player.getExp());
		value.put(DatabaseHandler.PROFILE_ONLINE_SCORE, player.getOnlineScore());
		value.put(DatabaseHandler.PROFILE_PLAYED, player.getGamePlayedNumber());
		value.put(DatabaseHandler.PROFILE_WIN, player.getGameWinNumber());
		value.put(DatabaseHandler.PROFILE_LOSS, player.getGameLostNumber());
		// The where clause uses the literal column name, which equals
		// DatabaseHandler.PROFILE_NAME; the name itself is never changed here.
		mDb.update(DatabaseHandler.PROFILE_TABLE_NAME, value, "name = ?", new String[]{player.getName()});
	}
	
	/**
	 * A second save for an existing type and profile pair breaks the primary key, and
	 * SQLiteDatabase.insert then adds nothing and returns -1. The old row must be removed with
	 * deleteSave before saving again.
	 */
	public void addSave (String type, String profile, int size, int color, int iacolor, int ialevel, String map){
		
		ContentValues value = new ContentValues();
		value.put(DatabaseHandler.SAVE_TYPE, type);
		value.put(DatabaseHandler.SAVE_PROFILE, profile);
		value.put(DatabaseHandler.SAVE_MAP_SIZE, size);
		value.put(DatabaseHandler.SAVE_COLOR, color);
		value.put(DatabaseHandler.SAVE_IA_COLOR, iacolor);
		value.put(DatabaseHandler.SAVE_IA_LEVEL, ialevel);
		value.put(DatabaseHandler.SAVE_MAP, map);
		mDb.insert(DatabaseHandler.SAVE_TABLE_NAME, null, value);
	}
	
	public void deleteSave(String type, String profile){
		mDb.delete(DatabaseHandler.SAVE_TABLE_NAME
				, DatabaseHandler.SAVE_TYPE+ " = ? AND "+DatabaseHandler.SAVE_PROFILE+" =? ", new String[]{type, profile});
	}
	
	public Save getSave(String type, String profile){
		
		Save s = null;
		Cursor c = mDb.rawQuery("select * from "+DatabaseHandler.SAVE_TABLE_NAME+" where "+DatabaseHandler.SAVE_TYPE
				+" = ? AND "+DatabaseHandler.SAVE_PROFILE+" =? " , new String[]{type,profile});
        while (c.moveToNext())
        {	
        	System.out.println(c.getString(0));
        	// Column order follows SAVE_TABLE_CREATE and matches the order of the Save
        	// constructor's parameters.
        	s = new Save (c.getString(0),c.getString(1),c.getInt(2),c.getInt(3),c.getInt(4), c.getInt(5), c.getString(6));
        }
        c.close();
		return s;
	}
	
	
	/**
	 * Reads the auto sign-in flag from settings row id 1 and defaults to 1 (on) when the row is
	 * missing. In that case it inserts a row with the flag set. AUTOINCREMENT gives that row id 1
	 * only if the table has never held rows, and updateAutoSignIn targets id 1.
	 */
	public boolean isAutoSignIn(){
		
		Cursor c= mDb.rawQuery("select " +DatabaseHandler.SETTINGS_AUTO_SIGN_IN+" from "
				+DatabaseHandler.SETTINGS_TABLE_NAME+" where "+DatabaseHandler.SETTINGS_ID+" = ? " , new String[]{"1"});
		int auto =1;
		if(c.getCount() > 0){ 
			System.out.println("Settings exist");
			while (c.moveToNext()){
	        	
	        	System.out.println(c.getInt(0));
	        	auto = c.getInt(0);
	        }
		}
		
		else{
			System.out.println("Settings no exist");
			ContentValues value = new ContentValues();
			value.put(DatabaseHandler.SETTINGS_AUTO_SIGN_IN, auto);
			mDb.insert(DatabaseHandler.SETTINGS_TABLE_NAME, null, value);		
		}
		c.close();
		// Any stored value other than 1 counts as off.
		return auto!= 1? false: true;
	}
	
	public void updateAutoSignIn(int auto){
		
		System.out.println(auto);
		ContentValues value = new ContentValues();
		value.put(DatabaseHandler.SETTINGS_AUTO_SIGN_IN, auto);
		mDb.update(DatabaseHandler.SETTINGS_TABLE_NAME, value, "id = ?", new String[]{"1"});
	}
	
	/**
	 * Always inserts, so calling it with a key that is already present adds a duplicate row;
	 * updateValue changes an existing key instead.
	 */
	public void addValue(String key, int val){
		
		ContentValues value = new ContentValues();
		value.put(DatabaseHandler.HASHMAP_KEY, key);
		value.put(DatabaseHandler.HASHMAP_VAL, val);
		mDb.insert(DatabaseHandler.HASHMAP_TABLE_NAME, null, value);
	}
	
	/**
	 * The value is stored as INTEGER but read as a string and parsed. It returns -1 when no row
	 * has the key. Keys are not unique, so with duplicates the last row read wins.
	 */
	public int getValue(String key){
		
		int val = -1;
		Cursor c = mDb.rawQuery("select * from "+DatabaseHandler.HASHMAP_TABLE_NAME+" where "+DatabaseHandler.HASHMAP_KEY
				+"=?",new String[]{key});
		
		while (c.moveToNext())
        {	
        	val = Integer.parseInt(c.getString(1));
        }
		c.close();
		return val;
	}
	
	public void updateValue(String key, int val){
		
		ContentValues value = new ContentValues();
		value.put(DatabaseHandler.HASHMAP_VAL, val);
		mDb.update(DatabaseHandler.HASHMAP_TABLE_NAME, value, "key = ?", new String[]{key});
	}
}
