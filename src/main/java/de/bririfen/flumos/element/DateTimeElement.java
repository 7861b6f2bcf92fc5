/*
 * Edits a 4-byte timestamp counted in seconds and shows it on a button as a date or a time,
 * depending on dateOnly. Tapping the button opens a picker that starts at the stored value. OK
 * writes the picked seconds back as bytes and relabels the button. buildView must run before the
 * picker is used, because updateText relies on the button and format it assigns.
 */
package de.bririfen.flumos.element;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import de.bririfen.flumos.R;
import de.bririfen.flumos.configuration.CellFillToggle;
import de.bririfen.flumos.configuration.ConfigElement;
import de.bririfen.flumos.dialog.DateTimePickerDialog;
import de.bririfen.flumos.file.FileUtils;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

public class DateTimeElement extends ConfigElement {

    /**
     * Assigned in buildView together with button; both are null until then.
     */
    private SimpleDateFormat format;
    private boolean dateOnly;
    private Button button;

    public DateTimeElement(boolean aDateOnly) {
        dateOnly = aDateOnly;
    }

    private void showPicker(Context context) {
        // The picker starts at the currently stored time, converted to a Date by getDate.
        final DateTimePickerDialog dialog = new DateTimePickerDialog(context, dateOnly, getDate());
        dialog.configure(null, (dateOnly ? R.drawable.ic_date_range : R.drawable.ic_access_time),(dateOnly ? context.getString(R.string.pick_date) : context.getString(R.string.pick_time)));
        dialog.show();
        dialog.setNegativeButton(context.getString(R.string.cancel), new View.OnClickListener() {
            public void onClick(View v) {
                dialog.dismiss();
            }
        });
        dialog.setPositiveButton(context.getString(R.string.ok), new View.OnClickListener() {
            public void onClick(View v) {
                // The picker's seconds are packed into 4 bytes. updateText then redraws the label
                // through getDate, which reads data.
                setData(FileUtils.intToBytes(dialog.getTimeInSeconds()));
                updateText();
                dialog.dismiss();
            }
        });
    }
    private Date getDate() {
        // time value in data is in seconds, we need milliseconds
        long currentTime = FileUtils.bytesToInt(data);
        // The stored value is in seconds, but Date needs milliseconds; e.g. a stored 86400 becomes
        // 86,400,000 ms, one day after the epoch. The multiply is done on the long, so it does not
        // overflow int.
        currentTime *= 1000;
        return new Date(currentTime);
    }

    private void updateText() {
        button.setText(format.format(getDate()));
    }

    @Override
    protected View buildView(Context aAppContext, LayoutInflater mInflater, ViewGroup parent) {
        View inflated = mInflater.inflate(R.layout.element_datetime, parent, false);
        View cell = inflated.findViewById(R.id.element_datetime_container);
        TextView descriptionView = cell.findViewById(R.id.element_input_description);

        button = cell.findViewById(R.id.element_datetime_button);
        cell.setBackgroundResource(CellFillToggle.INSTANCE.nextCellDrawable());
        // When the element is read-only the button is disabled, so the picker can never open.
        button.setEnabled(!isReadOnly());
        // Set text for description
        descriptionView.setText(getText());

        String pattern;
        if (dateOnly) {
            pattern = "dd.MM.yyyy";
        } else {
            // The seconds field is the literal "00", so any seconds in the value are never shown.
            pattern = "HH:mm:00";
        }
        // Formats in the device's default locale.
        format = new SimpleDateFormat(pattern, Locale.getDefault());
        updateText();

        button.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View aView) {
                showPicker(aView.getContext());
            }
        });

        return cell;
    }

    @Override
    public int getTotalSize() {
        return super.getTotalSize() + 4; // Message size + 4 bytes data
    }
}
