/*
 * Stores per-event playback state for sessions in one SQLite table, built on the shared open
 * helper's database. Rows are created by saveSession or addSession and then changed in place by
 * the three update methods. The update methods match on the eventid column rather than the row
 * _ID. checkSessionExist and findSessionEvent read the rows for an event, and findSessionEvent
 * fills the caller's EsoSession rather than building a new one. Each insert, update and query is
 * wrapped in a catch that only prints the stack trace, so callers get no failure signal.
 */
package com.brivenor.eso.database;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.provider.BaseColumns;
import android.util.Log;

import com.brivenor.eso.obj.EsoSession;

public class SessionDBOHelper extends EsoDBOpenHelper{
	private static final String EVENT_TABLE_NAME = "session_event";
	private static final String IDEVENT = "eventid";
	private static final String VIEW_TIME = "view_time";
	private static final String UNIQUEID = "uniqueid";
	private static final String PLAYED_TIME = "played_time";
	private static final String CME = "eventcme";
	public SessionDBOHelper(Context context) {
		super(context);
	}
	
/**
 * _ID autoincrements, but eventid carries no unique constraint, so inserting twice for one event
 * gives two rows; the update methods then change all of them, and findSessionEvent reads only the
 * first.
 */
private static final String DICTIONARY_TABLE_CREATE =
        "CREATE TABLE " + EVENT_TABLE_NAME + " (" + BaseColumns._ID+ " integer primary key autoincrement,"
        + IDEVENT + " integer, "
        + VIEW_TIME + " integer, "
        + UNIQUEID+ " TEXT, "
        + CME + " integer, "
        + PLAYED_TIME + " integer"
        + ");" ;
	
	/**
	 * Used only by onUpgrade, for databases older than version 3.
	 */
	String drop_table = "DROP TABLE "+EVENT_TABLE_NAME;

	@Override
	public void onCreate(SQLiteDatabase db) {
		Log.d("SessionDBOHelper", "create "+DICTIONARY_TABLE_CREATE);
		db.execSQL(DICTIONARY_TABLE_CREATE);
	}

	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVers, int newVers) {
		Log.d("Database", "onUpgrade - oldVers: "+oldVers+" newVersion"+newVers);
		// Databases below version 3 lose every stored session because the table is dropped and
		// rebuilt empty. Version 3 gains the eventcme column; version 4 and later are left untouched.
		if (oldVers < 3){
			db.execSQL(drop_table);	
			
			// Going through onCreate keeps the rebuilt schema identical to a fresh install,
			// eventcme column included.
			onCreate(db);
		} else if (oldVers < 4){
			db.execSQL("ALTER TABLE "+EVENT_TABLE_NAME+" ADD COLUMN "+CME+" integer");
		}
	}
	
/**
 * Inserts a new row from the session's played time, view time and unique id; eventcme is left
 * NULL, and a failed insert is printed and otherwise ignored.
 */
public void saveSession(EsoSession esession, int eventid) {
    	
    	// Gets the data repository in write mode
    	SQLiteDatabase dbWrite = this.getWritableDatabase();
    
    	// Create a new map of values, where column names are the keys
    	ContentValues values = new ContentValues();
    	values.put(IDEVENT, eventid);
    	values.put(PLAYED_TIME, esession.getPlayed_time());
    	values.put(VIEW_TIME, esession.getViewTime());
    	values.put(UNIQUEID, esession.getUniqueId());
    	
    	try{
    		// Insert the new row
    	dbWrite.insertOrThrow(
    			EVENT_TABLE_NAME,
    	         null,
    	         values);
    	}catch(Exception e){
    		e.printStackTrace();
    	}
    	
    }

/**
 * Inserts a row holding only the event id, the credit flag stored as 1 or 0 in eventcme, and _cme
 * in the played_time column, leaving view_time and uniqueid NULL. Example: addSession(12, 30,
 * true) stores eventid 12, eventcme 1, played_time 30.
 */
