/*
 * Robolectric tests drive the Wi-Fi device list screen from the main activity. They add, edit,
 * remove and select entries through dialogs whose four number pickers set the address octets. They
 * check that leaving the screen saves the list to shared preferences, and that the chosen address
 * comes back so the main activity can connect to a local SensorStub. Every test opens the screen
 * through open, which keeps the controller in list, so giveBack and the tests can pause or destroy
 * the screen that was opened last. Helpers read the screen back as short strings (rows,
 * dialogText) and send made-up touch events to the pickers (swipe, drag, flingFrames).
 */
package de.bririfen.flumos;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.app.DialogFragment;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.WifiManager;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import de.bririfen.flumos.ui.picker.NumberPicker;

import java.time.Duration;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowNetworkInfo;

import sensorstub.SensorStub;

@RunWith(RobolectricTestRunner.class)
public class WlanDeviceListTest {

    /**
     * Picker ids in address order, first octet first; dialogText and the drag loop in the first
     * test walk them by index, so octet i belongs to PICKERS[i].
     */
    private static final int[] PICKERS = {R.id.numberPicker1, R.id.numberPicker2, R.id.numberPicker3, R.id.numberPicker4};
    private final SensorStub stub = new SensorStub();
    private final Context app = RuntimeEnvironment.getApplication();
    /**
     * The screen reads and writes this preferences file, so tests seed it before opening and check
     * it after leaving; mode 0 is MODE_PRIVATE.
     */
    private final SharedPreferences prefs = app.getSharedPreferences("wlan_last_connected_list", 0);
    /**
     * Replaced on every open, so pause, stop and destroy calls always act on the screen opened
     * most recently.
     */
    private ActivityController<WLANDeviceListActivity> list;

    @After
    public void stopStub() throws Exception {
        // Runs after every test, including the two that never start the stub.
        stub.stop();
        AppDriver.endApp();
    }

