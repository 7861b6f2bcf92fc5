/*
 * Polls the device for sensor status about every 5 seconds on a background thread and hands each
 * decoded reading to a listener. Each cycle sends a status request. The handler registered in the
 * constructor decodes a status-1 reply into device and asks for measured values. It then decodes
 * the status-3 reply using config and channels and passes both results to the listener.
 * requestUpdate sets pending, which makes the handler drop frames and, once config and channels
 * are set, holds the loop before its next request until wakeUp. A command stored by queueCommand
 * goes to ConfigurationManager after the next complete reading.
 */
package de.bririfen.flumos.task;

import android.os.AsyncTask;
import android.os.Handler;
import android.os.Message;
import android.util.Log;

import de.bririfen.flumos.BririfenApplication;
import de.bririfen.flumos.bluetooth.ProtocolFrame;
import de.bririfen.flumos.configuration.ConfigurationManager;
import de.bririfen.flumos.data.ChannelInfo;
import de.bririfen.flumos.data.ChannelMasks;
import de.bririfen.flumos.data.DataRecord;
import de.bririfen.flumos.data.SignalStatus;

import java.util.ArrayList;

public class StatusPollTask extends AsyncTask<Integer, Integer, Boolean> {

    private ChannelMasks config;
    private ArrayList<ChannelInfo> channels;
    private ResultListener listener;
    private SignalStatus device;
    private String deviceName;
    /**
     * volatile because the handler and the loop read pending outside the monitor that
     * requestUpdate and wakeUp hold.
     */
    private volatile boolean pending = false;
    /**
     * True from each status request until its status-3 reply is handled.
     */
    private volatile boolean polling = false;
    /**
     * Holds a single command; queueing again before the next reading replaces the earlier one.
     */
    private boolean commandQueued = false;
    private byte command = 0x00;

    public interface ResultListener {
        void onResult(SignalStatus device, DataRecord record);
    }

    public StatusPollTask(ResultListener listener) {
        setListener(listener);
        // Registered only if a connection exists now; onPostExecute and onCancelled make the same
        // check before removing it.
        if (BririfenApplication.connection != null) {
            BririfenApplication.connection.addHandler(handler);
        }
    }

    private final Handler handler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            if (msg.what == 2) {
                ProtocolFrame frame = ProtocolFrame.parse((byte[]) msg.obj);
                if (frame.getCode() != 43) {
                    handlePacket(frame);
                }
            }
        }
    };

    private void handlePacket(ProtocolFrame frame) {
        // While pending, replies are dropped, so a status-1 frame then neither updates device nor
        // triggers the measured-value request.
        if (pending || isCancelled()) return;
        switch (frame.getStatus()) {
            case 1:
                device = SignalStatus.fromBytes(frame.getPayload());
                // setDeviceName must be called before the first status-1 frame, because the name
                // is trimmed here.
                device.setDefaultText(deviceName.trim());
                try {
                    BririfenApplication.connection.getMeasuredValues();
                } catch (Exception e) {
                    e.printStackTrace();
                }
                break;

            case 3:
                // A bad checksum drops the reading without clearing polling or sending the queued
                // command; the next cycle's request brings another reply.
                if (!frame.isChecksumValid()) break;
                // device is the latest status-1 result and is still null if none has been decoded.
                DataRecord record = DataRecord.fromBytes(frame.getPayload(), config, channels);
                if (null != listener) {
                    listener.onResult(device, record);
                }
                polling = false;
                if (commandQueued) {
                    commandQueued = false;
                    ConfigurationManager.INSTANCE.requestDialogSection(command);
                }
                break;
        }
    }

    @Override
    protected Boolean doInBackground(Integer... params) {
        while (!isCancelled()) {
            // check if configuration dialog action is pending
            if (null != config && null != channels) {
                // The pause applies only once config and channels are set. wakeUp clears pending
                // and notifies.
                if (pending) {
                    synchronized (this) {
                        try {
                            // Rechecks pending under the monitor, so a wakeUp that ran just before
                            // this block doesn't leave the thread waiting.
                            if (pending) wait();
                            pending = false;
                        } catch (InterruptedException e) {
                            Log.e("doInBackground", "error 1");
                            e.printStackTrace();
                            Thread.currentThread().interrupt();
                        }
                    }
                }
            }

            try {
                polling = true;
                // A failed send ends the loop, so the task completes and onPostExecute unregisters
                // the handler.
                BririfenApplication.connection.getSensorStatus();
            } catch (Exception e) {
                Log.e("doInBackground", "error 2");
                e.printStackTrace();
                break;
            }

            try {
                // One request per 5000 ms sleep, so each cycle lasts at least 5 s plus the time to
                // send; an interrupt, for example from cancel(true), ends the loop.
                Thread.sleep(5000L);
            } catch (InterruptedException e) {
                Log.e("doInBackground", "error 3");
                e.printStackTrace();
                Thread.currentThread().interrupt();
                break;
            }
        }
        return true;
    }

    public void queueCommand(byte command) {
        commandQueued = true;
        this.command = command;
    }

    public synchronized boolean isPolling() {
        return polling;
    }

    public void setListener(ResultListener listener) {
        this.listener = listener;
    }

    public void setConfig(ChannelMasks config) {
        this.config = config;
    }

    @Override
    protected void onPostExecute(Boolean result) {
        if (BririfenApplication.connection != null) {
            BririfenApplication.connection.removeHandler(handler);
        }
    }

    public void setDeviceName(String deviceName) {
        this.deviceName = deviceName;
    }

    public void setChannels(ArrayList<ChannelInfo> channels) {
        this.channels = channels;
    }

    public synchronized void requestUpdate() {
        pending = true;
    }

    public synchronized void wakeUp() {
        pending = false;
        notifyAll();
    }

    @Override
    protected void onCancelled() {
        super.onCancelled();
        if (BririfenApplication.connection != null) {
            BririfenApplication.connection.removeHandler(handler);
        }
    }
}