public void addSession(int eventid, int _cme, boolean cmecredit){
	// Gets the data repository in write mode
	SQLiteDatabase dbWrite = this.getWritableDatabase();
	
	// Create a new map of values, where column names are the keys
	ContentValues values = new ContentValues();
	values.put(IDEVENT, eventid);
	values.put(CME, (cmecredit)?1:0);
	values.put(PLAYED_TIME, _cme);
	
	try{
		// Insert the new row
		dbWrite.insertOrThrow(
				EVENT_TABLE_NAME,
			         null,
			         values);
		}catch(Exception e){
			e.printStackTrace();
		}
}

/**
 * Overwrites unique id, view time and played time on every row whose eventid matches; when no row
 * matches, nothing is inserted and the zero returned by update is discarded.
 */
public void updateSessionData(EsoSession esession, int eventid) {
	
	     	SQLiteDatabase dbWrite = this.getWritableDatabase();
	      	ContentValues values = new ContentValues();
        	values.put(UNIQUEID, esession.getUniqueId());
	         values.put(VIEW_TIME, esession.getViewTime());
	         values.put(PLAYED_TIME, esession.getPlayed_time());
	         try{
	         // Update the row of the given event
	         dbWrite.update(
	         		EVENT_TABLE_NAME,
	                  values, IDEVENT+"="+eventid, null );
	         }catch(Exception e){
	         	e.printStackTrace();
	     }
	      
	}

/**
 * Changes only the uniqueid column of matching rows; the other columns keep their values.
 */
public void updateUniqueId(int eventid, String uniqueid) {
	
    	SQLiteDatabase dbWrite = this.getWritableDatabase();
    	
    	ContentValues values = new ContentValues();
        values.put(UNIQUEID, uniqueid);

        try{
        // Update the row of the given event
        dbWrite.update(
        		EVENT_TABLE_NAME,
                 values, IDEVENT+"="+eventid, null );
        }catch(Exception e){
        	e.printStackTrace();
    }
     
}

/**
 * Changes only played_time, using the same eventid match as updateSessionData.
 */
public void updatePlayedTime(int eventid, int playedtime) {
	
	SQLiteDatabase dbWrite = this.getWritableDatabase();
	
	ContentValues values = new ContentValues();
	values.put(PLAYED_TIME, playedtime);
	
	try{
		// Update the row of the given event
		dbWrite.update(
				EVENT_TABLE_NAME,
				values, IDEVENT+"="+eventid, null );
	}catch(Exception e){
		e.printStackTrace();
	}
	
}

/**
 * Returns true when at least one row has this event id; ok is set only after moveToFirst succeeds,
 * so a failed query also yields false.
 */
public boolean checkSessionExist(int id_session){
   	boolean ok = false;
    
    String selectQuery = "select " + IDEVENT + " from " + EVENT_TABLE_NAME+" where "+IDEVENT+" = "+id_session;
    try{
    SQLiteDatabase dbRead = this.getReadableDatabase();
    Cursor c = dbRead.rawQuery(selectQuery, null);
    if (c.moveToFirst()){
    	ok = true;
    }
    c.close();
    }catch (Exception e) {
        e.printStackTrace();
    }
    return ok;
}

/**
 * Copies view time, unique id and played time from the first matching row into esession and
 * returns that same object, with indices 0 to 2 following the select list order; with no match or
 * an error, esession comes back unchanged.
 */
public EsoSession findSessionEvent(EsoSession esession, int idevent) {
   	
   	String selectQuery = "select " + VIEW_TIME + ", " +  UNIQUEID +", "+PLAYED_TIME + " from " + EVENT_TABLE_NAME+" where "+IDEVENT+" = "+idevent;
   	try{
   	    // Gets the data repository in read mode
   		SQLiteDatabase dbRead = this.getReadableDatabase();
   		Log.d("findSessionEvent", selectQuery);
   		Cursor cursor = dbRead.rawQuery(selectQuery, null);
   		if (cursor.moveToFirst()) {
			esession.setViewTime(cursor.getInt(0));
			esession.setUniqueId(cursor.getString(1));
			esession.setPlayed_time(cursor.getInt(2));
			Log.d("findSessionEvent", "Esession:"+esession.getUniqueId()+" - "+esession.getPlayed_time()+" - "+esession.getViewTime());
		}
   		cursor.close();
   	}catch (Exception e) {
   		e.printStackTrace();
   	}
   	
   	return esession;
   }

}
