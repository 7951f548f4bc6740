/*
 * Keeps upcoming presentations as rows of one table in efuture.db, with the same layout as the
 * saved-presentation table but no PDF path. An Event goes in as flat text with its date as
 * yyyy-MM-dd or "-". The list and topic readers go through the private getEvents queries, which
 * sort the earliest pubdate first. findEvent rebuilds an Event from all columns by idevent, and
 * getMaxDate reports the latest stored date. Lookups key on idevent rather than _id, and
 * fetchEvent is the one reader whose cursor the caller must close.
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
 * DB Helper per la gestione del database delle presentazioni future
 * TABLE_FUTURE(_id, idevent, titolo, discussants, experts, cme, keywords, fromdate, pubdate)
 */
public class FutureEventDBHelper extends EsoFutureDBOpenHelper {

	private static final String EVENT_TABLE_NAME = "table_future";
	private static final String IDEVENT = "idevent";
	private static final String TITLE_EVENT = "titolo";
	private static final String PUBDATE_EVENT = "pubdate";
	private static final String PUBDATE_EVENT_FROM = "fromdate";
	private static final String DISCUSSANTS = "discussants";
	private static final String EXPERTS = "experts";
	private static final String CME = "cme";
	private static final String KEYWORDS = "keywords";

	/**
	 * With no pdffilepath column, findEvent never sets a pdf path on the Event it returns.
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
					PUBDATE_EVENT_FROM + " TEXT, " +
					PUBDATE_EVENT + " DATE);";

	/**
	 * Columns read by getEvents. Discussants and experts need findEvent's all-column query.
	 */
	private static String[] FROM = { IDEVENT, TITLE_EVENT,PUBDATE_EVENT,PUBDATE_EVENT_FROM,CME,KEYWORDS };
	/**
	 * Ascending yyyy-MM-dd text puts the earliest scheduled date first, for example 2020-12-31
	 * before 2021-03-05.
	 */
	private static String ORDER_BY = PUBDATE_EVENT + " ASC";

	public FutureEventDBHelper(Context context) {
		super(context);
	}

