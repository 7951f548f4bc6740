/*
 * Saves downloaded presentations as rows of one table in e_eeso.db and reads them back for the
 * list screens. An Event goes in as flat text, with its date written as yyyy-MM-dd or "-". List
 * rows and topic names come out through the private getEvents queries, newest pubdate first, while
 * a single presentation is rebuilt from all columns by idevent. Every lookup and update keys on
 * the idevent column rather than _id. Most methods open and close their own cursor; fetchEvent
 * hands an open cursor to its caller.
 */
package com.brivenor.eso.db;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.provider.BaseColumns;

import com.brivenor.eso.obj.Event;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;

/**
 * DB Helper per la gestione del database delle presentazioni
 * TABLE_EVENT(_id, idevent, titolo, discussants, experts, cme, keywords, pdffilepath, fromdate, pubdate)
 */
public class EventDBHelper extends EsoEventDBOpenHelper {

	private static final String EVENT_TABLE_NAME = "table_event";
	private static final String IDEVENT = "idevent";
	private static final String TITLE_EVENT = "titolo";
	private static final String PUBDATE_EVENT = "pubdate";
	private static final String PUBDATE_EVENT_FROM = "fromdate";
	private static final String DISCUSSANTS = "discussants";
	private static final String EXPERTS = "experts";
	private static final String CME = "cme";
	private static final String KEYWORDS = "keywords";
	private static final String PDF_FILE_PATH = "pdffilepath";

	/**
	 * pubdate holds yyyy-MM-dd text or "-". The discussants, experts and keywords columns hold the
	 * strings made by Event's *_tostring methods and are read back with the *_fromstring setters.
	 */
	private static final String DICTIONARY_TABLE_CREATE =
			"CREATE TABLE " + EVENT_TABLE_NAME + " (" +
					BaseColumns._ID + " integer primary key autoincrement," +
					IDEVENT + " integer, " +
					TITLE_EVENT + " TEXT, " +
					DISCUSSANTS + " TEXT, " +
					EXPERTS + " TEXT, " +
					CME + " TEXT, " +
					KEYWORDS + " TEXT, " +
					PDF_FILE_PATH + " TEXT, " +
					PUBDATE_EVENT_FROM + " TEXT, " +
					PUBDATE_EVENT + " DATE);";

	/**
	 * Columns returned by getEvents. Discussants and experts are left out, so only findEvent, with
	 * its all-column query, can rebuild those lists.
	 */
	private static String[] FROM = { IDEVENT, TITLE_EVENT, PUBDATE_EVENT,PUBDATE_EVENT_FROM,CME,KEYWORDS, PDF_FILE_PATH };
	/**
	 * Descending order on yyyy-MM-dd text equals newest-first date order, for example 2021-03-05
	 * before 2020-12-31.
	 */
	private static String ORDER_BY = PUBDATE_EVENT + " DESC";

	public EventDBHelper(Context context) {
		super(context);
	}

