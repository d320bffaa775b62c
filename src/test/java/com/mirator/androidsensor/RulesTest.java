/*
 * Robolectric tests for the rules inside the sensor samples and services, run on the application
 * Robolectric creates or on services built directly. They cover the seeded sliding windows, CSV
 * lines that read back what they wrote, playback seeking and zip listing, compass angle math,
 * signal and battery levels, human-readable units, and CPU readings. The zip helper builds
 * throwaway recordings from pairs of entry name and content.
 */
package com.mirator.androidsensor;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.hardware.Sensor;

import com.mirator.androidsensor.helpers.TimeAxisFormatter;
import com.mirator.androidsensor.helpers.Utilities;
import com.mirator.androidsensor.sensors.Accelerometer;
import com.mirator.androidsensor.sensors.SignalStrength;
import com.mirator.androidsensor.sensorservices.AccelerometerService;
import com.mirator.androidsensor.sensorservices.BatteryLevelService;
import com.mirator.androidsensor.sensorservices.CompassService;
import com.mirator.androidsensor.sensorservices.GpsService;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.io.FileOutputStream;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

@RunWith(RobolectricTestRunner.class)
public class RulesTest {
    private final MyApplication app = (MyApplication) RuntimeEnvironment.getApplication();

    /**
     * Arguments alternate between entry name and content, so an odd count throws
     * ArrayIndexOutOfBoundsException on the last name. The temp file is deleted when the JVM
     * exits.
     */
    private File zip(String... namesAndContents) throws Exception {
        File file = File.createTempFile("recording", ".zip");
        file.deleteOnExit();
        try (ZipOutputStream out = new ZipOutputStream(new FileOutputStream(file))) {
            for (int i = 0; i < namesAndContents.length; i += 2) {
                out.putNextEntry(new ZipEntry(namesAndContents[i]));
                out.write(namesAndContents[i + 1].getBytes());
            }
        }
        return file;
    }

    @Test
    public void sampleWindowsAreSeededAndSlide() {
        // Windows are seeded before any reading arrives. The accelerometer holds 100 samples 50 ms
        // apart, ending at 0, so the first is at -99 × 50 = -4950. The CPU samples are 1000 ms
        // apart, starting at -9000. The network samples start at -99000. Channels without a seed
        // start empty.
        assertEquals(100, app.accelerometerService.accelerometers.size());
        assertEquals(-4950, app.accelerometerService.accelerometers.getFirst().time);
        assertEquals(0, app.soundMeterService.soundMeters.getLast().time);
        assertEquals(-9000, app.cpuStrengthService.cpuStrengths.getFirst().time);
        assertEquals(10, app.memoryUsageService.memoryUsageMeters.size());
        assertEquals(-99000, app.networkUsageService.networkUsageMeters.getFirst().time);
        assertTrue(app.gpsService.gpsMeters.isEmpty() && app.stepCounterService.stepCounters.isEmpty()
                && app.batteryLevelService.batteryLevels.isEmpty() && app.signalStrengthService.signalStrengths.isEmpty());

        app.accelerometerService.liveEntry.x = 1.5f;
        // update(50) adds the live entry as a sample at time 50 and drops the oldest. The size
        // stays 100, and the first time moves to -4900. The unseeded step counter grows to one
        // sample.
        app.accelerometerService.update(50);
        app.stepCounterService.update(50);
        assertEquals(100, app.accelerometerService.accelerometers.size());
        assertEquals(-4900, app.accelerometerService.accelerometers.getFirst().time);
        assertEquals(1.5f, app.accelerometerService.accelerometers.getLast().x, 0);
        assertEquals(1, app.stepCounterService.stepCounters.size());
    }

