package com.brivenor.eso;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.ActivityNotFoundException;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.ParseException;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Environment;
import android.util.Log;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.brivenor.eso.db.EventDBHelper;
import com.brivenor.eso.db.SessionDBOHelper;
import com.brivenor.eso.obj.Event;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.SocketTimeoutException;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

import org.apache.http.HeaderElement;
import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.NameValuePair;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.HttpClient;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.conn.ConnectTimeoutException;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.message.BasicNameValuePair;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;
import org.apache.http.util.EntityUtils;

public class SessionDetail extends Activity{
	ProgressDialog mProgressDialog;
	Event evento=null;
	boolean mExternalStorageAvailable = false;
	boolean mExternalStorageWriteable = false;
	ImageView playbutton;
	ImageView downloadbutton;
	ImageView removebutton;
	ImageView cmebutton;
	TextView played;
	String idsessione;
	String bundlepath;
	private static final String PREFS_NAME_USER="userdata";
	String username,password;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		checkExternalStorage();
		setContentView(R.layout.detail);
		idsessione=getIntent().getExtras().getString("idsession");
		creavista();
	}
	@Override
	protected void onResume() {
		super.onResume();
		Log.i("Detail", "RESUME");
		creavista();
	}
	private void creavista(){
		played=(TextView)findViewById(R.id.textplayed);
		ImageView backbutton=(ImageView)findViewById(R.id.imageViewback);
		backbutton.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				finish();				
			}
		});
		playbutton=(ImageView)findViewById(R.id.imageViewplay);
		downloadbutton=(ImageView)findViewById(R.id.imageDownload);
		removebutton=(ImageView)findViewById(R.id.imageViewremove);
		cmebutton=(ImageView)findViewById(R.id.imageViewcmetest);
		EventDBHelper pod_db=new EventDBHelper(getApplicationContext());
		try{
			int idevent_tofind=Integer.parseInt(idsessione);
			evento=pod_db.findEvent(idevent_tofind);
			pod_db.close();
			((TextView)findViewById(R.id.textViewtitle)).setText(evento.getName());
			((TextView)findViewById(R.id.textViewfrom)).setText(evento.getFrom());
			((TextView)findViewById(R.id.textViewExperts)).setText(evento.getExperts_tostring());
			((TextView)findViewById(R.id.textViewDiscussants)).setText(evento.getDiscussants_tostring());
			File file= new File(returnFileDir(),evento.getBundlepath());
			bundlepath=file.getAbsolutePath();
			/*controlla se CME-> pdf link o questionario*/
			
			SessionDBOHelper sess_db= new SessionDBOHelper(getApplicationContext());
			if(sess_db.findEcmEvent(evento.getEvent_id())){
				/*Mostra bottone qualcunque sia link*/
				cmebutton.setVisibility(View.VISIBLE);
				played.setVisibility(View.VISIBLE);
				if(evento!=null && evento.getPdffilepath()!=null && evento.getPdffilepath().length()>6){
					cmebutton.setImageResource(R.drawable.cme_pdf);
				} else 	cmebutton.setImageResource(R.drawable.cme_test);
			} else {
				cmebutton.setVisibility(View.INVISIBLE);
				played.setVisibility(View.INVISIBLE);
			}
				
				if(file.exists()){
					playbutton.setVisibility(View.VISIBLE);
					downloadbutton.setVisibility(View.INVISIBLE);
					removebutton.setVisibility(View.VISIBLE);					
				}else {
					playbutton.setVisibility(View.INVISIBLE);
					downloadbutton.setVisibility(View.VISIBLE);
					removebutton.setVisibility(View.INVISIBLE);
					downloadbutton.setOnClickListener(new View.OnClickListener() {
						
						@Override
						public void onClick(View v) {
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
				 Intent i=new Intent(getApplicationContext(),SessionPlayer.class);
				    Bundle b=new Bundle();
				    b.putSerializable("evento", evento);
				    i.putExtras(b);
				    startActivity(i);
				
			}
		});
		cmebutton.setOnClickListener(new View.OnClickListener() {	
			@Override
			public void onClick(View v) {
				if(evento.getPdffilepath()!=null && evento.getPdffilepath().length()>6){
					Intent intent = new Intent();
		            intent.setData(Uri.parse("http://www.lecture-portal.example"+evento.getPdffilepath()));
		            Log.i("url", "http://www.lecture-portal.example"+evento.getPdffilepath());
		           
		            try {
		                startActivity(intent);
		            } catch (ActivityNotFoundException e) {
		                   Toast.makeText(SessionDetail.this, "No Application Available to View PDF", Toast.LENGTH_SHORT).show();
		            }
				} else {
					try {
						loadcurrentUser();
						if(testlogin(username,password)){
							 Intent i=new Intent(getApplicationContext(),Quizcme.class);
				    		    Bundle b=new Bundle();
				    		    b.putSerializable("evento", evento);
				    		    i.putExtras(b);
				    		    startActivity(i);
							
						} else	loginerrorDialog();
					} catch (Exception utente_assente){	}
				}
				
			}
		});
	}
	/*Se login risposte viene usata la password memorizzate nelle settings*/
	public void loginerrorDialog(){
		AlertDialog alertDialog = new AlertDialog.Builder(SessionDetail.this).create();
		alertDialog.setTitle("Login error");
		alertDialog.setMessage("Your username and password are not correct. Go To Settings");
		alertDialog.setButton("OK", new DialogInterface.OnClickListener() {
		      public void onClick(DialogInterface dialog, int which) {
		    	  return;
		      }
		});
		alertDialog.show();
	}
	private void removefile(){
		File file= new File(returnFileDir(),evento.getBundlepath());
		if(file.exists()){
			DeleteRecursive(file);
			if(removebutton!=null)playbutton.setVisibility(View.INVISIBLE);
			downloadbutton.setVisibility(View.VISIBLE);
			removebutton.setVisibility(View.INVISIBLE);
		}
	}
	private void startunzip(){
		String localpath=checkandcreateFileDir().getAbsolutePath();
		String localfile=evento.getBundlename();
		unzip(localpath, localfile, bundlepath);
	}
	private void startdownload(){
		    mProgressDialog = new ProgressDialog(this);
	        mProgressDialog.setMessage(getString(R.string.downloading));
	        mProgressDialog.setIndeterminate(false);
	        mProgressDialog.setMax(100);
	        mProgressDialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
	        mProgressDialog.setCancelable(true);
	        mProgressDialog.setCanceledOnTouchOutside(false);
	        final DownloadFile downloadFile = new DownloadFile();
	        String remotefile=getString(R.string.bundleurl)+evento.getBundlename();
	        String localpath=checkandcreateFileDir().getAbsolutePath();
	        String localfile=evento.getBundlename();
	        String bundlepath=localpath+"/"+evento.getBundlepath();
	        downloadFile.execute(remotefile,localpath,localfile,bundlepath);
	        mProgressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
	            @Override
	            public void onCancel(DialogInterface arg0) {
	                downloadFile.cancel(true);
	                Log.i("ok", "Download fermato");           
	            }
	        });
	        mProgressDialog.show();
	}
	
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
	private File checkandcreateFileDir(){
		File _location=null;
		
		try{
		if(mExternalStorageWriteable){	
			 _location = new File(Environment.getExternalStorageDirectory().getAbsolutePath()+"/Android/");
 			try{
 			if(!_location.exists())_location.mkdir();
 			}catch(Exception e){ return _location; }
	 			_location = new File(Environment.getExternalStorageDirectory().getAbsolutePath()+"/Android/data/");

			try{
				if(!_location.exists())_location.mkdir();
			} catch(Exception e){ return _location; }
	 		 _location = new File(Environment.getExternalStorageDirectory().getAbsolutePath()+"/Android/data/"+getPackageName()+"/");
			try{
			if(!_location.exists())_location.mkdir();
			}catch(Exception e){ return _location; }
	 		 _location = new File(Environment.getExternalStorageDirectory().getAbsolutePath()+"/Android/data/"+getPackageName()+"/files/");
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
		checkExternalStorage();
		File _location=null;
		try{
		if(mExternalStorageAvailable){	
			_location = new File(Environment.getExternalStorageDirectory().getAbsolutePath()+"/Android/data/"+getPackageName()+"/files/");
			
		}else{
 			 _location=this.getApplicationContext().getCacheDir();
 			_location = new File(_location.getAbsolutePath()+"/");
		}
		}catch(Exception e){}
		return _location;
	}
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
		       	        if(!isInsideDir(_location_out, entryFile)) {
		       	            Log.w("eeso", "Skipping entry outside bundle folder: " + ze.getName());
		       	            continue;
		       	        }
		       	        if(ze.isDirectory()) {
		       	            _dirChecker(entryFile);
		       	        } else {
		       	        File outputFile=entryFile;
		       	        if (!outputFile.getParentFile().exists()){
		       	            _dirChecker(outputFile.getParentFile());
		       	        }
		       	            FileOutputStream fout = new FileOutputStream(outputFile);
		       	            BufferedOutputStream out = new BufferedOutputStream(fout);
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
	private class DownloadFile extends AsyncTask<String, Integer, String> {
	    private String zippath;
	    private String zipfile;
	    private String bundlepath;
		@Override
	    protected String doInBackground(String... url) {	
	        zippath=url[1];
	        zipfile=url[2];
	        bundlepath=url[3];
	        try {
	            URL download_url = new URL(url[0]);
	            HttpURLConnection c = (HttpURLConnection) download_url.openConnection();
	            c.setRequestMethod("GET");
	            c.setDoOutput(true);
	            c.connect();
	            int lenghtOfFile = c.getContentLength();
	            InputStream input = c.getInputStream();
	            
	            FileOutputStream f = new FileOutputStream(zippath+"/"+zipfile);
	            byte[] buffer = new byte[1024];
	            long total = 0;
	            int len1 = 0;
	 
	            while ((len1 = input.read(buffer)) > 0) {
	                total += len1;
	                publishProgress((int) ((total * 100) / lenghtOfFile));
	                f.write(buffer, 0, len1);
	            }
	            f.flush();
	            f.close();
	            input.close();
	 
	        } catch (Exception e) {}
	        return null;
	    }
	    @Override
	    protected void onProgressUpdate(Integer... values) {
	        mProgressDialog.setProgress(values[0].intValue());
	    }
	    @Override
	    protected void onPostExecute(String result) {
	    	mProgressDialog.setProgress(100);
	    	mProgressDialog.dismiss();		
	    	
	    	mProgressDialog.setMessage(getString(R.string.install));
	    	mProgressDialog.setIndeterminate(true);
	        mProgressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
	        mProgressDialog.show();
	        boolean res=unzip(zippath,zipfile,bundlepath);
	        if(res){
	        	mProgressDialog.dismiss();
	        	playbutton.setVisibility(View.VISIBLE);
				downloadbutton.setVisibility(View.INVISIBLE);
				removebutton.setVisibility(View.VISIBLE);
	        }
	    }
	  }
	private String loadcurrentUser(){
		String curtp="All topics";
		try{
			SharedPreferences settings=getSharedPreferences(PREFS_NAME_USER, 0);
			 username=settings.getString("username", "");
			 password=settings.getString("password", "");
		}catch(Exception e){}
		return curtp;
	}
	public boolean testlogin(String user,String password){
		boolean auth=false;
		List<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>(2);
        nameValuePairs.add(new BasicNameValuePair("methodcall","mobilelogin"));
        nameValuePairs.add(new BasicNameValuePair("iduser",user));
        nameValuePairs.add(new BasicNameValuePair("password",password));
        try {
        	auth=Boolean.parseBoolean(postData(nameValuePairs,"http://www.lecture-portal.example/egrandround.do").trim());
        } catch (Exception e) {
            e.printStackTrace();
        }
        return auth;
	}
	public String postData(List<NameValuePair> nameValuePairs,String url_tocall) {
		HttpParams httpParameters = new BasicHttpParams();
	    int timeoutConnection = 5000;
	    HttpConnectionParams.setConnectionTimeout(httpParameters, timeoutConnection);
	    int timeoutSocket = 6000;
	    HttpConnectionParams.setSoTimeout(httpParameters, timeoutSocket);
	    HttpClient httpclient = new DefaultHttpClient(httpParameters);
        HttpPost httppost = new HttpPost(url_tocall);
        String responseBody="false";
        try {
            httppost.setEntity(new UrlEncodedFormEntity(nameValuePairs));
            HttpResponse response = httpclient.execute(httppost);
            response.getEntity();
            responseBody = EntityUtils.toString(response.getEntity());
        } 
        catch(ConnectTimeoutException|SocketTimeoutException e){
			Toast.makeText(SessionDetail.this, "Connection problem.Retry later or check network connection", Toast.LENGTH_SHORT).show();
        }    
        catch (ClientProtocolException e) {
			
        } catch (IOException e) {
			
        }
        return responseBody;
    }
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
