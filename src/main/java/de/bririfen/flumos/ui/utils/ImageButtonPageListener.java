/*
 * Tints two image buttons by pager position and fades the page nearest the scroll position, using
 * the same alpha rule as ButtonPageListener.
 */
package de.bririfen.flumos.ui.utils;

import android.content.Context;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.content.ContextCompat;
import android.support.v4.view.ViewPager;
import android.widget.ImageButton;

import de.bririfen.flumos.R;
import de.bririfen.flumos.logs.Fadeable;

public class ImageButtonPageListener implements ViewPager.OnPageChangeListener {
    private final FragmentPagerAdapter fragments;
    private final ImageButton leftButton;
    private final ImageButton rightButton;
    int inactiveColor;
    int activeColor;

    public ImageButtonPageListener(Context context, FragmentPagerAdapter fragments, ImageButton leftButton, ImageButton rightButton) {
        this.fragments = fragments;
        this.leftButton = leftButton;
        this.rightButton = rightButton;

        activeColor = ContextCompat.getColor(context, R.color.button_active);
        // No tint is set here; the buttons keep their look until onPageSelected first runs.
        inactiveColor = ContextCompat.getColor(context, R.color.button_inactive);
    }

    @Override
    public void onPageScrollStateChanged(int state) {

    }

    @Override
    public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
        // c shifts the index by one once positionOffset reaches 0.5. dst is the distance from the
        // nearest whole number, capped at 0.35. Example: positionOffset 0.2 gives alpha 0.4.
        int c = Math.round(positionOffset);
        float dst = Math.abs(c - positionOffset);

        if(dst > 0.35f)
            dst = 0.35f;

        float alpha = 1.0f - (dst * 3.0f);

        ((Fadeable)fragments.getItem(position + c)).setFadeAlpha(alpha);
    }

    @Override
    public void onPageSelected(int position) {
        // Left is inactive on the first page and right on the last. With a single page, position 0
        // is both, so both buttons are inactive; middle pages leave both active.
        int maxSize = fragments.getCount() - 1;
        leftButton.setColorFilter(position == 0 ? inactiveColor : activeColor);
        rightButton.setColorFilter(position == maxSize ? inactiveColor : activeColor);
    }
}
