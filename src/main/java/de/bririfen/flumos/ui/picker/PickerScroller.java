/*
 * Moves a scroll position over time in one of two modes: a timed move from startScroll (mode 0) or
 * a decelerating fling from startFling (mode 1). Each start sets the start point, end point,
 * duration and start time. The caller then calls computeScrollOffset once per frame, which updates
 * currX and currY from the elapsed animation time, and reads the Y getters. finished stops
 * updates, and it turns true when time runs out or when a fling reaches its end point.
 */
package de.bririfen.flumos.ui.picker;

import android.content.Context;
import android.view.ViewConfiguration;
import android.view.animation.AnimationUtils;
import android.view.animation.Interpolator;

public class PickerScroller {

    private int mode;
    private int startX;
    private int startY;
    private int finalX;
    private int finalY;
    private int minX;
    private int maxX;
    private int minY;
    private int maxY;
    private int currX;
    private int currY;
    private long startTime;
    private int duration;
    private float durationReciprocal;
    private float deltaX;
    private float deltaY;
    private boolean finished;
    private Interpolator interpolator;
    private final float ppi;
    private float flingFriction;
    /**
     * Equals log(0.75) / log(0.9), about 2.73; startFling derives the fling duration and distance
     * from it.
     */
    private static float decelExponent = (float) (Math.log(0.75) / Math.log(0.9));
    private float initialVelocity;
    private boolean flywheel;

    private static float splineP1 = 0.4f;
    private static float splineP2 = 1.0f - splineP1;

    // Fling animation
    private static final float[] splineTable = new float[101];

    static {
        // For each t = i / 100, bisects x in [x0, 1] until the curve value tx is within 0.00001 of
        // t, then stores the distance value for that x. x0 is not reset between steps, so each
        // search starts at the last solution, which relies on t only growing.
        int i = 0;
        float x0 = 0.0f;
        while (i <= 100) {
            float t = i / 100.0f;
            float x1 = 1.0f;
            while(true) {
                float x = x0 + (x1 - x0) / 2.0f;
                float u = 1.0f - x;
                float tx = 3.0f * x * u * (u * splineP1 + x * splineP2) + x * x * x;
                if (Math.abs(tx - t) < 0.00001) {
                    splineTable[i] = 3.0f * x * u + x * x * x;
                    break;
                }
                if (tx > t) {
                    x1 = x;
                } else {
                    x0 = x;
                }
            }
            i++;
        }
        // Pinned to exactly 1, the full distance fraction.
        splineTable[100] = 1.0f;

        splineScale = 8.0f;
        // splineNorm must be 1 while splineInterpolation(1) runs, so that its reciprocal makes
        // splineInterpolation(1) return exactly 1. Both fields are declared below without
        // initializers, so these values are not overwritten.
        splineNorm = 1.0f;
        splineNorm = 1.0f / splineInterpolation(1.0f);
    }

    private static float splineScale;
    private static float splineNorm;

    private float computeDeceleration(float friction) {
        return ppi * 386.0878f * friction;
    }

    static float splineInterpolation(float x) {
        float eDamp;
        final float t = x * splineScale;
        // x is scaled by 8. Below t = 1 one curve applies and from t = 1 on another does, and both
        // give about 0.368 at t = 1.
        if (t < 1.0f) {
            eDamp = t - (1.0f - (float) Math.exp(-t));
        } else {
            eDamp = (1.0f - (float) Math.exp(1.0f - t)) * 0.63212055f + 0.36787945f;
        }
        return eDamp * splineNorm;
    }

    public PickerScroller(Context context, Interpolator interpolator) {
        this(context, interpolator, true);
    }

    /**
     * Create a Scroller with the specified interpolator. If the interpolator is null, the default
     * (viscous) interpolator will be used.
     */
    public PickerScroller(Context context, Interpolator interpolator, boolean flywheel) {
        finished = true;
        this.interpolator = interpolator;
        ppi = context.getResources().getDisplayMetrics().density * 160.0f;
        flingFriction = computeDeceleration(ViewConfiguration.getScrollFriction());
        this.flywheel = flywheel;
    }

    public void startScroll(int startX, int startY, int dx, int dy, int duration) {
        mode = 0;
        finished = false;
        this.duration = duration;
        startTime = AnimationUtils.currentAnimationTimeMillis();
        this.startX = startX;
        this.startY = startY;
        finalX = startX + dx;
        finalY = startY + dy;
        deltaX = dx;
        deltaY = dy;
        // A duration of 0 makes this Infinity, but computeScrollOffset then skips the timed branch
        // and jumps straight to the end point.
        durationReciprocal = 1.0f / this.duration;
    }

