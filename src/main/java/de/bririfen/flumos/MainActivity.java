/*
 * Runs the app's single screen: a title, a status line and a navigation bar stay fixed, and
 * inflateContent swaps the content area between the home, graph/measurement, device info, logs and
 * device settings pages. To connect, the user passes a storage permission check and a radio check,
 * and a device list activity returns an address. The application-wide connection then runs
 * together with a ConnectionHandler session. resetConnection creates a fresh StatusPollTask whose
 * listener stores each status and measurement result, appends it as bytes to rawData and refreshes
 * the page on screen. onMeasureData records the measurement header and picks a file number, so
 * that saveOnlineData can later turn rawData into a tab-separated data file and import it into the
 * local logs.
 */
package de.bririfen.flumos;

import android.Manifest;
import android.app.Activity;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.database.Cursor;
import android.graphics.Color;
import android.graphics.Rect;
import android.graphics.Typeface;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.net.wifi.WifiManager;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.provider.OpenableColumns;
import android.support.v4.app.ActivityCompat;
import android.support.v4.app.FragmentActivity;
import android.support.v4.content.ContextCompat;
import android.support.v4.view.ViewPager;
import android.text.Html;
import android.text.method.LinkMovementMethod;
import android.util.Log;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.view.Window;
import android.view.inputmethod.InputMethodManager;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TableLayout;
import android.widget.TableRow;
import android.widget.TextView;
import android.widget.Toast;

import com.github.mikephil.charting.utils.Utils;

import de.bririfen.flumos.bluetooth.BluetoothService;
import de.bririfen.flumos.bluetooth.GraphSeriesData;
import de.bririfen.flumos.configuration.ConfigurationManager;
import de.bririfen.flumos.data.ChannelInfo;
import de.bririfen.flumos.data.ChannelMasks;
import de.bririfen.flumos.data.DataRecord;
import de.bririfen.flumos.data.DeviceIdentity;
import de.bririfen.flumos.data.FileEntry;
import de.bririfen.flumos.data.FileHeader;
import de.bririfen.flumos.data.Sample;
import de.bririfen.flumos.data.SignalStatus;
import de.bririfen.flumos.logdb.LogKey;
import de.bririfen.flumos.file.FileParser;
import de.bririfen.flumos.file.FileType;
import de.bririfen.flumos.file.FileUtils;
import de.bririfen.flumos.file.LogFile;
import de.bririfen.flumos.file.LogRecord;
import de.bririfen.flumos.connection.ConnectionHandler;
import de.bririfen.flumos.connection.NavigationBar;
import de.bririfen.flumos.adapter.DialogSectionView;
import de.bririfen.flumos.adapter.LogFileAdapter;
import de.bririfen.flumos.adapter.OtherFileAdapter;
import de.bririfen.flumos.pager.ExternalInternalPagerAdapter;
import de.bririfen.flumos.pager.GraphPagerAdapter;
import de.bririfen.flumos.dialog.MessageDialog;
import de.bririfen.flumos.dialog.ProgressDialog;
import de.bririfen.flumos.logs.LogFilesFragment;
import de.bririfen.flumos.task.LogDownloadTask;
import de.bririfen.flumos.task.StatusPollTask;
import de.bririfen.flumos.ui.utils.ButtonPageListener;
import de.bririfen.flumos.ui.utils.ExpandCollapseUtils;
import de.bririfen.flumos.ui.utils.ImageButtonPageListener;

import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.ByteBuffer;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Comparator;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.TimeZone;

/**
 * Coordinates UI pages, connection setup and data export through shared fields. The poll listener,
 * the page builders and the file export all read the same state, so a page switch or a reset has
 * to leave currentLayoutId, contentView and the adapters consistent with each other.
 */
public class MainActivity extends FragmentActivity {

    /**
     * Remembers which user action a missing storage permission blocked, so
     * onRequestPermissionsResult can replay it for request code 8790; DONOTHING_ACTION is restored
     * after a replay.
     */
    public enum PendingAction {
        DONOTHING_ACTION,
        OPEN_LOGTAB_ACTION,
        CONNECT_WLAN_ACTION,
        CONNECT_BT_ACTION,
    }

