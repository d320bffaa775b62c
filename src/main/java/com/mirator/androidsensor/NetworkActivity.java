/*
 * Shows received network traffic as a filled line chart, where each point is the change in the
 * network usage service's totalReceived value between two consecutive samples. onCreate configures
 * the chart and adds one empty data set at index 0. On slow updates, loadHistoricData rebuilds
 * that set from samples 0 to 99 and raises the service's maxUsage to the largest change it finds.
 * A back press also requests an interstitial ad, trying the Facebook ads SDK first and AdMob as
 * the fallback.
 */
package com.mirator.androidsensor;

import android.content.Context;
import android.graphics.Color;
import android.os.Bundle;
import android.util.Log;

import com.facebook.ads.Ad;
import com.facebook.ads.AdError;
import com.facebook.ads.InterstitialAd;
import com.facebook.ads.InterstitialAdListener;
import com.github.mikephil.charting.charts.LineChart;
import com.github.mikephil.charting.components.Description;
import com.github.mikephil.charting.components.XAxis;
import com.github.mikephil.charting.components.YAxis;
import com.github.mikephil.charting.data.Entry;
import com.github.mikephil.charting.data.LineData;
import com.github.mikephil.charting.data.LineDataSet;
import com.github.mikephil.charting.interfaces.datasets.ILineDataSet;
import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.mirator.androidsensor.helpers.TimeAxisFormatter;

/**
 * Displays the network usage per epoch.
 */
public class NetworkActivity extends SensorActivity {

    private static String textColor = "#CC9F34";

