/*
 * Groups its child elements into one cell. Each child is inflated into the divider's linear
 * container, and its first inner view and its background are stripped so the children read as one
 * block. getData concatenates the children's serialized bytes in child order. The size of the
 * result comes from getTotalSize, which here defers unchanged to the base element.
 */
package de.bririfen.flumos.element;

import android.content.Context;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import de.bririfen.flumos.R;
import de.bririfen.flumos.configuration.ConfigElement;

import java.util.Arrays;

public class DividerElement extends ConfigElement {

    @Override
    protected View buildView(Context aAppContext, LayoutInflater mInflater, ViewGroup parent) {
        View inflated = mInflater.inflate(R.layout.element_divider, parent, false);
        View cell = inflated.findViewById(R.id.element_divider_container);

        // With no children, only the empty divider layout is returned.
        if (getChildren().size() > 0) {
            // Because of its child elements, this is a linearlayout
            LinearLayout wrapperView = cell.findViewById(R.id.element_divider_link_container);

            // In this linearlayout each of the child elements will be wrapped into one new layout

            for (ConfigElement wrapped : getChildren()) {
                // The child is inflated against wrapperView and then attached explicitly further
                // down.
                View wrappedView = wrapped.inflate(aAppContext, mInflater, wrapperView);

                if (wrappedView instanceof LinearLayout) {
                    LinearLayout textChild = (LinearLayout) wrappedView;
                    // Only children whose root is a non-empty LinearLayout are restyled; others
                    // are added as they are.
                    if (textChild.getChildCount() > 0) {
                        textChild.getChildAt(0).setVisibility(View.GONE); // hide the 'divider'-line of the linear layout

                        wrappedView.setBackgroundResource(0);
                        // This is set again for every qualifying child, which leaves the same
                        // background each time.
                        wrapperView.setBackgroundResource(R.drawable.configuration_cell_nofill);
                    }
                }

                wrapperView.addView(wrappedView);
            }
        }

        return cell;
    }

    @Override
    public byte[] getData() {
        // Children are written back to back; e.g. children of 3 and 5 bytes land at offsets 0 and
        // 3. System.arraycopy throws if a child's getData is shorter than its getTotalSize, or if
        // the children's sizes add up to more than this array.
        byte[] totalData = new byte[getTotalSize()];
        int offset = 0;

        for (final ConfigElement element : getChildren()) {
            int len = element.getTotalSize();
            System.arraycopy(element.getData(), 0, totalData, offset, len);
            // getData is called a second time here just for the log output.
            Log.d("Divider", "getDataAsBytes: writing bytes " + Arrays.toString(element.getData()));
            offset += len;
        }
        return totalData;
    }

    @Override
    public int getTotalSize() {
        return super.getTotalSize();
    }
}