    @Test
    public void wlanOffAllowedThenListEditedSavedAndConnected() throws Exception {
        ConnectivityManager cm = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
        WifiManager wifi = (WifiManager) app.getSystemService(Context.WIFI_SERVICE);
        // No active network and Wi-Fi off, so the connect button must first ask to turn Wi-Fi on;
        // the Allow press is then checked by isWifiEnabled.
        shadowOf(cm).setActiveNetworkInfo(null);
        wifi.setWifiEnabled(false);
        MainActivity main = AppDriver.startApp();
        main.findViewById(R.id.buttonConnectWlan).performClick();
        withText(ShadowDialog.getLatestDialog().getWindow().getDecorView(), "Allow").performClick();
        assertTrue(wifi.isWifiEnabled());
        // A connected Wi-Fi network is reported only after Wi-Fi is on; the main activity then
        // starts the list for a result, which waitFor polls for up to 8000 ms.
        shadowOf(cm).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
                ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED));
        AppDriver.waitFor("device list", 8000, () -> shadowOf(main).peekNextStartedActivityForResult() != null);
        ShadowActivity.IntentForResult opened = shadowOf(main).getNextStartedActivityForResult();
        assertEquals(4, opened.requestCode);

        // The same request intent is used again later to reopen the screen and to hand its result
        // back.
        WLANDeviceListActivity screen = open(opened.intent);
        assertEquals("Not connected", AppDriver.text(screen, R.id.textViewStatus));
        // With nothing saved, the list shows a single default entry, and it is selected.
        assertEquals("*Default 192.168.0.30;", rows(screen));
        Dialog d = press(screen, R.id.button_add, "add");
        assertEquals("Add device|Default|192.168.0.30", dialogText(d));
        ((EditText) d.findViewById(R.id.name_edit)).setText("");
        int[] octets = {127, 0, 0, 1};
        for (int i = 0; i < 4; i++) drag((NumberPicker) d.findViewById(PICKERS[i]), octets[i]);
        d.findViewById(R.id.button_accept).performClick();
        // The emptied name still shows as Default, and the new row is appended and becomes the
        // selected one.
        assertEquals("Default 192.168.0.30;*Default 127.0.0.1;", rows(screen));
        d = press(screen, R.id.button_edit, "edit");
        assertEquals("Edit device|Default|127.0.0.1", dialogText(d));
        ((EditText) d.findViewById(R.id.name_edit)).setText("Stand-in");
        d.findViewById(R.id.button_accept).performClick();
        assertEquals("Default 192.168.0.30;*Stand-in 127.0.0.1;", rows(screen));
        ListView lv = screen.findViewById(R.id.address_list);
        // Selecting row 0 makes remove delete the old default entry, leaving only the renamed one,
        // which then carries the selection.
        lv.performItemClick(lv.getChildAt(0), 0, 0);
        screen.findViewById(R.id.button_remove).performClick();
        assertEquals("*Stand-in 127.0.0.1;", rows(screen));

        // Leaving through the Logs button saves the list; the app shows its log page.
        ((View) withText(screen.getWindow().getDecorView(), "Logs").getParent()).performClick();
        // The result must be delivered before the preferences are read, because the screen's save
        // runs as the controller takes it down.
        giveBack(main, opened.intent);
        assertEquals("Stand-in,127.0.0.1", prefs.getString("wlan_device_list", null));
        // The saved index 0 points at the only entry left.
        assertEquals(0, prefs.getInt("wlan_last_connectedidist", -1));
        assertEquals("Log files", AppDriver.text(main, R.id.textViewTitle));

        screen = open(opened.intent);
        assertEquals("*Stand-in 127.0.0.1;", rows(screen));
        // The stub listens on port 49322 before connect is pressed; the result carries only the
        // address, and the main activity then needs up to 20 s to connect and show the stub's
        // status.
        stub.start(49322);
        screen.findViewById(R.id.button_tcpconnect).performClick();
        assertEquals("127.0.0.1", shadowOf(screen).getResultIntent().getStringExtra("address"));
        giveBack(main, opened.intent);
        AppDriver.waitFor("connected", 20000, () -> main.isConnected());
        AppDriver.waitFor("status", 5000, () -> AppDriver.text(main, R.id.textViewStatus).equals("Connected to FCU 4.10"));
    }

    @Test
    public void removingMovesSelectionAndEmptiedListComesBackAsDefault() {
        // Entries are saved as name,address pairs joined by ';', with index 1 selected, so B opens
        // with the '*'.
        prefs.edit().putString("wlan_device_list", "A,10.0.0.1;B,10.0.0.2").putInt("wlan_last_connectedidist", 1).commit();
        WLANDeviceListActivity screen = open(new Intent(app, WLANDeviceListActivity.class));
        assertEquals("A 10.0.0.1;*B 10.0.0.2;", rows(screen));
        screen.findViewById(R.id.button_remove).performClick();
        // Removing the last, selected entry moves the selection back to A.
        assertEquals("*A 10.0.0.1;", rows(screen));
        screen.findViewById(R.id.button_remove).performClick();
        assertEquals("", rows(screen));
        // With an empty list, edit opens nothing and connect gives RESULT_CANCELED with no
        // address.
        screen.findViewById(R.id.button_edit).performClick();
        screen.findViewById(R.id.button_tcpconnect).performClick();
        assertEquals(Activity.RESULT_CANCELED, shadowOf(screen).getResultCode());
        list.pause().stop().destroy();
        // An emptied list is saved as an empty string, and reopening the screen with that value
        // shows the default entry again.
        assertEquals("", prefs.getString("wlan_device_list", null));
        assertEquals("Default 192.168.0.30;", rows(open(new Intent(app, WLANDeviceListActivity.class))));
    }

    @Test
    public void octetPickersDragAndFlingWithinTheirRange() {
        WLANDeviceListActivity screen = open(new Intent(app, WLANDeviceListActivity.class));
        Dialog d = press(screen, R.id.button_add, "add");
        NumberPicker first = d.findViewById(R.id.numberPicker1), second = d.findViewById(R.id.numberPicker2);
        NumberPicker third = d.findViewById(R.id.numberPicker3);
        // A third of the picker's height is taken as one row of movement.
        int row = first.getHeight() / 3;
        swipe(first, -row * 100, 100);             // dragged 100 rows up: held at the maximum
        assertEquals(255, first.getValue());
        assertEquals("168 143 64 19 3 0 0", flingFrames(d, second, 800));  // fast: runs down to the minimum
        assertEquals("0 3 28 28 28 28 28", flingFrames(d, third, -100));  // 2000 px/s: 800 px, 25 rows on
        d.findViewById(R.id.button_accept).performClick();
        assertEquals("Default 192.168.0.30;*Default 255.0.28.30;", rows(screen));
        // Pausing alone is enough to write the list.
        list.pause();
        assertEquals("Default,192.168.0.30;Default,255.0.28.30", prefs.getString("wlan_device_list", null));
    }

    private WLANDeviceListActivity open(Intent intent) {
        // setup runs the screen through create, start and resume, so its views are ready when open
        // returns.
        list = Robolectric.buildActivity(WLANDeviceListActivity.class, intent).setup();
        return list.get();
    }

    private void giveBack(MainActivity main, Intent request) {
        // The screen is destroyed first, and only then is its result code and intent passed to the
        // main activity's result handler; the idle afterwards runs the work the main activity
        // posts in response.
        list.pause().stop().destroy();
        shadowOf(main).receiveResult(request, shadowOf(list.get()).getResultCode(), shadowOf(list.get()).getResultIntent());
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static Dialog press(Activity a, int button, String tag) {
        a.findViewById(button).performClick();
        // Idling lets the dialog fragment's transaction commit, so it can be found by its tag.
        shadowOf(Looper.getMainLooper()).idle();
        return ((DialogFragment) a.getFragmentManager().findFragmentByTag(tag)).getDialog();
    }

    private static String dialogText(Dialog d) {
        StringBuilder sb = new StringBuilder(((TextView) d.findViewById(R.id.textViewTitle)).getText() + "|"
                + ((EditText) d.findViewById(R.id.name_edit)).getText() + "|");
        for (int id : PICKERS) sb.append(((NumberPicker) d.findViewById(id)).getValue()).append('.');
        return sb.substring(0, sb.length() - 1);
    }

    /** Touch down, five moves over dy pixels, one every ms milliseconds, then lift. */
    private static void swipe(NumberPicker p, int dy, int ms) {
        long t = SystemClock.uptimeMillis();
        // Every swipe starts at y 1000. With dy -100 and ms 10, it moves 20 px up every 10 ms,
        // makes its last move at 50 ms and lifts at 60 ms, which is 2000 px/s.
        p.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 0, 1000, 0));
        for (int i = 1; i <= 5; i++) {
            p.dispatchTouchEvent(MotionEvent.obtain(t, t + i * ms, MotionEvent.ACTION_MOVE, 0, 1000 + dy * i / 5f, 0));
        }
        p.dispatchTouchEvent(MotionEvent.obtain(t, t + 6 * ms, MotionEvent.ACTION_UP, 0, 1000 + dy, 0));
    }

    /** Flings quickly and draws the dialog every 16 ms; the values seen before and every 400 ms. */
    private static String flingFrames(Dialog d, NumberPicker p, int dy) {
        StringBuilder seen = new StringBuilder().append(p.getValue());
        swipe(p, dy, 10);
        // The frames draw the dialog onto this 400 by 800 off-screen bitmap.
        Canvas canvas = new Canvas(Bitmap.createBitmap(400, 800, Bitmap.Config.ARGB_8888));
        // 150 frames of 16 ms cover 2400 ms; sampling every 25 frames (400 ms) gives six values
        // after the first, seven in all, as the assertions expect.
        for (int frame = 0; frame < 150; frame++) {
            if (frame % 25 == 0) seen.append(' ').append(p.getValue());
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(16));
            d.getWindow().getDecorView().draw(canvas);
        }
        return seen.toString();
    }

    /** Drags the picker a few pixels at a time until it shows the value, then lets go slowly. */
    private static void drag(NumberPicker p, int value) {
        long t = SystemClock.uptimeMillis();
        float y = 1000;
        p.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 0, y, 0));
        // The target must lie within the picker's range, or this loop never ends; moving 4 px up
        // raises the value and moving 4 px down lowers it.
        while (p.getValue() != value) {
            y += value > p.getValue() ? -4 : 4;
            t += 50;
            p.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_MOVE, 0, y, 0));
        }
        // The lift comes 500 ms after the last move at the same y, so the release covers no
        // distance.
        t += 500;
        p.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_UP, 0, y, 0));
    }

    /** The list rows as drawn: "name address;", the selected one (its highlight colour) marked '*'. */
    private static String rows(WLANDeviceListActivity a) {
        shadowOf(Looper.getMainLooper()).idle();
        ListView lv = a.findViewById(R.id.address_list);
        // Measuring and laying out builds the row views; only rows that fit in the 2000 px height
        // are counted.
        lv.measure(0, 0);
        lv.layout(0, 0, 1000, 2000);
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < lv.getChildCount(); i++) {
            TextView name = lv.getChildAt(i).findViewById(R.id.textViewFileName);
            // A row counts as selected only if its name text has exactly the selected text colour.
            boolean selected = name.getCurrentTextColor() == a.getColor(R.color.selected_files_text_color);
            sb.append(selected ? "*" : "").append(name.getText()).append(' ')
                    .append(((TextView) lv.getChildAt(i).findViewById(R.id.textViewFileDateTime)).getText()).append(';');
        }
        return sb.toString();
    }

    private static View withText(View v, String text) {
        // Depth-first search that returns the first TextView whose whole text equals the target,
        // or null if none does.
        if (v instanceof TextView && text.equals(((TextView) v).getText().toString())) return v;
        for (int i = 0; v instanceof ViewGroup && i < ((ViewGroup) v).getChildCount(); i++) {
            View found = withText(((ViewGroup) v).getChildAt(i), text);
            if (found != null) return found;
        }
        return null;
    }
}
