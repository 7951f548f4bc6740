/*
 * Stores events in one SQLite table and rebuilds Event objects from its rows, on top of an open
 * helper base class that decides when onCreate and onUpgrade run. addEvent flattens an Event into
 * one row: list fields go in as strings from the Event's own to-string methods, and the date is
 * saved as yyyy-MM-dd text. ottieniNewmappa reads many rows through getEventsFilter with an
 * optional keyword filter, newest first, and findEvent reads one row by event id. Rows are matched
 * on the eventid column, which has no unique constraint, so adding the same id twice keeps two
 * rows unless clearEventById runs first.
 */
package com.brivenor.eso.database;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.util.Log;

import com.brivenor.eso.obj.Event;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Set;

public class EventDBHelper extends EsoEventDBOpenHelper {	
	// tabella eventi 
	private static final String EVENT_TABLE_NAME = "table_event";
	/**
	 * Column names. eventid holds the event's own id and is separate from the autoincrement _id
	 * key that SQLite assigns.
	 */
	private static final String IDEVENT = "eventid";
	private static final String TITLE_EVENT = "titolo";
	private static final String DESCRIPTION = "description";
	private static final String DISCUSSANTS = "discussants";
	private static final String EXPERTS = "experts";
	private static final String CME = "eventcme";
	private static final String PDF_FILE_URL ="pdffileurl";
	private static final String START_EVENT = "startevent";
	private static final String END_EVENT = "endevent";
	private static final String CMECOLOR = "cmecolor";
	/**
	 * eventdate keeps the date text exactly as the Event gives it, while d_eventdate keeps a
	 * yyyy-MM-dd form that is only used to sort rows.
	 */
	private static final String EVENT_DATE = "eventdate";
	private static final String D_EVENT_DATE = "d_eventdate";
	private static final String PRESENTERS = "presenters";
	private static final String KEYWORDS = "keywords";
	private static final String TYPE = "type";
	private static final String NUMBER = "number";
	/**
	 * SQLite has no real boolean type, so the BOOLEAN columns hold 1 or 0; the readers turn any
	 * value above 0 into true.
	 */
	private static final String IS_SLIDE_ONLY = "isSlidesonly";
	private static final String CMEDESC= "cmedesc";
	private static final String COLOR = "color";
	private static final String STREAM_LINK = "streamlink";
	private static final String DOWNLOAD_LINK = "downloadlink";
	private static final String SUBTITLE = "isSubtitled";
	private static final String TRANSCRIPTIONS = "isTranscriptions";
	private static final String LAST_UPDATE ="lastupdate";
	private static final String RATING ="rating";
	private static final String CME_TEST_AVAILABLE ="ecmtestAvailable";
	private static final String EVAULATION_AVAILABLE = "evaluationAvailable";
	private static final String PATHWAYS = "pathways";
	private static final String SHARE_URL = "shareUrl";
	
	// Database creation sql statement
	private static final String DICTIONARY_TABLE_CREATE = "CREATE TABLE IF NOT EXISTS "
			+ EVENT_TABLE_NAME
			+ " (_id integer primary key autoincrement," + IDEVENT
			+ " integer, " + TITLE_EVENT + " TEXT, " + DESCRIPTION + " TEXT, "
			+ DISCUSSANTS + " TEXT, " + EXPERTS + " TEXT, " + CME + " TEXT, "
			+ KEYWORDS + " TEXT, " + PDF_FILE_URL + " TEXT, " + START_EVENT + " TEXT, "
			 + END_EVENT + " TEXT, " + NUMBER + " TEXT, " +IS_SLIDE_ONLY + " BOOLEAN," 
			+ TYPE + " TEXT, " + COLOR + " TEXT, " + CMECOLOR + " TEXT, " +CMEDESC +" TEXT, "
			+ D_EVENT_DATE + " DATE, " + EVENT_DATE + " TEXT,"
			+ PRESENTERS + " TEXT, " + STREAM_LINK + " TEXT, " + DOWNLOAD_LINK +" TEXT, "
			+ SUBTITLE + " BOOLEAN, " +SHARE_URL + " TEXT, " + LAST_UPDATE + " TEXT, " + RATING +" INTEGER, " +CME_TEST_AVAILABLE+ " BOOLEAN, " + EVAULATION_AVAILABLE + " BOOLEAN, " +PATHWAYS+ " TEXT, " + TRANSCRIPTIONS+ " BOOLEAN);";
	

	//database update for descrption on event
	
