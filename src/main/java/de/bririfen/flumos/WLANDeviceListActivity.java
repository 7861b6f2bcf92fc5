/*
 * Lets the user keep a list of network addresses, pick one, and return its address to the calling
 * activity. onCreate loads the list and the last selected position from private preferences into
 * an AddressAdapter, which then owns the list. The add, edit and remove buttons change that list
 * through dialogs or the adapter. onPause writes the adapter's serialized list and selection back
 * under the same keys, so edits survive to the next onCreate. The connect button and the
 * navigation buttons each finish the activity with a result code the caller must tell apart.
 */
package de.bririfen.flumos;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;

import de.bririfen.flumos.logdb.LogKey;
import de.bririfen.flumos.adapter.AddressAdapter;
import de.bririfen.flumos.dialog.AddressDialogFragment;

import java.util.ArrayList;
import java.util.Arrays;

public class WLANDeviceListActivity extends Activity {

    /* activity navigation constants */
    public static int homeResult = 10;
    /**
     * These values match the navigation codes of the Bluetooth device list, so one caller can
     * handle results from either list.
     */
    public static int infoResult = 11;
    public static int settingsResult = 12;
    public static int graphResult = 13;
    public static int logsResult = 14;

    private TextView statusText;

    private ProgressBar progressBar;
    private AddressAdapter addressAdapter;
    private ImageButton addButton, editButton, removeButton;

    /**
     * Shows progress and a scanning title, then finishes at once, so these show only briefly. The
     * connection itself is left to the caller.
     */
    private void doTCPConnect(LogKey addressItem) {
        Log.d("WLANDeviceListActivity", "doTCPConnect()");
        showProgress(true);

        // activity title view
        setTitle(R.string.scanning);

        // return address to caller activity
        Intent intent = new Intent();
        // Sends the LogKey's address, not the whole item, under the plain key "address".
        intent.putExtra("address", addressItem.getAddress());
        // RESULT_OK tells the caller an address was chosen; every other way out keeps the CANCELED
        // default or a navigation code.
        setResult(Activity.RESULT_OK, intent);
        finish();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.activity_wlan_list);

        // init address list
        ListView addressesView = findViewById(R.id.address_list);

        addButton = findViewById(R.id.button_add);
        editButton = findViewById(R.id.button_edit);
        removeButton = findViewById(R.id.button_remove);

        // Set early so that leaving by the back key reports CANCELED.
        setResult(Activity.RESULT_CANCELED);

        statusText = findViewById(R.id.textViewStatus);

        // The preferences file is named by one resource, and the list and position are stored
        // under two other keys inside it; onPause must use the same three.
        SharedPreferences settings = getSharedPreferences(getString(R.string.wlan_last_connected_list), MODE_PRIVATE);

        // get ip address list
        String addresses = settings.getString(getString(R.string.wlan_device_list), null);
        // Falls back to position 0 when no selection was saved, which is the first stored entry or
        // the Default entry added by loadAddresses.
        int selectedPos = settings.getInt(getString(R.string.wlan_last_connectedidist), 0);
        Log.e("WLANDeviceListActivity", "LOAD IP ADDRESS: " + addresses);
        ArrayList<LogKey> addressList = new ArrayList<LogKey>();
        // Fills addressList in place; afterwards it always holds at least one entry.
        loadAddresses(addresses, addressList);
        Log.d("WLANDeviceListActivity", "onCreate: " + Arrays.toString(addressList.toArray()));

        addressAdapter = new AddressAdapter(this, R.layout.listitem_address, addressList);

