/*
 * Pulls the selected log files from the device over the shared connection, rebuilds each one from
 * payload frames, and stores a blob plus one export per FileType under folder. The handler
 * registered in the constructor drives a per-file state machine. A status-7 frame with payload is
 * appended to buffer and acknowledged with the running byte count. A status-7 frame without
 * payload ends a transfer, and a status-6 frame restarts it from byte zero. headerReceived decides
 * what an end marker means: the first finishes the header and requests the data, the second saves
 * the file and moves on. savedIds records what was stored and feeds both the completion and
 * cancellation messages.
 */
package de.bririfen.flumos.task;

import android.content.Context;
import android.content.DialogInterface;
import android.os.AsyncTask;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.View;

import de.bririfen.flumos.BririfenApplication;
import de.bririfen.flumos.R;
import de.bririfen.flumos.bluetooth.ProtocolFrame;
import de.bririfen.flumos.data.ChannelInfo;
import de.bririfen.flumos.data.FileHeader;
import de.bririfen.flumos.file.FileParser;
import de.bririfen.flumos.file.FileType;
import de.bririfen.flumos.file.FileUtils;
import de.bririfen.flumos.file.LogRecord;
import de.bririfen.flumos.adapter.LogFileAdapter;
import de.bririfen.flumos.dialog.MessageDialog;
import de.bririfen.flumos.dialog.ProgressDialog;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;

/**
 * Downloads the selected log files one after another. For each file it requests the header first,
 * then the data. doInBackground waits on lock until nextFile passes the last file or finish()
 * runs.
 */
public class LogDownloadTask extends AsyncTask<LogFileAdapter, Integer, Boolean> {
    private Context context;
    private ProgressDialog progressDialog;
    private Runnable finishedCallback;
    private Runnable successCallback;
    public final Object lock = new Object();
    /**
     * Set under lock by finish() or by nextFile after the last file; doInBackground returns only
     * once it is true.
     */
    public boolean done = false;
    private Runnable failureCallback;
    /**
     * Record count from the current file's header; appendPayload compares whole received records
     * against it.
     */
    private int expectedRecords = 0;
    /**
     * Running byte total of the current transfer, sent back with each acknowledgement; buffer and
     * this total are cleared only by reset.
     */
    private int receivedBytes;
    /**
     * Stays 0 until the header is parsed, which keeps appendPayload from publishing progress or
     * computing a record count.
     */
    private int recordSize = 0;
    /**
     * Concatenation of every payload since the last reset, header bytes included while the header
     * is being received.
     */
    private byte[] buffer;
    private String folder;
    private String measurePoint;

    private LogFileAdapter logList;
    private int currentIndex; // file index to download
    private short fileId;
    /**
     * Ids stored by saveFile, in download order; onPostExecute and onCancelled build their
     * messages from it.
     */
    private final ArrayList<Short> savedIds = new ArrayList<>();
    /**
     * Number of frames handled so far; the cancel button does nothing while it is 0.
     */
    private int messageCount = 0;

    public LogDownloadTask(Context context) {
        this.context = context;
        BririfenApplication.connection.addHandler(handler);
    }

    private void finish() {
        BririfenApplication.connection.closeSockets();
        BririfenApplication.connection.removeHandler(handler);
        synchronized (lock) {
            done = true;
            lock.notifyAll();
            if (finishedCallback != null) {
                finishedCallback.run();
            }
        }
    }

