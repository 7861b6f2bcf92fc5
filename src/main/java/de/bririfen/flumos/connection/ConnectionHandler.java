/*
 * Turns connection events and device reply frames into UI updates and follow-up requests, driving
 * a multi-step handshake with the connected sensor. handleMessage sorts incoming messages by kind
 * and passes parsed read frames to handlePacket. handlePacket switches on the frame status, stores
 * what arrived and sends the next request, so each reply triggers the next step. The steps are:
 * validate the device name, read versions on older devices, read the sensor info block 16 bytes at
 * a time, then hand the assembled channel header to the activity. Log file listings are downloaded
 * through the same chain. byte_offset, data_length, records and receivedBytes carry progress
 * between frames, and reset returns the sensor-info read to its start.
 */
package de.bririfen.flumos.connection;

import android.content.Context;
import android.content.DialogInterface;
import android.net.wifi.WifiConfiguration;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.widget.Toast;

import de.bririfen.flumos.BririfenApplication;
import de.bririfen.flumos.MainActivity;
import de.bririfen.flumos.R;
import de.bririfen.flumos.bluetooth.GraphSeriesData;
import de.bririfen.flumos.bluetooth.ProtocolFrame;
import de.bririfen.flumos.configuration.ConfigurationManager;
import de.bririfen.flumos.data.ChannelInfo;
import de.bririfen.flumos.data.ChannelMasks;
import de.bririfen.flumos.data.DeviceIdentity;
import de.bririfen.flumos.data.FileEntry;
import de.bririfen.flumos.data.ShortValue;
import de.bririfen.flumos.file.FileUtils;
import de.bririfen.flumos.dialog.ProgressDialog;

import java.io.IOException;
import java.nio.Buffer;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

public class ConnectionHandler extends Handler {
    /**
     * Set by a toast message whose toast_type is not 1; the next read message then ends the
     * connection instead of being parsed.
     */
    private boolean aborted;
    /**
     * The toast message saved by handleMessage; abortConnection reads its "toast" text, so it must
     * be set before abortConnection runs.
     */
    private Message msg;
    private ProgressDialog pd;
    /**
     * Shared buffer: holds the first half of a channel record during the sensor-info read, and the
     * bytes collected so far during a log file download.
     */
    private byte[] receivedBytes;
    /**
     * Cleared when the offset-0 frame arrives, so the channel header goes to the activity only
     * once per sensor-info read.
     */
    private boolean headersWritten;

    private MainActivity activity;

    private boolean hasErrors;
    private String connectedDevice;
    private String version;
    private String version2;

    private boolean secure;
    private DeviceIdentity deviceInfo;
    private ChannelMasks header;
    private String deviceName;
    private String deviceLabel;
    private boolean isOldDevice = false;
    private ArrayList<ChannelInfo> records;
    /**
     * Byte offset of the next sensor-info chunk; it starts at 0 and advances by 16 after each
     * status 0x02 frame.
     */
    private short byte_offset;
    /**
     * Total length of the sensor-info block. It starts at 32, so the first two chunks (identity
     * and channel masks) can be read, and is recomputed once the masks are known.
     */
    private short data_length;
    /**
     * Sum of log payload lengths received so far, sent back as the offset of the next file-info
     * request.
     */
    private int receivedData;

    /**
     * Cancelling the log download dialog stops the connection and lets the activity reset its
     * connection state.
     */
    private final DialogInterface.OnCancelListener dialogCancelListener = new DialogInterface.OnCancelListener() {
        @Override
        public void onCancel(DialogInterface dialog) {
            BririfenApplication.connection.stop();
            activity.resetConnection();
        }
    };

    public ConnectionHandler(MainActivity activity) {
        connectedDevice = null;
        hasErrors = false;
        deviceName = null;
        deviceLabel = null;

        records = new ArrayList<ChannelInfo>();
        byte_offset = 0;
        data_length = 32;

        receivedData = 0;
        aborted = false;
        this.activity = activity;
    }


    /**
     * Maps message codes to names for the debug log only; codes outside 1..5 log as "unknown".
     */
    private String getRequestType(Message m) {
        switch(m.what) {
            case 1:	return "MESSAGE_STATE_CHANGE";
            case 2:	return "MESSAGE_READ";
            case 3:	return "MESSAGE_WRITE";
            case 4:	return "MESSAGE_DEVICE_NAME";
            case 5:	return "MESSAGE_TOAST";
            default: return "unknown";
        }
    }

