package de.mivivan;

import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.RectF;
import android.net.Uri;
import android.os.Build;
import android.view.Display;
import android.widget.BaseAdapter;
import android.widget.Toast;

import de.mivivan.pref.PreferencesMgr;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.net.Inet4Address;
import java.net.InetAddress;
import java.net.NetworkInterface;
import java.net.SocketException;
import java.net.UnknownHostException;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.List;

/**
 * <p>
 * Provides some useful utility functions.
 *
 */
public class Util {

    /**
     * Decoded once, when Util first loads. This needs PreferencesMgr resources to be available
     * already.
     */
    public static final Bitmap PLAY_BUTTON = BitmapFactory.decodeResource(PreferencesMgr.getResources(), R.drawable.img_button_play);
    public static final Bitmap PAUSE_BUTTON = BitmapFactory.decodeResource(PreferencesMgr.getResources(), R.drawable.img_button_pause);

    /**
     * Always false in non-debuggable builds. Otherwise it is true only for the listed product
     * names.
     */
    public static final boolean IS_EMULATOR = App.DEBUG && ("sdk".equals(Build.PRODUCT) || "google_sdk".equals(Build.PRODUCT) || "GALAXY_Tab".equals(Build.PRODUCT) || "full_x86".equals(Build.PRODUCT));

    /**
     * OPTIONS_1 only measures bounds, while OPTIONS_2 does the real decode. readBitmap reuses both
     * on every call.
     */
    private static final BitmapFactory.Options OPTIONS_1 = new BitmapFactory.Options();

    private static final BitmapFactory.Options OPTIONS_2;

    public static final int MAX_WIDTH;

    static {
        OPTIONS_1.inJustDecodeBounds = true;
        OPTIONS_2 = new BitmapFactory.Options();
        // Needs Services.init to have run, because windowManager is read here.
        Display aDisplay = Services.windowManager.getDefaultDisplay();
        // The longer screen side, so the limit holds in either orientation. For example, 720x1280
        // gives 1280.
        MAX_WIDTH = Math.max(aDisplay.getWidth(), aDisplay.getHeight());
    }

    /**
     * Returns a scaled {@link android.graphics.Bitmap Bitmap} of the picture array. The scale is set to the
     * {@linkplain BitmapFactory.Options nearest} power of 2 to save RAM and time.
     *
     * @param pArray
     *         the source from where the bitmap gets decoded
     * @param pMax
     *         the max width or height for the newly created bitmap
     *
     * @return the decoded, downsampled bitmap
     */
    public static Bitmap readBitmap(final byte[] pArray, final int pMax) {
        // This is a bounds-only pass and allocates no pixels. If decoding fails, outWidth and
        // outHeight become -1, so the scale stays 1.
        BitmapFactory.decodeByteArray(pArray, 0, pArray.length, OPTIONS_1);

        int aScale = 1;

        if (OPTIONS_1.outHeight > pMax || OPTIONS_1.outWidth > pMax) {
            // calculate the scale - in this case = 2^n for nearest integer n:
            aScale = (int) Math.pow(2.0, (int) Math.round(Math.log(pMax / (double) Math.max(OPTIONS_1.outHeight, OPTIONS_1.outWidth)) / Math.log(0.5)));
        }

        OPTIONS_2.inSampleSize = aScale;
        return BitmapFactory.decodeByteArray(pArray, 0, pArray.length, OPTIONS_2);
    }

    /**
     * Limits the longer side of the image to the longer screen side.
     */
    public static Bitmap readBitmap(final byte[] pArray) {
        return readBitmap(pArray, Util.MAX_WIDTH);
    }

    /**
     * Use this method to retrieve the bounds of an image.
     *
     * @param pArray
     *         the source provides the image
     *
     * @return a {@link android.graphics.BitmapFactory.Options BitmapFactory.Options} whose fields
     *         {@link BitmapFactory.Options#outWidth outWidth} and {@link BitmapFactory.Options#outHeight outHeight}
     *         hold the original bounds
     */
    public static BitmapFactory.Options getImageSize(final byte[] pArray) {
        // A fresh Options object each call, so the returned bounds aren't overwritten by later
        // calls.
        BitmapFactory.Options aOptions = new BitmapFactory.Options();
        aOptions.inJustDecodeBounds = true;
        BitmapFactory.decodeByteArray(pArray, 0, pArray.length, aOptions);
        return aOptions;
    }

    /**
     * Use this method to build a refresher.
     *
     * @param pAdapters
     *         the adapters which should get notified by calling {@link BaseAdapter#notifyDataSetChanged() notifyDataSetChanged()}
     *         when the returned {@link Runnable Runnable} is executed.
     *
     * @return a generated {@link Runnable Runnable}
     */
    public static Runnable getAdapterRefresher(final BaseAdapter... pAdapters) {
        // Run it on the UI thread, where adapters must be notified. With no adapters the Runnable
        // does nothing.
        return new Runnable() {
            @Override
            public void run() {
                for (BaseAdapter aAdapter : pAdapters) {
                    aAdapter.notifyDataSetChanged();
                }
            }
        };
    }

