/*
 * Lists LogFile items, showing index, file name and directory path, in the shared selectable row
 * layout. Deletion removes the selected files through FileUtils, clears the selection, and asks
 * the activity to reload the list.
 */
package de.bririfen.flumos.adapter;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import de.bririfen.flumos.MainActivity;
import de.bririfen.flumos.R;
import de.bririfen.flumos.file.FileUtils;
import de.bririfen.flumos.file.LogFile;

import java.util.ArrayList;

public class OtherFileAdapter extends SelectableListAdapter<LogFile> {
    public OtherFileAdapter(Context context) {
        super(context, R.layout.content_log_files);
    }

    @Override
    void deleteSelected(MainActivity activity) {
        // Items are collected before clearSelection runs, because clearing empties the positions.
        ArrayList<LogFile> toRemove = new ArrayList<LogFile>(selectedPositions.size());
        for (Integer index : selectedPositions) {
            toRemove.add(getItem(index));
        }
        FileUtils.deleteFiles(toRemove, getContext());
        clearSelection();
        activity.reloadLogFiles();
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        View view = super.getView(position, convertView, parent);

        LogFile logFile = getItem(position);
        TextView fileId = (TextView) view.findViewById(R.id.textViewFileId);
        TextView fileName = (TextView) view.findViewById(R.id.textViewFileName);
        TextView fileDateTime = (TextView) view.findViewById(R.id.textViewFileDateTime);

        fileId.setText(String.valueOf(logFile.getIndex()));
        fileName.setText(logFile.getFileName());
        // The directory path goes into the third text view of the shared row.
        fileDateTime.setText(logFile.getDirPath());

        return view;
    }
}
