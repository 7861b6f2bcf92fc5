/*
 * Backs a list of LogKey entries held in a list supplied by the caller, and tracks one selected
 * row that is drawn bold in the highlight color. ArrayAdapter's own storage is left empty, so
 * getCount, getItem and getView all read the caller's list. The add, remove and update methods
 * change that list, keep the selection in step, then call notifyDataSetChanged so the view
 * redraws. serialize flattens the entries to one text string.
 */
package de.bririfen.flumos.adapter;

import android.content.Context;
import android.graphics.Typeface;
import android.support.v4.content.ContextCompat;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import de.bririfen.flumos.R;
import de.bririfen.flumos.logdb.LogKey;

import java.util.List;

public class AddressAdapter extends ArrayAdapter<LogKey> {

    /**
     * The same list object the caller passed in, so adds and removes here also change the caller's
     * list.
     */
    private final List<LogKey> addresses;

    /**
     * -1 means no row is selected, and getSelected then returns null.
     */
    private int selectedPosition = -1;

    public AddressAdapter(Context context, int resource, List<LogKey> objects) {
        // No objects are given to super, so the base adapter's storage stays empty and the
        // getCount and getItem overrides below supply the rows.
        super(context, resource);
        this.addresses = objects;
    }

    public LogKey removeSelected() {
        LogKey key = null;
        // If the selection is out of range, nothing is removed and null is returned.
        if (this.selectedPosition >= 0 && this.selectedPosition < addresses.size()) {
            key = addresses.remove(selectedPosition);
            this.notifyDataSetChanged();
        }
        // After the last entry is removed, the selection moves back to the new last row. Example:
        // with 3 entries and row 2 selected, removing it leaves size 2, so the selection becomes
        // 1. Removing the only entry gives -1.
        if (this.selectedPosition == this.addresses.size()) {
            selectedPosition--;
        }
        return key;
    }

    /**
     * There is no bounds check here; an out-of-range value just makes getSelected return null and
     * highlights no row.
     */
    public void selectPosition(int position) {
        this.selectedPosition = position;
        this.notifyDataSetChanged();
    }

    public void addAddress(LogKey key) {
        this.addresses.add(key);
        // A newly added entry becomes the selected one.
        this.selectedPosition = this.addresses.size() - 1;
        this.notifyDataSetChanged();
    }

    // Entries as "name,address", separated by ';'
    public String serialize() {
        // Example: entries ("a","1") and ("b","2") give "a,1;b,2"; an empty list gives "".
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < this.addresses.size(); i++) {
            if (i != 0) {
                sb.append(";");
            }
            sb.append(addresses.get(i).getName());
            sb.append(",");
            sb.append(addresses.get(i).getAddress());
        }
        return sb.toString();
    }

    /**
     * The selection must be in range, because List.get throws otherwise. The fields are copied
     * into the existing object, so the list keeps the same instance.
     */
    public void updateSelected(LogKey key) {
        this.addresses.get(this.selectedPosition).copyFrom(key);
        this.notifyDataSetChanged();
    }

    public LogKey getSelected(){
        if (this.selectedPosition >= 0 && this.selectedPosition < addresses.size()) {
            return addresses.get(this.selectedPosition);
        }
        return null;
    }

    public int getSelectedPosition() {
        return selectedPosition;
    }

    @Override
    public int getCount() {
        return addresses.size();
    }

    @Override
    public LogKey getItem(int position) {
        return addresses.get(position);
    }

    @Override
    public View getView(final int position, View convertView, ViewGroup parent) {

        // Recycled rows are reused, and a layout is inflated only when none is given.
        if (convertView == null) {
            LayoutInflater inflater = (LayoutInflater) getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            convertView = inflater.inflate(R.layout.listitem_address, null);
        }

        TextView addressName = (TextView) convertView.findViewById(R.id.textViewFileName);
        TextView addressAddr = (TextView) convertView.findViewById(R.id.textViewFileDateTime);

        convertView.setTag(position);

        LogKey key = getItem(position);
        addressName.setText(key.getName());
        addressAddr.setText(key.getAddress());

        // Both branches set the color because a recycled row may still carry another row's
        // highlight.
        int format = Typeface.NORMAL;
        if (position == selectedPosition) {
            addressName.setTextColor(ContextCompat.getColor(convertView.getContext(), R.color.selected_files_text_color));
            addressAddr.setTextColor(ContextCompat.getColor(convertView.getContext(), R.color.selected_files_text_color));
            format = Typeface.BOLD;
        } else {
            addressName.setTextColor(ContextCompat.getColor(convertView.getContext(), R.color.text_color));
            addressAddr.setTextColor(ContextCompat.getColor(convertView.getContext(), R.color.text_color));
        }
        // A null typeface with a style keeps the default font family in that style.
        addressName.setTypeface(null, format);
        addressAddr.setTypeface(null, format);

        return convertView;
    }
}
