/*
 * Plots the x, y and z accelerometer readings held by the application's accelerometer service as
 * three live lines on a time chart, and requests an interstitial ad when the user leaves. onCreate
 * configures the chart and attaches an empty LineData before setupChart adds the three data sets,
 * so that addEntry can later address them by index 0, 1 and 2. loadHistoricData copies into the
 * chart only the readings newer than lastUpdate from indices 0 to 99 of the service's list.
 * addEntry limits each line to 100 points and rewrites the legend label with the latest value.
 * Back press starts the ad chain in fb_interstitial, which can fall back to
 * Google_Interstitial_Ads.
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
import com.mirator.androidsensor.helpers.TimeAxisFormatter;

import java.util.Locale;

public class AccelerometerActivity extends SensorActivity {
    /**
     * The x axis labels, the legend text and the y axis labels all use this colour, and each of
     * them parses the hex string again with Color.parseColor.
     */
    private static String textColor = "#CC9F34";
    private LineChart mChart;
    /**
     * These are fields so that addEntry can rename the legend entries directly; the order in which
     * setupChart adds them fixes their data-set indices at 0, 1 and 2.
     */
    private LineDataSet setX;
    private LineDataSet setY;
    private LineDataSet setZ;
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_accelerometer);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        windowTitle = "Accelerometer";

        mChart = findViewById(R.id.chart);
        mChart.setDrawGridBackground(false);

        mChart.getXAxis().setDrawLabels(true);
        mChart.getXAxis().setDrawGridLines(false);
        mChart.getXAxis().setPosition(XAxis.XAxisPosition.TOP);
        // X values are the reading time stamps that loadHistoricData passes in, so this formatter
        // turns time stamps into axis labels.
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
        // Drag is off and X scaling is turned off below, so vertical scaling is the only gesture
        // left.
        mChart.setScaleYEnabled(true);

        mChart.setExtraLeftOffset(-12);

        mChart.setPinchZoom(false);

        mChart.setScaleXEnabled(false);


        Legend legend = mChart.getLegend();
        legend.setEnabled(true);
        legend.setTextColor(Color.parseColor(textColor));
        legend.setPosition(Legend.LegendPosition.RIGHT_OF_CHART_CENTER);

        YAxis leftAxis = mChart.getAxisLeft();
        // A fixed y range of -15 to 20 stops the axis from rescaling as each new batch of points
        // arrives.
        leftAxis.setAxisMaxValue(20);
        leftAxis.setAxisMinValue(-15);
        leftAxis.setTextColor(Color.parseColor(textColor));
        leftAxis.setDrawLabels(true);

        mChart.getAxisRight().setEnabled(false);

        // Limits the visible window to 120 x units, which are the same units as the time stamps.
        mChart.setVisibleXRangeMaximum(120);

        // The data object must be attached before setupChart runs, because setupChart fetches it
        // back with getData and adds the three line sets to it.
        LineData data = new LineData();

        // add empty data
        mChart.setData(data);
        setupChart();
        mChart.invalidate();

        setupAds();

    }

    @Override
    protected void loadHistoricData(boolean slowUpdate){
        // The code treats index 99 as the newest reading; if its time equals lastUpdate, nothing
        // has arrived since the last call.
        if(((MyApplication)getApplication()).accelerometerService.accelerometers.get(99).time == lastUpdate) //no new entries
            return;

        int startPoint = 0;
        // Scans back from index 99 for the last reading already plotted (time not after
        // lastUpdate) and starts just after it; if none of indices 99 down to 1 qualifies,
        // startPoint stays 0 and the whole list is added.
        for(int i = 99;i > 0;i--){
            if(((MyApplication)getApplication()).accelerometerService.accelerometers.get(i).time <= lastUpdate){
                startPoint = i + 1;
                break;
            }
        }
        // Example: if index 97 matches, only 98 and 99 are added; if 98 or 99 matches, startPoint
        // becomes 99 or 100 and is reset to 0, so all 100 readings are added again.
        if(startPoint >= 99)
            startPoint = 0;
        for(int i = startPoint;i<100;i++){

            long updateTime = ((MyApplication)getApplication()).accelerometerService.accelerometers.get(i).time;

            // The three calls use indices 0, 1 and 2, which must match the order in which
            // setupChart added setX, setY and setZ.
            addEntry(updateTime, ((MyApplication)getApplication()).accelerometerService.accelerometers.get(i).x, 0);
            addEntry(updateTime, ((MyApplication)getApplication()).accelerometerService.accelerometers.get(i).y, 1);
            addEntry(updateTime, ((MyApplication)getApplication()).accelerometerService.accelerometers.get(i).z, 2);
            // After the loop, lastUpdate holds the time of index 99, which the early return above
            // compares against on the next call.
            lastUpdate = updateTime;
        }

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
     * Called once from onCreate after the empty LineData is attached; the order of the addDataSet
     * calls defines the indices that addEntry and loadHistoricData use.
     */
    private void setupChart() {
        LineData data = mChart.getData();

        setX = createSet("x","x", Color.rgb(240, 99, 99));
        setY = createSet("y","y", Color.rgb(99, 240, 99));
        setZ = createSet("z","z", Color.rgb(99, 99, 240));
        data.addDataSet(setX);
        data.addDataSet(setY);
        data.addDataSet(setZ);
    }

    /**
     * Appends one point to the set at dataSetIndex and relabels that set with the value; it does
     * nothing when the chart has no data.
     */
    private void addEntry(float time, float value, int dataSetIndex) {

        LineData data = mChart.getData();

        if (data != null) {

            ILineDataSet set =data.getDataSetByIndex(dataSetIndex);

            // Once a set holds 100 entries, the oldest is dropped before the new one is added, so
            // each line keeps at most 100 points and scrolls forward.
            if (set.getEntryCount() >= 100) {
                set.removeFirst();
                data.addEntry(new Entry(time, value), dataSetIndex);
            } else {
                data.addEntry(new Entry(time, value), dataSetIndex);
            }
            // Builds the legend text: 9.876 gives "9.88+", 12.34 gives "12.3+" (one decimal from
            // 10 upward) and -3.2 gives "-3.20"; the plus sign goes after the digits for any value
            // of zero or more.
            String valueStr = String.format(Locale.US,"%.2f",value);
            if(value>= 10f)
                valueStr = String.format(Locale.US,"%.1f",value);
            if(value>= 0)
                valueStr +="+";

            // The legend is enabled on this screen, so relabelling the set makes the legend show
            // the latest value for each axis.
            switch (dataSetIndex){
                case 0:
                    setX.setLabel("x: " + valueStr);


                    break;
                case 1:
                    setY.setLabel("y: " + valueStr);


                    break;
                case 2:
                    setZ.setLabel("z: " + valueStr);
                    break;
            }
        }
    }

    /**
     * Builds an empty line set on the left axis with no point circles and no value text; nameId
     * becomes the constructor label, title then overwrites it, and addEntry replaces it again on
     * every point.
     */
    private LineDataSet createSet(String title, String nameId, int color) {
        LineDataSet set = new LineDataSet(null, nameId);
        set.setLineWidth(1.3f);
        set.setLabel(title);
        set.setDrawCircles(false);
        set.setColor(color);
        set.setAxisDependency(YAxis.AxisDependency.LEFT);
        set.setDrawValues(false);

        return set;
    }
    @Override
    public void onBackPressed() {
        super.onBackPressed();
        // The ad load starts after the default back handling, with this activity as its context.
        fb_interstitial(this);


    }

    /**
     * Loads an interstitial and shows it as soon as it loads. On a load error it falls back to the
     * other network, whose own load failure calls back here only if this network has not failed on
     * this screen, so the two networks do not keep alternating.
     */
    public void fb_interstitial(final Context cntx)
    {
        try{

            // The placement id comes from constant_value.int_fb, with surrounding whitespace
            // trimmed off.
            final InterstitialAd interstitialAd = new InterstitialAd(cntx, constant_value.int_fb.toString().trim());
            InterstitialAdListener adListener = new InterstitialAdListener() {
                @Override
                public void onInterstitialDisplayed(Ad ad) {
                    // Interstitial displayed callback
                }

                @Override
                public void onInterstitialDismissed(Ad ad) {
                    // Interstitial dismissed callback
                }

                @Override
                public void onError(Ad ad, AdError adError) {
                    // Ad error callback
                    facebookAdFailed = true;
                    // The flag is set before the fallback runs, and Google_Interstitial_Ads checks
                    // it when its own load fails.
                    Google_Interstitial_Ads(cntx, constant_value.int_admob);


                }

                @Override
                public void onAdLoaded(Ad ad) {
                    // Interstitial ad is loaded and ready to be displayed
                    // Show the ad
                    interstitialAd.show();
                }

                @Override
                public void onAdClicked(Ad ad) {
                    // Ad clicked callback
                }

                @Override
                public void onLoggingImpression(Ad ad) {
                    // Ad impression logged callback
                }
            };
            interstitialAd.setAdListener(adListener);

            // Loading is asynchronous and the ad is shown from onAdLoaded; any exception thrown
            // while creating or loading is caught by the empty catch, which leaves no ad and no
            // fallback.
            interstitialAd.loadAd();
        } catch (Exception ex) {}
    }
    /**
     * Requests an AdMob interstitial for the given unit id and shows it once it has loaded; any
     * exception during setup is caught and ignored, so no fallback runs in that case.
     */
    public void Google_Interstitial_Ads(final Context ctx, String Ad_Id)
    {
        try{
            final com.google.android.gms.ads.AdRequest adRequest = new com.google.android.gms.ads.AdRequest.Builder()
                    .build();

            final com.google.android.gms.ads.InterstitialAd interstitialAds = new com.google.android.gms.ads.InterstitialAd(ctx);

            interstitialAds.setAdUnitId(Ad_Id);

            interstitialAds.loadAd(adRequest);
            interstitialAds.setAdListener(new AdListener()
            {
                public void onAdLoaded()
                {
                    interstitialAds.show();
                }

                public void onAdClosed() {}

                public void onAdFailedToLoad(int i)
                {
                    // facebookAdFailed is shared with fb_interstitial; once Audience Network has
                    // reported an error, an AdMob load failure ends the chain here.
                    if (!facebookAdFailed)
                        fb_interstitial(ctx);

                }
            });
        }catch(Exception ex){}
    }

}
