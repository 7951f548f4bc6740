/*
 * Builds a traceconnection GET URL from the three params plus the user token, device id and
 * interface version, reads the whole reply on a background thread and returns it as one string.
 * Every failure is printed and yields null, and the reader is closed in every case.
 */
package com.brivenor.eso;

import android.os.AsyncTask;
import android.text.TextUtils;
import android.util.Log;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.net.URL;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLSocketFactory;

/**
 * Sends one stored view trace: params are the session id, its uniqueId (empty for a first trace)
 * and the view time. Returns the reply's body, a JSON object with "uniqueId", or null on failure.
 */
public class AsyncTraceConnction extends AsyncTask<String, Void, String> {

    @Override
    protected String doInBackground(String... params) {
        String sb = null;
        BufferedReader reader = null;
        String token = "";
        // The token part is added only when a token is set, and the log line below strips it back
        // out.
        if (!TextUtils.isEmpty(Costanti.tokenUser)) {
            token = "&token=" + Costanti.tokenUser;
        }
        // A null uniqueId is sent as an empty value; the other params are appended unchanged.
        String url_app_android = "https://www.webinar-school.example/mobile.do?methodcall=traceconnection&id=" + params[0]
                + "&uniqueId=" + (params[1] == null ? "" : params[1]) + "&viewTime=" + params[2]
                + token + "&appVer=1&osVer=1&devModel=1&udid=" + Costanti.uuidDevice + "&intVer=" + Costanti.intVer;
        try {
            Log.d("AsyncTraceConnction", url_app_android.replace(token, ""));
            HttpsURLConnection urlConnection = (HttpsURLConnection) new URL(url_app_android).openConnection();
            urlConnection.setSSLSocketFactory((SSLSocketFactory) SSLSocketFactory.getDefault());
            urlConnection.setRequestMethod("GET");
            // MainActivity's sync thread waits for this task.
            urlConnection.setConnectTimeout(4000);
            urlConnection.setReadTimeout(4000);

            reader = new BufferedReader(new InputStreamReader(urlConnection.getInputStream()));
            StringBuilder builder = new StringBuilder();
            String line;
            // readLine drops line breaks, so a multi-line JSON body comes back joined on one line.
            while ((line = reader.readLine()) != null) {
                builder.append(line);
            }
            sb = builder.toString();
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            if (reader != null) {
                try {
                    reader.close();
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }
        return sb;
    }
}
