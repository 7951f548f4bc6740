/*
 * Shows one session fetched from the server by id and lets the user stream it, download and unzip
 * its bundle, play or remove it, open its CME material or one of its pathways. onViewCreated
 * starts AsyncGetSession; its onPostExecute builds evento and lSpeakers and calls creavista, which
 * sets each view, button visibility and listener from the event and from whether the bundle folder
 * exists. Downloading first stores the event, its speakers and matching keywords in the local
 * databases, then DownloadFile writes the zip to the files folder, unzips it into the bundle
 * folder and updates the buttons. The storage flags from checkExternalStorage choose between the
 * external files folder and the cache for every path.
 */
package com.brivenor.eso;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.ParseException;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Environment;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.fragment.app.Fragment;

import com.brivenor.eso.adapter.AdapterExpertDetails;
import com.brivenor.eso.adapter.AdapterSessionDetailPathway;
import com.brivenor.eso.database.EventDBHelper;
import com.brivenor.eso.database.KeywordsDBHelper;
import com.brivenor.eso.database.SpeakerDBHelper;
import com.brivenor.eso.obj.Event;
import com.brivenor.eso.obj.Keywords;
import com.brivenor.eso.obj.Pathway;
import com.brivenor.eso.obj.Speaker;
import com.brivenor.eso.parser.EsoSessionParser;
import com.google.gson.Gson;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

import javax.net.ssl.HttpsURLConnection;

import org.apache.http.HeaderElement;
import org.apache.http.HttpEntity;
import org.apache.http.NameValuePair;