    public void startFling(int startX, int startY, int velocityX, int velocityY, int minX, int maxX, int minY, int maxY) {
    	// Continue a scroll or fling in progress
        if (flywheel && !finished) {
            // Read before startTime is reset below, because it depends on the time passed in the
            // current motion. The old speed is split along the current direction and added only
            // when both axis signs match the new fling.
            float oldVel = getCurrentVelocity();
            float dx = (finalX - this.startX);
            float dy = (finalY - this.startY);
            float hyp = (float) Math.sqrt(dx * dx + dy * dy);
            float ndx = dx / hyp;
            float ndy = dy / hyp;
            float oldVelocityX = ndx * oldVel;
            float oldVelocityY = ndy * oldVel;
            if (Math.signum(velocityX) == Math.signum(oldVelocityX) && Math.signum(velocityY) == Math.signum(oldVelocityY)) {
                velocityX += oldVelocityX;
                velocityY += oldVelocityY;
            }
        }

        mode = 1;
        finished = false;
        float velocity = (float) Math.sqrt(velocityX * velocityX + velocityY * velocityY);
        initialVelocity = velocity;
        // Example: velocity 2000 gives 0.4 * 2000 / 800 = 1, so duration is 1000 ms and
        // totalDistance below is 800 px. Velocity 0 makes both 0, so the end point is the start
        // point clamped to the bounds.
        duration = (int) (1000.0f * Math.exp(Math.log(splineP1 * velocity / 800.0f) / (decelExponent  - 1.0)));
        startTime = AnimationUtils.currentAnimationTimeMillis();
        this.startX = startX;
        this.startY = startY;
        float coeffX = velocity == 0 ? 1.0f : velocityX / velocity;
        float coeffY = velocity == 0 ? 1.0f : velocityY / velocity;
        float totalDistance = (int) (800.0 * Math.exp((decelExponent  / (decelExponent  - 1.0)) * Math.log(splineP1 * velocity / 800.0f)));
        this.minX = minX;
        this.maxX = maxX;
        this.minY = minY;
        this.maxY = maxY;
        finalX = startX + Math.round(coeffX * totalDistance);
        // min is applied after max, so the min bound wins if it exceeds the max.
        finalX = Math.min(finalX, this.maxX);
        finalX = Math.max(finalX, this.minX);
        finalY = startY + Math.round(totalDistance * coeffY);
        finalY = Math.min(finalY, this.maxY);
        finalY = Math.max(finalY, this.minY);
    }
    
    public final void setFinished(boolean finished) {
        this.finished = finished;
    }

    public boolean computeScrollOffset() {
    	if (finished) {
            return false;
        }
        int timePassed = (int)(AnimationUtils.currentAnimationTimeMillis() - startTime);
        if (timePassed < duration) {
            switch (mode) {
            case 0:
                float sc = timePassed * durationReciprocal;

                if (interpolator == null)
                    sc = splineInterpolation(sc);
                else
                    sc = interpolator.getInterpolation(sc);
                currX = startX + Math.round(sc * deltaX);
                currY = startY + Math.round(sc * deltaY);
                break;
            case 1:
                float timeCoefficient = (float) timePassed / duration;
                // timePassed < duration keeps timeCoefficient below 1, so index is at most 99 and
                // index + 1 stays inside the table. The distance fraction is then interpolated
                // linearly between those two entries.
                int index = (int) (timeCoefficient * 100.0f);
                float timeFirst = index / 100.0f;
                float timeNextMinusFirst = ((index + 1) / 100.0f) - timeFirst;
                float distanceCoefficient = splineTable[index];
                distanceCoefficient += (timeCoefficient - timeFirst) / timeNextMinusFirst * (splineTable[index + 1] - distanceCoefficient);

                currX = startX + Math.round(distanceCoefficient * (finalX - startX));
                currX = Math.min(currX, maxX);
                currX = Math.max(currX, minX);

                currY = startY + Math.round(distanceCoefficient * (finalY - startY));
                currY = Math.min(currY, maxY);
                currY = Math.max(currY, minY);

                // A fling can finish early once clamping holds both coordinates at the end point.
                if (currX == finalX && currY == finalY) {
                    setFinished(true);
                }
                break;
            }
        } else {
            // Past the duration the position snaps to the end. This call still returns true, and
            // the next one returns false.
            currX = finalX;
            currY = finalY;
            setFinished(true);
        }
        return true;
    }

    public float getCurrentVelocity() {
        // Falls linearly from initialVelocity, by flingFriction / 2000 for each millisecond since
        // the last start.
        return initialVelocity - (flingFriction * timePassed()) / 2000.0f;
    }

    public int timePassed() {
        return (int)(AnimationUtils.currentAnimationTimeMillis() - startTime);
    }

    public final int getCurrY() {
        return currY;
    }

    public final int getFinalY() {
        return finalY;
    }

    public final int getStartY() {
        return startY;
    }

    public final boolean isFinished() {
        return finished;
    }
}
