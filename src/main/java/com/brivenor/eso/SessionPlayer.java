/*
 * Resolves the bundle folder from the storage state, parses the bundle's XML into an EsoSession,
 * loads its stored progress and points the VideoView at its media, seeking to the played time.
 * onResume starts playback and notes the time; onPause pauses, adds the elapsed whole seconds to
 * the view time, then writes the session row and the connection row, inserting or updating each by
 * event id.
 */
package com.brivenor.eso;

import android.os.Bundle;
import android.os.Environment;
import android.os.SystemClock;
import android.widget.MediaController;
import android.widget.VideoView;

import androidx.appcompat.app.AppCompatActivity;

import com.brivenor.eso.database.ConnectionDBHelper;
import com.brivenor.eso.database.SessionDBOHelper;
import com.brivenor.eso.obj.Connection;
import com.brivenor.eso.obj.EsoSession;
import com.brivenor.eso.obj.Event;
import com.brivenor.eso.parser.EsoSessionParser;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;

/**
 * Plays a downloaded bundle's media from the played time stored in session_event. When it stops
 * it stores the played time (ms) and the view time (s, summed over viewings) and records the
 * viewing in table_connection, which MainActivity sends at the next start.
 */
public class SessionPlayer extends AppCompatActivity {

    Event evento;
    EsoSession session;
    VideoView videoView;
    SessionDBOHelper sessionDBOHelper;
    long startView;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.session_player);
        evento = getIntent().getExtras().getParcelable("evento");

        // The bundle folder as RecordedSessionsList.returnFileDir finds it.
        String state = Environment.getExternalStorageState();
        // External storage counts when mounted or read-only, else the cache, the same test
        // FragmentSessionDetail.returnFileDir makes before looking for a bundle.
        File dir = Environment.MEDIA_MOUNTED.equals(state) || Environment.MEDIA_MOUNTED_READ_ONLY.equals(state)
                ? new File(Environment.getExternalStorageDirectory().getAbsolutePath() + "/Android/data/" + getPackageName() + "/files/")
                : getCacheDir();
        File bundle = new File(dir, evento.getBundlepath());
        EsoSessionParser xmlParser = new EsoSessionParser();
        try {
            xmlParser.parseXml(new FileInputStream(new File(bundle, evento.getXmlname())));
        } catch (FileNotFoundException e) {
            e.printStackTrace();
            // Without the bundle's XML there is nothing to play, so the activity closes before
            // session or videoView are set.
            finish();
            return;
        }
        // Only the first parsed session is used; an XML with none throws here.
        session = xmlParser.getParsedData().get(0);
        sessionDBOHelper = new SessionDBOHelper(getApplicationContext());
        // Runs before seekTo below, which reads this session's played time.
        sessionDBOHelper.findSessionEvent(session, evento.getEventid());

        videoView = (VideoView) findViewById(R.id.videoView);
        videoView.setMediaController(new MediaController(this));
        videoView.setVideoPath(new File(bundle, session.getMediapath()).getAbsolutePath());
        videoView.seekTo(session.getPlayed_time());
    }

    @Override
    protected void onResume() {
        super.onResume();
        // elapsedRealtime is unaffected by wall-clock changes, so changing the clock does not skew
        // the span.
        startView = SystemClock.elapsedRealtime();
        videoView.start();
    }

    @Override
    protected void onPause() {
        super.onPause();
        videoView.pause();
        // Stored in ms, so the next onCreate resumes from here.
        session.setPlayed_time(videoView.getCurrentPosition());
        // Whole seconds only: a 2.9 s viewing adds 2, and each pause drops its own fraction.
        session.setViewTime(session.getViewTime() + (int) ((SystemClock.elapsedRealtime() - startView) / 1000));
        if (sessionDBOHelper.checkSessionExist(evento.getEventid())) {
            sessionDBOHelper.updateSessionData(session, evento.getEventid());
        } else {
            sessionDBOHelper.saveSession(session, evento.getEventid());
        }

        // One row per session: a new one, or the stored one with this view time.
        ConnectionDBHelper connectionDBHelper = new ConnectionDBHelper(getApplicationContext());
        // The row holds the running total from session, not this viewing's span.
        Connection connection = connectionDBHelper.findItemConnection(evento.getEventid());
        if (connection == null) {
            connection = new Connection();
            connection.setIdSession(evento.getEventid());
            connection.setViewTime(session.getViewTime());
            connectionDBHelper.addItemConnection(connection);
        } else {
            connection.setViewTime(session.getViewTime());
            connectionDBHelper.updateViewTime(connection);
        }
    }
}
