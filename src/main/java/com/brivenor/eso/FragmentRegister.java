/*
 * Lets a new user register: the form's fields are checked on the main thread, and every failed
 * check is gathered into one dialog message. When all checks pass, an AsyncTask posts the values
 * as a form body over HTTPS. The JSON reply goes back to the UI thread, where parseData shows it
 * in tvResult. The spinner listener keeps valTime up to date, and registrationNewUser reads it at
 * submit time. The checkbox chbAuth1 must be checked, while chbAuth2 is only sent on as the promo
 * flag.
 */
package com.brivenor.eso;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParseException;
import com.google.gson.JsonParser;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.net.MalformedURLException;
import java.net.ProtocolException;
import java.net.URL;
import java.net.URLEncoder;

import javax.net.ssl.HostnameVerifier;
import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLSocketFactory;
import javax.net.ssl.TrustManager;

import org.apache.http.conn.ssl.AllowAllHostnameVerifier;

public class FragmentRegister extends Fragment {

    TextView tvResult;
    EditText et_firstName, et_lastName, et_email, et_password, etRepeatPassword;
    Spinner sTimeZone;
    Button bSendRegistration;
    /**
     * arr_valTime is looked up again on each spinner selection, and valTime holds the entry at the
     * chosen position, so R.array.valueTime must list its values in the same order as the
     * spinner's entries.
     */
    String [] arr_valTime;
    String valTime;
    TextView tvUrlPrivacy;
    CheckBox chbAuth1, chbAuth2;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflating with a null parent means the root's layout params are not resolved against
        // container, and the view is not attached here; the fragment manager attaches it.
        return inflater.inflate(R.layout.fragment_register, null);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        bSendRegistration = (Button) view.findViewById(R.id.bSendRegister);
        et_firstName = (EditText) view.findViewById(R.id.etFirstName);
        et_lastName = (EditText) view.findViewById(R.id.etLastName);
        et_email = (EditText) view.findViewById(R.id.etEmail);
        et_password = (EditText) view.findViewById(R.id.etPassword);
        etRepeatPassword = (EditText) view.findViewById(R.id.etRepeatPassword);
        sTimeZone = (Spinner) view.findViewById(R.id.sTimeZone);
        tvResult = (TextView) view.findViewById(R.id.tvResultRegistration);
        tvUrlPrivacy = (TextView) view.findViewById(R.id.tvUrlPrivacy);
        chbAuth1 = (CheckBox) view.findViewById(R.id.chbAuth1);
        chbAuth2 = (CheckBox) view.findViewById(R.id.chbAuth2);