	@Override
	public void onCreate(SQLiteDatabase db) {
		db.execSQL(DICTIONARY_TABLE_CREATE);
	}

	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
		// Any version change discards all stored future presentations and recreates the table
		// empty.
		db.execSQL("DROP TABLE IF EXISTS " + EVENT_TABLE_NAME);
		onCreate(db);
	}
	/*
	 * Cancella tutte le presentazioni presenti nel database delle presentazioni future 
	 */	
	public void clearAllEvent(){
		// Empties the table without dropping it, then closes the shared connection; later
		// get*Database calls reopen it.
		SQLiteDatabase db = this.getWritableDatabase();
		String task = "DELETE FROM " + EVENT_TABLE_NAME;
		db.execSQL(task);
		db.close();
	}
	/*
	 * Inserisce una nuova presentazione all'interno del database delle presentazioni future 
	 */
	public void addEvent(Event event) {
		// Appends on every call; adding the same idevent twice leaves two rows, and findEvent
		// reads whichever the query returns first.
		String dateString = "";
		SQLiteDatabase db = getWritableDatabase();
		ContentValues values = new ContentValues();
		values.put(IDEVENT, event.getEvent_id());
		values.put(TITLE_EVENT, event.getName());
		values.put(DISCUSSANTS, event.getDiscussants_tostring());
		values.put(EXPERTS, event.getExperts_tostring());
		// Stored in a TEXT column, so 1 or 2 become the text "1" or "2" that ottienimappa matches.
		values.put(CME, event.getEvent_cme());
		values.put(KEYWORDS, event.getKeywords_tostring());
		values.put(PUBDATE_EVENT_FROM, event.getFrom());
		try {
			SimpleDateFormat sdfTo = new SimpleDateFormat("yyyy-MM-dd");
			// A null or unformattable date ends in the catch, and "-" is stored. findEvent then
			// fails to parse it and leaves the date, discussants and experts unset.
			dateString = sdfTo.format(event.getEvent_date());
			values.put(PUBDATE_EVENT, dateString);
		} catch (Exception e) {
			values.put(PUBDATE_EVENT, "-");
		}
		try {
			// The catch is empty, so a failed insert writes no row and returns normally.
			db.insertOrThrow(EVENT_TABLE_NAME, null, values);
		} catch (Exception e) {
		}
	}
	/*
	 * Estrae dal database i valori idevent, titolo, fromdate e cme utilizzati per caricare lista delle presentazioni disponibili
	 */	
	public ArrayList<HashMap<String, Object>> ottienimappa(String topics) {
		// One map per row with keys idsession (text), titolo, data (the fromdate text) and cme. An
		// exception returns the maps built before it.
		ArrayList<HashMap<String, Object>> data = new ArrayList<HashMap<String, Object>>();
		try {
			Cursor cur=null;
			// "All topics" selects every row. Any other value is a substring filter on keywords,
			// and a null topics throws into the catch, giving an empty list.
			if (topics.equalsIgnoreCase("All topics"))
				{cur = getEvents();}
			else
				{cur = getEvents(topics);}
				 
			if (cur.moveToFirst()) {
		        int titoloColumn = cur.getColumnIndex(TITLE_EVENT);
		        int fromColumn = cur.getColumnIndexOrThrow(PUBDATE_EVENT_FROM);
		    	int idColumn = cur.getColumnIndexOrThrow(IDEVENT);
		    	int cmeColumn = cur.getColumnIndexOrThrow(CME);
	            do {
	        	   HashMap<String, Object> eventMap = new HashMap<String, Object>();
	               String titolo = cur.getString(titoloColumn);
	               String from = cur.getString(fromColumn);
	               String idsession = cur.getString(idColumn);
	               String cme = cur.getString(cmeColumn);
	   			   eventMap.put("idsession", idsession);
	        	   eventMap.put("titolo", titolo);
	        	   eventMap.put("data", from);
	        	   // Three labels: "2" shows as accredited, "1" as in progress, and anything else
	        	   // as a single space. A null cme throws and ends the loop through the catch.
	        	   if (cme.equals("2")) {
	        		   eventMap.put("cme", "CME Accredited");
	   			   } else if (cme.equals("1")){
		   				eventMap.put("cme", "CME in progress");
	   			   } else {
	   				eventMap.put("cme", " ");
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
	/*
	 * Estrae dal database i topics delle presentazioni.
	 */	
	public ArrayList<String> ottienitopics() {
		// Same "#" split, trim and case-insensitive dedup as the saved list. Here rows come
		// earliest first, so each topic keeps the spelling from the earliest event that carries
		// it. "All topics" still goes first.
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
		// Inserted at index 0 even when reading fails, so callers always get at least this entry.
		topics.add(0, "All topics");
		return topics;
	}	
	/*
	 * Estrae dal database le informazioni relative alla presentazione il cui id è stato passato per argomento
	 */
	public Event findEvent(int idevent_tofind) {
		// Returns a blank Event when no row matches. After a mid-way failure, only the fields set
		// before it are filled.
		Event evento = new Event();
		String[] columns = null;
		Cursor cursor = null;
		try {
			SQLiteDatabase db = this.getReadableDatabase();
			// Null columns reads every column, including discussants and experts.
			cursor = db.query(EVENT_TABLE_NAME , columns, IDEVENT + "=" + idevent_tofind, null, null, null, null);
	  	    if (cursor.moveToFirst()) {
		        int titoloColumn = cursor.getColumnIndex(TITLE_EVENT);
		        int pubColumn = cursor.getColumnIndex(PUBDATE_EVENT);
		        int fromColumn = cursor.getColumnIndexOrThrow(PUBDATE_EVENT_FROM);
		        int idColumn = cursor.getColumnIndexOrThrow(IDEVENT);
		        int cmeColumn = cursor.getColumnIndexOrThrow(CME);
		        int expertColumn = cursor.getColumnIndexOrThrow(EXPERTS);
		        int discussantColumn = cursor.getColumnIndexOrThrow(DISCUSSANTS);
	        	evento.setName(cursor.getString(titoloColumn));
	        	evento.setFrom(cursor.getString(fromColumn));
	        	evento.setEvent_id(cursor.getInt(idColumn));
	        	evento.setEvent_cme(cursor.getInt(cmeColumn));
	        	SimpleDateFormat sdfFrom = new SimpleDateFormat("yyyy-MM-dd");
	            // Parsing "-" throws, so the date, discussants and experts stay unset, while name,
	            // from, id and cme are already set.
	            Date data = sdfFrom.parse(cursor.getString(pubColumn));
	        	evento.setEvent_date(data);
	        	evento.setDiscussants_fromstring(cursor.getString(discussantColumn));
	        	evento.setExperts_fromstring(cursor.getString(expertColumn));
	        }
			cursor.close();
		} catch (Exception e) {
			e.printStackTrace();
			// Closes the cursor here because the exception skipped the close in the try.
			if (cursor != null) cursor.close();
		}
		return evento;		
	}		
	/*
	 * Restituisce il cursore con tutte le presentazioni future presenti nella tabella.
	 */	
	public Cursor fetchEvent() {
		// Open cursor over every row in table order; the caller owns it and must close it.
		SQLiteDatabase db = getReadableDatabase();
		Cursor cursor = db.query(EVENT_TABLE_NAME, null, null, null, null, null, null);
		return cursor;
	}
	/*
	 * Restituisce la data di pubblicazione più recente fra quelle presenti nel database delle presentazioni disponibili
	 */	
	public Date getMaxDate() {
		SQLiteDatabase db = this.getReadableDatabase();

	    // Returns the latest pubdate in table_future. Text MAX matches date order for yyyy-MM-dd,
	    // and an empty table or one holding only "-" yields null.
	    String selectQuery = "SELECT MAX("+PUBDATE_EVENT+") AS max_date FROM " + EVENT_TABLE_NAME;

	    Cursor cursor = db.rawQuery(selectQuery, null);
	    Date ladata = null;
	    
	    // MAX always yields one row, so this loop runs once. NULL from an empty table is skipped
	    // by the check below.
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
	        // Releases the cursor and then the connection; the helper reopens the connection on
	        // its next get*Database call.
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
		// Row count taken from a full cursor; any exception leaves 0.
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
	 * Restituisce il cursore con le presentazioni disponibili ordinate per data di pubblicazione crescente.
	 */
	private Cursor getEvents() {
		// Cursor sorted earliest first, for the caller to close.
		SQLiteDatabase db = getReadableDatabase();
		Cursor cursor = db.query(EVENT_TABLE_NAME, FROM, null, null, null, null,ORDER_BY);
		return cursor;
	}	
	private Cursor getEvents(String topics){
		SQLiteDatabase db = getReadableDatabase();
		// The topic is bound as a parameter between % signs. SQLite's LIKE ignores ASCII case, and
		// a % or _ in the topic acts as a wildcard.
		Cursor cursor = db.query(EVENT_TABLE_NAME, FROM, KEYWORDS+" LIKE ?", new String[] { "%"+topics+"%" }, null, null,ORDER_BY);
		return cursor;
		
	}
}
