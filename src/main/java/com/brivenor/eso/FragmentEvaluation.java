/*
 * Shows the questions of a survey for one event, lets the user rate them and sends the ratings
 * back to a web service. onViewCreated reads the event from the arguments, finds the header icons
 * in the activity and then either fetches the questions or shows a no-connection message.
 * AsyncGetEvQuestions fetches the questions and parseQuestions turns the JSON into Evaluation
 * objects in lEvaluations. The same objects go to the list adapter, so the ratings set through the
 * list are read back when the save button runs AsyncSaveEvaluation. Its reply is shown in a
 * dialog, and closing the dialog leaves the screen through goBack.
 */
package com.brivenor.eso;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import com.brivenor.eso.adapter.AdapterEvaluations;
import com.brivenor.eso.obj.Evaluation;
import com.brivenor.eso.obj.Event;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.net.URL;
import java.util.ArrayList;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLSocketFactory;

import org.json.JSONException;
import org.json.JSONObject;

public class FragmentEvaluation extends Fragment implements AdapterEvaluations.OnEvaluationClickListener{

    private String TAG="FragmentEvaluation";

    /**
     * Set by the host through setOnBackEvaluationClickListener; goBack calls it with no null
     * check, so it must be set before the user can leave the screen.
     */
    OnBackEvaluationClickListener onBackEvaluationClickListener;

    ImageView imgFilter;
    ImageView imgBack;

    Button bEvSave;

    TextView tvEvaluationTitle;
    TextView tvEvMessage;
    RelativeLayout rEvContentMessage;
    RelativeLayout rEvContentQuestions;
    ProgressBar evProgressbar;
    ListView lvEvaluation;

    /**
     * Stays null until the first question reply is parsed, which is why saveEvaluation checks it
     * before building a vote.
     */
    ArrayList<Evaluation> lEvaluations;
    /**
     * Starts as an empty Event so setLayoutTop has an object to read when the fragment has no
     * arguments.
     */
    Event event=new Event();

    public interface OnBackEvaluationClickListener {
        void onBackEvaluationClickListener(Fragment fragment);
    }

