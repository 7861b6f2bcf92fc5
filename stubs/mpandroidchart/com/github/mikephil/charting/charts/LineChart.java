// A small stand-in for MPAndroidChart 2.x, written for this project. Not the real library: it
// holds only the members this app calls.
package com.github.mikephil.charting.charts;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.PointF;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

import com.github.mikephil.charting.components.Legend;
import com.github.mikephil.charting.components.XAxis;
import com.github.mikephil.charting.components.YAxis;
import com.github.mikephil.charting.data.Entry;
import com.github.mikephil.charting.data.LineData;
import com.github.mikephil.charting.data.LineDataSet;
import com.github.mikephil.charting.listener.ChartTouchListener;
import com.github.mikephil.charting.listener.OnChartGestureListener;
import com.github.mikephil.charting.utils.Utils;

/**
 * Draws each data set as plain straight lines. The lines follow the left axis; each axis labels
 * its own range.
 */
public class LineChart extends View {

    private final XAxis xAxis = new XAxis();
    private final Legend legend = new Legend();
    private final YAxis axisLeft = new YAxis();
    private final YAxis axisRight = new YAxis();
    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private LineData data;
    private String description = "";
    private int gridBackgroundColor = Color.LTGRAY;
    private boolean drawGridBackground = true;
    private boolean touchEnabled = true;
    private ChartTouchListener touchListener;
    private float zoomX = 1f;
    private float zoomY = 1f;
    private float zoomPivotX;
    private float zoomPivotY;
    private float dataMin;
    private float dataMax;

    public LineChart(Context context) {
        super(context);
    }

