package com.mirator.androidsensor;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.ActivityManager;
import android.content.Context;
import android.content.Intent;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.location.Location;
import android.location.LocationManager;
import android.os.BatteryManager;
import android.os.Looper;
import android.os.SystemClock;
import android.telephony.CellSignalStrength;
import android.telephony.TelephonyManager;
import android.widget.TextView;

import com.github.mikephil.charting.charts.LineChart;
import com.github.mikephil.charting.interfaces.datasets.ILineDataSet;
import com.mirator.androidsensor.sensors.StepCounter;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.CellSignalStrengthGsmBuilder;
import org.robolectric.shadows.SensorEventBuilder;
import org.robolectric.shadows.ShadowSensor;
import org.robolectric.shadows.ShadowTrafficStats;
import org.robolectric.shadows.SignalStrengthBuilder;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

/**
 * The phone SensorLab runs on here, shared by the start command and the tests. Robolectric's
 * shadows give its readings: the sensors, a GPS track with satellites, the microphone, battery,
 * memory, traffic counters and a GSM signal. It also does the system's part: granting permissions
 * and building the services and activities the app asks for, which Robolectric only records.
 */
public class SimulatedDevice {
    /**
     * Sensor types the full device has; readings for types a device was not given are dropped by
     * send.
     */
    public static final int[] ALL_SENSORS = {Sensor.TYPE_ACCELEROMETER, Sensor.TYPE_MAGNETIC_FIELD,
            Sensor.TYPE_GYROSCOPE, Sensor.TYPE_LIGHT, Sensor.TYPE_PROXIMITY, Sensor.TYPE_PRESSURE,
            Sensor.TYPE_RELATIVE_HUMIDITY, Sensor.TYPE_AMBIENT_TEMPERATURE, Sensor.TYPE_STEP_COUNTER};

    public final MyApplication app = (MyApplication) RuntimeEnvironment.getApplication();
    private final SensorManager sensorManager = (SensorManager) app.getSystemService(Context.SENSOR_SERVICE);
    private final Map<Integer, Sensor> sensors = new HashMap<>();
    public ServiceController<SensorService> service;
    private int step = 0;
    private int fixes = 0;
    private int received = 0;
    /** How many more times the network reports a new signal strength, once a second. */
    public int signalReports = Integer.MAX_VALUE;

    /** A device that has the given sensors, a battery, memory, a network and a GSM signal. */
    public SimulatedDevice(int... sensorTypes) {
        for (int type : sensorTypes) {
            Sensor sensor = ShadowSensor.newInstance(type);
            shadowOf(sensorManager).addSensor(sensor);
            sensors.put(type, sensor);
        }
        // Sticky, so the app reads it whenever it registers: level 45 of 50 is 90%, 312 tenths is
        // 31.2 °C, 4100 mV, plugged into USB.
        app.sendStickyBroadcast(new Intent(Intent.ACTION_BATTERY_CHANGED)
                .putExtra(BatteryManager.EXTRA_LEVEL, 45).putExtra(BatteryManager.EXTRA_SCALE, 50)
                .putExtra(BatteryManager.EXTRA_TEMPERATURE, 312).putExtra(BatteryManager.EXTRA_VOLTAGE, 4100)
                .putExtra(BatteryManager.EXTRA_PLUGGED, BatteryManager.BATTERY_PLUGGED_USB));
        BatteryManager batteryManager = (BatteryManager) app.getSystemService(Context.BATTERY_SERVICE);
        // Currents in microamperes, negative while discharging: -350000 is 350 mA out of the
        // battery.
        shadowOf(batteryManager).setLongProperty(BatteryManager.BATTERY_PROPERTY_CURRENT_AVERAGE, -350000);
        shadowOf(batteryManager).setLongProperty(BatteryManager.BATTERY_PROPERTY_CURRENT_NOW, -420000);
        ActivityManager.MemoryInfo memory = new ActivityManager.MemoryInfo();
        // 3 GiB in total, 1 GiB available.
        memory.totalMem = 3L << 30;
        memory.availMem = 1L << 30;
        shadowOf((ActivityManager) app.getSystemService(Context.ACTIVITY_SERVICE)).setMemoryInfo(memory);
        ShadowGpsStatusLocationManager.setSatellites(9, 6);
        ShadowMicrophone.level = 2000;
    }

