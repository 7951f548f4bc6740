/*
 * Keeps one record per session (idSession, viewTime, uniqueId) in table_connection inside
 * econnection.db; idSession is the primary key, so each session has at most one row.
 * addItemConnection inserts, updateViewTime overwrites an existing row, findItemConnection reads
 * one row and findAllConnection reads all rows. Each method obtains the database itself through
 * getWritableDatabase or getReadableDatabase. Except for deleteItemConnection, exceptions are
 * caught and printed, so callers see null, an empty list or no change instead of an error.
 */
package com.brivenor.eso.database;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.util.Log;

import com.brivenor.eso.obj.Connection;

import java.util.ArrayList;

public class ConnectionDBHelper extends EsoConnectionDBOpenHelper {

	/**
	 * Making idSession the primary key means a second insert with the same id is rejected.
	 */
	private static final String DICTIONARY_TABLE_CREATE ="CREATE TABLE table_connection (" +
	                "idSession integer primary key, " +
	                "viewTime integer, " +
					"uniqueId text);";

	public ConnectionDBHelper(Context context) {
		super(context);
	}

	@Override
	public void onCreate(SQLiteDatabase db) {
		db.execSQL(DICTIONARY_TABLE_CREATE);
	}

	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion,
						  int newVersion) {
		onCreate(db);
	}

	/**
	 * Writes only idSession and viewTime, so a newly added row has a null uniqueId until
	 * updateViewTime runs. A duplicate idSession makes insertOrThrow throw; the exception is
	 * caught, and the existing row stays unchanged.
	 */
	public void addItemConnection(Connection cn) {

		SQLiteDatabase sqld = this.getWritableDatabase();

		ContentValues values = new ContentValues();

		values.put("idSession", cn.getIdSession());
		values.put("viewTime", cn.getViewTime());

		try {
			sqld.insertOrThrow("table_connection", null, values);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	public void deleteItemConnection(Connection cn){
		SQLiteDatabase sqLiteDatabase = this.getWritableDatabase();

		// Deletes the single row for this session id; errors here are not caught.
		sqLiteDatabase.execSQL("DELETE FROM table_connection WHERE idSession = " + cn.getIdSession());

		sqLiteDatabase.close();
	}

	public void updateViewTime(Connection cn){

		SQLiteDatabase sqlDb = this.getWritableDatabase();

		ContentValues values = new ContentValues();

		values.put("idSession", cn.getIdSession());
		values.put("viewTime", cn.getViewTime());
		values.put("uniqueId", cn.getUniqueId());

		try {

			// update changes only an existing row and returns how many rows matched, which is 0 or
			// 1 given the primary key; it never inserts. The count is logged.
			int nRows = sqlDb.update("table_connection", values, "idSession=" + cn.getIdSession(), null);
			Log.d("updateViewTime", String.valueOf(nRows));

		} catch (Exception e){

			e.printStackTrace();

		}

	}

	/**
	 * Returns null when no row has this id or when the query throws.
	 */
	public Connection findItemConnection(int idSession) {

		SQLiteDatabase sqLiteDatabase;
		Connection connection = null;
		try {
			sqLiteDatabase = this.getReadableDatabase();

			String where = "idSession=" + idSession;

			Cursor cursor = sqLiteDatabase.query(
					"table_connection", null, where, null,
					null, null, null);

			if (cursor.moveToFirst()) {
				connection = new Connection();

				// Columns are looked up by name here, so this method does not depend on column
				// order, unlike cursorConnection.
				int idSessionColl = cursor.getColumnIndex("idSession");
				int viewTimeCol = cursor.getColumnIndex("viewTime");
				int uniqueIdCol = cursor.getColumnIndex("uniqueId");

				connection.setIdSession(cursor.getInt(idSessionColl));
				connection.setViewTime(cursor.getInt(viewTimeCol));
				connection.setUniqueId(cursor.getString(uniqueIdCol));


			}
			cursor.close();

		} catch (Exception e) {
			e.printStackTrace();
		}

		return connection;
	}

	public ArrayList<Connection> findAllConnection(){

		SQLiteDatabase sqLiteDatabase;
		ArrayList<Connection> lConnection = new ArrayList<>();

		try {
			sqLiteDatabase = this.getReadableDatabase();

			Cursor cursor;

			String query = "select " +
					"c.idSession, " +
					"c.viewTime, " +
					"c.uniqueId" +
					" from table_connection c";

			cursor = sqLiteDatabase.rawQuery(query,null);

			// On an empty table moveToFirst fails and isAfterLast is true, so the loop is skipped
			// and an empty list is returned.
			cursor.moveToFirst();

			while (!cursor.isAfterLast()){

				lConnection.add(cursorConnection(cursor));

				cursor.moveToNext();
			}

			cursor.close();

		} catch (Exception e){
			e.printStackTrace();
		}
		return lConnection;
	}

	private Connection cursorConnection(Cursor cursor){

		Connection connection;

		connection = new Connection();

		// These fixed indices match the column order of the select in findAllConnection
		// (idSession, viewTime, uniqueId); reordering that select requires changing them.
		int idSessionCol = 0;
		int viewTimeCol = 1;
		int uniqueIdCol = 2;

		connection.setIdSession(cursor.getInt(idSessionCol));
		connection.setViewTime(cursor.getInt(viewTimeCol));
		connection.setUniqueId(cursor.getString(uniqueIdCol));

		return connection;
	}

}
