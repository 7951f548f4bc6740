/*
 * Runs a multiple-choice test for one event. On create it fetches the questions over HTTPS in a
 * background task, then builds one page per question inside a ViewFlipper, and the user moves
 * between pages with prev and next. Validation reads the checked radio button on each page,
 * records the chosen answer on the matching Question and counts the correct ones. More than three
 * correct sends the answers to the server, whose reply can store a certificate path and show a
 * success dialog. Otherwise a failure counter kept per event in shared preferences goes up, and at
 * three failures it is reset together with the event's played session time.
 */
package com.brivenor.eso;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.TextView;
import android.widget.Toast;
import android.widget.ViewFlipper;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.app.AppCompatCallback;
import androidx.appcompat.view.ActionMode;
import androidx.fragment.app.FragmentTransaction;

import com.brivenor.eso.database.EventDBHelper;
import com.brivenor.eso.database.SessionDBOHelper;
import com.brivenor.eso.obj.Answer;
import com.brivenor.eso.obj.Event;
import com.brivenor.eso.obj.Question;
import com.brivenor.eso.obj.Result;
import com.brivenor.eso.parser.QuizParser;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.MalformedURLException;
import java.net.ProtocolException;
import java.net.URL;
import java.util.ArrayList;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLSocketFactory;

public class Quizcme extends AppCompatActivity implements AppCompatCallback {

	/**
	 * Event read from the "evento" parcelable extra in onCreate; its id keys the server calls, the
	 * attempt counter and the database updates.
	 */
	Event evento;

	ViewFlipper quizflipper;
    
	/**
	 * Set by parseData to the same list as questionList_int; index i here matches flipper child i,
	 * because popolaDomande adds the pages in list order.
	 */
	ArrayList<Question> listadomande;

	ImageView img_next, img_prev;

	Result cmeResult;

    TextView textcurrentq,result;

    ArrayList<Question> questionList_int=new ArrayList<Question>();

	/**
	 * Preferences file holding one attempt counter per event, under the key "currentAttempt" plus
	 * the event id.
	 */
	private static final String PREFS_NAME = "CurAttemp";
	private static final String PREFS_NAME_USER = "userdata";

