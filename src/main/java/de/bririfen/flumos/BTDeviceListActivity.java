package de.bririfen.flumos;

import android.app.Activity;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;

import de.bririfen.flumos.bluetooth.BluetoothService;
import de.bririfen.flumos.file.FileUtils;

import java.util.Set;

/**
 * Lets the user pick a Bluetooth device and returns its MAC address under extraDeviceAddress with
 * RESULT_OK. The navigation buttons instead finish with result codes 10 to 14. These differ from
 * RESULT_OK (-1) and RESULT_CANCELED (0), so the caller can tell them apart.
 * WLANDeviceListActivity uses the same values, so keep both in step.
 */
public class BTDeviceListActivity extends Activity {

    public static String extraDeviceAddress = "device_address";

    private BluetoothAdapter bluetoothAdapter;

    private ArrayAdapter<String> pairedDevicesAdapter;
    private ArrayAdapter<String> newDevicesAdapter;
    private TextView statusText;
    private ProgressBar progressBar;

    /* activity navigation constants */
    public static int homeResult = 10;
    public static int infoResult = 11;
    public static int settingsResult = 12;
    public static int graphResult = 13;
    public static int logsResult = 14;

    // Initialisierung
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // This must come before setContentView, because window features can't be requested once
        // content has been added. With the title bar hidden, the title is shown in statusText
        // instead.
        requestWindowFeature(Window.FEATURE_NO_TITLE);

        // Main Content: Anzeige
        setContentView(R.layout.activity_main);

        // Dev List Content: Liste und Button, default canceled
        setContentView(R.layout.activity_device_list);
        // This is the default result, so leaving with Back reports that no device was chosen.
        setResult(Activity.RESULT_CANCELED);

        // init status text and progress bar
        statusText = findViewById(R.id.textViewStatus);
        progressBar = findViewById(R.id.progressBarStatus);

