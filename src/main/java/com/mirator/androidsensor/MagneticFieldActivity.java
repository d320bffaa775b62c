/*
 * Plots recent magnetic field samples as three live lines (x, y and z) on a line chart, and shows
 * each axis's newest reading in the legend. onCreate styles the chart and gives it an empty
 * LineData, then setupChart adds the three sets in the x, y, z order that addEntry's set index
 * relies on. loadHistoricData copies the samples newer than lastUpdate from slots 0 to 99 of the
 * application's magnetic field buffer into the chart. Pressing back tries a Facebook interstitial
 * and falls back to an AdMob one; whichever loads is shown at once.
 */
package com.mirator.androidsensor;

import android.content.Context;
import android.graphics.Color;
import android.os.Bundle;

import com.facebook.ads.Ad;
import com.facebook.ads.AdError;
import com.facebook.ads.InterstitialAd;
import com.facebook.ads.InterstitialAdListener;
import com.github.mikephil.charting.charts.LineChart;
import com.github.mikephil.charting.components.Description;
import com.github.mikephil.charting.components.Legend;
import com.github.mikephil.charting.components.XAxis;
import com.github.mikephil.charting.components.YAxis;
import com.github.mikephil.charting.data.Entry;
import com.github.mikephil.charting.data.LineData;
import com.github.mikephil.charting.data.LineDataSet;
import com.github.mikephil.charting.interfaces.datasets.ILineDataSet;
import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.mirator.androidsensor.helpers.TimeAxisFormatter;

import java.util.Locale;

public class MagneticFieldActivity extends SensorActivity {

