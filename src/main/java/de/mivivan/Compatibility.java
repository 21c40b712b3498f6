/*
 * Gives callers one call that picks between a newer platform method and an older equivalent, based
 * on the running API level; all the isX checks go through isVersion.
 */
package de.mivivan;

import android.annotation.TargetApi;
import android.bluetooth.BluetoothSocket;
import android.os.Build;
import android.os.Bundle;

/**
 * <p>
 * This class makes the app compatible with older Android versions.
 *
 */
public final class Compatibility {

    private Compatibility() {
    }

    /**
     * True when the device's API level is at or above pVersion, so each isX check also holds on
     * every later release.
     */
    private static boolean isVersion(final int pVersion) {
        return Build.VERSION.SDK_INT >= pVersion;
    }

    public static boolean isFroyo() {
        return isVersion(Build.VERSION_CODES.FROYO);
    }

    public static boolean isGingerbread() {
        return isVersion(Build.VERSION_CODES.GINGERBREAD);
    }

    public static boolean isHoneycomb() {
        return isVersion(Build.VERSION_CODES.HONEYCOMB);
    }

    public static boolean isIceCreamSandwich() {
        return isVersion(Build.VERSION_CODES.ICE_CREAM_SANDWICH);
    }

    /**
     * On releases before Ice Cream Sandwich the socket's own state is not queried, so any non-null
     * socket counts as connected; null always gives false.
     */
    @TargetApi(Build.VERSION_CODES.ICE_CREAM_SANDWICH)
    public static boolean isConnected(final BluetoothSocket pSocket) {
        if (isIceCreamSandwich()) {
            return pSocket != null && pSocket.isConnected();
        }
        return pSocket != null;
    }

    /**
     * On older releases the default is applied by hand whenever getString returns null, whether
     * the key is missing or maps to null; pBundle must not be null.
     */
    public static String getString(final Bundle pBundle, final String pKey, final String pDefaultValue) {
        if (isIceCreamSandwich()) {
            return pBundle.getString(pKey, pDefaultValue);
        }
        final String aTemp = pBundle.getString(pKey);
        return aTemp != null ? aTemp : pDefaultValue;
    }
}
