/*
 * Names y-axis values by quality band, in steps of 11, from "CHECK" at -1 or below up to "high"
 * above 44.
 */
package de.bririfen.flumos.logs;

import com.github.mikephil.charting.components.YAxis;
import com.github.mikephil.charting.formatter.YAxisValueFormatter;

public class QualityLabelFormatter implements YAxisValueFormatter {
    @Override
    public String getFormattedValue(float value, YAxis yAxis) {
        // Float.compare ranks NaN above every number, so NaN falls through to "high".
        if (Float.compare(value, -1f) <= 0) return "CHECK";
        if (Float.compare(value, 11f) <= 0) return "low";
        if (Float.compare(value, 22f) <= 0) return "ok-";
        if (Float.compare(value, 33f) <= 0) return "ok";
        if (Float.compare(value, 44f) <= 0) return "ok+";
        return "high";
    }
}
