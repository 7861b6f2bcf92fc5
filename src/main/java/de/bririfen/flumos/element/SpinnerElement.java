/*
 * Offers a single choice among the element's own child elements, shown in a Spinner whose rows are
 * inflated from each child. The chosen index is stored in the first data byte. buildView creates
 * the adapter and sets the spinner field that the drop-down code reads.
 */
package de.bririfen.flumos.element;

import android.app.AlertDialog;
import android.content.Context;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Spinner;
import android.widget.TextView;

import de.bririfen.flumos.R;
import de.bririfen.flumos.configuration.CellFillToggle;
import de.bririfen.flumos.configuration.ConfigElement;

import java.lang.reflect.Field;
import java.util.List;

public class SpinnerElement extends ConfigElement {
    /**
     * Assigned in buildView; the inner adapter reads it when building drop-down rows.
     */
    private Spinner spinner;

    /**
     * Non-static inner class, so it can reach the enclosing element's spinner field.
     */
    class SpinnerAdapter extends ArrayAdapter<ConfigElement> {
        public SpinnerAdapter(Context context, int resource, List<ConfigElement> objects) {
            super(context, resource, objects);
        }

        @Override
        public View getDropDownView(final int position, final View convertView, final ViewGroup parent) {
            // Runs only when no recycled view is passed. It reads Spinner's private mPopup field,
            // then that object's own mPopup field. If the result is an AlertDialog, the dialog is
            // made to cancel on a touch outside. A missing field or blocked access is caught and
            // printed, and the row is still built.
            if (convertView == null) {
                try {
                    Field popup;
                    popup = Spinner.class.getDeclaredField("mPopup");
                    if (popup != null && spinner != null) {
                        popup.setAccessible(true);
                        Object popupWindow = popup.get(spinner);
                        if (popupWindow != null) {
                            Field mPopup = popupWindow.getClass().getDeclaredField("mPopup");
                            if (mPopup != null) {
                                mPopup.setAccessible(true);
                                Object mPopupWindow = mPopup.get(popupWindow);
                                if (mPopupWindow != null && mPopupWindow instanceof AlertDialog) {
                                    ((AlertDialog) mPopupWindow).setCanceledOnTouchOutside(true);
                                }
                            }
                        }
                    }
                } catch (NoSuchFieldException e) {
                    e.printStackTrace();
                } catch (IllegalAccessException e) {
                    e.printStackTrace();
                }
            }
            // A fresh view is inflated from the child every time; convertView is never reused.
            ConfigElement element = getItem(position);
            return element.inflate(getContext(), (LayoutInflater) getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE), parent);
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            ConfigElement element = getItem(position);
            View inflatedElement = element.inflate(getContext(), (LayoutInflater) getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE), parent);
            // Strips padding and wraps the width for the collapsed spinner display. This needs the
            // inflated view to carry layout params, or getLayoutParams().width throws
            // NullPointerException.
            inflatedElement.setPadding(0, 0, 0, 0);
            inflatedElement.getLayoutParams().width = ViewGroup.LayoutParams.WRAP_CONTENT;
            return inflatedElement;
        }
    }

    @Override
    protected View buildView(Context aAppContext, LayoutInflater mInflater, ViewGroup parent) {
        View inflated = mInflater.inflate(R.layout.element_spinner, parent, false);
        View cell = inflated.findViewById(R.id.element_spinner_container);

        TextView descriptionView = cell.findViewById(R.id.element_spinner_description);
        spinner = cell.findViewById(R.id.element_spinner);

        descriptionView.setText(getText());

        cell.setBackgroundResource(CellFillToggle.INSTANCE.nextCellDrawable());

        // The layout id is handed to ArrayAdapter, but getView and getDropDownView are both
        // overridden, so rows come from the children's own inflate.
        SpinnerAdapter spinnerArrayAdapter = new SpinnerAdapter(aAppContext, R.layout.element_checkbox, getChildren());

        spinner.setAdapter(spinnerArrayAdapter);
        // With empty data, the spinner keeps its default selection and the listener writes
        // nothing.
        if (data.length > 0) {
            // A stored -1 reads as 255; with fewer items it is ignored and the default selection
            // stays.
            int state = data[0] & 0xFF; // read back unsigned, as the listener writes it
            if (state < spinner.getCount()) {
                spinner.setSelection(state);
            }
        }
        // A read-only element cannot open the drop-down.
        spinner.setClickable(!isReadOnly());

        // put the selected index back into our data array
        spinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> adapterView, View view, int position, long id) {
                if (data.length > 0) {
                    // The cast keeps only the low 8 bits, so position 256 would be stored as 0.
                    data[0] = (byte) position;
                }
            }

            @Override
            public void onNothingSelected(AdapterView<?> adapterView) {
                // Only logs; data keeps the last selected index.
                Log.d("++", "onNothingSelected: ");
            }
        });

        return cell;
    }

    @Override
    public int getTotalSize() {
        return super.getTotalSize() + 1; // Message size + 1 byte data
    }

}
