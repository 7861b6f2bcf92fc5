// A small stand-in for MPAndroidChart 2.x, written for this project. Not the real library: it
// holds only the members this app calls.
package com.github.mikephil.charting.data;

import java.util.ArrayList;
import java.util.List;

public class LineData {

    private final List<String> xVals = new ArrayList<>();
    private final List<LineDataSet> dataSets = new ArrayList<>();

    public void addXValue(String xVal) {
        xVals.add(xVal);
    }

    public void removeXValue(int index) {
        xVals.remove(index);
    }

    public List<String> getXVals() {
        return xVals;
    }

    public int getXValCount() {
        return xVals.size();
    }

    public void addDataSet(LineDataSet set) {
        dataSets.add(set);
    }

    public LineDataSet getDataSetByIndex(int index) {
        // MPAndroidChart returns null for an index out of range; this list lookup throws instead.
        return dataSets.get(index);
    }

    public int getDataSetCount() {
        return dataSets.size();
    }

    /**
     * Removes all data sets. The x values stay.
     */
    public void clearValues() {
        dataSets.clear();
    }
}