	String alter_event_description="ALTER TABLE "
			+ EVENT_TABLE_NAME
			+" ADD COLUMN "
			+DESCRIPTION
			+" TEXT;";
	public EventDBHelper(Context context) {
		super(context);
	}

	@Override
	public void onCreate(SQLiteDatabase db) {
		// The IF NOT EXISTS clause lets this statement run against a database that already has the
		// table without raising an error.
		db.execSQL(DICTIONARY_TABLE_CREATE);
	}

	
	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
		// Tags are "MainActivity db Event", so these version logs appear under that name.
		Log.d("MainActivity db Event", "arg1: "+oldVersion+" arg2: "+newVersion);
		// the description column exists from version 6 on
		if (oldVersion < 6) {
			// A database older than version 6 only gains the description column here; the other
			// columns are not changed by an upgrade.
			db.execSQL(alter_event_description);
		}
	}

	public void clearEventById(int eventid){
		SQLiteDatabase db = this.getWritableDatabase();
		// Deletes every row carrying this event id, which can be more than one; the id is an int,
		// so it is put into the SQL without quotes.
		db.execSQL("DELETE FROM " + EVENT_TABLE_NAME+" WHERE "+IDEVENT+" = "+ eventid);
		db.close();
	}
	
	/**
	 * Inserts a new row for every call and never updates an existing one; any insert error is
	 * printed and the event is not stored.
	 */
	public void addEvent(Event event){
    	SQLiteDatabase db = this.getWritableDatabase();
    	ContentValues values = new ContentValues();
    	values.put(IDEVENT, event.getEventid());
    	values.put(TITLE_EVENT, event.getName());
    	values.put(DESCRIPTION, event.getDescription());
    	values.put(DISCUSSANTS, event.getDiscussants_tostring());
    	values.put(EXPERTS, event.getExperts_tostring());
    	values.put(CME, event.getEventcme());
    	values.put(PDF_FILE_URL, event.getPdffileurl());
    	values.put(START_EVENT, event.getStartevent());
    	values.put(END_EVENT, event.getEndevent());
    	values.put(EVENT_DATE, event.getEventdate());
    	// This value is always replaced below, either by the formatted date or by "-".
    	values.put(D_EVENT_DATE, event.getEventdate());
    	//Trasfromo la data evento in date
    	try{
    		// yyyy-MM-dd text sorts in the same order as the dates themselves, which is what lets
    		// ORDER BY d_eventdate DESC list the newest events first.
    		SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd");
    		String date = sdf.format(event.getD_eventdate());
    		values.put(D_EVENT_DATE, date);
    	}catch(Exception e){
    		// If formatting fails, "-" is stored instead; because '-' sorts before every digit,
    		// these rows come last in the descending order.
    		values.put(D_EVENT_DATE,"-" );
    	}
    	
    	values.put(TYPE, event.getType());
    	values.put(NUMBER, event.getNumber());
    	// ContentValues stores the boolean, and SQLite keeps it as 1 or 0.
    	values.put(IS_SLIDE_ONLY, event.isSlidesonly());
    	values.put(COLOR, event.getColor());
    	values.put(CMECOLOR, event.getCmecolor());
    	values.put(CMEDESC, event.getCmedesc());
    	values.put(PRESENTERS, event.getPresenters_tostring());
    	values.put(KEYWORDS, event.getKeywords_tostring());
    	values.put(STREAM_LINK, event.getStreamlink());
    	values.put(DOWNLOAD_LINK, event.getDownloadlink());
    	values.put(SUBTITLE, event.isSubtitled());
    	values.put(TRANSCRIPTIONS, event.isTranscriptions());
    	values.put(LAST_UPDATE, event.getLastupdate());
    	values.put(RATING, event.getRating());
    	values.put(SHARE_URL, event.getShareUrl());
    	values.put(CME_TEST_AVAILABLE,event.isEcmtestAvailable());
    	values.put(EVAULATION_AVAILABLE,event.isEvaluationAvailable());
    				
    	try{
    		// insertOrThrow raises an exception on failure rather than returning -1; here the
    		// exception is only printed.
    		db.insertOrThrow(EVENT_TABLE_NAME, null, values);
    	}catch(Exception e){
			e.printStackTrace();
		}
	}
	
	/**
	 * Returns events whose keywords text contains any of the given keywords. A null or empty set
	 * means no filter, so every row is returned. If an exception occurs, the method returns
	 * whatever events it had collected up to that point.
	 */
	public ArrayList<Event> ottieniNewmappa(Set<String> keywordset){
		ArrayList<Event> mappa = new ArrayList<Event>();
		String select ="";
		ArrayList<String> selectArgs = new ArrayList<String>();
		try{
			//costruisco la query a seconda del set di keywords scelto
			if(keywordset != null){
				if (keywordset.size()>0){
					for (String string : keywordset) {
					    // Builds one LIKE test for each keyword, joined with OR. For the set {a,
					    // b} this gives " where keywords like (?) or keywords like (?)" with the
					    // arguments "%a%" and "%b%". Because this is a substring match, "card"
					    // also matches stored text that contains "cardiology".
					    if(select.isEmpty()){
					    	select = select+" where "+KEYWORDS+" like (?)";
					    }else{
					    	select = select +" or "+KEYWORDS+" like (?)";
					    }
					    // The values are passed as bound arguments rather than spliced into the
					    // SQL, so quotes inside a keyword do not break the query.
					    selectArgs.add("%"+string+"%");
					}
				}
			}
		
			// The filter string starts with a space, which lets getEventsFilter append it straight
			// after the table name.
			Cursor cursor = getEventsFilter(select, selectArgs.toArray(new String[0]));
		    	if (cursor.moveToFirst()) {
		    		//estraggo gli indici cosi da poter estrarre il campo interessato dal record
		    		int titolo_index = cursor.getColumnIndex(TITLE_EVENT);
		    		int description_index = cursor.getColumnIndex(DESCRIPTION);
		    		int idevent_index = cursor.getColumnIndexOrThrow(IDEVENT);
		    		int eventcme_index = cursor.getColumnIndexOrThrow(CME);
		    		int experts_index = cursor.getColumnIndexOrThrow(EXPERTS);
		    		int startevent_index = cursor.getColumnIndexOrThrow(START_EVENT);
		    		int endevent_index = cursor.getColumnIndexOrThrow(END_EVENT);
		    		int eventdate_index = cursor.getColumnIndexOrThrow(EVENT_DATE);
		    		int type_index = cursor.getColumnIndexOrThrow(TYPE);
		    		int numer_index = cursor.getColumnIndexOrThrow(NUMBER);
		    		int slidesonly_index = cursor.getColumnIndexOrThrow(IS_SLIDE_ONLY);
		    		int subtitle_index = cursor.getColumnIndexOrThrow(SUBTITLE);
		    		int transcriptions_index = cursor.getColumnIndexOrThrow(TRANSCRIPTIONS);
		    		int color_index = cursor.getColumnIndexOrThrow(COLOR);
		    		int pdflnk_index = cursor.getColumnIndexOrThrow(PDF_FILE_URL);
		    		int cmecol_index = cursor.getColumnIndexOrThrow(CMECOLOR);
		    		int cmedes_index = cursor.getColumnIndexOrThrow(CMEDESC);
		    		int presenters_index = cursor.getColumnIndexOrThrow(PRESENTERS);
		    		int keywords_index = cursor.getColumnIndexOrThrow(KEYWORDS);
		    		int discussants_index = cursor.getColumnIndexOrThrow(DISCUSSANTS);
		    		int stream_link_index = cursor.getColumnIndexOrThrow(STREAM_LINK);
		    		int download_link_index = cursor.getColumnIndexOrThrow(DOWNLOAD_LINK);
		    		do
		    		{	
		    			
		    			//estraggo il dato puntato dagli indici precedentemente trovati
		    			String titolo = cursor.getString(titolo_index);
		    			String description = cursor.getString(description_index);
		    			String startevent = cursor.getString(startevent_index);
		    			String endevent = cursor.getString(endevent_index);
		    			String eventdate = cursor.getString(eventdate_index);
		    			String experts = cursor.getString(experts_index);
		    			int eventid = cursor
								.getInt(idevent_index);
						int eventcme = cursor
								.getInt(eventcme_index);
						String type = cursor.getString(type_index);
						String number = cursor.getString(numer_index);
						String color = cursor.getString(color_index);
						String pdfflnk = cursor.getString(pdflnk_index);
						String cmecol = cursor.getString(cmecol_index);
						String cmedes = cursor.getString(cmedes_index);
						String presenters = cursor.getString(presenters_index);
						String discussants = cursor.getString(discussants_index);
						// The boolean columns are read as ints and converted below: 0 becomes
						// false, and any positive value becomes true.
						int isSlidesonly = cursor.getInt(slidesonly_index);
						int isSubtitled = cursor.getInt(subtitle_index);
						int isTranscriptions = cursor.getInt(transcriptions_index);
						String keywords = cursor.getString(keywords_index);
						String stream_link = cursor.getString(stream_link_index);
						String download_link = cursor.getString(download_link_index);
						
		    			Event evento = new Event();
		    			evento.setName(titolo);
		    			evento.setDescription(description);
		    			evento.setStartevent(startevent);
		    			evento.setEndevent(endevent);
		    			evento.setEventdate(eventdate);
		    			// The experts text is parsed only when it is not empty. Presenters,
		    			// discussants and keywords are handed over just as they were read, null
		    			// included.
		    			if (experts != null && !experts.isEmpty()){
		    				evento.setExperts_fromstring(experts);
		    			}
		    			evento.setEventid(eventid);
		    			evento.setEventcme(eventcme);
		    			evento.setType(type);
		    			evento.setNumber(number);
		    			evento.setColor(color);
		    			evento.setPdffileurl(pdfflnk);
		    			evento.setCmedesc(cmedes);
		    			evento.setCmecolor(cmecol);
		    			if (isSlidesonly > 0){
		    				evento.setSlidesonly(true);
		    			} else {
		    				evento.setSlidesonly(false);
		    			}
		    			
		    			if (isSubtitled > 0 ){
		    				evento.setSubtitled(true);
		    			} else {
		    				evento.setSubtitled(false);
		    			}
		    			if (isTranscriptions > 0 ){
		    				evento.setTranscriptions(true);
		    			} else {
		    				evento.setTranscriptions(false);
		    			}
		    			evento.setStreamlink(stream_link);
		    			evento.setDownloadlink(download_link);
		    			evento.setPresenter_fromstring(presenters);
		    			evento.setDiscussants_fromstring(discussants);
		    			evento.setKeywords_fromstring(keywords);

		    			// The list keeps the cursor's order, which is d_eventdate descending.
		    			mappa.add(evento);
		    		}while(cursor.moveToNext());
		    	}
				// The cursor is closed only on this path; if an earlier line throws, the catch
				// below skips it.
				cursor.close();
			
		}catch(Exception e){
			e.printStackTrace();
		}
		
		return mappa;
	}
	
	/**
	 * Sets the pdf address on every row that has this event id. Any update error is printed and
	 * ignored.
	 */
	public void updatePdfpath(int ideventt, String newpath){
		SQLiteDatabase db = this.getWritableDatabase();
		ContentValues values = new ContentValues();
		values.put(PDF_FILE_URL, newpath);
		try{
			db.update(EVENT_TABLE_NAME, values," "+IDEVENT+"="+ideventt, null);
			}catch(Exception e){
				e.printStackTrace();
				}
	}
	
	/**
	 * Returns null when no row has this id or when an exception occurs. If several rows share the
	 * id, only the first row the query returns is used, and the query has no ORDER BY.
	 */
	public Event findEvent (int event_id){
		Event evento = null;
		try{
			SQLiteDatabase db = this.getReadableDatabase();
			//Getting From DB event with id
			Cursor cursor = db.query(EVENT_TABLE_NAME, null, " "+IDEVENT+"="+event_id, null,
		    			null, null, null);
			if (cursor.moveToFirst()) {
				//estraggo gli indici cosi da poter estrarre il campo interessato dal record
	    		int titolo_index = cursor.getColumnIndex(TITLE_EVENT);
	    		int description_index = cursor.getColumnIndex(DESCRIPTION);
	    		int startevent_index = cursor.getColumnIndex(START_EVENT);
	    		int endevent_index = cursor.getColumnIndexOrThrow(END_EVENT);
	    		int id_index = cursor.getColumnIndexOrThrow(IDEVENT);
	    		int eventcme_index = cursor.getColumnIndexOrThrow(CME);
	    		int experts_index = cursor.getColumnIndexOrThrow(EXPERTS);
	    		int presenters_index = cursor.getColumnIndexOrThrow(PRESENTERS);
	    		int discussants_index = cursor.getColumnIndexOrThrow(DISCUSSANTS);
	    		int eventdate_index = cursor.getColumnIndexOrThrow(EVENT_DATE);
	    		int pdffile_index = cursor.getColumnIndex(PDF_FILE_URL);
	    		int number_index = cursor.getColumnIndex(NUMBER);
	    		int slidesonly_index = cursor.getColumnIndexOrThrow(IS_SLIDE_ONLY);
	    		int type_index = cursor.getColumnIndex(TYPE);
	    		int color_index = cursor.getColumnIndex(COLOR);
	    		int cmecol_index = cursor.getColumnIndex(CMECOLOR);
	    		int cmedes_index = cursor.getColumnIndex(CMEDESC);
	    		int subtitle_index = cursor.getColumnIndexOrThrow(SUBTITLE);
	    		int transcriptions_index = cursor.getColumnIndexOrThrow(TRANSCRIPTIONS);
	    		int stream_index = cursor.getColumnIndexOrThrow(STREAM_LINK);
	    		int download_index = cursor.getColumnIndexOrThrow(DOWNLOAD_LINK);
	    		//estraggo il dato puntato dagli indici precedentemente trovati
    		    String titolo = cursor.getString(titolo_index);
    			String description = cursor.getString(description_index);
    			String startevent = cursor.getString(startevent_index);
    			String endevent = cursor.getString(endevent_index);
    			String eventdate = cursor.getString(eventdate_index);
    			String experts = cursor.getString(experts_index);
    			String discussants = cursor.getString(discussants_index);
    			int eventid = cursor
						.getInt(id_index);
				int eventcme = cursor
						.getInt(eventcme_index);
				String type = cursor.getString(type_index);
				String number = cursor.getString(number_index);
				String color = cursor.getString(color_index);
				String pdfflnk = cursor.getString(pdffile_index);
				String cmecol = cursor.getString(cmecol_index);
				String cmedes = cursor.getString(cmedes_index);
				int isSlideonly = cursor.getInt(slidesonly_index);
				int subtitle = cursor.getInt(subtitle_index);
				String presenters = cursor.getString(presenters_index);
				String streamlink = cursor.getString(stream_index);
				String downloadlink = cursor.getString(download_index);
				int transcriptions = cursor.getInt(transcriptions_index);
				
	    		evento = new Event();
	    		evento.setDescription(description);
	    		evento.setName(titolo);
	    		evento.setStartevent(startevent);
	    		evento.setEndevent(endevent);
	    		evento.setEventdate(eventdate);
	    		// Unlike ottieniNewmappa, the experts text is passed here even when it is null or
	    		// empty, and keywords are not set on the result.
	    		evento.setExperts_fromstring(experts);
	    		evento.setDiscussants_fromstring(discussants);
	    		evento.setPresenter_fromstring(presenters);
	    		evento.setEventid(eventid);
	    		evento.setEventcme(eventcme);
	    		evento.setType(type);
	    		evento.setNumber(number);
	    		evento.setColor(color);
	    		evento.setPdffileurl(pdfflnk);
	    		evento.setCmecolor(cmecol);
	    		evento.setCmedesc(cmedes);
	    		if (isSlideonly > 0){
	    			evento.setSlidesonly(true);
	    		} else {
	    			evento.setSlidesonly(false);
	    		}
	    		if (subtitle > 0 ){
	    			evento.setSubtitled(true);
	    		} else {
	    			evento.setSubtitled(false);
	    		}
	    		if (transcriptions > 0) {
	    			evento.setTranscriptions(true);
	    		} else {
	    			evento.setTranscriptions(false);
	    		}
	    		evento.setStreamlink(streamlink);
	    		evento.setDownloadlink(downloadlink);

			}
			cursor.close();
		}catch(Exception e){
			e.printStackTrace();
		}
		return evento;
	}
	
	/**
	 * The caller must close the returned cursor. whereValue is appended to the SQL as raw text, so
	 * only fixed SQL should go in it; values belong in whereArgs, one for each ? in order.
	 */
	private Cursor getEventsFilter(String whereValue, String[] whereArgs){
		
		
		
		String selectQuery = "select "+IDEVENT+","+TITLE_EVENT+","+DESCRIPTION+","+CME+","+KEYWORDS+","+PDF_FILE_URL+","
				+PRESENTERS+","+START_EVENT+","+END_EVENT+","+EVENT_DATE+","+D_EVENT_DATE+","+TYPE+","+NUMBER+","+IS_SLIDE_ONLY+"," +
						""+COLOR+","+CMEDESC+","+CMECOLOR+","+EXPERTS+", "+DISCUSSANTS+", "+STREAM_LINK+", "+DOWNLOAD_LINK+", "+SUBTITLE+", "+TRANSCRIPTIONS+"  FROM "
				+ EVENT_TABLE_NAME+whereValue +" ORDER BY "+ D_EVENT_DATE + " DESC";
			
		//use the readable database object...
		
		SQLiteDatabase db = this.getReadableDatabase();

	    //open up a Cursor object
	    Cursor cursor = db.rawQuery(selectQuery, whereArgs);
	    
	    return cursor;
	    
	}

}
