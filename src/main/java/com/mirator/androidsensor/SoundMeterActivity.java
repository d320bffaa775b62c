/*
 * Shows the application's sound meter readings as a scrolling line chart and shows an interstitial
 * ad on leaving. onCreate builds the chart with fixed vertical bounds of plus and minus 120, then
 * setupChart adds two filled data sets in the same colour. loadHistoricData reads the sound
 * meter's 100-slot buffer, where slot 99 holds the newest time, and adds each reading newer than
 * lastUpdate twice, as its dB value and as its negative, so the trace is mirrored around zero.
 * addEntry caps each set at 100 points. Back navigation starts an ad chain that falls back from
 * the first ad network to the second when the first fails.
 */
package com.mirator.androidsensor;

import android.content.Context;
import android.graphics.Color;
import android.os.Bundle;
import android.support.v7.app.ActionBar;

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

public class SoundMeterActivity extends SensorActivity {

    private LineChart mChart;
    private LineDataSet setX, setY, setZ;
    /**
     * Colour used for both the x-axis and left-axis label text.
     */
    private static String textColor = "#CC9F34";


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_sound_meter);

        ActionBar actionBar = getSupportActionBar();
        actionBar.setDisplayHomeAsUpEnabled(true);
        // windowTitle is a field of SensorActivity.
        windowTitle = "Sound Meter";


        // Setup line chart
        mChart = findViewById(R.id.chart);
        mChart.setDrawGridBackground(false);
        mChart.getXAxis().setDrawLabels(true);
        mChart.getXAxis().setDrawGridLines(false);
        mChart.getXAxis().setPosition(XAxis.XAxisPosition.TOP);
        // X values are reading times, so labels are produced by TimeAxisFormatter instead of being
        // printed as plain numbers.
        mChart.getXAxis().setValueFormatter(new TimeAxisFormatter());
        mChart.getXAxis().setTextColor(Color.parseColor(SoundMeterActivity.textColor));

        mChart.setTouchEnabled(true);
        // disable highlighting per tap
        mChart.setHighlightPerTapEnabled(false);
        Description description = new Description();
        description.setText("");
        mChart.setDescription(description);

        // disable dragging, enable scaling
        mChart.setDragEnabled(false);
        mChart.setScaleEnabled(true);
        mChart.setScaleYEnabled(true);

        // A negative extra offset pulls the drawing area left, toward the left axis labels.
        mChart.setExtraLeftOffset(-8f);

        // if disabled, scaling can be done on x- and y-axis separately
        mChart.setPinchZoom(false);
        // With X scaling off and Y scaling on, a pinch only stretches the chart vertically.
        mChart.setScaleXEnabled(false);

        // no legend
        Legend legend = mChart.getLegend();
        legend.setEnabled(false);

        YAxis leftAxis = mChart.getAxisLeft();
        // Bounds are symmetric so both the positive trace and its negated copy stay within the
        // axis.
        leftAxis.setAxisMaxValue(120f);
        leftAxis.setAxisMinValue(-120f);
        leftAxis.setTextColor(Color.parseColor(SoundMeterActivity.textColor));
        leftAxis.setDrawLabels(true);

        YAxis rightAxis = mChart.getAxisRight();
        rightAxis.setEnabled(false);


        // Limits the visible span of x values to 120, so older points scroll out of view.
        mChart.setVisibleXRangeMaximum(120f);

        // add an empty data object
        mChart.setData(new LineData());

        // Must run after setData, because setupChart adds its sets to the chart's current
        // LineData.
        setupChart();

        mChart.invalidate();


        setupAds();
    }


    @Override
    protected void loadHistoricData(boolean slowUpdate) {
        // The newest slot's time equal to lastUpdate means nothing new has arrived, so the chart
        // is left unchanged.
        if (((MyApplication) getApplication()).soundMeterService.soundMeters.get(99).time == lastUpdate) {
            return;
        }

        // Find the first reading newer than the last one already shown.
        int startIndex = 0;
        // Scans from newest to oldest. Index 0 is never tested, so startIndex stays 0 when no slot
        // is old enough.
        for (int i = 99; i > 0; i--) {
            // The first slot, counting back from the newest, whose time is not after lastUpdate
            // marks where the new readings begin. Example: slot 95 matches lastUpdate, so slots 96
            // to 99 are added.
            if (((MyApplication) getApplication()).soundMeterService.soundMeters.get(i).time <= lastUpdate) {
                startIndex = i + 1;
                break;
            }
        }

        // startIndex can reach 100 when slot 99 is older than lastUpdate. Values of 99 or 100
        // reset it to 0, so the whole buffer of 100 slots is added again; the same happens when no
        // slot is old enough.
        if (startIndex >= 99) {
            startIndex = 0;
        }
        for (int i = startIndex; i < 100; i++) {
            long time = ((MyApplication) getApplication()).soundMeterService.soundMeters.get(i).time;

            // Set 0 receives the dB value and set 1 its negative, which makes the mirrored shape.
            addEntry(time, (float) ((MyApplication) getApplication()).soundMeterService.soundMeters.get(i).db, 0);
            addEntry(time, (float) (((MyApplication) getApplication()).soundMeterService.soundMeters.get(i).db * -1f), 1);
            // After the loop this holds slot 99's time, which the next call compares against.
            lastUpdate = time;


        }

        // Both chart and data are told of the new entries so their ranges are recomputed before
        // the redraw.
        mChart.notifyDataSetChanged();
        mChart.getData().notifyDataChanged();
        mChart.invalidate();


        mChart.notifyDataSetChanged();
        mChart.getData().notifyDataChanged();
        mChart.invalidate();

    }


    /**
     * addEntry picks sets by index, so setX must be added first, becoming index 0, and setY
     * second, becoming index 1.
     */
    private void setupChart() {
        // Add data sets.
        LineData data = mChart.getData();
        setX = createSet("distance", "distance", Color.rgb(240, 99, 99));
        setX.setDrawFilled(true);
        setX.setFillColor(Color.rgb(240, 99, 99));
        data.addDataSet(setX);

        setY = createSet("f", "f",
                Color.rgb(240, 99, 99));

        setY.setDrawFilled(true);
        setY.setFillColor(Color.rgb(240, 99, 99));

        data.addDataSet(setY);
    }

    private void addEntry(final float time, float y, int line_no) {
        LineData data = mChart.getData();

        if (data != null) {


            ILineDataSet set;

            set = data.getDataSetByIndex(line_no);

            // Drops the oldest point before adding once a set holds 100, so a set with 100 entries
            // goes to 99 and back to 100.
            if (set.getEntryCount() >= 100) {
                set.removeFirst();
                data.addEntry(new Entry(time, y), line_no);
            } else {
                data.addEntry(new Entry(time, y), line_no);
            }

            // Below 10 the label keeps two decimals, from 10 up one; non-negative values get a
            // trailing plus. Example: 7.456 gives "7.46+", -7.456 gives "-7.46", and 45 gives
            // "45.0+".
            String value = String.format(Locale.US, "%.2f", y);
            if (y >= 10) {
                value = String.format(Locale.US, "%.1f", y);
            }

            if (y >= 0) {
                value = value + "+";
            }

            switch (line_no) {
                case 0:
                    setX.setLabel("x: " + value);
                    break;
                case 1:
                    setY.setLabel("y: " + value);
                    break;
            }
        }
    }

    private LineDataSet createSet(String title, String label, int colour) {
        // setLabel below overrides the label given here with title.
        LineDataSet set = new LineDataSet(null, label);
        set.setLineWidth(1.3f);
        set.setLabel(title);
        set.setDrawCircles(false);
        set.setColor(colour);
        set.setAxisDependency(YAxis.AxisDependency.LEFT);
        // Lines are drawn without point circles or value text, and both sets are scaled on the
        // left axis.
        set.setDrawValues(false);
        return set;
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();

        // The ad chain starts after the activity has handled back, using this activity as the ad
        // context.
        fb_interstitial(SoundMeterActivity.this);
    }

    /**
     * Loads an interstitial with the id from constant_value.int_fb and shows it as soon as it
     * loads. On error it sets facebookAdFailed, a field of SensorActivity, and turns to the second
     * network with constant_value.int_admob. Exceptions thrown during setup are caught and
     * ignored, so no ad appears.
     */
    public void fb_interstitial(final Context context) {
        try {
            final InterstitialAd interstitialAd = new InterstitialAd(context, constant_value.int_fb.toString().trim());
            // Set listeners for the Interstitial Ad
            interstitialAd.setAdListener(new InterstitialAdListener() {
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
                    facebookAdFailed = true;
                    Google_Interstitial_Ads(context, constant_value.int_admob);
                }

                @Override
                public void onAdLoaded(Ad ad) {
                    // Interstitial ad is loaded and ready to be displayed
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
            });

            interstitialAd.loadAd();
        } catch (final Exception e) {
        }
    }

    /**
     * Loads an interstitial for Ad_Id with a default request and shows it once it has loaded;
     * exceptions thrown during setup are caught and ignored.
     */
    public void Google_Interstitial_Ads(final Context context, String Ad_Id) {
        try {
            AdRequest adRequest = new AdRequest.Builder().build();
            final com.google.android.gms.ads.InterstitialAd interstitialAds = new com.google.android.gms.ads.InterstitialAd(context);
            // set the ad unit ID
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
                    // This failure handler retries the first network only if it has not failed
                    // yet, so two failing networks do not call each other without limit.
                    if (!facebookAdFailed)
                        fb_interstitial(context);
                }
            });
        } catch (final Exception e) {
        }
    }


}
