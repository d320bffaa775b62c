/*
 * Launches the dashboard on a simulated device that has every sensor type, lets it run for six
 * one-second rounds, and prints what it shows after each round. Each round first prints every text
 * view's resource name and text, with line breaks flattened to " | ". It then prints, for each
 * chart, every data set's label, entry count and newest x and y. The activity is torn down only
 * after the last round.
 */
package com.mirator.androidsensor;

import android.widget.TextView;

import com.github.mikephil.charting.charts.LineChart;
import com.github.mikephil.charting.data.Entry;
import com.github.mikephil.charting.interfaces.datasets.ILineDataSet;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

/**
 * Starts SensorLab on the simulated device the way the phone's launcher does, lets it run for a
 * few seconds and prints what the dashboard shows. Run with: mvn -B test -Dtest=SensorLabStart
 */
@RunWith(RobolectricTestRunner.class)
public class SensorLabStart {
    /**
     * Every id must name a LineChart on the dashboard. getData() is read without a null check, so
     * each of these charts must already hold data at the first print.
     */
    private static final int[] CHARTS = {R.id.chartmain, R.id.chartSound, R.id.chartMagnet, R.id.chartLightMeter,
            R.id.chartGyroscope, R.id.chartProximity, R.id.chartCpu, R.id.chartStepCounter, R.id.chartNetwork};
    /**
     * Every id must name a TextView; the unsupported-sensor views are printed too, so a missing
     * sensor would show up here.
     */
    private static final int[] TEXTS = {R.id.textViewAdditionalTime, R.id.textViewCompass, R.id.textViewPressure,
            R.id.textViewStepCounter, R.id.textViewGps, R.id.textViewAdditional, R.id.textViewAccelerometerUnsupported,
            R.id.textViewSoundMeterUnsupported, R.id.textViewMagneticFieldUnsupported, R.id.textViewLightMeterUnsupported,
            R.id.textViewGyroscopeUnsupported, R.id.textViewProximityMeterUnsupported};

    @Test
    public void start() throws InterruptedException {
        SimulatedDevice device = new SimulatedDevice(SimulatedDevice.ALL_SENSORS);
        // Permissions are granted before launch, so the app's requests are already answered when
        // its activity starts.
        device.grantPermissions();
        ActivityController<FullscreenActivity> controller = device.launch();
        FullscreenActivity dashboard = controller.get();
        for (int second = 1; second <= 6; second++) {
            // Feeds new readings every 50 ms and idles the main looper for about one second of
            // wall-clock time, so the printed values move between rounds.
            device.run(1000);
            System.out.println("---- SensorLab dashboard after " + second + " s");
            for (int id : TEXTS) {
                TextView text = dashboard.findViewById(id);
                System.out.println(dashboard.getResources().getResourceEntryName(id) + ": "
                        + text.getText().toString().replace("\n", " | "));
            }
            for (int id : CHARTS) {
                LineChart chart = dashboard.findViewById(id);
                StringBuilder line = new StringBuilder(dashboard.getResources().getResourceEntryName(id) + ":");
                for (int i = 0; i < chart.getData().getDataSetCount(); i++) {
                    ILineDataSet set = chart.getData().getDataSetByIndex(i);
                    // An empty data set has no newest entry; the null leads to "-" in the printout
                    // instead of an out-of-range index.
                    Entry newest = set.getEntryCount() == 0 ? null : set.getEntryForIndex(set.getEntryCount() - 1);
                    line.append(String.format(" [%s: %d entries, newest %s]", set.getLabel(), set.getEntryCount(),
                            newest == null ? "-" : newest.getX() + " -> " + newest.getY()));
                }
                System.out.println(line);
            }
        }
        // Goes through the lifecycle in the order the system would, so the activity's pause and
        // stop code runs before destroy.
        controller.pause().stop().destroy();
    }
}
