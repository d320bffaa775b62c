/*
 * Tests each sensor screen the way a user reaches it: the dashboard is launched on a simulated
 * device and the matching dashboard handler is clicked. The intent the dashboard recorded is then
 * built into the screen activity, which runs for a while. Most tests stop the app's timer through
 * open() before reading, so the charts and texts can be compared exactly with the newest sample
 * stored in the app's services. The last two tests check navigation away from a screen: the up
 * arrow, which must leave sensors running for the dashboard, and back, which must finish the
 * screen after the ad requests have been logged.
 */
package com.mirator.androidsensor;

import static com.mirator.androidsensor.SimulatedDevice.newest;
import static com.mirator.androidsensor.SimulatedDevice.set;
import static com.mirator.androidsensor.SimulatedDevice.text;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.support.v4.app.NavUtils;
import android.widget.ImageView;

import com.github.mikephil.charting.interfaces.datasets.ILineDataSet;
import com.google.android.gms.maps.model.Circle;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.Polyline;
import com.mirator.androidsensor.sensors.CPUStrength;
import com.mirator.androidsensor.sensors.GPSMeter;
import com.mirator.androidsensor.sensors.NetworkUsageMeter;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.util.ReflectionHelpers;

import java.time.Duration;
import java.util.LinkedList;

@RunWith(RobolectricTestRunner.class)
public class SensorScreensTest {
    /**
     * JUnit builds a new test instance for each test, so each test gets a freshly configured
     * device and sensor set.
     */
    private final SimulatedDevice device = new SimulatedDevice(SimulatedDevice.ALL_SENSORS);
    private final MyApplication app = device.app;
    /**
     * Set by start(); later used by the navigation test to resume the dashboard after the screen
     * pauses.
     */
    private ActivityController<FullscreenActivity> dashboard;
    private ActivityController<? extends Activity> screen;

    /**
     * Stops the app's sampling timer after every test, including those that never reached
     * freeze(), so no sampling carries on once the test is over.
     */
    @After
    public void stopTimer() {
        app.stopSensors();
    }

    /**
     * One dashboard action that leads to a sensor screen, such as a click method or a tap on the
     * map fragment.
     */
    private interface Handler {
        void open(FullscreenActivity dashboard);
    }

    /** Opens a sensor screen and lets it run, then stops the timer to read the screen. */
    private SensorActivity open(Handler handler) throws Exception {
        // Freezing after the run makes the screen's last update match the services' last sample,
        // which the assertions compare against.
        SensorActivity activity = start(handler);
        device.freeze();
        return activity;
    }

