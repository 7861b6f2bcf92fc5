/*
 * Shows one group of series from a GraphSeriesData as a line chart, with a title and up to two
 * y-axis captions. showDataSet loads the group's LineDataSets into chartData, builds the x labels
 * and works out a padded y range, then calls redrawGraph. redrawGraph adds x labels as entries
 * grow and applies the fixed quality scale, the padded range or auto-scaling. chartData exists
 * before the view, so data can be loaded before onCreateView attaches it to the chart, and
 * redrawGraph skips chart work while chart is null.
 */
package de.bririfen.flumos.logs;

import android.graphics.Color;
import android.graphics.PointF;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.github.mikephil.charting.charts.LineChart;
import com.github.mikephil.charting.components.Legend;
import com.github.mikephil.charting.components.XAxis;
import com.github.mikephil.charting.components.YAxis;
import com.github.mikephil.charting.data.LineData;
import com.github.mikephil.charting.data.LineDataSet;
import com.github.mikephil.charting.interfaces.datasets.IDataSet;
import com.github.mikephil.charting.listener.ChartTouchListener;
import com.github.mikephil.charting.listener.OnChartGestureListener;

import de.bririfen.flumos.MainActivity;
import de.bririfen.flumos.R;
import de.bririfen.flumos.bluetooth.GraphSeriesData;

import java.util.ArrayList;

public class GraphFragment extends Fragment implements Fadeable {

    private static final String LOG_TAG = GraphFragment.class.getName();

    private TextView titleView;
    private TextView axis1Label;
    private TextView axis2Label;
    private LineChart chart;
    /**
     * Created with the fragment rather than the view, so showDataSet can fill it before
     * onCreateView passes it to chart.setData.
     */
    private LineData chartData = new LineData();
    /**
     * Supplies the x-label overflow offset and the ready flag that selects auto-scaling.
     * showDataSet sets it, and it must be set before addXValues or redrawGraph run.
     */
    private GraphSeriesData dataSet;
    /**
     * Padded y range computed in showDataSet; redrawGraph applies it only when the set is not
     * ready.
     */
    private float axisMin = 0f;
    private float axisMax = 0f;

    private MainActivity mainActivity;

