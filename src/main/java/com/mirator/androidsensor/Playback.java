/*
 * Replays a recorded zip archive through the application's sensor services. loadFromFile reads
 * _info.json for the recording's start timestamp, hands each service the text of its own CSV entry
 * from the archive, and then marks playback active. seekToTime is then called with an offset and,
 * under the application's shared lock, moves every service to the sample at that offset, with the
 * accelerometer's data length deciding where playback ends. pause and resume shift startTime so
 * paused spans drop out of elapsed time, and exit clears the flags and has the application reload
 * its default values.
 */
package com.mirator.androidsensor;

import android.content.Context;
import android.util.Log;

import com.rollbar.android.Rollbar;

import java.io.File;
import java.io.FileInputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

import org.json.JSONException;
import org.json.JSONObject;

class Playback {

    /**
     * Wall-clock millis when loadFromFile ran. Each resume pushes it forward by the paused span,
     * so current time minus startTime counts only unpaused time.
     */
    long startTime;
    /**
     * Wall-clock millis of the latest pause; loadFromFile sets it back to 0.
     */
    long pauseTime;
    /**
     * Accelerometer index reached by the previous seekToTime call.
     */
    private int lastSeekIndex = 0;
    /**
     * Offset passed to the latest seekToTime call, reported as the current playback time.
     */
    private long lastSeekTime;
    boolean paused = false;
    boolean playback = false;
    /**
     * Value of the start key in the archive's _info.json, which Recorder writes as wall-clock
     * millis when recording began; 0 if it could not be read.
     */
    private long playbackStartTimestamp;

    /**
     * Cast to MyApplication wherever services or the shared lock are reached, so it has to be the
     * application object or those casts throw.
     */
    private final Context context;

    Playback(Context context)
    {
        this.context = context;

        playbackStartTimestamp = 0;
    }

    /**
     * Groups archive entries by folder. A directory entry adds an empty list under its name; a
     * file named a/b.csv is added as b.csv under the key a/, trailing slash kept; a file with no
     * slash goes under the key root. On a read error the exception is reported and the entries
     * gathered so far are returned. Used only for the debug log in loadFromFile.
     */
    private HashMap<String, List<String>> retrieveListing(File file) {
        HashMap<String, List<String>> result = new HashMap<>();

        try {
            FileInputStream fin = new FileInputStream(file);
            ZipInputStream zin = new ZipInputStream(fin);
            ZipEntry ze;

            while ((ze = zin.getNextEntry()) != null) {
                if (ze.isDirectory())
                {
                    String dir = ze.getName();

                    if (!result.containsKey(dir)) {
                        result.put(dir, new ArrayList<>());
                    }
                }
                else
                {
                    String fileName = ze.getName();
                    int pos = fileName.lastIndexOf("/");
                    if (pos != -1)
                    {
                        String dir = fileName.substring(0, pos+1);
                        String file1 = fileName.substring(pos+1);

                        if (result.containsKey(dir)) {
                            result.get(dir).add(file1);
                        }
                        else
                        {
                            result.put(dir, new ArrayList<String>());
                            result.get(dir).add(file1);
                        }
                    }
                    else
                    {
                        if (!result.containsKey("root")) {
                            result.put("root", new ArrayList<String>());
                        }

                        result.get("root").add(fileName);
                    }
                }

                zin.closeEntry();
            }

            zin.close();
        } catch (Exception e) {
            Rollbar.reportException(e, "warning", "retrieveListing");
            e.printStackTrace();
        }

        return result;
    }

    /**
     * Scans every entry and returns the text of the non-directory entry whose full name equals
     * fileName, so a bare name such as _info.json matches only an entry at the archive's top
     * level. Returns an empty string when no entry matches or reading fails; if the name occurs
     * twice, the later entry's text wins because result is overwritten.
     */
    private String readFileToString(File file, String fileName)
    {
        String result = "";

        try {
            FileInputStream fin = new FileInputStream(file);
            ZipInputStream zin = new ZipInputStream(fin);
            ZipEntry ze;

            while ((ze = zin.getNextEntry()) != null) {
                if (!ze.isDirectory())
                {
                    if (ze.getName().equals(fileName))
                    {
                        StringBuilder s = new StringBuilder();

                        // Reads one byte at a time until read returns -1, the end of the current
                        // entry.
                        int c = zin.read();
                        while (c != -1) {
                            s.append((char) c);
                            c = zin.read();
                        }

                        result = s.toString();
                    }
                }

                zin.closeEntry();
            }

            zin.close();
            fin.close();
        } catch (Exception e) {
            Rollbar.reportException(e, "warning", "readFileToString:" + fileName);
            e.printStackTrace();
        }


        return result;
    }

