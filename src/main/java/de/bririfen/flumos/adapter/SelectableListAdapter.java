/*
 * Base adapter for multi-select lists. itemClickListener toggles selected positions, getView
 * highlights them, and clearSelection and selectAll reset or fill them. showDeleteDialog checks
 * the selection and shows a confirmation MessageDialog whose OK button calls the subclass's
 * deleteSelected. An optional select-all CheckBox is unchecked whenever the selection is cleared.
 */
package de.bririfen.flumos.adapter;

import android.content.Context;
import android.support.v4.content.ContextCompat;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.CheckBox;
import android.widget.TextView;
import android.widget.Toast;

import de.bririfen.flumos.MainActivity;
import de.bririfen.flumos.R;
import de.bririfen.flumos.file.FileUtils;
import de.bririfen.flumos.dialog.MessageDialog;

import java.util.ArrayList;

public abstract class SelectableListAdapter<T> extends ArrayAdapter<T> {
    /**
     * Holds row positions, not items, in click order. Positions can go stale if items change,
     * which is why clear() also clears the selection.
     */
    protected ArrayList<Integer> selectedPositions = new ArrayList<Integer>();
    /**
     * May be null; it is touched only when set.
     */
    private CheckBox selectAllCheckBox;

    public SelectableListAdapter(Context context, int textViewResourceId) {
        super(context, textViewResourceId);
    }

    public void clearSelection() {
        selectedPositions.clear();
        if (selectAllCheckBox != null) {
            selectAllCheckBox.setChecked(false);
        }
        notifyDataSetChanged();
    }

    public void setSelectAllCheckBox(CheckBox c) {
        selectAllCheckBox = c;
    }

    public void showDeleteDialog(final MainActivity activity) {
        // Log-file lists get extra checks: an empty list, no selection, and the sensor model.
        if (this instanceof LogFileAdapter) {
            if (isEmpty()) {
                Toast.makeText(getContext(), R.string.no_files_available, Toast.LENGTH_LONG).show();
            } else if (selectedPositions.isEmpty()) {
                Toast.makeText(getContext(), R.string.no_files_selected, Toast.LENGTH_LONG).show();
            } else {
                // For legacy models, deletion is refused with a toast.
                if (FileUtils.isLegacyModel(activity.getSensorId())) {
                    Toast.makeText(getContext(), R.string.cannot_delete_files, Toast.LENGTH_LONG).show();
                } else {
                    StringBuilder sb = new StringBuilder();

                    // For current models, the prompt says all files will be deleted and lists
                    // none.
                    if (FileUtils.isCurrentModel(activity.getSensorId())) {
                        sb.append(getContext().getString(R.string.delete_all_files));
                    } else {
                        sb.append(getContext().getString(R.string.delete_following_files));
                        for (Integer idx : selectedPositions) {
                            sb.append(getItem(idx).toString());
                            sb.append("\n");
                        }
                    }
                    final MessageDialog dialog = new MessageDialog(getContext());
                    dialog.configure(sb.toString(),
                            R.drawable.ic_delete_px, getContext().getString(R.string.delete_log_files));
                    dialog.show();
                    // The positive button is labeled cancel and only closes the dialog; the
                    // negative button, labeled OK, runs the deletion.
                    dialog.setPositiveButton(getContext().getString(R.string.cancel), new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            dialog.dismiss();
                        }
                    });
                    dialog.setNegativeButton(getContext().getString(R.string.ok), new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            // The subclass deletion runs before the dialog closes.
                            deleteSelected(activity);
                            dialog.dismiss();
                        }
                    });
                }
            }
        } else {
            // An empty list has no selection, so it gets the same toast here.
            if (selectedPositions.isEmpty()) {
                Toast.makeText(getContext(), R.string.no_files_selected, Toast.LENGTH_LONG).show();
            } else {
                StringBuilder sb = new StringBuilder();

                sb.append(getContext().getString(R.string.delete_following_files));
                for (Integer idx : selectedPositions) {
                    sb.append(getItem(idx).toString());
                    sb.append("\n");
                }

                final MessageDialog dialog = new MessageDialog(getContext());
                dialog.configure(sb.toString(),
                        R.drawable.ic_delete_px, getContext().getString(R.string.delete_log_files));
                dialog.show();
                dialog.setPositiveButton(getContext().getString(R.string.cancel), new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        dialog.dismiss();
                    }
                });
                dialog.setNegativeButton(getContext().getString(R.string.ok), new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        deleteSelected(activity);
                        dialog.dismiss();
                    }
                });
            }

        }
    }

    /**
     * Returns the live list, so changes to it affect the adapter directly.
     */
    public ArrayList<Integer> getSelectedPositions() {
        return selectedPositions;
    }

    abstract void deleteSelected(MainActivity activity);

    /**
     * Fills positions 0 through getCount()-1, so 3 items give [0,1,2]. The select-all CheckBox is
     * not changed here.
     */
    public void selectAll() {
        selectedPositions.clear();
        for (int i = 0; i < getCount(); i++) {
            selectedPositions.add(i);
        }
        notifyDataSetChanged();
    }

    @Override
    public void clear() {
        super.clear();
        // Removing the items makes old positions meaningless, so the selection is dropped too.
        clearSelection();
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {

        if (convertView == null) {
            LayoutInflater inflater = (LayoutInflater) getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            convertView = inflater.inflate(R.layout.listitem_log_files, null);
        }

        TextView fileId = (TextView) convertView.findViewById(R.id.textViewFileId);
        TextView fileName = (TextView) convertView.findViewById(R.id.textViewFileName);
        TextView fileDateTime = (TextView) convertView.findViewById(R.id.textViewFileDateTime);

        // The tag stores the row position for itemClickListener.
        convertView.setTag(position);

        // Rows are white by default and use a drawable when selected. Both cases are set every
        // time because rows are recycled.
        int backColor = android.R.color.white;

        if (selectedPositions.contains(position)) {
            fileId.setTextColor(ContextCompat.getColor(convertView.getContext(), R.color.selected_files_text_color));
            fileName.setTextColor(ContextCompat.getColor(convertView.getContext(), R.color.selected_files_text_color));
            fileDateTime.setTextColor(ContextCompat.getColor(convertView.getContext(), R.color.selected_files_text_color));
            backColor = R.drawable.hy_background_repeat_small;
        } else {
            fileId.setTextColor(ContextCompat.getColor(convertView.getContext(), R.color.text_color));
            fileName.setTextColor(ContextCompat.getColor(convertView.getContext(), R.color.text_color));
            fileDateTime.setTextColor(ContextCompat.getColor(convertView.getContext(), R.color.text_color));
        }

        convertView.setBackgroundResource(backColor);

        return convertView;
    }

    public AdapterView.OnItemClickListener itemClickListener = new AdapterView.OnItemClickListener() {
        @Override
        public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
            // Because idx is an Integer, remove(idx) calls List.remove(Object) and removes that
            // value. An int would remove by index instead.
            Integer idx = (Integer) view.getTag();
            if (selectedPositions.contains(idx)) {
                selectedPositions.remove(idx);
            } else {
                selectedPositions.add(idx);
            }
            notifyDataSetChanged();
        }
    };
}
