/*
 * Keeps two buttons and the pager's pages in step with scrolling. The button on the side of the
 * current page is darkened by a multiply colour filter, and the page nearest the scroll position
 * gets a fade alpha.
 */
package de.bririfen.flumos.ui.utils;

import android.content.Context;
import android.graphics.PorterDuff;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.content.ContextCompat;
import android.support.v4.view.ViewPager;
import android.widget.Button;

import de.bririfen.flumos.R;
import de.bririfen.flumos.logs.Fadeable;

public class ButtonPageListener implements ViewPager.OnPageChangeListener {
    private final FragmentPagerAdapter fragments;
    private final Button leftButton;
    private final Button rightButton;
    int inactiveColor;

    public ButtonPageListener(Context context, FragmentPagerAdapter fragments, Button leftButton, Button rightButton) {
        this.fragments = fragments;
        this.leftButton = leftButton;
        this.rightButton = rightButton;

        ContextCompat.getColor(context, R.color.tabbutton_active);
        inactiveColor = ContextCompat.getColor(context, R.color.button_down);
        // Applying page 0 here gives the buttons their starting tint before any page change.
        onPageSelected(0);
    }

    @Override
    public void onPageScrollStateChanged(int state) {

    }

    @Override
    public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
        // c shifts the index by one once positionOffset reaches 0.5. dst is capped at 0.35. Example:
        // positionOffset 0.8 gives dst 0.2 and alpha 0.4.
        int c = Math.round(positionOffset);
        float dst = Math.abs(c - positionOffset);

        if(dst > 0.35f)
            dst = 0.35f;

        float alpha = 1.0f - (dst * 3.0f);

        ((Fadeable)fragments.getItem(position + c)).setFadeAlpha(alpha);
    }

    @Override
    public void onPageSelected(int position) {
        // Only two states exist: page 0 tints the left button, and any other page tints the right
        // one.
        if(position == 0) {
            leftButton.getBackground().setColorFilter(inactiveColor, PorterDuff.Mode.MULTIPLY);
            rightButton.getBackground().clearColorFilter();
        } else {
            rightButton.getBackground().setColorFilter(inactiveColor, PorterDuff.Mode.MULTIPLY);
            leftButton.getBackground().clearColorFilter();
        }
    }
}