    @Test
    public void everySampleReadsBackTheLineItWrote() throws Exception {
        Map<String, String> lines = new HashMap<>();
        lines.put("Accelerometer", "1500,0.12345,-0.54321,9.81000");
        lines.put("MagneticField", "1500,12.50000,-3.25000,-40.00000");
        lines.put("GyroscopeMeter", "1500,0.10000,0.05000,-0.02000");
        lines.put("LightMeter", "1500,312.50000");
        lines.put("ProximityMeter", "1500,5.00000");
        lines.put("PressureMeter", "1500,1013.25000");
        lines.put("HumidityMeter", "1500,45.50000");
        lines.put("TemperatureMeter", "1500,21.50000");
        lines.put("StepCounter", "1500,1234");
        lines.put("CompassMeter", "1500,-93");
        lines.put("SoundMeter", "1500,66.02060");
        lines.put("GPSMeter", "1500,-33.90001000,18.85579000,5,123.40000,1.40000,9,6");
        lines.put("SignalStrength", "1500,9,3,gsm");
        lines.put("BatteryLevel", "1500,90,4100,31.2,-350000,-420000,1");
        lines.put("CPUStrength", "1500,12,5,1,0");
        lines.put("MemoryUsageMeter", "1500,1073741824,3221225472");
        lines.put("NetworkUsageMeter", "1500,150000,37500,2000,1000");
        for (Map.Entry<String, String> line : lines.entrySet()) {
            // Each sample class is created by name from the sensors package. It parses a line of
            // time and values, and toDataString writes back the values without the time.
            Object sample = Class.forName("com.mirator.androidsensor.sensors." + line.getKey()).newInstance();
            ReflectionHelpers.callInstanceMethod(sample, "updateFromString",
                    ReflectionHelpers.ClassParameter.from(String.class, line.getValue()));
            assertEquals(line.getKey(), 1500L, (long) ReflectionHelpers.getField(sample, "time"));
            assertEquals(line.getKey(), line.getValue(), "1500," + ReflectionHelpers.callInstanceMethod(sample, "toDataString"));
        }

        SignalStrength untyped = new SignalStrength();
        // The trailing empty field of an untyped signal is kept when written back.
        untyped.updateFromString("1500,0,-1,");
        assertEquals("0,-1,", untyped.toDataString());

        Accelerometer placeholder = new Accelerometer();
        placeholder.x = 3;
        // A line with only a time sets the time and resets the values, so x goes from 3 to 0.
        placeholder.updateFromString("-50");
        assertEquals(-50, placeholder.time);
        assertEquals(0, placeholder.x, 0);
    }

    @Test
    public void playbackSeeksToTheSampleBeforeTheNextOffset() {
        AccelerometerService accelerometer = new AccelerometerService();
        accelerometer.loadPlaybackData("time,x,y,z\n100,1,2,3\n200,4,5,6\n300,7,8,9");
        // The seek index is that of the last row at or before the offset. The three loaded rows
        // follow the seed, at indexes 100 to 102, so 150 maps to 100, and an offset before the
        // first row maps to 99.
        assertEquals(99, accelerometer.playbackSeekIndex(50));
        assertEquals(100, accelerometer.playbackSeekIndex(150));
        assertEquals(101, accelerometer.playbackSeekIndex(200));
        assertEquals(102, accelerometer.playbackSeekIndex(350));
        // Indexes inside the seed return only a time: 99 gives "-50" and -7 gives "-5000". An
        // index past the end gives an empty string. The length is the last row's time, 300.
        assertEquals("-5000", accelerometer.getPlaybackData(-7));
        assertEquals("-50", accelerometer.getPlaybackData(99));
        assertEquals("200,4,5,6", accelerometer.getPlaybackData(101));
        assertEquals("", accelerometer.getPlaybackData(103));
        assertEquals(300, accelerometer.playbackGetLength());

        GpsService gps = app.gpsService;
        gps.loadPlaybackData("time,lat,lng\n100,1,2\n200,3,4");
        // GPS has no seed, so its rows start at index 0 and a negative index returns the first
        // row.
        assertEquals(0, gps.playbackSeekIndex(150));
        assertEquals("100,1,2", gps.getPlaybackData(-1));
    }

