/*
 * Highlights one button of a horizontal navigation bar at a time. The constructor collects each
 * child container and its first child icon, and select tints the chosen button pressed while
 * restoring the previous one.
 */
package de.bririfen.flumos.connection;

import android.graphics.PorterDuff;
import android.support.v4.content.ContextCompat;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;

import de.bririfen.flumos.R;

public class NavigationBar {
    private final ImageView[] icons;
    private final LinearLayout[] buttonContainers;
    private int selected;
    private int textColor;
    private int active;
    private int pressed;

    /**
     * Expects every child of the bar to be a LinearLayout whose first child is an ImageView; other
     * layouts fail the casts.
     */
    public NavigationBar(LinearLayout layout) {
        LinearLayout bar = (LinearLayout)layout.findViewById(R.id.navigation_buttonbar_container);
        buttonContainers = new LinearLayout[bar.getChildCount()];
        icons = new ImageView[bar.getChildCount()];
        for(int i = 0; i < bar.getChildCount(); i++) {
            icons[i] = (ImageView) ((ViewGroup) bar.getChildAt(i)).getChildAt(0);
            buttonContainers[i] = (LinearLayout)bar.getChildAt(i);
        }

        selected = 0;
        textColor = ContextCompat.getColor(bar.getContext(), R.color.text_color);
        active = ContextCompat.getColor(bar.getContext(), R.color.button_active);
        pressed = ContextCompat.getColor(bar.getContext(), R.color.button_down);
    }

    public int getSelected() {
        return selected;
    }

    public void select(int num) {
        // Out-of-range indexes are ignored. Selecting the current button again only reapplies its
        // tint.
        if(num < 0) return;
        if(num >= icons.length) return;
        icons[num].setColorFilter(textColor);
        buttonContainers[num].getBackground().setColorFilter(pressed, PorterDuff.Mode.MULTIPLY);

        if(num != selected) {
            icons[selected].setColorFilter(active);
            buttonContainers[selected].getBackground().clearColorFilter();
            selected = num;
        }
    }
}