    public LineChart(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public XAxis getXAxis() {
        return xAxis;
    }

    public Legend getLegend() {
        return legend;
    }

    public YAxis getAxisLeft() {
        return axisLeft;
    }

    public YAxis getAxisRight() {
        return axisRight;
    }

    public void setDescription(String description) {
        this.description = description;
    }

    /**
     * MPAndroidChart ignores a null LineData and keeps its old data; this stub stores the null,
     * and notifyDataSetChanged then throws a NullPointerException.
     */
    public void setData(LineData data) {
        this.data = data;
        notifyDataSetChanged();
    }

    public void setGridBackgroundColor(int color) {
        gridBackgroundColor = color;
    }

    public void setDrawGridBackground(boolean enabled) {
        drawGridBackground = enabled;
    }

    public void setTouchEnabled(boolean enabled) {
        touchEnabled = enabled;
    }

    /**
     * In MPAndroidChart, enabling this lets a two-finger pinch scale both axes together.
     */
    public void setPinchZoom(boolean enabled) {
        // This stand-in has no pinch zoom.
    }

    public void setDoubleTapToZoomEnabled(boolean enabled) {
        // Taps never zoom in this stand-in.
    }

    public void setHighlightPerTapEnabled(boolean enabled) {
        // Nothing is highlighted in this stand-in.
    }

    public void setAutoScaleMinMaxEnabled(boolean enabled) {
        // The y range here always follows the data unless the axis sets a minimum and maximum.
    }

    public void setOnChartGestureListener(OnChartGestureListener listener) {
        touchListener = new ChartTouchListener(getContext(), listener);
    }

    public PointF getCenter() {
        return new PointF(getWidth() / 2f, getHeight() / 2f);
    }

    /**
     * Multiplies the scale, which never goes below 1, so zoom(0f, 0f, x, y) shows everything.
     */
    public void zoom(float scaleX, float scaleY, float x, float y) {
        zoomX = Math.max(1f, zoomX * scaleX);
        zoomY = Math.max(1f, zoomY * scaleY);
        zoomPivotX = x;
        zoomPivotY = y;
        invalidate();
    }

    /**
     * MPAndroidChart returns early when the chart has no data; here null data throws in the first
     * loop.
     */
    public void notifyDataSetChanged() {
        dataMin = Float.MAX_VALUE;
        dataMax = -Float.MAX_VALUE;
        for (int i = 0; i < data.getDataSetCount(); i++) {
            LineDataSet set = data.getDataSetByIndex(i);
            for (int e = 0; e < set.getEntryCount(); e++) {
                dataMin = Math.min(dataMin, set.getEntryForIndex(e).getVal());
                dataMax = Math.max(dataMax, set.getEntryForIndex(e).getVal());
            }
        }
        if (dataMin > dataMax) {
            dataMin = 0f;
            dataMax = 1f;
        }
        invalidate();
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // MPAndroidChart handles touches with its own listener even when no gesture listener is
        // set, so a drag can pan a zoomed chart; here, without one, touches go only to View and a
        // drag never moves the chart.
        if (!touchEnabled || touchListener == null) {
            return super.onTouchEvent(event);
        }
        return touchListener.onTouch(event);
    }

    /**
     * The axis minimum and maximum where set, else the data's.
     */
    private float[] range(YAxis axis) {
        float min = Float.isNaN(axis.getAxisMinValue()) ? dataMin : axis.getAxisMinValue();
        float max = Float.isNaN(axis.getAxisMaxValue()) ? dataMax : axis.getAxisMaxValue();
        return new float[] {min, max > min ? max : min + 1f};
    }

    @Override
    protected void onDraw(Canvas canvas) {
        // With no data, MPAndroidChart draws its no-data text in the centre; this stub leaves the
        // view blank.
        if (data == null) {
            return;
        }
        float text = Utils.convertDpToPixel(10f);
        float legendText = Utils.convertDpToPixel(legend.getTextSize());
        float left = text * 4;
        float right = getWidth() - text * 4;
        float top = legendText * 1.5f + text * 1.5f;
        float bottom = getHeight() - top;
        paint.setStyle(Paint.Style.FILL);
        paint.setStrokeWidth(Utils.convertDpToPixel(1f));
        paint.setTextSize(text);
        if (drawGridBackground) {
            paint.setColor(gridBackgroundColor);
            canvas.drawRect(left, top, right, bottom, paint);
        }

        // x is placed by index over the x value count, y within the left axis range.
        int xCount = Math.max(1, data.getXValCount());
        float[] r = range(axisLeft);
        canvas.save();
        canvas.clipRect(left, top, right, bottom);
        canvas.scale(zoomX, zoomY, zoomPivotX, zoomPivotY);
        for (int i = 0; i < data.getDataSetCount(); i++) {
            LineDataSet set = data.getDataSetByIndex(i);
            paint.setColor(set.getColor());
            float lastX = 0f;
            float lastY = 0f;
            for (int e = 0; e < set.getEntryCount(); e++) {
                Entry entry = set.getEntryForIndex(e);
                float x = left + (right - left) * entry.getXIndex() / xCount;
                float y = bottom - (bottom - top) * (entry.getVal() - r[0]) / (r[1] - r[0]);
                if (e > 0) {
                    canvas.drawLine(lastX, lastY, x, y, paint);
                }
                if (set.isDrawCirclesEnabled()) {
                    canvas.drawCircle(x, y, text / 3, paint);
                }
                if (set.isDrawValuesEnabled()) {
                    canvas.drawText(String.valueOf(entry.getVal()), x, y - text / 2, paint);
                }
                lastX = x;
                lastY = y;
            }
        }
        canvas.restore();

        paint.setColor(Color.BLACK);
        drawYLabels(canvas, axisLeft, left - text / 2, Paint.Align.RIGHT, top, bottom);
        drawYLabels(canvas, axisRight, right + text / 2, Paint.Align.LEFT, top, bottom);
        paint.setTextAlign(Paint.Align.CENTER);
        for (int i = 0; i < data.getXValCount(); i += Math.max(1, xCount / 6)) {
            float x = left + (right - left) * i / xCount;
            canvas.drawText(data.getXVals().get(i), x, bottom + text * 1.2f, paint);
            if (xAxis.getPosition() == XAxis.XAxisPosition.BOTH_SIDED) {
                canvas.drawText(data.getXVals().get(i), x, top - text / 2, paint);
            }
        }
        paint.setTextAlign(Paint.Align.RIGHT);
        canvas.drawText(description, right, getHeight() - text / 2, paint);

        // One coloured square and label per data set, above the chart in the centre or below it
        // on the left.
        paint.setTextSize(legendText);
        paint.setTextAlign(Paint.Align.LEFT);
        float width = 0f;
        for (int i = 0; i < data.getDataSetCount(); i++) {
            width += legendText * 2 + paint.measureText(data.getDataSetByIndex(i).getLabel());
        }
        boolean above = legend.getPosition() == Legend.LegendPosition.ABOVE_CHART_CENTER;
        float x = above ? (getWidth() - width) / 2 : left;
        float y = above ? legendText : getHeight() - legendText / 2;
        for (int i = 0; i < data.getDataSetCount(); i++) {
            LineDataSet set = data.getDataSetByIndex(i);
            paint.setColor(set.getColor());
            canvas.drawRect(x, y - legendText * 0.7f, x + legendText * 0.7f, y, paint);
            paint.setColor(Color.BLACK);
            canvas.drawText(set.getLabel(), x + legendText, y, paint);
            x += legendText * 2 + paint.measureText(set.getLabel());
        }
    }

    private void drawYLabels(Canvas canvas, YAxis axis, float x, Paint.Align align, float top, float bottom) {
        float[] r = range(axis);
        int count = Math.max(2, axis.getLabelCount());
        paint.setTextAlign(align);
        for (int i = 0; i < count; i++) {
            float value = r[0] + (r[1] - r[0]) * i / (count - 1);
            canvas.drawText(axis.getFormattedLabel(value), x, bottom - (bottom - top) * i / (count - 1), paint);
        }
    }
}
