/*
 * Charts compass azimuth from the application's compass service, turns a compass image and a
 * degree label to a smoothed heading, and requests an interstitial when the user leaves. onCreate
 * attaches empty chart data before setupChart adds the single line at index 0. loadHistoricData
 * appends readings newer than lastUpdate with the same backward scan as the other sensor screens.
 * It then reads and writes the service's lowPassAzimuth, so the smoothing carries over from one
 * call to the next and is shared through the application object. Back press finishes the screen
 * and starts the fb_interstitial chain, which can fall back to Google_Interstitial_Ads.
 */
package com.mirator.androidsensor;

import android.content.Context;
import android.graphics.Color;
import android.os.Bundle;
import android.widget.ImageView;
import android.widget.TextView;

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

public class CompassActivity extends SensorActivity {
    private static String textColor = "#CC9F34";
    private LineChart mChart;
    /**
     * setX is the only set added to the chart here; it sits at data-set index 0.
     */
    private LineDataSet setX;
    private LineDataSet setY;
    private LineDataSet setZ;
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_compass);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        windowTitle = "Compass";

        mChart = findViewById(R.id.chartCompassFull);
        mChart.setDrawGridBackground(false);

        mChart.getXAxis().setDrawLabels(true);
        mChart.getXAxis().setDrawGridLines(false);
        mChart.getXAxis().setPosition(XAxis.XAxisPosition.TOP);
        // X values are reading time stamps, so the formatter turns time stamps into axis labels.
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

        mChart.setExtraLeftOffset(-8);

        mChart.setPinchZoom(false);

        mChart.setScaleXEnabled(false);

        Legend legend = mChart.getLegend();
        legend.setEnabled(false);

        YAxis leftAxis = mChart.getAxisLeft();
        // A y range of -180 to 180 covers the azimuth line and is fixed, so the axis does not
        // rescale.
        leftAxis.setAxisMaxValue(180);
        leftAxis.setAxisMinValue(-180);
        leftAxis.setTextColor(Color.parseColor(textColor));
        leftAxis.setDrawLabels(true);

        mChart.getAxisRight().setEnabled(false);

        // Limits the visible window to 120 x units, the same units as the time stamps.
        mChart.setVisibleXRangeMaximum(120);

        // setupChart reads this object back with getData, so it must be attached first.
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
        if(((MyApplication)getApplication()).compassService.compassMeters.get(99).time == lastUpdate) //no new entries
            return;

        int startPoint = 0;
        for(int i = 99;i > 0;i--){
            if(((MyApplication)getApplication()).compassService.compassMeters.get(i).time <= lastUpdate){
                startPoint = i + 1;
                break;
            }
        }
        if(startPoint >= 99)
            startPoint = 0;
        for(int i = startPoint;i<100;i++){

            long updateTime = ((MyApplication)getApplication()).compassService.compassMeters.get(i).time;

            addEntry(updateTime, ((MyApplication)getApplication()).compassService.compassMeters.get(i).azimuth, 0);
            // lastUpdate ends as the time at index 99, ready for the next call's early return.
            lastUpdate = updateTime;
        }

        ImageView imageViewCompassFull = findViewById(R.id.imageViewCompassFull);
        // With more than four readings, the previous lowPassAzimuth is blended in turn with recent
        // readings and then rounded; with four or fewer, the last azimuth is used as it is.
        if(((MyApplication)getApplication()).compassService.compassMeters.size()>4) {
            float azimuth = ((MyApplication)getApplication()).compassService.lowPassAzimuth;
            // smooth the azimuth over the latest readings
            for (int i = 1; i < 4; i++) {
                // With i = 1, 2 and 3 the loop takes the readings at size-1, size-2 and size-3,
                // newest first; each step feeds the previous result back in as the first argument,
                // with factor 0.08.
                azimuth = ((MyApplication)getApplication()).compassService.get_avg_with_dampning(azimuth, ((MyApplication)getApplication()).compassService.compassMeters.get(((MyApplication)(getApplication())).compassService.compassMeters.size() - i).azimuth, 0.08f);
            }
            ((MyApplication)getApplication()).compassService.lowPassAzimuth = Math.round(azimuth);
        }else{
            ((MyApplication)getApplication()).compassService.lowPassAzimuth = ((MyApplication)getApplication()).compassService.compassMeters.getLast().azimuth;
        }
        // Negating the heading turns the image the opposite way, e.g. a lowPassAzimuth of 90
        // rotates it to -90 degrees.
        imageViewCompassFull.setRotation(((MyApplication)getApplication()).compassService.lowPassAzimuth * -1);
        TextView textViewCompass = findViewById(R.id.textViewCompassFull);
        // The label is String.valueOf of lowPassAzimuth followed by a degree sign, so its number
        // format follows that field's type.
        textViewCompass.setText(String.valueOf(((MyApplication)getApplication()).compassService.lowPassAzimuth) + "\u00b0");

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
     * Adds the one line set at index 0, the only index that loadHistoricData passes to addEntry.
     */
    private void setupChart() {
        LineData data = mChart.getData();

        setX = createSet("x","x", Color.rgb(240, 99, 99));
        data.addDataSet(setX);
    }

    /**
     * Keeps at most 100 points by dropping the oldest entry before adding once 100 is reached; it
     * does nothing when the chart has no data.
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
     * Builds an empty left-axis line set with no point circles or value text; nameId is its label,
     * and the legend is hidden in any case.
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
        finish();
        // finish is called first, and the ad load then starts with this same activity as its
        // context; unlike the barometer screen, leaving this one requests an ad.
        fb_interstitial(this);


    }

    /**
     * Loads an interstitial and shows it on load. On a load error it falls back to the other
     * network, which calls back here when its own load fails only if this network has not failed
     * on this screen, so failures do not keep bouncing between the two networks.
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
                    // The flag is set before the AdMob fallback runs, and Google_Interstitial_Ads
                    // checks it when its own load fails.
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
     * exception during setup is caught and ignored, so no fallback runs then.
     */
    public void Google_Interstitial_Ads(final Context ctx, String Ad_Id)
    {
        try {
            final com.google.android.gms.ads.AdRequest adRequest = new AdRequest.Builder()
                    .build();

            final com.google.android.gms.ads.InterstitialAd interstitialAds = new com.google.android.gms.ads.InterstitialAd(ctx);

            interstitialAds.setAdUnitId(Ad_Id);

            interstitialAds.loadAd(adRequest);
            interstitialAds.setAdListener(new AdListener() {
                public void onAdLoaded() {
                    interstitialAds.show();
                }

                public void onAdClosed() {
                }

                public void onAdFailedToLoad(int i) {
                    // facebookAdFailed is shared with fb_interstitial; once Audience Network has
                    // reported an error, an AdMob load failure ends the chain here.
                    if (!facebookAdFailed)
                        fb_interstitial(ctx);

                }
            });
        } catch (Exception ex) {
        }
    }

}
