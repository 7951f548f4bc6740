/*
 * Caches speaker records in one SQLite table from the speaker open helper, looked up by speakerid
 * rather than the local _ID. Speakers are inserted one at a time with addSpeaker, read with
 * findSpeak, and removed singly or all at once. Any upgrade drops and recreates the table, so
 * stored speakers are lost and must be added again. clearAllSpeak and deleteSpeaker close the
 * database handle after their statement, while addSpeaker and findSpeak leave it open.
 */
package com.brivenor.eso.database;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.provider.BaseColumns;

import com.brivenor.eso.obj.Speaker;

public class SpeakerDBHelper extends EsoSpeakerDBOpenHelper{
	private static final String SPAKER_TABLE_NAME = "table_speaker";
	private static final String SPAKER_ID = "speakerid";
	private static final String NAME = "name";
	private static final String SURNAME = "surname";
	private static final String WORK = "work";
	private static final String CITY = "city";
	private static final String NATION = "nation";
	private static final String PIC = "pic";
	
	public SpeakerDBHelper(Context context) {
		super(context);
	}
	/**
	 * _ID is a plain integer primary key without autoincrement, and speakerid has no unique
	 * constraint, so adding the same speaker twice creates two rows.
	 */
	private static final String DICTIONARY_TABLE_CREATE =
            "CREATE TABLE " + SPAKER_TABLE_NAME + " (" + BaseColumns._ID+ " integer primary key,"
            + SPAKER_ID + " integer, "
            + NAME+ " TEXT, "
            + SURNAME + " TEXT, "
            + WORK + " TEXT, "
            + CITY + " TEXT, "
            + NATION + " TEXT, "
            + PIC + " TEXT"
            + ");" ;
	
	@Override
	public void onCreate(SQLiteDatabase db) {
		db.execSQL(DICTIONARY_TABLE_CREATE);
	}

	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
		// IF EXISTS lets the drop succeed even when the table was never created.
		db.execSQL("DROP TABLE IF EXISTS " + SPAKER_TABLE_NAME);
		onCreate(db);		
	}
	
	/**
	 * Deletes every row but keeps the table and its schema.
	 */
	public void clearAllSpeak(){
    	 SQLiteDatabase db = this.getWritableDatabase();
         db.execSQL("DELETE FROM " + SPAKER_TABLE_NAME);
         db.close();
    }

	public void deleteSpeaker(String sid){
		SQLiteDatabase db= this.getWritableDatabase();
		// The id is bound as a parameter instead of concatenated; SQLite applies the column's
		// integer affinity to the bound text, so "7" matches speakerid 7.
		db.execSQL("DELETE FROM " + SPAKER_TABLE_NAME + " WHERE " + SPAKER_ID + " = ?", new Object[]{sid});
		db.close();
	}

	/**
	 * Inserts one row per call without checking for an existing speakerid; a failed insert is
	 * printed and skipped.
	 */
	public void addSpeaker (Speaker speaker) {
		
		// Gets the data repository in write mode
		SQLiteDatabase db = this.getWritableDatabase();
		
		// Create a new map of values, where column names are the keys
		ContentValues values = new ContentValues();
		values.put(SPAKER_ID, speaker.getSpeakerid());
		values.put(NAME, speaker.getName());
		values.put(SURNAME, speaker.getSurname());
		values.put(WORK, speaker.getWork());
		values.put(CITY, speaker.getCity());
		values.put(NATION, speaker.getNation());
		values.put(PIC, speaker.getPic());

		try{
		// Insert the new row
		    db.insertOrThrow(
			     SPAKER_TABLE_NAME,
		          null,
		          values);
		}catch(Exception e){
		 	e.printStackTrace();
		
		 }
	}	
	 
	/**
	 * Always returns a Speaker: filled from the first row with this speakerid, or left as just
	 * constructed when nothing matches or the query fails.
	 */
	public Speaker findSpeak(int idSpeaker) {
		Speaker speaker = new Speaker();
		try{
			SQLiteDatabase db = this.getReadableDatabase();
			Cursor cursor = db.query(
					SPAKER_TABLE_NAME,  // The table to query
			    null,               // The columns to return
			    SPAKER_ID+"="+idSpeaker,                // The columns for the WHERE clause
			    null,            // The values for the WHERE clause
			    null,                   // don't group the rows
			    null,                   // don't filter by row groups
			    null               // The sort order
			    );
			
			if (cursor.moveToFirst()) {
				// With null columns every column is returned, so indices are looked up by name;
				// getColumnIndex returns -1 for a missing column, while the getColumnIndexOrThrow
				// calls throw instead.
				int ispeakerid = cursor.getColumnIndex(SPAKER_ID);
				int iname = cursor.getColumnIndex(NAME);
				int isurname = cursor.getColumnIndexOrThrow(SURNAME);
				int iwork = cursor.getColumnIndexOrThrow(WORK);
				int icity = cursor.getColumnIndexOrThrow(CITY);
				int ination = cursor.getColumnIndexOrThrow(NATION);
				int ipic = cursor.getColumnIndexOrThrow(PIC);

				speaker.setSpeakerid(cursor.getInt(ispeakerid));
				speaker.setName(cursor.getString(iname));
				speaker.setSurname(cursor.getString(isurname));
				speaker.setWork(cursor.getString(iwork));
				speaker.setCity(cursor.getString(icity));
				speaker.setNation(cursor.getString(ination));
				speaker.setPic(cursor.getString(ipic));
			}
			cursor.close();
			
		}catch (Exception e) {
			e.printStackTrace();
		}
		return speaker;
	}

}
