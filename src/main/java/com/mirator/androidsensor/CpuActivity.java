/*
 * Charts total CPU load as one filled line that holds only the ten newest samples. onCreate styles
 * the chart, attaches an empty LineData and then calls setupChart, which adds the single series
 * that addEntry later reads at index 0. loadHistoricData copies samples from the application-wide
 * CPU service into addEntry. addEntry trims the series and writes the newest value into the legend
 * label. Pressing Back finishes the screen and starts an interstitial chain that tries Facebook
 * first and falls back to Google Mobile Ads.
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

public class CpuActivity extends SensorActivity {
    private LineChart mChart;
    /**
     * Only setX is assigned on this screen; it carries the CPU series, and addEntry rewrites its
     * label with each new value.
     */
    private LineDataSet setX, setY, setZ;
    /**
     * Hex colour shared by axis and legend text, parsed with Color.parseColor at each use.
     */
    private static String textColor="#CC9F34";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_cpu);

        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        windowTitle="CPU";

        mChart = findViewById(R.id.chartCpu);
        mChart.setDrawGridBackground(false);
        mChart.getXAxis().setDrawLabels(true);
        mChart.getXAxis().setDrawGridLines(false);
        // X values are sample times, so the labels above the plot come from TimeAxisFormatter.
        mChart.getXAxis().setPosition(XAxis.XAxisPosition.TOP);
        mChart.getXAxis().setValueFormatter(new TimeAxisFormatter());
        mChart.getXAxis().setTextColor(Color.parseColor(textColor));


        mChart.setTouchEnabled(true);
        // Touch stays on so the vertical scaling allowed below can work; tap highlighting is off
        // so taps don't mark entries.
        mChart.setHighlightPerTapEnabled(false);
        Description description = new Description();
        description.setText("");
        mChart.setDescription(description);

        // Dragging, pinch zoom and X scaling are all disabled, so the user can stretch only the Y
        // axis and cannot pan or stretch time.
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
        // Load is a percentage, so the axis is pinned to 0–100 instead of autoscaling to the data.
        leftAxis.setAxisMaxValue(100f);
        leftAxis.setAxisMinValue(0f);
        leftAxis.setTextColor(Color.parseColor(textColor));
        leftAxis.setDrawLabels(true);

        YAxis rightAxis = mChart.getAxisRight();
        rightAxis.setEnabled(false);

        mChart.setVisibleXRangeMaximum(120);

        // setupChart reads this LineData back through getData, so it must be attached before
        // setupChart runs.
        LineData data = new LineData();
        mChart.setData(data);

        setupChart();
        mChart.invalidate();

            setupAds();

    }

    @Override
    protected void loadHistoricData(boolean slowUpdate) {
        // A fast update adds nothing and only refreshes. A slow update reads indices 0 to 9 of the
        // service list. Because addEntry caps the series at ten, these ten adds replace the whole
        // window: a full series of ten old entries loses one per add and ends holding exactly
        // these samples.
        if (slowUpdate) {
            // add at least 10 for each (current = 10)
            for (int i = 0; i < 10; i++) {
                long cpuStrengthTime = ((MyApplication) getApplication()).cpuStrengthService.cpuStrengths.get(i).time;
                addEntry(cpuStrengthTime, ((MyApplication) getApplication()).cpuStrengthService.cpuStrengths.get(i).total(), 0);
            }
        }
        // Both the chart and its data are told about the new entries, so ranges are recomputed
        // before invalidate schedules the redraw.
        mChart.notifyDataSetChanged();
        mChart.getData().notifyDataChanged();
        mChart.invalidate();
    }

    /**
     * Creates the one CPU series at index 0, the index that loadHistoricData passes to addEntry.
     * The fill uses the same red as the line.
     */
    private void setupChart() {
        LineData data = mChart.getData();

        setX = createSet("CPU", "cpu", Color.rgb(240, 99, 99));
        setX.setDrawFilled(true);
        setX.setFillColor(Color.rgb(240, 99, 99));

        data.addDataSet(setX);
    }

    /**
     * time is the X value and value the Y value; set is the data set index and only 0 exists on
     * this screen.
     */
    private void addEntry(float time, float value, int set) {
        LineData data = mChart.getData();
        if (data != null) {
            // Ten-entry window: once the series is full, the oldest entry is removed before the
            // new one is appended, so the count stays at ten.
            int entrySize = 10;
            ILineDataSet dataSet = data.getDataSetByIndex(set);
            if (dataSet.getEntryCount() >= entrySize) {
                dataSet.removeFirst();
                data.addEntry(new Entry(time, value), set);
            } else {
                data.addEntry(new Entry(time, value), set);
            }

            String valString;

                // The legend shows the latest reading as a whole percentage, e.g. 37.6 becomes
                // "Total: 38%". Locale.US fixes the digit format whatever the device locale.
                valString=String.format(Locale.US, "%d", Math.round(value)) + "%";
            switch (set) {
                case 0:
                    setX.setLabel("Total: " + valString);
                    break;

            }
        }
    }


    /**
     * Builds an empty series with no circles and no value text. The name passed to the constructor
     * is replaced at once by setLabel, so the legend shows label.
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
     * The default handling finishes the activity first; the ad request then uses this activity as
     * its context.
     */
    public void onBackPressed() {
        super.onBackPressed();
        fb_interstitial(CpuActivity.this);
    }
    /**
     * Loads a Facebook interstitial for the configured placement id and shows it once it loads.
     * Any exception during setup is caught and dropped, so a setup failure just means no ad is
     * shown.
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
                    // A failed load here falls through to the other ad network, and a failure
                    // there calls back into this method only until this network has failed, so
                    // two failing networks do not keep retrying each other.
                    facebookAdFailed = true;
                    Google_Interstitial_Ads(context, constant_value.int_admob);
                }

                @Override
                public void onAdLoaded(Ad ad) {
                    // Showing from the load callback ensures the ad appears only after the load
                    // completes, not when loadAd is called.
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
     * Fallback loader: it builds a default AdRequest, loads an interstitial for Ad_Id and shows it
     * from onAdLoaded. A failed load returns to Facebook only while facebookAdFailed is false.
     * Setup exceptions are swallowed.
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