    /**
     * A name counts as valid only if it has 7 to 14 characters after trimming; for example
     * "ABCDEF" (6) is rejected.
     */
    private boolean isValidName(String name) {
        name = name.trim();
        boolean r = true;
        if(name.length() <= 6 || name.length() >= 15) r = false;
        return r;
    }

    private void abortConnection() {
        // Clears the flag so a later read is processed normally again.
        aborted = false;
        Log.d("MsgHandler","abortConnection");
        activity.showDisconnected(msg.getData().getString("toast"));
    }

    /**
     * Index 0 gives the first child version; any other index gives the second.
     */
    public String getVersion(int index) {
        if(index == 0) {
            return version;
        } else {
            return version2;
        }
    }

    /**
     * Finds the SSID by matching the current network id against the configured networks; it
     * returns an empty string when none matches.
     */
    public String findSsid(WifiManager wifimanager, WifiInfo info) {
        String ssid = "";
        List<WifiConfiguration> wcs = wifimanager.getConfiguredNetworks();
        for(int i = 0; i < wcs.size(); i++) {
            final WifiConfiguration wc = wcs.get(i);
            if(wc.networkId == info.getNetworkId()) {
                ssid = wc.SSID;
                break;
            }
        }
        return ssid;
    }

    public ArrayList<ChannelInfo> getRecords() {
        return records;
    }