    /**
     * Returns the parsed _info.json with an added valid key: true when the entry existed and
     * parsed, false when it was missing, empty or not valid JSON. Example: text {"start":5} yields
     * {"start":5,"valid":true}, while an archive without the entry yields just {"valid":false}.
     */
    JSONObject getPlaylistInfo(File file)
    {
        String result = readFileToString(file, "_info.json");
        JSONObject jsonResult = new JSONObject();

        try {
            jsonResult.put("valid", false);
        } catch (JSONException e) {
            e.printStackTrace();
            Rollbar.reportException(e, "warning", "getPlaylistInfo");
        }
        if (result.equals(""))
        {
            return jsonResult;
        }
        else
        {
            try {
                jsonResult = new JSONObject(result);
                try {
                    jsonResult.put("valid", true);
                } catch (JSONException e) {
                    e.printStackTrace();
                    Rollbar.reportException(e, "warning", "getPlaylistInfo2");
                }
            } catch (JSONException e) {
                e.printStackTrace();
                Rollbar.reportException(e, "warning", "getPlaylistInfo2");
            }
        }

        return jsonResult;
    }

    /**
     * Returns the offset from the last seek, not a clock reading, so it only changes when
     * seekToTime is called.
     */
    long getPlaybackCurrentTime()
    {
        return lastSeekTime;
    }

    /**
     * The accelerometer's data length serves as the length of the whole recording; seekToTime ends
     * playback past it.
     */
    long getPlaybackLength()
    {
        return ((MyApplication) context).accelerometerService.playbackGetLength();
    }

    public long getPlaybackStartTimestamp()
    {
        return playbackStartTimestamp;
    }

    /**
     * Each service receives the full text of its CSV entry, and an entry missing from the archive
     * reaches the service as an empty string. The start timestamp is read before the services
     * load, and the playback flags are set only after all of them have their data.
     */
    void loadFromFile(File file) {
        startTime = System.currentTimeMillis();
        Log.d("sensorlab", "-->Loading from file: " + file.getAbsolutePath());
        Log.d("sensorlab", String.valueOf(retrieveListing(file)));

        try {
            JSONObject jsonObject = getPlaylistInfo(file);
            // getLong throws if _info.json lacked a start key or could not be read, and the catch
            // turns that into 0.
            playbackStartTimestamp = jsonObject.getLong("start");
        } catch (JSONException e) {
            playbackStartTimestamp = 0;
            Rollbar.reportException(e, "warning", "loadFromFile");
            e.printStackTrace();
        }

        ((MyApplication) context).soundMeterService.loadPlaybackData(readFileToString(file, "soundlevel.csv"));
        ((MyApplication) context).accelerometerService.loadPlaybackData(readFileToString(file, "accelerometer.csv"));
        ((MyApplication) context).magneticFieldService.loadPlaybackData(readFileToString(file, "magneticfield.csv"));
        ((MyApplication) context).lightService.loadPlaybackData(readFileToString(file, "light.csv"));
        ((MyApplication) context).gyroscopeMeterService.loadPlaybackData(readFileToString(file, "gyroscope.csv"));
        ((MyApplication) context).proximityMeterService.loadPlaybackData(readFileToString(file, "proximity.csv"));
        ((MyApplication) context).pressureMeterService.loadPlaybackData(readFileToString(file, "pressure.csv"));
        ((MyApplication) context).gpsService.loadPlaybackData(readFileToString(file, "gps.csv"));
        ((MyApplication) context).signalStrengthService.loadPlaybackData(readFileToString(file, "signalstrength.csv"));
        ((MyApplication) context).batteryLevelService.loadPlaybackData(readFileToString(file, "batterylevel.csv"));
        ((MyApplication) context).stepCounterService.loadPlaybackData(readFileToString(file, "steps.csv"));
        ((MyApplication) context).temperatureService.loadPlaybackData(readFileToString(file, "temperature.csv"));
        ((MyApplication) context).humidityService.loadPlaybackData(readFileToString(file, "humidity.csv"));
        ((MyApplication) context).cpuStrengthService.loadPlaybackData(readFileToString(file, "cpu.csv"));
        ((MyApplication) context).memoryUsageService.loadPlaybackData(readFileToString(file, "memory.csv"));
        ((MyApplication) context).networkUsageService.loadPlaybackData(readFileToString(file, "network.csv"));
        ((MyApplication) context).compassService.loadPlaybackData(readFileToString(file, "compass.csv"));

        // Marks playback active and not paused, and clears pauseTime left from any earlier pause.
        playback = true;
        pauseTime = 0;
        paused = false;
    }

