// A small stand-in for MPAndroidChart 2.x, written for this project. Not the real library: it
// holds only the members this app calls.
package com.github.mikephil.charting.data;

public class Entry {

    private final float val;
    private int xIndex;

    public Entry(float val, int xIndex) {
        this.val = val;
        this.xIndex = xIndex;
    }

    public float getVal() {
        return val;
    }

    public int getXIndex() {
        return xIndex;
    }

    public void setXIndex(int xIndex) {
        this.xIndex = xIndex;
    }
}
