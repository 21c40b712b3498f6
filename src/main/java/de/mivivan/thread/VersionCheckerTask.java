/*
 * Compares the app's version with the one published in a remote properties file, and shows an
 * update dialog on the home activity when the remote one is newer. The task is one shared
 * instance, so it can be executed only once. The dialog is shown through NotificationTask, which
 * waits on a shared monitor until setActivity supplies a HomeActivity, and which starts over when
 * the dialog cannot be shown.
 */
package de.mivivan.thread;

import android.os.AsyncTask;

import de.mivivan.AsyncTaskExecutionHelper;
import de.mivivan.L;
import de.mivivan.R;
import de.mivivan.activities.HomeActivity;
import de.mivivan.gui.DialogFactory;
import de.mivivan.pref.PreferencesMgr;

import java.io.InputStream;
import java.net.URL;
import java.net.URLConnection;
import java.util.Properties;

public class VersionCheckerTask extends AsyncTask<Void, Void, Boolean> {

    private static VersionCheckerTask instance = new VersionCheckerTask();

    public static VersionCheckerTask getInstance() {
        return instance;
    }

    private HomeActivity mActivity;
    private Object mMonitor = new Object();

    /**
     * Wakes a waiting NotificationTask; if the activity passed is null, its loop simply waits
     * again.
     */
    public void setActivity(HomeActivity activity) {
        mActivity = activity;
        synchronized (mMonitor) {
            mMonitor.notify();
        }
    }

    private class NotificationTask extends AsyncTask<Void, Void, Void> {

        @Override
        protected Void doInBackground(Void... voids) {
            synchronized (mMonitor) {
                // The loop re-checks the activity after each wakeup, so a wakeup while it is still
                // null goes back to waiting.
                while (mActivity == null) {
                    try {
                        mMonitor.wait();
                    } catch (InterruptedException e) {
                        L.e(e);
                    }
                }
            }
            return null;
        }

        @Override
        protected void onPostExecute(Void aVoid) {
            try {
                DialogFactory.showDialog(new DialogFactory.UpdateDialog(), mActivity.getSupportFragmentManager());
            } catch (Exception e) {
                L.d("Homeactivity not visible", e);
                // Clearing the activity makes the new task wait for the next setActivity call
                // before it tries again.
                mActivity = null;
                new NotificationTask().execute();
            }
        }
    }

    private VersionCheckerTask() { /* ignore */ }

    @Override
    protected Boolean doInBackground(Void... nothing) {
        String currentVersionString = PreferencesMgr.getResources().getString(R.string.app_version);

        try {
            URL url = new URL("https://dl.dropbox.com/u/00000000/PowerPoint%20Remote/Version/version.properties");
            URLConnection connection = url.openConnection();
            InputStream in = connection.getInputStream();
            Properties props = new Properties();
            try {
                props.load(in);
            } finally {
                in.close();
            }

            // Only the "free" property is read; if it is missing, the equals call throws and the
            // exception is caught below.
            String version = props.getProperty("free");

            if (version.equals(currentVersionString)) {
                return true;
            }

            // Dots are stripped and the digits are compared as one number: 1.2.3 becomes 123 and
            // 1.3.0 becomes 130, which is greater, so false triggers the dialog.
            int newVersion = Integer.parseInt(version.replaceAll("[.]", ""));
            int currentVersion = Integer.parseInt(currentVersionString.replaceAll("[.]", ""));

            if (newVersion > currentVersion) {
                return false;
            }

        } catch (Exception e) {
            L.e(e);
        }

        // Null means no dialog, either because the remote version is not newer or because the
        // check failed.
        return null;
    }

    @Override
    protected void onPostExecute(Boolean result) {
        if ((result != null) && (!result)) {
            AsyncTaskExecutionHelper.executeParallel(new NotificationTask());
        }
    }
}
