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

import b.a.a.a.c.g;
import b.a.a.a.d.i;
import b.a.a.a.d.j;

import com.github.mikephil.charting.charts.LineChart;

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
    private i chartData = new i();
    private GraphSeriesData dataSet;
    /**
     * Set in showDataSet to the group range padded by 10 % on each side.
     */
    private float axisMin = 0f;
    private float axisMax = 0f;

    private MainActivity mainActivity;

    private void updateAxisLabels() {
        // May run before onCreateView, for example from showDataSet, when the labels do not exist
        // yet.
        if (axis2Label == null || axis1Label == null) {
            return;
        }

        // Only the first two descriptions are shown. Any further ones are ignored.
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
     * Gives the next power of two above entries+1, capped at 999. For example 6 gives 8, 7 gives
     * 16, and 600 gives 1024, capped to 999.
     */
    private int computeEntryCount(int entries) {
        int result = (int) Math.pow(2, floorLog2(entries + 1) + 1);
        if (result > 999) {
            result = 999;
        }
        return result;
    }

    private void addXValues(int entries) {
        int count = 0;
        int lastCount = computeEntryCount(entries);
        while (count < lastCount) {
            // Labels start at the data set's overflow and step by 5, so overflow 3 gives "15",
            // "20", and so on. dataSet must already be assigned.
            final int i = count + dataSet.getOverflow();
            chartData.a("" + i * 5);
            count++;
        }
    }

    /**
     * Fails for x <= 0. Callers pass entries + 1 so that zero entries stay valid.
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
        // A "title" argument is required. A title starting with "FlowState" switches both y axes
        // to the quality scale.
        String txt = this.g().getString("title");
        titleView.setText(txt);
        titleView.setAlpha(0.0f);

        chart = (LineChart) view.findViewById(R.id.linechart);

        chart.getXAxis().a(b.a.a.a.c.f.a_2.BOTH_SIDED);
        chart.getLegend().a(b.a.a.a.c.c.c_2.ABOVE_CHART_CENTER);
        chart.getLegend().a(16f);
        chart.setDescription("");

        chart.setData(chartData);

        chart.setGridBackgroundColor(Color.parseColor("#efefef"));
        chart.setTouchEnabled(true);
        chart.setPinchZoom(true);
        chart.setDrawGridBackground(true);
        chart.setDoubleTapToZoomEnabled(false);
        chart.setHighlightPerTapEnabled(false);

        chart.setOnChartGestureListener(new b.a.a.a.h.c() {
            @Override
            public void b(MotionEvent me) {
            }

            @Override
            public void a(MotionEvent me) {
                PointF p = chart.getCenter();
                chart.a(0f, 0f, p.x, p.y);
            }

            @Override
            public void a(MotionEvent me, float velX, float velY) {
            }

            @Override
            public void a(MotionEvent me, b.a.a.a.h.b_2.a_2 direction) {
            }

            @Override
            public void b(MotionEvent me, float velX, float velY) {
            }

            @Override
            public void b(MotionEvent me, b.a.a.a.h.b_2.a_2 direction) {
            }

            @Override
            public void c(MotionEvent me) {
                // mainActivity is only assigned here, on this gesture, so other uses in this class
                // rely on it having happened.
                mainActivity = (MainActivity) GraphFragment.this.b();
                mainActivity.saveOnlineData();
            }

            @Override
            public void a(MotionEvent me1, MotionEvent me2, float velX, float velY) {
            }
        });
        // Both axes get the fixed range -1 to 55 and the quality formatter. redrawGraph recognises
        // this graph by the exact value 11.33f, so the two places must change together.
        if (txt.indexOf("FlowState") == 0) {
            g yAxis = chart.getAxisLeft();
            yAxis.a(new QualityLabelFormatter());
            yAxis.c(-1f);
            yAxis.b(55f);
            yAxis.d(11.33f);
            yAxis.a(6, true);
            yAxis.a(true);
            yAxis = chart.getAxisRight();
            yAxis.a(new QualityLabelFormatter());
            yAxis.c(-1f);
            yAxis.b(55f);
            yAxis.d(11.33f);
            yAxis.a(6, true);
            yAxis.a(true);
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

    public void showDataSet(GraphSeriesData set, int group) {
        dataSet = set;
        chartData.b();
        chartData.i().clear();
        ArrayList<Integer> groups = set.getGroup(group);
        ArrayList<j> series = set.getSeries();
        final int labels = 8;
        int maxValue = 0;
        int index = 0;
        for (int i : groups) {
            j line = series.get(i);
            line.a(false);
            // maxValue ends as the last series' count, with a floor of 8, rather than the largest
            // count across the group.
            maxValue = Math.max(line.d(), labels);
            // LINE_COLORS has seven entries, so a group with more than seven series runs past the
            // array.
            line.h(LINE_COLORS[index]);
            line.b(false);
            chartData.a(line);
            index++;
        }
        addXValues(maxValue);
        ArrayList<String> descriptions;
        // Count groups get no axis text and are flagged ready, so redrawGraph autoscales instead
        // of applying axisMin and axisMax.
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
        double diff = maxVal - minVal;
        // Pads by 10 % of the span. For example min 10 and max 30 give an axis of 8 to 32. Equal
        // min and max give no padding.
        diff *= 0.1f;
        axisMin = (float) (minVal - diff);
        axisMax = (float) (maxVal + diff);
        redrawGraph(false);
    }

    public void setAxisDescriptions(ArrayList<String> axisDescriptions) {
        this.axisDescriptions = axisDescriptions;
    }

    public void redrawGraph(boolean animate) {
        int xValCount = chartData.g();
        // Counts are taken from the first series only.
        int entryCount = chartData.a(0).d();
        final int MAXVALUECOUNT = 998;

        Log.d(LOG_TAG, "redrawGraph: xValCount: " + xValCount + ", entrycount: " + entryCount + ", maxentries: " + MAXVALUECOUNT);

        // X labels are grown while fewer than two spare labels remain past the last entry.
        if (entryCount + 2 > xValCount) {
            // beyond where we have values. add more values
            if (entryCount >= MAXVALUECOUNT) {

                // reset values
                b.a.a.a.g.b.d _chartSet;
                for (int i = 0; i < chartData.c(); i++) {
                    _chartSet = (b.a.a.a.g.b.e) chartData.a(i);
                    for (int v = 0; v < _chartSet.d(); v++) {
                        _chartSet.c(v).a(v);
                    }
                }

                chartData.b(0);
            }
            int newEntryCount = computeEntryCount(entryCount);
            while (chartData.g() < newEntryCount) {
                // Each new label is (label count + 1 + overflow) * 5. For example 16 labels with
                // overflow 0 give "85".
                int append = chartData.g() + 1 + dataSet.getOverflow();
                chartData.a("" + append * 5);
            }
        }

        // The chart is null before onCreateView. The data above is still prepared.
        if (chart != null) {
            // reset min&max for flowstate graph
            if (chart.getAxisLeft().r() == 11.33f) {
                chart.getAxisLeft().c(-1);
                chart.getAxisLeft().b(55);
                chart.getAxisRight().c(-1);
                chart.getAxisRight().b(55);
            } else {
                if (!dataSet.isReady()) {
                    chart.getAxisLeft().c(axisMin);
                    chart.getAxisLeft().b(axisMax);
                    chart.getAxisRight().c(axisMin);
                    chart.getAxisRight().b(axisMax);
                } else {
                    // Once enabled here, autoscaling is not switched off again by this method.
                    chart.setAutoScaleMinMaxEnabled(true);
                }
            }

            chart.k();
            chart.invalidate();
        }

        updateAxisLabels();
    }

}