    /**
     * Moves every service to the sample at the given time. Returns true, after pausing, when the
     * time passes the accelerometer's length (end of data).
     */
    boolean seekToTime(long time) {
        // Stored before the lock is taken, so getPlaybackCurrentTime reports this offset even when
        // the seek turns out to be past the end.
        lastSeekTime = time;

        // Every service is moved while holding the application's shared lock, so other code that
        // locks the same object cannot see some services at the new time and others at the old
        // one.
        synchronized (((MyApplication) context).syncObject) {
            // The accelerometer index is kept separately because currentIndex is reused for each
            // service below.
            int currentIndex = ((MyApplication) context).accelerometerService.playbackSeekIndex(time);
            int accelerometerIndex = currentIndex;

            // Only the accelerometer's length decides end of data; the other services hold their
            // last value if their own data ends sooner.
            if (time <= getPlaybackLength()) {
                // Feeds the 101 samples ending at the seek index, from index minus 100 up to it,
                // so the service's recent history reflects the new time and not only its latest
                // value. Example: a seek index of 250 replays samples 150 through 250. The next
                // six services follow the same pattern.
                for (int i = currentIndex - 100; i <= currentIndex; i++) {
                    ((MyApplication) context).accelerometerService.updateFromString(((MyApplication) context).accelerometerService.getPlaybackData(i));
                }

                currentIndex = ((MyApplication) context).magneticFieldService.playbackSeekIndex(time);
                for (int i = currentIndex - 100; i <= currentIndex; i++) {
                    ((MyApplication) context).magneticFieldService.updateFromString(((MyApplication) context).magneticFieldService.getPlaybackData(i));
                }

                currentIndex = ((MyApplication) context).gyroscopeMeterService.playbackSeekIndex(time);
                for (int i = currentIndex - 100; i <= currentIndex; i++) {
                    ((MyApplication) context).gyroscopeMeterService.updateFromString(((MyApplication) context).gyroscopeMeterService.getPlaybackData(i));
                }

                currentIndex = ((MyApplication) context).lightService.playbackSeekIndex(time);
                for (int i = currentIndex - 100; i <= currentIndex; i++) {
                    ((MyApplication) context).lightService.updateFromString(((MyApplication) context).lightService.getPlaybackData(i));
                }

                currentIndex = ((MyApplication) context).proximityMeterService.playbackSeekIndex(time);
                for (int i = currentIndex - 100; i <= currentIndex; i++) {
                    ((MyApplication) context).proximityMeterService.updateFromString(((MyApplication) context).proximityMeterService.getPlaybackData(i));
                }

                currentIndex = ((MyApplication) context).soundMeterService.playbackSeekIndex(time);
                for (int i = currentIndex - 100; i <= currentIndex; i++) {
                    ((MyApplication) context).soundMeterService.updateFromString(((MyApplication) context).soundMeterService.getPlaybackData(i));
                }

                currentIndex = ((MyApplication) context).compassService.playbackSeekIndex(time);
                for (int i = currentIndex - 100; i <= currentIndex; i++) {
                    ((MyApplication) context).compassService.updateFromString(((MyApplication) context).compassService.getPlaybackData(i));
                }

                ((MyApplication) context).gpsService.loadDefault();
                // From here on, each service is first reset with loadDefault and then fed every
                // sample from index 0 through its seek index. Its state is thus rebuilt from the
                // whole recording up to the seek time, not from a window of 101 samples.
                currentIndex = ((MyApplication) context).gpsService.playbackSeekIndex(time);
                for (int i = 0; i <= currentIndex; i++) {
                    ((MyApplication) context).gpsService.updateFromString(((MyApplication) context).gpsService.getPlaybackData(i));
                }

                ((MyApplication) context).cpuStrengthService.loadDefault();
                currentIndex = ((MyApplication) context).cpuStrengthService.playbackSeekIndex(time);
                for (int i = 0; i <= currentIndex; i++) {
                    ((MyApplication) context).cpuStrengthService.updateFromString(((MyApplication) context).cpuStrengthService.getPlaybackData(i));
                }

                ((MyApplication) context).memoryUsageService.loadDefault();
                currentIndex = ((MyApplication) context).memoryUsageService.playbackSeekIndex(time);
                for (int i = 0; i <= currentIndex; i++) {
                    ((MyApplication) context).memoryUsageService.updateFromString(((MyApplication) context).memoryUsageService.getPlaybackData(i));
                }

                ((MyApplication) context).networkUsageService.loadDefault();
                currentIndex = ((MyApplication) context).networkUsageService.playbackSeekIndex(time);
                for (int i = 0; i <= currentIndex; i++) {
                    ((MyApplication) context).networkUsageService.updateFromString(((MyApplication) context).networkUsageService.getPlaybackData(i));
                }

                ((MyApplication) context).pressureMeterService.loadDefault();
                currentIndex = ((MyApplication) context).pressureMeterService.playbackSeekIndex(time);
                for (int i = 0; i <= currentIndex; i++) {
                    ((MyApplication) context).pressureMeterService.updateFromString(((MyApplication) context).pressureMeterService.getPlaybackData(i));
                }

                ((MyApplication) context).stepCounterService.loadDefault();
                currentIndex = ((MyApplication) context).stepCounterService.playbackSeekIndex(time);
                for (int i = 0; i <= currentIndex; i++) {
                    ((MyApplication) context).stepCounterService.updateFromString(((MyApplication) context).stepCounterService.getPlaybackData(i));
                }

                ((MyApplication) context).signalStrengthService.loadDefault();
                currentIndex = ((MyApplication) context).signalStrengthService.playbackSeekIndex(time);
                for (int i = 0; i <= currentIndex; i++) {
                    ((MyApplication) context).signalStrengthService.updateFromString(((MyApplication) context).signalStrengthService.getPlaybackData(i));
                }

                ((MyApplication) context).batteryLevelService.loadDefault();
                currentIndex = ((MyApplication) context).batteryLevelService.playbackSeekIndex(time);
                for (int i = 0; i <= currentIndex; i++) {
                    ((MyApplication) context).batteryLevelService.updateFromString(((MyApplication) context).batteryLevelService.getPlaybackData(i));
                }

                ((MyApplication) context).temperatureService.loadDefault();
                currentIndex = ((MyApplication) context).temperatureService.playbackSeekIndex(time);
                for (int i = 0; i <= currentIndex; i++) {
                    ((MyApplication) context).temperatureService.updateFromString(((MyApplication) context).temperatureService.getPlaybackData(i));
                }

                ((MyApplication) context).humidityService.loadDefault();
                currentIndex = ((MyApplication) context).humidityService.playbackSeekIndex(time);
                for (int i = 0; i <= currentIndex; i++) {
                    ((MyApplication) context).humidityService.updateFromString(((MyApplication) context).humidityService.getPlaybackData(i));
                }

                boolean updateData = lastSeekIndex != accelerometerIndex - 1;

                // Remembers the accelerometer index for the next seek.
                lastSeekIndex = accelerometerIndex;
            } else {
                ((MyApplication) context).playback.pause();
                return true; //end of the data reached
            }
        }
        // Reached only when the time was within the data and every service has been moved.
        return false;
    }

    /**
     * Only records the pause; resume uses pauseTime to shift startTime.
     */
    void pause() {
        paused = true;
        pauseTime = System.currentTimeMillis();
    }

    /**
     * Expects a prior pause, since it shifts by the span since pauseTime. Example: loaded at
     * startTime 1000, paused at 5000 and resumed at 8000, startTime becomes 4000, so at 8000 now
     * minus startTime is 4000, the same as at the pause.
     */
    void resume() {
        startTime += System.currentTimeMillis() - pauseTime;
        paused = false;
    }

    /**
     * Leaves playback mode and has the application reload its default values.
     */
    void exit() {
        playback = false;
        paused = false;
        ((MyApplication) context).loadDefaultValues();
    }
}