    public void handlePacket(ProtocolFrame frame) {
        switch (frame.getStatus()) {
            case 0x00:						//0
                connectedDevice = frame.payloadAsString();
                // Frame status 0x00 carries the device name; an invalid name shows a "not found"
                // toast and the handshake stops here.
                if (this.isValidName(connectedDevice)) {
                    if(connectedDevice.indexOf("CSI-C-11") == 0) {
                        // Rewrites names that start with the prefix: keeps characters 8 up to the
                        // second-to-last, dropping the last character, and adds a space after the
                        // prefix.
                        connectedDevice = "CSI-C-11 " + connectedDevice.substring(8, connectedDevice.length()-1);
                    }
                    int modelNumber = FileUtils.parseModelNumber(connectedDevice);
                    // Devices with this prefix and a model number above 229 take the old-device
                    // path, which reads the child versions before the sensor info.
                    if(connectedDevice.indexOf("CSI-C-11") == 0 && modelNumber > 229) {
                        isOldDevice = true;
                    } else {
                        isOldDevice = false;
                    }
                    activity.setStatusText(activity.getString(R.string.title_connected_to, connectedDevice.trim()));
                    activity.setWaitText(activity.getString(R.string.retreiving_common_info));

                    try {
                        if(BririfenApplication.connection != null)
                            if(isOldDevice) {
                                BririfenApplication.connection.isSignalLightActive();
                            } else {
                                BririfenApplication.connection.getSensorInfoWithOffset((short)0, data_length);
                            }
                    }
                    catch (IOException e)
                    {
                        e.printStackTrace();
                    }
                }
                else
                {
                    if (BririfenApplication.connection != null)
                        BririfenApplication.connection.showToast(activity.getString(R.string.msg_not_found));
                }
            break;

            // Reply to a child sensor id request. Child 0 stores version and asks for child 1; any
            // other id stores version2 and starts the sensor-info read at offset 0.
            case 0x79:						//121
                byte childId = frame.getFirstByte();
                String ver = frame.getTextFrom(1).trim();
                if (childId == 0)
                {
                    version = ver;
                    try
                    {
                        if (BririfenApplication.connection != null)
                        {
                            BririfenApplication.connection.getChildSensorId((byte)1);
                        }
                    }
                    catch (IOException e)
                    {
                        e.printStackTrace();
                    }
                }
                else {
                    //short offset, short length
                    version2 = ver;
                    try
                    {
                        if (BririfenApplication.connection != null)
                        {
                            BririfenApplication.connection.getSensorInfoWithOffset((short)0, data_length);
                        }
                    }
                    catch (IOException e)
                    {
                        e.printStackTrace();
                    }
                }
            break;

            case 0x78: {					//120
                // Only a first byte of exactly 1 counts as secure. Versions are cleared so stale
                // values never survive a new handshake.
                secure = frame.getFirstByte() == 1;
                try
                {
                    version = "";
                    version2 = "";
                    if (BririfenApplication.connection != null)
                    {
                        if (isOldDevice)
                            BririfenApplication.connection.getChildSensorId((byte)0);
                        else
                            BririfenApplication.connection.getSensorInfoWithOffset((short)0, data_length);
                    }
                }
                catch (IOException e)
                {
                    e.printStackTrace();
                }
            }
            break;

            // Sensor-info chunk at byte_offset. Offset 0 holds the device identity, 16 the channel
            // masks, and from 32 on each pair of chunks forms one 32-byte channel record.
            case 0x02: 						//2
            {
                if(byte_offset == 0)
                {
                    deviceInfo = DeviceIdentity.fromBytes(frame.getPayload());
                    headersWritten = false;
                }

                if (byte_offset == 16)
                {
                    header = ChannelMasks.fromBytes(frame.getPayload());
                    // One 32-byte row per channel plus the 32 bytes already read. For example, 3
                    // channels give 128, so records are read at offsets 32 to 112 and the read
                    // ends at 128.
                    data_length = (short) ((header.getChannelCount()+1)*32);
                }

                if (byte_offset >= 32 && byte_offset < data_length)
                {
                    if(receivedBytes==null)
                    {
                        receivedBytes = frame.getPayload();
                    }
                    else
                    {
                        byte[] tmpByte = new byte[receivedBytes.length + frame.getPayload().length];
                        System.arraycopy(receivedBytes, 0, tmpByte, 0, receivedBytes.length);
                        System.arraycopy(frame.getPayload(), 0, tmpByte, receivedBytes.length, frame.getPayload().length);
                    }
                }

                if (byte_offset >= 32 && byte_offset < data_length)
                {
                    // Offsets that are multiples of 32 (32, 64, 96...) hold the first half of a
                    // record and are kept. The next chunk (48, 80...) is appended to it and parsed
                    // into a ChannelInfo.
                    if (byte_offset % 32 == 0)
                    {
                        receivedBytes = (frame.getPayload());
                    }
                    else
                    {
                        byte[] tmpByte = new byte[receivedBytes.length + frame.getPayload().length];
                        System.arraycopy(receivedBytes, 0, tmpByte, 0, receivedBytes.length);
                        System.arraycopy(frame.getPayload(), 0, tmpByte, receivedBytes.length, frame.getPayload().length);
                        ChannelInfo record = ChannelInfo.fromBytes(tmpByte);
                        records.add(record);

                        if (header.getChannelCount() > 0)
                        {
                            // Progress is records received over channel count, for example 2 of 3
                            // channels shows 66%. A count of zero skips the update to avoid
                            // dividing by zero.
                            int progress = (records.size()*100)/header.getChannelCount();
                            activity.setWaitText(activity.getString(R.string.retreiving_common_info) + ": " + String.valueOf(progress) + "%");
                        }
                    }
                }

                // Once the offset reaches data_length, the read is complete and no further chunk
                // is requested.
                if (byte_offset >= data_length)
                {
                    if (!headersWritten)
                    {
                        //only write headers the first time after connecting to a sensor
                        headersWritten = true;

                        // Uses the channel count clamped to 0 and to the number of records
                        // actually parsed, so a short read never indexes past the list.
                        int num = Math.min(Math.max(header.getChannelCount(), 0), records.size());

                        // Layout is a 20-byte block followed by one 32-byte record per channel,
                        // little endian. For example, 3 channels give 116 bytes. Byte 0 holds the
                        // channel count and the rest are fixed values.
                        ByteBuffer headerbuff = ByteBuffer.allocate(num * 32 + 20);
                        headerbuff.order(ByteOrder.LITTLE_ENDIAN);
                        headerbuff.put(0, (byte) num);
                        headerbuff.put(1, (byte) 1);
                        headerbuff.put(2, (byte) 1);
                        headerbuff.put(3, (byte) 0);
                        headerbuff.putInt(4, 0);
                        headerbuff.putInt(8, 5);
                        headerbuff.putInt(12, 0);
                        headerbuff.putInt(16, 0);
                        ((Buffer) headerbuff).position(20);

                        hasErrors = false;

                        for(int j=0; j<num; j++)
                        {
                            try
                            {
                                headerbuff.put(records.get(j).getBuffer().array(), 0, 32);
                                String channelName = records.get(j).getName();
                                // A channel whose name starts with "FE" or "NFE" marks the device
                                // as having error codes; a failure on one record is logged and the
                                // loop moves on to the next.
                                if (channelName.startsWith("FE") || channelName.startsWith("NFE"))
                                {
                                    hasErrors = true;
                                }
                            }
                            catch (Exception e) {
                                e.printStackTrace();
                            }
                        }

                        ((Buffer) headerbuff).position(0);

                        // The measurement timestamp is one second ahead of now.
                        Date d = new Date(System.currentTimeMillis() + 1000L);
                        activity.onMeasureData(headerbuff, d);

                        GraphSeriesData data = new GraphSeriesData(records);
                        activity.setChannelSelection(data);

                        // After the header, the activity gets the series selection, starts
                        // measuring and switches to the graph view, in that order.
                        activity.startMeasure(connectedDevice, header, records);

                        activity.onButtonGraphClick(null);
                    }
                    break;
                }
                // Advances to the next chunk and requests it; the handshake continues when its
                // reply comes back into this same case.
                byte_offset = (short)(byte_offset + 16);

                try
                {
                    if (BririfenApplication.connection != null)
                    {
                        BririfenApplication.connection.getSensorInfoWithOffset(byte_offset, data_length);
                    }
                }
                catch (IOException e)
                {
                    e.printStackTrace();
                }
            }
            break;
            // Log count reply. The file list is cleared first, and a missing payload returns
            // without pausing measurement.
            case 0x04:
                activity.clearFiles();

                if (frame.getPayload() == null)
                {
                    return;
                }

                activity.pauseMeasureTask();
                ShortValue logsize = ShortValue.fromBytes(frame.getPayload());
                // Resets the download state so the next log listing starts from empty.
                receivedData = 0;
                this.receivedBytes = null;

                if (logsize.getValue() > 0)
                {
                    pd = new ProgressDialog(activity);
                    pd.setTitle(R.string.please_wait);
                    pd.setMessage(activity.getString(R.string.downloading_log_files));
                    // The dialog maximum assumes 44 bytes per log entry; for example, 10 logs give
                    // 440.
                    pd.setMax(logsize.getValue() * 44);
                    pd.setProgressStyle(1);
                    pd.setProgressFormat("");
                    pd.setCancelable(true);
                    pd.setOnCancelListener(dialogCancelListener);
                    pd.show();
                    try
                    {
                        // Starts the listing at offset 0; each status 0x05 reply then requests the
                        // next part. With no logs, measurement is resumed at once.
                        BririfenApplication.connection.getFileInfo(0, false, false);
                    }
                    catch (IOException e)
                    {
                        e.printStackTrace();
                        break;
                    }
                    break;
                }

                activity.resumeMeasureTask();

            break;
            //fill logfile list
            case 0x05:
                //payload = null if last log file is received
                if (frame.getPayload() == null)
                {
                    // A missing payload marks the end of the listing. All collected bytes are
                    // parsed into entries, and the dialog and socket are closed.
                    BririfenApplication.connection.closeSockets();
                    pd.dismiss();
                    ArrayList<FileEntry> files = FileEntry.parseAll(receivedBytes);
                    activity.fillLogFiles(files);
                    activity.resumeMeasureTask();

                    return;
                }

                byte[] b;
                // append the payload to the bytes received so far
                if (receivedBytes == null) {
                    b = frame.getPayload();
                } else {
                    b = new byte[receivedBytes.length + frame.getPayload().length];
                    System.arraycopy(receivedBytes, 0, b, 0, receivedBytes.length);
                    System.arraycopy(frame.getPayload(), 0, b, receivedBytes.length, frame.getPayload().length);
                }

                receivedBytes = b;

                receivedData += frame.getPayload().length;
                pd.setProgress(receivedBytes.length);

                try {
                    // Asks for the part at the running offset; the third argument becomes true
                    // once the collected bytes reach the expected total.
                    BririfenApplication.connection.getFileInfo(receivedData, false, !(receivedBytes.length < pd.getMax()));
                } catch (IOException e) {
                    e.printStackTrace();
                    break;
                }
            break;
            // Status codes 0x0a to 0x0e belong to the configuration exchange and are forwarded to
            // the configuration manager as received.
            case 0xa: // 10
                ConfigurationManager.INSTANCE.onElementTextReceived(frame);
                break;
            case 0xb: // 11
                ConfigurationManager.INSTANCE.onElementsListReceived(frame);
                break;
            case 0xc: // 12
                ConfigurationManager.INSTANCE.onOptionsListReceived(frame);
                break;
            case 0xd: // 13
                ConfigurationManager.INSTANCE.onDataListReceived(frame);
                break;
            case 0xe: // 14
                ConfigurationManager.INSTANCE.onSaveStatusReceived(frame);
                break;
        }
    }

