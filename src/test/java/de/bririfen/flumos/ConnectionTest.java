/*
 * Exercises the WLAN connection against the SensorStub: the live measure table, the graph pages,
 * the info tab, disconnects and overlapping requests. Most tests connect through
 * AppDriver.connectWlan, then pump the main looper until the first poll has filled the table,
 * which shows as ISO4 no longer reading -1. Stub settings that shape the handshake, such as
 * channel count, name or status, are set before connecting; hanging up is set after. Private
 * fields of the activity and fragments are read by reflection through field().
 */
package de.bririfen.flumos;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TableLayout;
import android.widget.TableRow;
import android.widget.TextView;

import android.widget.ImageView;

import static org.robolectric.Shadows.shadowOf;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import com.github.mikephil.charting.data.LineData;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import de.bririfen.flumos.bluetooth.ProtocolFrame;
import de.bririfen.flumos.data.DataRecord;
import de.bririfen.flumos.data.SignalStatus;
import de.bririfen.flumos.pager.GraphPagerAdapter;

import sensorstub.SensorStub;

@RunWith(RobolectricTestRunner.class)
public class ConnectionTest {

    private final SensorStub stub = new SensorStub();

    @After
    public void stopStub() throws Exception {
        // Every test ends with the stub stopped and the app, connection and database torn down,
        // even after a failed assertion.
        stub.stop();
        AppDriver.endApp();
    }

    /** Each table row as "name=value". */
    private static String table(MainActivity activity) {
        // Reads only the first name and value pair of each row, so the second column of a
        // two-column table is left out.
        TableLayout table = activity.findViewById(R.id.tableMeasures);
        StringBuilder rows = new StringBuilder();
        for (int i = 0; i < table.getChildCount(); i++) {
            TableRow row = (TableRow) table.getChildAt(i);
            rows.append(((TextView) row.findViewById(R.id.textViewChName)).getText()).append('=')
                    .append(((TextView) row.findViewById(R.id.textViewMeasureValue)).getText()).append(';');
        }
        return rows.toString();
    }

    @Test
    public void wlanConnectShowsLiveTableAndGraphPages() throws Exception {
        final MainActivity activity = AppDriver.connectWlan(stub);
        assertEquals("Connected to FCU 4.10", AppDriver.text(activity, R.id.textViewStatus));
        // ISO4 reads -1 until a poll has answered.
        AppDriver.waitFor("first poll", 8000, () -> !table(activity).startsWith("ISO4=-1;"));
        assertEquals("ISO4=16;ISO6=14;ISO14=10;Sat=45.0 %;Temp=23.5 C;Pressure=12.50 bar;FlowState=low;",
                table(activity));
        assertEquals(View.VISIBLE, activity.findViewById(R.id.checkBoxIsoFloatPoint).getVisibility());

        // the next poll updates the table
        AppDriver.waitFor("second poll", 8000, () -> table(activity).contains("ISO4=17;"));
        assertEquals("ISO4=17;ISO6=15;ISO14=11;Sat=46.0 %;Temp=24.0 C;Pressure=12.60 bar;FlowState=ok-;",
                table(activity));

        // one graph page per channel group, stepped with next and prev
        ViewPager pager = activity.findViewById(R.id.graph_pager);
        assertEquals(4, pager.getAdapter().getCount());
        // Two presses of next from page 0 land on 2, and one press of prev returns to 1.
        activity.findViewById(R.id.button_next).performClick();
        activity.findViewById(R.id.button_next).performClick();
        assertEquals(2, pager.getCurrentItem());
        activity.findViewById(R.id.button_prev).performClick();
        assertEquals(1, pager.getCurrentItem());

        // fullscreen collapses the table and brings it back
        final View table = activity.findViewById(R.id.table_container);
        // button_function1 toggles fullscreen. Each change is waited for instead of checked at
        // once.
        activity.findViewById(R.id.button_function1).performClick();
        AppDriver.waitFor("collapsed table", 3000, () -> table.getVisibility() == View.GONE);
        activity.findViewById(R.id.button_function1).performClick();
        AppDriver.waitFor("expanded table", 3000, () -> table.getVisibility() == View.VISIBLE
                && table.getHeight() > 0);
    }

    /** A text of the latest dialog, as a person reads it. */
    private static String dialogText(int id) {
        return LogsTest.text(ShadowDialog.getLatestDialog().getWindow().getDecorView(), id);
    }

    /**
     * getDeclaredField looks only at the object's own class, so fields inherited from a superclass
     * are not found.
     */
    private static Object field(Object owner, String name) throws Exception {
        Field field = owner.getClass().getDeclaredField(name);
        field.setAccessible(true);
        return field.get(owner);
    }

