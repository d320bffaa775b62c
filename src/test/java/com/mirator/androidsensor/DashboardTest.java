/*
 * Robolectric tests that launch the dashboard on a SimulatedDevice, let simulated time run, and
 * then check that the charts, texts, images and map show the newest samples held by the
 * application's sensor services. Each test builds its own device and stores it in the shared
 * field, which the @After hook then uses to stop the sensors. Other tests cover refused
 * permissions, pausing with and without a recording, the start-sensors broadcast, the ad banner,
 * and the pro-version switch.
 */
package com.mirator.androidsensor;

import static com.mirator.androidsensor.SimulatedDevice.set;
import static com.mirator.androidsensor.SimulatedDevice.text;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.text.format.DateFormat;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.github.mikephil.charting.interfaces.datasets.ILineDataSet;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.Circle;
import com.google.android.gms.maps.model.LatLngBounds;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.Polyline;
import com.mirator.androidsensor.sensors.Accelerometer;
import com.mirator.androidsensor.sensors.GPSMeter;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import java.util.Date;

@RunWith(RobolectricTestRunner.class)
public class DashboardTest {
    /**
     * Each test assigns this before anything else, because stopTimer reads it after every test.
     */
    private SimulatedDevice device;

    /**
     * The purchases flag is static, so it lives on across tests in the same JVM.
     * proVersionNeedsPurchasesEnabled sets it to true, and this hook resets it to false.
     */
    @After
    public void stopTimer() {
        device.app.stopSensors();
        MyApplication.ALLOW_IN_APP_PURCHASES = false;
    }

