// A small stand-in for MPAndroidChart 2.x, written for this project. Not the real library: it
// holds only the members this app calls.
package com.github.mikephil.charting.data;

import android.graphics.Color;

import com.github.mikephil.charting.interfaces.datasets.ILineDataSet;

import java.util.List;

public class LineDataSet implements ILineDataSet {

    private final List<Entry> entries;
    private final String label;
    private int color = Color.BLACK;
    private boolean drawValues = true;
    private boolean drawCircles = true;
    private boolean drawCubic;

    public LineDataSet(List<Entry> entries, String label) {
        // A null list is kept here, so later calls throw; MPAndroidChart swaps in an empty list.
        this.entries = entries;
        this.label = label;
    }

    public void addEntry(Entry e) {
        // MPAndroidChart skips a null entry; here it is added, and drawing it later throws.
        entries.add(e);
    }

    /**
     * Removes the entry with the given x index, not the entry at that list position.
     */
    public boolean removeEntry(int xIndex) {
        for (int i = 0; i < entries.size(); i++) {
            if (entries.get(i).getXIndex() == xIndex) {
                entries.remove(i);
                return true;
            }
        }
        return false;
    }

    @Override
    public int getEntryCount() {
        return entries.size();
    }

    @Override
    public Entry getEntryForIndex(int index) {
        return entries.get(index);
    }

    public String getLabel() {
        return label;
    }

    public void setColor(int color) {
        this.color = color;
    }

    public int getColor() {
        return color;
    }

    public void setDrawValues(boolean enabled) {
        drawValues = enabled;
    }

    public boolean isDrawValuesEnabled() {
        return drawValues;
    }

    public void setDrawCircles(boolean enabled) {
        drawCircles = enabled;
    }

    public boolean isDrawCirclesEnabled() {
        return drawCircles;
    }

    /**
     * Kept only: the chart draws straight lines either way.
     */
    public void setDrawCubic(boolean enabled) {
        drawCubic = enabled;
    }
}
