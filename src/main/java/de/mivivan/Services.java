package de.mivivan;

import android.app.AlarmManager;
import android.app.NotificationManager;
import android.content.Context;
import android.net.ConnectivityManager;
import android.net.wifi.WifiManager;
import android.os.PowerManager;
import android.view.LayoutInflater;
import android.view.WindowManager;

/**
 * <p>
 * This class stores useful services.
 *
 */
public class Services {

    /**
     * An {@link android.net.wifi.WifiManager WifiManager} to get information about the connection state of the wifi.
     */
    public static WifiManager wifiManager;

    /**
     * An {@link android.net.ConnectivityManager ConnectivityManager} to get information about the connection state of
     * all networks.
     */
    public static ConnectivityManager connectivityManager;

    /**
     * A {@link android.view.LayoutInflater LayoutInflater} to inflate views.
     */
    public static LayoutInflater layoutInflator;

    public static AlarmManager alarmManager;

    public static NotificationManager notificationManager;

    public static WindowManager windowManager;

    public static PowerManager powerManager;

    /**
     * Must run before any field here is read, since they stay null until then. Util's static
     * initializer reads windowManager, so this must also run before Util is first used. Calling it
     * again replaces every field.
     */
    public static void init(final Context pContext) {
        wifiManager = (WifiManager) pContext.getSystemService(Context.WIFI_SERVICE);
        connectivityManager = (ConnectivityManager) pContext.getSystemService(Context.CONNECTIVITY_SERVICE);
        layoutInflator = (LayoutInflater) pContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        alarmManager = (AlarmManager) pContext.getSystemService(Context.ALARM_SERVICE);
        notificationManager = (NotificationManager) pContext.getSystemService(Context.NOTIFICATION_SERVICE);
        windowManager = (WindowManager) pContext.getSystemService(Context.WINDOW_SERVICE);
        powerManager = (PowerManager) pContext.getSystemService(Context.POWER_SERVICE);
    }
}
