/*
 * Lists device log file entries with their ID, name and GMT timestamp, on top of the multi-select
 * base adapter. Deletion runs a LogDeleteTask: measuring is paused before the task starts, resumed
 * in its done callback, and on success the activity refreshes the file list. findByFileId and
 * getSelectedIds map between list positions and file IDs.
 */
package de.bririfen.flumos.adapter;

import android.content.Context;
import android.os.AsyncTask;
import android.os.Build;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import de.bririfen.flumos.MainActivity;
import de.bririfen.flumos.R;
import de.bririfen.flumos.data.FileEntry;
import de.bririfen.flumos.task.LogDeleteTask;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Locale;
import java.util.TimeZone;

/**
 * Selectable adapter that lists log file entries.
 */
public class LogFileAdapter extends SelectableListAdapter<FileEntry> {
    public LogFileAdapter(Context context) {
        super(context, R.layout.content_log_files);
    }

    /**
     * Find a file entry with the matching ID.
     *
     * @param fileId the ID of the file to find.
     * @return the found file entry or an empty file entry.
     */
    public FileEntry findByFileId(final short fileId) {
        // A linear scan where the first match wins; if nothing matches, a new empty FileEntry is
        // returned instead of null.
        for (int i = 0; i < getCount(); i++) {
            FileEntry currEntry = getItem(i);
            if (currEntry.getId() == fileId) {
                return currEntry;
            }
        }
        return new FileEntry();
    }

    @Override
    void deleteSelected(final MainActivity activity) {

        LogDeleteTask deleteTask = new LogDeleteTask(activity);
        // Measuring stops before the delete starts and only resumes in the done callback.
        activity.pauseMeasureTask();
        deleteTask.setDoneCallback(new Runnable() {
            @Override
            public void run() {
                activity.resumeMeasureTask();
            }
        });
        deleteTask.setOkCallback(new Runnable() {
            @Override
            public void run() {
                activity.refreshLogFiles();
            }
        });
        final FileEntry[] entries;
        // Under the new protocol every selected entry is sent, for example positions [2,5] give
        // items 2 and 5. Otherwise only the first list item is sent, whatever is selected.
        if (activity.usesNewProtocol()) {
            entries = new FileEntry[selectedPositions.size()];
            for (int i = 0; i < entries.length; i++) {
                entries[i] = getItem(selectedPositions.get(i));
            }
        } else {
            entries = new FileEntry[]{getItem(0)};
        }
        // From Honeycomb on, plain execute runs tasks one after another, so the thread-pool
        // executor is chosen explicitly.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
            deleteTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, entries);
        } else {
            deleteTask.execute(entries);
        }

        // The selection is cleared as soon as the task starts, not when it finishes.
        clearSelection();
    }

    /**
     * Get a list of all IDs of the selected files.
     *
     * @return a list containing the file IDs.
     */
    public ArrayList<Short> getSelectedIds() {
        // getCount is an upper bound on the size. IDs follow the order of selectedPositions, which
        // is the order the rows were clicked.
        ArrayList<Short> result = new ArrayList<>(getCount());
        for (Integer selectedPosition : selectedPositions) {
            FileEntry entry = getItem(selectedPosition);
            result.add(entry.getId());
        }
        return result;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        View view = super.getView(position, convertView, parent);

        FileEntry entry = getItem(position);
        TextView fileId = (TextView) view.findViewById(R.id.textViewFileId);
        TextView fileName = (TextView) view.findViewById(R.id.textViewFileName);
        TextView fileDateTime = (TextView) view.findViewById(R.id.textViewFileDateTime);

        short id = entry.getId();
        // GMT is set so the stored timestamp is shown without shifting it to the device's time
        // zone.
        SimpleDateFormat formatter = new SimpleDateFormat("dd.MM.yyyy HH:mm:ss", Locale.getDefault());
        formatter.setTimeZone(TimeZone.getTimeZone("GMT"));
        String dateTime = formatter.format(entry.getTimestamp());

        fileId.setText(String.valueOf(id));
        fileName.setText(entry.getFileName());
        fileDateTime.setText(dateTime);

        return view;
    }
}
