/*
 * Shows a password recovery form that posts the entered email to the backend's recover-password
 * endpoint and displays its reply. The click handler checks that the field is not empty (the text
 * is not trimmed), then starts a SendNewPass task on AsyncTask's default serial executor. In the
 * background the task sends the form body, reads the reply and parses it with Gson; parseData then
 * shows the server's "error" or "message" text, or a fallback text. The progress dialog opened in
 * onPreExecute is closed in parseData.
 */
package com.brivenor.eso;

import android.app.ProgressDialog;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.net.URL;
import java.net.URLEncoder;

import javax.net.ssl.HostnameVerifier;
import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLSocketFactory;
import javax.net.ssl.TrustManager;

import org.apache.http.conn.ssl.AllowAllHostnameVerifier;

public class FragmentRecoverPassword extends Fragment {

	String email;
	EditText edEmail;
	Button bSendNewPass;
	TextView tvResponsePass;
	ProgressDialog pleaseWaitDialog = null;
	
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		return inflater.inflate(
				R.layout.forgot_password, null);
	}

	@Override
	public void onViewCreated(View view, final Bundle savedInstanceState) {
		super.onViewCreated(view, savedInstanceState);

		bSendNewPass = (Button) view.findViewById(R.id.bSendRegister);
		edEmail = (EditText) view.findViewById(R.id.etFirstName);
		tvResponsePass = (TextView) view.findViewById(R.id.tvResponsePass);

		bSendNewPass.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				email = edEmail.getText().toString();

				// Whitespace-only input passes this check and is sent as is.
				if(email!=null && !email.equals("")){
					sendNewPass(email);
				}else{
					tvResponsePass.setText("Email mancante");
				}
				
			}
		});

	}

	private void sendNewPass(String email) {
		SendNewPass sendNewPass = new SendNewPass();
		String params[] = { email };
		sendNewPass.execute(params);

	}
	
	private class SendNewPass extends
	AsyncTask<String, Integer, JsonElement>{

		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			pleaseWaitDialog = ProgressDialog.show(getActivity(), "Loading", "", true, false);
		}

		@Override
		protected JsonElement doInBackground(String... param) {
			JsonElement jsonOutput = null;
			TrustManager easyTrustManager = new NaiveTrustManager();
			TrustManager[] trustAllCerts = { easyTrustManager };
			HostnameVerifier hv = new AllowAllHostnameVerifier();
			
			try{
				
				URL url = new URL("https://www.app-backend.example/mobile.do?methodcall=recoverpassword");

				HttpsURLConnection httpconn = (HttpsURLConnection) url.openConnection();
		        httpconn.setSSLSocketFactory((SSLSocketFactory)SSLSocketFactory.getDefault());
		        // Each timeout is 10 seconds; a timeout throws, is caught below, and ends as a
		        // null result.
		        httpconn.setConnectTimeout(10000);
		        httpconn.setReadTimeout(10000);
					// output must be enabled before the connection is opened
					httpconn.setDoOutput(true);
					httpconn.connect();
				
				// The body begins with "&" before the email, and appVer, osVer and devModel are
				// always 1 in this request.
				String postData = "&email=" + URLEncoder.encode(param[0], "utf-8");
				postData += "&appVer=" + 1 + "&osVer=" + 1 + "&devModel=" + 1
						+ "&udid=" + Costanti.uuidDevice + "&intVer=" + Costanti.intVer;
				
					StringBuilder sb = new StringBuilder();
					OutputStreamWriter opsw = new OutputStreamWriter(httpconn.getOutputStream());
					opsw.write(postData);
					opsw.flush();
					opsw.close(); 

					String line="";
					// Only the success stream is read; for a status of 400 or above getInputStream
					// throws, so the task returns null and the fallback text is shown.
					BufferedReader reader = new BufferedReader(new InputStreamReader(httpconn.getInputStream()));
					while((line = reader.readLine()) != null) {
				        sb.append(line + "\n");
				    }
					reader.close();
					String result = sb.toString();
					JsonParser parser = new JsonParser();
					// Parsing after the read means a reply that is not valid JSON throws, is
					// caught, and also yields null.
					jsonOutput = parser.parse(result);
					reader.close();
			}catch(Exception ex){
				ex.printStackTrace();
			}
			
			return jsonOutput;
		}
		
		@Override
		protected void onPostExecute(JsonElement result) {
			super.onPostExecute(result);
			
			parseData(result);
		};
		
	}

	/**
	 * Runs on the UI thread after the task. A null result and a JSON object with neither "error"
	 * nor "message" both show the same fallback text.
	 */
	private void parseData(JsonElement result){
		String message;
		
		if(result!=null){
			// Any reply that is not a JSON object makes getAsJsonObject throw, and nothing in this
			// method catches it.
			final JsonObject jsonobject = result.getAsJsonObject();
			
			if(jsonobject.has("error")){
				message = jsonobject.get("error").getAsString();
				tvResponsePass.setText(message);
			}else if(jsonobject.has("message")){
				message = jsonobject.get("message").getAsString();
				tvResponsePass.setText(message);
			}else{
				tvResponsePass.setText("Errore");
			}
			
		}else{
			tvResponsePass.setText("Errore");
		}
		
		pleaseWaitDialog.dismiss();
		
	}

}