    public void setOnBackEvaluationClickListener(OnBackEvaluationClickListener onBackEvaluationClickListener) {
        this.onBackEvaluationClickListener = onBackEvaluationClickListener;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        View view = inflater.inflate(R.layout.fragment_evaluation, container, false);

        return view;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        Bundle arguments = this.getArguments();
        if (arguments != null) {
            event = arguments.getParcelable("event");
        }

        // The filter and back icons belong to the activity's header, not to this fragment's
        // layout, so they are looked up from the window's root view.
        View rootView=getActivity().getWindow().getDecorView().getRootView();
        imgFilter = (ImageView) rootView.findViewById(R.id.imgHeaderFilter);
        imgBack = (ImageView) rootView.findViewById(R.id.imgBack);

        tvEvaluationTitle = (TextView) view.findViewById(R.id.tvEvaluationTitle);
        tvEvMessage = (TextView) view.findViewById(R.id.tvEvMessage);
        rEvContentMessage = (RelativeLayout) view.findViewById(R.id.rEvContentMessage);
        rEvContentQuestions= (RelativeLayout) view.findViewById(R.id.rEvContentQuestions);

        evProgressbar = (ProgressBar) view.findViewById(R.id.evProgressbar);
        lvEvaluation = (ListView) view.findViewById(R.id.lvEvaluation);
        bEvSave = (Button) view.findViewById(R.id.bEvSave);

        imgFilter.setVisibility(View.GONE);
        imgBack.setVisibility(View.VISIBLE);

        // The title is set from the event at once, while the questions arrive later from the
        // network task.
        setLayoutTop(event);
        setLayoutQuestion();

        bEvSave.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                saveEvaluation();
            }
        });
        imgBack.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                goBack();
            }
        });
    }



    // Gives the header's back arrow back to the activity, whichever way this screen is left.
    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // The activity is captured now, while the fragment is still attached, because the new
        // listener runs after this fragment is gone.
        final MainActivity mainActivity = (MainActivity) getActivity();
        imgBack.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                mainActivity.back();
            }
        });
    }

    /**
     * Packs up to four ratings and the event id into a fixed five-slot array that
     * AsyncSaveEvaluation maps to question1 to question4 and id.
     */
    private void saveEvaluation(){
        if(lEvaluations!=null && lEvaluations.size()>0){
            String[]vote=new String[5];
            // Only the first four questions are sent; a slot with no question stays null and is
            // left out of the request by the TextUtils.isEmpty checks.
            for(int i=0;i<lEvaluations.size() && i<4;i++){
                if(lEvaluations.get(i)!=null){
                    vote[i]=String.valueOf(lEvaluations.get(i).getRating());
                }
            }
            // Example: two questions rated 3 and 5 for event 17 give {"3","5",null,null,"17"},
            // which posts question1=3, question2=5 and id=17.
            vote[4]=String.valueOf(event.getEventid());
            try {
                new AsyncSaveEvaluation().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, vote);
            }catch (Exception ex){
                ex.printStackTrace();
            }
        }
    }

    private void setLayoutTop(Event event){
        String name="";
        if(!TextUtils.isEmpty(event.getName())){
            name=event.getName();
        }
        tvEvaluationTitle.setText(name);
    }

    /**
     * Without a network the task is never started and the message panel replaces the question
     * list.
     */
    private void setLayoutQuestion(){
        if(Costanti.isNetworkAvailable(getActivity().getApplicationContext())){
            getQuestions();
        }else{
            setLayoutMessage(getResources().getString(R.string.no_connection));
        }
    }

    /**
     * Hides the question panel and shows the message panel; this is the end state for no
     * connection and for an empty reply.
     */
    private void setLayoutMessage(String message){
        rEvContentQuestions.setVisibility(View.GONE);
        rEvContentMessage.setVisibility(View.VISIBLE);
        tvEvMessage.setText(message);
    }

    private void getQuestions(){
        try {
            // The task reads no parameters, so null is passed as its argument array.
            new AsyncGetEvQuestions().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, null);
        }catch (Exception ex){
            ex.printStackTrace();
        }
    }

    /**
     * An empty or null list, which is what a failed request or unparsable reply leads to, ends in
     * the no-results message rather than an empty list.
     */
    private void popolaQuestions(ArrayList<Evaluation> evaluations){
        if(evaluations!=null && evaluations.size()>0) {
            evProgressbar.setVisibility(View.GONE);
            AdapterEvaluations adapterEvaluations = new AdapterEvaluations(getActivity().getApplicationContext(), evaluations);
            // The fragment listens to row clicks, but its handler only logs them.
            adapterEvaluations.setOnEvaluationClickListener(this);
            lvEvaluation.setAdapter(adapterEvaluations);
        }else{
            setLayoutMessage(getResources().getString(R.string.no_results_found));
        }
    }


    /**
     * Fetches the question set with a GET request and hands the raw reply to parseQuestions on the
     * main thread.
     */
    class AsyncGetEvQuestions extends AsyncTask<String,Integer,String> {

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            evProgressbar.setVisibility(View.VISIBLE);
        }

        @Override
        protected String doInBackground(String... data) {
            HttpsURLConnection urlConnection = null;
            BufferedReader reader = null;
            // Stays null if the connection or read throws, so parseQuestions then sees an empty
            // text.
            String info = null;
            int code=0;

            try{
                String query="";
                query += "methodcall=evaluationQuestions";

                query += "&appVer=" + Costanti.appVer;
                query += "&osVer=1";
                query += "&devModel=1";
                query += "&udid=" + Costanti.uuidDevice;
                query += "&intVer=" + Costanti.intVer;

                // the logged URL leaves out the user token
                String loggedQuery=query;
                if(!TextUtils.isEmpty(Costanti.tokenUser)) query += "&token=" + Costanti.tokenUser;

                URL url = new URL("https://www.evaluations.example/mobile.do?"+query);
                Log.d("AsyncGetEvQuestions","https://www.evaluations.example/mobile.do?"+loggedQuery);
                urlConnection = (HttpsURLConnection) url.openConnection();
                urlConnection.setSSLSocketFactory((SSLSocketFactory) SSLSocketFactory.getDefault());
                urlConnection.connect();

                code=urlConnection.getResponseCode();
                Log.d("AsyncGetEvQuestions", code+"");

                // On an error status the body is read from the error stream, so the server's error
                // text still reaches the parser.
                if(code==HttpsURLConnection.HTTP_OK) {
                    reader = new BufferedReader(new InputStreamReader(urlConnection.getInputStream()));
                }else {
                    reader = new BufferedReader(new InputStreamReader(urlConnection.getErrorStream()));
                }
                StringBuilder buffer = new StringBuilder();
                String line = "";
                while ((line = reader.readLine()) != null)
                    buffer.append(line);
                info = buffer.toString();

                reader.close();

                Log.d("AsyncGetEvQuestions",info);

            } catch (IOException e) {
                Log.d("IOException", "IOException");
                e.printStackTrace();
            } catch (Exception e) {
                Log.d("Exception", "Exception");
                e.printStackTrace();
            } finally {
                if (reader != null)
                    try {
                        reader.close();
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
            }
            return info;
        }

        @Override
        protected void onPostExecute(String result) {
            super.onPostExecute(result);
            // The reply can arrive after the fragment has left its activity; then its views and
            // resources must not be touched.
            if (!isAdded()) return;
            parseQuestions(result);
        }
    }

    /**
     * Expects a JSON object whose keys are question numbers as strings and whose values are the
     * question texts.
     */
    private void parseQuestions(String text){
        // A new list is made for every reply, so a failed parse leaves an empty list and not stale
        // questions.
        lEvaluations=new ArrayList<>();
        if(!TextUtils.isEmpty(text)){
            try{
                JSONObject object2=new JSONObject(text);
                if(object2.length()>0){
                    // The loop runs through length inclusive so numbering may start at 0 or 1: for
                    // {"1":"A","2":"B"} length is 2 and keys 1 and 2 are found. A key above the
                    // object's length, or one not numeric, is skipped.
                    for(int i=0;i<=object2.length();i++){

                        if(object2.has(String.valueOf(i))){
                            String question=object2.getString(String.valueOf(i));
                            Evaluation evaluation=new Evaluation();
                            evaluation.setQuestion(question);
                            // New questions start enabled; setLayoutSuccess turns them off once
                            // the votes are saved.
                            evaluation.setEnabled(true);
                            lEvaluations.add(evaluation);
                        }
                    }
                }
            }catch (JSONException ex){
                ex.printStackTrace();
            }
        }
        popolaQuestions(lEvaluations);
    }



    /**
     * Disables the save button and marks each question disabled, so the same votes are not sent
     * twice.
     */
    private void setLayoutSuccess(){
        bEvSave.setEnabled(false);
        for(Evaluation evaluation:lEvaluations){
            evaluation.setEnabled(false);
        }
    }

    /**
     * Puts the header back as the activity shows it, filter visible and back arrow hidden, before
     * the host removes this fragment.
     */
    private void goBack(){
        imgBack.setVisibility(View.GONE);
        imgFilter.setVisibility(View.VISIBLE);
        onBackEvaluationClickListener.onBackEvaluationClickListener(FragmentEvaluation.this);
    }

    /**
     * Stops the progress indicator started by the save task and shows the server's message;
     * pressing OK also leaves the screen, whether the save worked or not.
     */
    private void showAlertMessage(String msg){
        if(evProgressbar!=null && evProgressbar.getVisibility()== View.VISIBLE){
            evProgressbar.setVisibility(View.GONE);
        }
        evProgressbar.setVisibility(View.GONE);

        AlertDialog alertDialog = new AlertDialog.Builder(getActivity()).create();
        alertDialog.setTitle("");
        alertDialog.setMessage(msg);
        alertDialog.setButton("OK", new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
                goBack();
            }
        });
        alertDialog.show();
    }

    @Override
    public void onEvaluationClickListener(Evaluation evaluation) {
        Log.d(TAG,"onEvaluationClickListener");
    }

    /**
     * Posts the votes as a form-encoded body and keeps the HTTP status in code so onPostExecute
     * can pass it to parseResponseEvaluation.
     */
    class AsyncSaveEvaluation extends AsyncTask<String,Integer,String> {
        /**
         * Kept on the task because doInBackground can only return the body text.
         */
        int code=0;

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            evProgressbar.setVisibility(View.VISIBLE);
        }

        @Override
        protected String doInBackground(String... data) {
            HttpsURLConnection urlConnection=null;
            BufferedReader reader=null;
            String info=null;
            try {
                URL url = new URL("https://www.evaluations.example/mobile.do");
                urlConnection = (HttpsURLConnection) url.openConnection();
                urlConnection.setSSLSocketFactory((SSLSocketFactory) SSLSocketFactory.getDefault());
                urlConnection.setRequestMethod("POST");
                urlConnection.setDoOutput(true);
                urlConnection.connect();
                Uri.Builder builder = new Uri.Builder()
                        .appendQueryParameter("methodcall", "saveEvaluation")
                        .appendQueryParameter("intVer", Costanti.intVer)
                        .appendQueryParameter("token", Costanti.tokenUser)

                        .appendQueryParameter("appVer", "1")
                        .appendQueryParameter("osVer", "1")
                        .appendQueryParameter("devModel","1")
                        .appendQueryParameter("udid", Costanti.uuidDevice);
                        // Every index up to 4 is read once the array is not empty, so callers must
                        // pass all five slots as saveEvaluation does.
                        if(data!=null && data.length>0){
                            if(!TextUtils.isEmpty(data[0])) {builder.appendQueryParameter("question1",data[0]);Log.d("AsyncSaveEvaluation","question1: "+data[0]);}
                            if(!TextUtils.isEmpty(data[1])) {builder.appendQueryParameter("question2",data[1]);Log.d("AsyncSaveEvaluation","question2: "+data[1]);}
                            if(!TextUtils.isEmpty(data[2])) {builder.appendQueryParameter("question3",data[2]);Log.d("AsyncSaveEvaluation","question3: "+data[2]);}
                            if(!TextUtils.isEmpty(data[3])) {builder.appendQueryParameter("question4",data[3]);Log.d("AsyncSaveEvaluation","question4: "+data[3]);}
                            if(!TextUtils.isEmpty(data[4])) {builder.appendQueryParameter("id",data[4]);Log.d("AsyncSaveEvaluation","id: "+data[4]);}
                        }
                // The encoded query string becomes the request body, in the same name=value&...
                // form a query URL would use.
                String query = builder.build().getEncodedQuery();
                OutputStream outputStream = urlConnection.getOutputStream();
                BufferedWriter writer = new BufferedWriter(new OutputStreamWriter(outputStream, "UTF-8"));
                writer.write(query);
                writer.flush();
                writer.close();
                outputStream.close();

                code = urlConnection.getResponseCode();
                Log.d("AsyncSaveEvaluation", code + "");

                if (code == HttpsURLConnection.HTTP_OK) {
                    reader = new BufferedReader(new InputStreamReader(urlConnection.getInputStream()));
                } else {
                    reader = new BufferedReader(new InputStreamReader(urlConnection.getErrorStream()));
                }
                StringBuilder buffer = new StringBuilder();
                String line = "";
                while ((line = reader.readLine()) != null)
                    buffer.append(line);
                info = buffer.toString();
                reader.close();

                Log.d("AsyncSaveEvaluation", info);
            }catch (IOException e) {
                Log.d("IOException", "IOException");
                e.printStackTrace();
            } catch (Exception e) {
                Log.d("Exception", "Exception");
                e.printStackTrace();
            } finally {
                if (reader != null)
                    try {
                        reader.close();
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
            }
            return info;
        }

        @Override
        protected void onPostExecute(String result) {
            super.onPostExecute(result);
            // As with the question task, a late reply after the fragment is detached is dropped.
            if (!isAdded()) return;
            parseResponseEvaluation(result,code);
        }
    }

    /**
     * Picks "message" on status 200 and "error" otherwise; a missing or non-JSON body leaves the
     * message empty, and then even a 200 reply does not lock the form.
     */
    private void parseResponseEvaluation(String result,int code){
        String message="";
        if(!TextUtils.isEmpty(result)){
            try{
                JSONObject object=new JSONObject(result);
                if(code==HttpsURLConnection.HTTP_OK){
                    if(object.has("message")) message=object.getString("message");
                    setLayoutSuccess();
                }else{
                    if(object.has("error")) message=object.getString("error");
                }
            }catch (JSONException ex){
                ex.printStackTrace();
            }
        }
        // The dialog is shown in every case, with an empty text if nothing could be read.
        showAlertMessage(message);
    }

}
