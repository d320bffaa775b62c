/*
 * Robolectric tests that record the simulated device through the dashboard's record menu item,
 * check the zip written into the app's external "data" folder, and play it back through the
 * recordings list. The device is built in a field initializer, and JUnit creates a new test
 * instance per test, so each test gets its own device and application. The helpers have to be
 * called in order: record launches the dashboard and stores its controller in the dashboard field,
 * openRecordings needs that field, and loadFirst waits until the list activity closes after
 * loading.
 */
package com.mirator.androidsensor;

import static com.mirator.androidsensor.SimulatedDevice.newest;
import static com.mirator.androidsensor.SimulatedDevice.text;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.os.PowerManager;
import android.support.v7.app.AlertDialog;
import android.support.v7.view.menu.MenuItemImpl;
import android.text.format.DateFormat;
import android.view.View;
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.SeekBar;
import android.widget.TextView;


import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowPowerManager;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Scanner;
import java.util.zip.ZipFile;

@RunWith(RobolectricTestRunner.class)
public class RecordingTest {
    private final SimulatedDevice device = new SimulatedDevice(SimulatedDevice.ALL_SENSORS);
    private final MyApplication app = device.app;
    /**
     * record and the tests set this field; openRecordings and later resume calls read it.
     */
    private ActivityController<FullscreenActivity> dashboard;

    @After
    public void stopTimer() {
        // Stops the sensors so the simulated timer does not keep running into the next test.
        app.stopSensors();
    }

    /** Records the simulated device for about the given time through the record menu item. */
    private File record(long millis) throws InterruptedException {
        device.grantPermissions();
        dashboard = device.launch();
        device.run(1200);
        shadowOf(dashboard.get()).clickMenuItem(R.id.menu_item_record);
        device.run(millis);
        shadowOf(dashboard.get()).clickMenuItem(R.id.menu_item_record);
        File[] files = new File(app.getExternalFilesDir(null), "data").listFiles();
        assertEquals(1, files.length);
        return files[0];
    }

    /**
     * Maps each zip entry name to its whole text, decoded with the platform default charset.
     */
    private static Map<String, String> unzip(File file) throws Exception {
        Map<String, String> entries = new HashMap<>();
        try (ZipFile zip = new ZipFile(file)) {
            for (java.util.zip.ZipEntry entry : java.util.Collections.list(zip.entries())) {
                try (InputStream in = zip.getInputStream(entry)) {
                    // The "\\A" delimiter makes next return the whole stream as one token. An
                    // empty entry would make next throw NoSuchElementException.
                    entries.put(entry.getName(), new Scanner(in).useDelimiter("\\A").next());
                }
            }
        }
        return entries;
    }

    /** Opens the recordings list from the menu, as the user would. */
    private RecordingsActivity openRecordings() {
        shadowOf(dashboard.get()).clickMenuItem(R.id.menu_item_load_recording);
        // The menu click only queues the intent, so the activity is built from it here. The
        // dashboard is paused first, as it would be when the list covers it.
        Intent intent = shadowOf(dashboard.get()).getNextStartedActivity();
        dashboard.pause();
        return Robolectric.buildActivity(RecordingsActivity.class, intent).setup().get();
    }

    /** Taps the first recording of the list and waits until it is loaded. */
    private void loadFirst(RecordingsActivity recordings) throws InterruptedException {
        ListView list = recordings.findViewById(R.id.listview_recordings);
        // Clicks the row view at position 0. Loading does not finish at once, so the loop waits up
        // to 100 times 50 ms, about 5 s. It idles the main looper each time so posted work runs,
        // and stops as soon as the list activity is finishing.
        list.performItemClick(list.getAdapter().getView(0, null, list), 0, 0);
        for (int i = 0; i < 100 && !recordings.isFinishing(); i++) {
            Thread.sleep(50);
            shadowOf(Looper.getMainLooper()).idle();
        }
        assertTrue(recordings.isFinishing());
    }