    @Test
    public void playbackListsInfoAndPausesAtTheEndOfData() throws Exception {
        Playback playback = app.playback;
        // A zip without _info.json, or whose _info.json is not JSON, is reported as not valid.
        assertFalse(playback.getPlaylistInfo(zip("accelerometer.csv", "time,x,y,z")).getBoolean("valid"));
        assertFalse(playback.getPlaylistInfo(zip("_info.json", "not json")).getBoolean("valid"));
        File recording = zip("_info.json", "{\"version\":\"1.0\",\"start\":1700000000000,\"end\":1700000000300}",
                "accelerometer.csv", "time,x,y,z\n100,1,2,3\n200,4,5,6\n300,7,8,9",
                "batterylevel.csv", "time,level\n150,90,4100,31.2,-1,-1,1\n350,88,4000,31.0,-1,-1,1",
                "extra/notes.txt", "x");
        JSONObject info = playback.getPlaylistInfo(recording);
        assertTrue(info.getBoolean("valid"));
        Map<String, List<String>> listing = ReflectionHelpers.callInstanceMethod(playback, "retrieveListing",
                ReflectionHelpers.ClassParameter.from(File.class, recording));
        // The listing groups entry names by folder. Top-level names go under "root", and nested
        // names go under their folder path ending in a slash.
        assertEquals(Arrays.asList("_info.json", "accelerometer.csv", "batterylevel.csv"), listing.get("root"));
        assertEquals(Arrays.asList("notes.txt"), listing.get("extra/"));

        playback.loadFromFile(recording);
        // The start timestamp comes from _info.json. The length here is 300, which is both end
        // minus start and the last accelerometer time.
        assertEquals(1700000000000L, playback.getPlaybackStartTimestamp());
        assertEquals(300, playback.getPlaybackLength());
        // Seeking to 250 applies, for each channel, the rows up to that time: accelerometer x
        // becomes 4 from the 200 row, and battery gets only its 150 row. seekToTime stays false up
        // to 300 and returns true only past the end, at 301, where it also pauses.
        assertFalse(playback.seekToTime(250));
        assertEquals(4, app.accelerometerService.accelerometers.getLast().x, 0);
        assertEquals(1, app.batteryLevelService.batteryLevels.size());
        assertEquals(90, app.batteryLevelService.batteryLevels.getLast().level);
        assertFalse(playback.paused);
        assertFalse(playback.seekToTime(300));
        assertTrue(playback.seekToTime(301));
        assertTrue(playback.paused);
    }

    @Test
    public void compassDampsAcrossTheSeamAndFollowsTheField() throws Exception {
        CompassService compass = new CompassService();
        // getdiff gives the signed shortest turn, so going from -170 to 170 is -20 across the ±180
        // seam. normalized_angle maps 190 to -170. The damped average moves the old angle toward
        // the new one by the factor: 10 toward 20 at 0.08 gives 10.8, and a factor of 1 takes the
        // new value.
        assertEquals(-20, compass.getdiff(-170, 170), 0.001);
        assertEquals(20, compass.getdiff(170, -170), 0.001);
        assertEquals(-170, compass.normalized_angle(190), 0.001);
        assertEquals(180, compass.get_avg_with_dampning(170, -170, 0.5f), 0.001);
        assertEquals(-170, compass.get_avg_with_dampning(170, -170, 1), 0.001);
        assertEquals(10.8, compass.get_avg_with_dampning(10, 20, 0.08f), 0.001);

        SimulatedDevice device = new SimulatedDevice(Sensor.TYPE_ACCELEROMETER, Sensor.TYPE_MAGNETIC_FIELD);
        device.app.startService(new Intent(device.app, SensorService.class));
        device.startRequestedService();
        // Starting the service on this device makes the compass supported on the shared
        // application.
        assertTrue(app.compassService.supported);
        // a phone lying flat with its top edge to the north, then turned a quarter to the east:
        // the heading, taken for the phone held on its side, turns by 90 degrees with it
        device.send(Sensor.TYPE_ACCELEROMETER, 0, 0, 9.81f);
        device.send(Sensor.TYPE_MAGNETIC_FIELD, 0, 25, -40);
        assertEquals(90, app.compassService.liveEntry.azimuth);
        device.send(Sensor.TYPE_MAGNETIC_FIELD, -25, 0, -40);
        assertEquals(180, app.compassService.liveEntry.azimuth);
    }

