package de.bririfen.flumos.element;

import android.content.Context;
import android.text.Editable;
import android.text.InputType;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import de.bririfen.flumos.R;
import de.bririfen.flumos.configuration.CellFillToggle;
import de.bririfen.flumos.configuration.ConfigElement;
import de.bririfen.flumos.file.FileUtils;

import java.text.NumberFormat;
import java.text.ParseException;
import java.util.Arrays;
import java.util.Locale;

/**
 * Numeric input stored as a scaled integer of 1 to 4 bytes. With fExpansion 2, the input 12.34 is
 * stored as 1234.
 */
public class NumberInputElement extends ConfigElement {

    // parse input value as int or long according to datatype,
    // valid range is determined by signedness and data length
    // text is user visible and editable, not internal value

    private int fExpansion; // positive, exponent
    private final boolean isFloat;
    private boolean fSigned;
    private int length;
    private String displayText;

    public NumberInputElement(int expansion, boolean signed) {
        fExpansion = expansion;
        fSigned = signed;

        isFloat = fExpansion > 0; // exponent bigger 0 => float

        // Buffer for the widest type; setData decides how many bytes are actually used.
        data = new byte[4]; // value as int (enough for all datatypes)
    }

    private double parseInput(CharSequence input, Context context) {
        // Parse the input string into a double value
        String inputS = input.toString();
        // An empty field or a lone minus sign counts as 0, so starting to type a negative number
        // does not report an error.
        if (inputS.isEmpty() || (inputS.length() == 1 && inputS.charAt(0) == '-')) {
            inputS = "0"; // avoid parsing exception
        }

        inputS = inputS.replace(",", "."); // activity locale will produce ",", force it to "."

        // Returned when parsing fails. Double.MIN_VALUE is the smallest positive double, not the
        // most negative one.
        double temp = Double.MIN_VALUE;

        try {
            // Locale.ROOT makes "." the decimal separator, matching the comma replacement above.
            // parse stops at the first unparsable character, so "12abc" yields 12.
            NumberFormat format = NumberFormat.getInstance(Locale.ROOT);
            temp = format.parse(inputS).doubleValue();
        } catch (ParseException e) {
            e.printStackTrace();
            Toast.makeText(context, context.getString(R.string.number_format_error), Toast.LENGTH_LONG).show();

        }
        return temp;
    }

    private boolean applyValue(double value) {
        // apply double input value to data byte array
        // return true if value was accepted

        // Parse the input string into data bytes
        long full = (long) (value * Math.pow(10, fExpansion));

        // The range is inclusive. For unsigned 1 byte with expansion 1, input 25.6 becomes 256 and
        // is rejected.
        long[] minmax = getRange();
        boolean accepted = (full >= minmax[0]) && (full <= minmax[1]);

        if (accepted) {
            // set the value
            // For unsigned 32-bit values above Integer.MAX_VALUE the cast wraps, but the low 32
            // bits stay the same.
            data = FileUtils.intToBytes((int) full);
        } else {
            // set limit
            if (full < minmax[0]) {
                // Out-of-range input is still written, clamped to the nearest limit; the false
                // return lets the caller report it.
                data = FileUtils.intToBytes((int) minmax[0]);
            } else {
                data = FileUtils.intToBytes((int) minmax[1]);
            }
        }

        // displayText is regenerated from the stored bytes, not from the typed text.
        updateText(); // should result in same input value displayed

        return accepted;
    }

    /**
     * The range depends on length, which only setData sets. Before that, length is 0 and the
     * one-byte range applies. Signed 2 bytes gives -32768..32767; unsigned 4 bytes gives
     * 0..4294967295.
     */
    private long[] getRange() {
        long maxMask = (fSigned ? 127 : 255);
        long minMask = (fSigned ? -128 : 0);

        // generate bit mask
        for (int byteNr = 0; byteNr < length - 1; byteNr++) {
            maxMask = (maxMask << 8) | 255;
            minMask = (minMask << 8);
        }

        return new long[]{minMask, maxMask};
    }

    private void updateText() {
        long raw = fSigned ? FileUtils.bytesToInt(data) : FileUtils.bytesToInt(data) & 0xFFFFFFFFL;
        if (isFloat) {
            // Divides the stored integer back down. With expansion 2, 1234 becomes 12.34.
            double value = raw;
            value /= Math.pow(10, fExpansion); // apply expansion, but only allow positive exponent (float names)
            // %s prints Double.toString, so the stored value 100 with expansion 1 shows "10.0",
            // and values of 10^7 or more switch to the "1.0E7" form.
            displayText = String.format(Locale.ROOT, "%s", value);
        } else {
            displayText = String.format(Locale.getDefault(), "%d", raw);
        }
    }