    @Test
    public void dashboardChartsTheDevicesReadings() throws InterruptedException {
        device = new SimulatedDevice(SimulatedDevice.ALL_SENSORS);
        // Permissions are granted before launch so the dashboard starts every sensor rather than
        // taking the refused path.
        device.grantPermissions();
        FullscreenActivity dashboard = device.launch().get();
        assertTrue(dashboard.getSupportFragmentManager().findFragmentById(R.id.map) instanceof SupportMapFragment);
        assertNotNull(ReflectionHelpers.getField(dashboard, "menuItemRecord"));
        // The compass text is read after 1500 ms and compared again after 3500 ms, which shows
        // that the heading on screen changes while time runs.
        device.run(1500);
        String earlierHeading = text(dashboard, R.id.textViewCompass);
        device.run(2000);
        device.freeze();

        MyApplication app = device.app;
        Accelerometer newest = app.accelerometerService.accelerometers.getLast();
        // set returns the given data set of a chart. Index 2 of the main chart is z, as checked
        // against newest.z. The window holds 100 entries, so index 99 is the newest.
        ILineDataSet z = set(dashboard, R.id.chartmain, 2);
        assertEquals(100, z.getEntryCount());
        assertEquals(newest.time, z.getEntryForIndex(99).getX(), 1);
        assertEquals(newest.z, z.getEntryForIndex(99).getY(), 0.0001);
        // The sound chart draws decibels shifted down by 20, so a 66 dB sample is drawn at 46.
        assertEquals(app.soundMeterService.soundMeters.getLast().db - 20, set(dashboard, R.id.chartSound, 0).getEntryForIndex(99).getY(), 0.001);
        assertEquals(app.magneticFieldService.magneticFields.getLast().y, set(dashboard, R.id.chartMagnet, 1).getEntryForIndex(99).getY(), 0.0001);
        assertEquals(app.lightService.lightMeters.getLast().normalizedLux(), set(dashboard, R.id.chartLightMeter, 0).getEntryForIndex(99).getY(), 0.0001);
        assertEquals(app.gyroscopeMeterService.gyroscopeMeters.getLast().x, set(dashboard, R.id.chartGyroscope, 0).getEntryForIndex(99).getY(), 0.0001);
        assertEquals(app.proximityMeterService.proximityMeters.getLast().distance, set(dashboard, R.id.chartProximity, 0).getEntryForIndex(99).getY(), 0.0001);
        // The CPU chart keeps 10 points. The network chart keeps 99, and its newest point at index
        // 98 must be above zero.
        assertEquals(10, set(dashboard, R.id.chartCpu, 0).getEntryCount());
        assertTrue(app.cpuStrengthService.cpuStrengths.getLast().user >= 0);
        assertEquals(99, set(dashboard, R.id.chartNetwork, 0).getEntryCount());
        assertTrue(set(dashboard, R.id.chartNetwork, 0).getEntryForIndex(98).getY() > 0);
        assertTrue(set(dashboard, R.id.chartStepCounter, 0).getEntryCount() > 1);

        // Both the text and the dial come from the low-pass azimuth. The dial image turns by its
        // negative, so a 90° heading rotates it to -90.
        int heading = app.compassService.lowPassAzimuth;
        assertEquals(heading + "°", text(dashboard, R.id.textViewCompass));
        assertNotEquals(earlierHeading, text(dashboard, R.id.textViewCompass));
        assertEquals(-heading, ((ImageView) dashboard.findViewById(R.id.imageViewCompass)).getRotation(), 0.001);
        float hPa = app.pressureMeterService.pressureMeters.getLast().hPa;
        assertEquals(String.format("%.2fhPa", hPa), text(dashboard, R.id.textViewPressure));
        // The barometer needle angle is -(1015 - hPa) * 90 / 33. At 1015 hPa it sits at 0, and at
        // 982 hPa it turns to -(33 * 90 / 33) = -90.
        assertEquals(-(1015 - hPa) * 90 / 33, ((ImageView) dashboard.findViewById(R.id.imageViewBarometerPoint)).getRotation(), 0.001);
        // The step text shows the steps taken since the first reading, not the raw counter. If the
        // first count was 1000 and the last 1012, the text is "12".
        int first = device.firstStepCount();
        int steps = app.stepCounterService.stepCounters.getLast().stepCount;
        assertTrue(steps > first);
        assertEquals(String.valueOf(steps - first), text(dashboard, R.id.textViewStepCounter));

        GPSMeter fix = app.gpsService.gpsMeters.getLast();
        // Speed is converted from m/s to km/h and rounded, so 10 m/s shows "Speed: 36km/h".
        // Altitude is rounded to whole metres. The accuracy of 5 m and the 6 satellites come from
        // the simulated fix.
        assertEquals(String.format("Speed: %dkm/h\nAccuracy: 5m\nAltitude: %dm\nSatellites: 6", Math.round(fix.speed * 3.6), Math.round(fix.altitude)), text(dashboard, R.id.textViewGps));
        Marker marker = ReflectionHelpers.getField(dashboard, "locationMarker");
        assertTrue(marker.isVisible());
        assertEquals(fix.lat, marker.getPosition().latitude, 1e-9);
        Circle circle = ReflectionHelpers.getField(dashboard, "locationCircle");
        // The circle radius is the fix accuracy plus 30, so a 5 m accuracy gives a 35 m circle.
        assertEquals(fix.accuracy + 30, circle.getRadius(), 0.001);
        Polyline track = ReflectionHelpers.getField(dashboard, "polyLine");
        // The track gets one polyline point per stored fix.
        assertEquals(app.gpsService.gpsMeters.size(), track.getPoints().size());
        // The camera bounds are read through reflection on the map object. The northeast corner
        // matches the newest fix and the southwest longitude matches the first fix, so the view
        // spans the whole track.
        Object camera = ReflectionHelpers.getField(ReflectionHelpers.getField(dashboard, "mMap"), "camera");
        LatLngBounds shown = ReflectionHelpers.getField(camera, "bounds");
        assertEquals(fix.lat, shown.northeast.latitude, 1e-9);
        assertEquals(app.gpsService.gpsMeters.getFirst().lng, shown.southwest.longitude, 1e-9);

        String additional = text(dashboard, R.id.textViewAdditional);
        // The regex fixes the simulated memory, battery level and battery temperature, but leaves
        // signal, temperature decimals and humidity decimals free to vary.
        assertTrue(additional, additional.matches("Memory Usage: 2 Gb Signal: \\d+% Battery: 90%\\(31\\.2°C\\) Temp: 21\\.\\d°C Humidity: 4\\d\\.\\d%"));
        // Only the first ten characters, the date, are compared, so the result does not depend on
        // the exact clock second.
        assertEquals(DateFormat.format("yyyy-MM-dd", new Date()).toString(), text(dashboard, R.id.textViewAdditionalTime).substring(0, 10));
        assertEquals("", text(dashboard, R.id.textViewAccelerometerUnsupported));
        assertEquals("", text(dashboard, R.id.textViewSoundMeterUnsupported));
    }

    @Test
    public void refusedPermissionsLeaveSoundAndLocationOff() throws InterruptedException {
        // Only the accelerometer and magnetic sensor exist, and no permissions are granted, so the
        // launch asks for them.
        device = new SimulatedDevice(Sensor.TYPE_ACCELEROMETER, Sensor.TYPE_MAGNETIC_FIELD);
        ActivityController<FullscreenActivity> controller = device.launch();
        FullscreenActivity dashboard = controller.get();
        String[] asked = shadowOf(dashboard).getLastRequestedPermission().requestedPermissions;
        // The permission answer is fed back by hand, with both answers denied.
        dashboard.onRequestPermissionsResult(shadowOf(dashboard).getLastRequestedPermission().requestCode, asked,
                new int[]{PackageManager.PERMISSION_DENIED, PackageManager.PERMISSION_DENIED});
        assertTrue(ShadowToast.getTextOfLatestToast().startsWith("Some sensors are disabled due to permissions"));
        // The refusal leaves the sensors running overall; only sound and location stay off.
        assertTrue(device.app.sensorsRunning);
        device.run(2500);

        assertFalse(device.app.soundMeterService.supported);
        // After 2.5 s of refused location, no GPS fix has been stored.
        assertTrue(device.app.gpsService.gpsMeters.isEmpty());
        String notSupported = dashboard.getString(R.string.notSupportedMessage);
        // Channels whose sensor is missing or refused show the not-supported message. The
        // accelerometer is present, so its message stays empty.
        assertEquals(notSupported, text(dashboard, R.id.textViewSoundMeterUnsupported));
        assertEquals(notSupported, text(dashboard, R.id.textViewLightMeterUnsupported));
        assertEquals(notSupported, text(dashboard, R.id.textViewGyroscopeUnsupported));
        assertEquals(notSupported, text(dashboard, R.id.textViewProximityMeterUnsupported));
        assertEquals("", text(dashboard, R.id.textViewAccelerometerUnsupported));
        // Pressure and step counter show "N/A" instead of the not-supported message.
        assertEquals("N/A", text(dashboard, R.id.textViewPressure));
        assertEquals("N/A", text(dashboard, R.id.textViewStepCounter));
        // The compass still shows a heading, because it needs only the accelerometer and magnetic
        // sensor, which this device has.
        assertTrue(text(dashboard, R.id.textViewCompass).endsWith("°"));
        assertTrue(text(dashboard, R.id.textViewAdditional).contains("Temp: N/A Humidity: N/A"));
    }