    private LineChart mChart;
    private LineDataSet setX, setY, setZ;


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_network);

        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        this.windowTitle = "Network Usage";

        this.mChart = findViewById(R.id.chartNetwork);
        this.mChart.setDrawGridBackground(false);
        this.mChart.getXAxis().setDrawLabels(true);
        this.mChart.getXAxis().setDrawGridLines(false);
        this.mChart.getXAxis().setPosition(XAxis.XAxisPosition.TOP);
        this.mChart.getXAxis().setValueFormatter(new TimeAxisFormatter());
        this.mChart.getXAxis().setTextColor(Color.parseColor(textColor));
        // enable touch gestures
        this.mChart.setTouchEnabled(true);
        this.mChart.setHighlightPerTapEnabled(false);
        // hide the description text
        Description description = new Description();
        description.setText("");
        this.mChart.setDescription(description);
        // enable scaling and dragging
        this.mChart.setDragEnabled(false);
        this.mChart.setScaleEnabled(true);
        this.mChart.setScaleYEnabled(true);
        this.mChart.setExtraLeftOffset(-4);
        this.mChart.setPinchZoom(false);
        this.mChart.setScaleXEnabled(false);
        this.mChart.getLegend().setEnabled(false);

        YAxis leftAxis = this.mChart.getAxisLeft();
        leftAxis.setTextColor(Color.parseColor(textColor));
        leftAxis.setDrawLabels(true);
        this.mChart.getAxisRight().setEnabled(false);
        // Limits the visible x range to 120 units of the entry x values, which are sample times; x
        // scaling is disabled below, so this range stays fixed.
        this.mChart.setVisibleXRangeMaximum(120);

        // An empty LineData must be set before setupChart, which reads it back with getData and
        // adds the data set to it.
        this.mChart.setData(new LineData());

        setupChart();

        mChart.invalidate();

        setupAds();
    }

    @Override
    protected void loadHistoricData(boolean slowUpdate) {
        // Entries change only on slow updates, about once a second; other calls only redraw the
        // chart.
        if (slowUpdate) {
            long totalUsage;
            long time;
            long previousUsage;
            // Reads samples 0 to 99, so the list needs at least 100 entries. Totals of 5000 and
            // then 5800 give a y of 800 at the second sample's time.
            for (int i = 1; i < 100; i++) {
                time = ((MyApplication) getApplication()).networkUsageService.networkUsageMeters.get(i).time;
                totalUsage = ((MyApplication) getApplication()).networkUsageService.networkUsageMeters.get(i).totalReceived;
                previousUsage = ((MyApplication) getApplication()).networkUsageService.networkUsageMeters.get(i - 1).totalReceived;
                if (previousUsage == 0) {
                    // this is the first data point, avoid sudden spike when starting
                    previousUsage = totalUsage;
                }
                // maxUsage only ever grows here: a change of 800 replaces a stored 500 but not a
                // stored 900.
                if (previousUsage > 0 && totalUsage - previousUsage > ((MyApplication) getApplication()).networkUsageService.maxUsage) {
                    ((MyApplication) getApplication()).networkUsageService.maxUsage = totalUsage - previousUsage;
                    Log.d("sensorlab", "found max usge network: " + String.valueOf((totalUsage - previousUsage)));
                }

                // Adds 99 points per call, and addEntry caps the set at 99, so each slow update
                // pushes out every point from the previous call and the chart shows exactly this
                // window.
                this.addEntry(time, totalUsage - previousUsage, 0);
            }
        }

        // Both the chart and its data are notified, so the new entries' ranges are used when the
        // chart is drawn.
        mChart.notifyDataSetChanged();
        mChart.getData().notifyDataChanged();

        // let the chart know it's data has changed
        mChart.invalidate();
    }

    /**
     * Sets up the chart.
     */
    private void setupChart() {
        LineData data = this.mChart.getData();

        // The only data set, at index 0, which is the index loadHistoricData passes to addEntry.
        setX = createSet("Network", "network", Color.rgb(99, 99, 240));
        setX.setDrawFilled(true);
        setX.setFillColor(Color.rgb(99, 99, 240));

        data.addDataSet(setX);
    }

    private void addEntry(float x, float y, int index) {
        LineData data = this.mChart.getData();

        if (data != null) {
            ILineDataSet set = data.getDataSetByIndex(index);

            // Once the set is full, the oldest entry is dropped before each new one is added; at
            // 99 entries, one goes and one comes, leaving 99.
            if (set.getEntryCount() >= 99) {
                set.removeFirst(); // remove oldest entry
                data.addEntry(new Entry(x, y), index);
            }
            else {
                data.addEntry(new Entry(x, y), index);
            }
        }
    }

    private LineDataSet createSet(String label, String name, int color) {

        // A null entry list gives an empty set; the string passed to the constructor is the label,
        // which setLabel then replaces with label.
        LineDataSet set = new LineDataSet(null, name);
        set.setLineWidth(1.3f);
        set.setLabel(label);

        set.setDrawCircles(false);

        set.setColor(color);

        // Plotted against the left axis, the only axis enabled in onCreate.
        set.setAxisDependency(YAxis.AxisDependency.LEFT);

        set.setDrawValues(false);

        return set;
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
        // Requested after the back navigation has been handled, with this activity as the ad
        // context.
        fb_interstitial(NetworkActivity.this);

    }

    /**
     * Tries a Facebook interstitial first and falls back to AdMob on error. AdMob failure calls
     * back here only until Facebook has failed, so two failing networks do not retry each other
     * without limit.
     */
    public void fb_interstitial(final Context context) {
        try {

            // The ad unit id comes from constant_value, trimmed of surrounding whitespace.
            final InterstitialAd interstitialAd = new InterstitialAd(context, constant_value.int_fb.toString().trim());
            interstitialAd.setAdListener(new InterstitialAdListener() {
                @Override
                public void onError(Ad ad, AdError adError) {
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

                @Override
                public void onInterstitialDisplayed(Ad ad) {
                }

                @Override
                public void onInterstitialDismissed(Ad ad) {
                }
            });

            // Loading is asynchronous and its result arrives through the listener above; any
            // exception thrown while setting it up is ignored, so the back press still completes.
            interstitialAd.loadAd();
        } catch (Exception b) {
        }
    }

    public void Google_Interstitial_Ads(final Context context, String Ad_Id) {
        try {


            AdRequest adRequest = new AdRequest.Builder().build();
            final com.google.android.gms.ads.InterstitialAd interstitialAds = new com.google.android.gms.ads.InterstitialAd(context);
            interstitialAds.setAdUnitId(Ad_Id);
            // The listener is attached after loadAd is called; a loaded ad is shown from
            // onAdLoaded.
            interstitialAds.loadAd(adRequest);
            interstitialAds.setAdListener(new AdListener() {
                public void onAdLoaded() {
                    interstitialAds.show();
                }

                public void onAdClosed() {
                }

                // When this method is reached from Facebook's onError, the flag is already true,
                // so a failure here ends the chain instead of calling fb_interstitial again.
                public void onAdFailedToLoad(int errorcode) {
                    if (!facebookAdFailed)
                        fb_interstitial(context);
                }
            });
        } catch (Exception e) {
        }
    }
}