    @Test
    public void recordSavesEveryChannelToAZipAndSharesIt() throws Exception {
        device.grantPermissions();
        dashboard = device.launch();
        device.run(1200);
        shadowOf(dashboard.get()).clickMenuItem(R.id.menu_item_record);
        device.run(2200);
        // After 2200 ms the title shows the elapsed time with one decimal, for example "Recording:
        // 2.2s".
        assertTrue(dashboard.get().getSupportActionBar().getTitle().toString().matches("Recording: 2\\.\\ds"));
        MenuItemImpl recordItem = ReflectionHelpers.getField(dashboard.get(), "menuItemRecord");
        // While recording, the record item shows the stop icon.
        assertEquals(R.drawable.ic_stop_white_24dp, shadowOf(recordItem.getIcon()).getCreatedFromResId());
        // While recording, the service runs in the foreground with the record notification and
        // holds a wake lock.
        assertEquals(MyApplication.RECORD_NOTIFICATION_ID, shadowOf(device.service.get()).getLastForegroundNotificationId());
        PowerManager.WakeLock wakeLock = ShadowPowerManager.getLatestWakeLock();
        assertTrue(wakeLock.isHeld());
        // the system stops the service while it records, and the app starts it again
        device.service.destroy();
        // Destroying the service releases its wake lock.
        assertFalse(wakeLock.isHeld());
        device.service = null;
        app.startService(new Intent(app, SensorService.class));
        device.startRequestedService();
        device.run(100);
        // The restarted service takes a new wake lock, so recording goes on across the restart.
        wakeLock = ShadowPowerManager.getLatestWakeLock();
        assertTrue(wakeLock.isHeld());

        // The third click ends the recording and writes the zip.
        shadowOf(dashboard.get()).clickMenuItem(R.id.menu_item_record);
        File[] files = new File(app.getExternalFilesDir(null), "data").listFiles();
        assertEquals(1, files.length);
        // The name is "sensorlab_" followed by the date and the time, with the time parts
        // separated by dots.
        assertTrue(files[0].getName().matches("sensorlab_\\d{4}-\\d\\d-\\d\\d-\\d\\d\\.\\d\\d\\.\\d\\d\\.zip"));
        assertEquals("Recording saved to " + files[0].getName(), ShadowToast.getTextOfLatestToast());
        // Saving opens a chooser that wraps a send intent, and that intent's stream is the file
        // URI of the zip.
        Intent chooser = shadowOf(app).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Uri.fromFile(files[0]), send.getParcelableExtra(Intent.EXTRA_STREAM));

        Map<String, String> zip = unzip(files[0]);
        // The zip has 18 entries, among them _info.json with a version and start and end times in
        // milliseconds that cover at least the 2200 ms recorded.
        assertEquals(18, zip.size());
        JSONObject info = new JSONObject(zip.get("_info.json"));
        assertEquals("1.0", info.getString("version"));
        assertTrue(info.getLong("end") - info.getLong("start") >= 2200);
        String[] accelerometer = zip.get("accelerometer.csv").split("\n");
        assertEquals("time,x,y,z", accelerometer[0]);
        assertTrue(accelerometer.length > 20);
        // Each CSV has a header row, then rows of time followed by values with five decimals. The
        // simulated accelerometer always gives z as 9.81.
        assertTrue(accelerometer[20], accelerometer[20].matches("\\d+,-?0\\.\\d{5},-?0\\.\\d{5},9\\.81000"));
        String[] gps = zip.get("gps.csv").split("\n");
        assertTrue(gps[1], gps[1].matches("\\d+,-33\\.900\\d+,18\\.855\\d+,5,1\\d\\d\\.50000,\\d\\.\\d0000,9,6"));
        assertTrue(zip.get("batterylevel.csv").split("\n")[1].endsWith(",90,4100,31.2,-350000,-420000,1"));

