/*
 * Runs the login screen: it validates the typed email and password, posts them with device details
 * to the backend login endpoint on a background AsyncTask, and parses the JSON reply on the UI
 * thread. A successful reply is saved to the "userdata" preferences and Costanti.tokenUser, and
 * two seconds later the screen navigates according to the "list" and "Download" arguments read in
 * onViewCreated. Navigation and back() depend on the shared Costanti.myFragList: each fragment
 * pushed here is appended to it, and back() pops from it. The progress dialog opened in
 * onPreExecute is closed in parseData.
 */
package com.brivenor.eso;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import com.brivenor.eso.obj.Event;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.net.URL;
import java.net.URLEncoder;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLSocketFactory;

import org.json.JSONException;
import org.json.JSONObject;

public class FragmentLogin extends Fragment {

	Button bForgotPass, bRegister;
	EditText username, password;
	TextView result;
	/**
	 * Shared between the task's onPreExecute, which opens it, and parseData, which closes it.
	 */
	ProgressDialog pleaseWaitDialog = null;
	/**
	 * Name of the private SharedPreferences file that savecurrentUser writes and loadcurrentUser
	 * reads.
	 */
	private static final String PREFS_NAME_USER = "userdata";
	String list;
	ImageView imgBack, imgFilter;
	Event evento = null, testEvent;
	String value, idsession;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		return inflater.inflate(R.layout.fragment_login,
				null);
	}

	@Override
	public void onViewCreated(View view, final Bundle savedInstanceState) {
		super.onViewCreated(view, savedInstanceState);

		// The header images belong to the activity's window, not to this fragment's layout, so
		// they are looked up from the decor view.
		final View activityRootView = getActivity().getWindow().getDecorView()
				.getRootView();

		Bundle bundle = this.getArguments();

		if (bundle != null) {
			evento = bundle.getParcelable("event");
			// The "Download" argument holds a mode string: "Test" also reads an event under
			// "evento" (a different key from "event"), while "Download" reads the session id. Any
			// other value leaves both null.
			value = bundle.getString("Download");

			list = bundle.getString("list");

			if (value != null && !value.isEmpty()) {
				if (value.equals("Test")) {
					testEvent = bundle.getParcelable("evento");
				} else if (value.equals("Download")) {
					idsession = bundle.getString("idsession");
				}
			}
		}

		// views
		imgFilter = (ImageView) activityRootView
				.findViewById(R.id.imgHeaderFilter);
		imgBack = (ImageView) activityRootView.findViewById(R.id.imgBack);
		bForgotPass = (Button) view.findViewById(R.id.bForgotPass);
		bRegister = (Button) view.findViewById(R.id.bRegister);
		// The etFirstName and etLastName fields of the layout serve as the email and password
		// inputs.
		username = (EditText) view.findViewById(R.id.etFirstName);
		password = (EditText) view.findViewById(R.id.etLastName);
		result = (TextView) view.findViewById(R.id.textViewresult);

		Button bNewSend = (Button) view.findViewById(R.id.bSendRegister);
		bNewSend.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				testlogin(username.getText().toString().trim(), password
						.getText().toString().trim());

			}
		});

		// This handler and the register handler each add a fragment to R.id.frameSettings and
		// append it to Costanti.myFragList, so back() can later find and drop it; no back stack
		// entry is added here.
		bForgotPass.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				FragmentRecoverPassword passwordFragment = new FragmentRecoverPassword();

				FragmentManager fragmentManager = getFragmentManager();
				FragmentTransaction fTransaction = fragmentManager
						.beginTransaction();

				Costanti.myFragList.add(passwordFragment);

				fTransaction.add(R.id.frameSettings, passwordFragment);
				fTransaction.commit();
			}
		});

		bRegister.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				FragmentRegister register = new FragmentRegister();

				FragmentManager fragmentManager = getFragmentManager();
				FragmentTransaction fTransaction = fragmentManager
						.beginTransaction();

				Costanti.myFragList.add(register);

				fTransaction.add(R.id.frameSettings, register);
				fTransaction.commit();
			}
		});

		// Must run after username and password are assigned above, because it writes into those
		// views.
		loadcurrentUser();

	}

	/**
	 * Returns false in every case; the outcome is reported only through the result TextView. Empty
	 * input stops here with a message and never opens the dialog or starts the task.
	 */
	public boolean testlogin(String userName, String password) {
		if (userName == null || userName.isEmpty()) {
			result.setText(R.string.email_empty_message);

			return false;
		}

		if (password == null || password.isEmpty()) {
			result.setText(R.string.password_empty_message);

			return false;
		}

		String params[] = { userName, password };

		try {
			// The thread pool executor lets this request run in parallel with other AsyncTasks
			// instead of waiting on the default serial executor.
			new AsyncLoginUser().executeOnExecutor(
					AsyncTask.THREAD_POOL_EXECUTOR, params);
		} catch (Exception ex) {
			ex.printStackTrace();
		}

		return false;

	}

	private class AsyncLoginUser extends AsyncTask<String, Integer, String> {

		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			// The dialog is indeterminate and cannot be cancelled, so it stays until parseData
			// dismisses it.
			pleaseWaitDialog = ProgressDialog.show(getActivity(), "ESO",
					"Loading", true, false);
		}

		@Override
		protected String doInBackground(String... params) {
			// Stays null if any exception occurs, and parseData turns a null or empty reply into
			// login_error.
			String json = null;
			BufferedReader reader = null;

			try {

				String link = "";

				link = link + "appVer=" + Costanti.appVer;
				link = link + "&osVer=" + 1;
				link = link + "&devModel=" + 1;
				link = link + "&udid=" + Costanti.uuidDevice;
				link = link + "&intVer=" + Costanti.intVer;

				if (params != null && params.length > 0) {
					if (!TextUtils.isEmpty(params[0])) {
						String encodedParam0 = URLEncoder.encode(params[0],
								"utf-8");
						link = link + "&email=" + encodedParam0;
					}

					// Reads params[1] whenever params is non-empty; testlogin always passes two
					// values.
					if (!TextUtils.isEmpty(params[1])) {
						String encodedParam1 = URLEncoder.encode(params[1],
								"utf-8");
						link = link + "&password=" + encodedParam1;
					}
				}

				URL url = new URL(
						"https://www.app-backend.example/mobile.do?methodcall=login");
				Log.d("AsyncLoginUser", "https://www.app-backend.example/mobile.do?methodcall=login");
				HttpsURLConnection connection = (HttpsURLConnection) url
						.openConnection();

				connection.setSSLSocketFactory((SSLSocketFactory) SSLSocketFactory
						.getDefault());
				connection.setRequestMethod("POST");
				connection.setRequestProperty("Content-Type",
						"application/x-www-form-urlencoded");
				connection.setDoOutput(true);

				connection.connect();

				OutputStreamWriter writer = new OutputStreamWriter(
						connection.getOutputStream(), "utf-8");
				writer.write(link);
				writer.flush();
				writer.close();

				int responseCode = connection.getResponseCode();

				Log.d("AsyncLoginUser", responseCode + "");

				// On a non-200 status the error stream is read instead, so a JSON error body from
				// the server still reaches parseData.
				if (responseCode == HttpsURLConnection.HTTP_OK)
					reader = new BufferedReader(new InputStreamReader(
							connection.getInputStream()));
				else
					reader = new BufferedReader(new InputStreamReader(
							connection.getErrorStream()));

				StringBuilder sb = new StringBuilder();
				String line = null;
				while ((line = reader.readLine()) != null) {
					// Lines are joined without separators, which is harmless for a JSON reply.
					sb.append(line);
				}

				json = sb.toString();
				reader.close();

				Log.d("AsyncGetPathway", "response length: " + json.length());

			} catch (IOException ex) {
				Log.d("IOException", "IOException");
				ex.printStackTrace();
			} catch (Exception ex) {
				Log.d("Exception", "Exception");
				ex.printStackTrace();
			} finally {
				if (reader != null) {
					try {
						reader.close();
					} catch (Exception e) {
						e.printStackTrace();
					}

				}

			}
			return json;
		}

		@Override
		protected void onPostExecute(String string) {
			super.onPostExecute(string);
			parseData(string);
		}

	}

	/**
	 * Restores the header's filter icon and hands this fragment to the listener;
	 * setOnGoMaterialsListner must have been called before the "favourite" path runs, because the
	 * field is null until then.
	 */
	private void goToMaterialList() {

		imgBack.setVisibility(View.GONE);
		imgFilter.setVisibility(View.VISIBLE);

		onGoMaterialsListner.OnGoMaterialsListner(this);
	}

	private void parseData(String response) {

		// Dismissed first, so every outcome below, including exceptions, leaves no dialog showing.
		if (pleaseWaitDialog != null && pleaseWaitDialog.isShowing()) {
			pleaseWaitDialog.dismiss();
		}

		try {
			if (!TextUtils.isEmpty(response)) {

				JSONObject jsonobject = new JSONObject(response);
				String error;
				// An "error" key takes priority: its text is shown and nothing is saved, even if
				// "name" is also present.
				if (jsonobject.has("error")) {
					error = jsonobject.getString("error");
					result.setText(error);
					return;
				}

				// Once "name" is present, "surname" and "token" must be too. A missing one throws
				// JSONException, which shows login_error, and nothing is saved.
				if (jsonobject.has("name")) {
					String name = jsonobject.getString("name");
					String surname = jsonobject.getString("surname");
					String token = jsonobject.getString("token");

					savecurrentUser(name, surname, token);
					Costanti.tokenUser = token;

					result.setText("Login correct");
					final Handler handler = new Handler();
					handler.postDelayed(new Runnable() {
						@Override
						public void run() {
							// The callback runs two seconds later, when the fragment may already
							// be detached; without this check getFragmentManager() and
							// getActivity() could return null below.
							if (!isAdded()) return;
							if (list != null && !list.isEmpty()
									&& list.equals("favourite")) {
								goToMaterialList();
							} else if (list != null && !list.isEmpty()
									&& list.equals("setting_favourite")) {
								// back() removes this login fragment first, and the favourite
								// topics fragment is then added to R.id.frame rather than
								// R.id.frameSettings.
								back();
								SettingFavouriteTopics settingFavouriteTopics = new SettingFavouriteTopics();

								FragmentManager fragmentManager = getFragmentManager();
								FragmentTransaction fTransaction = fragmentManager
										.beginTransaction();

								Costanti.myFragList
										.add(settingFavouriteTopics);

								fTransaction.add(R.id.frame,
										settingFavouriteTopics);
								fTransaction.commit();
							} else {

								if (value != null
										&& (value.equals("Download") || value.equals("Test"))) {
									// idsession is set only when the mode is "Download", so a
									// "Test" mode normally skips this branch and starts the quiz
									// activity; a "Download" mode with an empty id does nothing.
									if (!TextUtils.isEmpty(idsession)) {
										Bundle args = new Bundle();
										args.putString("startDownload",
												"startDownload");
										args.putString("idsession", idsession);
										FragmentSessionDetail sessionFrag = new FragmentSessionDetail();
										sessionFrag.setArguments(args);

										FragmentManager fragmentManager = getFragmentManager();
										FragmentTransaction fTransaction = fragmentManager
												.beginTransaction();

										Costanti.myFragList
												.add(sessionFrag);

										fTransaction.add(R.id.frame,
												sessionFrag);
										fTransaction.commit();
									} else if (value.equals("Test")) {

										Intent intent = new Intent(
												getActivity()
														.getApplicationContext(),
												Quizcme.class);
										// CLEAR_TOP finishes any activities above an existing
										// Quizcme instance in the task, so that instance is
										// brought forward instead of stacking another one on top.
										intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
										intent.putExtra("evento", testEvent);

										startActivityForResult(intent, 0);
									}
								} else {
									back();
								}
							}

						}
					}, 2000);

				}

			} else {
				result.setText(R.string.login_error);

			}
		} catch (JSONException e) {
			e.printStackTrace();
			// Also reached when the reply is not valid JSON or when "name" is present but
			// "surname" or "token" is missing.
			result.setText(R.string.login_error);
		}
	}

	/**
	 * Drops the top entry of myFragList and asks the new top to refresh its login text if it is
	 * FragmentSettings, or to load its topics if it is SettingFavouriteTopics. It then removes this
	 * fragment and pops the back stack. An empty list does nothing, and with one entry the lookup of
	 * the new top throws and is ignored.
	 */
	public void back() {

		if ((Costanti.myFragList.size() - 1) >= 0) {
			FragmentManager fm = getFragmentManager();

			if (fm != null) {
				Fragment frag = Costanti.myFragList.get(Costanti.myFragList
						.size() - 1);
				Costanti.myFragList.remove(frag);

				try {
					Fragment framToUpdate = Costanti.myFragList
							.get(Costanti.myFragList.size() - 1);

					if (framToUpdate != null
							&& framToUpdate instanceof FragmentSettings) {
						((FragmentSettings) framToUpdate).chekTextLogin();
					} else if (framToUpdate instanceof SettingFavouriteTopics) {
						framToUpdate.onViewCreated(framToUpdate.getView(), null);
					}

				} catch (Exception ex) {
				}

				try {

					fm.beginTransaction().remove(this).commit();
					fm.popBackStack();
				} catch (Exception ex) {
					ex.printStackTrace();
				}

			}
		}

	}

	/**
	 * commit() writes synchronously, so the values are stored before the delayed navigation runs.
	 */
	private void savecurrentUser(String name, String surname, String token) {

		try {
			// getActivity() is null if the fragment has detached, and the resulting exception is
			// caught and only logged.
			SharedPreferences settings = getActivity().getSharedPreferences(
					PREFS_NAME_USER, Context.MODE_PRIVATE);
			SharedPreferences.Editor editor = settings.edit();
			editor.putString("name", name);
			editor.putString("surname", surname);
			editor.putString("token", token);
			editor.commit();
		} catch (Exception ex) {
			ex.printStackTrace();
		}

	}

	private String loadcurrentUser() {
		// Always returns "All topics"; onViewCreated ignores the return value.
		String turn = "All topics";
		try {
			SharedPreferences settings = getActivity().getSharedPreferences(
					PREFS_NAME_USER, Context.MODE_PRIVATE);

			// Reads the "username" and "password" keys, filling the fields with empty text when
			// the keys are absent.
			username.setText(settings.getString("username", ""));
			password.setText(settings.getString("password", ""));

		} catch (Exception ex) {
			ex.printStackTrace();
		}

		return turn;
	}

	/**
	 * Set through setOnGoMaterialsListner and used only by goToMaterialList.
	 */
	OnGoMaterialsListner onGoMaterialsListner;

	public interface OnGoMaterialsListner {
		public void OnGoMaterialsListner(Fragment fragment);
	}

	public void setOnGoMaterialsListner(OnGoMaterialsListner onGoMaterialsListner) {
		this.onGoMaterialsListner = onGoMaterialsListner;
	}
}
