/*
 * Shows the step count history as a filled line chart. onCreate styles mChart, installs an empty
 * LineData and adds one step dataset through setupChart. Later, loadHistoricData replaces that
 * dataset and refills it from the application's step counter samples through addEntry. Every
 * addEntry call here passes dataset 0 and relabels setX, so setX must stay the set at index 0.
 * Pressing back loads an interstitial ad: Facebook first, AdMob as the fallback, with
 * facebookAdFailed stopping the two loaders from calling each other without end.
 */
package com.mirator.androidsensor;

import android.content.Context;
import android.graphics.Color;
import android.os.Bundle;

import com.facebook.ads.Ad;
import com.facebook.ads.AdError;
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

public class StepCounterActivity extends SensorActivity {

    private LineChart mChart;
    /**
     * The step dataset. addEntry rewrites its label, so it has to be the dataset at index 0 of the
     * chart data.
     */
    private LineDataSet setX ;
    private LineDataSet setY ;
    private LineDataSet setZ ;
    /**
     * Hex colour string, parsed with Color.parseColor for the axis labels and the legend text.
     */
    private static String textColor="#CC9F34";


    @Override
    protected void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_stepcounter);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        windowTitle = "Step Counter";

        mChart = findViewById(R.id.chartStepCounter);
        mChart.setDrawGridBackground(false);
        mChart.getXAxis().setDrawLabels(true);
        mChart.getXAxis().setDrawGridLines(false);
        mChart.getXAxis().setPosition(XAxis.XAxisPosition.TOP);
        // Labels each x value divided by 1000 and rounded, so 45000 shows as 45.
        mChart.getXAxis().setValueFormatter(new TimeAxisFormatter());
        mChart.getXAxis().setTextColor(Color.parseColor(textColor));
        mChart.setTouchEnabled(true);
        // Taps do not highlight points, while scaling stays on below.
        mChart.setHighlightPerTapEnabled(false);
        Description description = new Description();
        description.setText("");
        mChart.setDescription(description);


        // disable dragging (moving chart on screen)
        mChart.setDragEnabled(false);

        // enable scaling
        mChart.setScaleEnabled(true);
        mChart.setScaleYEnabled(true);
        // A negative extra offset moves the plot 4 units further left.
        mChart.setExtraLeftOffset(-4);

        // disable scaling x
        mChart.setPinchZoom(false);
        // With pinch zoom and X scaling off, gestures can only stretch the Y axis.
        mChart.setScaleXEnabled(false);

        // get the legend
        Legend legend = mChart.getLegend();
        legend.setEnabled(true);
        legend.setTextColor(Color.parseColor(textColor));
        legend.setPosition(Legend.LegendPosition.RIGHT_OF_CHART_CENTER);

        YAxis leftAxis = mChart.getAxisLeft();
        leftAxis.setTextColor(Color.parseColor(textColor));
        leftAxis.setDrawLabels(true);

        mChart.getAxisRight().setEnabled(false);
        mChart.setVisibleXRangeMaximum(120);

        // The empty LineData has to be set before setupChart runs. setupChart adds its dataset to
        // mChart.getData(), which would otherwise be null.
        LineData data = new LineData();
        mChart.setData(data);

        // Assign dataset to the chart
         setupChart();
         mChart.invalidate();

        setupAds();

    }


    /**
     * Tells the chart and its data that entries changed so the axis ranges are recomputed, then
     * asks for a redraw. addEntry itself never redraws.
     */
    private void invalidateChart(LineChart chart) {
        chart.notifyDataSetChanged();
        (chart.getData()).notifyDataChanged();
        chart.invalidate();

        chart.notifyDataSetChanged();
        (chart.getData()).notifyDataChanged();
        chart.invalidate();
    }


    /**
     * Rebuilds the chart from the whole stored history, but only on slow updates. Other calls
     * leave the chart as it is.
     */
    @Override
    protected void loadHistoricData(boolean slowUpdate) {

        if (slowUpdate) {
            LineData data = mChart.getData();
            // Without chart data or samples the old dataset stays on screen.
            if (data != null && ((MyApplication)getApplication()).stepCounterService.stepCounters.size() > 0) {
                // With the single set from setupChart, the last dataset is the old step set.
                // Removing it lets the new setX land at index 0, where addEntry writes.
                data.removeDataSet(data.getDataSetByIndex(data.getDataSetCount() - 1));
                mChart.notifyDataSetChanged();
                mChart.invalidate();

                setX = createSet("steps", "steps", Color.rgb(240, 99, 99));
                setX.setDrawFilled(true);
                setX.setFillColor(Color.argb(200, 240, 99, 99));
                // The fill is drawn with alpha 50, replacing the 200 in the fill colour.
                setX.setFillAlpha(50);

                data.addDataSet(setX);
                mChart.notifyDataSetChanged();
                mChart.invalidate();

                // step count of the first non-zero sample, used as the baseline
                long count = 0;
                // Starts the line at the origin, which also sets the legend to "Steps: 0".
                addEntry(0, 0, 0);

                // Zero samples are skipped, and the first non-zero sample only sets the baseline.
                // Each later sample adds two points: the previous count at time-1 and its own
                // count at time, so the line steps up instead of sloping. For example, samples
                // (1000, 500), (2000, 520) and (3000, 530) give the baseline 500 and the points
                // (1999, 0), (2000, 20), (2999, 20) and (3000, 30).
                for (int i=0; i<((MyApplication)getApplication()).stepCounterService.stepCounters.size(); i++) {
                    if (((MyApplication)getApplication()).stepCounterService.stepCounters.get(i).stepCount==0)
                        continue;
                    if (count==0) {
                        count = ((MyApplication)getApplication()).stepCounterService.stepCounters.get(i).stepCount;
                        continue;
                    }
                    long time = ((MyApplication)getApplication()).stepCounterService.stepCounters.get(i).time;
                    if (i>0)
                        addEntry(time-1, ((MyApplication)getApplication()).stepCounterService.stepCounters.get(i-1).stepCount - count, 0);
                    addEntry(time, ((MyApplication)getApplication()).stepCounterService.stepCounters.get(i).stepCount - count, 0);
                }

                invalidateChart(mChart);
            }
        }
    }



    private void setupChart() {
        LineData data = mChart.getData();

        setX = createSet("Steps", "steps", Color.rgb(240, 99, 99));
        setX.setDrawFilled(true);
        setX.setFillColor(Color.rgb(240, 99, 99));
        data.addDataSet(setX);
    }

    /**
     * Appends one point to the dataset at setPosition. x is the sample time and y the step count
     * above the baseline.
     */
    private void addEntry(float x, float y, int setPosition) {

        // add a new entry to the linechart
        LineData data = mChart.getData();

        if (data != null) {
            ILineDataSet set = data.getDataSetByIndex(setPosition);

            // Once a set holds 100 points, the oldest is dropped before each add, so it stays at
            // 100. History adds two points per sample, so a long history keeps only about its last
            // 50 samples and loses the origin point.
            if (set.getEntryCount() >= 100) {
                set.removeFirst();
                data.addEntry(new Entry(x, y), setPosition);
            } else {
                data.addEntry(new Entry(x, y), setPosition);
            }

            // The legend shows the newest y rounded, so 29.6 becomes "Steps: 30". Only dataset 0
            // has a label to update.
            String yValue = String.format(Locale.US,"%d", Math.round(y));
            switch (setPosition) {
                case 0: setX.setLabel("Steps: " + yValue); break;
            }
        }

    }

    private LineDataSet createSet(String label, String setName, int color) {

        // The setName given here is replaced by label a few lines down, so label is what the
        // legend shows. A null entry list starts the set empty.
        LineDataSet set = new LineDataSet(null, setName);

        set.setLineWidth(1.3f);
        set.setLabel(label);
        set.setDrawCircles(false);
        set.setColor(color);
        set.setAxisDependency(YAxis.AxisDependency.LEFT);
        set.setDrawValues(false);
        return set;
    }


    /**
     * Loads a Facebook interstitial for the int_fb placement and shows it as soon as it loads. On
     * a load error it falls back to the AdMob loader. Exceptions thrown while setting up are
     * caught and dropped.
     */
    public void fb_interstitial(final Context context) {
        try {

            final com.facebook.ads.InterstitialAd interstitialAdv = new com.facebook.ads.InterstitialAd(context, constant_value.int_fb.toString().trim());
            interstitialAdv.setAdListener(new com.facebook.ads.InterstitialAdListener() {
                @Override
                public void onInterstitialDisplayed(Ad ad) {


                }

                @Override
                public void onInterstitialDismissed(Ad ad) {


                }

                @Override
                public void onError(Ad ad, AdError adError) {


                    // The two ad loaders fall back on each other until Facebook has failed, so
                    // if both keep failing they do not keep retrying.
                    facebookAdFailed = true;
                    Google_Interstitial_Ads(context, constant_value.int_admob );
                }

                @Override
                public void onAdLoaded(Ad ad) {

                    interstitialAdv.show();
                }

                @Override
                public void onAdClicked(Ad ad) {


                }

                @Override
                public void onLoggingImpression(Ad ad) {


                }
            });
            interstitialAdv.loadAd();
        } catch (Exception e) {
        }
    }

    /**
     * Loads an AdMob interstitial for Ad_Id and shows it once it loads. A failed load hands back
     * to Facebook only while facebookAdFailed is still false. So if Facebook fails, sets the flag
     * and calls here, and AdMob then fails too, no further request is made.
     */
    public void Google_Interstitial_Ads(final Context context, final String Ad_Id) {
        try {
            final AdRequest adRequest = new AdRequest.Builder().build();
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
                public void onAdFailedToLoad(int i) {
                    if (!facebookAdFailed)
                        fb_interstitial(context);
                }
            });
        } catch (Exception e) {
        }
    }

    /**
     * The ad load starts after the activity has handled back, with this activity as its context.
     */
    @Override
    public void onBackPressed() {
        super.onBackPressed();
        fb_interstitial(this);
    }


}
