/*
 * Animates a view inside a LinearLayout shrinking to nothing and growing back along one axis,
 * width or height, at 1dp per millisecond. A collapse swaps the view's layout params for
 * fixed-size ones with weight 0, animates that size down to 0, hides the view and returns the
 * measured size it started from. The caller keeps that size and passes it to the matching expand.
 * Expand shows the view, grows it back and, on the last frame, restores weight 1 with size 0 on
 * that axis. The Oriented helpers pick width in landscape and height otherwise.
 */
package de.bririfen.flumos.ui.utils;

import android.content.res.Configuration;
import android.util.Log;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.Transformation;
import android.widget.LinearLayout;

public class ExpandCollapseUtils {

    public static int collapseHorizontal(final View view) {
        // Measured width from the last layout pass; an unmeasured view gives 0, which is returned
        // and also becomes the duration.
        final int initialWidth = view.getMeasuredWidth();
        // The cast requires the view's params to be LinearLayout.LayoutParams.
        final LinearLayout.LayoutParams fieldSetLayoutParams = (LinearLayout.LayoutParams) view.getLayoutParams();

        Log.d("AnimationUtils", "collapseVertical (line 12); Value of initialHeight : " + initialWidth);
        Log.d("AnimationUtils", "collapseVertical (line 14); Value of v.getHeight() : " + view.getWidth());

        // Weight 0 with the current width as a fixed size keeps the view where it is, but lets
        // later width changes take effect instead of the weight. Margins are copied because the
        // new params start without them.
        LinearLayout.LayoutParams newWeightLayoutParams =
                new LinearLayout.LayoutParams(initialWidth, fieldSetLayoutParams.height, 0.0f);
        newWeightLayoutParams.setMargins(
                fieldSetLayoutParams.leftMargin,
                fieldSetLayoutParams.topMargin,
                fieldSetLayoutParams.rightMargin,
                fieldSetLayoutParams.bottomMargin);
        view.setLayoutParams(newWeightLayoutParams);

        Animation animation = new Animation() {
            @Override
            protected void applyTransformation(float interpolatedTime, Transformation t) {
                // On the final frame the view is hidden rather than set to 0 width. Earlier frames
                // shrink the width linearly, e.g. 300 px at time 0.25 gives 225 px.
                if (interpolatedTime == 1) {
                    view.setVisibility(View.GONE);
                } else {
                    view.getLayoutParams().width = initialWidth - (int) (initialWidth * interpolatedTime);
                    view.requestLayout();
                }
            }

            @Override
            public boolean willChangeBounds() {
                return true;
            }
        };

        // 1dp/ms
        animation.setDuration((int) (initialWidth / view.getContext().getResources().getDisplayMetrics().density));
        view.startAnimation(animation);

        // The caller must keep this value to pass to expandHorizontal or expandOriented later.
        return initialWidth;
    }

    public static int collapseOriented(LinearLayout layout, int orientation) {
        // Landscape collapses width and any other orientation collapses height. expandOriented
        // must get the same orientation, so that the returned size is applied on the same axis.
        if(orientation == Configuration.ORIENTATION_LANDSCAPE)
            return collapseHorizontal(layout);
        else
            return collapseVertical(layout);
    }

    public static void expandHorizontal(final View view, final int initialWidth) {
        Log.d("AnimationUtils", "expandVertical (line 42); Value of initialHeight : " + initialWidth);
        view.getLayoutParams().width = 1; // Set width to a low value to see the animation expanding the layout.
        view.setVisibility(View.VISIBLE);

        Animation animation = new Animation() {
            @Override
            protected void applyTransformation(float interpolatedTime, Transformation t) {
                if (interpolatedTime == 1.0f) {
                    // When animation is finished, switch back to weight layout params.
                    LinearLayout.LayoutParams fieldSetLayoutParams = (LinearLayout.LayoutParams) view.getLayoutParams();
                    LinearLayout.LayoutParams newWeightLayoutParams =
                        new LinearLayout.LayoutParams(0, fieldSetLayoutParams.height, 1.0f);
                    newWeightLayoutParams.setMargins(
                            fieldSetLayoutParams.leftMargin,
                            fieldSetLayoutParams.topMargin,
                            fieldSetLayoutParams.rightMargin,
                            fieldSetLayoutParams.bottomMargin);
                    view.setLayoutParams(newWeightLayoutParams);
                } else {
                    // Grows linearly from 0 towards initialWidth, relying on the weight-0 params
                    // left in place by collapseHorizontal.
                    view.getLayoutParams().width = (int) (initialWidth * interpolatedTime);
                }
                view.requestLayout();
            }

            @Override
            public boolean willChangeBounds() {
                return true;
            }
        };

        // 1dp/ms
        animation.setDuration((int) (initialWidth / view.getContext().getResources().getDisplayMetrics().density));
        view.startAnimation(animation);
    }

