// A small stand-in for MPAndroidChart 2.x, written for this project. Not the real library: it
// holds only the members this app calls.
package com.github.mikephil.charting.components;

import com.github.mikephil.charting.formatter.YAxisValueFormatter;

public class YAxis {

    private YAxisValueFormatter formatter;
    // NaN until set: the chart then uses the data's range.
    private float axisMin = Float.NaN;
    private float axisMax = Float.NaN;
    private float granularity = 1f;
    private boolean granularityEnabled;
    private int labelCount = 6;

    public void setValueFormatter(YAxisValueFormatter formatter) {
        this.formatter = formatter;
    }

    public void setAxisMinValue(float min) {
        axisMin = min;
    }

    public float getAxisMinValue() {
        return axisMin;
    }

    public void setAxisMaxValue(float max) {
        axisMax = max;
    }

    public float getAxisMaxValue() {
        return axisMax;
    }

    public void setGranularity(float granularity) {
        this.granularity = granularity;
    }

    public float getGranularity() {
        return granularity;
    }

    /**
     * Kept only: the chart spaces its labels evenly from the axis minimum to the maximum.
     */
    public void setGranularityEnabled(boolean enabled) {
        granularityEnabled = enabled;
    }

    /**
     * The chart always draws exactly this many labels, as if force were true.
     */
    public void setLabelCount(int count, boolean force) {
        // MPAndroidChart clamps the count to 2 to 25; this stub keeps the raw value.
        labelCount = count;
    }

    public int getLabelCount() {
        return labelCount;
    }

    public String getFormattedLabel(float value) {
        return formatter != null ? formatter.getFormattedValue(value, this) : String.format("%.1f", value);
    }
}