    public String getConnectedDevice() {
        return connectedDevice;
    }

    public DeviceIdentity getDeviceInfo() {
        return deviceInfo;
    }

    public String getDeviceName() {
        return deviceName;
    }

    public String getDeviceLabel() {
        return deviceLabel;
    }

    public boolean hasErrorCodes() {
        return hasErrors;
    }

    public boolean isSecure() {
        return secure;
    }

    /**
     * Returns the sensor-info read to offset 0 with the initial length of 32. headersWritten is
     * cleared when the next offset-0 frame arrives.
     */
    public void reset()
    {
        deviceInfo = null;
        header = null;
        records.clear();
        data_length = 32;
        byte_offset = 0;
    }

    @Override
    public void handleMessage(Message msg) {
        Log.d("MsgHandler", "handleMessage: " + getRequestType(msg));
        switch (msg.what) {
            case 1: // state change
                // arg1 carries the connection state: 3 connected, 2 connecting, 1 or 0 not
                // connected. On connect, the handshake starts with a sensor id request.
                switch (msg.arg1) {
                    case 3: // connected
                        activity.setStatusText(activity.getString(R.string.title_connected_to, deviceName.trim()));
                        requestDataAfterDelay();
                        break;
                    case 2: // connecting
                        activity.setStatusRes(R.string.title_connecting);
                        break;
                    case 1:
                    case 0:
                        activity.setStatusRes(R.string.not_connected_twoline);
                        break;
                }
                return;

            case 3: // write
                return;

            case 2: // read
                // A pending abort from an earlier toast takes priority over parsing this read.
                if (aborted) {
                    this.abortConnection();
                    return;
                }

                ProtocolFrame frame = ProtocolFrame.parse((byte[]) msg.obj);

                // Frames with code 0x2B are dropped without handling.
                if(frame.getCode() == 0x2B)
                    return;

                handlePacket(frame);
                return;

            case 4: // device name
                deviceName = msg.getData().getString("listitem_device_name").trim();
                // An empty device name means there is no device address, so the current Wi-Fi
                // SSID, stripped of its quotes, is used as the name.
                if(deviceName.length() > 0) {
                    deviceLabel = "Device address";
                    Toast.makeText(activity, "Connected to " + deviceName, Toast.LENGTH_SHORT).show();
                } else {
                    Context context = activity.getApplicationContext();
                    WifiManager manager = (WifiManager) context.getSystemService(Context.WIFI_SERVICE);
                    WifiInfo info = manager.getConnectionInfo();
                    deviceLabel = "SSID";
                    String ssid = findSsid(manager, info);
                    deviceName = ssid.replace("\"", "");
                }
                return;

            case 5: // toast
                Log.d("MsgHandler", "hasToBreakConnection = true");
                this.msg = msg;
                // Only toast_type 1 aborts at once; other types defer the abort to the next read
                // message.
                if (msg.getData().getInt("toast_type") != 1) {
                    aborted = true;
                    return;
                }
                this.abortConnection();
                return;

            default:
                return;
        }
    }

    /**
     * Sleeps 100 ms on the calling thread, which for handleMessage is the handler's own thread,
     * then requests the sensor id; any exception, including a null connection, is only logged.
     */
    public void requestDataAfterDelay()
    {
        try {
            Thread.sleep(100);
            BririfenApplication.connection.getSensorId();
        } catch(Exception e) {
            e.printStackTrace();
        }
    }
}
