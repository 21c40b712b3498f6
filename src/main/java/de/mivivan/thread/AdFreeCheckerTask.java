/*
 * Checks in the background whether fixed ad host names resolve to the loopback address, and if so
 * shows a dialog on the UI thread when the task ends. doInBackground tries the named host first
 * and the built-in default host second, both through isHostAltered. onPostExecute needs the
 * constructor's context to be a FragmentActivity so it can reach its fragment manager.
 * isAdFreeInstalled is a separate static check for a launchable activity of a fixed package.
 */
package de.mivivan.thread;

import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.net.ConnectivityManager;
import android.os.AsyncTask;
import android.support.v4.app.FragmentActivity;

import de.mivivan.L;
import de.mivivan.gui.DialogFactory;

import java.net.InetAddress;
import java.util.List;

public class AdFreeCheckerTask extends AsyncTask<Void, Void, Boolean> {

    private static final String ADFREE_PACKAGE_NAME = "com.bigtincan.android.adfree";
    private static final String ADFREE_MAIN_ACTIVITY = "com.bigtincan.android.adfree.FreeMe";
    private static final String ADMOB = "analytics.admob.com";

    private Context context;

    public AdFreeCheckerTask(Context context) {
        this.context = context;
    }


    @Override
    protected Boolean doInBackground(Void... voids) {
        try {
            // Any throwable from either lookup is swallowed, and the task then reports false.
            return isHostAltered(context, ADMOB) || isHostAltered(context, null);
        } catch (Throwable t) { /* ignore */ }
        return false;
    }

    @Override
    protected void onPostExecute(Boolean result) {
        if (result) {
            try {
                // The cast fails unless the constructor's context is a FragmentActivity; an
                // IllegalStateException from showing the dialog is only logged.
                DialogFactory.showDialog(new DialogFactory.AdFreeDialog(),
                        ((FragmentActivity) context).getSupportFragmentManager());
            } catch (IllegalStateException e) {
                L.e(e);
            }
        }
    }

    public static boolean isAdFreeInstalled(Context context) {
        PackageManager pm = context.getPackageManager();   
        Intent mainIntent = new Intent("android.intent.action.MAIN", null);
        mainIntent.setClassName(ADFREE_PACKAGE_NAME, ADFREE_MAIN_ACTIVITY);
        mainIntent.addCategory("android.intent.category.LAUNCHER");
        List<ResolveInfo> apps = pm.queryIntentActivities(mainIntent, 0);
        // The explicit class name plus the launcher category narrow the query to that one
        // activity, so exactly one match means it is installed and launchable.
        return apps.size() == 1;
    }

    public static boolean isHostAltered(Context context, String hostname) {
        boolean result = false;
        ConnectivityManager connectivityManager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        boolean connected = connectivityManager.getActiveNetworkInfo().isConnected();
        try {
            InetAddress address;
            // Nothing is resolved while offline, so the result stays false.
            if (connected) {

                // A null or empty hostname falls back to a fixed default host.
                if ((hostname != null) && (hostname.length() > 0)) {
                    address = InetAddress.getByName(hostname);
                } else {
                    address = InetAddress.getByName("googleads.g.doubleclick.net");
                }

                if (address.getHostAddress().equals("127.0.0.1")) {
                    result = true;
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return result;
    }

}
