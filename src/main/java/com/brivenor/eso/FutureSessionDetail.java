/*
 * Shows the details of one future session. The id arrives as the "idsession" string extra of the
 * launching intent, is parsed to an int and looked up through FutureEventDBHelper. The found
 * event's name, from text, experts and discussants are then written into four text views. The back
 * image closes the screen and the download image is hidden.
 */
package com.brivenor.eso;

import android.app.Activity;
import android.app.ProgressDialog;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.brivenor.eso.db.FutureEventDBHelper;
import com.brivenor.eso.db.SessionDBOHelper;
import com.brivenor.eso.obj.Event;

public class FutureSessionDetail extends Activity  {
	Event evento=null;

	String bundlepath;
	ImageView downloadbutton;
	boolean mExternalStorageAvailable = false;
	boolean mExternalStorageWriteable = false;
	String idsessione;
	ProgressDialog mProgressDialog;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.futuredetail);
		Bundle extras = getIntent().getExtras();
		// The extra comes in as text and must parse as a whole number inside creavista, so
		// idsessione has to be set before creavista runs.
		idsessione =extras.getString("idsession");
		creavista();
	}
	private void creavista()
	{
		// back button
		final ImageView backbutton=(ImageView) findViewById(R.id.imageViewback);
		backbutton.setOnClickListener(new View.OnClickListener() {				
			public void onClick(View v){
				finish();
			}
		});
		// download button
		downloadbutton=(ImageView) findViewById(R.id.imageDownload);
		// Nothing in this class makes the image visible again, so the screen offers no download.
		downloadbutton.setVisibility(View.INVISIBLE);

		// recupera l'evento
		FutureEventDBHelper future_pdb=new FutureEventDBHelper(getApplicationContext());
		try{
			// A non-numeric id such as "abc" throws here and the empty catch below swallows it, so
			// the text views keep whatever the layout defines.
			int idevent_tofind =Integer.parseInt(idsessione);
			evento=future_pdb.findEvent(idevent_tofind);
			future_pdb.close();
			// visualizza i campi
			TextView testotitolo=(TextView)findViewById(R.id.textViewtitle);
			testotitolo.setText(evento.getName());

			TextView testomeeting=(TextView)findViewById(R.id.textViewfrom);
			testomeeting.setText(evento.getFrom());

			TextView testoExperts=(TextView)findViewById(R.id.textViewExperts);
			testoExperts.setText(evento.getExperts_tostring());
			
			TextView testoDiscussants=(TextView)findViewById(R.id.textViewDiscussants);
			testoDiscussants.setText(evento.getDiscussants_tostring());
			
			
			
			SessionDBOHelper db = new SessionDBOHelper(getApplicationContext());

		}catch(Exception ex){
			
		}
	
	}
	


}
