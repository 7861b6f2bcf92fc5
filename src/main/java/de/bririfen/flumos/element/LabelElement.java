/*
 * Shows the element's text in a layout chosen from the info value. List items always use the
 * list-item layout. Otherwise info 0 and 3 give the default layout, 1 the title layout and 2 the
 * subtitle layout, and any other value falls back to the list-item layout. The returned view is
 * the label TextView, not the inflated root.
 */
package de.bririfen.flumos.element;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import de.bririfen.flumos.R;
import de.bririfen.flumos.configuration.ConfigElement;
import de.bririfen.flumos.configuration.ElementType;

public class LabelElement extends ConfigElement {
    @Override
    protected View buildView(Context aAppContext, LayoutInflater mInflater, ViewGroup parent) {

        // style first holds the raw info value and is then reused for the chosen layout resource
        // id.
        int style = getInfo();
        boolean isAlertBox = (style & 0x40) == 0x40;

        if (getType().equals(ElementType.ListItem)) {
            style = R.layout.element_listitem;
        } else {
            // The switch compares the whole info value, so a value with extra bits set, e.g. 0x41,
            // matches no case and falls to the default.
            switch (style) {
                case 0x01:
                    style = R.layout.element_label_title;
                    break;
                case 0x00:
                    style = R.layout.element_label_default;
                    break;
                case 0x02:
                    style = R.layout.element_label_subtitle;
                    break;
                case 0x03:
                    style = R.layout.element_label_default;
                    break;
                default:
                    // unknown styles fall back to the list item layout
                    style = R.layout.element_listitem;
                    break;
            }
        }

        View cell = mInflater.inflate(style, parent, false);

        TextView textView = cell.findViewById(R.id.element_label);
        textView.setText(getText());

        return textView;
    }

    @Override
    public int getTotalSize() {
        return super.getTotalSize();
    }
}