	@Override
	public void onCreate(SQLiteDatabase db) {
		// SQLiteOpenHelper calls this only when the database file does not exist yet.
		db.execSQL(DICTIONARY_TABLE_CREATE);
	}

	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
		// Any version change drops every stored presentation and recreates the table empty.
		db.execSQL("DROP TABLE IF EXISTS " + EVENT_TABLE_NAME);
		onCreate(db);
	}
	/*
	 * Cancella tutte le presentazioni presenti nel database
	 */	
	public void clearAllEvent(){
		// Deletes all rows but keeps the table. AUTOINCREMENT keeps its counter, so new _id values
		// continue from the old highest.
		SQLiteDatabase db = this.getWritableDatabase();
		String task = "DELETE FROM " + EVENT_TABLE_NAME;
		db.execSQL(task);
		// Closes the helper's shared connection; the next getWritableDatabase or
		// getReadableDatabase call reopens it.
		db.close();
	}
	/*
	 * Inserisce una nuova presentazione all'interno del database delle presentazioni salvate  
	 */
	public void addEvent(Event event) {
		// Each call appends a row; nothing checks idevent, so adding the same event twice gives
		// two rows and the idevent lookups see whichever comes back first.
		String dateString = "";
		SQLiteDatabase db = getWritableDatabase();
		ContentValues values = new ContentValues();
		values.put(IDEVENT, event.getEvent_id());
		values.put(TITLE_EVENT, event.getName());
		values.put(DISCUSSANTS, event.getDiscussants_tostring());
		values.put(EXPERTS, event.getExperts_tostring());
		// The column is TEXT, so an integer 2 is stored as the text "2", which is the form
		// ottienimappa compares against.
		values.put(CME, event.getEvent_cme());
		values.put(KEYWORDS, event.getKeywords_tostring());
		values.put(PDF_FILE_PATH, event.getPdffilepath());
		values.put(PUBDATE_EVENT_FROM, event.getFrom());
		try {
			// If the date cannot be formatted, "-" is stored. findEvent then fails to parse it,
			// and getMaxDate returns null only when every row has "-" or there is no row.
			SimpleDateFormat sdfTo = new SimpleDateFormat("yyyy-MM-dd");
			// yyyy-MM-dd keeps text order equal to date order, which ORDER_BY and getMaxDate rely
			// on.
			dateString = sdfTo.format(event.getEvent_date());
			values.put(PUBDATE_EVENT, dateString);
		} catch (Exception e) {
			values.put(PUBDATE_EVENT, "-");
		}
		try {
			// The catch is empty, so if the insert fails the method returns normally and no row is
			// written.
			db.insertOrThrow(EVENT_TABLE_NAME, null, values);
		} catch (Exception e) {
		}
	}
	/*
	 * Estrae dal database i valori idevent, titolo, fromdate e cme utilizzati per caricare lista delle presentazioni disponibili
	 */	
	public ArrayList<HashMap<String, Object>> ottienimappa(String topics) {
		// Builds one map per row with keys idsession, titolo, data (the fromdate text) and cme. On
		// any exception it returns the maps built so far, possibly none.
		ArrayList<HashMap<String, Object>> data = new ArrayList<HashMap<String, Object>>();
		try {
			Cursor cur=null;
			// "All topics" is the entry ottienitopics puts first, so choosing it skips filtering.
			// A null topics throws here, and the catch returns an empty list.
			if (topics.equalsIgnoreCase("All topics"))
				{cur = getEvents();}
			else
				{cur = getEvents(topics);}
				 
			// An empty result makes moveToFirst false, so the list comes back empty.
			if (cur.moveToFirst()) {
		        int titoloColumn = cur.getColumnIndex(TITLE_EVENT);
		        int fromColumn = cur.getColumnIndexOrThrow(PUBDATE_EVENT_FROM);
		    	int idColumn = cur.getColumnIndexOrThrow(IDEVENT);
		    	int cmeColumn = cur.getColumnIndexOrThrow(CME);
	            do {
	        	   HashMap<String, Object> eventMap = new HashMap<String, Object>();
	               String titolo = cur.getString(titoloColumn);
	               String from = cur.getString(fromColumn);
	               // idevent is read with getString, so idsession in each map is a String such as
	               // "42", not a number.
	               String idsession = cur.getString(idColumn);
	               String cme = cur.getString(cmeColumn);
	   			   eventMap.put("idsession", idsession);
	        	   eventMap.put("titolo", titolo);
	        	   eventMap.put("data", from);
	        	   // Only the text "2" is labelled accredited; "1" and every other value show "-".
	        	   // A null cme throws here, and the catch returns the rows added before it.
	        	   if (cme.equals("2")) {
	        		   eventMap.put("cme", "CME Accredited");
	   			   } else {
	   				eventMap.put("cme", "-");
	   			   }
	   			   data.add(eventMap);
	            } while (cur.moveToNext());
	        }
		    cur.close();
		} catch (Exception e) {
			e.printStackTrace();
		}
		return data;	
	}	
	
	/**
	 * Sets pdffilepath on every row with that idevent. No match changes nothing, and a failure is
	 * dropped by the empty catch.
	 */
	public void updatePdfpath(int idevent_tofind, String pdfpath) {
		SQLiteDatabase db = getWritableDatabase();
		ContentValues values = new ContentValues();
		values.put(PDF_FILE_PATH, pdfpath);
		try {
			db.update(EVENT_TABLE_NAME, values, IDEVENT + "=" + idevent_tofind, null);
		} catch (Exception e) {
		}
	}	
	
	/**
	 * Always returns an Event object. With no matching row it is a blank new Event, and if a step
	 * fails partway it keeps only the fields set before the failure.
	 */
	public Event findEvent(int idevent_tofind) {
		Event evento = new Event();
		String[] columns = null;
		Cursor cursor = null;
		try {

			SQLiteDatabase db = this.getReadableDatabase();
			// Null columns selects every column, including discussants and experts that getEvents
			// omits.
			cursor = db.query(EVENT_TABLE_NAME , columns, IDEVENT + "=" + idevent_tofind, null, null, null, null);
	  	    if (cursor.moveToFirst()) {
		        int titoloColumn = cursor.getColumnIndex(TITLE_EVENT);
		        int pubColumn = cursor.getColumnIndex(PUBDATE_EVENT);
		        int fromColumn = cursor.getColumnIndexOrThrow(PUBDATE_EVENT_FROM);
		        int idColumn = cursor.getColumnIndexOrThrow(IDEVENT);
		        int cmeColumn = cursor.getColumnIndexOrThrow(CME);
		        int expertColumn = cursor.getColumnIndexOrThrow(EXPERTS);
		        int discussantColumn = cursor.getColumnIndexOrThrow(DISCUSSANTS);
		        int pdfColumn = cursor.getColumnIndex(PDF_FILE_PATH);
		        	evento.setName(cursor.getString(titoloColumn));
		        	evento.setFrom(cursor.getString(fromColumn));
		        	evento.setEvent_id(cursor.getInt(idColumn));
		        	evento.setEvent_cme(cursor.getInt(cmeColumn));
		        	evento.setPdffilepath(cursor.getString(pdfColumn));
		        	SimpleDateFormat sdfFrom = new SimpleDateFormat("yyyy-MM-dd");
		            // A stored "-" throws ParseException here. The Event then has name, from, id,
		            // cme and pdf path, but no date, discussants or experts.
		            Date data = sdfFrom.parse(cursor.getString(pubColumn));
		        	evento.setEvent_date(data);
		        	evento.setDiscussants_fromstring(cursor.getString(discussantColumn));
		        	evento.setExperts_fromstring(cursor.getString(expertColumn));
	        }
			cursor.close();
		} catch (Exception e) {
			e.printStackTrace();
			// Closes the cursor whose close in the try block was skipped by the exception.
			if (cursor != null) cursor.close();
		}
		return evento;		
	}		
	/*
	 * Restituisce il cursore con tutte le presentazioni presenti nella tabella.
	 */	
	public Cursor fetchEvent() {
		// Returns an open cursor over all rows and columns in table order; the caller must close
		// it, as numerooggetti does.
		SQLiteDatabase db = getReadableDatabase();
		Cursor cursor = db.query(EVENT_TABLE_NAME, null, null, null, null, null, null);
		return cursor;
	}
	/*
	 * Verifica se la presentazione di cui viene passato l'id è già presente all'interno della lista delle presentazioni disponibili
	 */	
	public boolean isPresentEvent(int idevent_tofind){
		// True when at least one row has this idevent; a read error also gives false.
		boolean exist = false;
		String[] columns = null; 
		try {
			SQLiteDatabase db = this.getReadableDatabase();
			Cursor cursor = db.query(EVENT_TABLE_NAME, columns, IDEVENT + "=" + idevent_tofind, null, null, null, null);
			if (cursor.moveToFirst()) {
				exist = true;
			} else {
			    exist = false;
			}
			cursor.close();
		} catch (Exception e) {
			e.printStackTrace();
		}
		return exist;
	}
	/*
	 * Estrae dal database i topics delle presentazioni.
	 */	
	public ArrayList<String> ottienitopics() {
		// Splits each row's keywords on "#", trims each piece and keeps the first spelling of each
		// topic, ignoring case. Rows "Lung # Breast" then "breast#Colon" give All topics, Lung,
		// Breast, Colon. An empty keywords string adds an empty topic.
		ArrayList<String> topics = new ArrayList<String>();
		try {
			Cursor cur = getEvents();
			if (cur.moveToFirst()) {
		        int topicsColumn = cur.getColumnIndex(KEYWORDS);
	            do {
		              String curtopics = cur.getString(topicsColumn);
		              
		              if (curtopics!=null) {
		            	  String[] atopic = curtopics.split("#");
		            	  for (int i=0;i<atopic.length;i++){
		            		  String ct = atopic[i].trim();
		            		  // Controllo che il topics non sia già stato inserito
		            		  boolean find = false;
		            		  // Case-insensitive scan of the topics kept so far. Later variants
		            		  // such as "BREAST" are dropped in favour of the first one seen.
		            		  for (int j=0;j<topics.size();j++) {
		            			  String existent_topics = topics.get(j).trim();
		            			  if (existent_topics.equalsIgnoreCase(ct))
		            				  find =true;
		            		  }
		            		  if (!find){		            		  
		            			  topics.add(ct);
		            		  }
		            	  }
		              }
	            } while (cur.moveToNext());
		    }
			cur.close();
		} catch (Exception e) {
			e.printStackTrace();
		}
		// Added at index 0 even after a read error, so the list always has at least this entry,
		// which ottienimappa treats as no filter.
		topics.add(0, "All topics");
		return topics;
	}	
	
	
	/*
	 * Restituisce la data di pubblicazione più recente fra quelle presenti nel database delle presentazioni disponibili
	 */	
	public Date getMaxDate() {

		SQLiteDatabase db = this.getReadableDatabase();

	    // MAX compares the stored text. Because "-" sorts below any digit, a "-" row never beats a
	    // real yyyy-MM-dd date.
	    String selectQuery = "SELECT MAX("+PUBDATE_EVENT+") AS max_date FROM " + EVENT_TABLE_NAME;

	    Cursor cursor = db.rawQuery(selectQuery, null);
	    Date ladata = null;
	    
	    // An aggregate query returns exactly one row, so the loop body runs once. MAX over no rows
	    // gives NULL, which the null check skips.
	    if (cursor.moveToFirst()) {
	        do {

	         SimpleDateFormat sdfFrom = new SimpleDateFormat("yyyy-MM-dd");
	         try{
	        	 if (cursor.getString(0) != null)
	        		 ladata = sdfFrom.parse(cursor.getString(0));
	         } catch (ParseException e) {
	        	 ladata = null;  
	         }

	        } while (cursor.moveToNext());
	        // The cursor and then the connection are released. The connection reopens on the next
	        // get*Database call.
	        cursor.deactivate();
	        cursor.close();
	        db.close();
	    }
	    return ladata;
	}	
	
	/*
	 * Restituisce il numero di righe della tabella
	 */	
	public int numerooggetti(){
		// Counts rows by opening a full cursor over the table; any error returns 0.
		int nogg = 0;
		try{
			Cursor cursor = this.fetchEvent();
			nogg = cursor.getCount();
			cursor.deactivate();
			cursor.close();
		}catch (Exception e) 
		{
		}
		return nogg;
	}
	/*
	 * Restituisce il cursore con le presentazioni disponibili ordinate per data di pubblicazione decrescente.
	 */
	private Cursor getEvents() {
		// The caller must close the returned cursor, as ottienimappa and ottienitopics do.
		SQLiteDatabase db = getReadableDatabase();
		Cursor cursor = db.query(EVENT_TABLE_NAME, FROM, null, null, null, null,ORDER_BY);
		return cursor;
	}	
	private Cursor getEvents(String topics){
		SQLiteDatabase db = getReadableDatabase();
		// The topic is bound inside %…%, so "Lung" also matches keywords such as "Lung
		// cancer#Other". SQLite's LIKE ignores ASCII case, and % or _ inside the topic act as
		// wildcards.
		Cursor cursor = db.query(EVENT_TABLE_NAME, FROM, KEYWORDS+" LIKE ?", new String[] { "%"+topics+"%" }, null, null,ORDER_BY);
		return cursor;
		
	}
}