    /**
     * Overlays two {@link android.graphics.Bitmap Bitmaps}.
     *
     * @param pBmp1
     *         the first bitmap
     * @param pBmp2
     *         the second i.e. the bitmap which should be overlaid
     * @param pAlpha2
     *         the alpha (between 0 and 255) of the second picture which should be overlaid
     *
     * @return the overlaid image
     */
    public static Bitmap overlay(final Bitmap pBmp1, final Bitmap pBmp2, final int pAlpha2) {
        // The result takes the size and pixel config of pBmp1, whatever the size of pBmp2.
        Bitmap aBitmap = Bitmap.createBitmap(pBmp1.getWidth(), pBmp1.getHeight(), pBmp1.getConfig());
        Canvas aCanvas = new Canvas(aBitmap);

        Matrix aMatrix = new Matrix();
        // A null paint draws the first bitmap fully opaque.
        aCanvas.drawBitmap(pBmp1, aMatrix, null);

        Paint aPaint = new Paint();
        aPaint.setAlpha(pAlpha2);

        aMatrix.reset();
        RectF aSrc = new RectF(0, 0, pBmp2.getWidth(), pBmp2.getHeight());
        RectF aDest = new RectF(0, 0, pBmp1.getWidth(), pBmp1.getHeight());
        // CENTER scales pBmp2 to fit inside pBmp1, keeping its aspect ratio and centring it. For
        // example, 100x50 onto 200x200 becomes 200x100 drawn at y = 50.
        aMatrix.setRectToRect(aSrc, aDest, Matrix.ScaleToFit.CENTER);

        aCanvas.drawBitmap(pBmp2, aMatrix, aPaint);

        return aBitmap;
    }

    /**
     * Returns null if the file can't be opened or read, so callers must check for that.
     */
    public static byte[] readFile(final File pFile) {
        try {
            FileInputStream aInputStream = new FileInputStream(pFile);
            byte[] aByteArray = new byte[(int) pFile.length()];
            aInputStream.read(aByteArray);
            aInputStream.close();
            return aByteArray;
        } catch (FileNotFoundException e) {
            L.e(e);
        } catch (IOException e) {
            L.e(e);
        }
        return null;
    }

    /**
     * If a string resource is missing, nothing is sent and no error is shown.
     */
    public static void sendEmail(final Context pContext) {
        Resources aResources = PreferencesMgr.getResources();
        try {
            Intent aEmailIntent = new Intent(Intent.ACTION_SEND);
            String[] aToEmail = new String[] {aResources.getString(R.string.app_contact_to)};
            aEmailIntent.putExtra(Intent.EXTRA_EMAIL, aToEmail);
            aEmailIntent.putExtra(Intent.EXTRA_SUBJECT, aResources.getString(R.string.app_name) + ' ' + aResources.getString(R.string
                    .activity_preference_client_contact));
            aEmailIntent.setType("plain/text");
            pContext.startActivity(Intent.createChooser(aEmailIntent, aResources.getString(R.string.app_contact_intent_chooser_title)));
        } catch (Resources.NotFoundException e) {
            return;
        }
    }

    public static void openGooglePlay(final Context pContext) {
        openGooglePlay(pContext, pContext.getPackageName());
    }

    /**
     * Any failure to start the activity, such as no app handling market: links, shows a toast
     * instead of throwing.
     */
    public static void openGooglePlay(final Context pContext, final String pPackage) {
        try {
            pContext.startActivity(new Intent(Intent.ACTION_VIEW).setData(Uri.parse("market://details?id=" + pPackage)));
        } catch (Exception e) {
            Toast.makeText(pContext, R.string.google_play_not_available, Toast.LENGTH_LONG).show();
        }
    }

    public static InetAddress intToInetAddress(final int pHostAddress) {
        // The int holds the address with the least significant byte first. For example, 0x0101A8C0
        // becomes 192.168.1.1.
        byte[] aAddressBytes = {(byte) (0xff & pHostAddress), (byte) (0xff & (pHostAddress >> 8)), (byte) (0xff & (pHostAddress >> 16)),
                (byte) (0xff & (pHostAddress >> 24))};

        InetAddress aAddress = null;

        // getByAddress rejects only illegal lengths, and this array always has 4 bytes.
        try {
            aAddress = InetAddress.getByAddress(aAddressBytes);
        } catch (UnknownHostException ex) {
        }

        return aAddress;
    }

    /**
     * Collects non-loopback IPv4 addresses of interfaces whose display name starts with "wlan".
     * Returns an empty list when there are none, or what was found so far on a SocketException.
     */
    public static List<String> getIpAddressesNoWiFi() {
        List<String> aResult = new ArrayList<String>();
        try {
            for (Enumeration<NetworkInterface> en = NetworkInterface.getNetworkInterfaces(); en.hasMoreElements(); ) {
                NetworkInterface intf = en.nextElement();
                for (Enumeration<InetAddress> enumIpAddr = intf.getInetAddresses(); enumIpAddr.hasMoreElements(); ) {
                    InetAddress inetAddress = enumIpAddr.nextElement();
                    if (!inetAddress.isLoopbackAddress() && inetAddress instanceof Inet4Address && intf.getDisplayName().startsWith("wlan")) {
                        aResult.add(inetAddress.getHostAddress());
                    }
                }
            }
        } catch (SocketException ex) {
            L.e(ex);
        }
        return aResult;
    }
}
