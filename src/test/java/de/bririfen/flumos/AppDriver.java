/*
 * Shared Robolectric helpers that start MainActivity, tear down what outlives one activity, and
 * pump the main looper while polling a condition. startApp always calls endApp first, so each
 * start begins without an old activity, an open connection or a cached LogDatabase instance.
 * connectWlan builds on these: it starts the SensorStub, seeds the saved WLAN list with its
 * address, starts the app and waits until the connected graph screen shows.
 */
package de.bririfen.flumos;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.Intent;
import android.os.Looper;
import android.widget.TextView;

import java.lang.reflect.Field;
import java.util.concurrent.Callable;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import de.bririfen.flumos.logdb.LogDatabase;

import sensorstub.SensorStub;

/** Test helper: starts the app, runs its main looper while waiting, connects it to the stand-in. */
final class AppDriver {

    private AppDriver() {}

    /**
     * The one activity started by startApp; endApp destroys it, so at most one app instance runs
     * at a time.
     */
    private static ActivityController<MainActivity> running;

    /** Starts MainActivity, storage permission granted. */
    static MainActivity startApp() throws Exception {
        // The permission is granted before setup, so the activity is created with it already held.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        return startApp(null);
    }

    /** Starts MainActivity with the given intent, as in a new process: see endApp. */
    static MainActivity startApp(Intent intent) throws Exception {
        endApp();
        // setup() takes the activity through create, start, resume and its first layout.
        running = Robolectric.buildActivity(MainActivity.class, intent).setup();
        return running.get();
    }

    /**
     * Ends the app as Android would: the running MainActivity is destroyed (its poll task and
     * connection end with it), and the log database singleton goes, so the next test's app
     * opens its own.
     */
    static void endApp() throws Exception {
        if (running != null) running.pause().stop().destroy();
        running = null;
        // The connection lives in a static field of BririfenApplication and so survives the
        // activity; it has to be stopped and cleared separately.
        if (BririfenApplication.connection != null) BririfenApplication.connection.stop();
        BririfenApplication.connection = null;
        // Reaches the private static field named instance by reflection. It closes the database
        // before nulling the field, so no open handle is left behind a cleared reference.
        Field database = LogDatabase.class.getDeclaredField("instance");
        database.setAccessible(true);
        if (database.get(null) != null) ((LogDatabase) database.get(null)).close();
        database.set(null, null);
    }

    /** Runs the main looper until the condition holds; fails after the timeout. */
    static void waitFor(String what, long timeoutMs, Callable<Boolean> condition) throws Exception {
        long end = System.currentTimeMillis() + timeoutMs;
        while (true) {
            // Runs everything already due on the main looper before each check, so results posted
            // from other threads are handled first.
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.call()) return;
            // Fails only after a false check, so a condition that is already true is never
            // reported as a timeout.
            assertTrue("timed out waiting for " + what, System.currentTimeMillis() < end);
            // Sleeping gives background threads real time to work. Advancing the looper clock by
            // the same 20 ms then fires posts that were delayed.
            Thread.sleep(20);
            shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(20));
        }
    }

    static String text(android.app.Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    /**
     * Selects 127.0.0.1 in the saved WLAN list, presses Connect via WLAN and waits until the
     * handshake has read the channels and opened the graph tab.
     */
    static MainActivity connectWlan(SensorStub stub) throws Exception {
        // The stub listens on port 49322 on this machine.
        stub.start(49322);
        // Seeds the saved WLAN list with one name and address entry, and sets index 0 as the last
        // connected entry.
        RuntimeEnvironment.getApplication().getSharedPreferences("wlan_last_connected_list", 0).edit()
                .putString("wlan_device_list", "Stand-in,127.0.0.1").putInt("wlan_last_connectedidist", 0).commit();
        final MainActivity activity = startApp();
        activity.findViewById(R.id.buttonConnectWlan).performClick();
        // The status prefix with an empty device name. The wait below requires a longer text that
        // starts with it, so a name must follow the prefix.
        String connected = activity.getString(R.string.title_connected_to, "");
        waitFor("connected", 20000, () -> text(activity, R.id.textViewStatus).length() > connected.length()
                && text(activity, R.id.textViewStatus).startsWith(connected) && activity.isConnected()
                && text(activity, R.id.textViewTitle).equals(activity.getString(R.string.device_graph_screen)));
        return activity;
    }
}