    @Test
    public void graphLabelsGoOnInFiveSecondSteps() throws Exception {
        final MainActivity activity = AppDriver.connectWlan(stub);
        AppDriver.waitFor("first poll", 8000, () -> !table(activity).startsWith("ISO4=-1;"));
        // 14 more results, as the next polls hand them over, run past the first 16 labels
        SignalStatus info = (SignalStatus) field(activity, "deviceInfo");
        DataRecord record = (DataRecord) field(activity, "measureData");
        // Called directly on the test thread, which under Robolectric is the main looper thread.
        for (int i = 0; i < 14; i++) activity.connectionListener.onResult(info, record);
        ViewPager pager = activity.findViewById(R.id.graph_pager);
        LineData data = (LineData) field(((GraphPagerAdapter) pager.getAdapter()).getItem(0), "chartData");
        // Labels step by 5 s, so the label at index 15 is 15 × 5 = 75, followed by 80 and 85.
        assertEquals(Arrays.asList("75", "80", "85"), data.getXVals().subList(15, 18));
    }

    @Test
    public void pastEightChannelsTheTableHasTwoColumns() throws Exception {
        // Nine channels, set before the handshake reads them.
        stub.setChannelCount(9);
        final MainActivity activity = AppDriver.connectWlan(stub);
        AppDriver.waitFor("first poll", 8000, () -> !table(activity).startsWith("ISO4=-1;"));
        // rows pair channel i with channel i + 5; the last row has no partner
        TableLayout table = activity.findViewById(R.id.tableMeasures);
        // Nine channels in two columns give 5 rows. Row 3 pairs channel 3 with channel 8, and the
        // fifth row has only channel 4.
        assertEquals(5, table.getChildCount());
        assertEquals("Extra8", ((TextView) table.getChildAt(3).findViewById(R.id.textViewChName1)).getText());
        assertEquals(View.VISIBLE, table.getChildAt(3).findViewById(R.id.textViewMeasureValue1).getVisibility());
        // table() reads the left column only, so just the first five channels appear.
        assertEquals("ISO4=16;ISO6=14;ISO14=10;Sat=45.0 %;Temp=23.5 C;", table(activity));
    }

    @Test
    public void isoOnlySensorGetsOneGraphPage() throws Exception {
        stub.setChannelCount(3);
        final MainActivity activity = AppDriver.connectWlan(stub);
        AppDriver.waitFor("first poll", 8000, () -> !table(activity).startsWith("ISO4=-1;"));
        assertEquals("ISO4=16;ISO6=14;ISO14=10;", table(activity));
        ViewPager pager = activity.findViewById(R.id.graph_pager);
        // Three ISO channels form a single group, so there is one page, titled ISO code.
        assertEquals(1, pager.getAdapter().getCount());
        assertEquals("ISO code", LogsTest.text(pager, R.id.textViewTitle));
    }

    @Test
    public void infoTabShowsIdentityStateAndSignalLights() throws Exception {
        // The trailing NUL byte of the name is not expected in the shown id.
        stub.setName("CSI-C-112.30\0");
        // The first argument is the state code that the info tab shows as 7.
        stub.setStatus(7, 0x69);
        final MainActivity activity = AppDriver.connectWlan(stub);
        activity.findViewById(R.id.buttonInfo).performClick();
        // The state code is only filled from a polled status, so the test waits for it.
        AppDriver.waitFor("poll", 8000, () -> !AppDriver.text(activity, R.id.textViewStateCodeValue).isEmpty());
        assertEquals("CSI-C-11 2.30", AppDriver.text(activity, R.id.textViewSensorIdValue));
        assertEquals("FCU-12345", AppDriver.text(activity, R.id.textViewSerialValue));
        assertEquals("921400", AppDriver.text(activity, R.id.textViewMaterialValue));
        assertEquals("7", AppDriver.text(activity, R.id.textViewStateCodeValue));
        assertEquals("S1: V1.00", AppDriver.text(activity, R.id.textViewStateCodeOrigin));
        // S1 has bit 3 alone: a yellow light; S2 has bits 5 and 6: the blinking row
        assertEquals(View.VISIBLE, activity.findViewById(R.id.tableRowSignalLights_Row1).getVisibility());
        // Compares the resource id the drawable was created from, not its pixels.
        assertEquals(R.drawable.hy_light_yellow, shadowOf(((ImageView) activity.findViewById(R.id.imageView_S1))
                .getDrawable()).getCreatedFromResId());
        assertEquals(View.GONE, activity.findViewById(R.id.tableRowSignalLights_Row2).getVisibility());
        assertEquals(View.VISIBLE, activity.findViewById(R.id.tableRowSignalLights_Row2_Gif).getVisibility());
        assertEquals("S2: V1.01", AppDriver.text(activity, R.id.textView_S2_Gif));
    }

