/*
 * Charts barometric pressure in hPa from the application's pressure service as a single line, and
 * mirrors the latest reading in a text view and a rotating gauge image. onCreate attaches empty
 * chart data before setupChart adds the one data set at index 0. loadHistoricData then appends
 * only readings newer than lastUpdate, using the same backward scan over indices 0 to 99 as the
 * other sensor screens, while addEntry keeps the line at 100 points. Back press just finishes the
 * screen.
 */
package com.mirator.androidsensor;

import android.graphics.Color;
import android.os.Bundle;
import android.widget.ImageView;
import android.widget.TextView;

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

public class BarometerActivity extends SensorActivity {
    private static String textColor = "#CC9F34";
    private LineChart mChart;
    private LineDataSet setX;
    private LineDataSet setY;
    private LineDataSet setZ;
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_barometer);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        windowTitle = "Barometer";

        mChart = findViewById(R.id.chartBarometerFull);
        mChart.setDrawGridBackground(false);

        mChart.getXAxis().setDrawLabels(true);
        mChart.getXAxis().setDrawGridLines(false);
        mChart.getXAxis().setPosition(XAxis.XAxisPosition.TOP);
        mChart.getXAxis().setValueFormatter(new TimeAxisFormatter());
        mChart.getXAxis().setTextColor(Color.parseColor(textColor));
        // enable touch gestures
        mChart.setTouchEnabled(true);
        mChart.setHighlightPerTapEnabled(false);
        Description description = new Description();
        description.setText("");
        mChart.setDescription(description);

        mChart.setDragEnabled(false);

        // enable scaling
        mChart.setScaleEnabled(true);
        mChart.setScaleYEnabled(true);

        mChart.setExtraLeftOffset(-4);

        mChart.setPinchZoom(false);

        mChart.setScaleXEnabled(false);

        Legend legend = mChart.getLegend();
        // The legend is hidden, so the set's label never appears on screen, and createSet here
        // does not set one.
        legend.setEnabled(false);

        YAxis leftAxis = mChart.getAxisLeft();
        // A fixed y range of 900 to 1100 hPa stops the axis from rescaling as readings arrive.
        leftAxis.setAxisMaxValue(1100);
        leftAxis.setAxisMinValue(900);
        leftAxis.setTextColor(Color.parseColor(textColor));
        leftAxis.setDrawLabels(true);

        mChart.getAxisRight().setEnabled(false);

        mChart.setVisibleXRangeMaximum(120);

        LineData data = new LineData();

        // add empty data
        mChart.setData(data);
        setupChart();
        mChart.invalidate();

        setupAds();
    }

    @Override
    protected void loadHistoricData(boolean slowUpdate){
        // It returns when the time at index 99 equals lastUpdate; otherwise it adds readings
        // starting just after the last plotted one, or all 100 when that start lands on index 99
        // or beyond.
        if(((MyApplication)getApplication()).pressureMeterService.pressureMeters.get(99).time == lastUpdate) //no new entries
            return;

        int startPoint = 0;
        for(int i = 99;i > 0;i--){
            if(((MyApplication)getApplication()).pressureMeterService.pressureMeters.get(i).time <= lastUpdate){
                startPoint = i + 1;
                break;
            }
        }
        if(startPoint >= 99)
            startPoint = 0;
        for(int i = startPoint;i<100;i++){

            long updateTime = ((MyApplication)getApplication()).pressureMeterService.pressureMeters.get(i).time;

            addEntry(updateTime, ((MyApplication)getApplication()).pressureMeterService.pressureMeters.get(i).hPa, 0);
            // lastUpdate ends as the time at index 99, which the early return compares against on
            // the next call.
            lastUpdate = updateTime;
        }

        // The text shows the last reading with two decimals, e.g. 1013.257 becomes "1013.26hPa";
        // the size check keeps getLast from running on an empty list.
        if(((MyApplication)getApplication()).pressureMeterService.pressureMeters.size()>0) {
            TextView textViewPressure = findViewById(R.id.textViewBarometerFull);
            if (textViewPressure != null) {
                textViewPressure.setText(String.format(Locale.US, "%.2fhPa", ((MyApplication)getApplication()).pressureMeterService.pressureMeters.getLast().hPa));
            }
        }
        ImageView meterImage = findViewById(R.id.imageViewBarometerFullMeter);
        // The gauge angle works out to (hPa - 1015) * 90 / 33 degrees: 1015 gives 0, 1048 gives
        // +90 and 982 gives -90, so the image sweeps a quarter turn either way over 33 hPa.
        if(meterImage !=null && ((MyApplication)getApplication()).pressureMeterService.pressureMeters.size() > 0)
            meterImage.setRotation(-(1015 - ((MyApplication)getApplication()).pressureMeterService.pressureMeters.getLast().hPa) * 90/33);

        mChart.notifyDataSetChanged();

        mChart.getData().notifyDataChanged();
// let the chart know it's data has changed
        mChart.invalidate();

        mChart.notifyDataSetChanged();

        mChart.getData().notifyDataChanged();
// let the chart know it's data has changed
        mChart.invalidate();

    }

    /**
     * Adds the only line set at index 0, the one index that loadHistoricData passes to addEntry.
     */
    private void setupChart() {
        LineData data = mChart.getData();

        setX = createSet("x","x", Color.rgb(240, 99, 99));
        data.addDataSet(setX);
    }

    /**
     * Keeps at most 100 points by dropping the oldest before adding a new one; it does nothing
     * when the chart has no data.
     */
    private void addEntry(float time, float value, int dataSetIndex) {

        LineData data = mChart.getData();

        if (data != null) {

            ILineDataSet set =data.getDataSetByIndex(dataSetIndex);

            if (set.getEntryCount() >= 100) {
                set.removeFirst();
                data.addEntry(new Entry(time, value), dataSetIndex);
            } else {
                data.addEntry(new Entry(time, value), dataSetIndex);
            }
        }
    }

    /**
     * Builds an empty left-axis line set with no circles or value text; nameId is its label.
     */
    private LineDataSet createSet(String title, String nameId, int color) {
        LineDataSet set = new LineDataSet(null, nameId);
        set.setLineWidth(1.3f);
        set.setDrawCircles(false);
        set.setColor(color);
        set.setAxisDependency(YAxis.AxisDependency.LEFT);
        set.setDrawValues(false);

        return set;
    }
    @Override
    public void onBackPressed() {
        // Back press only finishes the screen; no interstitial is requested here.
        finish();
    }
}
