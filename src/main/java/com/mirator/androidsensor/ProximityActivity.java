/*
 * Shows proximity readings on a line chart, with time along the top x-axis and distance on a left
 * y-axis fixed from -5 to 30. onCreate configures the chart, gives it empty LineData and then adds
 * the single distance data set. loadHistoricData copies samples newer than lastUpdate from the
 * proximity service's 100-slot buffer into that set through addEntry, which keeps at most 100
 * points and writes the latest distance into the legend label.
 */
package com.mirator.androidsensor;

import android.graphics.Color;
import android.os.Bundle;

import com.github.mikephil.charting.charts.LineChart;
import com.github.mikephil.charting.components.Description;
import com.github.mikephil.charting.components.Legend;
import com.github.mikephil.charting.components.XAxis;
import com.github.mikephil.charting.components.YAxis;
import com.github.mikephil.charting.data.Entry;
import com.github.mikephil.charting.data.LineData;
import com.github.mikephil.charting.data.LineDataSet;
import com.github.mikephil.charting.interfaces.datasets.ILineDataSet;
import com.mirator.androidsensor.helpers.TimeAxisFormatter;

import java.util.Locale;

public class ProximityActivity extends SensorActivity {
    private static String textColor ="#CC9F34";
    private LineChart mChart;
    private LineDataSet setX;
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_proximity);

        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        windowTitle = "Proximity Meter";

        mChart = findViewById(R.id.chart);
        mChart.setDrawGridBackground(false);

        mChart.getXAxis().setDrawLabels(true);
        mChart.getXAxis().setDrawGridLines(false);
        mChart.getXAxis().setPosition(XAxis.XAxisPosition.TOP);
        mChart.getXAxis().setValueFormatter(new TimeAxisFormatter());
        mChart.getXAxis().setTextColor(Color.parseColor(textColor));

        mChart.setTouchEnabled(true);
        mChart.setHighlightPerTapEnabled(false);

        Description d = new Description();
        d.setText("");
        mChart.setDescription(d);
        mChart.setDragEnabled(false);
        mChart.setScaleEnabled(true);
        mChart.setScaleYEnabled(true);
        mChart.setExtraLeftOffset(-12);

        // if disabled, scaling can be done on x- and y-axis separately
        mChart.setPinchZoom(false);
        // Scaling was enabled in general above and is switched off here for x, which leaves zoom
        // on the y-axis only.
        mChart.setScaleXEnabled(false);

        Legend legend = mChart.getLegend();
        legend.setEnabled(true);
        legend.setTextColor(Color.parseColor(textColor));
        legend.setPosition(Legend.LegendPosition.RIGHT_OF_CHART_CENTER);

        YAxis leftAxis = mChart.getAxisLeft();
        leftAxis.setAxisMaxValue(30f);
        leftAxis.setAxisMinValue(-5f);
        leftAxis.setTextColor(Color.parseColor(textColor));
        leftAxis.setDrawLabels(true);

        YAxis rightAxis = mChart.getAxisRight();
        rightAxis.setEnabled(false);

        // At most 120 x-axis units are visible at once.
        mChart.setVisibleXRangeMaximum(2*60);

        mChart.setData(new LineData());

        // Must follow setData, since setupChart adds its set to the chart's current LineData; that
        // set becomes data set 0, the index addEntry is called with.
        setupChart();
        mChart.invalidate();

        setupAds();
    }

    @Override
    protected void loadHistoricData(boolean slowUpdate)
    {
        // Runs only when the newest sample, in slot 99, has a time other than lastUpdate.
        if (((MyApplication)getApplication()).proximityMeterService.proximityMeters.get(99).time != lastUpdate) {
            int index = 0;
            // Walks back from slot 99 to slot 1 for the newest sample already drawn and starts
            // just after it. Example: if slot 95 holds lastUpdate, index becomes 96 and slots 96
            // to 99 are added. If no slot from 1 up qualifies, index stays 0 and all 100 are
            // added.
            for (int i = 99; i > 0; i--) {
                if (((MyApplication) getApplication()).proximityMeterService.proximityMeters.get(i).time <= lastUpdate) {
                    index = i + 1;
                    break;
                }
            }
            // Index 99 or more arises only when even the newest sample is older than lastUpdate,
            // since equality was ruled out above, as when time has gone backwards; the whole
            // buffer is then reloaded from slot 0.
            if (index >= 99)
                index = 0;

            for (int i = index; i < 100; i++) {
                long time = ((MyApplication) getApplication()).proximityMeterService.proximityMeters.get(i).time;
                addEntry(time, ((MyApplication) getApplication()).proximityMeterService.proximityMeters.get(i).distance, 0);
                // Ends as the time of slot 99, which the check above compares against on the next
                // call.
                lastUpdate = time;
            }
            mChart.notifyDataSetChanged();
            mChart.getData().notifyDataChanged();
            mChart.invalidate();

            mChart.notifyDataSetChanged();
            mChart.getData().notifyDataChanged();
            mChart.invalidate();
        }
    }

    private void setupChart() {
        LineData data = mChart.getData();

        setX = createSet("x", "x", Color.rgb(240, 99, 99));

        data.addDataSet(setX);
    }

    /**
     * Drops the oldest point once the set holds 100, so the chart keeps a sliding window of the
     * last 100 samples.
     */
    private void addEntry(float time, float value, int dataSet) {

        LineData data = mChart.getData();

        if (data != null) {
            ILineDataSet set = data.getDataSetByIndex(dataSet);
            if (set.getEntryCount() >= 100) {
                set.removeFirst();
                data.addEntry(new Entry(time, value), dataSet);
            } else {
                data.addEntry(new Entry(time, value), dataSet);
            }
            // The legend shows two decimals below 10 and one from 10 up; for example 3.5 gives
            // 3.50cm and 12.34 gives 12.3cm.
            String formattedNumber = String.format(Locale.US, "%.2fcm", value);
            if (value >= 10)
                formattedNumber = String.format(Locale.US, "%.1fcm", value);
            switch (dataSet)
            {
                case 0: setX.setLabel("distance: " + formattedNumber); break;
            }
        }
    }

    /**
     * The label passed to setLabel replaces the setName given to the constructor.
     */
    private LineDataSet createSet(String label, String setName, int color){
        LineDataSet set = new LineDataSet(null, setName);
        set.setLineWidth(1.3f);
        set.setLabel(label);
        set.setDrawCircles(false);
        set.setColor(color);
        set.setAxisDependency(YAxis.AxisDependency.LEFT);
        set.setDrawValues(false);
        return set;
    }
}