        addressesView.setAdapter(addressAdapter);
        addressAdapter.selectPosition(selectedPos);
        addressesView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int pos, long id) {
                // Uses the Integer stored as the row view's tag instead of the pos argument, so
                // the adapter must set that tag on every row.
                Integer selectedPosition = ((Integer) view.getTag());
                addressAdapter.selectPosition(selectedPosition);
            }
        });

        // add a new address to address list
        addButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The current selection, possibly null, is passed to the add dialog as its
                // starting value.
                LogKey selectedAddress = addressAdapter.getSelected();
                showAddDialog(selectedAddress);
            }
        });

        // edit selected address in addressList
        editButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                LogKey selectedAddress = addressAdapter.getSelected();
                showEditDialog(selectedAddress);
            }
        });

        // remove selected address in addressList
        removeButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // No dialog or confirmation; the change is stored on the next onPause.
                addressAdapter.removeSelected();
            }
        });

        // init progress bar
        progressBar = findViewById(R.id.progressBarStatus);

        // BUTTON Connect with TCP
        final View tcpConnectButton = findViewById(R.id.button_tcpconnect);
        // Removes any color filter on the button background so it shows its normal look.
        tcpConnectButton.getBackground().clearColorFilter();
        tcpConnectButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                LogKey addressItem = addressAdapter.getSelected();
                // With nothing selected the tap is ignored and the activity stays open.
                if (addressItem != null) doTCPConnect(addressItem);
            }
        });
    }

    @Override
    public synchronized void onPause() {
        SharedPreferences settings = getSharedPreferences(getString(R.string.wlan_last_connected_list), MODE_PRIVATE);

        SharedPreferences.Editor editor = settings.edit();
        editor.putString(getString(R.string.wlan_device_list), addressAdapter.serialize());
        editor.putInt(getString(R.string.wlan_last_connectedidist), addressAdapter.getSelectedPosition());
        editor.apply();

        super.onPause();
        Log.e("WLANDeviceListActivity", "- ON PAUSE -");
    }

    @Override
    public synchronized void onResume() {
        super.onResume();
        Log.d("WLANDeviceListActivity", "- ON RESUME -");

        // An optional "connectedDevice" extra from the starting intent replaces the status text
        // each time the activity resumes.
        Bundle extras = getIntent().getExtras();
        if (extras != null) {
            String statusMessage = extras.getString("connectedDevice");
            if (statusMessage != null) {
                statusText.setText(statusMessage);
            }
        }
    }

    private void loadAddresses(String addressStr, ArrayList<LogKey> addressList) {
        // parse into array. Format -> a;b;c
        if (addressStr != null && !addressStr.isEmpty()) {
            // The regex escape is not needed for ';' but does no harm. For example, "a;b;c" gives
            // three parts, each parsed into a LogKey; "a;;b" would also pass an empty string to
            // LogKey.parse.
            String[] addresses = addressStr.split("\\;");
            for (String address : addresses) {
                addressList.add(LogKey.parse(address));
            }
        }
        // ensure something is there
        if (addressList.isEmpty()) {
            // A fallback so the list and the saved position 0 always point at a real entry.
            addressList.add(new LogKey("Default", "192.168.0.30"));
        }
    }

    // modal dialog to add ip adress
    private void showAddDialog(LogKey address) {
        AddressDialogFragment dialog = new AddressDialogFragment();
        dialog.setAddress(address);
        dialog.setDialogTitle(getString(R.string.wlan_device_add));
        dialog.setAcceptListener(new AddressDialogFragment.OnAcceptListener() {
            @Override
            public void onAccept(LogKey address) {
                addressAdapter.addAddress(address);
            }
        });

        dialog.show(getFragmentManager(), "add");
    }

    // modal dialog to edit ip adress
    private void showEditDialog(LogKey address) {
        // Editing needs a selection; with none, the button does nothing.
        if (address != null) {
            AddressDialogFragment dialog = new AddressDialogFragment();
            dialog.setAddress(address);
            dialog.setDialogTitle(getString(R.string.wlan_device_edit));
            dialog.setAcceptListener(new AddressDialogFragment.OnAcceptListener() {
                @Override
                public void onAccept(LogKey address) {
                    addressAdapter.updateSelected(address);
                }
            });
            dialog.show(getFragmentManager(), "edit");
        }
    }

    public void showProgress(boolean show) {
        progressBar.setVisibility(show ? View.VISIBLE : View.GONE);
    }

    /**
     * Each navigation button finishes with its own result code and an empty intent, leaving the
     * caller to open the matching screen.
     */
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
}
