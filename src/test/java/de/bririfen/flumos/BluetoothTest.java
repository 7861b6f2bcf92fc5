/*
 * Drives the Bluetooth connect path with Robolectric's shadow adapter and a SensorStub served over
 * the shadow socket's streams. Each test first enables or disables the adapter. It then goes
 * through MainActivity's connect button, the device list activity requested for a result, and the
 * result handed back to MainActivity. Teardown resets the failing flag, stops the stub and ends
 * the app, so nothing carries into the next test.
 */
package de.bririfen.flumos;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothSocket;
import android.content.Intent;
import android.view.View;
import android.widget.ListAdapter;
import android.widget.ListView;

import java.io.IOException;
import java.util.Arrays;
import java.util.HashSet;
import java.util.UUID;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowBluetoothDevice;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import sensorstub.SensorStub;

/**
 * The Config installs SensorRadio for every BluetoothDevice in these tests.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = BluetoothTest.SensorRadio.class)
public class BluetoothTest {

    /** Robolectric's radio hands the app's insecure RFCOMM socket out like the secure one. */
    @Implements(BluetoothDevice.class)
    public static class SensorRadio extends ShadowBluetoothDevice {
        /** Set by a test whose radio cannot create a socket. */
        static boolean failing;

        /**
         * Returns whatever the secure call yields, which is the socket the pick test wires to the
         * stub before the app connects.
         */
        @Implementation
        protected BluetoothSocket createInsecureRfcommSocketToServiceRecord(UUID uuid) throws IOException {
            if (failing) throw new IOException("radio failed");
            return createRfcommSocketToServiceRecord(uuid);
        }
    }

    private final SensorStub stub = new SensorStub();
    private BluetoothAdapter adapter;

    @Before
    public void radio() {
        adapter = BluetoothAdapter.getDefaultAdapter();
    }

    @After
    public void stopStub() throws Exception {
        // Reset first, so a failed test cannot leave the radio failing for the next one.
        SensorRadio.failing = false;
        stub.stop();
        AppDriver.endApp();
    }

    /**
     * A shadow device with an address and a display name; the lists show each device as its name
     * and address on two lines.
     */
    private static BluetoothDevice device(String name, String address) {
        BluetoothDevice device = ShadowBluetoothDevice.newInstance(address);
        shadowOf(device).setName(name);
        return device;
    }

    private static String items(ListView list) {
        ListAdapter items = list.getAdapter();
        StringBuilder text = new StringBuilder();
        // Joins each item's text with a trailing '|', so a whole list fits in one assertion.
        for (int i = 0; i < items.getCount(); i++) text.append(items.getItem(i)).append('|');
        return text.toString();
    }

    private static Dialog pressDialogButton(int buttonId) {
        // Clicks a button of the most recent dialog by view id and returns that dialog.
        Dialog dialog = ShadowDialog.getLatestDialog();
        dialog.findViewById(buttonId).performClick();
        return dialog;
    }

    @Test
    public void pickFromDeviceListConnectsOverBluetooth() throws Exception {
        shadowOf(adapter).setEnabled(true);
        // Two bonded devices are set up, but only the sensor is expected in the list; the phone is
        // filtered out.
        shadowOf(adapter).setBondedDevices(new HashSet<>(Arrays.asList(
                device("FCU 4.10", "00:11:22:33:44:01"), device("Phone", "00:11:22:33:44:02"))));
        final MainActivity main = AppDriver.startApp();
        main.findViewById(R.id.buttonConnectBT).performClick();
        // The connect button starts the device list for a result. The test builds that activity
        // itself from the recorded intent.
        Intent request = shadowOf(main).getNextStartedActivityForResult().intent;
        ActivityController<BTDeviceListActivity> list = Robolectric.buildActivity(BTDeviceListActivity.class, request).setup();
        ListView found = list.get().findViewById(R.id.new_devices);
        assertEquals("FCU 4.10\n00:11:22:33:44:01|", items(found));

        // a scan adds found sensors of the family only
        list.get().findViewById(R.id.button_scan).performClick();
        for (BluetoothDevice d : Arrays.asList(device("SMU 2.00", "00:11:22:33:44:03"), device("Headset", "00:11:22:33:44:04"))) {
            // Found devices arrive as ACTION_FOUND broadcasts; the headset is expected to be left
            // out.
            list.get().sendBroadcast(new Intent(BluetoothDevice.ACTION_FOUND).putExtra(BluetoothDevice.EXTRA_DEVICE, d));
        }
        list.get().sendBroadcast(new Intent(BluetoothAdapter.ACTION_DISCOVERY_FINISHED));
        AppDriver.waitFor("scan", 2000, () -> found.getCount() == 2);
        assertEquals("FCU 4.10\n00:11:22:33:44:01|SMU 2.00\n00:11:22:33:44:03|", items(found));

        // picking a sensor returns its address; the app connects over the stand-in's streams
        BluetoothSocket socket = adapter.getRemoteDevice("00:11:22:33:44:03")
                .createRfcommSocketToServiceRecord(UUID.randomUUID());
        stub.serve(shadowOf(socket).getOutputStreamSink(), shadowOf(socket).getInputStreamFeeder());
        shadowOf(found).performItemClick(1);
        assertTrue(list.get().isFinishing());
        assertEquals("00:11:22:33:44:03", shadowOf(list.get()).getResultIntent().getStringExtra(BTDeviceListActivity.extraDeviceAddress));
        // The result is not passed between the two controllers on its own, so it is handed to
        // MainActivity by hand.
        shadowOf(main).receiveResult(request, Activity.RESULT_OK, shadowOf(list.get()).getResultIntent());
        AppDriver.waitFor("handshake", 20000, () -> AppDriver.text(main, R.id.textViewTitle)
                .equals(main.getString(R.string.device_graph_screen)));
        // The status shows the name the stub reports, not the Bluetooth name SMU 2.00.
        assertEquals("Connected to FCU 4.10", AppDriver.text(main, R.id.textViewStatus));
        assertTrue(main.isConnected());

        // the pick is remembered as last used
        BTDeviceListActivity again = Robolectric.buildActivity(BTDeviceListActivity.class, request).setup().get();
        assertEquals("SMU 2.00\n00:11:22:33:44:03|", items((ListView) again.findViewById(R.id.paired_devices)));
    }

    @Test
    public void socketTheRadioCannotCreateEndsTheAttempt() throws Exception {
        // With the flag set, the insecure socket call throws, so the attempt ends in the failure
        // dialog and the connect button stays shown.
        SensorRadio.failing = true;
        shadowOf(adapter).setEnabled(true);
        final MainActivity main = AppDriver.startApp();
        main.findViewById(R.id.buttonConnectBT).performClick();
        Intent request = shadowOf(main).getNextStartedActivityForResult().intent;
        // Skips the list activity and returns an address directly.
        shadowOf(main).receiveResult(request, Activity.RESULT_OK,
                new Intent().putExtra(BTDeviceListActivity.extraDeviceAddress, "00:11:22:33:44:03"));
        AppDriver.waitFor("failure dialog", 5000, () -> ShadowDialog.getLatestDialog() != null);
        assertEquals("Unable to connect to the device",
                LogsTest.text(ShadowDialog.getLatestDialog().getWindow().getDecorView(), R.id.message));
        assertEquals(View.VISIBLE, main.findViewById(R.id.buttonConnectBT).getVisibility());
    }

    @Test
    public void scanWithoutSensorsSaysNoneFound() {
        shadowOf(adapter).setEnabled(true);
        BTDeviceListActivity list = Robolectric.buildActivity(BTDeviceListActivity.class).setup().get();
        list.findViewById(R.id.button_scan).performClick();
        list.sendBroadcast(new Intent(BluetoothDevice.ACTION_FOUND).putExtra(BluetoothDevice.EXTRA_DEVICE,
                device("Headset", "00:11:22:33:44:04")));
        list.sendBroadcast(new Intent(BluetoothAdapter.ACTION_DISCOVERY_FINISHED));
        shadowOf(android.os.Looper.getMainLooper()).idle();
        // With only a non-sensor found, the list holds just the none-found placeholder.
        assertEquals(list.getString(R.string.none_found) + "|", items((ListView) list.findViewById(R.id.new_devices)));
        // that row picks no device
        shadowOf((ListView) list.findViewById(R.id.new_devices)).performItemClick(0);
        assertFalse(list.isFinishing());
    }

    @Test
    public void radioOffAsksToEnableBluetooth() throws Exception {
        shadowOf(adapter).setEnabled(false);
        final MainActivity main = AppDriver.startApp();

        main.findViewById(R.id.buttonConnectBT).performClick();
        // Denying leaves the radio off and the app on the home screen, with a toast.
        pressDialogButton(R.id.button3); // Deny
        assertEquals(main.getString(R.string.bt_not_enabled_leaving), ShadowToast.getTextOfLatestToast());
        assertFalse(adapter.isEnabled());
        assertEquals(main.getString(R.string.home_screen), AppDriver.text(main, R.id.textViewTitle));

        main.findViewById(R.id.buttonConnectBT).performClick();
        pressDialogButton(R.id.button1); // Allow
        assertTrue(adapter.isEnabled());
        // After allowing, the device list request is only expected after some looper time, so the
        // test waits for it to appear.
        AppDriver.waitFor("device list after the wait", 8000,
                () -> shadowOf(main).peekNextStartedActivityForResult() != null);
        assertEquals(BTDeviceListActivity.class.getName(),
                shadowOf(main).getNextStartedActivityForResult().intent.getComponent().getClassName());
    }
}