    /**
     * Supplies the rows of the measurement table. updateMeasureTable calls getView directly to
     * fill a TableLayout rather than a list view, and in two-column mode table row i shows channel
     * i plus, on the right, channel i plus half the count rounded up.
     */
    private class MeasureAdapter extends ArrayAdapter<ChannelInfo>
    {
        /**
         * Caches the left and right name/value views of one table row so reused rows skip the
         * findViewById lookups.
         */
        private class MeasureViewHolder {
            public TextView nameView;
            public TextView valueView;
            public TextView nameView2;
            public TextView valueView2;
        }
        /**
         * When true, channels named ISO… or SAE… show their value rounded up to a whole number
         * instead of with the channel's decimals; the header check box toggles it.
         */
        boolean highlightEnabled = false;
        public MeasureAdapter(Context context) {
            super(context, R.layout.content_measurements);
        }
        /**
         * Fills one name/value pair for channel index position. The name is emphasized when the
         * channel belongs to the graph page on screen, the column widths come from layout weights,
         * and the value is formatted from the latest DataRecord sample.
         */
        private void bindRow(final int position, TextView nameView, TextView valueView) {
            ChannelInfo ch = getItem(position);
            String text;
            String name = ch.getName().trim();
            nameView.setText(name);
            // Channels plotted on the current graph page; a channel found in this list is drawn
            // bold and colored, so the table shows which values the chart is plotting.
            ArrayList<Integer> group = channelSelection.getGroup(graphPagerAdapter.getCurrentPage());
            // Divides the pixel size by the scaled density to get sp, so it can be compared with a
            // 12sp layout size; for example 36 px at density 3 gives 12.
            float textSize = valueView.getTextSize() / getResources().getDisplayMetrics().scaledDensity;
            float nameSize = 0.25f;
            float valueSize = 0.25f;
            // With error codes present the value column gets weight 0.30 and the name 0.20 instead
            // of 0.25 each, and text still at 12sp shrinks to 9sp so the longer value fits.
            if (session.hasErrorCodes()) {
                nameSize = 0.20f;
                valueSize = 0.30f;
                if (textSize == 12.0f)
                {
                    nameView.setTextSize(TypedValue.COMPLEX_UNIT_SP, 9);
                    valueView.setTextSize(TypedValue.COMPLEX_UNIT_SP, 9);
                }
            }
            // A width of 0 with a weight lets the TableRow split the row by the weights above
            // instead of by text length.
            nameView.setLayoutParams(new TableRow.LayoutParams(0, TableRow.LayoutParams.WRAP_CONTENT, nameSize));
            valueView.setLayoutParams(new TableRow.LayoutParams(0, TableRow.LayoutParams.WRAP_CONTENT, valueSize));
            if (group.contains(position)) {
                nameView.setTextColor(ContextCompat.getColor(getContext(), R.color.button_active));
                nameView.setTypeface(null, Typeface.BOLD);
                valueView.setTypeface(null, Typeface.BOLD);
            }
            else {
                nameView.setTextColor(ContextCompat.getColor(getContext(), R.color.text_color));
                nameView.setTypeface(null, Typeface.NORMAL);
                valueView.setTypeface(null, Typeface.NORMAL);
            }
            // Only ISO/SAE channels are affected by the highlight mode; every other channel always
            // keeps its nominal decimals.
            boolean isIso = (ch.getName().startsWith("ISO") || ch.getName().startsWith("SAE"));
            boolean useNominal = (!isIso || !highlightEnabled);
            byte decimals = useNominal ? ch.getDecimals() : 0;
            // -1 remains when there is no sample or reading it throws (for example while
            // measureData is still null after a reset). A FlowState row then shows CHECK, and any
            // other row shows -1 with its decimals and unit.
            Double value = -1d;
            try {
                Sample s = measureData.getSample(position);
                if (s != null && s.getValue() != null) {
                    // Rounding example: 17.2 becomes 18.0, shown as 18 because decimals is 0 in
                    // this mode.
                    value = (useNominal ? s.getValue() : Math.ceil(s.getValue()));
                }
            } catch (Exception e) {
                // do nothing
            }
            // The decimals count is built into the format pattern: 2 gives %.2f, so 3.14159 with
            // unit bar reads 3.14 bar.
            text = String.format("%."+decimals+"f", value) + " " + ch.getUnit();
            // A channel whose name starts with FlowState shows a word instead of a number: 22.0
            // gives ok- and 55.0 gives high. A non-negative value outside the five listed keeps
            // its numeric text, for example 30.0 stays 30 followed by the unit.
            if(name.indexOf("FlowState") == 0) {
                if (value < 0)
                    text = "CHECK";
                else if (value == 11.0)
                    text = "low";
                else if (value == 22.0)
                    text = "ok-";
                else if (value == 33.0)
                    text = "ok";
                else if (value == 44.0)
                    text = "ok+";
                else if (value == 55.0)
                    text = "high";
            }
            // Trimming drops the trailing space that the format leaves when the channel unit is
            // empty.
            text = text.trim();
            valueView.setText(text);
        }
        /**
         * Rebuilds the whole table at once, so the new rounding applies to every visible row at
         * the same time.
         */
        public void setHighlightEnabled(boolean enabled) {
            highlightEnabled = enabled;
            updateMeasureTable();
        }
        public boolean isHighlightEnabled() { return highlightEnabled; }
        /**
         * Reuses the passed row view when there is one; updateMeasureTable passes the table's
         * existing child for this. The holder kept in the view's tag links a row view to its four
         * text views.
         */
        @Override
        public View getView(final int position, View view, ViewGroup parent) {
            if (view == null) {
                LayoutInflater vi = (LayoutInflater) getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                view = vi.inflate(R.layout.listitem_measure, null);
                MeasureViewHolder holder = new MeasureViewHolder();
                holder.nameView = view.findViewById(R.id.textViewChName);
                holder.nameView2 = view.findViewById(R.id.textViewChName1);
                holder.valueView = view.findViewById(R.id.textViewMeasureValue);
                holder.valueView2 = view.findViewById(R.id.textViewMeasureValue1);
                view.setTag(holder);
            }
            // A reused view without a holder was not inflated here and is returned unchanged
            // instead of being cast.
            if ( view.getTag() == null )
                return view;
            MeasureViewHolder holder = (MeasureViewHolder) view.getTag();
            bindRow(position, holder.nameView, holder.valueView);
            // -- a click shows the graph page of the channel
            OnClickListener onClickListener = new OnClickListener() {
                @Override
                public void onClick(View v) {
                    // findGroup maps the tapped channel to the graph page that plots it, and the
                    // pager jumps there.
                    int group = channelSelection.findGroup(position);
                    graphPagerAdapter.goToPage(group);
                }
            };
            holder.nameView.setOnClickListener(onClickListener);
            holder.valueView.setOnClickListener(onClickListener);
            // Worked example: 11 channels give ceil(5.5) = 6 table rows. Row 0 shows channels 0
            // and 6, row 4 shows 4 and 10, and row 5 shows channel 5 alone, because index 11 is
            // out of range.
            if (twoColumnMode) {
                int secondIndex = position + (int)Math.ceil(getCount() / 2.0);
                // An odd count leaves the last row with no right-hand partner, so its right column
                // is hidden.
                if (secondIndex >= getCount()) {
                    holder.nameView2.setVisibility(View.GONE);
                    holder.valueView2.setVisibility(View.GONE);
                    return view;
                }
                bindRow(secondIndex, holder.nameView2, holder.valueView2);
                // -- a click shows the graph page of the channel
                OnClickListener onClickListener2 = new OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        int group = channelSelection.findGroup(secondIndex);
                        graphPagerAdapter.goToPage(group);
                    }
                };
                holder.nameView2.setOnClickListener(onClickListener2);
                holder.valueView2.setOnClickListener(onClickListener2);
                // Visibility is set back here because a reused row may have been hidden earlier as
                // the last row of an odd count.
                holder.valueView2.setVisibility(View.VISIBLE);
                holder.nameView2.setVisibility(View.VISIBLE);
            }
            else {
                // In single-column mode the right pair stays hidden, so each table row shows
                // exactly one channel.
                holder.nameView2.setVisibility(View.GONE);
                holder.valueView2.setVisibility(View.GONE);
            }
            return view;
        }
    }

    /**
     * Per-connection state (device identity, names, channel list, versions). Each new
     * BluetoothService is created with it in createConnection, and resetConnection clears it.
     */
    private final ConnectionHandler session = new ConnectionHandler(this);
    private BluetoothAdapter bluetoothAdapter = null;
    /**
     * Created by showConnectDialog for the timed radio wait and dismissed by messageHandler when
     * the wait ends.
     */
    private ProgressDialog progressDialog;
    /**
     * Latest device status from the poll listener; it is null after a reset, and fillDeviceInfo
     * then leaves both state fields empty.
     */
    private SignalStatus deviceInfo;
    /**
     * Latest measurement record; bindRow reads samples from it by channel index.
     */
    private DataRecord measureData;
    private MeasureAdapter measureAdapter;
    /**
     * Listing of files on the connected device, filled by fillLogFiles and cleared by
     * refreshLogFiles when disconnected and by clearFiles.
     */
    private LogFileAdapter fileAdapter;
    /**
     * Local log files from FileUtils, refilled by reloadLogFiles.
     */
    private OtherFileAdapter logFileAdapter;
    /**
     * Poll task created in resetConnection and set to null by cancelMeasure; the pause, resume and
     * command methods go through it.
     */
    private StatusPollTask measureTask;
    private NavigationBar tabBar;
    /**
     * Header decoded in onMeasureData. writeDataFile and buildRecordText read from it the
     * interval, the channel count and whether records carry time stamps and states.
     */
    private FileHeader measureSetup;
    /**
     * Start of the current online recording, written into the export header.
     */
    private Date startTime;
    /**
     * Base name of the online data file, built from startTime, the device name and fileId.
     */
    private String fileBaseName;
    /**
     * File number from findFreeFileId; saveOnlineData does nothing while it is 0, which is its
     * value before any onMeasureData call.
     */
    private int fileId;
    /**
     * Graph page that showMeasurements restores after rebuilding the content; resetConnection puts
     * it back to 0.
     */
    private int currentPage = 0;
    private TextView statusText;
    private TextView titleText;
    private TextView waitText;
    private LinearLayout contentLayout;
    private View contentView;
    /**
     * Layout last inflated into the content area. The poll listener, the blink task and
     * onConfigurationChanged use it to decide which page to refresh.
     */
    private int currentLayoutId;
    private boolean blinkOn = false;
    private Handler blinkHandler = new Handler();
    /**
     * Toggles both status lamp images between black and red every 500 ms while the device info
     * page is on screen. It reposts itself on every run, so it keeps running from onCreate until
     * onDestroy removes it.
     */
    private Runnable blinkTask = new Runnable() {
        @Override
        public void run() {
            if (currentLayoutId == R.layout.content_device_info) {
                ImageView blinkImg1 = findViewById(R.id.gifImageView_S1);
                ImageView blinkImg2 = findViewById(R.id.gifImageView_S2);
                // findViewById returns null when the device info layout on screen has no such
                // views, and then nothing is toggled.
                if (blinkImg1 != null && blinkImg2 != null) {
                    if (blinkOn) {
                        blinkImg1.setImageResource(R.drawable.hy_light_black);
                        blinkImg2.setImageResource(R.drawable.hy_light_black);
                        blinkOn = false;
                    } else {
                        blinkImg1.setImageResource(R.drawable.hy_light_red);
                        blinkImg2.setImageResource(R.drawable.hy_light_red);
                        blinkOn = true;
                    }
                }
            }
            blinkHandler.postDelayed(this, 500);
        }
    };
    private GraphPagerAdapter graphPagerAdapter;
    /**
     * Keeps repeated disconnect reports from stacking dialogs; a button press on the dialog that
     * was shown clears it.
     */
    private boolean disconnectShown = false;
    /**
     * Incoming file URI held until storage permission request 8791 is granted.
     */
    private Uri pendingUri = null;
    private PendingAction pendingAction = PendingAction.DONOTHING_ACTION;
    private GraphSeriesData channelSelection;
    /**
     * Value returned by collapseOriented and handed back to expandOriented. It is static, so it
     * outlives a rebuild of the graph page.
     */
    private static int savedFullscreenParam;
    /**
     * Set by importFile so that the logs page it opens selects the local page instead of the
     * device page.
     */
    private boolean openLogsAfterImport = false;
    /**
     * Byte log of the poll results since the last disconnect. Each result adds the time, the
     * status and flags, and the measurement record bytes; saveOnlineData splits it into
     * LogRecords.
     */
    private ByteArrayOutputStream rawData = new ByteArrayOutputStream();
    /**
     * Set by requestEnableRadio. It decides which radio the dialog switches on and whether
     * messageHandler continues with the WLAN or the Bluetooth device list.
     */
    private boolean wlanMode = false;
    /**
     * More than 8 channels switch the table to two channels per row.
     */
    private boolean twoColumnMode = false;
    /**
     * Receives each poll result, keeps it for the pages, logs it to rawData and redraws the page
     * currently inflated.
     */
    final StatusPollTask.ResultListener connectionListener = new StatusPollTask.ResultListener() {
        @Override
        public void onResult(SignalStatus info, DataRecord measures) {
            byte[] status;
            byte[] time;
            deviceInfo = info;
            measureData = measures;
            status = measures.toBuffer().array();
            // seconds since 2000-01-01 00:00:00 GMT
            time = FileUtils.intToBytes((int)(Calendar.getInstance(TimeZone.getTimeZone("GMT")).getTimeInMillis() / 1000 - 946684800L));
            // The order of these writes defines the record layout that LogRecord.splitRecords must
            // parse: time bytes, status, flags, then the measurement bytes.
            rawData.write(time, 0, time.length);
            // ByteArrayOutputStream.write(int) stores only the low 8 bits, so status and flags
            // take one byte each.
            rawData.write(info.getStatus());
            rawData.write(info.getFlags());
            rawData.write(status, 0, status.length);
            ArrayList<Sample> samples = measures.getSamples();
            // Chart series are updated before the page refresh, so the redrawn graph already
            // includes this sample.
            channelSelection.updateValues(samples);
            // Only the page on screen is refreshed. On the device info page showDeviceInfo
            // inflates the whole layout again for every result.
            if (currentLayoutId == R.layout.content_device_info)
                showDeviceInfo();
            else if (currentLayoutId == R.layout.content_measurements) {
                updateMeasureTable();
                graphPagerAdapter.refreshPage();
            }
        }
    };
    /**
     * Receives the empty message that showConnectDialog posts after its fixed wait. It dismisses
     * the wait dialog, then opens the WLAN list if a network is connected, or ensures a connection
     * exists and opens the Bluetooth list under request code 2.
     */
    private Handler messageHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            if (progressDialog != null)
                progressDialog.dismiss();
            if (wlanMode) {
                if (isWlanAvailable())
                {
                    openWlanDeviceList();
                }
                else
                {
                    Toast.makeText(MainActivity.this, getString(R.string.msg_wlan_not_avail), Toast.LENGTH_SHORT).show();
                }
            }
            else {
                if (BririfenApplication.connection == null)
                    createConnection();
                Intent intent = new Intent(MainActivity.this, BTDeviceListActivity.class);
                startActivityForResult(intent, 2);
            }
        }
    };

    /**
     * Counts down from 999 to the highest number not used by a local log of the connected device:
     * logs numbered 999 and 998 give 997. The scan restarts after each decrement, so the list
     * order does not matter. If 1 to 999 are all taken the loop ends at 0, which saveOnlineData
     * treats as no file.
     */
    private int findFreeFileId() {
        boolean idFound = false;
        boolean conflict;
        int fileId = 999;
        // Only logs stored for the connected device's identity count, so numbers are unique per
        // device, not across devices.
        List<LogFile> files = FileUtils.getLogsForSerial(this, session.getDeviceInfo().getIdentity());
        while (!idFound && (fileId > 0)) {
            conflict = false;
            for (LogFile f : files) {
                if (fileId == f.getIndex()) {
                    --fileId;
                    conflict = true;
                    break;
                }
            }
            if (!conflict)
                idFound = true;
        }
        return fileId;
    }

    /**
     * The address last selected in the WLAN device list, as WLANDeviceListActivity saves it, or
     * the default address when none is saved.
     */
    private String lastWlanAddress() {
        SharedPreferences settings = getSharedPreferences(getString(R.string.wlan_last_connected_list), MODE_PRIVATE);
        // The saved list is a single string with entries separated by semicolons; each entry is
        // parsed into a LogKey.
        String[] entries = settings.getString(getString(R.string.wlan_device_list), "").split(";");
        // -1 means nothing was saved; together with the bounds check below it falls through to the
        // default address.
        int selected = settings.getInt(getString(R.string.wlan_last_connectedidist), -1);
        // An index outside the list, or a null result from LogKey.parse, also falls back to the
        // default address.
        LogKey key = selected >= 0 && selected < entries.length ? LogKey.parse(entries[selected]) : null;
        return key != null ? key.getAddress() : "192.168.0.30";
    }

    /**
     * Passes the current status line text as connectedDevice; the result comes back to
     * onActivityResult under request code 4.
     */
    private void openWlanDeviceList() {
        Intent intent = new Intent(MainActivity.this, WLANDeviceListActivity.class);
        intent.putExtra("connectedDevice", statusText.getText());
        startActivityForResult(intent, 4);
    }

    /**
     * Replaces the application-wide connection with a new BluetoothService bound to session. An
     * existing one is stopped first and given 100 ms before it is dropped. The WLAN path uses this
     * connection too, through connectTcp.
     */
    private void createConnection()
    {
        if (BririfenApplication.connection != null)
        {
            BririfenApplication.connection.stop();
            try { Thread.sleep(100); } catch (InterruptedException e) { e.printStackTrace(); }
            BririfenApplication.connection = null;
        }
        BririfenApplication.connection = new BluetoothService(this, session);
    }

    /**
     * Builds one data line with the same column order as the header from writeDataFile: date and
     * time in GMT when time stamps are on, the counter when states are on, then each sample's
     * formatted value. Without time stamps the line starts with the separator, as the header line
     * does: counter 7 and one sample 1.25 give tab 7 tab 1.25.
     */
    private String buildRecordText(LogRecord record, String separator) {
        StringBuilder sb = new StringBuilder();
        if (measureSetup.getHasTimeStamps() > 0) {
            Date time = record.getDate();
            SimpleDateFormat dateFormat = new SimpleDateFormat("dd.MM.yyyy", Locale.getDefault());
            SimpleDateFormat timeFormat = new SimpleDateFormat("HH:mm:ss", Locale.getDefault());
            dateFormat.setTimeZone(TimeZone.getTimeZone("GMT"));
            timeFormat.setTimeZone(TimeZone.getTimeZone("GMT"));
            sb.append(dateFormat.format(time));
            sb.append(separator);
            sb.append(timeFormat.format(time));
        }
        if (measureSetup.getHasStates() > 0) {
            sb.append(separator).append(record.getCounter());
        }
        for (Sample s : record.getSamples()) {
            sb.append(separator).append(s.getFormattedValue());
        }
        return sb.toString();
    }

    /**
     * Only intents that carry a data URI are treated as file imports. Without storage permission
     * the URI is parked in pendingUri and handled later from onRequestPermissionsResult under
     * 8791.
     */
    private void handleIntent(Intent intent) {
        if (intent != null)
        {
            String action = intent.getDataString();
            Uri uri = intent.getData();

            Log.d("MainActivity", "handleIntent: dataString " + action);
            if ( (uri != null) && (action != null) )
            {
                if (!checkStoragePermission(8791))
                {
                    pendingUri = uri;
                }
                else
                {
                    handleUri(uri);
                }
            }
        }
    }

    /**
     * Shows the waiting page, clears the poll state and then connects to the Bluetooth device
     * whose address the list activity returned. The connection object must already exist, because
     * resetConnection does not create one.
     */
    private void connectToDevice(Intent data, boolean secure) {
        showConnecting(true, false);
        // -- reset all data and attach connection listener
        resetConnection();
        Bundle extras = data.getExtras();
        String address = extras.getString(BTDeviceListActivity.extraDeviceAddress);
        // -- device selected from list, start connection
        BluetoothDevice bluetoothDevice = bluetoothAdapter.getRemoteDevice(address);
        BririfenApplication.connection.connect(bluetoothDevice, secure);
    }

    /**
     * Reads the whole text stream line by line and rebuilds it with newline endings, whatever
     * endings the source used. It hands the text to FileParser.importFile and then opens the logs
     * page on its local page through openLogsAfterImport. A read failure skips the import and the
     * page switch.
     */
    private void importFile(Uri uri, String fileName) {
        try {
            InputStream isd = getContentResolver().openInputStream(uri);
            BufferedReader buffreader = new BufferedReader(new InputStreamReader(isd));
            String line = "";
            StringBuilder stringbuilder = new StringBuilder();
            while ((line = buffreader.readLine()) != null) {
                stringbuilder.append(line + "\n");
            }
            buffreader.close();
            FileParser.importFile(this, stringbuilder.toString(), fileName);
            openLogsAfterImport = true;
            onButtonLogsClick(null);
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    /**
     * The import happens only if the user confirms. OK is attached to setNegativeButton and Cancel
     * to setPositiveButton; the other dialogs in this class pair their buttons the same way.
     */
    private void confirmImport(String fileName, Uri uri) {
        final MessageDialog mDialog = new MessageDialog(this);
        mDialog.configure(getString(R.string.file_import, fileName), R.drawable.ic_file_import, getString(R.string.file_import_title));
        // -- show the dialog
        mDialog.show();
        // -- handle ok
        mDialog.setNegativeButton(getString(R.string.ok), new OnClickListener() {
            @Override
            public void onClick(View v) {
                mDialog.dismiss();
                importFile(uri, fileName);
            }
        });
        // -- handle cancel
        mDialog.setPositiveButton(getString(R.string.cancel), new OnClickListener() {
            @Override
            public void onClick(View v) {
                mDialog.dismiss();
            }
        });
    }

    /**
     * Writes an export made of header lines, a channel table and one line per record, all joined
     * by separator with CRLF endings. The header gives FileId, start, record count, interval, a
     * single device block and the protocol. When states are on, an extra channel 0 with range
     * -32768.00 to 32767.00 and an empty unit comes before the real channels, and ChannelCount
     * includes it.
     */
    private void writeDataFile(String folder, String logName, String deviceId, String separator, String extension, ArrayList<ChannelInfo> channels, ArrayList<LogRecord> records) {
        StringBuilder sb = new StringBuilder();
        sb.append(getString(R.string.app_name_version)).append(" Data File").append("\r\n");
        sb.append(String.format("FileId" + separator + "%d\r\n", fileId));
        sb.append("\r\n");
        SimpleDateFormat dateFormat = new SimpleDateFormat("dd.MM.yyyy", Locale.getDefault());
        SimpleDateFormat timeFormat = new SimpleDateFormat("HH:mm:ss", Locale.getDefault());
        sb.append("Start").append(separator).append(dateFormat.format(startTime)).append(" ").append(timeFormat.format(startTime)).append("\r\n");
        sb.append(String.format("RecordCount" + separator + "%d\r\n", records.size()));
        sb.append(String.format("Interval" + separator + "%d\r\n", measureSetup.getInterval()));
        sb.append("DeviceCount").append(separator).append("1\r\n");
        sb.append("\r\n");
        sb.append("Device").append(separator).append("0\r\n");
        sb.append(String.format("Name" + separator + "%s\r\n", session.getConnectedDevice()));
        sb.append(String.format("SerNumber" + separator + "%s\r\n", deviceId));
        sb.append(String.format("MeasPoint" + separator + "%s\r\n", logName));
        sb.append("Port\r\n");
        sb.append("Address\r\n");
        boolean isTcp = usesNewProtocol();
        // Protocol is 4 for a connection in TCP mode and 0 otherwise, including when no connection
        // exists.
        sb.append("Protocol").append(separator).append(isTcp ? "4\r\n" : "0\r\n");
        // Example: 5 measured channels with states on give ChannelCount 6 and channel numbers 0 to
        // 5, 0 being the state column.
        byte channelCount = measureSetup.getChannelCount();
        if (measureSetup.getHasStates() > 0)
            ++channelCount;
        sb.append(String.format("ChannelCount" + separator + "%d\r\n", channelCount));
        StringBuilder unit = new StringBuilder();
        StringBuilder lower = new StringBuilder();
        StringBuilder upper = new StringBuilder();
        int channelNr = 0;
        sb.append("Channel");
        lower.append("LowerRange");
        upper.append("UpperRange");
        unit.append("Unit");
        if (measureSetup.getHasStates() > 0) {
            sb.append(separator).append(String.valueOf(channelNr++));
            lower.append(separator).append("-32768.00");
            upper.append(separator).append("32767.00");
            unit.append(separator);
        }
        // Column title line of the data section; it has to keep the same columns as
        // buildRecordText writes for each record.
        StringBuilder sbData = new StringBuilder();
        if (measureSetup.getHasTimeStamps() > 0) {
            sbData.append("Date").append(separator).append("Time");
        }
        if (measureSetup.getHasStates() > 0) {
            sbData.append(separator).append("State");
        }
        for (ChannelInfo c : channels) {
            sb.append(separator).append(String.valueOf(channelNr++));
            sbData.append(separator).append(c.getName());
            // Ranges are stored as scaled integers; with decimals above 0 they are divided by 10
            // to that power, so 12345 with 2 decimals gives 123.45. Locale.ENGLISH keeps the point
            // as decimal mark whatever the device locale.
            if (c.getDecimals() > 0) {
                double value = c.getLowerRange();
                value /= Math.pow(10.0, c.getDecimals());
                lower.append(separator).append(String.format(Locale.ENGLISH, "%." + c.getDecimals() + "f", value));
                value = c.getUpperRange();
                value /= Math.pow(10.0, c.getDecimals());
                upper.append(separator).append(String.format(Locale.ENGLISH, "%." + c.getDecimals() + "f", value));
            } else {
                double value = c.getLowerRange();
                lower.append(separator).append(String.format(Locale.ENGLISH, "%." + c.getDecimals() + "f", value));
                value = c.getUpperRange();
                upper.append(separator).append(String.format(Locale.ENGLISH, "%." + c.getDecimals() + "f", value));
            }
            unit.append(separator).append(c.getUnit());
        }
        // Channel; LowerRange; UpperRange; Unit
        sb.append("\r\n").append(lower).append("\r\n").append(upper).append("\r\n").append(unit).append("\r\n");
        // The Comment section stays empty; the *Data* marker line comes right before the column
        // titles and the records.
        sb.append("\r\n").append("Comment").append("\r\n").append("\r\n").append("*Data*").append("\r\n");
        sb.append(sbData.toString()).append("\r\n");
        // -- add log records
        if ((records != null) && (records.size() > 0)) {
            for (LogRecord o : records) {
                sb.append(buildRecordText(o, separator)).append("\r\n");
            }
        }
        // write file
        FileUtils.writeFile(folder, extension, sb.toString().getBytes());
    }

    @SuppressWarnings("deprecation")
    private void setConnectionButtons(boolean connected, View startLayout) {
        LinearLayout btConnectButton = startLayout.findViewById(R.id.buttonConnectBT);
        LinearLayout wlanConnectButton = startLayout.findViewById(R.id.buttonConnectWlan);
        LinearLayout disconnectButton = startLayout.findViewById(R.id.buttonDisconnect);
        TextView pressButtonTextView = startLayout.findViewById(R.id.textViewConnectVia);
        TextView btTextView = startLayout.findViewById(R.id.connectBTTextView);
        // -- if no bluetooth is available, disable its button
        if (bluetoothAdapter == null) {
            btConnectButton.setEnabled(false);
            btTextView.setTextColor(Color.GRAY);
        }
        btConnectButton.setVisibility(connected ? View.GONE : View.VISIBLE);
        wlanConnectButton.setVisibility(connected ? View.GONE : View.VISIBLE);

        pressButtonTextView.setText(connected ? R.string.disconnect : R.string.connect_via);

        disconnectButton.setVisibility(connected ? View.VISIBLE : View.GONE);
        btConnectButton.getBackground().clearColorFilter();
        wlanConnectButton.getBackground().clearColorFilter();
        disconnectButton.getBackground().clearColorFilter();
    }

    /**
     * Tests one bit of the value. Example: flags 0x18 have bits 3 and 4 set, so isBitSet(3, 0x18)
     * and isBitSet(4, 0x18) are true and bit 5 is false.
     */
    private boolean isBitSet(int aBitNo, int aByte) {
        int bit = 1 << aBitNo;
        return (aByte & bit) == bit;
    }

    /**
     * Unsupported extensions stop here, after isSupportedFile has already shown its toast.
     */
    private void handleUri(Uri uri) {
        Log.d("MainActivity", "handleIntent: type " + getContentResolver().getType(uri));
        Log.d("MainActivity", "handleIntent: uri " + uri);
        String fileName = getFileName(uri);
        Log.d("MainActivity", "handleIntent: fileName " + fileName);
        if ( isSupportedFile(fileName) )
            confirmImport(fileName, uri);
    }

    /**
     * Changes the adapter only when its state differs from the request. enable and disable work
     * asynchronously, so the radio may still be switching when this returns.
     */
    public static void setBluetoothEnabled(boolean aEnable) {
        BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
        boolean isEnabled = adapter.isEnabled();
        if (aEnable && !isEnabled) {
            adapter.enable();
        } else if (!aEnable && isEnabled) {
            adapter.disable();
        }
    }

    /**
     * Asks the user to turn on WLAN or Bluetooth. Allow switches the radio on and starts the timed
     * wait in showConnectDialog; Deny only shows a toast, and no list is opened.
     */
    private void requestEnableRadio(boolean scanWlan)
    {
        wlanMode = scanWlan;
        String requestMsg = getString(wlanMode ? R.string.app_request_wlan : R.string.app_request_bt);
        String title = getString(scanWlan ? R.string.app_enable_wlan_title : R.string.app_enable_bt_title);
        final MessageDialog mDialog = new MessageDialog(this);
        mDialog.configure(requestMsg, scanWlan ? R.drawable.ic_wifi_32px : R.drawable.ic_bluetooth_32px, title);
        mDialog.show();
        mDialog.setNegativeButton(getString(R.string.button_allow), new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                mDialog.dismiss();
                if (wlanMode)
                {
                    WifiManager wifiManager = (WifiManager) getApplicationContext().getSystemService(Context.WIFI_SERVICE);
                    wifiManager.setWifiEnabled(true);
                }
                else
                    setBluetoothEnabled(true);
                showConnectDialog();
            }
        });
        mDialog.setPositiveButton(getString(R.string.button_deny), new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                mDialog.dismiss();
                String msg = getString(wlanMode ? R.string.msg_wlan_not_avail : R.string.bt_not_enabled_leaving);
                Toast.makeText(MainActivity.this, msg, Toast.LENGTH_SHORT).show();
            }
        });
    }

    /**
     * Accepts a name that ends with any FileType extension; otherwise it shows the toast itself,
     * so callers need not report the rejection.
     */
    private boolean isSupportedFile(String fileName)
    {
        for (int i=0; i<FileType.values().length; i++) {
            FileType ft = FileType.values()[i];
            if (fileName.endsWith(ft.getExtension())) {
                return true;
            }
        }
        Toast.makeText(this, R.string.file_import_fileextension_not_supported, Toast.LENGTH_LONG).show();
        return false;
    }

    /**
     * Stops the old connection's threads and shows the waiting page with a Cancel button. It then
     * creates a fresh connection, which also fully stops the old one, and clears the poll state
     * before the TCP connect, so nothing from the previous session remains when the new one starts
     * reporting.
     */
    private void connectWlan(String address)
    {
        if (BririfenApplication.connection != null) {
            BririfenApplication.connection.stopThreads();
        }
        showConnecting(true, true);
        createConnection();
        // -- reset all data and attach connection listener
        resetConnection();
        BririfenApplication.connection.connectTcp(address);
    }

    /**
     * Returns true only when write storage permission is already granted. Otherwise it starts the
     * request, after a rationale dialog when Android advises one, and returns false; the caller
     * then stores what to resume when onRequestPermissionsResult receives requestCode.
     */
    private boolean checkStoragePermission(final int requestCode)
    {
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED)
        {
            // Should we show an explanation?
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE))
            {
                // Show an explanation to the user *asynchronously* -- don't block
                // this thread waiting for the user's response! After the user
                // sees the explanation, try again to request the permission.
                final MessageDialog mDialog = new MessageDialog(this);
                mDialog.configure(R.string.permission_storage_needed, R.drawable.ic_sd_storage_32px, R.string.permission_not_granted);
                mDialog.show();
                mDialog.setNegativeButton(getString(R.string.ok), new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        mDialog.dismiss();
                        requestStoragePermission(requestCode);
                    }
                });
            }
            else
            {
                // No explanation needed, we can request the permission.
                requestStoragePermission(requestCode);
            }
            return false;
        }
        else
        {
            // Permission has already been granted
            return true;
        }
    }

    private void requestStoragePermission(final int requestCode)
    {
        // The system shows the permission prompt and reports the answer through
        // onRequestPermissionsResult with the same requestCode.
        ActivityCompat.requestPermissions(this,
                new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                requestCode);
    }

    /**
     * When connected, asks the device for its directory listing; fillLogFiles is the method that
     * puts such a listing into fileAdapter. When disconnected, the device list is emptied instead.
     */
    @SuppressWarnings({ "WeakerAccess", "unused" })
    public void refreshLogFiles() {
        if (isConnected()) {
            try {
                BririfenApplication.connection.getDirectoryContents(1, true, false);
            } catch (IOException e) {
                e.printStackTrace();
            }
        } else {
            fileAdapter.clear();
        }
    }

    /**
     * Shows the connected device's local logs, matched by its identity, or every local log when
     * disconnected.
     */
    public void reloadLogFiles() {
        logFileAdapter.clear();
        List<LogFile> files = isConnected() ? FileUtils.getLogsForSerial(this, session.getDeviceInfo().getIdentity()) : FileUtils.getAllLogs(this);
        logFileAdapter.addAll(files);
    }

    /**
     * Rebuilds the table rows in place. Each existing child at index i is removed and handed to
     * getView for reuse, and the bound view goes back in at i. Only the first channelCount
     * children are touched; 11 channels in two-column mode give 6 rows.
     */
    public void updateMeasureTable() {
        final ArrayList<ChannelInfo> channels = session.getRecords();
        // Crossing the 8-channel mark swaps the header layout before the rows are rebuilt.
        boolean newTwoColumnMode = (channels.size() > 8);
        if (twoColumnMode != newTwoColumnMode) {
            twoColumnMode = newTwoColumnMode;
            updateTwoColumnHeader();
        }
        measureAdapter.clear();
        measureAdapter.addAll(channels);
        // contentView has to hold the measurement layout here, because the table is looked up in
        // it.
        TableLayout measureTable = contentView.findViewById(R.id.tableMeasures);
        int channelCount = channels.size();
        if (twoColumnMode)
            channelCount = (int)(Math.ceil(channels.size() / 2.0));
        for (int i = 0; i < channelCount; i++) {
            View view = measureTable.getChildAt(i);
            if (view != null)
                measureTable.removeViewAt(i);
            measureTable.addView(measureAdapter.getView(i, view, null), i);
        }
    }

    /**
     * Prefers the display name that a content provider reports. For other schemes, or when no name
     * is found, it falls back to the last path segment: /storage/x/run1.csv gives run1.csv.
     */
    public String getFileName(Uri uri) {
        String result = null;
        if (uri.getScheme().equals("content")) {
            Cursor cursor = getContentResolver().query(uri, null, null, null, null);
            try {
                if (cursor != null && cursor.moveToFirst()) {
                    result = cursor.getString(cursor.getColumnIndex(OpenableColumns.DISPLAY_NAME));
                }
            } finally {
                if (cursor != null)
                    cursor.close();
            }
        }
        if (result == null) {
            result = uri.getPath();
            int cut = result.lastIndexOf('/');
            if (cut != -1) {
                result = result.substring(cut + 1);
            }
        }
        return result;
    }
    // sets the channel selection - which channels are shown within the graph pages
    @SuppressWarnings("WeakerAccess, unused")
    public void setChannelSelection(GraphSeriesData selection) {
        channelSelection = selection;
    }

    public void setStatusText(CharSequence text) { statusText.setText(text); }
    public void setWaitText(String text) { waitText.setText(text); }

    /**
     * Configures and starts the task that resetConnection created. measureTask is null after
     * cancelMeasure until resetConnection runs again.
     */
    public void startMeasure(String aDevice, ChannelMasks aConfirmedPacket, ArrayList<ChannelInfo> channels) {
        measureTask.setConfig(aConfirmedPacket);
        measureTask.setChannels(channels);
        measureTask.setDeviceName(aDevice);
        measureTask.execute(0);
    }

    /**
     * Starts a new online recording: it keeps the start time, decodes the header that describes
     * the records, and picks the file number and base name that saveOnlineData will use.
     * findFreeFileId reads the device identity, so session must already hold it.
     */
    public void onMeasureData(ByteBuffer bytes, Date time) {
        startTime = time;
        measureSetup = FileHeader.fromBytes(bytes.array());
        fileId = findFreeFileId();
        fileBaseName = FileUtils.buildFileName(startTime, session.getDeviceName(), fileId);
    }

    /**
     * Fills only an empty adapter, so a second listing is ignored until clearFiles or
     * refreshLogFiles empties it. Notifications stay off while adding and sorting so the list
     * redraws once. The comparator orders ids descending: 3, 7, 5 become 7, 5, 3.
     */
    public void fillLogFiles(ArrayList<FileEntry> files) {
        if (fileAdapter.getCount() == 0) {
            fileAdapter.setNotifyOnChange(false);
            for(FileEntry f : files)
                fileAdapter.add(f);
            fileAdapter.sort(new Comparator<FileEntry>() {
                @Override
                public int compare(FileEntry object1, FileEntry object2) {
                    return object2.getId() - object1.getId();
                }
            });
            fileAdapter.setNotifyOnChange(true);
            fileAdapter.notifyDataSetChanged();
        }
    }

    // shows a waiting panel while connecting or disconnecting
    protected void showConnecting(boolean enabled, boolean wlan) {
        titleText.setText(R.string.connection);
        View waitLayout = inflateContent(R.layout.content_wait_for_connection);
        waitText = waitLayout.findViewById(R.id.waitConnectTextView);
        LinearLayout cancelButton = waitLayout.findViewById(R.id.buttonCancelConnect);
        // Cancel is offered only while a WLAN connection is being set up.
        cancelButton.setVisibility(wlan ? View.VISIBLE : View.GONE);
        cancelButton.getBackground().clearColorFilter();
        waitText.setText(enabled ? getString(R.string.msg_wait_for_connection) : getString(R.string.msg_wait_for_disconnection));
    }

    // sends the command to the measure poll / update connection
    public boolean sendCommand(byte command) {
        // Returns true when the command could not be queued because the task is not polling, and
        // false once it is queued.
        boolean failed = true;
        if (measureTask.isPolling()) {
            measureTask.queueCommand(command);
            failed = false;
        }
        return failed;
    }

    /**
     * Tears the connection down: it stops polling, stops the connection and drops it after a
     * one-second pause, returns to the home page and empties rawData. It then reports reason in a
     * dialog unless one is already open; a failed connect also gets a button for the WLAN
     * settings.
     */
    public void showDisconnected(String reason) {
        cancelMeasure();
        boolean isWlanFailed = false;
        if (BririfenApplication.connection != null) {
            // Read before stop, so the failure flag of the connection that just ended decides
            // whether the settings button appears.
            isWlanFailed = BririfenApplication.connection.isConnectFailed();
            BririfenApplication.connection.stop();
			// The one-second sleep blocks the calling thread.
			try { Thread.sleep(1000); } catch (InterruptedException e) { e.printStackTrace(); Thread.currentThread().interrupt(); }
            BririfenApplication.connection = null;
        }
        // load start screen
        onButtonHomeClick(findViewById(R.id.buttonHome));
        setStatusRes(R.string.not_connected_oneline);
        rawData.reset();
        // No dialog is built while the activity is finishing.
        if (!MainActivity.this.isFinishing())
        {
            final MessageDialog mDialog = new MessageDialog(this);
            mDialog.configure(reason, R.drawable.hy_disconnect, getString(R.string.msg_disconnected_title));
            // A second report still configures a dialog but does not show it, so only one
            // disconnect dialog is on screen at a time.
            if (!disconnectShown) {
                mDialog.show();
                disconnectShown = true;
            }
            mDialog.setNegativeButton(getString(R.string.ok), new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    mDialog.dismiss();
                    disconnectShown = false;
                }
            });
            if (isWlanFailed) {
                mDialog.setPositiveButton(getString(R.string.app_wlan_settings), new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        mDialog.dismiss();
                        disconnectShown = false;
                        openWifiSettings();
                    }
                });
            }
        }
    }

    /**
     * Replaces the content area with layout id and records it in currentLayoutId and contentView.
     * The rest of the class reads these two fields to find the views of the current page.
     */
    public View inflateContent(int id) {
        contentLayout.removeAllViews();
        // The pages of the removed pager go too; a new pager adapter would re-attach them by tag
        // and leave them in the removed views.
        android.support.v4.app.FragmentTransaction pages = getSupportFragmentManager().beginTransaction();
        for (android.support.v4.app.Fragment f : getSupportFragmentManager().getFragments())
            pages.remove(f);
        // commitNow applies the removal before the new layout's pager is created, and the
        // AllowingStateLoss variant lets it run even after the state was saved.
        pages.commitNowAllowingStateLoss();
        LayoutInflater inflater = this.getLayoutInflater();

        currentLayoutId = id;
        contentView = inflater.inflate(id, contentLayout, true);
        return contentView;
    }

    // handle menu selection returned by a device list activity
    public void onMenuSelected(int resultCode) {
        if (resultCode == BTDeviceListActivity.homeResult) {
            onButtonHomeClick(findViewById(R.id.buttonHome));
        } else if (resultCode == BTDeviceListActivity.infoResult) {
            onButtonInfoClick(findViewById(R.id.buttonInfo));
        } else if (resultCode == BTDeviceListActivity.settingsResult) {
            onButtonSettingsClick(findViewById(R.id.buttonMeasurs));
        } else if (resultCode == BTDeviceListActivity.graphResult) {
            onButtonGraphClick(findViewById(R.id.buttonInfo));
        } else if (resultCode == BTDeviceListActivity.logsResult) {
            onButtonLogsClick(findViewById(R.id.buttonLogs));
        }
    }

    @Override
    public boolean dispatchTouchEvent(MotionEvent event) {
        if (event.getAction() == MotionEvent.ACTION_DOWN) {
            View v = getCurrentFocus();
            if (v instanceof EditText) {
                Rect outRect = new Rect();
                v.getGlobalVisibleRect(outRect);
                if (!outRect.contains((int)event.getRawX(), (int)event.getRawY())) {
                    v.clearFocus();
                    InputMethodManager imm = (InputMethodManager)getSystemService(Context.INPUT_METHOD_SERVICE);
                    imm.hideSoftInputFromWindow(v.getWindowToken(), 0);
                }
            }
        }
        return super.dispatchTouchEvent(event);
    }

    public void setStatusRes(int resid) {
        statusText.setText(resid);
    }

    // cancel the measure task, stops thread
    public void cancelMeasure() {
        // Cancelling and clearing the field turns pauseMeasureTask and resumeMeasureTask into
        // no-ops until resetConnection creates a new task.
        if (measureTask != null)
        {
            measureTask.cancel(true);
            measureTask = null;
        }
    }

    public void clearFiles() {
        fileAdapter.clear();
    }

    public String getMeasurePoint() {
        return session.getDeviceName();
    }

    public String getSensorId() {
        return session.getConnectedDevice();
    }

    public DeviceIdentity getDeviceInfo() {
        return session.getDeviceInfo();
    }

    /**
     * Connection state 3 is what this class treats as connected, here and in onButtonHomeClick and
     * saveOnlineData.
     */
    public boolean isConnected() {
        return BririfenApplication.connection != null && BririfenApplication.connection.getState() == 3;
    }

    /**
     * True when the active network of any type is connected, or else when an Ethernet network is
     * connected (checked from API 13 on). Any exception counts as unavailable.
     */
    public boolean isWlanAvailable()
    {
        try {
            ConnectivityManager cm = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);

            NetworkInfo activeNetwork = cm.getActiveNetworkInfo();
            boolean isConnected = activeNetwork != null && activeNetwork.getState() == NetworkInfo.State.CONNECTED;

            if (!isConnected) {
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB_MR2) {
                    NetworkInfo ethernetInfo = cm.getNetworkInfo(ConnectivityManager.TYPE_ETHERNET);
                    isConnected = ethernetInfo != null && ethernetInfo.getState() == NetworkInfo.State.CONNECTED;
                }
            }
            return isConnected;
        }
        catch (Exception e) {
            e.printStackTrace();
            return false;
        }
    }

    /**
     * False without a connection; otherwise the connection's TCP mode, which writeDataFile records
     * as protocol 4.
     */
    public boolean usesNewProtocol()
    {
        if (BririfenApplication.connection != null)
            return BririfenApplication.connection.isTcpMode();
        return false;
    }

    /**
     * Shows a cancelable wait dialog. A background thread sleeps 5 seconds and posts an empty
     * message to messageHandler, which dismisses the dialog and moves on to a device list. The
     * thread runs to its end even if the dialog is cancelled, so the list still opens.
     */
    public void showConnectDialog()
    {
        progressDialog = new ProgressDialog(this);
        progressDialog.setProgressStyle(0);
        progressDialog.setMessage(wlanMode ? getString(R.string.app_enable_wlan) : getString(R.string.app_enable_bt));
        progressDialog.setCancelable(true);
        progressDialog.show();
        progressDialog.setTitleText(getString(R.string.app_please_wait));
        Thread thread = new Thread(new Runnable() {
            public void run() {
                try {
                    Thread.sleep(5000);
                    messageHandler.sendEmptyMessage(0);
                } catch (Exception e) {
                    Log.e("MainActivity", "launchRingDialog -> thread error", e);
                }
            }
        });
        thread.start();
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        Log.d("MainActivity", "onActivityResult: ");
        switch (requestCode) {
            case 3:
                if (resultCode == Activity.RESULT_OK) {
                    if (BririfenApplication.connection == null)
                        createConnection();
                    Intent intent = new Intent(MainActivity.this, BTDeviceListActivity.class);
                    startActivityForResult(intent, 2);
                } else {
                    Toast.makeText(this, R.string.bt_not_enabled_leaving, Toast.LENGTH_SHORT).show();
                }
                break;
            case 4:
                // A result other than OK with an address is a navigation choice made from the
                // list's menu.
                if ((resultCode == RESULT_OK) && data.hasExtra("address")){
                    String address = data.getStringExtra("address");
                    connectWlan(address);
                } else {
                    onMenuSelected(resultCode);
                }
                break;
            case 1:
                if (resultCode == Activity.RESULT_OK) {
                    connectToDevice(data, true);
                }
                break;
            case 2:
                // -- Only one device selected,
                // -- so close all other bluetooth connections and create a new one
                if (resultCode == Activity.RESULT_OK) {
                    // The previous connection is stopped and given 100 ms before the same object
                    // is asked to connect to the new device.
                    BririfenApplication.connection.stop();
                    try {
                        Thread.sleep(100);
                    } catch (InterruptedException e) {
                        Thread.currentThread().interrupt();
                    }
                    connectToDevice(data, false);
                }
                else {
                    onMenuSelected(resultCode);
                }
                break;
            default:
                break;
        }
    }

    public void onButtonCancelConnectClick(View v) {
        // Shows the disconnection wait text without a Cancel button and reports through the
        // connection that it was closed.
        showConnecting(false, false);
        BririfenApplication.connection.showToast(getString(R.string.msg_connection_closed));
    }

    // load connection window
    public void onButtonConnectBTClick(View v) {
        // Storage permission comes first; the click is remembered as CONNECT_BT_ACTION and
        // replayed once the grant arrives.
        if (!checkStoragePermission(8790))
        {
            pendingAction = PendingAction.CONNECT_BT_ACTION;
            return;
        }
        if (!bluetoothAdapter.isEnabled())
        {
            requestEnableRadio(false);
        }
        else
        {
            if (BririfenApplication.connection == null)
                createConnection();
            Intent intent = new Intent(MainActivity.this, BTDeviceListActivity.class);
            startActivityForResult(intent, 2);
        }
    }

    /**
     * Without a connected network the user is asked to enable WLAN; otherwise it connects straight
     * to the last used address and skips the device list.
     */
    public void onButtonConnectWlanClick(View v) {
        if (!checkStoragePermission(8790)) {
            pendingAction = PendingAction.CONNECT_WLAN_ACTION;
            return;
        }
        if (!isWlanAvailable())
            requestEnableRadio(true);
        else {
            connectWlan(lastWlanAddress());
        }
    }

    public void onButtonDisconnectClick(View v) {
        showConnecting(false, false);
        BririfenApplication.connection.showToast(getString(R.string.msg_connection_closed));
    }

    /**
     * Downloads the selected device files; it needs a connection and at least one selected entry.
     * Polling is paused during the download and resumed through the finished callback.
     */
    public void onButtonDownloadFilesClick(View v) {
        if (!isConnected()) {
            Toast.makeText(this, R.string.not_connected, Toast.LENGTH_SHORT).show();
        } else {
            if (fileAdapter.getSelectedIds().size() < 1) {
                Toast.makeText(this, R.string.no_files_selected, Toast.LENGTH_SHORT).show();
            } else {
                LogDownloadTask logTask = new LogDownloadTask(this);
                logTask.setLogList(fileAdapter);
                logTask.setExportName(session.getConnectedDevice());
                logTask.setFolder(session.getDeviceInfo().getIdentity());
                logTask.setMeasurePoint(session.getDeviceName());
                pauseMeasureTask();
                logTask.setFinishedCallback(new Runnable() {
                    @Override
                    public void run() {
                        resumeMeasureTask();
                    }
                });
                // From API 11 on, execute runs tasks one after another on a single executor, so
                // the thread pool lets the download run alongside other tasks.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB)
                    logTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, fileAdapter);
                else
                    logTask.execute(fileAdapter);
            }
        }
    }

    // load graph page
    public void onButtonGraphClick(View v) {
        if (!isConnected()) {
            Toast.makeText(this, R.string.not_connected, Toast.LENGTH_SHORT).show();
        } else {
            // Without any chart points the graph tab shows a no-sensors message instead of the
            // charts.
            if (!channelSelection.hasPoints()) {
                showNoSensors();
                return;
            }
            titleText.setText(R.string.device_graph_screen);
            tabBar.select(1);
            showMeasurements();
        }
    }

    /**
     * Builds the about page again on every call, so the OS line, the links and the connection
     * buttons match the current state.
     */
    public void onButtonHomeClick(View v) {
        titleText.setText(R.string.home_screen);
        tabBar.select(0);
        // load start page
        View startLayout = inflateContent(R.layout.content_about);

        TextView textViewOperatingSystem = startLayout.findViewById(R.id.textViewOperatingSystem);
        TextView textViewWebsite = startLayout.findViewById(R.id.textViewWebsite);
        TextView textViewPrivatePolicy = startLayout.findViewById(R.id.textViewPrivatePolicy);

        textViewOperatingSystem.setText(getString(R.string.operating_system, String.format("Android %s", Build.VERSION.RELEASE)));
        // Html.fromHtml turns the string resources into link spans, and LinkMovementMethod makes
        // them tappable.
        textViewWebsite.setText(Html.fromHtml(getString(R.string.website)));
        textViewWebsite.setMovementMethod(LinkMovementMethod.getInstance());
        textViewPrivatePolicy.setText(Html.fromHtml(getString(R.string.privacy_policy)));
        textViewPrivatePolicy.setMovementMethod(LinkMovementMethod.getInstance());
        // -- connection state
        if (BririfenApplication.connection != null && BririfenApplication.connection.getState() == 3)
            setConnectionButtons(true, startLayout);
        else
            setConnectionButtons(false, startLayout);
    }

    public void onButtonInfoClick(View v) {
        if (!isConnected()) {
            Toast.makeText(this, R.string.not_connected, Toast.LENGTH_SHORT).show();
        } else {
            showDeviceInfo();
        }
    }

    /**
     * Builds the two-page log view: prev goes to page 0 and is labeled with the device name when
     * connected, next goes to page 1. The first function button downloads or shares depending on
     * whether the page is external; the second opens the delete dialog. Both forward to the
     * LogFilesFragment of the page on screen.
     */
    public void onButtonLogsClick(View v) {
        if (!checkStoragePermission(8790)) {
            pendingAction = PendingAction.OPEN_LOGTAB_ACTION;
            return;
        }
        titleText.setText(R.string.device_logs_screen);
        tabBar.select(2);
        View logLayout = inflateContent(R.layout.content_log_files_pager);
        final ViewPager pager = logLayout.findViewById(R.id.fileList_pager);
        final ExternalInternalPagerAdapter pagerAdapter = new ExternalInternalPagerAdapter(getSupportFragmentManager());
        pagerAdapter.setPages(fileAdapter, logFileAdapter);
        pager.setAdapter(pagerAdapter);
        Button prev = logLayout.findViewById(R.id.button_prev);
        // Disconnected, page 0 gets the generic device logs title, because there is no device
        // name.
        prev.setText(isConnected() ? session.getDeviceName() : getString(R.string.tab_header_device_logs));
        prev.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                pager.setCurrentItem(0);
            }
        });
        Button next = logLayout.findViewById(R.id.button_next);
        next.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                pager.setCurrentItem(1);
            }
        });
        pager.addOnPageChangeListener(new ButtonPageListener(this, pagerAdapter, prev, next));
        final ImageButton functionButton1 = logLayout.findViewById(R.id.button_function1);
        functionButton1.setImageResource(R.drawable.ic_file_download_32px);
        // Swaps the first button's icon when the page changes: download on the external page,
        // share on the other.
        ViewPager.OnPageChangeListener pageListener = new ViewPager.OnPageChangeListener() {
            @Override
            public void onPageSelected(int position) {
                if (pagerAdapter.isExternal(pager.getCurrentItem()))
                    functionButton1.setImageResource(R.drawable.ic_file_download_32px);
                else
                    functionButton1.setImageResource(R.drawable.ic_share_32px);
            }
            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {}

            @Override
            public void onPageScrollStateChanged(int state) {}
        };
        functionButton1.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View view) {
                // pass the button click to logFileFragment
                ((LogFilesFragment)pagerAdapter.getItem(pager.getCurrentItem())).onActionClicked();
            }
        });
        pager.addOnPageChangeListener(pageListener);
        final ImageButton functionButton2 = logLayout.findViewById(R.id.button_function2);
        functionButton2.setVisibility(View.VISIBLE);
        functionButton2.setImageResource(R.drawable.ic_delete_px);
        functionButton2.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View view) {
                // pass the button click to logFileFragment
                ((LogFilesFragment)pagerAdapter.getItem(pager.getCurrentItem())).showDeleteDialog();
            }
        });
        // Local logs are reloaded at once, and the device listing is requested or cleared.
        reloadLogFiles();
        refreshLogFiles();
        // Opens on page 1 when there is no device to list, or right after an import; the import
        // flag is used up here.
        if ( !isConnected() || openLogsAfterImport)
        {
            pager.setCurrentItem(1);
            openLogsAfterImport = false;
        }
    }

    // build device settings page
    public void onButtonSettingsClick(View v) {
        if (!isConnected()) {
            Toast.makeText(this, R.string.not_connected, Toast.LENGTH_SHORT).show();
        } else {
            titleText.setText(getString(R.string.device_settings_screen));
            tabBar.select(4);
            View deviceSettings = inflateContent(R.layout.content_device_settings);
            LinearLayout sectionContainer = deviceSettings.findViewById(R.id.device_settings_dialog_container);
            // The section view fills the container with the device settings sections.
            new DialogSectionView(sectionContainer).loadSections();
        }
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        if (currentLayoutId == R.layout.content_about)
            onButtonHomeClick(null);
        else if (currentLayoutId == R.layout.content_measurements)
            onButtonGraphClick(null);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Registers this activity with the configuration manager, so that code can reach it.
        ConfigurationManager.INSTANCE.activity = this;
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.activity_main);

        // Initializes the chart library's utilities with this context before any chart is created.
        Utils.init(this);

        statusText = findViewById(R.id.textViewStatus);
        titleText = findViewById(R.id.textViewTitle);
        contentLayout = findViewById(R.id.viewContent);

        LinearLayout buttonBar = findViewById(R.id.navigation_button_bar);
        tabBar = new NavigationBar(buttonBar);

        measureAdapter = new MeasureAdapter(this);
        fileAdapter = new LogFileAdapter(this);
        logFileAdapter = new OtherFileAdapter(this);

        bluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
        if (bluetoothAdapter == null) {
            Toast.makeText(this, getString(R.string.msg_bt_not_avail), Toast.LENGTH_LONG).show();
        }
        new ProgressDialog(this).setProgressStyle(0);

        onButtonHomeClick(findViewById(R.id.buttonHome));
        // -- update view dependent on view mode
        onConfigurationChanged(getResources().getConfiguration());
        // A delay of 0 starts the blink loop on the next pass of the main thread's message loop.
        blinkHandler.postDelayed(blinkTask, 0);
        // -- check if activity was intent triggered
        handleIntent(getIntent());
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        blinkHandler.removeCallbacks(blinkTask);
        // -- no session anymore, disconnect connection
        if (BririfenApplication.connection != null)
        {
            BririfenApplication.connection.connectionLost();
            BririfenApplication.connection.stop();
            BririfenApplication.connection = null;
        }
        resetConnection();
        Log.d("MainActivity", "--- ON DESTROY ---");
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        handleIntent(intent);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        switch (requestCode)
        {
            case 8790:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
                {
                    switch (pendingAction)
                    {
                        case OPEN_LOGTAB_ACTION:
                            onButtonLogsClick(null);
                            break;
                        case CONNECT_WLAN_ACTION:
                            onButtonConnectWlanClick(null);
                            break;
                        case CONNECT_BT_ACTION:
                            onButtonConnectBTClick(null);
                            break;
                    }
                    // Cleared after the replay, so a later grant for another request does not
                    // repeat the action.
                    pendingAction = PendingAction.DONOTHING_ACTION;
                }
                else
                {
                    Toast.makeText(this, R.string.storage_permission_rationale, Toast.LENGTH_LONG).show();
                }
                break;
            case 8791:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
                {
                    if (pendingUri != null)
                        handleUri(pendingUri);
                }
                else
                {
                    Toast.makeText(this, R.string.storage_permission_rationale, Toast.LENGTH_LONG).show();
                }
                break;
        }
    }

    @Override
    public synchronized void onResume() {
        super.onResume();
        Log.d("MainActivity", "+ ON RESUME +");
        // -- restart the connection service if it is idle
        if (BririfenApplication.connection != null) {
            if (BririfenApplication.connection.getState() == 0) {
                BririfenApplication.connection.start();
            }
        }
    }

    /**
     * Opens the system WLAN settings screen by explicit component name, as a new task.
     */
    public void openWifiSettings() {
        Intent intent = new Intent(Intent.ACTION_MAIN, null);
        intent.addCategory(Intent.CATEGORY_LAUNCHER);
        ComponentName cn = new ComponentName("com.android.settings", "com.android.settings.wifi.WifiSettings");
        intent.setComponent(cn);
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        startActivity(intent);
    }

    /**
     * Pausing goes through requestUpdate on the task; it does nothing when there is no task.
     */
    public void pauseMeasureTask() {
        if (measureTask!=null)
            measureTask.requestUpdate();
    }

    /**
     * Resumes polling through wakeUp; it does nothing when there is no task.
     */
    public void resumeMeasureTask() {
        if (measureTask!=null)
            measureTask.wakeUp();
    }

    /**
     * Saves only while connected, after onMeasureData has set a file number, and with the graph
     * tab selected. Polling is paused, and rawData is split into records using the stored header
     * and the current channels. The file is written under deviceId/fileBaseName with extension
     * .flumos and then imported, so it appears among the local logs.
     */
    public void saveOnlineData() {
        if (BririfenApplication.connection != null)
        {
            if ((BririfenApplication.connection.getState() == 3) && (fileId > 0) && (tabBar.getSelected() == 1)) {
                pauseMeasureTask();
                String folder;
                String name;
                String deviceId;
                String separator = "\t";
                String extension = ".flumos";
                ArrayList<ChannelInfo> channels = session.getRecords();
                // rawData is not emptied after a save, so a later save writes the earlier records
                // again, followed by the new ones.
                ArrayList<LogRecord> records = LogRecord.splitRecords(rawData.toByteArray(), measureSetup, channels);

                deviceId = session.getDeviceInfo().getIdentity();
                name = session.getDeviceName();
                folder = deviceId + File.separator + fileBaseName;
                writeDataFile(folder, name, deviceId, separator, extension, channels, records);
                // -- import the data file
                String fileName = FileUtils.getStorageDir() + deviceId + File.separator + fileBaseName + extension;
                // importFile also switches to the logs page, so the view leaves the graph tab
                // after a save.
                importFile(Uri.fromFile(new File(fileName)), fileBaseName + extension);
                Toast.makeText(this, "Online data stored: " + fileBaseName, Toast.LENGTH_LONG).show();
                resumeMeasureTask();
            }
        }
    }

    // reset all status informations, create new task and connection listener
    public void resetConnection() {
        cancelMeasure();
        // A new task bound to connectionListener replaces the cancelled one; startMeasure
        // configures and runs it.
        measureTask = new StatusPollTask(connectionListener);
        measureAdapter.clear();
        measureData = null;
        deviceInfo = null;
        session.reset();
        currentPage = 0;
        // The 100 ms sleep blocks the calling thread.
        try { Thread.sleep(100); } catch (InterruptedException e) { e.printStackTrace(); Thread.currentThread().interrupt(); }
    }

    /**
     * Swaps the header at the top of the table container for the one- or two-column version. The
     * ISO check box appears only when the selection has class data.
     */
    public void updateTwoColumnHeader() {
        LinearLayout tableLayout = contentView.findViewById(R.id.table_container);
        View headerView = null;
        if (twoColumnMode)
            headerView = getLayoutInflater().inflate(R.layout.listheader_measures_2col, null);
        else
            headerView = getLayoutInflater().inflate(R.layout.listheader_measures, null);
        // -- bind event for checkbox
        CheckBox checkBox = headerView.findViewById(R.id.checkBoxIsoFloatPoint);
        if (channelSelection.hasClassData()) {
            checkBox.setVisibility(View.VISIBLE);
            checkBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                @Override
                public void onCheckedChanged(CompoundButton compoundButton, boolean isChecked) {
                    // update measure adapter
                    measureAdapter.setHighlightEnabled(isChecked);
                }
            });
            // The listener is attached before this call, so restoring a checked state calls
            // setHighlightEnabled, which rebuilds the table once.
            checkBox.setChecked(measureAdapter.isHighlightEnabled());
        } else {
            checkBox.setVisibility(View.GONE);
        }
        // With more than one child, the first child is taken as the old header and removed before
        // the new one goes in at index 0.
        if (tableLayout.getChildCount() > 1)
            tableLayout.removeViews(0, 1);
        tableLayout.addView(headerView, 0);
    }

    /**
     * Shows a message page under the graph tab when the channel selection has no chart points.
     */
    public void showNoSensors() {
        titleText.setText(R.string.device_graph_screen);
        tabBar.select(1);
        View appMessageLayout = inflateContent(R.layout.content_app_message);
        TextView textViewMsgTxt = appMessageLayout.findViewById(R.id.textViewMsgTxt);
        textViewMsgTxt.setText(getString(R.string.no_sensors_connected));
    }

    /**
     * Inflates the page again on every call, including each poll result while the page is on
     * screen, then fills it.
     */
    public void showDeviceInfo() {
        titleText.setText(R.string.device_info_screen);
        tabBar.select(3);
        inflateContent(R.layout.content_device_info);
        fillDeviceInfo();
    }

    /**
     * Builds the graph page. prev and next step the pager through graphPagerAdapter, and the first
     * function button collapses or restores the table. A page listener keeps currentPage, the
     * adapter's page and the table emphasis in step; calling it directly at the end applies
     * currentPage without waiting for a pager event.
     */
    public void showMeasurements() {
        View measureLayout = inflateContent(R.layout.content_measurements);
        final LinearLayout tableContainer = measureLayout.findViewById(R.id.table_container);
        final ViewPager pager = measureLayout.findViewById(R.id.graph_pager);
        final ImageButton prev = measureLayout.findViewById(R.id.button_prev);
        prev.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                pager.setCurrentItem(graphPagerAdapter.previousPage());
            }
        });
        final ImageButton next = measureLayout.findViewById(R.id.button_next);
        next.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                pager.setCurrentItem(graphPagerAdapter.nextPage());
            }
        });
        final ImageButton functionButton1 = measureLayout.findViewById(R.id.button_function1);
        functionButton1.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View view) {
                // A visible table is collapsed to give the chart the room, and the icon then
                // offers to exit full screen; a collapsed table is expanded with the saved size.
                boolean visible = (tableContainer.getVisibility() == View.VISIBLE);
                if (visible)
                functionButton1.setImageResource(R.drawable.ic_fullscreen_exit_32px);
                else
                functionButton1.setImageResource(R.drawable.ic_fullscreen_32px);

                if (visible)
                    savedFullscreenParam = ExpandCollapseUtils.collapseOriented(tableContainer, getResources().getConfiguration().orientation);
                else
                    ExpandCollapseUtils.expandOriented(tableContainer, savedFullscreenParam, getResources().getConfiguration().orientation);
            }
        });
        // A new adapter is built for every page build, over the pager that was just inflated.
        graphPagerAdapter = new GraphPagerAdapter(getSupportFragmentManager(), channelSelection, pager);
        pager.setAdapter(graphPagerAdapter);
        pager.setOffscreenPageLimit(1);
        ImageButtonPageListener pageListener = new ImageButtonPageListener(this, graphPagerAdapter, prev, next) {
            @Override
            public void onPageSelected(int position) {
                super.onPageSelected(position);
                currentPage = position;
                // -- maintain page index for graph pager
                graphPagerAdapter.setCurrentPage(position);
                graphPagerAdapter.initPage(position);
                graphPagerAdapter.goToPage(position);
                updateMeasureTable();
            }
        };
        pager.addOnPageChangeListener(pageListener);
        // -- update measure table presentation
        twoColumnMode = session.getRecords().size() > 8;
        updateTwoColumnHeader();
        // -- trigger page selection to show the current graph page
        pageListener.onPageSelected(currentPage);
    }

    /**
     * Acts only when the logs pager is on screen: it scrolls to page 1 and reloads the local logs.
     */
    public void showLogsPage() {
        ViewPager pager = contentView.findViewById(R.id.fileList_pager);
        if (pager != null) {
            pager.setCurrentItem(1, true);
            reloadLogFiles();
        }
    }

    /**
     * Fills the identity fields from session and, once a status is known, the state texts and two
     * signal lamps. Bits 3 and 4 of the flags drive lamp 1, and bits 5 and 6 drive lamp 2: the
     * lower bit alone gives yellow, the upper alone red, both the blinking row, neither green.
     * Flags 0x18 make lamp 1 blink and lamp 2 green.
     */
    public void fillDeviceInfo() {
        View layout = contentView;
        TextView textViewSensorId = layout.findViewById(R.id.textViewSensorIdValue);
        TextView textViewSerialID = layout.findViewById(R.id.textViewSerialValue);
        TextView textViewMatNo = layout.findViewById(R.id.textViewMaterialValue);
        TextView textViewDeviceName = layout.findViewById(R.id.textViewNwIDValue);
        TextView textViewNwIDLabel = layout.findViewById(R.id.textViewNwIDLabel);
        TextView textViewStateCode = layout.findViewById(R.id.textViewStateCodeValue);
        TextView textViewPrimaryStateCode = layout.findViewById(R.id.textViewStateCodeOrigin);

        textViewSensorId.setText(session.getConnectedDevice().trim());
        textViewSerialID.setText(session.getDeviceInfo().getIdentity());
        textViewMatNo.setText(String.valueOf(session.getDeviceInfo().getTypeCode()));
        textViewDeviceName.setText(session.getDeviceName());
        textViewNwIDLabel.setText(session.getDeviceLabel());
        if (deviceInfo == null)
        {
            textViewStateCode.setText("");
            textViewPrimaryStateCode.setText("");
        }
        else
        {
            textViewStateCode.setText(deviceInfo.getShortLabel(this));
            if (session != null)
                deviceInfo.setFirstLabel(session.getVersion(0));
            else
                deviceInfo.setFirstLabel("");
            if (session != null)
                deviceInfo.setSecondLabel(session.getVersion(1));
            else
                deviceInfo.setSecondLabel("");
            byte flags = deviceInfo.getFlags();
            textViewPrimaryStateCode.setText(deviceInfo.getStatusText(this));
            // Only a secure session shows the lamps, labeled with the two version strings;
            // otherwise all lamp rows are hidden.
            if (session != null && session.isSecure()) {
                TableRow tableRowSignalLights_Row1 = findViewById(R.id.tableRowSignalLights_Row1);
                TableRow tableRowSignalLights_Row1_Gif = findViewById(R.id.tableRowSignalLights_Row1_Gif);
                ImageView imageViewS1 = findViewById(R.id.imageView_S1);
                TextView textViewS1 = layout.findViewById(R.id.textView_S1);
                TextView textViewS1_Gif = layout.findViewById(R.id.textView_S1_Gif);
                textViewS1.setText(getString(R.string.signal_lights_s1) + session.getVersion(0));
                textViewS1_Gif.setText(getString(R.string.signal_lights_s1) + session.getVersion(0));
                TextView textViewS2 = layout.findViewById(R.id.textView_S2);
                TextView textViewS2_Gif = layout.findViewById(R.id.textView_S2_Gif);
                textViewS2.setText(getString(R.string.signal_lights_s2) + session.getVersion(1));
                textViewS2_Gif.setText(getString(R.string.signal_lights_s2) + session.getVersion(1));

                if (isBitSet(3, flags) && !isBitSet(4, flags)) {
                    tableRowSignalLights_Row1.setVisibility(View.VISIBLE);
                    tableRowSignalLights_Row1_Gif.setVisibility(View.GONE);
                    imageViewS1.setImageResource(R.drawable.hy_light_yellow);
                } else if (!isBitSet(3, flags) && isBitSet(4, flags)) {
                    tableRowSignalLights_Row1.setVisibility(View.VISIBLE);
                    tableRowSignalLights_Row1_Gif.setVisibility(View.GONE);
                    imageViewS1.setImageResource(R.drawable.hy_light_red);
                } else if (isBitSet(3, flags) && isBitSet(4, flags)) {
                    tableRowSignalLights_Row1.setVisibility(View.GONE);
                    tableRowSignalLights_Row1_Gif.setVisibility(View.VISIBLE);
                } else {
                    tableRowSignalLights_Row1.setVisibility(View.VISIBLE);
                    tableRowSignalLights_Row1_Gif.setVisibility(View.GONE);
                    imageViewS1.setImageResource(R.drawable.hy_light_green);
                }

                TableRow tableRowSignalLights_Row2 = findViewById(R.id.tableRowSignalLights_Row2);
                TableRow tableRowSignalLights_Row2_Gif = findViewById(R.id.tableRowSignalLights_Row2_Gif);
                ImageView imageViewS2 = findViewById(R.id.imageView_S2);

                if (isBitSet(5, flags) && !isBitSet(6, flags)) {
                    tableRowSignalLights_Row2.setVisibility(View.VISIBLE);
                    tableRowSignalLights_Row2_Gif.setVisibility(View.GONE);
                    imageViewS2.setImageResource(R.drawable.hy_light_yellow);
                } else if (!isBitSet(5, flags) && isBitSet(6, flags)) {
                    tableRowSignalLights_Row2.setVisibility(View.VISIBLE);
                    tableRowSignalLights_Row2_Gif.setVisibility(View.GONE);
                    imageViewS2.setImageResource(R.drawable.hy_light_red);
                } else if (isBitSet(5, flags) && isBitSet(6, flags)) {
                    tableRowSignalLights_Row2.setVisibility(View.GONE);
                    tableRowSignalLights_Row2_Gif.setVisibility(View.VISIBLE);
                } else {
                    tableRowSignalLights_Row2.setVisibility(View.VISIBLE);
                    tableRowSignalLights_Row2_Gif.setVisibility(View.GONE);
                    imageViewS2.setImageResource(R.drawable.hy_light_green);
                }
            } else {
                TableRow tableRowSignalLights = findViewById(R.id.tableRowSignalLights);
                TableRow tableRowSignalLights_Row1 = findViewById(R.id.tableRowSignalLights_Row1);
                TableRow tableRowSignalLights_Row1_Gif = findViewById(R.id.tableRowSignalLights_Row1_Gif);
                TableRow tableRowSignalLights_Row2 = findViewById(R.id.tableRowSignalLights_Row2);
                TableRow tableRowSignalLights_Row2_Gif = findViewById(R.id.tableRowSignalLights_Row2_Gif);
                tableRowSignalLights.setVisibility(View.GONE);
                tableRowSignalLights_Row1.setVisibility(View.GONE);
                tableRowSignalLights_Row1_Gif.setVisibility(View.GONE);
                tableRowSignalLights_Row2.setVisibility(View.GONE);
                tableRowSignalLights_Row2_Gif.setVisibility(View.GONE);
            }
        }
    }

}
