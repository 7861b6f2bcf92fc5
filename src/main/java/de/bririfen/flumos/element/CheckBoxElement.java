/*
 * Keeps one on/off byte for the element, shows it as a checkbox cell with a separate description,
 * and writes each toggle back into that byte so getData returns the current choice. setData reads
 * only the first byte, and the state is stored as 1 for checked and 0 for unchecked.
 */
package de.bririfen.flumos.element;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.TextView;

import de.bririfen.flumos.R;
import de.bririfen.flumos.configuration.CellFillToggle;
import de.bririfen.flumos.configuration.ConfigElement;

public class CheckBoxElement extends ConfigElement {


    private byte state = 0; // 0 == false

    @Override
    public void setData(byte[] aData) {
        // aData needs at least one byte, or this throws ArrayIndexOutOfBoundsException; any
        // further bytes are ignored.
        state = aData[0];
    }


    @Override
    protected View buildView(Context aAppContext, LayoutInflater mInflater, ViewGroup parent) {
        View cell = mInflater.inflate(R.layout.element_input_checkbox, parent, false);

        final CheckBox checkbox = cell.findViewById(R.id.element_checkbox);
        // Only exactly 1 counts as checked, so a stored 2 or -1 shows unchecked and becomes 0 or 1
        // after the first toggle.
        checkbox.setChecked(state == 1);
        // The label comes from the separate description TextView.
        checkbox.setText("");

        cell.setBackgroundResource(CellFillToggle.INSTANCE.nextCellDrawable());

        // put the checked state back into our data array
        checkbox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                state = (byte) (isChecked ? 1 : 0);
            }
        });


        // swap checkbox icons to put text on right
        Drawable originalIcon = checkbox.getCompoundDrawables()[2];
        // getCompoundDrawables returns left, top, right, bottom, so index 2 is the right-hand
        // drawable moved to the left slot.
        checkbox.setCompoundDrawables(originalIcon, null, null, null);

        // Set text for description
        TextView textView = cell.findViewById(R.id.element_input_description);
        textView.setText(getText());

        return cell;
    }


    @Override
    public byte[] getData() {
        // Always one byte long, matching the single data byte counted in getTotalSize.
        return new byte[]{state};
    }

    @Override
    public int getTotalSize() {
        return super.getTotalSize() + 1; // Message size + 1 byte data
    }

}