        // Shortly after saving, the service leaves the foreground and releases the wake lock.
        device.run(200);
        assertTrue(shadowOf(device.service.get()).isForegroundStopped());
        assertFalse(wakeLock.isHeld());
    }

    @Test
    public void recordingGoesOnWithoutASignalAndAFailedZipIsNotReportedSaved() throws Exception {
        // With no signal reports, recording still runs to the end: the last accelerometer row is
        // later than 1500 ms.
        device.signalReports = 0;
        String[] accelerometer = unzip(record(2000)).get("accelerometer.csv").split("\n");
        assertTrue(Long.parseLong(accelerometer[accelerometer.length - 1].split(",")[0]) > 1500);
        // Clears the chooser from the first save, so the null check at the end sees only what the
        // failed save started.
        shadowOf(app).clearNextStartedActivities();

        // a folder stands where a channel's file is written, so the zip cannot be made
        new File(app.getExternalFilesDir(null), "accelerometer.csv").delete();
        new File(app.getExternalFilesDir(null), "accelerometer.csv").mkdir();
        shadowOf(dashboard.get()).clickMenuItem(R.id.menu_item_record);
        device.run(300);
        shadowOf(dashboard.get()).clickMenuItem(R.id.menu_item_record);
        // A failed save shows this toast and starts no chooser.
        assertEquals("Recording could not be saved", ShadowToast.getTextOfLatestToast());
        assertNull(shadowOf(app).getNextStartedActivity());
    }

    @Test
    public void recordingsListLoadsDeletesAndSharesValidZips() throws Exception {
        // The data folder ends up with two valid recordings and a .zip file that is not a zip. The
        // list shows 2, so only files that open as recordings are listed.
        File recording = record(1500);
        File copy = new File(recording.getParentFile(), "sensorlab_copy.zip");
        Files.copy(recording.toPath(), copy.toPath());
        try (FileOutputStream out = new FileOutputStream(new File(recording.getParentFile(), "notes.zip"))) {
            out.write("not a recording".getBytes());
        }
        RecordingsActivity recordings = openRecordings();
        ListView list = recordings.findViewById(R.id.listview_recordings);
        assertEquals(2, list.getAdapter().getCount());

        View row = list.getAdapter().getView(1, null, list);
        String shared = ((TextView) row.findViewById(R.id.list_item_text)).getText().toString();
        row.findViewById(R.id.list_item_btn_share).performClick();
        Intent send = shadowOf(app).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
        // The row text is the file name, so the shared stream is the data folder plus that name.
        assertEquals(Uri.fromFile(new File(recording.getParentFile(), shared)), send.getParcelableExtra(Intent.EXTRA_STREAM));

        row.findViewById(R.id.list_item_btn_delete).performClick();
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        assertEquals("Are you sure you want to delete this item?", ((TextView) dialog.findViewById(android.R.id.message)).getText().toString());
        // Deletion happens only after the dialog's positive button. It removes the file and
        // shrinks the list to one row.
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(new File(recording.getParentFile(), shared).exists());
        assertEquals(1, list.getAdapter().getCount());

        loadFirst(recordings);
        // Loading the remaining recording turns playback mode on.
        assertTrue(app.playback.playback);
    }

    @Test
    public void playbackReplaysTheRecordedValues() throws Exception {
        device.signalReports = 1;
        File recording = record(2500);
        // One signal report gives a header and one row, two lines in total. During playback that
        // report shows as "Signal: 50%".
        assertEquals(2, unzip(recording).get("signalstrength.csv").split("\n").length);
        List<String> accelerometerRows = Arrays.asList(unzip(recording).get("accelerometer.csv").split("\n"));
        List<String> batteryRows = Arrays.asList(unzip(recording).get("batterylevel.csv").split("\n"));
        loadFirst(openRecordings());
        // The dashboard is resumed after loading so it draws the replayed values. Each replayed
        // sample must match a recorded row written as time, a comma, then toDataString.
        dashboard.resume();
        device.run(1500);
        device.freeze();

        FullscreenActivity screen = dashboard.get();
        com.mirator.androidsensor.sensors.Accelerometer played = app.accelerometerService.accelerometers.getLast();
        assertTrue(accelerometerRows.contains(played.time + "," + played.toDataString()));
        assertEquals(played.x, newest(screen, R.id.chartmain, 0), 0.00001);
        com.mirator.androidsensor.sensors.BatteryLevel battery = app.batteryLevelService.batteryLevels.getLast();
        assertTrue(batteryRows.contains(battery.time + "," + battery.toDataString()));
        assertTrue(text(screen, R.id.textViewAdditional).contains("Signal: 50%"));

        long now = app.playback.getPlaybackCurrentTime();
        assertTrue(now > 0 && now < 2500);
        // The current time is an offset in milliseconds into the recording and is shown in seconds
        // with one decimal, so 1234 shows "1.2s".
        assertEquals(String.format("%.1fs", now / 1000f), text(screen, R.id.textView));
        assertEquals(app.playback.getPlaybackLength(), ((SeekBar) screen.findViewById(R.id.seekBar)).getMax());
        // The time text is the recording's start timestamp plus the current offset.
        String recordedTime = DateFormat.format("yyyy-MM-dd HH:mm:ss", new Date(app.playback.getPlaybackStartTimestamp() + now)).toString();
        assertEquals(recordedTime, text(screen, R.id.textViewAdditionalTime));

        // Back during playback leaves playback mode, not the activity.
        screen.onBackPressed();
        assertFalse(app.playback.playback);
        assertFalse(screen.isFinishing());
    }

    @Test
    public void playbackPausesResumesSeeksAndStopsAtTheEnd() throws Exception {
        record(2500);
        loadFirst(openRecordings());
        dashboard.resume();
        device.run(600);
        FullscreenActivity screen = dashboard.get();

        ImageButton playPause = screen.findViewById(R.id.imageButton);
        // Pausing switches the button to the play icon and stops the playback clock, so the time
        // is the same 500 ms later.
        screen.playPauseClick(playPause);
        assertTrue(app.playback.paused);
        assertEquals(android.R.drawable.ic_media_play, shadowOf(playPause.getDrawable()).getCreatedFromResId());
        device.run(100);
        long pausedAt = app.playback.getPlaybackCurrentTime();
        device.run(500);
        assertEquals(pausedAt, app.playback.getPlaybackCurrentTime());

        SeekBar seekBar = screen.findViewById(R.id.seekBar);
        SeekBar.OnSeekBarChangeListener drag = shadowOf(seekBar).getOnSeekBarChangeListener();
        // The drag is simulated through the listener: start, set the progress, stop. Seeking to
        // 300 ms before the end sets the current time there, and the newest sample is at or before
        // that offset.
        drag.onStartTrackingTouch(seekBar);
        seekBar.setProgress(seekBar.getMax() - 300);
        drag.onStopTrackingTouch(seekBar);
        assertEquals(seekBar.getMax() - 300, app.playback.getPlaybackCurrentTime());
        assertTrue(app.accelerometerService.accelerometers.getLast().time <= seekBar.getMax() - 300);
        screen.playPauseClick(playPause);
        assertFalse(app.playback.paused);
        // After resuming, 1000 ms is more than the 300 ms left, so playback pauses at the end but
        // stays in playback mode.
        device.run(1000);
        assertTrue(app.playback.paused);
        assertTrue(app.playback.playback);
    }
}