    private void appendPayload(ProtocolFrame frame) {
        byte[] oldBuffer = this.buffer;
        byte[] newBuffer;
        if (oldBuffer == null) {
            newBuffer = frame.getPayload();
        } else {
            // Grows by copying into a fresh array of combined length, e.g. 128 buffered bytes plus
            // a 64-byte payload give a 192-byte array.
            newBuffer = new byte[oldBuffer.length + frame.getPayload().length];
            System.arraycopy(oldBuffer, 0, newBuffer, 0, oldBuffer.length);
            System.arraycopy(frame.getPayload(), 0, newBuffer, oldBuffer.length, frame.getPayload().length);
        }
        this.buffer = newBuffer;

        boolean doneFlag = false;
        // Before the header is parsed, neither progress nor the completion check applies, so
        // doneFlag stays false.
        if (headerReceived && recordSize > 0) {
            // calculate number of records & update progress bar
            int recs = buffer.length / recordSize;
            publishProgress(recs);

            // all records received?
            if (recs >= expectedRecords) {
                doneFlag = true;
                progressDialog.setTitleText(context.getString(R.string.process_data));
                FileParser.fromBlobs(context, headerBytes, buffer);
                progressDialog.setTitleText(context.getString(R.string.store_data));
            }
        }

        // increment received bytes
        receivedBytes += frame.getPayload().length;

        // acknowledge reception
        try {
            BririfenApplication.connection.getFileData(receivedBytes, false, doneFlag);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * False while the current file's header is being received, true while its data is;
     * startDownload clears it for each file.
     */
    private boolean headerReceived;
    private byte[] headerBytes;

    private void processHeader() {
        if (headerReceived) {
            // save file
            saveFile();

            // restore state to download next file
            nextFile();
        } else {
            // save the header --> request the actual data
            headerReceived = true;
            // A separate copy, so headerBytes still holds the header after buffer is replaced by
            // later payloads.
            headerBytes = new byte[buffer.length];
            System.arraycopy(buffer, 0, headerBytes, 0, buffer.length);
            FileHeader header = FileHeader.fromBytes(buffer);
            expectedRecords = header.getRecordCount();
            progressDialog.setMax(expectedRecords);

            ArrayList<ChannelInfo> channels = new ArrayList<ChannelInfo>();
            channels.clear();
            ChannelInfo channel;
            for (int i = 0; i < header.getChannelCount(); i++) {
                byte[] bytes = new byte[32];
                // Channel i's 32-byte descriptor starts at offset 20 + 32·i, e.g. channel 2 at 84.
                // A descriptor that fails to parse is skipped, and recordSize comes from the
                // channels that parsed.
                System.arraycopy(headerBytes, 20 + i * 32, bytes, 0, bytes.length);
                try {
                    channel = ChannelInfo.fromBytes(bytes);
                    channels.add(channel);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }

            recordSize = LogRecord.recordSize(header, channels);
            Log.d("ExamplecorpService", "currentRecordSize=" + recordSize);

            // Shows the 1-based position among selected ids, e.g. "2/3" while currentIndex is 1 of
            // 3.
            progressDialog.setTitleText(context.getString(R.string.downloading) + " " + (currentIndex + 1) + "/" + logList.getSelectedIds().size());

            // get file status
            try {
                // Requests the file again with 1 instead of the 0 used by startDownload; the next
                // transfer counts as data because headerReceived is now true.
                BririfenApplication.connection.getFileStatus(fileId, (short) 1, false, false);
            } catch (Exception e) {
                e.printStackTrace();
            }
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
        // Once cancelled, the next frame calls finish(), which closes the connection's sockets and
        // unregisters the handler, so no further frames are handled.
        if (isCancelled()) {
            finish();
            return;
        }
        switch (frame.getStatus()) {
            case 7:
                if (frame.getPayload() != null) {
                    appendPayload(frame);
                } else {
                    processHeader();
                }
                break;


            case 6:
                reset();
                break;
        }
        //enable cancel option after 1st received message
        messageCount++;
        // messageCount counts every frame reaching here, whatever its status, and the cancel
        // button also checks it, so cancelling has no effect until the device has answered once.
        if (messageCount == 1) {
            progressDialog.setButtonEnabled(DialogInterface.BUTTON_NEGATIVE, true);
        }
    }

    private DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener() {
        @Override
        public void onCancel(DialogInterface dialog) {
            // Only cancels the task; closing the connection and releasing doInBackground wait for
            // the next frame in handlePacket.
            LogDownloadTask.this.cancel(true);
        }
    };

    @Override
    protected void onProgressUpdate(Integer... values) {
        progressDialog.setProgress(values[0]);
    }

    /**
     * Restarts the current transfer from offset 0 and drops the partial buffer. headerReceived is
     * kept, so the restarted transfer still counts as header or data as before.
     */
    private void reset() {
        try {
            receivedBytes = 0;
            buffer = null;
            BririfenApplication.connection.getFileData(0, false, false);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private void startDownload() {
        // Callers keep currentIndex below the number of selected ids. headerReceived is cleared
        // before the request, so the next end marker is handled as this file's header.
        fileId = logList.getSelectedIds().get(currentIndex);
        try {
            headerReceived = false;
            BririfenApplication.connection.getFileStatus(fileId, (short) 0, true, false);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Saves the blob and one export per FileType. Any exception or failed export skips the file
     * without counting it as saved, so the cancel message counts and the completion message lists
     * only files that were saved.
     */
    private void saveFile() {
        byte[] bytes = buffer;
        try {
            // localFileName strips any directory part from the adapter's name, so the blob and
            // exports are written under folder with a plain file name.
            String fileName = localFileName(logList.findByFileId(fileId).getFileName());
            String filePath = folder + File.separator + fileName;
            // blob
            FileUtils.saveBlob(context, fileName, folder, fileId, headerBytes, bytes);
            // files
            FileParser parser = FileParser.fromBlobs(context, headerBytes, bytes);
            for (FileType type : FileType.values()) {
                // The first export that returns null skips the remaining types and the
                // savedIds.add below.
                if (parser.exportFile(filePath, measurePoint, exportName, folder, fileId, type) == null) {
                    throw new IOException("Export failed: " + filePath + type.getExtension());
                }
            }
            savedIds.add(fileId);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Keeps only the final path component, e.g. "a/b/log1" gives "log1". Null, empty, "." or ".."
     * throw, so saveFile skips that file.
     */
    private static String localFileName(String fileName) throws IOException {
        String name = fileName == null ? "" : new File(fileName).getName();
        if (name.isEmpty() || ".".equals(name) || "..".equals(name)) {
            throw new IOException("Invalid file name: " + fileName);
        }
        return name;
    }

    private void nextFile() {
        // Past the last id this sets done without closing the sockets; the handler is then removed
        // by onPostExecute rather than finish().
        currentIndex++;
        if (currentIndex < logList.getSelectedIds().size()) {
            startDownload();
        } else {
            synchronized (lock) {
                done = true;
                lock.notifyAll();
            }
        }
    }

    @Override
    protected Boolean doInBackground(LogFileAdapter... params) {
        // The adapter passed to execute replaces any value set through setLogList.
        logList = params[0];
        currentIndex = 0;
        // With nothing selected no request is sent and onPostExecute lists no files.
        if (logList.getSelectedIds().size() > 0) {
            startDownload();
            synchronized (lock) {
                // cancel(true) interrupts this wait, but the thread keeps waiting for finish(), which
                // the next frame runs; the interrupt is restored once the wait ends.
                boolean interrupted = false;
                while (!done) {
                    try {
                        lock.wait();
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                        interrupted = true;
                    }
                }
                if (interrupted) {
                    Thread.currentThread().interrupt();
                }
            }
        }
        return null;
    }

    public void setFinishedCallback(Runnable finishedCallback) {
        this.finishedCallback = finishedCallback;
    }

    public void setSuccessCallback(Runnable successCallback) {
        this.successCallback = successCallback;
    }

    public void setLogList(LogFileAdapter logList) {
        this.logList = logList;
    }

    @Override
    protected void onPreExecute() {
        progressDialog = new ProgressDialog(context);
        progressDialog.setTitle(R.string.please_wait);
        progressDialog.setMessage(context.getString(R.string.downloading_log_files));
        progressDialog.setCancelable(false); // back key doesn't stop dialog
        progressDialog.setOnCancelListener(cancelListener);
        progressDialog.setProgressStyle(1);
        progressDialog.show();
        progressDialog.setButton(DialogInterface.BUTTON_NEGATIVE, context.getString(R.string.cancel), new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (messageCount > 0) {
                    if (progressDialog != null) {
                        progressDialog.dismiss();
                    }
                    cancel(true);
                }
            }
        });
        // The cancel button starts disabled; handlePacket enables it after the first frame.
        progressDialog.setButtonEnabled(DialogInterface.BUTTON_NEGATIVE, false);
        savedIds.clear();
        messageCount = 0;
    }

    @Override
    protected void onCancelled(Boolean result) {
        if (progressDialog != null) {
            progressDialog.dismiss();
        }
        MessageDialog messageDialog;
        // If at least one file was stored, the message gives saved ids against selected positions,
        // e.g. 2 of 3, and OK runs successCallback. Otherwise OK runs failureCallback.
        if (savedIds.size() > 0) {
            messageDialog = new MessageDialog(context);
            messageDialog.setInfoMessage(context.getString(R.string.download_cancelled, savedIds.size(), logList.getSelectedPositions().size()));
            messageDialog.setTitleText(context.getString(R.string.download_logs));
            messageDialog.show();
            messageDialog.setNegativeButton(context.getString(R.string.ok), new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    messageDialog.dismiss();
                    if (successCallback != null) successCallback.run();
                }
            });
        } else {
            messageDialog = new MessageDialog(context);
            messageDialog.setInfoMessage(context.getString(R.string.no_logs_downloaded));
            messageDialog.setTitleText(context.getString(R.string.download_logs));
            messageDialog.show();
            messageDialog.setNegativeButton(context.getString(R.string.ok), new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    messageDialog.dismiss();
                    if (failureCallback != null) failureCallback.run();
                }
            });
        }
        // Selection is cleared and finishedCallback runs in both branches, right after the dialog
        // is shown.
        logList.clearSelection();
        if (finishedCallback != null) {
            finishedCallback.run();
        }
    }

    @Override
    protected void onPostExecute(Boolean result) {
        BririfenApplication.connection.removeHandler(handler);
        if (progressDialog != null) {
            progressDialog.dismiss();
        }
        //Downloaded files:
        String infoMsg = context.getString(R.string.files_downloaded_successfully) + ":\n";
        // Lists every selected position that was saved by name.
        for (int i : logList.getSelectedPositions()) {
            // Matches each position to a saved id through its item, so a file that failed to save
            // is left out, e.g. 3 selected with one failed export lists 2 names.
            if (savedIds.contains(logList.getItem(i).getId())) {
                infoMsg += logList.getItem(i).getFileName() + "\n";
            }
        }
        //Download folder:
        infoMsg += "\n";
        // The folder is shown as Bririfen, then folder, each followed by the platform separator.
        infoMsg += context.getString(R.string.download_folder) + "Bririfen" + File.separator + folder + File.separator;
        final MessageDialog messageDialog = new MessageDialog(context);
        messageDialog.setInfoMessage(infoMsg);
        messageDialog.setTitleText(context.getString(R.string.download_complete));
        messageDialog.show();
        messageDialog.setNegativeButton(context.getString(R.string.ok), new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                messageDialog.dismiss();
                if (successCallback != null) successCallback.run();
            }
        });
        logList.clearSelection();
        if (finishedCallback != null) {
            finishedCallback.run();
        }
    }

    public void setFolder(String folder) {
        this.folder = folder;
    }

    public void setFailureCallback(Runnable failureCallback) {
        this.failureCallback = failureCallback;
    }

    public void setMeasurePoint(String measurePoint) {
        this.measurePoint = measurePoint;
    }

    /**
     * Passed unchanged to every export in saveFile; it stays null unless setExportName is called
     * before the download.
     */
    private String exportName;

    public void setExportName(String exportName) {
        this.exportName = exportName;
    }
}