	String username;
	String password;
    
		
    @Override
    public void onCreate(Bundle savedInstanceState) {
    	super.onCreate(savedInstanceState);
        setContentView(R.layout.cmetest);
        // getExtras() and the "evento" extra must be present, because evento.getEventid() is used
        // right below.
        evento = getIntent().getExtras().getParcelable("evento");
  		
        quizflipper=(ViewFlipper)findViewById(R.id.viewFlipperquiz);
        textcurrentq =(TextView)findViewById(R.id.textcurrentq);

        ImageView img_close = (ImageView)findViewById(R.id.imageView3);
        ImageView img_validate = (ImageView)findViewById(R.id.imageValidate);
        img_prev = (ImageView)findViewById(R.id.imagePrev);
        img_next = (ImageView)findViewById(R.id.imageNext);

        // Only starts the background download; the pages and navigation labels are filled in
        // later, when parseData runs on the UI thread.
        inizializzaTest(evento.getEventid());

        img_close.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
            	finish();
            }
        });

        img_validate.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
            	controlla_risposte();
            }
        });
		
		img_prev.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                quizflipper.showPrevious();
                controllavisibilitabottoni();
            }
        });
		
		img_next.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                quizflipper.showNext();
                controllavisibilitabottoni();
            }
        });
        
        loadcurrentUser();
    }

    
    /**
     * Hides prev on the first page and next on the last, then writes a 1-based position label;
     * with 5 questions on child 0 the label reads "1 of 5 ". Needs listadomande to be set.
     */
    private void controllavisibilitabottoni(){
    	if(quizflipper.getDisplayedChild()==0){
			img_prev.setVisibility(View.INVISIBLE);
		} else {
			img_prev.setVisibility(View.VISIBLE);
		}
		if(quizflipper.getDisplayedChild()==(listadomande.size()-1)){
			img_next.setVisibility(View.INVISIBLE);
		} else {
			img_next.setVisibility(View.VISIBLE);
		}
		
		textcurrentq.setText((quizflipper.getDisplayedChild()+1)+" of "+(listadomande.size())+" ");
    }
    
    protected void controlla_risposte(){
    	try{
    		View v;
        	int corrette=0;
        	RadioButton rb;
        	// With no pages yet, the test counts as incomplete, so only the toast is shown.
        	boolean risposte_valide=quizflipper.getChildCount()>0;
        	int totaldomande=quizflipper.getChildCount();
        	int rispostaselezionata=-1;
        	Answer al_i_checked;
        	int group_id;
        	for(int i=0;i<totaldomande;i++){
        		  v=quizflipper.getChildAt(i);
        		  //SCANSIONA LE RISPOSTE
		              	RadioGroup radioG =(RadioGroup)v.findViewById(R.id.radioAnswer);
		              	// getCheckedRadioButtonId returns -1 when nothing is selected, which marks
		              	// the whole test as incomplete; the loop still goes on so that every
		              	// answered page gets recorded.
		              	group_id=radioG.getCheckedRadioButtonId();    	          
		              	if(group_id>=0){
		              		rb=(RadioButton)v.findViewById(group_id);
		              		
		              		// la lettera iniziale (A, B, C...) indica la posizione della risposta
		              		rispostaselezionata = rb.getText().charAt(0)-65;
		              		
		              		al_i_checked = listadomande.get(i).getAnswers().get(rispostaselezionata);
		              		
		                  	// Storing the answer id on the Question is what AddECM later sends to
		                  	// the server for this question.
		                  	listadomande.get(i).setCurrentuser_answerid(al_i_checked.getId());
		                  	listadomande.get(i).setCurrentuser_corretta(al_i_checked.isCorrect());
		                      
		                  	if(al_i_checked.isCorrect()){corrette++;}
		                  	Log.i("Risposta",al_i_checked.getAnswer());
		              	} else {
		              		Log.i("Risposta","Manca");
		              		risposte_valide=false;
		              	}
        	}
        	
        	Log.i("Corrette",corrette+"compilate tutte"+risposte_valide);
        	if(risposte_valide){
        		
        		//DECIDE SE MOSTRARE RISULTATO
        		if(corrette>3){
        			//ACCEDERE AI SERVIZI
        			sendtest(); 
        		} else {

					// Counter worked example: a stored 2 becomes 3, which reaches the limit, so
					// the counter goes back to 0, the session time is cleared and the dialog
					// closes the activity. A stored 0 becomes 1 and is saved.
					int tentativi=load_attemp();
					tentativi ++;

					if(tentativi >= 3){
						save_attemp(0);

						resetTime();

						AlertDialog dialog = new AlertDialog.Builder(this).create();
						dialog.setTitle("Alert");
						dialog.setMessage("Too error. Please review the session");
						dialog.setButton("OK", new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog, int which) {
								finish();
							}});
						dialog.show();

					} else {
						save_attemp(tentativi);

						//MOSTRARE DI NUOVO IL TEST
						nocorrectDialog(corrette,tentativi);
					}
        		}
				

        		
        	} else {
        		Toast.makeText(this, "You' ve not answered to all questions", Toast.LENGTH_SHORT).show();	
        	}
    	} catch(Exception e){e.printStackTrace();}
    }
    
	@Override
    public ActionMode onWindowStartingSupportActionMode(ActionMode.Callback callback) {
      return null;
    }
    
    /**
     * A "validated" ecm value stores the certificate path in the event database, unless that path
     * is null or "notcreated", and then shows a dialog that closes the activity. Any other ecm
     * value shows nothing beyond the optional login dialog.
     */
    private void showResultCME(Result risultato){
    	Log.d("SHOW RESULT","SHOW RESULT");
    	if(risultato.getLogin().equalsIgnoreCase("notaccepted")){
    		nologinDialog();
    	}
    	if(risultato.getEcm().equalsIgnoreCase("validated")){
			if(risultato.getPdf_file_path() != null && !risultato.getPdf_file_path().equalsIgnoreCase("notcreated")) {
				EventDBHelper eventDBH = new EventDBHelper(getApplicationContext());
				eventDBH.updatePdfpath(evento.getEventid(), risultato.getPdf_file_path());
			}

			AlertDialog dialog = new AlertDialog.Builder(this).create();
        	dialog.setTitle("Congratulations");
        	dialog.setMessage("You answered correctly to all questions. Your CME certificate will be saved under your profile in the E-MainActivity website.");
        	dialog.setButton("OK", new DialogInterface.OnClickListener() {
        	public void onClick(DialogInterface dialog, int which) {
        		finish();
        	}});
        	dialog.show();
    	}
    }
	
	
	
	private void nocorrectDialog(int corrette, int tentativi){
		AlertDialog dialog = new AlertDialog.Builder(this).create();
    	dialog.setTitle("Test failed");
    	// The message shows the number correct out of the total number of questions, plus the
    	// attempt number just saved.
    	dialog.setMessage("You' ve not answered correctly to questions. "+corrette+"/"+ listadomande.size()+" Please try the test again. You try " + tentativi);
    	dialog.setButton("OK", new DialogInterface.OnClickListener() {
    	public void onClick(DialogInterface dialog, int which) {
    	}});
    	dialog.show();
	}
	
	private void nologinDialog(){
		AlertDialog dialog = new AlertDialog.Builder(this).create();
    	dialog.setTitle("FragmentLogin error");
    	dialog.setMessage("Your username and password are not correct.");
    	dialog.setButton("OK", new DialogInterface.OnClickListener() {
    	public void onClick(DialogInterface dialog, int which) {
    	}});
    	dialog.show();
	}

	@Override
	protected void onStart() {
		super.onStart();
	}
	
	
	/**
	 * Returns questionList_int as it is when called, before the task fills it; onCreate ignores
	 * the return value.
	 */
	private ArrayList<Question> inizializzaTest(int id){
		LoadAnswer crt = new LoadAnswer();
		crt.execute(String.valueOf(id));
		return questionList_int;
	}

	/**
	 * Adds the login fragment to R.id.frame. Its arguments carry "Download"="Test" and the event,
	 * and the fragment is also recorded in Costanti.myFragList.
	 */
	private void goToLogin(){
		Bundle data = new Bundle();
		data.putString("Download", "Test");
		data.putParcelable("evento", evento);
		FragmentLogin fragmentLogin= new FragmentLogin();	
		FragmentTransaction ft;
		ft = getSupportFragmentManager().beginTransaction();
		fragmentLogin.setArguments(data);
		Costanti.myFragList.add(fragmentLogin);
		ft.add(R.id.frame, fragmentLogin);
		ft.commit();
	}

	
	/**
	 * A null result, from a failed request, is ignored. An "error" member shows its text and opens
	 * the login screen after 2000 ms. A "questions" array is parsed, turned into pages, and then
	 * the navigation state is refreshed.
	 */
	public void parseData(JsonElement data) {
		JsonArray quests;
		
        if (data != null) {
		JsonObject jo = data.getAsJsonObject();
		if(jo.has("error")){
			Toast.makeText(this, jo.get("error").getAsString(), Toast.LENGTH_SHORT).show();
			new Handler().postDelayed(new Runnable() {
			  @Override
			  public void run() {
			    goToLogin();
			  }
			}, 2000);
		} else if(jo.has("questions")){
            quests= jo.getAsJsonArray("questions");
			QuizParser qp = new QuizParser();
			questionList_int = qp.parseJson(quests);
			listadomande = questionList_int;
			popolaDomande(questionList_int);
			// Must come after listadomande is assigned, because the button logic reads its size.
			controllavisibilitabottoni();
		}
        }
	}
	
	
	/**
	 * When "ecm" is present, "pdffileurl" must be present too, since get() on a missing member
	 * returns null and the getAsString call would fail. Login is filled from Costanti.tokenUser.
	 */
	public void parseAddCME(JsonElement data) {
        if (data != null) {
		JsonObject jo = data.getAsJsonObject();
		if(jo.has("ecm")){
			String ecm=jo.get("ecm").getAsString(); 
			String pdf_file_path=jo.get("pdffileurl").getAsString();
			Log.d("ECM",ecm);
			cmeResult  = new Result();
			cmeResult.setEcm(ecm);
			cmeResult.setPdf_file_path(pdf_file_path);
			cmeResult.setLogin(Costanti.tokenUser);
			showResultCME(cmeResult);
		}
        }
	}
	
	
	public void popolaDomande(ArrayList<Question> domande){
		Question q;View v;Answer a;
		LayoutInflater inflater = (LayoutInflater)getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		for(int i=0;i<domande.size();i++){
			q=domande.get(i);
			// Each page is a fresh quiz_view inflated without a parent, so the flipper owns its
			// layout.
			v = inflater.inflate(R.layout.quiz_view, null);
			TextView tx=(TextView)v.findViewById(R.id.textdomanda);
			ArrayList<Answer> ans=q.getAnswers();
			tx.setText(q.getQuestiontext());

				RadioGroup group_radio=(RadioGroup)v.findViewById(R.id.radioAnswer);
				
				for(int j=0;j<ans.size();j++){
					a=ans.get(j);
					RadioButton tmpradio=new RadioButton(this);
					// Gives the letter prefix "A. ", "B. ", ... to each option; controlla_risposte
					// parses that first character back into the answer index, so the text format
					// and the option order must stay in step.
					tmpradio.setText( ((char)((j+65)))+". "+a.getAnswer());
					tmpradio.setTextColor(getResources().getColor(R.color.black));
					group_radio.addView(tmpradio);
				}
			quizflipper.addView(v);
		}
	}
	
	
	/**
	 * Fires AddECM and returns at once; the outcome arrives through parseAddCME, not through the
	 * return value.
	 */
	public Result sendtest(){
		AddECM act=new AddECM();
		act.execute(String.valueOf(evento.getEventid()));
		return null;
	}
	
	//******************************************************************************************
    //AddECM Method

	private class AddECM extends AsyncTask<String, Integer, JsonElement> {
			  
			    @Override
			    protected  JsonElement doInBackground(String... params) {
					try {
						// Query string shared with LoadAnswer: event id, the user token, device id
						// and internal version, with fixed placeholder values for the app, OS and
						// device fields.
						String parameter="&id="+params[0]+"&token="+Costanti.tokenUser+"&appVer=1&osVer=1&devModel=1&udid="+Costanti.uuidDevice+"&intVer="+Costanti.intVer;
						
						Question q;
						for(int i=0;i<listadomande.size();i++){
							q=listadomande.get(i);
							// One pair per question, numbered by list index, such as
							// "&question0=q12_a45" for question id 12 with answer id 45.
							parameter=parameter+"&question"+i+"=q"+q.getId()+"_a"+q.getCurrentuser_answerid();
							Log.i("risposte","question"+i+",q"+q.getId()+"_a"+q.getCurrentuser_answerid());
						}
						URL url = new URL("https://api.quizhost.example/mobile.do?methodcall=addecm"+parameter);
					    HttpsURLConnection urlConnection = (HttpsURLConnection) url.openConnection();
					    urlConnection.setSSLSocketFactory((SSLSocketFactory) SSLSocketFactory.getDefault());
						urlConnection.connect();

						BufferedReader in;
						// On a non-200 status the error stream is read instead, so a JSON error
						// body can still be parsed and handed on.
						if(urlConnection.getResponseCode()==HttpsURLConnection.HTTP_OK){
							in = new BufferedReader(new InputStreamReader(urlConnection.getInputStream()));
						}else{
							in = new BufferedReader(new InputStreamReader(urlConnection.getErrorStream()));
						}

					    StringBuilder sb = new StringBuilder();
					    String line;
					    while ((line = in.readLine()) != null) {
							sb.append(line);
					    }
					    String s = sb.toString();
					    in.close();
					    Log.d("AddECM", s);

						JsonParser parser = new JsonParser();
						JsonElement response = parser.parse(s);

						return response;
					} catch (MalformedURLException e) {
						e.printStackTrace();
					} catch (ProtocolException e) {
						e.printStackTrace();
					} catch (IOException e) {
						e.printStackTrace();
					} catch (RuntimeException e) {
						e.printStackTrace();
					}
					// Any network, protocol or parse failure is logged and gives null, which
					// parseAddCME ignores.
					return null;
					}

			    @Override
			    protected void onPostExecute(JsonElement result) {
			        super.onPostExecute(result);
			        // Skips the UI work when the activity is already closing, because dialogs need
			        // a live window.
			        if (isFinishing()) return;
			        parseAddCME(result);
			    }
			}
	
	
	//******************************************************************************************
    //LoadAnswer Method

	private class LoadAnswer extends AsyncTask<String, Integer, JsonElement> {
		@Override
		protected JsonElement doInBackground(String... params) {
			try {
				String parameter="&id="+params[0]+"&token="+Costanti.tokenUser+"&appVer=1&osVer=1&devModel=1&udid="+Costanti.uuidDevice+"&intVer="+Costanti.intVer;
				URL url = new URL("https://api.quizhost.example/mobile.do?methodcall=ecmtest" + parameter);
				HttpsURLConnection myConnection = (HttpsURLConnection) url.openConnection();
				myConnection.setSSLSocketFactory((SSLSocketFactory) SSLSocketFactory.getDefault());
				myConnection.connect();
				BufferedReader in;
				// As in AddECM, a non-200 status reads the error stream so the server's "error"
				// member can reach parseData.
				if(myConnection.getResponseCode()==HttpsURLConnection.HTTP_OK){
					in = new BufferedReader(new InputStreamReader(myConnection.getInputStream()));
				}else{
					in = new BufferedReader(new InputStreamReader(myConnection.getErrorStream()));
				}

				StringBuilder sb = new StringBuilder();
				String line;
				while ((line = in.readLine()) != null) {
					sb.append(line);
				}
				String s = sb.toString();
				in.close();

				JsonParser parser = new JsonParser();
				JsonElement response = parser.parse(s);

				return response;
			} catch (MalformedURLException  e) {
				e.printStackTrace();
			} catch (ProtocolException e) {
				e.printStackTrace();
			} catch (IOException e) {
				e.printStackTrace();
			} catch (RuntimeException e) {
				e.printStackTrace();
			}
			// Failures give null, which parseData treats as no data and does nothing.
			return null;
		}

		@Override
		protected void onPostExecute(JsonElement result) {
			super.onPostExecute(result);
			if (isFinishing()) return;
			parseData(result);
		}
	}

	/**
	 * Loads the stored credentials, with "" as the default when the keys are missing.
	 */
	private void loadcurrentUser(){
		try{		
			SharedPreferences settings = getSharedPreferences(PREFS_NAME_USER, MODE_PRIVATE);
			username = settings.getString("username",  "");
			password = settings.getString("password",  "");
		} catch(Exception e){
			e.printStackTrace();
		}
	}
	
	/**
	 * Returns 0 when evento is null or no counter has been saved for this event yet.
	 */
	private int load_attemp(){
		int tentativi=0;
		SharedPreferences settings = getSharedPreferences(PREFS_NAME, MODE_PRIVATE);
		if(evento!= null){
			tentativi = settings.getInt("currentAttempt"+evento.getEventid(), 0);
		}
		return tentativi;
	}
	
	private void save_attemp(int tentativi){
		try{
			if(evento!= null){
				SharedPreferences settings = getSharedPreferences(PREFS_NAME, MODE_PRIVATE);
				SharedPreferences.Editor edit = settings.edit();
				edit.putInt("currentAttempt"+evento.getEventid(),tentativi);
				// commit() writes at once, so the next validation reads the updated count.
				edit.commit();
			}
		} catch(Exception e){
			e.printStackTrace();
		}
	}

	//azzera il tempo di sessione dell'evento
	private void resetTime(){
		try{
			SessionDBOHelper sessionDBH = new SessionDBOHelper(getApplicationContext());
			if(evento!= null){
				sessionDBH.updatePlayedTime(evento.getEventid(), 0);
			}
		} catch(Exception e){
			e.printStackTrace();
		}
	}

}
