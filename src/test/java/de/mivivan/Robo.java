package de.mivivan;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import java.time.Duration;
import java.util.function.BooleanSupplier;

/** Lets the app's background threads run while the main looper works off what they post. */
public final class Robo {

    private Robo() {
    }

    public static void idle(long millis) {
        long end = System.currentTimeMillis() + millis;
        do {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
            try {
                Thread.sleep(10);
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
            }
        } while (System.currentTimeMillis() < end);
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Ends the app's session from the main thread, as a user would. */
    public static void disconnect() {
        if (de.mivivan.net.SocketMgr.getInstance().isConnected()) {
            de.mivivan.net.SocketMgr.getInstance().disconnect();
        }
    }

    /** Opens the home screen and has the PC stand-in connect to the port it listens on (job 6). */
    public static android.app.Activity homeConnectedTo(PcStandInProcess[] pc, String... standInArgs) throws java.io.IOException {
        android.app.Activity home = org.robolectric.Robolectric.buildActivity(de.mivivan.activities.HomeActivity.class).setup().get();
        String[] args = java.util.Arrays.copyOf(standInArgs, standInArgs.length + 2);
        args[standInArgs.length] = "--connect";
        args[standInArgs.length + 1] = "127.0.0.1";
        pc[0] = new PcStandInProcess(args);
        pc[0].awaitLine("screen size");
        waitUntil("the app is connected", () -> de.mivivan.net.SocketMgr.getInstance().isConnected());
        idle(50);
        return home;
    }

    /** The drawable resource that a button of the activity shows. */
    public static int icon(android.app.Activity activity, int button) {
        return shadowOf(((android.widget.ImageButton) activity.findViewById(button)).getDrawable()).getCreatedFromResId();
    }

    /** Sets the network of this type, also as the active one, and broadcasts the change. */
    public static void network(int type, boolean connected) {
        android.app.Application app = org.robolectric.RuntimeEnvironment.getApplication();
        android.net.ConnectivityManager cm = (android.net.ConnectivityManager) app.getSystemService(android.content.Context.CONNECTIVITY_SERVICE);
        android.net.NetworkInfo info = org.robolectric.shadows.ShadowNetworkInfo.newInstance(
                connected ? android.net.NetworkInfo.DetailedState.CONNECTED : android.net.NetworkInfo.DetailedState.DISCONNECTED,
                type, 0, true, connected ? android.net.NetworkInfo.State.CONNECTED : android.net.NetworkInfo.State.DISCONNECTED);
        shadowOf(cm).setNetworkInfo(type, info);
        shadowOf(cm).setActiveNetworkInfo(info);
        app.sendBroadcast(new android.content.Intent("android.net.conn.CONNECTIVITY_CHANGE"));
        idle(20);
    }

    /** Whether the window shows the indeterminate progress spinner. */
    public static boolean spinnerShown(android.view.View view) {
        if (view instanceof android.widget.ProgressBar) {
            return view.isShown() && ((android.widget.ProgressBar) view).isIndeterminate();
        }
        if (view instanceof android.view.ViewGroup) {
            android.view.ViewGroup group = (android.view.ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                if (spinnerShown(group.getChildAt(i))) {
                    return true;
                }
            }
        }
        return false;
    }

    public static void waitUntil(String what, BooleanSupplier condition) {
        long end = System.currentTimeMillis() + 30000;
        while (!condition.getAsBoolean()) {
            if (System.currentTimeMillis() > end) {
                fail("timed out waiting until " + what);
            }
            idle(20);
        }
    }
}