public class FragmentSessionDetail extends Fragment implements AdapterSessionDetailPathway.OnDettPathwayClickListener{
	/**
	 * Created fresh by each startdownload and driven by DownloadFile's progress and result
	 * callbacks on the main thread.
	 */
	ProgressDialog mProgressDialog;
	/**
	 * Null until AsyncGetSession's reply is parsed; code that reaches it earlier throws.
	 */
	Event evento=null;
	/**
	 * Both set by checkExternalStorage: readable alone makes returnFileDir look on external
	 * storage, writeable makes checkandcreateFileDir build the folders there.
	 */
	boolean mExternalStorageAvailable = false;
	boolean mExternalStorageWriteable = false;
	ImageView playbutton;
	ImageView downloadbutton;
	ImageView removebutton;
	ImageView cmebutton;
	TextView played;
	String idsessione;
	/**
	 * Absolute path of this event's unzipped bundle folder, set by creavista and read by
	 * startunzip.
	 */
	String bundlepath;
	/**
	 * The event's experts, presenters and discussants, in that order, each tagged with its role
	 * label.
	 */
	ArrayList<Speaker> lSpeakers;
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		return inflater.inflate(R.layout.detail, container, false);
	}
	@Override
	public void onViewCreated(View view, Bundle savedInstanceState) {
		super.onViewCreated(view, savedInstanceState);
		checkExternalStorage();
		getActivity().findViewById(R.id.imgBack).setVisibility(View.VISIBLE);
		getActivity().findViewById(R.id.imgHeaderFilter).setVisibility(View.GONE);
		// The fragment must be given an "idsession" argument; without arguments this line throws.
		idsessione=getArguments().getString("idsession");
		if(Costanti.isNetworkAvailable(getApplicationContext())){
			// The thread pool executor lets this fetch run alongside other AsyncTasks instead of
			// waiting behind them on the default serial executor.
			new AsyncGetSession().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, idsessione);
		} else ((TextView)findViewById(R.id.textViewtitle)).setText(R.string.no_connection);
	}
	@Override
	public void onResume() {
		super.onResume();
		Log.i("Detail", "RESUME");
		// Runs on every resume, including the first one before the fetch ends: evento is still
		// null then, so the try in creavista stops at its first line and the buttons keep their
		// layout state until AsyncGetSession calls it again.
		creavista();
	}
	private View findViewById(int id){
		return getView().findViewById(id);
	}
	private Context getApplicationContext(){
		return getActivity().getApplicationContext();
	}
	private void creavista(){
		played=(TextView)findViewById(R.id.textplayed);
		ImageView backbutton=(ImageView)findViewById(R.id.imageViewback);
		backbutton.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				((MainActivity)getActivity()).back();
			}
		});
		playbutton=(ImageView)findViewById(R.id.imageViewplay);
		downloadbutton=(ImageView)findViewById(R.id.imageDownload);
		removebutton=(ImageView)findViewById(R.id.imageViewremove);
		cmebutton=(ImageView)findViewById(R.id.imageViewcmetest);
		// Any exception here, a null evento included, skips the rest of the filling without a
		// trace; the listeners set after the block are still attached.
		try{
			((TextView)findViewById(R.id.textViewtitle)).setText(evento.getName());
			((TextView)findViewById(R.id.textViewfrom)).setText(evento.getEventdate()+" "+evento.getStartevent());
			((TextView)findViewById(R.id.textViewDescription)).setText(evento.getDescription());
			((ListView)findViewById(R.id.lvDetailSpeakers)).setAdapter(new AdapterExpertDetails(getActivity(), R.layout.row_list_expert, lSpeakers));
			AdapterSessionDetailPathway adapterPathway=new AdapterSessionDetailPathway(getActivity(), evento.getlPathway());
			adapterPathway.setOnDettPathwayClickListener(this);
			((ListView)findViewById(R.id.lvDetailPathways)).setAdapter(adapterPathway);
			// The folder exists only once a download was unzipped, so it decides between the
			// downloaded and not-downloaded button states below.
			File file= new File(returnFileDir(),evento.getBundlepath());
			bundlepath=file.getAbsolutePath();
			/*controlla se CME-> pdf link o questionario*/
			
			if(evento.isEcmtestAvailable()){
				/*Mostra bottone qualcunque sia link*/
				cmebutton.setVisibility(View.VISIBLE);
				played.setVisibility(View.VISIBLE);
				// A PDF URL of six characters or fewer counts as none and the quiz icon is shown;
				// the click handler applies the same test.
				if(evento!=null && evento.getPdffileurl()!=null && evento.getPdffileurl().length()>6){
					cmebutton.setImageResource(R.drawable.cme_pdf);
				} else 	cmebutton.setImageResource(R.drawable.cme_test);
			} else {
				cmebutton.setVisibility(View.INVISIBLE);
				played.setVisibility(View.INVISIBLE);
			}
				
				if(file.exists()){
					// For a downloaded bundle, play depends on the stream link or the bundle's
					// media, and remove takes the place of download.
					playbutton.setVisibility(playVisibility(file));
					downloadbutton.setVisibility(View.INVISIBLE);
					removebutton.setVisibility(View.VISIBLE);					
				}else {
					// Not downloaded: play needs a stream link and download needs a download link.
					playbutton.setVisibility(TextUtils.isEmpty(evento.getStreamlink()) ? View.INVISIBLE : View.VISIBLE);
					downloadbutton.setVisibility(TextUtils.isEmpty(evento.getDownloadlink()) ? View.INVISIBLE : View.VISIBLE);
					removebutton.setVisibility(View.INVISIBLE);
					downloadbutton.setOnClickListener(new View.OnClickListener() {
						
						@Override
						public void onClick(View v) {
							// Without a token the login fragment is put on top, carrying the
							// event, a "Download" marker and the session id, and the download does
							// not start; adding it to myFragList keeps that back stack in step
							// with the frame.
							if(TextUtils.isEmpty(Costanti.tokenUser)){
								Toast.makeText(getActivity(), R.string.pleaseLogin, Toast.LENGTH_SHORT).show();
								Bundle args=new Bundle();
								args.putParcelable("event", evento);
								args.putString("Download", "Download");
								args.putString("idsession", idsessione);
								FragmentLogin fragmentLogin=new FragmentLogin();
								fragmentLogin.setArguments(args);
								Costanti.myFragList.add(fragmentLogin);
								getFragmentManager().beginTransaction().add(R.id.frame, fragmentLogin).commit();
								return;
							}
							startdownload();
							
						}
					});
				}
		}catch(Exception no_event_find){		}
		removebutton.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				removefile();
				
			}
		});		
		playbutton.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				// A stream link wins and is opened by whatever app handles the URL; only otherwise
				// does SessionPlayer play the downloaded bundle.
				if(!TextUtils.isEmpty(evento.getStreamlink())){
					startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(evento.getStreamlink())));
					return;
				}
				 Intent i=new Intent(getApplicationContext(),SessionPlayer.class);
				    Bundle b=new Bundle();
				    b.putParcelable("evento", evento);
				    i.putExtras(b);
				    startActivity(i);
				
			}
		});
		cmebutton.setOnClickListener(new View.OnClickListener() {	
			@Override
			public void onClick(View v) {
				// A PDF link opens in a viewer app, with a toast when none is installed; otherwise
				// the quiz opens, which needs a login token.
				if(evento.getPdffileurl()!=null && evento.getPdffileurl().length()>6){
					Intent intent = new Intent(Intent.ACTION_VIEW);
		            intent.setData(Uri.parse(evento.getPdffileurl()));
		            Log.i("url", evento.getPdffileurl());
		           
		            try {
		                startActivity(intent);
		            } catch (ActivityNotFoundException e) {
		                   Toast.makeText(getActivity(), "No Application Available to View PDF", Toast.LENGTH_SHORT).show();
		            }
				} else {
						if(!TextUtils.isEmpty(Costanti.tokenUser)){
							 Intent i=new Intent(getApplicationContext(),Quizcme.class);
				    		    Bundle b=new Bundle();
				    		    b.putParcelable("evento", evento);
				    		    i.putExtras(b);
				    		    startActivity(i);
							
						} else	loginerrorDialog();
				}
				
			}
		});
	}
	/**
	 * Opens the pathway's detail on top of this one, pushed onto myFragList as the login fragment
	 * is.
	 */
	@Override
	public void onDettPathwayClickListener(Pathway pathway) {
		Bundle bundle=new Bundle();
		bundle.putString("idPathway", String.valueOf(pathway.getId()));
		PathwayDetailsFragment pathwayDetailsFragment=new PathwayDetailsFragment();
		pathwayDetailsFragment.setArguments(bundle);
		Costanti.myFragList.add(pathwayDetailsFragment);
		getFragmentManager().beginTransaction().add(R.id.frame, pathwayDetailsFragment).commit();
	}
	public void loginerrorDialog(){
		AlertDialog alertDialog = new AlertDialog.Builder(getActivity()).create();
		alertDialog.setTitle("Login error");
		alertDialog.setMessage("Your username and password are not correct. Go To Settings");
		alertDialog.setButton("OK", new DialogInterface.OnClickListener() {
		      public void onClick(DialogInterface dialog, int which) {
		    	  return;
		      }
		});
		alertDialog.show();
	}
	/**
	 * Does nothing when the bundle folder is missing; otherwise deletes it with its contents,
	 * clears the event's stored row, and redraws via creavista so the not-downloaded buttons
	 * return.
	 */
	private void removefile(){
		File file= new File(returnFileDir(),evento.getBundlepath());
		if(file.exists()){
			DeleteRecursive(file);
			new EventDBHelper(getApplicationContext()).clearEventById(evento.getEventid());
			creavista();
		}
	}
	/**
	 * Unzips the already stored zip into the bundle folder held in the field, without downloading.
	 */
	private void startunzip(){
		String localpath=checkandcreateFileDir().getAbsolutePath();
		String localfile=evento.getBundlename();
		unzip(localpath, localfile, bundlepath);
	}
	private void startdownload(){
		    mProgressDialog = new ProgressDialog(getActivity());
	        mProgressDialog.setMessage(getString(R.string.downloading));
	        mProgressDialog.setIndeterminate(false);
	        mProgressDialog.setMax(100);
	        mProgressDialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
	        mProgressDialog.setCancelable(true);
	        mProgressDialog.setCanceledOnTouchOutside(false);
	        // The database rows are written before the transfer starts, whatever its outcome.
	        new EventDBHelper(getApplicationContext()).addEvent(evento);
	        SpeakerDBHelper spk=new SpeakerDBHelper(getApplicationContext());
	        for(Speaker s : lSpeakers) spk.addSpeaker(s);
	        KeywordsDBHelper key=new KeywordsDBHelper(getApplicationContext());
	        // Each keyword id of the event is matched by string against the loaded keyword list;
	        // ids with no match are skipped.
	        for(String str : evento.getS_keywords()) for(Keywords kw : Costanti.lKeywords) if(String.valueOf(kw.getId()).equals(str)) key.addKeyword(kw);
	        final DownloadFile downloadFile = new DownloadFile();
	        // The token is joined with &, so the download link must already carry a query part.
	        String remotefile=evento.getDownloadlink()+"&token="+Costanti.tokenUser;
	        String localpath=checkandcreateFileDir().getAbsolutePath();
	        String localfile=evento.getBundlename();
	        // This local shadows the field and reaches DownloadFile as its fourth param.
	        String bundlepath=localpath+"/"+evento.getBundlepath();
	        downloadFile.execute(remotefile,localpath,localfile,bundlepath);
	        mProgressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
	            @Override
	            public void onCancel(DialogInterface arg0) {
	                // cancel(true) may interrupt the transfer thread, and a cancelled AsyncTask
	                // runs onCancelled instead of onPostExecute, so the buttons stay as they were.
	                downloadFile.cancel(true);
	                Log.i("ok", "Download fermato");           
	            }
	        });
	        mProgressDialog.show();
	}
	
	/**
	 * Mounted means readable and writeable, mounted read-only means readable only, any other state
	 * means neither.
	 */
	public void checkExternalStorage() {
		  String state = Environment.getExternalStorageState();
		  if (Environment.MEDIA_MOUNTED.equals(state)) {
		    mExternalStorageAvailable = mExternalStorageWriteable = true;
		  } else if (Environment.MEDIA_MOUNTED_READ_ONLY.equals(state)) {
		    mExternalStorageAvailable = true;
		    mExternalStorageWriteable = false;
		  } 
		  else{
			  mExternalStorageAvailable = mExternalStorageWriteable = false; 
		  }
		}
	/**
	 * Creates Android, Android/data, Android/data/<package> and its files folder one level at a
	 * time, since mkdir makes a single level; an exception returns the last path tried, and
	 * without writeable storage the cache directory is used.
	 */
	private File checkandcreateFileDir(){
		File _location=null;
		
		try{
		if(mExternalStorageWriteable){	
			 _location = new File(Environment.getExternalStorageDirectory().getAbsolutePath()+"/Android/");
 			try{
 			// mkdir reports failure by returning false rather than throwing, so a folder that
 			// could not be made is still returned.
 			if(!_location.exists())_location.mkdir();
 			}catch(Exception e){ return _location; }
	 			_location = new File(Environment.getExternalStorageDirectory().getAbsolutePath()+"/Android/data/");

			try{
				if(!_location.exists())_location.mkdir();
			} catch(Exception e){ return _location; }
	 		 _location = new File(Environment.getExternalStorageDirectory().getAbsolutePath()+"/Android/data/"+getActivity().getPackageName()+"/");
			try{
			if(!_location.exists())_location.mkdir();
			}catch(Exception e){ return _location; }
	 		 _location = new File(Environment.getExternalStorageDirectory().getAbsolutePath()+"/Android/data/"+getActivity().getPackageName()+"/files/");
			try{
			if(!_location.exists())_location.mkdir();
			} catch(Exception e){ return _location; }
	 		
		}else{
 			 _location=this.getApplicationContext().getCacheDir();
 			_location = new File(_location.getAbsolutePath()+"/");
		}
		}catch(Exception e){}
		return _location;
	}
	private File returnFileDir(){
		// The storage state is read again here, so a card mounted read-only still finds an
		// existing bundle; nothing is created.
		checkExternalStorage();
		File _location=null;
		try{
		if(mExternalStorageAvailable){	
			_location = new File(Environment.getExternalStorageDirectory().getAbsolutePath()+"/Android/data/"+getActivity().getPackageName()+"/files/");
			
		}else{
 			 _location=this.getApplicationContext().getCacheDir();
 			_location = new File(_location.getAbsolutePath()+"/");
		}
		}catch(Exception e){}
		return _location;
	}
	/**
	 * Opens path/file as a zip and writes each entry under outpath; a failing entry is logged and
	 * skipped, and only a failure to open or read the zip itself returns false.
	 */
	final boolean unzip(String path,String file,String outpath) {
		String myzipFile=file;
		File _location = new File(path);
		File _location_out = new File(outpath);
		  try {
		       FileInputStream fis = new FileInputStream(new File(_location,myzipFile));
		        ZipInputStream zis = new ZipInputStream(new BufferedInputStream(fis));
		        ZipEntry ze;
		        int size;
		        byte[] buffer = new byte[1024];
		        while ((ze = zis.getNextEntry()) != null) {
		       	  Log.v("eeso", "Unzipping " + ze.getName());
		       	   try {
		       	        File entryFile=new File(_location_out,ze.getName());
		       	        // Entries whose names climb out of the bundle folder, such as "../x", are
		       	        // skipped.
		       	        if(!isInsideDir(_location_out, entryFile)) {
		       	            Log.w("eeso", "Skipping entry outside bundle folder: " + ze.getName());
		       	            continue;
		       	        }
		       	        if(ze.isDirectory()) {
		       	            _dirChecker(entryFile);
		       	        } else {
		       	        File outputFile=entryFile;
		       	        // Missing parent folders are made first so entries listed without their
		       	        // directory entries can still be written.
		       	        if (!outputFile.getParentFile().exists()){
		       	            _dirChecker(outputFile.getParentFile());
		       	        }
		       	            FileOutputStream fout = new FileOutputStream(outputFile);
		       	            BufferedOutputStream out = new BufferedOutputStream(fout);
		       	            // read returns -1 at the end of the current entry, which ends the
		       	            // copy.
		       	            while ((size = zis.read(buffer, 0, buffer.length)) >= 0) {
		       	                out.write(buffer, 0, size);
		       	            }
		       	            zis.closeEntry();
		       	            out.close();
		       	            fout.close(); 
		       	        }
		       	   }
		       	   catch(Exception e) {
		       		   Log.e("eeso", "unzip", e);
		       		   }
		       	   
		       	}
		        zis.close(); 
		    } catch(Exception e) {
		    	Log.e("eeso", "unzip", e);
		        return false;
		    } 
		  _location = new File(_location.getAbsolutePath()+"/"+myzipFile);
		        
				return true;
		}
	/**
	 * Compares canonical paths; appending the separator keeps a sibling from passing, e.g. base
	 * /a/b rejects /a/bc/x but accepts /a/b/x and /a/b itself.
	 */
	private boolean isInsideDir(File base, File f) throws IOException {
		String basePath = base.getCanonicalPath();
		String path = f.getCanonicalPath();
		return path.equals(basePath) || path.startsWith(basePath + File.separator);
	}
	private void deleteFile(File file){
		try{
			if(file.exists())file.delete();
		} catch(Exception e){}
	}
	private void _dirChecker(File f) {
	    if(!f.isDirectory()) {
	        f.mkdirs();
	    }
	}
	/**
	 * Children are deleted first because a folder must be empty before delete succeeds; a null
	 * listFiles result or any other exception is swallowed.
	 */
	private void DeleteRecursive(File fileOrDirectory) {
	try{
	    if (fileOrDirectory.isDirectory()) {
	        for (File child : fileOrDirectory.listFiles()) {
	            DeleteRecursive(child);
	        }
	    }
	    Log.i("Delete", fileOrDirectory.getAbsolutePath());
	    fileOrDirectory.delete();
	}catch(Exception e){}

	}
	/**
	 * Params are the URL, the zip folder, the zip file name and the bundle folder; the result is
	 * the zip name on success or null.
	 */
	private class DownloadFile extends AsyncTask<String, Integer, String> {
	    private String zippath;
	    private String zipfile;
	    private String bundlepath;
		@Override
	    protected String doInBackground(String... url) {	
	        zippath=url[1];
	        zipfile=url[2];
	        bundlepath=url[3];
	        // Any transfer failure returns null, which onPostExecute reports as no connection.
	        try {
	            URL download_url = new URL(url[0]);
	            HttpURLConnection c = (HttpURLConnection) download_url.openConnection();
	            c.setRequestMethod("GET");
	            c.setDoOutput(true);
	            c.connect();
	            // getContentLength is -1 when the length is unknown, and then no percentage is
	            // published.
	            int lenghtOfFile = c.getContentLength();
	            InputStream input = c.getInputStream();
	            
	            FileOutputStream f = new FileOutputStream(zippath+"/"+zipfile);
	            byte[] buffer = new byte[1024];
	            long total = 0;
	            int len1 = 0;
	 
	            while ((len1 = input.read(buffer)) > 0) {
	                total += len1;
	                // total is a long so total*100 cannot overflow: 512000 of 1024000 bytes gives
	                // 50.
	                if (lenghtOfFile > 0) publishProgress((int) ((total * 100) / lenghtOfFile));
	                f.write(buffer, 0, len1);
	            }
	            f.flush();
	            f.close();
	            input.close();
	 
	        } catch (Exception e) {return null;}
	        // The dialog switches to its installing spinner while the zip is unzipped here.
	        publishProgress();
	        return unzip(zippath,zipfile,bundlepath) ? zipfile : null;
	    }
	    @Override
	    protected void onProgressUpdate(Integer... values) {
	    	// An empty call comes only from doInBackground after the transfer; any other carries a
	    	// percentage. The dialog is dismissed before its style changes and shown again.
	    	if(values.length==0){
	    		mProgressDialog.setProgress(100);
	    		mProgressDialog.dismiss();
	    		mProgressDialog.setMessage(getString(R.string.install));
	    		mProgressDialog.setIndeterminate(true);
	    		mProgressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
	    		mProgressDialog.show();
	    		return;
	    	}
	        mProgressDialog.setProgress(values[0].intValue());
	    }
	    @Override
	    protected void onPostExecute(String result) {
	        if(result!=null){
	        	mProgressDialog.dismiss();
	        	// Uses the task's own bundlepath, so the play check reads the folder just
	        	// unzipped.
	        	playbutton.setVisibility(playVisibility(new File(bundlepath)));
				downloadbutton.setVisibility(View.INVISIBLE);
				removebutton.setVisibility(View.VISIBLE);
	        } else {
	        	mProgressDialog.dismiss();
	        	Toast.makeText(getActivity(), R.string.no_connection, Toast.LENGTH_SHORT).show();
	        }
	    }
	  }
	/*Play for a downloaded bundle: the stream link, or the bundle's own video as in the list's panel*/
	private int playVisibility(File bundle){
		String media=null;
		try{
			EsoSessionParser xmlParser=new EsoSessionParser();
			xmlParser.parseXml(new FileInputStream(new File(bundle,evento.getXmlname())));
			media=xmlParser.getParsedData().get(0).getMediapath();
		}catch(Exception no_xml){}
		// Example: with no stream link, media "video/talk.webm" shows play, while ".mp4" or an XML
		// that fails to parse hides it.
		return !TextUtils.isEmpty(evento.getStreamlink()) || (media!=null && media.contains(".webm")) ? View.VISIBLE : View.INVISIBLE;
	}
	private void addSpeakers(ArrayList<Speaker> speakers, ArrayList<String> ids, int type){
		// Speakers are added in the order of the ids; an id matching no speaker adds nothing.
		for(String id : ids) for(Speaker sp : speakers) if(id.equals(String.valueOf(sp.getSpeakerid()))){
			sp.setType(getString(type));
			lSpeakers.add(sp);
		}
	}
	/**
	 * Fetches the session detail JSON; only a 4 s connect timeout is set, and any failure returns
	 * null.
	 */
	private class AsyncGetSession extends AsyncTask<String, Integer, String> {
		@Override
		protected String doInBackground(String... params) {
			String sb = null;
			String token = "";
			if (!TextUtils.isEmpty(Costanti.tokenUser)) {
				token = "&token=" + Costanti.tokenUser;
			}
			try {
				URL url = new URL("https://www.webinar-school.example/mobile.do?methodcall=sessiondetail&id=" + params[0] + token + "&appVer=1&osVer=1&devModel=1&udid=" + Costanti.uuidDevice + "&intVer=" + Costanti.intVer);
				HttpsURLConnection urlConnection = (HttpsURLConnection) url.openConnection();
				urlConnection.setConnectTimeout(4000);
				BufferedReader reader = new BufferedReader(new InputStreamReader(urlConnection.getInputStream()));
				StringBuilder builder = new StringBuilder();
				String line;
				while ((line = reader.readLine()) != null) {
					builder.append(line);
				}
				sb = builder.toString();
				reader.close();
			} catch (Exception e) {
				e.printStackTrace();
			}
			return sb;
		}
		@Override
		protected void onPostExecute(String result) {
			// The reply can arrive after the fragment left its activity, when its views and
			// strings are no longer reachable.
			if (!isAdded()) return;
			if (result == null) {
				((TextView)findViewById(R.id.textViewtitle)).setText(R.string.no_connection);
				return;
			}
			Gson gson = new Gson();
			// The reply must be an object with a "speakers" array and an "events" array whose
			// first item is this session; otherwise parsing throws here.
			JsonObject jsonO = new JsonParser().parse(result).getAsJsonObject();
			ArrayList<Speaker> speakers = new ArrayList<Speaker>();
			for (JsonElement obj : jsonO.getAsJsonArray("speakers")) {
				speakers.add(gson.fromJson(obj, Speaker.class));
			}
			evento = gson.fromJson(jsonO.getAsJsonArray("events").get(0), Event.class);
			lSpeakers = new ArrayList<Speaker>();
			addSpeakers(speakers, evento.getExperts(), R.string.type_expert);
			addSpeakers(speakers, evento.getPresenters(), R.string.type_presenter);
			addSpeakers(speakers, evento.getDiscussants(), R.string.type_discussant);
			creavista();
			// When the caller asked for an immediate download and one is offered, the click path
			// runs, login check included.
			if (getArguments().getString("startDownload") != null && downloadbutton.getVisibility() == View.VISIBLE) {
				downloadbutton.performClick();
			}
		}
	}
	/**
	 * Returns the charset parameter of the first Content-Type element, e.g. "UTF-8" for
	 * "text/html; charset=UTF-8"; null when there is no header, element or charset, and a null
	 * entity throws.
	 */
	public String getContentCharSet(final HttpEntity entity) throws ParseException {

        if (entity == null) {
            throw new IllegalArgumentException("HTTP entity may not be null");
        }

        String charset = null;
        if (entity.getContentType() != null) {
            HeaderElement values[] = entity.getContentType().getElements();
            if (values.length > 0) {
                NameValuePair param = values[0].getParameterByName("charset");
                if (param != null) {
                    charset = param.getValue();
                }
            }
        }
        return charset;
}
}
