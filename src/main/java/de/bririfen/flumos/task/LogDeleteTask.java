/*
 * Deletes the selected log files on the connected device one at a time and collects the names of
 * those whose deletion the device confirms. doInBackground drops duplicate ids, sends the first
 * delete request and blocks on lock. The handler registered in the constructor receives incoming
 * frames. Each status-8 frame records the current entry, publishes progress and sends the next
 * request. The background thread wakes once finished is set, after the last confirmation or
 * through finish(). onPostExecute then unregisters the handler and shows the collected names in a
 * message dialog.
 */
package de.bririfen.flumos.task;

import android.annotation.SuppressLint;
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
import de.bririfen.flumos.data.FileEntry;
import de.bririfen.flumos.file.FileUtils;
import de.bririfen.flumos.dialog.MessageDialog;
import de.bririfen.flumos.dialog.ProgressDialog;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

public class LogDeleteTask extends AsyncTask<FileEntry, Integer, Boolean> {
    /**
     * Guards finished; doInBackground waits on it, and the handler path and finish() notify it
     * after setting finished.
     */
    public final Object lock = new Object();
    @SuppressLint("StaticFieldLeak")
    private Context context;
    private ProgressDialog progressDialog;
    private boolean finished = false;
    /**
     * One file name per confirmed deletion, in send order, shown as the dialog text by
     * onPostExecute.
     */
    private StringBuilder report = new StringBuilder();

    /**
     * okCallback runs when the user presses OK on the report; doneCallback runs as soon as the
     * report is shown, without waiting for OK.
     */
    private Runnable okCallback;
    private Runnable doneCallback;
    private List<FileEntry> entries;
    /**
     * Position in entries of the request awaiting confirmation; after each confirmation it is also
     * the progress value, e.g. 2 of 3 after the second.
     */
    private int index = 0;

    /**
     * Used by the cancel paths and after a failed send. It unregisters the handler and releases
     * the waiting background thread.
     */
    private void finish() {
        BririfenApplication.connection.removeHandler(handler);
        synchronized (lock) {
            this.finished = true;
            lock.notifyAll();
        }
    }

    /**
     * The name comes from the entry at index, not from a lookup of fileId, so confirmations are
     * credited in send order. Progress reaches entries.size() exactly when the last entry is
     * confirmed.
     */
    private void onEntryDeleted(byte fileId) {
        report.append(entries.get(index).getFileName()).append("\n");
        index++;
        publishProgress(index);
        if (index < entries.size()) {
            deleteEntry(entries.get(index));
        } else {
            synchronized (lock) {
                this.finished = true;
                lock.notifyAll();
            }
        }
    }

    /**
     * A failed send ends the chain, so the report lists only the confirmed entries. The next entry
     * is sent only when a confirmation frame arrives.
     */
    private void deleteEntry(FileEntry entry) {
        try {
            BririfenApplication.connection.removeFile(entry.getId(), true, true);
        } catch (IOException e) {
            e.printStackTrace();
            finish();
        }
    }

    @Override
    protected Boolean doInBackground(FileEntry... selectedLogs) {
        // 1. Deduplicate entries
        this.entries = new ArrayList<>();
        for (FileEntry entry : selectedLogs) {
            short id = entry.getId();
            boolean alreadyExists = false;
            for (FileEntry existing : this.entries) {
                if (existing.getId() == id) {
                    alreadyExists = true;
                    break;
                }
            }
            if (!alreadyExists) {
                this.entries.add(entry);
            }
        }

        // 2. Proceed with deletion
        progressDialog.setMax(this.entries.size());

        // With an empty selection no request is sent and the task returns at once, so
        // onPostExecute shows an empty report.
        if (this.entries.size() > 0) {
            deleteEntry(this.entries.get(index));
            synchronized (lock) {
                // Loops on finished so the wait ends only after finish() or the last confirmation
                // has set it.
                while (!finished) {
                    try {
                        lock.wait();
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                        Thread.currentThread().interrupt();
                    }
                }
            }
        }
        return null;
    }



        /**
         * Field initializers run before the constructor body, so handler is already set when the
         * constructor registers it; a Handler built without a Looper argument binds to the
         * constructing thread's Looper.
         */
        private final Handler handler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            if (msg.what == 2) {
                // After cancellation the next frame releases the waiting thread instead of
                // continuing the chain.
                if (isCancelled()) {
                    finish();
                    return;
                }
                ProtocolFrame frame = ProtocolFrame.parse((byte[]) msg.obj);
                Log.d("AsyncDelete", "handleMessage: incoming message: " + frame.getStatus());
                Log.d("AsyncDelete", "handleMessage: incoming data: " + FileUtils.bytesToHex(frame.getPayload()));
                // Only status-8 frames advance the chain; any other status leaves the current
                // request waiting.
                if (8 == frame.getStatus()) {
                    byte fileId = frame.getPayload()[0];
                    onEntryDeleted(fileId);
                }
            }
        }

    };

    public LogDeleteTask(Context context) {
        this.context = context;
        BririfenApplication.connection.addHandler(handler);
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
                if (progressDialog != null) {
                    progressDialog.dismiss();
                }
                // finish() unblocks doInBackground, and cancel(true) makes AsyncTask call
                // onCancelled instead of onPostExecute, so no report dialog appears.
                finish();
                cancel(true);
            }
        });
    }

    private DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener() {
        @Override
        public void onCancel(DialogInterface dialog) {
            finish();
        }
    };

    public void setDoneCallback(Runnable callback) {
        this.doneCallback = callback;
    }

    @Override
    protected void onProgressUpdate(Integer... values) {
        progressDialog.setProgress(values[0]);
    }


    @Override
    protected void onPostExecute(Boolean result) {
        BririfenApplication.connection.removeHandler(handler);
        if (progressDialog != null) {
            progressDialog.dismiss();
        }
        final MessageDialog messageDialog = new MessageDialog(context);
        messageDialog.setInfoMessage(report.toString());
        messageDialog.setTitleText(context.getString(R.string.log_deleted));
        messageDialog.show();
        messageDialog.setNegativeButton(context.getString(R.string.ok), new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                messageDialog.dismiss();
                if (okCallback != null) okCallback.run();
            }
        });
        if (doneCallback != null) {
            doneCallback.run();
        }
    }

    public void setOkCallback(Runnable runnable) {
        this.okCallback = runnable;
    }
}
