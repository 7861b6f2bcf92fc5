package de.bririfen.flumos.element;

import android.content.Context;
import android.text.Editable;
import android.text.InputFilter;
import android.text.InputType;
import android.text.TextWatcher;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import de.bririfen.flumos.R;
import de.bririfen.flumos.configuration.CellFillToggle;
import de.bririfen.flumos.configuration.ConfigElement;

import java.io.UnsupportedEncodingException;

/**
 * Text field stored as windows-1252 bytes in getInfo() bytes, where the last byte is kept for zero
 * termination.
 */
public class TextInputElement extends ConfigElement {

    private boolean isPassword;


    public TextInputElement(boolean aPassword) {
        super();
        this.isPassword = aPassword;
    }

    @Override
    protected View buildView(Context context, LayoutInflater mInflater, ViewGroup parent) {
        View inflated = mInflater.inflate(isReadOnly()?R.layout.element_input_readonly:R.layout.element_input, parent, false);

        View cell = inflated.findViewById(R.id.element_input_container);
        TextView editText = cell.findViewById(R.id.element_input_text);
        TextView descriptionView = cell.findViewById(R.id.element_input_description);


        cell.setBackgroundResource(CellFillToggle.INSTANCE.nextCellDrawable());

        Log.d("++", "createView: editText id: " + editText.getId());

        // Set text for description
        descriptionView.setText(getText());


        String dataString;
        try {
            // decode the stored bytes
            dataString = new String(data, "windows-1252");
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
            dataString = "";
        }
        // trim also strips the trailing zero padding, so "abc" followed by zero bytes shows as
        // "abc".
        editText.setText(dataString.trim());

        int maxTextLength = getInfo() - 1; // reserved space = max length + 1 additional byte for trailing zero termination char;
        // Info 0 or 1 still allows one character.
        maxTextLength = Math.max(maxTextLength, 1); // restrict to min 1

        // windows-1252 uses one byte per character, so the character limit equals the byte limit.
        // Characters outside the charset are encoded as '?'.
        InputFilter lengthFilter = new InputFilter.LengthFilter(maxTextLength);
        editText.setFilters(new InputFilter[]{lengthFilter});

        editText.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_NO_SUGGESTIONS);
        if (isPassword) {
            // setInputType replaces the previous value, so password fields lose the no-suggestions
            // flag.
            editText.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD);
        }

        editText.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence charSequence, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence charSequence, int start, int before, int count) {
                // Save the edited text in our data field whenever it changes

                try {
                    // A fresh zero-filled buffer on every change guarantees zero bytes after
                    // shorter text.
                    data = new byte[getInfo()];

                    // Convert characters back into data bytes, force translation into data byte array
                    byte[] dataBytes = charSequence.toString().getBytes("windows-1252");
                    // At most info-1 bytes are copied, so info 8 holds up to 7 characters plus a
                    // zero. With info 1 the single byte is filled and no terminator remains; with
                    // info 0 nothing is stored.
                    int maxTextLength = Math.min(Math.min(Math.max(data.length - 1, 1), data.length), dataBytes.length);
                    System.arraycopy(dataBytes, 0, data, 0, maxTextLength);

                } catch (UnsupportedEncodingException e) {
                    e.printStackTrace();
                }

            }

            @Override
            public void afterTextChanged(Editable s) {

            }
        });

        return cell;
    }


    @Override
    public int getTotalSize() {
        int dataSize = getInfo(); // reserved size, amount of bytes
        return super.getTotalSize() + dataSize;
    }
}