    @Test
    public void signalLevelIsReportedOrBucketedFromStrength() {
        SignalStrength signal = new SignalStrength();
        int[] strengths = {4, 5, 6, 7, 9, 10, 11, 31};
        // With a reported level of -1, the level is bucketed from the strength, as the paired
        // arrays show. A reported level such as 2 is used as it stands, even at strength 31.
        int[] levels = {0, 1, 1, 2, 3, 3, 4, 4};
        for (int i = 0; i < strengths.length; i++) {
            signal.update(strengths[i], -1, "gsm");
            assertEquals("strength " + strengths[i], levels[i], signal.getCalculatedLevel());
        }
        signal.update(31, 2, "gsm");
        assertEquals(2, signal.getCalculatedLevel());
    }

    @Test
    public void batteryLevelIsAPercentageOfTheScale() {
        BatteryLevelService battery = new BatteryLevelService(app);
        // Before any battery data, update records level 0. Building a SimulatedDevice then makes
        // 90% and 31.2°C available to the existing service, and the data line ends in ",1".
        battery.update(10);
        assertEquals(0, battery.batteryLevels.getLast().level);
        new SimulatedDevice();
        battery.update(20);
        assertEquals(90, battery.batteryLevels.getLast().level);
        assertEquals(31.2f, battery.batteryLevels.getLast().temperature, 0.001);
        assertTrue(battery.batteryLevels.getLast().toDataString().endsWith(",1"));
    }

    @Test
    public void bytesTimesAndDistancesAreShownInHumanUnits() {
        // The time axis shows milliseconds as rounded seconds, so 2600 gives "3". bytesToHuman
        // steps by 1024: 1536 gives "1.5 Kb" and Long.MAX_VALUE gives "8 Eb", while values under
        // 1024, negative ones included, stay in bytes. formatDist floors to metres below 1000, so
        // 999.9 gives "999m", and 1250 gives "1.2km".
        assertEquals("3", new TimeAxisFormatter().getFormattedValue(2600, null));
        assertEquals("500 byte", Utilities.bytesToHuman(500));
        assertEquals("-5 byte", Utilities.bytesToHuman(-5));
        assertEquals("1.5 Kb", Utilities.bytesToHuman(1536));
        assertEquals("3 Gb", Utilities.bytesToHuman(3L << 30));
        assertEquals("8 Eb", Utilities.bytesToHuman(Long.MAX_VALUE));
        assertEquals("999m", GpsService.formatDist(999.9f));
        assertEquals("1.2km", GpsService.formatDist(1250));
        assertEquals("23km", GpsService.formatDist(23456));
    }

    @Test
    public void cpuLoadIsReadFromTop() throws InterruptedException {
        app.cpuStrengthService.start();
        app.cpuStrengthService.update(1000);
        // The CPU reading does not arrive at once, so update(2000) is retried every 100 ms, for up
        // to 50 tries, until the newest sample has time 2000.
        for (int i = 0; i < 50 && app.cpuStrengthService.cpuStrengths.getLast().time != 2000; i++) {
            Thread.sleep(100);
            app.cpuStrengthService.update(2000);
        }
        assertEquals(2000, app.cpuStrengthService.cpuStrengths.getLast().time);
        assertTrue(app.cpuStrengthService.cpuStrengths.getLast().user >= 0);
        assertTrue(app.cpuStrengthService.cpuStrengths.getLast().irq >= 0);
    }
}