    private LineChart mChart;
    /**
     * Kept so that addEntry can rewrite each set's label with its latest value; they are the same
     * objects as data sets 0, 1 and 2 of the chart data.
     */
    private LineDataSet setX, setY, setZ;
    private static String textColor = "#CC9F34";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_magnetic_field);

        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        windowTitle = "Magnetic Field";

        mChart = findViewById(R.id.chart);
        mChart.setDrawGridBackground(false);
        mChart.getXAxis().setDrawLabels(true);
        mChart.getXAxis().setDrawGridLines(false);
        mChart.getXAxis().setPosition(XAxis.XAxisPosition.TOP);
        // X values are sample times taken from the buffer, so the formatter turns them into time
        // labels instead of plain numbers.
        mChart.getXAxis().setValueFormatter(new TimeAxisFormatter());
        mChart.getXAxis().setTextColor(Color.parseColor(textColor));
        mChart.setTouchEnabled(true);
        mChart.setHighlightPerTapEnabled(false);
        Description description = new Description();
        description.setText("");
        mChart.setDescription(description);
        mChart.setDragEnabled(false);
        mChart.setScaleEnabled(true);
        mChart.setScaleYEnabled(true);
        mChart.setExtraLeftOffset(-8f);
        mChart.setPinchZoom(false);
        mChart.setScaleXEnabled(false);

        Legend legend = mChart.getLegend();
        legend.setEnabled(true);
        legend.setTextColor(Color.parseColor(textColor));
        legend.setPosition(Legend.LegendPosition.RIGHT_OF_CHART_CENTER);

        YAxis leftAxis = mChart.getAxisLeft();
        // The Y range is fixed at -100 to 100 instead of following the data, so readings outside
        // it are drawn off the chart.
        leftAxis.setAxisMaxValue(100f);
        leftAxis.setAxisMinValue(-100f);
        leftAxis.setTextColor(Color.parseColor(textColor));
        leftAxis.setDrawLabels(true);
        mChart.getAxisRight().setEnabled(false);

        // Each set keeps at most 100 points (see addEntry), so a 120-wide window can show the
        // whole history without scrolling.
        mChart.setVisibleXRangeMaximum(120);

        // An empty LineData must be attached before setupChart, which reads it back through
        // getData to add the sets.
        LineData data = new LineData();
        mChart.setData(data);

        setupChart();

        mChart.invalidate();

        setupAds();
    }

    @Override
    protected void loadHistoricData(boolean slowUpdate) {
        // If the newest slot, 99, still carries the time already plotted, no new sample has
        // arrived and the chart is left untouched.
        if(((MyApplication)getApplication()).magneticFieldService.magneticFields.get(99).time == lastUpdate)
            return;

        int index = 0;
        // Scans back from the newest slot to find the last sample already plotted, so that only
        // later slots are added; slot 0 is never checked, and if no match is found index stays 0.
        // For example, if slot 95 is the last with a time at or before lastUpdate, index becomes
        // 96 and slots 96 to 99 are added.
        for(int i = 99; i>0; i--){
            if(((MyApplication)getApplication()).magneticFieldService.magneticFields.get(i).time <= lastUpdate){
                index = i+1;
                break;
            }
        }
        // An index of 99 or more is reset to 0, so the whole buffer is added again.
        if(index >= 99)
            index = 0;

        // Each sample adds three entries, one per axis, at the same time value; lastUpdate moves
        // with each sample so the next call starts after it.
        for(int i=index; i<100; i++) {
            long time = ((MyApplication) getApplication()).magneticFieldService.magneticFields.get(i).time;
            addEntry(time, ((MyApplication)getApplication()).magneticFieldService.magneticFields.get(i).x, 0);
            addEntry(time, ((MyApplication)getApplication()).magneticFieldService.magneticFields.get(i).y, 1);
            addEntry(time, ((MyApplication)getApplication()).magneticFieldService.magneticFields.get(i).z, 2);
            lastUpdate = time;
        }

        // The chart does not redraw itself when entries are added, so both the data and the chart
        // are told of the change before invalidate schedules a redraw.
        mChart.notifyDataSetChanged();

        // let the chart know it's data has changed
        mChart.getData().notifyDataChanged();
        mChart.invalidate();

        // redraw the chart
        mChart.notifyDataSetChanged();
        mChart.getData().notifyDataChanged();
        mChart.invalidate();
    }

    private void setupChart() {
        LineData data = mChart.getData();

        setX = createSet("x", "x", Color.rgb(240, 99, 99));
        setY = createSet("y", "y", Color.rgb(99, 240, 99));
        setZ = createSet("z", "z", Color.rgb(99, 99, 240));

        data.addDataSet(setX);
        data.addDataSet(setY);
        data.addDataSet(setZ);
    }

    private void addEntry(float time, float value, int setIndex) {
        LineData data = mChart.getData();
        if (data != null) {
            ILineDataSet set = data.getDataSetByIndex(setIndex);

            // Caps every set at 100 entries by dropping the oldest before adding, so the chart
            // shows a sliding window of the latest samples.
            if (set.getEntryCount() >= 100) {
                set.removeFirst();
                data.addEntry(new Entry(time, value), setIndex);
            } else {
                data.addEntry(new Entry(time, value), setIndex);
            }

            // Builds the legend text: two decimals by default, one decimal from 10 upward, and a
            // trailing plus for values of zero or more. For example, 12.345 gives "12.3+", 3.456
            // gives "3.46+", and -12.345 keeps two decimals as "-12.35".
            String str = String.format(Locale.US, "%.2f", value);

            if(value >= 10)
                str = String.format(Locale.US, "%.1f", value);

            if(value >= 0)
                str = str + "+";

            // Set index 0, 1 or 2 picks which line's label shows the value; any other index adds
            // the entry but changes no label.
            switch (setIndex){
                case 0:
                    setX.setLabel("x: " + str);
                    break;
                case 1:
                    setY.setLabel("y: " + str);
                    break;
                case 2:
                    setZ.setLabel("z: " + str);
                    break;
            }
        }
    }

    private LineDataSet createSet(String label, String legend, int color) {
        // The set starts with no entries, and the legend name passed here is replaced by label on
        // the next line.
        LineDataSet set = new LineDataSet(null, legend);
        set.setLineWidth(1.3f);
        set.setLabel(label);
        set.setDrawCircles(false);
        set.setColor(color);
        set.setAxisDependency(YAxis.AxisDependency.LEFT);
        set.setDrawValues(false);

        return set;
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
        // The interstitial is requested after the normal back handling has run, with this activity
        // as its context.
        fb_interstitial(MagneticFieldActivity.this);
    }
    public void fb_interstitial(Context context) {
        try {
            // The placement id is read from constant_value; any exception while building or
            // loading the ad is caught and ignored.
            final InterstitialAd interstitialAd = new InterstitialAd(context, constant_value.int_fb.toString().trim());
            interstitialAd.setAdListener(new InterstitialAdListener() {
                @Override
                public void onInterstitialDisplayed(Ad ad) {

                }

                @Override
                public void onInterstitialDismissed(Ad ad) {

                }

                @Override
                public void onError(Ad ad, AdError error) {
                    // Error and failure handlers call each other until this network has failed,
                    // so two failing networks do not keep alternating.
                    facebookAdFailed = true;
                    Google_Interstitial_Ads(context, constant_value.int_admob);
                }

                @Override
                public void onAdLoaded(Ad ad) {
                    // The ad is shown as soon as it has loaded; until then nothing is displayed.
                    interstitialAd.show();
                }

                @Override
                public void onAdClicked(Ad ad) {

                }

                @Override
                public void onLoggingImpression(Ad ad) {

                }
            });
            interstitialAd.loadAd();

        } catch (Exception ex) {


        }

    }
    public void Google_Interstitial_Ads(Context context, String Ad_Id) {
        try {
            // The AdMob fallback uses the unit id it is given and shows the ad once it loads; any
            // exception is caught and ignored.
            AdRequest adRequest = new AdRequest.Builder()
                    .build();

            final com.google.android.gms.ads.InterstitialAd interstitialAds = new com.google.android.gms.ads.InterstitialAd(context);
            interstitialAds.setAdUnitId(Ad_Id);
            interstitialAds.loadAd(adRequest);
            interstitialAds.setAdListener(new AdListener() {
                @Override
                public void onAdLoaded() {
                    interstitialAds.show();
                }

                @Override
                public void onAdClosed() {

                }

                @Override
                public void onAdFailedToLoad(int errorCode) {
                    // Returns to Facebook only while its flag is still false, so the two networks
                    // stop handing off once both have failed.
                    if (!facebookAdFailed)
                        fb_interstitial(context);
                }
            });

        } catch (Exception e) {


        }
    }
}
