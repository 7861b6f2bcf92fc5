/*
 * Shows a button with the element's text. A click passes the info value as a byte to the
 * configuration manager, either to save the elements (reverse) or to request a dialog section. The
 * reverse mode is fixed at construction.
 */
package de.bririfen.flumos.element;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;

import de.bririfen.flumos.R;
import de.bririfen.flumos.configuration.ConfigElement;
import de.bririfen.flumos.configuration.ConfigurationManager;

public class LinkElement extends ConfigElement {

    private boolean reverse;

    public LinkElement(boolean aReverse) {
        reverse = aReverse;
    }

    @Override
    protected View buildView(Context aAppContext, LayoutInflater mInflater, ViewGroup parent) {
        View cell = mInflater.inflate(R.layout.element_link, parent, false);

        Button button = cell.findViewById(R.id.element_link);

        button.setText(getText());

        button.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (reverse) {
                    // The cast keeps the low 8 bits, so an info of 200 is passed as -56.
                    ConfigurationManager.INSTANCE.saveElements((byte) getInfo());
                } else {
                    ConfigurationManager.INSTANCE.requestDialogSection((byte) getInfo());
                }
            }
        });

        // The button itself is returned, not the inflated cell.
        return button;
    }

    @Override
    public int getTotalSize() {
        return super.getTotalSize();
    }
}