        // init scan button, assign click listener
        View scanButton = findViewById(R.id.button_scan);
        scanButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                startScan();
            }
        });

        // init device arrays for paired and new devices
        pairedDevicesAdapter = new ArrayAdapter<String>(this, R.layout.listitem_device_name);
        newDevicesAdapter = new ArrayAdapter<String>(this, R.layout.listitem_device_name);

        // paired devices list
        ListView pairedListView = findViewById(R.id.paired_devices);
        pairedListView.setAdapter(pairedDevicesAdapter);
        pairedListView.setOnItemClickListener(deviceClickListener);

        // new devices list
        ListView newDevicesListView = findViewById(R.id.new_devices);
        newDevicesListView.setAdapter(newDevicesAdapter);
        newDevicesListView.setOnItemClickListener(deviceClickListener);

        // Register for broadcasts when discovery has found device
        IntentFilter filter = new IntentFilter(BluetoothDevice.ACTION_FOUND);
        // The same receiver is registered for two filters. The single unregisterReceiver call in
        // onDestroy removes both registrations.
        this.registerReceiver(discoveryReceiver, filter);

        // Register for broadcasts when discovery has finished
        filter = new IntentFilter(BluetoothAdapter.ACTION_DISCOVERY_FINISHED);
        this.registerReceiver(discoveryReceiver, filter);

        // Get BluetoothAdapter
        bluetoothAdapter = BluetoothAdapter.getDefaultAdapter();

        // Get paired devices, add to arrayadapter
        Set<BluetoothDevice> pairedDevices = bluetoothAdapter.getBondedDevices();
        if (pairedDevices.size() > 0) {
            for (BluetoothDevice device : pairedDevices) {
                if (FileUtils.isDeviceFamily(device.getName())) {
                    newDevicesAdapter.add(device.getName() + "\n" + device.getAddress());
                }
            }
        }

        // Fills the first list from the saved last-used entry. It has to run after the adapters
        // are created.
        loadLastConnected();

        // get Application wide BT Service Connection (to restore title)
        BluetoothService conn = BririfenApplication.connection;
        if (conn != null) {

            // connection not established (state 0)
            if (conn.getState() == 0) {
                setTitle(R.string.not_connected_twoline);
            }

            // connected (state 3)
            if (BririfenApplication.connection.getState() == 3) {
                setTitle(getString(R.string.title_connected_to, BririfenApplication.connection.getDeviceName()));
            }
        }
    }

    // Resourcen aufräumen
    @Override
    protected void onDestroy() {
        super.onDestroy();

        // Make sure we're not doing discovery anymore
        if (bluetoothAdapter != null ) {
            // Discovery runs on the shared adapter and keeps going after this activity is gone
            // unless it is cancelled here.
            bluetoothAdapter.cancelDiscovery();
        }

        // Unregister broadcast listeners
        this.unregisterReceiver(discoveryReceiver);
    }

    // Start device discovery and turn on progress bar
    private void startScan() {
        showProgress(true);
        setTitle(R.string.scanning);

        // If we're already discovering, stop it
        if (bluetoothAdapter.isDiscovering()) {
            // Cancelling first makes a second click on the scan button restart the scan instead of
            // joining the running one.
            bluetoothAdapter.cancelDiscovery();
        }

        // Request discover from BluetoothAdapter
        bluetoothAdapter.startDiscovery();
    }

    /**
     * Replaces the first list with the saved entries that pass FileUtils.isDeviceFamily. When
     * nothing is saved, or the saved value can't be parsed, the list is left unchanged. Saved
     * entries are whole list texts of the form "name\naddress".
     */
    public void loadLastConnected() {
        String[] lastConnected = BririfenApplication.loadLastConnected(this);
        if (lastConnected != null) {
            pairedDevicesAdapter.clear();
            for (String foundDevice : lastConnected) {
                if (FileUtils.isDeviceFamily(foundDevice)) {
                    pairedDevicesAdapter.add(foundDevice);
                }
            }
        }
    }

    public void showProgress(boolean show) {
        progressBar.setVisibility(show ? View.VISIBLE : View.GONE );
    }

    public void onButtonGraphClick(View view) {
        Intent returnIntent = new Intent();
        setResult(graphResult, returnIntent);
        finish();
    }

    public void onButtonHomeClick(View view) {
        Intent returnIntent = new Intent();
        setResult(homeResult, returnIntent);
        finish();
    }

    public void onButtonInfoClick(View view) {
        Intent returnIntent = new Intent();
        setResult(infoResult, returnIntent);
        finish();
    }

    public void onButtonLogsClick(View view) {
        Intent returnIntent = new Intent();
        setResult(logsResult, returnIntent);
        finish();
    }

    public void onButtonSettingsClick(View view) {
        Intent returnIntent = new Intent();
        setResult(settingsResult, returnIntent);
        finish();
    }

    // The on-click listener for all devices in the ListViews
    private AdapterView.OnItemClickListener deviceClickListener = new AdapterView.OnItemClickListener() {
        @Override
        public void onItemClick(AdapterView<?> av, View v, int position, long id) {

            // stop device discovery
            bluetoothAdapter.cancelDiscovery();

            // get device mac adress
            String info = ((TextView) v).getText().toString();
            // The "none found" row holds no device.
            if (info.equals(getString(R.string.none_found))) {
                return;
            }
            // The clicked text is "name\naddress". A MAC address is always 17 characters, for
            // example "AA:BB:CC:DD:EE:FF", so the last 17 characters are the address alone.
            String address = info.substring(info.length() - 17);

            // return MAC address to caller activity
            Intent intent = new Intent();
            // The full text is saved later, not only the address, so loadLastConnected can show
            // the entry unchanged.
            intent.putExtra(extraDeviceAddress, address);
            setResult(Activity.RESULT_OK, intent);

            // save this as last used device
            BririfenApplication.saveLastConnected(BTDeviceListActivity.this, info);

            // finish activity for automatic return to main activity
            finish();
        }
    };

    // The BroadcastReceiver that listens for discovered devices and changes the title
    // when discovery is finished
    private final BroadcastReceiver discoveryReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            Log.d("BroadcastReceiver", "BroadcastReceiver");

            // when a device is found
            if (BluetoothDevice.ACTION_FOUND.equals(action)) {

                // get BluetoothDevice
                BluetoothDevice device = intent.getParcelableExtra(BluetoothDevice.EXTRA_DEVICE);

                // übersprung devices which are already bonded, we already have them in the paired_devices array
                if (device.getBondState() == BluetoothDevice.BOND_BONDED)
                    return;

                // skip devices which are doubled on this list
                for (int i = 0; i < newDevicesAdapter.getCount(); i++) {
                    // This compares against the same "name\naddress" form used when adding. The
                    // two formats must stay identical for duplicates to be caught.
                    if (newDevicesAdapter.getItem(i).equals(device.getName() + "\n" + device.getAddress()))
                        return;
                }
                // skip devices from other device families
                if (!FileUtils.isDeviceFamily(device.getName())) {
                    return;
                }

                // add device to devices list
                newDevicesAdapter.add(device.getName() + "\n" + device.getAddress());

            }

            // when discovery is finished, change the Activity title
            else if (BluetoothAdapter.ACTION_DISCOVERY_FINISHED.equals(action)) {

                showProgress(false);
                setTitle(R.string.select_device);

                // Adds a text entry to the empty list so the user can see that nothing was found.
                if (newDevicesAdapter.getCount() == 0) {
                    String noDevices = getResources().getText(R.string.none_found).toString();
                    newDevicesAdapter.add(noDevices);
                }
            }
        }
    };

    /**
     * Both overloads also write to statusText because the window title is hidden. statusText must
     * be assigned before the first setTitle call, which onCreate does.
     */
    @Override
    public void setTitle(int titleId) {
        statusText.setText(titleId);
        super.setTitle(titleId);
    }

    @Override
    public void setTitle(CharSequence title) {
        statusText.setText(title);
        super.setTitle(title);
    }
}
