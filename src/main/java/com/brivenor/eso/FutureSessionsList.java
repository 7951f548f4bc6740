/*
 * Lists upcoming sessions. On creation a worker thread downloads the future-session XML through
 * EventParser and replaces the stored sessions in FutureEventDBHelper. It then posts to a handler
 * which, on the UI thread, closes the wait dialog and fills the list from the database for the
 * saved topic. Tapping a row opens FutureSessionDetail with that row's idsession, and the topics
 * image opens TopicsList, whose result saves the chosen topic and refreshes the list. A menu entry
 * empties the table and repeats the download.
 */
package com.brivenor.eso;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.SimpleAdapter;
import android.widget.TextView;
import android.widget.Toast;

import com.brivenor.eso.db.FutureEventDBHelper;
import com.brivenor.eso.obj.Event;
import com.brivenor.eso.parser.EventParser;

import java.util.ArrayList;
import java.util.EventListener;
import java.util.HashMap;

public class FutureSessionsList extends Activity implements Runnable, EventListener{
	ProgressDialog pleaseWaitDialog =null;
	ArrayList<Event> eventList = null; 
	boolean aggiorna =false;
/**
 * Built while the activity is constructed on the main thread, so it is bound to the main looper
 * and handleMessage runs where the dialog and views may be touched; run posts message 0 here when
 * the worker finishes.
 */
private Handler handler = new Handler() {
    @Override
    public void handleMessage(Message msg)
    {
    	// After a rotation this activity is gone; the new one shows its own list.
    	if (isDestroyed()) return;
    	// The worker is started only from onCreate and ricrea, and both assign pleaseWaitDialog
    	// just before starting it, so it is set by the time this runs.
    	pleaseWaitDialog.dismiss();
    	popolaLista();
   }
};

@Override
public void onCreate(Bundle savedInstanceState) {
	super.onCreate(savedInstanceState);
	Log.i("FutureSessionsList","CREATE");
	
	setContentView(R.layout.future_list);
	// Tipi seleziona
	final ImageView topicsbutton=(ImageView) findViewById(R.id.imageTopics);
	topicsbutton.setOnClickListener(new View.OnClickListener() {				
		public void onClick(View v){
			// torna alla lista dei topics
			Intent tpcs=new Intent(getApplicationContext(),TopicsList.class);
			int sessionfuture =1;
			tpcs.putExtra("sessiontype", sessionfuture);
			// Request code 0 is the case onActivityResult handles to pick up the chosen topic.
			startActivityForResult(tpcs,0); // aggiorna vista se cambi il topics
		}
	});	
	


	// aggiornamento se connesso
	boolean internet_connection =true;
	if (internet_connection  ){
		// aggiorna
		aggiorna =false;
		// Indeterminate and not cancelable (last argument false), so the user waits until the
		// handler dismisses it.
		pleaseWaitDialog = ProgressDialog.show(this,  
	                "Updating", "Retrieve future sessions",  
	                true, false);  
		// The activity is the Runnable, so run does the network and database work off the UI
		// thread.
		Thread thread = new Thread(this);  
	    thread.start();  
	}
	else{
		// VISUALIZZA DIRETTAMENTE
		popolaLista();
	}

}
@Override
protected void onStart() {
	super.onStart();
	Log.i("FutureSessionsList","START");
}
@Override
protected void onResume() {
	super.onResume();
	Log.i("FutureSessionsList","RESUME");
}
@Override
protected void onPause() {
	super.onPause();
	Log.i("FutureSessionsList","PAUSE");
}
private  ArrayList<Event>  inizializzaLista()
{

	// CHIAMA IL PARSER 
	ArrayList<Event> eventList_int = null;
	try{
		EventParser xmlp= new EventParser();
		// A failed parse returns null, and an exception also leaves null, so null means the
		// download failed.
		boolean ok=xmlp.parseXml("http://www.e-eso.net/egrandround.do?methodcall=mobilelistaxml&listtype=future");
		if(!ok)return null;
		eventList_int =xmlp.getParsedData();
	}
	catch (Exception e) {
	}

	return eventList_int;
}

private boolean creamappa(ArrayList<Event> eventList_int )
{
	boolean ris=true;
	// A null list (failed download) keeps the stored sessions as they are.
	if (eventList_int == null) return false;
	// crea il cursore sulle lezioni nel database
	FutureEventDBHelper future_pdb=new FutureEventDBHelper(getApplicationContext());
	// The table is emptied before inserting, so it holds only the latest download.
	future_pdb.clearAllEvent();
	Event event;
	for (int i=0;i< eventList_int.size() ;i++)
    {
    	event = eventList_int.get(i);
    	future_pdb.addEvent(event);
    }
	future_pdb.close();


	// Returns true after a refresh and false for null input; run ignores the result.
	return ris;
}


private boolean popolaLista() 
{
	try{
	// SimpleAdapter pairs these keys by position with the three view ids below, so each map from
	// ottienimappa needs them for its row to show text.
	String[] from = new String[] {"titolo","data", "cme" };
	// crea il cursore sulle lezioni nel database
	FutureEventDBHelper future_pdb=new FutureEventDBHelper(getApplicationContext());
	// legge il topic salvato
	String curt=loadcurrentTopic();
	// caricare i dati nella lista
	SimpleAdapter adapter = new SimpleAdapter(getApplicationContext(),future_pdb.ottienimappa(curt), R.layout.pastevent, from, 
	new int[] { R.id.eventTitolo, R.id.eventData,R.id.eventCME });
	future_pdb.close();
	
	// scrivi topic	
	TextView titolo = (TextView) findViewById(R.id.textViewTitle);
	// The default "All topics" shows the generic string resource as the title; any other topic
	// name is shown as is.
	if(curt.equalsIgnoreCase("All topics" )  )
		titolo.setText(getString(R.string.futuresessions));
	else
		titolo.setText(curt);	

	((ListView) findViewById(R.id.eventListView)).setAdapter(adapter);
	final  ListView lv =(ListView) findViewById(R.id.eventListView);
	// listener sull'evento di selezione dell'ennesima voce
	lv.setOnItemClickListener(new AdapterView.OnItemClickListener() {
		public void onItemClick(AdapterView<?> parent, View view,int position, long id) {
			// Each row is one of the HashMaps the adapter was built from; a missing or empty
			// idsession shows a toast instead of opening the detail screen.
			String idsession=((HashMap<String,String>)lv.getItemAtPosition(position)).get("idsession")  ;
			if(idsession == null ||idsession.length()<1)
	 		{
				Toast.makeText(getApplicationContext(), "No session",Toast.LENGTH_SHORT).show();
	 		}
	 		else
	 		{
				// visualizza la sessione
				Intent i =new Intent(getApplicationContext(),FutureSessionDetail.class );
				i.putExtra("idsession", idsession);
				startActivity(i);
	 		}
	    	
	    	
	    }
	  });
	}
	catch(Exception ex)
	{
		// Any failure while building the list is only logged, and the method still returns true.
		Log.i("LISTVIEW", ex.toString());
	}
	return true;

	
}
/**
 * Exceptions from downloading or storing are caught, so message 0 is still sent and the dialog is
 * dismissed even after a failure.
 */
public void run() {
		try{
			eventList = inizializzaLista();
			creamappa(eventList);
			 		      
		}
		catch(Exception ex){
		}
		handler.sendEmptyMessage(0);
	}

public void ricrea()
{
	// ripulisce
	// aggiorna
	aggiorna =false;
	
	 pleaseWaitDialog = ProgressDialog.show(this,  
                "Rigenerazione", "Retrieve data",  
                true, false); 	
	// crea il cursore sulle lezioni nel database
	FutureEventDBHelper future_pdb=new FutureEventDBHelper(getApplicationContext());
	// The table is emptied before downloading, and creamappa leaves it untouched for a null list,
	// so a failed download here ends with an empty list instead of the old sessions.
	future_pdb.clearAllEvent();
	future_pdb.close();
	Thread thread = new Thread(this);  
    thread.start();	
}
private static final String PREFS_NAME = "currentTopic";
private void savecurrentTopic(String topic){
	try{
	SharedPreferences settings = getSharedPreferences(PREFS_NAME, MODE_PRIVATE);
    SharedPreferences.Editor editor  = settings.edit();
    

  
    // Written under key "Future" in the "currentTopic" preferences file, the same key
    // loadcurrentTopic reads.
    editor.putString("Future", topic);

    
    // Commit the edits!
    editor.commit();	
	}
	catch(Exception ex){}
}

private String loadcurrentTopic(){
	// Used when nothing is saved yet or reading fails; popolaLista compares against this exact
	// text to pick the title.
	String curtp="All topics";
	try{
		SharedPreferences settings = getSharedPreferences(PREFS_NAME, MODE_PRIVATE);
	 
	    curtp = settings.getString("Future", "All topics");
	}
	catch(Exception ex){}

    return curtp;
}

/**
 * ON CREATE MENU
 */
@Override
public boolean onCreateOptionsMenu(Menu menu)
{
	// The single menu item reruns the whole download through ricrea.
	final MenuItem comando2 = menu.add(R.string.label_bottone_rigenera);
	comando2.setOnMenuItemClickListener(new MenuItem.OnMenuItemClickListener()
	{
		public boolean onMenuItemClick(MenuItem item)
		{
			Toast.makeText(FutureSessionsList.this, R.string.label_bottone_aggiorna, Toast.LENGTH_SHORT).show();			
			try{
				ricrea();
				
			}catch(Exception ex){}
			return true;
		}
	});
	
	return true; // should be true if normal behavior
}

/**
 *  ON ACTIVITY RESULT*/
@Override
public void onActivityResult(int requestCode, int resultCode, Intent data)
{
	super.onActivityResult(requestCode, resultCode, data);
	switch(requestCode)
	{
		case (0) :
		{
			// Only a RESULT_OK return from TopicsList changes the topic; any other result keeps
			// the saved topic and leaves the list as shown.
			if (resultCode == Activity.RESULT_OK)
			{	
				// topic scelto nella lista dei topics
				String topic=data.getStringExtra("select_topic"); 				
				savecurrentTopic(topic);
				popolaLista();
			  
			}
			break;
		}
	}
}
}