        sTimeZone.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                // The spinner position indexes the array directly, so position 2 gives the array's
                // third value, which becomes the timezone parameter sent to the server.
                arr_valTime = getResources().getStringArray(R.array.valueTime);
                valTime = arr_valTime[position];
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {
            }
        });

        bSendRegistration.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                registrationNewUser();
            }
        });

        tvUrlPrivacy.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The privacy address comes from a string resource and is handed to whatever app
                // handles ACTION_VIEW for that URI.
                Intent i = new Intent(Intent.ACTION_VIEW, Uri.parse(getActivity().getResources().getString(R.string.url_privacy)));
                startActivity(i);
            }
        });

    }

    /**
     * Runs every check without stopping at the first failure, so msg ends up with one line per
     * problem and enable records whether any check failed. Only a fully valid form starts the
     * network task.
     */
    private void registrationNewUser() {
        String firstname = et_firstName.getText().toString();
        String lastname = et_lastName.getText().toString();
        String email = et_email.getText().toString();
        String password = et_password.getText().toString();
        String repeat_password = etRepeatPassword.getText().toString();
        String msg = "";
        boolean enable = true;
        boolean chb1 = chbAuth1.isChecked();
        boolean chb2 = chbAuth2.isChecked();

        if (firstname.isEmpty()) {
            msg += getResources().getString(R.string.firstname_empty_msg) + "\n";
            enable  = false;
        }
        if (lastname.isEmpty()) {
            msg += getResources().getString(R.string.lastname_empty_msg) + "\n";
            enable  = false;
        }
        if (email.isEmpty()) {
            msg += getResources().getString(R.string.email_empty_msg) + "\n";
            enable  = false;
        }

        if (password.isEmpty()) {
            msg += getResources().getString(R.string.password_empty_msg) + "\n";
            enable  = false;
        }

        // Two empty password fields are equal, so an empty password gives only the empty-password
        // message and not the mismatch one as well.
        if (!password.equals(repeat_password)) {
            msg += getResources().getString(R.string.password_not_equals) + "\n";
            enable  = false;
        }

        if (valTime.isEmpty()) {
            msg += getResources().getString(R.string.timezone_empty_msg) + "\n";
            enable = false;
        }

        // The first checkbox is required. The second is optional, and its state is only passed on
        // as the text "true" or "false".
        if(!chb1) {
            msg += getResources().getString(R.string.authorization_missing) + "\n";
            enable = false;
        }

        // The argument order matters because doInBackground reads its parameters by index: 0 first
        // name, 1 last name, 2 email, 3 password, 4 timezone value, 5 promo flag.
        if (enable)
            new RegisterUser().execute(firstname, lastname, email, password, valTime, String.valueOf(chb2));
        else {
            // With setCancelable(false) the back button cannot dismiss the dialog, so the user
            // must press Ok to return to the form.
            new AlertDialog.Builder(getActivity())
                    .setMessage(msg)
                    .setCancelable(false)
                    .setPositiveButton("Ok",
                            new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int id) {
                                    dialog.cancel();
                                }
                            })
                    .show();
        }
    }

    // Functions to work with Async Task for send Registration
    private class RegisterUser extends AsyncTask<String, Integer, JsonElement> {
        /**
         * Stays null unless the whole reply parses as JSON, and a null result makes parseData show
         * "Error".
         */
        JsonElement json_result = null;

        @Override
        protected JsonElement doInBackground(String... params) {
            HttpsURLConnection httpsConn = null;
            TrustManager[] trustAllCerts = new TrustManager[]{new NaiveTrustManager()};

            HostnameVerifier allHostsValid = new AllowAllHostnameVerifier();

            try {
                URL url = new URL("https://www.learning-portal.example/mobile.do?methodcall=registration");
                httpsConn = (HttpsURLConnection) url.openConnection();
                httpsConn.setSSLSocketFactory((javax.net.ssl.SSLSocketFactory) SSLSocketFactory.getDefault());
                // Connecting and reading each give up after 10 seconds; a timeout surfaces as an
                // IOException and ends in a null result.
                httpsConn.setConnectTimeout(10000);
                httpsConn.setReadTimeout(10000);
                // Enabling output makes the connection send the body below as a POST request.
                httpsConn.setDoOutput(true);
                httpsConn.connect();

                // The name, surname, email and password are URL-encoded as UTF-8, while timezone
                // and promo are appended exactly as given. The device id and interface version
                // come from the shared Costanti values.
                String param = "&email=" + URLEncoder.encode(params[2], "utf-8") + "&password=" + URLEncoder.encode(params[3], "utf-8") +
                        "&name=" + URLEncoder.encode(params[0], "utf-8") + "&surname=" + URLEncoder.encode(params[1], "utf-8") + "&timezone=" + params[4] + "&promo=" + params[5] + "&appVer=1&osVer=1&devModel=1&udid=" + Costanti.uuidDevice +
                        "&intVer=" + Costanti.intVer;

                Log.d("new User: ", url.toString());

                // Each line of the reply is collected with a newline added back, so the parser
                // sees the body with its line breaks intact.
                StringBuilder sb = new StringBuilder();
                OutputStreamWriter write = new OutputStreamWriter(httpsConn.getOutputStream());
                write.write(param);
                write.flush();
                write.close();
                BufferedReader reader = new BufferedReader(new InputStreamReader(httpsConn.getInputStream()));
                String line = null;
                while ((line = reader.readLine()) != null) {
                    sb.append(line + "\n");
                }

                reader.close();
                String result = sb.toString();
                // Parses the whole body as one JSON element; malformed text throws
                // JsonParseException, which is caught below.
                json_result = new JsonParser().parse(result);
                reader.close();
            } catch (MalformedURLException e) {
                e.printStackTrace();
            } catch (ProtocolException e1) {
                e1.printStackTrace();
            } catch (IOException e2) {
                e2.printStackTrace();
            } catch (JsonParseException e3) {
                e3.printStackTrace();
            }
            return json_result;
        }

        @Override
        protected void onPostExecute(JsonElement res) {
            super.onPostExecute(res);
            // onPostExecute runs on the UI thread, so parseData can update tvResult directly.
            parseData(res);
        }
    }

    /**
     * An "error" key takes precedence over "message". For example, {"error":"x","message":"y"}
     * shows x. If neither key is present the label is left unchanged, and a null reply shows
     * "Error".
     */
    private void parseData(JsonElement res) {
        if (res != null) {
            JsonObject jsonobject = null;
            String value = null;
            jsonobject = res.getAsJsonObject();
            if (jsonobject.has("error")) {
                value = jsonobject.get("error").getAsString();
                tvResult.setText(value);
            } else if (jsonobject.has("message")) {
                value = jsonobject.get("message").getAsString();
                tvResult.setText(value);
            }
        } else {
            tvResult.setText("Error");
        }
    }
}
