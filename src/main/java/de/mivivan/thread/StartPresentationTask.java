/*
 * Asks the connected PC whether a presentation is ready; if it is, sends the configured time gaps
 * and starts the local presentation. The socket tester is paused and pending input discarded
 * before the request, and the finally block resumes the tester in every case. A false result, from
 * the PC's answer or from an IOException, clears the current presentation, shows a toast and
 * finishes the activity.
 */
package de.mivivan.thread;

import android.app.Activity;
import android.os.AsyncTask;
import android.widget.Toast;

import de.mivivan.Constant;
import de.mivivan.L;
import de.mivivan.R;
import de.mivivan.activities.PreferencesActivity;
import de.mivivan.net.SocketMgr;
import de.mivivan.pref.PreferencesMgr;
import de.mivivan.presentation.Presentation;
import de.mivivan.presentation.PresentationMgr;

import java.io.IOException;

public class StartPresentationTask extends AsyncTask<Void, Void, Boolean> {

    private Activity activity;
    private Presentation presentation;

    public StartPresentationTask(Activity activity, Presentation presentation) {
        this.activity = activity;
        this.presentation = presentation;
    }

    @Override
    protected Boolean doInBackground(Void... params) {
        SocketMgr socketMgr = SocketMgr.getInstance();
        PreferencesMgr preferencesMgr = PreferencesMgr.getInstance();

        try {
            socketMgr.stopSocketTester();
            socketMgr.cleanInputStream();

            socketMgr.writeInt(Constant.A_HAS_PRESENTATION);

            if (socketMgr.readBoolean()) {
                socketMgr.writeInt(Constant.A_TIME_GAPS);

                // The preferences hold seconds as strings, and multiplying by 1000 sends
                // milliseconds, so "5" becomes 5000.
                long timeGapBegin = (Long.valueOf(preferencesMgr.getString(PreferencesActivity.TIME_GAP_BEGIN)) * 1000);
                long timeGapBetween = (Long.valueOf(preferencesMgr.getString(PreferencesActivity.TIME_GAP_BETWEEN)) * 1000);

                socketMgr.writeLong(timeGapBegin);
                socketMgr.writeLong(timeGapBetween);

                // The local presentation starts only after both gaps have been written.
                presentation.start();
                return true;
            } else {
                return false;
            }
        } catch (IOException e) { L.e(e); } finally {
            socketMgr.continueSocketTester();
        }

        return false;
    }

    @Override
    protected void onPostExecute(Boolean result) {
        if (!result) {
            PresentationMgr.getInstance().setPresentation(null);
            Toast.makeText(activity, R.string.start_presentation_pc_no_presentation_initialized, Toast.LENGTH_LONG).show();
            activity.finish();
        }
    }
}