    public static void expandOriented(final View view, final int initialSize, int orientation) {
        if(orientation == Configuration.ORIENTATION_LANDSCAPE)
            expandHorizontal(view, initialSize);
        else
            expandVertical(view, initialSize);
    }

    /**
     * Same steps as collapseHorizontal, with height in place of width.
     */
    public static int collapseVertical(final View view) {
        final int initialHeight = view.getMeasuredHeight();
        final LinearLayout.LayoutParams fieldSetLayoutParams = (LinearLayout.LayoutParams) view.getLayoutParams();

        Log.d("AnimationUtils", "collapseVertical (line 12); Value of initialHeight : " + initialHeight);
        Log.d("AnimationUtils", "collapseVertical (line 14); Value of v.getHeight() : " + view.getHeight());

        LinearLayout.LayoutParams newWeightLayoutParams =
                new LinearLayout.LayoutParams(fieldSetLayoutParams.width, initialHeight, 0.0f);
        newWeightLayoutParams.setMargins(
                fieldSetLayoutParams.leftMargin,
                fieldSetLayoutParams.topMargin,
                fieldSetLayoutParams.rightMargin,
                fieldSetLayoutParams.bottomMargin);
        view.setLayoutParams(newWeightLayoutParams);

        Animation animation = new Animation() {
            @Override
            protected void applyTransformation(float interpolatedTime, Transformation t) {
                if (interpolatedTime == 1) {
                    view.setVisibility(View.GONE);
                } else {
                    // Example: 200 px at time 0.5 gives 100 px.
                    view.getLayoutParams().height = initialHeight - (int) (initialHeight * interpolatedTime);
                    view.requestLayout();
                }
            }

            @Override
            public boolean willChangeBounds() {
                return true;
            }
        };

        // 1dp/ms
        animation.setDuration((int) (initialHeight / view.getContext().getResources().getDisplayMetrics().density));
        view.startAnimation(animation);

        return initialHeight;
    }

    /**
     * Mirror of expandHorizontal for height; initialHeight should be the value collapseVertical
     * returned.
     */
    public static void expandVertical(final View view, final int initialHeight) {
        Log.d("AnimationUtils", "expandVertical (line 42); Value of initialHeight : " + initialHeight);
        view.getLayoutParams().height = 1; // Set height to a low value to see the animation expanding the layout.
        view.setVisibility(View.VISIBLE);

        Animation animation = new Animation() {
            @Override
            protected void applyTransformation(float interpolatedTime, Transformation t) {
                if (interpolatedTime == 1.0f) {
                    // When animation is finished, switch back to weight layout params.
                    LinearLayout.LayoutParams fieldSetLayoutParams = (LinearLayout.LayoutParams) view.getLayoutParams();
                    LinearLayout.LayoutParams newWeightLayoutParams =
                            new LinearLayout.LayoutParams(fieldSetLayoutParams.width, 0, 1.0f);
                    newWeightLayoutParams.setMargins(
                            fieldSetLayoutParams.leftMargin,
                            fieldSetLayoutParams.topMargin,
                            fieldSetLayoutParams.rightMargin,
                            fieldSetLayoutParams.bottomMargin);
                    view.setLayoutParams(newWeightLayoutParams);
                } else {
                    view.getLayoutParams().height = (int) (initialHeight * interpolatedTime);
                }
                view.requestLayout();
            }

            @Override
            public boolean willChangeBounds() {
                return true;
            }
        };

        // 1dp/ms
        animation.setDuration((int) (initialHeight / view.getContext().getResources().getDisplayMetrics().density));
        view.startAnimation(animation);
    }

}