    /** Answers the permission requests as a user tapping "allow" would, before they are asked. */
    public void grantPermissions() {
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.RECORD_AUDIO);
    }

    /** Starts the app as the launcher does and starts the sensor service it asks for. */
    public ActivityController<FullscreenActivity> launch() {
        ActivityController<FullscreenActivity> controller = Robolectric.buildActivity(FullscreenActivity.class).setup();
        startRequestedService();
        return controller;
    }

    /** Does the system's part of startService: builds and starts the service the app asked for. */
    public void startRequestedService() {
        // Only the newest start request counts; earlier queued intents are taken and dropped.
        Intent intent = shadowOf(app).getNextStartedService();
        while (shadowOf(app).peekNextStartedService() != null) {
            intent = shadowOf(app).getNextStartedService();
        }
        // Built once, so later calls start the same service again rather than build a second one.
        if (service == null) {
            service = Robolectric.buildService(SensorService.class, intent).create();
        }
        service.startCommand(0, 1);
    }

    /** Lets the app run for about the given time while the device's readings change. */
    public void run(long millis) throws InterruptedException {
        // Real time, not looper time: each step sleeps 50 ms, so there are about millis / 50
        // steps, fewer when a step runs long.
        long end = System.currentTimeMillis() + millis;
        while (System.currentTimeMillis() < end) {
            step++;
            // t grows 0.05 a step, so the sine readings repeat about every 126 steps, about 6.3 s.
            double t = step / 20.0;
            send(Sensor.TYPE_ACCELEROMETER, (float) (0.3 * Math.sin(t)), (float) (0.2 * Math.cos(t)), 9.81f);
            send(Sensor.TYPE_MAGNETIC_FIELD, (float) (25 * Math.cos(0.5 * t)), (float) (25 * Math.sin(0.5 * t)), -40f);
            send(Sensor.TYPE_GYROSCOPE, (float) (0.1 * Math.sin(t)), 0.05f, -0.02f);
            send(Sensor.TYPE_LIGHT, (float) (300 + 100 * Math.sin(t)));
            // Proximity switches between 5 cm and 0 every 20 steps.
            send(Sensor.TYPE_PROXIMITY, step % 40 < 20 ? 5f : 0f);
            send(Sensor.TYPE_PRESSURE, (float) (1013.25 + 0.5 * Math.sin(0.1 * t)));
            send(Sensor.TYPE_RELATIVE_HUMIDITY, (float) (45 + Math.sin(t)));
            send(Sensor.TYPE_AMBIENT_TEMPERATURE, (float) (21.5 + 0.1 * Math.sin(t)));
            // The step counter rises by one every ten steps from 1200.
            send(Sensor.TYPE_STEP_COUNTER, 1200 + step / 10);
            ShadowMicrophone.level = (int) (2000 + 1500 * Math.sin(t));
            // 1500, 3000 or 4500 bytes received a step; bytes sent are a quarter of the total
            // received.
            received += 1500 * (1 + step % 3);
            ShadowTrafficStats.setTotalRxBytes(received);
            ShadowTrafficStats.setTotalTxBytes(received / 4);
            // Every 20th step, about once a second, brings a GPS fix and a signal report.
            if (step % 20 == 0) {
                fix();
                // Post-decrement: a count of n lets exactly n more reports through.
                if (signalReports-- > 0) {
                    // Steps -107 to -91 dBm in 4 dB steps, one per report: step 20 gives -103,
                    // step 100 gives -107.
                    signal(-107 + 4 * (step / 20 % 5));
                }
            }
            Thread.sleep(50);
            // Runs what the app posted to the main thread, so its screens update within the same
            // step.
            shadowOf(Looper.getMainLooper()).idle();
        }
    }

    /**
     * Stops the app's timer, waits out a tick in progress and lets the screen take the last
     * update, so that what it shows can be read against the app's samples.
     */
    public void freeze() throws InterruptedException {
        app.stopSensors();
        Thread.sleep(100);
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** The first step count the app stored that is not 0, which the step charts count from. */
    public int firstStepCount() {
        for (StepCounter sample : app.stepCounterService.stepCounters) {
            if (sample.stepCount != 0) {
                return sample.stepCount;
            }
        }
        return 0;
    }

    /** The data set at the index of a chart on the screen. */
    public static ILineDataSet set(Activity screen, int chartId, int index) {
        return ((LineChart) screen.findViewById(chartId)).getData().getDataSetByIndex(index);
    }

    /** The value of the newest entry of a chart's data set. */
    public static float newest(Activity screen, int chartId, int index) {
        ILineDataSet set = set(screen, chartId, index);
        // An empty set has no newest entry, so callers need at least one.
        return set.getEntryForIndex(set.getEntryCount() - 1).getY();
    }

    public static String text(Activity screen, int id) {
        return ((TextView) screen.findViewById(id)).getText().toString();
    }

    void send(int type, float... values) {
        Sensor sensor = sensors.get(type);
        if (sensor != null) {
            shadowOf(sensorManager).sendSensorEventToListeners(SensorEventBuilder.newBuilder().setSensor(sensor)
                    .setValues(values).setTimestamp(SystemClock.elapsedRealtimeNanos()).build());
        }
    }

    /** The network reports a GSM signal of the given strength in dBm. */
    private void signal(int rssi) {
        shadowOf((TelephonyManager) app.getSystemService(Context.TELEPHONY_SERVICE)).setSignalStrength(
                SignalStrengthBuilder.newBuilder().setCellSignalStrengths(Collections.<CellSignalStrength>singletonList(
                        CellSignalStrengthGsmBuilder.newBuilder().setRssi(rssi).build())).build());
    }

    /** The next fix of a walk to the north-east, uphill at 1 to 2.5 m/s. */
    private void fix() {
        fixes++;
        Location location = new Location(LocationManager.GPS_PROVIDER);
        // Each fix moves 0.00001 degrees north and east, about 1.1 m north.
        location.setLatitude(-33.90001 + 0.00001 * fixes);
        location.setLongitude(18.85579 + 0.00001 * fixes);
        // Speed cycles 1.5, 2, 2.5 and 1 m/s.
        location.setSpeed(1.0f + 0.5f * (fixes % 4));
        location.setAccuracy(4.6f);
        // Altitude climbs 1 m a fix, from 121.5 m.
        location.setAltitude(120.5 + fixes);
        location.setTime(System.currentTimeMillis());
        location.setElapsedRealtimeNanos(SystemClock.elapsedRealtimeNanos());
        shadowOf((LocationManager) app.getSystemService(Context.LOCATION_SERVICE)).simulateLocation(location);
    }
}
