// A small stand-in for MPAndroidChart 2.x, written for this project. Not the real library: it
// holds only the members this app calls.
package com.github.mikephil.charting.components;

public class Legend {

    public enum LegendPosition {
        ABOVE_CHART_CENTER
    }

    private LegendPosition position;
    private float textSize = 10f;

    public void setPosition(LegendPosition position) {
        this.position = position;
    }

    public LegendPosition getPosition() {
        return position;
    }

    /**
     * The size is in dp.
     */
    public void setTextSize(float size) {
        // MPAndroidChart clamps this to 6 to 24 dp; this stub keeps any value.
        textSize = size;
    }

    public float getTextSize() {
        return textSize;
    }
}
