/*
 * Keeps keyword id and label pairs in a single table: addKeyword inserts a pair, findKeyword reads
 * one back by id, and clearAllKeywords deletes them all. onUpgrade drops and recreates the table,
 * so every stored keyword is lost on a version change and has to be added again.
 */
package com.brivenor.eso.database;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.brivenor.eso.obj.Keywords;

public class KeywordsDBHelper extends EsoKeywordsDBOpenHelper {
	
	/*sqlite db parm*/
	private static final String DICTIONARY_TABLE_CREATE = "CREATE TABLE table_keywords (_id integer primary key,id integer, label TEXT);";

	public KeywordsDBHelper(Context context) {
		super(context);
	}

	@Override
	public void onCreate(SQLiteDatabase db) {
		db.execSQL(DICTIONARY_TABLE_CREATE);
	}

	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
		// The table is rebuilt from scratch rather than migrated.
		db.execSQL("DROP TABLE IF EXISTS table_keywords");
		onCreate(db);
	}
	
	public void clearAllKeywords(){
		SQLiteDatabase db = this.getWritableDatabase();
		db.execSQL("DELETE FROM table_keywords");
		db.close();
	}
	// Adding new keyword
    public void addKeyword(Keywords keyword) {
    	SQLiteDatabase db = this.getWritableDatabase();
    	ContentValues values = new ContentValues();
    	values.put("id", keyword.getId());
    	values.put("label", keyword.getLabel());
    	
    	try{
    		// _id is not supplied, so SQLite assigns it. The id column has no constraint, which
    		// means the same id can be inserted twice. Insert errors are printed and ignored.
    		db.insertOrThrow("table_keywords", null, values);
    	}catch(Exception e){
			e.printStackTrace();
		}
    }
    /**
     * Reads values by position, so the cursor must have id in column 0 and label in column 1.
     */
    private Keywords cursorToKeywords(Cursor cursor) {
		Keywords kwrd = new Keywords();

		kwrd.setId(cursor.getInt(0));
		kwrd.setLabel(cursor.getString(1));
		kwrd.setSelected(false);
		return kwrd;
	}
    
    /**
     * Never returns null. When no row matches or an exception occurs, it returns an empty Keywords
     * with no id or label set.
     */
    public Keywords findKeyword(int id){
    	Keywords kl = new Keywords();
    	try{
    		SQLiteDatabase db = this.getReadableDatabase();
    		//Getting From DB keyword with id
    		// Specify the where clause that will limit our results.
    		Cursor cursor = db.query("table_keywords", null, "id="+id, null,
    				null, null, null);
    		if (cursor.moveToFirst()) {
    			//estraggo gli indici cosi da poter estrarre il campo interessato dal record
    			int id_index = cursor.getColumnIndex("id");
    			int label_index = cursor.getColumnIndex("label");
    			//estraggo il dato puntato dagli indici precedentemente trovati
    			int kid = cursor.getInt(id_index);
    			String label = cursor.getString(label_index);
    			kl.setId(kid);
    			kl.setLabel(label);
    			// Keywords that come back from the table always start out not favourite and not
    			// selected.
    			kl.setFavourite(false);
    			kl.setSelected(false);
    			

    		}
    		cursor.close();
    	}catch(Exception e){
    		e.printStackTrace();
    	}
		return kl;
    }

}