    @Test
    public void leavingTheAppStopsTheSensorsUnlessRecording() throws InterruptedException {
        device = new SimulatedDevice(SimulatedDevice.ALL_SENSORS);
        device.grantPermissions();
        ActivityController<FullscreenActivity> controller = device.launch();
        device.run(300);
        // Recording is switched on before the pause, so pausing keeps the sensors running and
        // stops no service.
        shadowOf(controller.get()).clickMenuItem(R.id.menu_item_record);
        controller.pause();
        assertTrue(device.app.sensorsRunning);
        assertEquals(null, shadowOf(device.app).getNextStoppedService());

        controller.resume();
        // The second click ends the recording, so this time the pause turns the sensors off and
        // stops SensorService.
        shadowOf(controller.get()).clickMenuItem(R.id.menu_item_record);
        controller.pause();
        assertFalse(device.app.sensorsRunning);
        assertEquals(SensorService.class.getName(), shadowOf(device.app).getNextStoppedService().getComponent().getClassName());
    }

    @Test
    public void startSensorsBroadcastStartsTheService() {
        device = new SimulatedDevice(SimulatedDevice.ALL_SENSORS);
        device.app.sendBroadcast(new Intent(StartSensorsReceiver.START_SENSORS));
        // Idling the main looper delivers the broadcast, and the receiver then asks for
        // SensorService to start.
        shadowOf(android.os.Looper.getMainLooper()).idle();
        Intent started = shadowOf(device.app).getNextStartedService();
        assertEquals(SensorService.class.getName(), started.getComponent().getClassName());
        // Robolectric only records a started service's intent, so the test builds the service from
        // that intent and drives create and startCommand itself.
        SensorService service = org.robolectric.Robolectric.buildService(SensorService.class, started).create().startCommand(0, 1).get();
        SensorManager sensorManager = (SensorManager) device.app.getSystemService(Context.SENSOR_SERVICE);
        // The running service registers itself as the step counter's listener, which marks step
        // counting as supported.
        assertTrue(shadowOf(sensorManager).hasListener(service, sensorManager.getDefaultSensor(Sensor.TYPE_STEP_COUNTER)));
        assertTrue(device.app.stepCounterService.supported);
    }

    @Test
    public void eachScreenAsksForABannerAndGoesOnWithoutOne() {
        device = new SimulatedDevice(SimulatedDevice.ALL_SENSORS);
        device.grantPermissions();
        FullscreenActivity dashboard = device.launch().get();
        ViewGroup banner = dashboard.findViewById(R.id.layout_banner_ads);
        // Without pro, the banner layout holds two ad views, one from each ads library, in this
        // order.
        assertEquals(2, banner.getChildCount());
        assertTrue(banner.getChildAt(0) instanceof com.facebook.ads.AdView);
        assertTrue(banner.getChildAt(1) instanceof com.google.android.gms.ads.AdView);
        // There is no remove-ads text, and the activity keeps running even though no ad is served.
        assertEquals(null, dashboard.findViewById(R.id.textViewRemoveAds));
        assertFalse(dashboard.isFinishing());
    }

    @Test
    public void proVersionNeedsPurchasesEnabled() {
        device = new SimulatedDevice(SimulatedDevice.ALL_SENSORS);
        device.grantPermissions();
        FullscreenActivity dashboard = device.launch().get();
        ViewGroup banner = dashboard.findViewById(R.id.layout_banner_ads);
        // While the static purchases flag is false, turning pro on has no effect and the banner
        // stays at two children.
        device.app.setProVersion(true);
        shadowOf(android.os.Looper.getMainLooper()).idle();
        assertFalse(device.app.isProVersion());
        assertEquals(2, banner.getChildCount());

        // Once purchases are allowed, the switch takes effect and the banner layout grows to four
        // children.
        MyApplication.ALLOW_IN_APP_PURCHASES = true;
        device.app.setProVersion(true);
        shadowOf(android.os.Looper.getMainLooper()).idle();
        assertTrue(device.app.isProVersion());
        assertEquals(4, banner.getChildCount());
    }
}