    /** Opens a sensor screen from its dashboard handler, as the user would, and lets it run. */
    private SensorActivity start(Handler handler) throws Exception {
        // Order matters: permissions come before launch, launch also starts the sensor service,
        // and the 1200 ms run gives the dashboard samples before the click.
        device.grantPermissions();
        dashboard = device.launch();
        device.run(1200);
        handler.open(dashboard.get());
        Intent intent = shadowOf(dashboard.get()).getNextStartedActivity();
        // Pausing the dashboard as the system would when another screen covers it; the next
        // assertion checks that this pause leaves the sensors running.
        dashboard.pause();
        assertTrue(app.sensorsRunning);
        // The screen class is taken from the recorded intent instead of being fixed. This lets the
        // map test accept whatever activity the tap opened and then check its type.
        Class<? extends Activity> screenClass = Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class);
        // Builds the screen with the same intent, so any extras the dashboard set reach it.
        screen = Robolectric.buildActivity(screenClass, intent).setup();
        device.run(2500);
        return (SensorActivity) screen.get();
    }

    @Test
    public void accelerometerScreenChartsAxesWithLegendValues() throws Exception {
        SensorActivity screen = open(dashboard -> dashboard.accelerometerClick(null));
        // Data set 0 must hold exactly 100 entries after the 2500 ms run on the screen.
        assertEquals(100, set(screen, R.id.chart, 0).getEntryCount());
        assertEquals(app.accelerometerService.accelerometers.getLast().y, newest(screen, R.id.chart, 1), 0.0001);
        // The simulated device always sends z as 9.81, so this label does not change from run to
        // run.
        assertEquals("z: 9.81+", set(screen, R.id.chart, 2).getLabel());
    }

    @Test
    public void soundMeterScreenChartsTheLevelMirrored() throws Exception {
        SensorActivity screen = open(dashboard -> dashboard.soundMeterClick(null));
        double db = app.soundMeterService.soundMeters.getLast().db;
        assertEquals(db, newest(screen, R.id.chart, 0), 0.001);
        // The second data set must mirror the first: a level of 62.5 dB is charted as 62.5 and
        // -62.5.
        assertEquals(-db, newest(screen, R.id.chart, 1), 0.001);
    }

    @Test
    public void magneticFieldScreenChartsAxes() throws Exception {
        SensorActivity screen = open(dashboard -> dashboard.magneticFieldClick(null));
        assertEquals(app.magneticFieldService.magneticFields.getLast().x, newest(screen, R.id.chart, 0), 0.0001);
        // z is sent as a constant -40, so the label is fixed at two decimals.
        assertTrue(set(screen, R.id.chart, 2).getLabel().equals("z: -40.00"));
    }

    @Test
    public void lightMeterScreenChartsLogLux() throws Exception {
        SensorActivity screen = open(dashboard -> dashboard.lightMeterClick(null));
        assertEquals(app.lightService.lightMeters.getLast().normalizedLux(), newest(screen, R.id.chart, 0), 0.0001);
        // The label shows the lux recovered as 10 raised to the charted value and rounded: a
        // charted 2.5 gives "Lux: 316". Simulated light runs from 200 to 400 lux.
        assertEquals("Lux: " + Math.round(Math.pow(10, newest(screen, R.id.chart, 0))), set(screen, R.id.chart, 0).getLabel());
    }

    @Test
    public void gyroscopeScreenChartsAxes() throws Exception {
        SensorActivity screen = open(dashboard -> dashboard.gyroscopeClick(null));
        assertEquals(app.gyroscopeMeterService.gyroscopeMeters.getLast().x, newest(screen, R.id.chart, 0), 0.0001);
        // The gyroscope's y is sent as a constant 0.05, which keeps the label fixed.
        assertEquals("y: 0.05+", set(screen, R.id.chart, 1).getLabel());
    }

    @Test
    public void proximityScreenChartsDistance() throws Exception {
        SensorActivity screen = open(dashboard -> dashboard.proximityClick(null));
        float distance = app.proximityMeterService.proximityMeters.getLast().distance;
        assertEquals(distance, newest(screen, R.id.chart, 0), 0.0001);
        // The simulated distance switches between 5 and 0 every 20 steps, so the label reads
        // "distance: 5.00cm" or "distance: 0.00cm".
        assertEquals(String.format("distance: %.2fcm", distance), set(screen, R.id.chart, 0).getLabel());
    }

    @Test
    public void cpuScreenChartsTheLastTenLoads() throws Exception {
        SensorActivity screen = open(dashboard -> dashboard.cpuClick(null));
        // Only the ten newest CPU loads are charted, each as the sample's total.
        assertEquals(10, set(screen, R.id.chartCpu, 0).getEntryCount());
        CPUStrength last = app.cpuStrengthService.cpuStrengths.getLast();
        assertEquals(last.total(), newest(screen, R.id.chartCpu, 0), 0.001);
        assertTrue(last.user >= 0 && last.system >= 0);
    }

    @Test
    public void networkScreenChartsReceivedBytesPerSample() throws Exception {
        SensorActivity screen = open(dashboard -> dashboard.networkClick(null));
        LinkedList<NetworkUsageMeter> meters = app.networkUsageService.networkUsageMeters;
        // One entry per pair of neighbouring samples, so 99 entries for 100 stored meters. The
        // newest entry is the bytes received between the last two samples, meters 98 and 99.
        assertEquals(99, set(screen, R.id.chartNetwork, 0).getEntryCount());
        assertEquals(meters.get(99).totalReceived - meters.get(98).totalReceived, newest(screen, R.id.chartNetwork, 0), 0.5);
        // Each simulated step adds 1500, 3000 or 4500 received bytes, and the counter only rises.
        // A positive difference therefore shows the chart charts a difference rather than the
        // running total.
        assertTrue(newest(screen, R.id.chartNetwork, 0) > 0);
    }

    @Test
    public void stepCounterScreenChartsStepsSinceTheFirstCount() throws Exception {
        SensorActivity screen = open(dashboard -> dashboard.stepCounterClick(null));
        // Steps are counted from the first non-zero count. For example, a first count of 1202 and
        // a last of 1207 chart 5 and label "Steps: 5". The device sends 1200 plus one step per ten
        // ticks.
        int steps = app.stepCounterService.stepCounters.getLast().stepCount - device.firstStepCount();
        assertTrue(steps > 0);
        assertEquals(steps, newest(screen, R.id.chartStepCounter, 0), 0.001);
        assertEquals("Steps: " + steps, set(screen, R.id.chartStepCounter, 0).getLabel());
    }

    @Test
    public void compassScreenShowsHeadingAndTurnsTheRose() throws Exception {
        SensorActivity screen = open(dashboard -> dashboard.compassClick(null));
        // The text and the rose use the app's low-pass heading: a heading of 90 shows "90°" and
        // turns the rose to -90. The chart, by contrast, takes the raw azimuth of the last sample.
        int heading = app.compassService.lowPassAzimuth;
        assertEquals(heading + "°", text(screen, R.id.textViewCompassFull));
        assertEquals(-heading, ((ImageView) screen.findViewById(R.id.imageViewCompassFull)).getRotation(), 0.001);
        assertEquals(app.compassService.compassMeters.getLast().azimuth, newest(screen, R.id.chartCompassFull, 0), 0.001);
    }

    @Test
    public void barometerScreenShowsPressureAndTurnsTheNeedle() throws Exception {
        SensorActivity screen = open(dashboard -> dashboard.barometerClick(null));
        float hPa = app.pressureMeterService.pressureMeters.getLast().hPa;
        assertEquals(String.format("%.2fhPa", hPa), text(screen, R.id.textViewBarometerFull));
        // The needle turns 90 degrees per 33 hPa below 1015. For example, 1013.25 hPa gives -(1.75
        // × 90 / 33) ≈ -4.77 degrees, and 1015 hPa gives 0.
        assertEquals(-(1015 - hPa) * 90 / 33, ((ImageView) screen.findViewById(R.id.imageViewBarometerFullMeter)).getRotation(), 0.001);
        assertEquals(hPa, newest(screen, R.id.chartBarometerFull, 0), 0.001);
    }

    @Test
    public void mapScreenOpensFromATapOnTheOverviewMap() throws Exception {
        // Tapping the overview map's fragment view on the dashboard opens the screen, rather than
        // a click method.
        SensorActivity screen = open(dashboard ->
                dashboard.getSupportFragmentManager().findFragmentById(R.id.map).getView().performClick());
        assertTrue(screen instanceof MapActivity);
        GPSMeter fix = app.gpsService.gpsMeters.getLast();
        // The map objects are read from the screen's private fields by name, so renaming those
        // fields breaks this test.
        Polyline track = ReflectionHelpers.getField(screen, "polyLine");
        // The track must hold one point for every fix the GPS service stored.
        assertEquals(app.gpsService.gpsMeters.size(), track.getPoints().size());
        Marker marker = ReflectionHelpers.getField(screen, "locationMarker");
        assertTrue(marker.isVisible());
        assertEquals(fix.lng, marker.getPosition().longitude, 1e-9);
        Circle circle = ReflectionHelpers.getField(screen, "locationCircle");
        assertEquals(fix.lat, circle.getCenter().latitude, 1e-9);
        // Speed is converted from m/s to km/h and rounded, so 2.5 m/s shows as 9km/h. The device
        // reports accuracy 4.6, shown as 5m, and 6 of its 9 satellites in use.
        assertEquals(String.format("Speed: %dkm/h\nAccuracy: 5m\nAltitude: %dm\nSatellites: 6", Math.round(fix.speed * 3.6), Math.round(fix.altitude)), text(screen, R.id.textViewGps));
    }

    @Test
    public void upArrowReturnsToTheDashboardWithSensorsRunning() throws Exception {
        // Uses start instead of open, so the timer keeps running for the return to the dashboard.
        SensorActivity gyroscope = start(dashboard -> dashboard.gyroscopeClick(null));
        assertTrue(gyroscope.onOptionsItemSelected(new RoboMenuItem(android.R.id.home)));
        assertEquals(FullscreenActivity.class.getName(), NavUtils.getParentActivityIntent(gyroscope).getComponent().getClassName());
        // Leaving the screen pauses it; sensors must still be running so the dashboard can carry
        // on charting.
        screen.pause();
        assertTrue(app.sensorsRunning);
        dashboard.resume();
        device.run(600);
        device.freeze();
        ILineDataSet x = set(dashboard.get(), R.id.chartmain, 0);
        // The dashboard's newest x must equal the time of the last accelerometer sample, within 1.
        // This shows the resumed dashboard took new samples after the screen was left.
        assertEquals(app.accelerometerService.accelerometers.getLast().time, x.getEntryForIndex(x.getEntryCount() - 1).getX(), 1);
    }

    @Test
    public void backLeavesTheScreenWithoutAnAd() throws Exception {
        SensorActivity screen = open(dashboard -> dashboard.accelerometerClick(null));
        screen.onBackPressed();
        assertTrue(screen.isFinishing());
        // with no ad to serve, each banner and the interstitial ask AdMob once after Facebook
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(10));
        // Three log entries with tag "Ads" are expected after ten seconds of looper time, one for
        // each request described above.
        assertEquals(3, ShadowLog.getLogsForTag("Ads").size());
    }
}
