// A small stand-in for MPAndroidChart 2.x, written for this project. Not the real library: it
// holds only the members this app calls.
package com.github.mikephil.charting.components;

public class XAxis {

    public enum XAxisPosition {
        BOTH_SIDED
    }

    /**
     * This starts null, so the labels go only below the chart; MPAndroidChart's default is TOP.
     */
    private XAxisPosition position;

    public void setPosition(XAxisPosition position) {
        this.position = position;
    }

    public XAxisPosition getPosition() {
        return position;
    }
}