    @Test
    public void disconnectButtonReturnsHome() throws Exception {
        final MainActivity activity = AppDriver.connectWlan(stub);
        activity.findViewById(R.id.buttonHome).performClick();
        // The disconnect button sits on the home page, so the test goes there first.
        activity.findViewById(R.id.buttonDisconnect).performClick();
        assertEquals(activity.getString(R.string.msg_wait_for_disconnection), AppDriver.text(activity, R.id.waitConnectTextView));
        AppDriver.waitFor("home", 5000, () -> activity.findViewById(R.id.buttonConnectWlan) != null);
        // The status text may span two lines, so line breaks are flattened before comparing.
        assertEquals("Not connected", AppDriver.text(activity, R.id.textViewStatus).replace('\n', ' '));
        assertEquals(View.VISIBLE, activity.findViewById(R.id.buttonConnectBT).getVisibility());
        assertEquals(View.GONE, activity.findViewById(R.id.buttonDisconnect).getVisibility());
        assertEquals("Connection closed", dialogText(R.id.message));
    }

    @Test
    public void droppedConnectionShowsReason() throws Exception {
        final MainActivity activity = AppDriver.connectWlan(stub);
        // dropped between two polls, when no request waits for its reply
        AppDriver.waitFor("first poll", 8000, () -> !table(activity).startsWith("ISO4=-1;"));
        stub.stop();
        AppDriver.waitFor("disconnect dialog", 30000, () -> ShadowDialog.getLatestDialog() != null
                && dialogText(R.id.alertTitle).equals("Disconnected"));
        assertEquals("Connection lost", dialogText(R.id.message));
        assertEquals("Not connected", AppDriver.text(activity, R.id.textViewStatus).replace('\n', ' '));
    }

    @Test
    public void nothingListeningOffersWlanSettings() throws Exception {
        RuntimeEnvironment.getApplication().getSharedPreferences("wlan_last_connected_list", 0).edit()
                .putString("wlan_device_list", "Stand-in,127.0.0.1").putInt("wlan_last_connectedidist", 0).commit();
        final MainActivity activity = AppDriver.startApp();
        activity.findViewById(R.id.buttonConnectWlan).performClick();
        AppDriver.waitFor("disconnect dialog", 10000, () -> ShadowDialog.getLatestDialog() != null);
        assertEquals("Unable to connect to the device", dialogText(R.id.message));
        assertEquals("WLAN settings", dialogText(R.id.button3));
        assertEquals(View.VISIBLE, ShadowDialog.getLatestDialog().findViewById(R.id.button3).getVisibility());
    }

    @Test
    public void requestsSentTogetherEachGetTheirReply() throws Exception {
        final MainActivity activity = AppDriver.connectWlan(stub);
        final List<Integer> replies = new ArrayList<>();
        // Collects the status of every frame sent in a message whose what is 2, read as an
        // unsigned byte.
        BririfenApplication.connection.addHandler(new Handler(Looper.getMainLooper()) {
            @Override
            public void handleMessage(Message msg) {
                if (msg.what == 2) replies.add(ProtocolFrame.parse((byte[]) msg.obj).getStatus() & 0xFF);
            }
        });
        // Three rounds check that each round still works after the previous one closed the socket.
        for (int i = 0; i < 3; i++) {
            replies.clear();
            // the second request shares the socket and closes it after its reply
            BririfenApplication.connection.getFileStatus((short) 1, (short) 0, false, false);
            BririfenApplication.connection.getFileData(0, false, true);
            // Both statuses must arrive, in either order.
            AppDriver.waitFor("both replies", 10000, () -> replies.contains(6) && replies.contains(7));
        }
        assertTrue(activity.isConnected());
    }

    @Test
    public void sensorHangingUpOnARequestIsReported() throws Exception {
        AppDriver.connectWlan(stub);
        // Set after the handshake, so only later requests meet the hang-up.
        stub.setHangingUp(true);
        AppDriver.waitFor("disconnect dialog", 15000, () -> ShadowDialog.getLatestDialog() != null
                && dialogText(R.id.alertTitle).equals("Disconnected"));
        // A hang-up on a request reads Device not found, unlike the Connection lost of a drop
        // between polls.
        assertEquals("Device not found", dialogText(R.id.message));
    }
}
