/*
 * Charts ambient light from the application-wide light service as one line on a logarithmic scale.
 * Raising 10 to each plotted value gives lux for both the Y-axis labels and the legend. onCreate
 * fixes the Y range, attaches an empty LineData and calls setupChart, which adds the single series
 * at index 0. loadHistoricData uses lastUpdate to pass only samples not yet drawn to addEntry.
 * addEntry caps the series at a hundred entries and rewrites the legend label.
 */
package com.mirator.androidsensor;

import android.graphics.Color;
import android.os.Bundle;

import com.github.mikephil.charting.charts.LineChart;
import com.github.mikephil.charting.components.AxisBase;
import com.github.mikephil.charting.components.Description;
import com.github.mikephil.charting.components.Legend;
import com.github.mikephil.charting.components.XAxis;
import com.github.mikephil.charting.components.YAxis;
import com.github.mikephil.charting.data.Entry;
import com.github.mikephil.charting.data.LineData;
import com.github.mikephil.charting.data.LineDataSet;
import com.github.mikephil.charting.formatter.IAxisValueFormatter;
import com.github.mikephil.charting.interfaces.datasets.ILineDataSet;
import com.mirator.androidsensor.helpers.TimeAxisFormatter;

public class LightMeterActivity extends SensorActivity {
    private LineChart mChart;
    private LineDataSet setX, setY, setZ;
    private static String textColor = "#CC9F34";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_light_meter);

        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        windowTitle = "Light Meter";

        mChart = findViewById(R.id.chart);
        mChart.setDrawGridBackground(false);
        mChart.getXAxis().setDrawLabels(true);
        mChart.getXAxis().setDrawGridLines(false);
        mChart.getXAxis().setPosition(XAxis.XAxisPosition.TOP);
        mChart.getXAxis().setValueFormatter(new TimeAxisFormatter());
        mChart.getXAxis().setTextColor(Color.parseColor(textColor));

        // values are stored as log10(lux); show them as lux
        mChart.getAxisLeft().setValueFormatter(new IAxisValueFormatter() {
            @Override
            public String getFormattedValue(float value, AxisBase axis) {
                return String.valueOf(Math.round(Math.pow(10,value)));
            }

            // Whole-number labels, matching the rounding in getFormattedValue.
            public int getDecimalDigits() {
                return 0;
            }
        });

        mChart.setTouchEnabled(true);
        mChart.setHighlightPerTapEnabled(false);
        Description description = new Description();
        description.setText("");
        mChart.setDescription(description);

        // Only vertical scaling is allowed; dragging, pinch zoom and X scaling are off.
        mChart.setDragEnabled(false);
        mChart.setScaleEnabled(true);
        mChart.setScaleYEnabled(true);

        mChart.setExtraLeftOffset(-4);

        mChart.setPinchZoom(false);
        mChart.setScaleXEnabled(false);

        Legend legend = mChart.getLegend();
        legend.setEnabled(true);
        legend.setTextColor(Color.parseColor(textColor));
        legend.setPosition(Legend.LegendPosition.RIGHT_OF_CHART_CENTER);

        YAxis leftAxis = mChart.getAxisLeft();
        // The top of 4.8 log units is about 63096 lux (10^4.8), and the bottom of 0 is 1 lux.
        // Brighter readings do not stretch the axis.
        leftAxis.setAxisMaxValue(4.8f);
        leftAxis.setAxisMinValue(0f);
        leftAxis.setTextColor(Color.parseColor(textColor));
        leftAxis.setDrawLabels(true);

        YAxis rightAxis = mChart.getAxisRight();
        rightAxis.setEnabled(false);

        mChart.setVisibleXRangeMaximum(120);

        LineData data = new LineData();
        // setupChart reads this LineData through getData, so it must be attached first.
        mChart.setData(data);

        setupChart();
        mChart.invalidate();

            setupAds();

    }

    @Override
    protected void loadHistoricData(boolean slowUpdate) {
        // Runs only when the newest sample, index 99, has a time different from lastUpdate. The
        // scan back finds the newest sample already drawn; e.g. if index 97 matches lastUpdate,
        // start is 98 and two samples are added.
        if (((MyApplication) getApplication()).lightService.lightMeters.get(99).time != lastUpdate) {
            // find the first sample newer than the last one drawn
            int start = 0;
            for (int i = 99; i > 0; i--) {
                if (((MyApplication) getApplication()).lightService.lightMeters.get(i).time <= lastUpdate) {
                    start = i + 1;
                    break;
                }
            }
            // A start of 99 or 100 replays all 100 samples, which the hundred-entry cap in
            // addEntry turns into a full replacement of the window.
            if (start >= 99) {
                start = 0;
            }
            for (int i = start; i < 100; i++) {
                long lightTime = ((MyApplication) getApplication()).lightService.lightMeters.get(i).time;
                addEntry(lightTime, ((MyApplication) getApplication()).lightService.lightMeters.get(i).normalizedLux(), 0);
                // Advancing lastUpdate per sample makes the next call resume after the last one
                // drawn.
                lastUpdate = lightTime;
            }

            mChart.notifyDataSetChanged();
            mChart.getData().notifyDataChanged();
            mChart.invalidate();
        } else {
            // Returns without any refresh when nothing new has arrived.
            return;
        }
        mChart.notifyDataSetChanged();
        mChart.getData().notifyDataChanged();
        mChart.invalidate();
    }

    private void setupChart() {
        LineData data = mChart.getData();

        // The single series sits at index 0, which loadHistoricData passes to addEntry.
        setX = createSet("lux", "lx", Color.rgb(240, 99, 99));

        data.addDataSet(setX);
    }

    private void addEntry(float time, float value, int set) {
        LineData data = mChart.getData();
        if (data != null) {
            // Once the series holds a hundred entries, the oldest is removed before the new one is
            // appended, so the count stays at a hundred.
            int entrySize = 100;
            ILineDataSet dataSet = data.getDataSetByIndex(set);
            if (dataSet.getEntryCount() >= entrySize) {
                dataSet.removeFirst();
                data.addEntry(new Entry(time, value), set);
            } else {
                data.addEntry(new Entry(time, value), set);
            }

            String valString;

                // Uses the same inversion as the axis labels, so a stored 2.5 shows as "Lux: 316"
                // (10^2.5 ≈ 316.2).
                valString = String.valueOf(Math.round(Math.pow(10, value)));
            switch (set) {
                case 0:
                    setX.setLabel("Lux: " + valString);
                    break;

            }
        }
    }

    /**
     * Builds an empty series without circles or value text; setLabel overrides the constructor's
     * name, so the legend shows label.
     */
    private LineDataSet createSet(String label, String name, int color) {
        LineDataSet set = new LineDataSet(null, name);
        set.setLineWidth(1.3f);
        set.setLabel(label);
        set.setDrawCircles(false);
        set.setColor(color);
        set.setAxisDependency(YAxis.AxisDependency.LEFT);
        set.setDrawValues(false);
        return set;
    }
}
