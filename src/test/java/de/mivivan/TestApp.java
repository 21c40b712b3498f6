/*
 * Resets the app's static state by reflection, runs the normal App start-up, and then drops any
 * connection, presentation and Wi-Fi list still held. The resets must come before super.onCreate
 * so that start-up sees fresh values. The clean-up comes after it because it goes through the
 * managers' own methods.
 */
package de.mivivan;

import java.lang.reflect.Constructor;
import java.lang.reflect.Field;
import java.util.List;

import de.mivivan.net.SocketMgr;
import de.mivivan.net.search.Connector;
import de.mivivan.net.search.WifiMgr;
import de.mivivan.pref.PreferencesMgr;
import de.mivivan.presentation.PresentationMgr;
import de.mivivan.receiver.InternetAccessMonitor;
import de.mivivan.receiver.WifiMonitor;
import de.mivivan.thread.ManualIpFromPcTask;
import de.mivivan.thread.VersionCheckerTask;

/**
 * The app as each test starts it: Robolectric keeps the app's singletons and static fields from
 * one test to the next, so they are set back to a fresh start before App.onCreate runs.
 */
public class TestApp extends App {

    @Override
    public void onCreate() {
        try {
            // Resources are cleared further down, so a non-null value means an earlier start in
            // this JVM left them set. Only in that case is there leftover search and socket state
            // to drop.
            if (PreferencesMgr.getResources() != null) {
                // Tasks of the last test may have ended without their results reaching the main looper.
                set(Connector.class, Connector.getInstance(), "searchTask", null);
                set(Connector.class, Connector.getInstance(), "alreadyScanned", false);
                Connector.getInstance().setSearchActivity(null);
                SocketMgr.getInstance().setServerSocket(null);
                set(ManualIpFromPcTask.class, null, "instance", null);
            }
            // The constructor is private, so it is opened by reflection to put a new instance in
            // place of the old one.
            Constructor<VersionCheckerTask> versionChecker = VersionCheckerTask.class.getDeclaredConstructor();
            versionChecker.setAccessible(true);
            set(VersionCheckerTask.class, null, "instance", versionChecker.newInstance());
            set(PreferencesMgr.class, null, "applicationContext", null);
            set(PreferencesMgr.class, null, "resources", null);
            set(PreferencesMgr.class, null, "wait", true);
            set(PreferencesMgr.class, PreferencesMgr.getInstance(), "initTask", null);
            set(WifiMonitor.class, null, "firstTime", true);
            set(InternetAccessMonitor.class, null, "firstTime", true);
            // These listener lists are static, so listeners left behind by earlier tests'
            // activities would otherwise keep getting events.
            for (Class<?> c : new Class<?>[]{SocketMgr.class, PresentationMgr.class, WifiMonitor.class, InternetAccessMonitor.class}) {
                ((List<?>) field(c, "listener").get(null)).clear();
            }
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
        super.onCreate();
        if (SocketMgr.getInstance().isConnected()) {
            SocketMgr.getInstance().disconnect();
        }
        PresentationMgr.getInstance().setPresentation(null);
        PresentationMgr.getInstance().setPresentationInitializer(null);
        WifiMgr.getInstance().clear();
    }

    /**
     * getDeclaredField finds only fields declared on that exact class, not inherited ones.
     */
    static Field field(Class<?> c, String name) throws NoSuchFieldException {
        Field f = c.getDeclaredField(name);
        f.setAccessible(true);
        return f;
    }

    /**
     * Pass null as the target for a static field.
     */
    static void set(Class<?> c, Object target, String name, Object value) throws ReflectiveOperationException {
        field(c, name).set(target, value);
    }
}