    /**
     * Shows as many captions as there are descriptions: none, the first only, or both. Any beyond
     * two are ignored. It returns early until onCreateView has found the label views, and it runs
     * again at the end of onCreateView and of each redraw.
     */
    private void updateAxisLabels() {
        if (axis2Label == null || axis1Label == null) {
            return;
        }

        if (axisDescriptions.size() == 0) {
            axis1Label.setVisibility(View.GONE);
            axis2Label.setVisibility(View.GONE);
            axis1Label.setText("");
            axis2Label.setText("");
        } else if (axisDescriptions.size() == 1) {
            axis1Label.setText(axisDescriptions.get(0));
            axis2Label.setText("");
            axis1Label.setVisibility(View.VISIBLE);
            axis2Label.setVisibility(View.GONE);
        } else {
            axis1Label.setText(axisDescriptions.get(0));
            axis2Label.setText(axisDescriptions.get(1));
            axis1Label.setVisibility(View.VISIBLE);
            axis2Label.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Colours are picked by a series' position within its group, so a group can hold at most seven
     * series.
     */
    private static final int[] LINE_COLORS = {
            Color.RED,
            Color.GREEN,
            Color.BLUE,
            Color.YELLOW,
            Color.MAGENTA,
            Color.CYAN,
            Color.BLACK,
    };

    private ArrayList<String> axisDescriptions = new ArrayList<>();

    /**
     * Rounds up to the power of two above entries+1 and caps the result at 999. For 8 entries,
     * floorLog2(9) is 3, giving 2^4 = 16. For 600 entries the result would be 1024, which is
     * capped to 999. Negative entries make floorLog2 throw.
     */
    private int computeEntryCount(int entries) {
        int result = (int) Math.pow(2, floorLog2(entries + 1) + 1);
        if (result > 999) {
            result = 999;
        }
        return result;
    }

    /**
     * Appends computeEntryCount(entries) labels, each worth (position + overflow) * 5. With
     * overflow 0 the labels read "0", "5", "10" and so on.
     */
    private void addXValues(int entries) {
        int count = 0;
        int lastCount = computeEntryCount(entries);
        while (count < lastCount) {
            final int i = count + dataSet.getOverflow();
            chartData.addXValue("" + i * 5);
            count++;
        }
    }

    /**
     * Index of the highest set bit. For example, 9 has 28 leading zeros in 32 bits, so 31 - 28 =
     * 3. Zero or negative input has no logarithm and is rejected.
     */
    public static int floorLog2(int x) {
        if (x <= 0) {
            throw new IllegalArgumentException();
        } else {
            return 31 - Integer.numberOfLeadingZeros(x);
        }
    }

    public GraphFragment() {
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_graph, container, false);

        titleView = (TextView) view.findViewById(R.id.textViewTitle);
        axis1Label = (TextView) view.findViewById(R.id.yaxis1_desc);
        axis2Label = (TextView) view.findViewById(R.id.yaxis2_desc);
        // The arguments must hold a "title", which also decides below whether the FlowState axis
        // setup applies. The title starts invisible and appears only through setFadeAlpha.
        String txt = this.getArguments().getString("title");
        titleView.setText(txt);
        titleView.setAlpha(0.0f);

        chart = (LineChart) view.findViewById(R.id.linechart);

        chart.getXAxis().setPosition(XAxis.XAxisPosition.BOTH_SIDED);
        chart.getLegend().setPosition(Legend.LegendPosition.ABOVE_CHART_CENTER);
        chart.getLegend().setTextSize(16f);
        chart.setDescription("");

        chart.setData(chartData);

        chart.setGridBackgroundColor(Color.parseColor("#efefef"));
        chart.setTouchEnabled(true);
        chart.setPinchZoom(true);
        chart.setDrawGridBackground(true);
        chart.setDoubleTapToZoomEnabled(false);
        chart.setHighlightPerTapEnabled(false);

        // Only double tap and long press do anything here. Double tap zooms about the chart
        // centre, because the built-in double-tap zoom is switched off above. Long press asks the
        // activity to save the online data.
        chart.setOnChartGestureListener(new OnChartGestureListener() {
            @Override
            public void onChartSingleTapped(MotionEvent me) {
            }

            @Override
            public void onChartDoubleTapped(MotionEvent me) {
                PointF p = chart.getCenter();
                chart.zoom(0f, 0f, p.x, p.y);
            }

            @Override
            public void onChartScale(MotionEvent me, float velX, float velY) {
            }

            @Override
            public void onChartGestureStart(MotionEvent me, ChartTouchListener.ChartGesture direction) {
            }

            @Override
            public void onChartTranslate(MotionEvent me, float velX, float velY) {
            }

            @Override
            public void onChartGestureEnd(MotionEvent me, ChartTouchListener.ChartGesture direction) {
            }

            @Override
            public void onChartLongPressed(MotionEvent me) {
                // The activity is looked up at press time and must be a MainActivity, or the cast
                // fails.
                mainActivity = (MainActivity) GraphFragment.this.getActivity();
                mainActivity.saveOnlineData();
            }

            @Override
            public void onChartFling(MotionEvent me1, MotionEvent me2, float velX, float velY) {
            }
        });
        // indexOf(...) == 0 means the title starts with "FlowState". Both axes get a fixed -1 to
        // 55 range with six forced labels and quality names. The granularity 11.33 also acts as
        // redrawGraph's marker for this layout.
        if (txt.indexOf("FlowState") == 0) {
            YAxis yAxis = chart.getAxisLeft();
            yAxis.setValueFormatter(new QualityLabelFormatter());
            yAxis.setAxisMinValue(-1f);
            yAxis.setAxisMaxValue(55f);
            yAxis.setGranularity(11.33f);
            yAxis.setLabelCount(6, true);
            yAxis.setGranularityEnabled(true);
            yAxis = chart.getAxisRight();
            yAxis.setValueFormatter(new QualityLabelFormatter());
            yAxis.setAxisMinValue(-1f);
            yAxis.setAxisMaxValue(55f);
            yAxis.setGranularity(11.33f);
            yAxis.setLabelCount(6, true);
            yAxis.setGranularityEnabled(true);
        }
        updateAxisLabels();
        return view;
    }

    @Override
    public void setFadeAlpha(float alpha) {
        if (titleView != null) {
            titleView.setAlpha(alpha);
        }
    }

    /**
     * Replaces the chart contents with the series whose indexes the group lists, then redraws. The
     * group must not be empty, because redrawGraph reads the first data set.
     */
    public void showDataSet(GraphSeriesData set, int group) {
        dataSet = set;
        chartData.clearValues();
        chartData.getXVals().clear();
        ArrayList<Integer> groups = set.getGroup(group);
        ArrayList<LineDataSet> series = set.getSeries();
        final int labels = 8;
        int maxValue = 0;
        int index = 0;
        for (int i : groups) {
            LineDataSet line = series.get(i);
            line.setDrawCircles(false);
            // maxValue is overwritten on every pass, so it ends as the larger of the last series'
            // entry count and 8. That floor means addXValues makes at least computeEntryCount(8) =
            // 16 labels.
            maxValue = Math.max(line.getEntryCount(), labels);
            line.setColor(LINE_COLORS[index]);
            line.setDrawCubic(false);
            chartData.addDataSet(line);
            index++;
        }
        addXValues(maxValue);
        ArrayList<String> descriptions;
        // "FE counts" and "NFE counts" get no captions and are flagged ready, which makes
        // redrawGraph auto-scale. Every other group gets captions from describeGroup and the fixed
        // padded range.
        if (set.getGroupName(group).equals("FE counts") || set.getGroupName(group).equals("NFE counts")) {
            descriptions = new ArrayList<>();
            dataSet.setReady(true);
        } else {
            descriptions = set.describeGroup(group);
            dataSet.setReady(false);
        }
        setAxisDescriptions(descriptions);

        double minVal = set.getMinValue(group);
        double maxVal = set.getMaxValue(group);
        // Pads each side by 10% of the span. Min 20 and max 120 give a span of 100, padding of 10,
        // and an axis from 10 to 130. Equal min and max get no padding.
        double diff = maxVal - minVal;
        diff *= 0.1f;
        axisMin = (float) (minVal - diff);
        axisMax = (float) (maxVal + diff);
        redrawGraph(false);
    }

    public void setAxisDescriptions(ArrayList<String> axisDescriptions) {
        this.axisDescriptions = axisDescriptions;
    }

    /**
     * Adds labels once the first data set comes within two entries of the last label, then
     * reapplies axis limits and refreshes the chart. The animate flag is not read.
     */
    public void redrawGraph(boolean animate) {
        int xValCount = chartData.getXValCount();
        // Only the first data set's length drives label growth.
        int entryCount = chartData.getDataSetByIndex(0).getEntryCount();
        final int MAXVALUECOUNT = 998;

        Log.d(LOG_TAG, "redrawGraph: xValCount: " + xValCount + ", entrycount: " + entryCount + ", maxentries: " + MAXVALUECOUNT);

        if (entryCount + 2 > xValCount) {
            // beyond where we have values. add more values
            if (entryCount >= MAXVALUECOUNT) {

                // reset values
                IDataSet chartSet;
                // Near the 998 cap, every entry's x index is renumbered to its position in its set
                // and the first label is dropped, so the labels stay within the 999 cap.
                for (int i = 0; i < chartData.getDataSetCount(); i++) {
                    chartSet = chartData.getDataSetByIndex(i);
                    for (int v = 0; v < chartSet.getEntryCount(); v++) {
                        chartSet.getEntryForIndex(v).setXIndex(v);
                    }
                }

                chartData.removeXValue(0);
            }
            // Example: 15 entries against 16 labels trigger growth, since 17 > 16.
            // computeEntryCount(15) = 32, so 16 labels are appended, each numbered as in
            // addXValues.
            int newEntryCount = computeEntryCount(entryCount);
            while (chartData.getXValCount() < newEntryCount) {
                // Each new label is (label count + overflow) * 5, as addXValues numbers them. For
                // example 16 labels with overflow 0 give "80".
                int append = chartData.getXValCount() + dataSet.getOverflow();
                chartData.addXValue("" + append * 5);
            }
        }

        if (chart != null) {
            // reset min&max for flowstate graph
            if (chart.getAxisLeft().getGranularity() == 11.33f) {
                chart.getAxisLeft().setAxisMinValue(-1);
                chart.getAxisLeft().setAxisMaxValue(55);
                chart.getAxisRight().setAxisMinValue(-1);
                chart.getAxisRight().setAxisMaxValue(55);
            } else {
                // Sets that are not ready use the padded range from showDataSet. Ready sets switch
                // on auto-scaling, and nothing here switches it off again.
                if (!dataSet.isReady()) {
                    chart.getAxisLeft().setAxisMinValue(axisMin);
                    chart.getAxisLeft().setAxisMaxValue(axisMax);
                    chart.getAxisRight().setAxisMinValue(axisMin);
                    chart.getAxisRight().setAxisMaxValue(axisMax);
                } else {
                    chart.setAutoScaleMinMaxEnabled(true);
                }
            }

            // notifyDataSetChanged makes the chart recompute from chartData, and invalidate
            // schedules the redraw.
            chart.notifyDataSetChanged();
            chart.invalidate();
        }

        updateAxisLabels();
    }

}