    public void display(TextView aText) {
        aText.setText(displayText);
    }

    @Override
    public void setData(byte[] aArray) {
        // Arrays longer than 4 bytes are cut to 4. Bytes beyond length carry the sign of a signed
        // value, so a 1-byte -5 shows as -5; getData never returns them.
        // copy to own data array,
        // keep length locally to handle shorter data length from remote
        length = Math.min(aArray.length, data.length);
        System.arraycopy(aArray, 0, data, 0, length);
        Arrays.fill(data, length, data.length, (byte) (fSigned && aArray[length - 1] < 0 ? -1 : 0));
        updateText();
    }


    @Override
    protected View buildView(final Context context, LayoutInflater mInflater, ViewGroup parent) {
        // (re)generates text views
        View inflated = mInflater.inflate(isReadOnly()?R.layout.element_input_readonly:R.layout.element_input, parent, false);
        View cell = inflated.findViewById(R.id.element_input_container);
        final TextView text = cell.findViewById(R.id.element_input_text);
        TextView descriptionView = cell.findViewById(R.id.element_input_description);

        cell.setBackgroundResource(CellFillToggle.INSTANCE.nextCellDrawable());

        display(text);

        int inputType = InputType.TYPE_CLASS_NUMBER;
        if (isFloat) {
            inputType |= InputType.TYPE_NUMBER_FLAG_DECIMAL;
        }
        if (fSigned) {
            inputType |= InputType.TYPE_NUMBER_FLAG_SIGNED;
        }
        text.setInputType(inputType);

        TextView.OnEditorActionListener ime = new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView textView, int actionId, KeyEvent keyEvent) {
                if (actionId == EditorInfo.IME_ACTION_DONE) {
                    // On Done the field is reset to the stored value. Returning false keeps the
                    // default IME handling.
                    display(text);
                }
                return false;
            }
        };
        text.setOnEditorActionListener(ime);

        text.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                if (!hasFocus) {
                    // Leaving the field shows the stored, possibly clamped, value instead of the
                    // raw typing.
                    display(text);
                }
            }
        });

        text.addTextChangedListener(new TextWatcher() {

            int errorShown = 0; // set to 1 while an error is reported for the current change

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                double value = parseInput(s, context);
                if (value == Double.MIN_VALUE) { // invalid input
                    return; // accept invalid input
                }

                // apply input and revert if not accepted
                if (!applyValue(value)) {
                    // not accepted, error message and display limit
                    if (errorShown != 1) {
                        errorShown = 1;
                    }
                    // error message depends on type
                    long[] limit = getRange();
                    String message;
                    if (!isFloat) {
                        message = context.getString(R.string.invalid_value_interval, limit[0], limit[1]);
                    } else {
                        // The limits are scaled back to user units. Unsigned 1 byte with expansion
                        // 1 gives 0.0 to 25.5.
                        double[] limitF = {limit[0] / Math.pow(10, fExpansion), limit[1] / Math.pow(10, fExpansion)};
                        message = context.getString(R.string.invalid_value_interval_float, limitF[0], limitF[1]);
                    }
                    Toast.makeText(context, message, Toast.LENGTH_LONG).show();
                    // Setting the text re-enters this listener with the clamped value.
                    text.setText(displayText);
                    // setText moves the cursor to the start, so it is put back at the end.
                    if (text instanceof EditText) {
                        ((EditText) text).setSelection(text.length());
                    }
                }
            }

            @Override
            public void afterTextChanged(Editable s) {
                errorShown = 0;
            }
        });

        // Set text for description
        descriptionView.setText(getText());

        return cell;
    }

    @Override
    public byte[] getData() {
        // data array has max size, but returns data according to length
        byte[] result = new byte[length];
        // Returns only length bytes, so before setData this is an empty array.
        System.arraycopy(data, 0, result, 0, length);
        return result;
    }


    @Override
    public int getTotalSize() {
        int dataSize = 0;

        // Types not listed add no data bytes.
        switch (getType()) {
            case Int8Edit:
            case Uint8Edit:
                dataSize = 1;
                break;
            case Int16Edit:
            case Uint16Edit:
                dataSize = 2;
                break;
            case Int32Edit:
            case Uint32Edit:
                dataSize = 4;
                break;
        }

        return super.getTotalSize() + dataSize;
    }
}
