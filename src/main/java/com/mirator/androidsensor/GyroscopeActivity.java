/*
 * Plots the gyroscope service's x, y and z readings as three coloured lines over time and keeps
 * the newest hundred entries per axis. onCreate styles the chart with a fixed Y range. setupChart
 * registers the series in the order x, y, z, which fixes the indices 0, 1 and 2 that
 * loadHistoricData passes to addEntry. loadHistoricData reads the application-wide sample list and
 * uses lastUpdate to append only samples not yet drawn. Pressing Back starts an interstitial chain
 * that tries Facebook first and falls back to Google Mobile Ads.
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

public class GyroscopeActivity extends SensorActivity {
    private LineChart mChart;
    /**
     * The series for indices 0, 1 and 2; addEntry rewrites each one's label with that axis's
     * newest value.
     */
    private LineDataSet setX, setY, setZ;
    private static String textColor = "#CC9F34";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_gyroscope);

        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        windowTitle = "Gyroscope";

        // Colour for axis and legend text, parsed with Color.parseColor at each use.
        mChart = findViewById(R.id.chart);
        mChart.setDrawGridBackground(false);
        mChart.getXAxis().setDrawLabels(true);
        mChart.getXAxis().setDrawGridLines(false);
        mChart.getXAxis().setPosition(XAxis.XAxisPosition.TOP);
        mChart.getXAxis().setValueFormatter(new TimeAxisFormatter());
        mChart.getXAxis().setTextColor(Color.parseColor(textColor));

        // Touch is kept on for Y scaling; tap highlighting is off.
        mChart.setTouchEnabled(true);
        mChart.setHighlightPerTapEnabled(false);
        Description description = new Description();
        description.setText("");
        mChart.setDescription(description);

        // Panning, pinch zoom and X scaling are disabled, so only the Y axis can be stretched.
        mChart.setDragEnabled(false);
        mChart.setScaleEnabled(true);
        mChart.setScaleYEnabled(true);

        // The negative extra offset pulls the plot toward the left edge.
        mChart.setExtraLeftOffset(-12);

        mChart.setPinchZoom(false);
        mChart.setScaleXEnabled(false);

        Legend legend = mChart.getLegend();
        legend.setEnabled(true);
        legend.setTextColor(Color.parseColor(textColor));
        legend.setPosition(Legend.LegendPosition.RIGHT_OF_CHART_CENTER);

        YAxis leftAxis = mChart.getAxisLeft();
        // A fixed range of −8 to 8 keeps the scale steady between updates; the axis does not grow
        // to include readings beyond ±8.
        leftAxis.setAxisMaxValue(8f);
        leftAxis.setAxisMinValue(-8f);
        leftAxis.setTextColor(Color.parseColor(textColor));
        leftAxis.setDrawLabels(true);

        YAxis rightAxis = mChart.getAxisRight();
        rightAxis.setEnabled(false);

        mChart.setVisibleXRangeMaximum(120);

        // setupChart reads this LineData through getData, so it must be attached first.
        LineData data = new LineData();
        mChart.setData(data);

        setupChart();
        mChart.invalidate();

            setupAds();

    }

    @Override
    protected void loadHistoricData(boolean slowUpdate) {
        // Work happens only when the newest sample, index 99, has a time different from
        // lastUpdate. The code reads the list as oldest at 0 and newest at 99, so it needs at
        // least 100 samples.
        if (((MyApplication) getApplication()).gyroscopeMeterService.gyroscopeMeters.get(99).time != lastUpdate) {
            // find the first sample newer than the last one drawn
            int start = 0;
            // Scans back from the newest sample for the last one already drawn (time <=
            // lastUpdate). For example, if index 95 holds lastUpdate's time, start is 96 and only
            // indices 96 to 99 are added. Index 0 is never tested, so start stays 0 when every
            // sample from index 1 up is newer.
            for (int i = 99; i > 0; i--) {
                if (((MyApplication) getApplication()).gyroscopeMeterService.gyroscopeMeters.get(i).time <= lastUpdate) {
                    start = i + 1;
                    break;
                }
            }
            // start is 99 when only the newest sample is new, and 100 when even index 99 is older
            // than lastUpdate. In both cases the whole list is replayed from 0, and the
            // hundred-entry cap turns that replay into a full replacement of the window.
            if (start >= 99) {
                start = 0;
            }
            // Each sample adds one entry per axis with the same time value. lastUpdate follows
            // each sample's time, so the next call resumes after it.
            for (int i = start; i < 100; i++) {
                long gyroTime = ((MyApplication) getApplication()).gyroscopeMeterService.gyroscopeMeters.get(i).time;
                addEntry(gyroTime, ((MyApplication) getApplication()).gyroscopeMeterService.gyroscopeMeters.get(i).x, 0);
                addEntry(gyroTime, ((MyApplication) getApplication()).gyroscopeMeterService.gyroscopeMeters.get(i).y, 1);
                addEntry(gyroTime, ((MyApplication) getApplication()).gyroscopeMeterService.gyroscopeMeters.get(i).z, 2);
                lastUpdate = gyroTime;
            }

            mChart.notifyDataSetChanged();
            mChart.getData().notifyDataChanged();
            mChart.invalidate();
        } else {
            // An unchanged newest sample returns here and skips every refresh.
            return;
        }
        mChart.notifyDataSetChanged();
        mChart.getData().notifyDataChanged();
        mChart.invalidate();
    }

    /**
     * The order of addDataSet fixes the indices: x is 0, y is 1, z is 2.
     */
    private void setupChart() {
        LineData data = mChart.getData();

        setX = createSet("x", "x", Color.rgb(240, 99, 99));
        setY = createSet("y", "y", Color.rgb(99, 240, 99));
        setZ = createSet("z", "z", Color.rgb(99, 99, 240));

        data.addDataSet(setX);
        data.addDataSet(setY);
        data.addDataSet(setZ);
    }

    private void addEntry(float time, float value, int set) {
        LineData data = mChart.getData();
        if (data != null) {
            // A hundred entries per axis, matching the 100 samples loadHistoricData reads. Once
            // the series is full, the oldest entry is removed before the new one is appended.
            int entrySize = 100;
            ILineDataSet dataSet = data.getDataSetByIndex(set);
            if (dataSet.getEntryCount() >= entrySize) {
                dataSet.removeFirst();
                data.addEntry(new Entry(time, value), set);
            } else {
                data.addEntry(new Entry(time, value), set);
            }

            String valString;

            // Two decimals by default and one from 10 up, with "+" appended after non-negative
            // values. For example, 1.234 gives "1.23+", 12.34 gives "12.3+" and −0.5 gives
            // "-0.50".
            valString = String.format(Locale.US, "%.2f", value);
            if (value >= 10) {
                valString = String.format(Locale.US, "%.1f", value);
            }
            if (value >= 0) {
                valString = valString + "+";
            }

            // set chooses which series' legend label changes, so each axis shows its own latest
            // reading.
            switch (set) {
                case 0:
                    setX.setLabel("x: " + valString);
                    break;
                case 1:
                    setY.setLabel("y: " + valString);
                    break;
                case 2:
                    setZ.setLabel("z: " + valString);
                    break;

            }
        }
    }

    /**
     * Builds an empty series without circles or value text; setLabel replaces the constructor's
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
    /**
     * Finishes the activity through the default handling, then requests an interstitial with this
     * activity as context.
     */
    public void onBackPressed() {
        super.onBackPressed();
        fb_interstitial(GyroscopeActivity.this);
    }
    /**
     * Requests a Facebook interstitial for the configured placement id and shows it once it has
     * loaded. Setup exceptions are caught and ignored, so an ad problem never reaches the back
     * navigation.
     */
    public void fb_interstitial(final Context context) {
        try {
            final InterstitialAd interstitialAd = new InterstitialAd(context, constant_value.int_fb.toString().trim());
            interstitialAd.setAdListener(new InterstitialAdListener() {
                @Override
                public void onInterstitialDisplayed(Ad ad) {
                }

                @Override
                public void onInterstitialDismissed(Ad ad) {
                }

                @Override
                public void onError(Ad ad, AdError adError) {
                    // The Facebook failure is recorded before falling back. The Google failure
                    // handler reads this flag and does not call back here, so the two loaders stop
                    // after one round.
                    facebookAdFailed = true;
                    Google_Interstitial_Ads(context, constant_value.int_admob);
                }

                @Override
                public void onAdLoaded(Ad ad) {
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
        } catch (Exception e) {
        }
    }
    /**
     * Loads a Google Mobile Ads interstitial for Ad_Id with a default request and shows it from
     * onAdLoaded. Exceptions during setup are swallowed.
     */
    public void Google_Interstitial_Ads(final Context context, String Ad_Id) {
        try {
            final AdRequest adRequest = new AdRequest.Builder().build();
            final com.google.android.gms.ads.InterstitialAd interstitialAds = new com.google.android.gms.ads.InterstitialAd(context);
            interstitialAds.setAdUnitId(Ad_Id);
            interstitialAds.loadAd(adRequest);
            interstitialAds.setAdListener(new AdListener() {
                public void onAdLoaded() {
                    interstitialAds.show();
                }

                @Override
                public void onAdClosed() {
                }

                @Override
                public void onAdFailedToLoad(int i) {
                    if (!facebookAdFailed)
                        fb_interstitial(context);
                }
            });
        } catch (Exception e) {
        }
    }
}
