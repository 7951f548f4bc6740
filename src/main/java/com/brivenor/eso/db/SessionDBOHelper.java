package com.brivenor.eso.db;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.provider.BaseColumns;

/**
 * DB Helper per la gestione del database delle presentazioni riprodotte
 * SESSION_EVENT(_id, idevent, cme, played_time)
 */
public class SessionDBOHelper extends EsoDBOpenHelper {

	/**
	 * One row per played presentation. cme is stored as 0 or 1, and played_time as an integer
	 * duration.
	 */
	private static final String EVENT_TABLE_NAME = "session_event";
	private static final String IDEVENT = "idevent";
	private static final String PLAYED_TIME = "played_time";
	private static final String CME = "cme";
	/**
	 * idevent is not unique. Calling addSession twice gives two rows, the finders read the first,
	 * and the updates change both.
	 */
	private static final String DICTIONARY_TABLE_CREATE =
			"CREATE TABLE " + EVENT_TABLE_NAME + " (" +
					BaseColumns._ID + " integer primary key autoincrement," +
					IDEVENT + " integer, " +
					CME + " integer, " +
					PLAYED_TIME + " integer);";

	private static String[] FROM = { IDEVENT, PLAYED_TIME ,CME };

	public SessionDBOHelper(Context context) {
		super(context);
	}
	
	@Override
	public void onCreate(SQLiteDatabase db) {
		db.execSQL(DICTIONARY_TABLE_CREATE);
	}

	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
		// A version change drops every recorded session.
		db.execSQL("DROP TABLE IF EXISTS " + EVENT_TABLE_NAME);
		onCreate(db);
	}
	/*
	 * Cancella tutte le sessioni registrate nel database 
	 */	
	public void clearAllEvent(){
		SQLiteDatabase db = this.getWritableDatabase();
		String task = "DELETE FROM " + EVENT_TABLE_NAME;
		db.execSQL(task);
		db.close();
	}
	/*
	 * Registra la presentazione eseguita e l'eventuale valore di cme da applicare all'evento.
	 */
	public void addSession(int idevento, int durata, boolean cme) {
		// Stores 1 for true and 0 for false. There is no check for an existing row, and insert
		// failures are swallowed.
		int intcme = 0;
		if (cme == true)
			intcme = 1;
		SQLiteDatabase db = getWritableDatabase();
		ContentValues values = new ContentValues();
		values.put(IDEVENT, idevento);
		values.put(CME, intcme);
		values.put(PLAYED_TIME, durata);
		try {
			db.insertOrThrow(EVENT_TABLE_NAME, null, values);
		} catch (Exception e) {
		}
	}
	/**
	 * Aggiorna la durata e il valore di CME della presentazione di cui viene passato l'idevento
	 * @param idevent_tofind ID dell'evento da aggiornare.
	 * @param durata Nuova durata, che sostituisce quella attuale.
	 * @param cme Da attribuire all'evento
	 */ 
	public void updateSession(int idevent_tofind, int durata, boolean cme) {
		// Only rows that already exist are changed. For an unknown id nothing happens, so
		// addSession has to run first.
		int intcme = 0;
		if (cme == true)
			intcme = 1;
		SQLiteDatabase db = getWritableDatabase();
		ContentValues values = new ContentValues();
		values.put(CME, intcme);
		values.put(PLAYED_TIME, durata);
		try {
			db.update(EVENT_TABLE_NAME, values, IDEVENT + "=" + idevent_tofind, null);
		} catch (Exception e) {
		}
	}	
	
	/**
	 * Aggiorna la durata della presentazione di cui viene passato l'idevento
	 * @param idevent_tofind ID dell'evento da aggiornare.
	 * @param durata Nuova durata.
	 */ 
	public void updatePlayedTime(int idevent_tofind, int durata) {
		// Overwrites the stored duration rather than adding to it. Nothing happens for an unknown
		// id.
		SQLiteDatabase db = getWritableDatabase();
		ContentValues values = new ContentValues();
		values.put(PLAYED_TIME, durata);
		try {
			db.update(EVENT_TABLE_NAME, values, IDEVENT + "=" + idevent_tofind, null);
		} catch (Exception e) {
		}
	}	
	/**
	 * Aggiorna il valore di CME applicato all'utente per la presentazione.
	 * @param idevent_tofind ID dell'evento da aggiornare.
	 * @param cme Da attribuire all'evento
	 */ 
	public void updateCMEValue(int idevent_tofind, boolean cme) {
		// Leaves played_time untouched. Nothing happens for an unknown id.
		int intcme = 0;
		if (cme == true)
			intcme = 1;
		SQLiteDatabase db = getWritableDatabase();
		ContentValues values = new ContentValues();
		values.put(CME, intcme);
		try {
			db.update(EVENT_TABLE_NAME, values, IDEVENT + "=" + idevent_tofind, null);
		} catch (Exception e) {
		}
	}	
	/**
	 * Restituisce la durata riprodotta registrata per la presentazione
	 * @param idevent_tofind ID dell'evento da cercare.
	 * @return Restituisce la durata registrata, 0 se l'evento non è presente.
	 */ 
	public int findDurataEvent(int idevent_tofind) {
		// Returns 0 both when the id is absent and on failure, so a missing row cannot be told
		// from a zero duration.
		int tempo = 0;
		String[] columns = null;
		try {
			SQLiteDatabase db = this.getReadableDatabase();
			Cursor cursor = db.query(EVENT_TABLE_NAME, columns, IDEVENT + "=" + idevent_tofind, null, null, null, null);
			if (cursor.moveToFirst()) {
				int durata_colonna = cursor.getColumnIndex(PLAYED_TIME);
				tempo = cursor.getInt(durata_colonna);
			}
			cursor.close();
		} catch (Exception e) {
			e.printStackTrace();
		}
		return tempo;		
	}
	/**
	 * Verifica se alla presentazione corrente compete il cme
	 * @param idevent_tofind ID dell'evento da cercare.
	 * @return Restituisce true se alla presentazione compete il CME.
	 */ 
	public boolean findEcmEvent(int idevent_tofind) {
		boolean cme = false;
		String[] columns = null;
		try {
			SQLiteDatabase db = this.getReadableDatabase();
			Cursor cursor = db.query(EVENT_TABLE_NAME, columns, IDEVENT + "=" + idevent_tofind, null, null, null, null);
			if (cursor.moveToFirst()) {
				int cme_colonna = cursor.getColumnIndex(CME);
				int cm = cursor.getInt(cme_colonna);
				// Any positive stored value counts as true, not only 1.
				if (cm > 0) { // 0 == false, 1 == true
					cme = true;
				}
			}
			cursor.close();
		} catch (Exception e) {
			e.printStackTrace();
		}
		return cme;		
	}	
	/*
	 * Restituisce il cursore con tutte le sessioni presenti nella tabella.
	 */	
	public Cursor fetchEvent() {
		// The caller owns the returned cursor and must close it.
		SQLiteDatabase db = getReadableDatabase();
		Cursor cursor = db.query(EVENT_TABLE_NAME, null, null, null, null, null, null);
		return cursor;
	}
}
