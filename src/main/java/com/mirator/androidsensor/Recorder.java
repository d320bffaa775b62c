/*
 * Collects rows of text per key while a session runs and, when saved, packs them into a zip
 * archive of the form Playback reads. start creates the row store, file name and start time, and
 * has to run before addData or saveDataToFile, which use that store. saveDataToFile writes
 * _info.json and one key.csv per key into the app's external files folder, zips them flat into the
 * data subfolder, and opens a share chooser for the result. stop only clears the recording flag,
 * without saving.
 */
package com.mirator.androidsensor;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.text.format.DateFormat;
import android.util.Log;
import android.widget.Toast;

import com.rollbar.android.Rollbar;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.json.JSONException;
import org.json.JSONObject;

class Recorder {

    private static final int BUFFER_SIZE = 2048;
    /**
     * Written as the version key in _info.json.
     */
    private static final String RECORDER_VERSION = "1.0";
    boolean recording = false;
    /**
     * Rows per key; each key becomes one key.csv entry in the archive.
     */
    private Map<String, ArrayList<String>> dictionary;
    /**
     * Wall-clock millis when start ran; saved as start in _info.json and subtracted to give each
     * row's offset.
     */
    private long startTime;
    /**
     * Archive name chosen in start and reused by saveDataToFile and shareData.
     */
    private String fileName;

    private final Context context;

    Recorder(Context context) {
        this.context = context;
    }

    void start() {
        dictionary = new HashMap<>();
        // The name is built from the current local time, on a 24-hour clock.
        fileName = "sensorlab_" + DateFormat.format("yyyy-MM-dd-HH.mm.ss", new Date()).toString() + ".zip";
        recording = true;
        startTime = System.currentTimeMillis();
    }

    void stop() {
        recording = false;
    }

    void saveDataToFile() {
        //save all files
        String[] files_to_zip = new String[1 + dictionary.size()];

        // Slot 0 of the file list holds _info.json with the version, the start time and the
        // current time as end; the remaining slots get one CSV per key in map iteration order.
        JSONObject jsonObject = new JSONObject();

        try {
            jsonObject.put("version", RECORDER_VERSION);
            jsonObject.put("start", startTime);
            jsonObject.put("end", System.currentTimeMillis());
        } catch (JSONException e) {
            e.printStackTrace();
            Rollbar.reportException(e, "warning", "saveDataToFile");
        }

        files_to_zip[0] = writeToFile("_info.json", jsonObject.toString()).getAbsolutePath();

        int i = 1;
        for (String key : dictionary.keySet()) {
            // Each key's rows are joined one per line and written as key.csv.
            files_to_zip[i] = writeToFile(String.format(Locale.US, "%s.csv", key), getCSVData(dictionary.get(key))).getAbsolutePath();

            i++;
        }

        File directory = context.getExternalFilesDir(null);
        // Makes sure the data subfolder exists before the archive is written into it.
        new File(directory, "data").mkdirs();
        try {
            zip(files_to_zip, new File(directory, "data/" + fileName));
        } catch (IOException e) {
            Log.e("Exception", "File zip failed: " + e.toString());
            Rollbar.reportException(e, "warning", "saveDataToFile2");
            Toast.makeText(context, "Recording could not be saved", Toast.LENGTH_LONG).show();
            // On zip failure the user is told and nothing is shared.
            return;
        }

        //Alert the user
        Toast.makeText(context, "Recording saved to " + fileName, Toast.LENGTH_LONG).show();
        // Opens the share chooser for the archive just written.
        shareData(fileName);
    }

    /**
     * Joins rows with a newline after each, including the last; an empty list gives an empty
     * string.
     */
    private String getCSVData(ArrayList<String> data) {
        StringBuilder result = new StringBuilder();
        for (String entry : data) {
            result.append(entry);
            result.append("\n");
        }

        return result.toString();
    }

    /**
     * Millis since start; keeps growing after stop, as only start resets startTime.
     */
    long getCurrentRecordingTime() {
        return System.currentTimeMillis() - startTime;
    }

    void addData(String key, String data) {
        if (dictionary.containsKey(key)) {
            // Example: a row 1.2,3.4 added 1500 ms after start is stored as 1500,1.2,3.4.
            dictionary.get(key).add(String.valueOf(System.currentTimeMillis() - startTime) + "," + data);
        } else {
            ArrayList<String> a = new ArrayList<>();
            a.add(data);

            dictionary.put(key, a);
        }
    }

    /**
     * Writes the text into the app's external files folder and returns the File whether or not
     * writing succeeded; an IOException is logged and reported.
     */
    private File writeToFile(String fileName, String data) {
        File fullname = new File(context.getExternalFilesDir(null), fileName);

        FileOutputStream outputStream = null;
        try {
            outputStream = new FileOutputStream(fullname);

            outputStream.write(data.getBytes());
            Log.d("sensorlab", "done write");
            outputStream.close();
        } catch (IOException e) {
            Log.e("Exception", "File write failed: " + e.toString());
            Rollbar.reportException(e, "warning", "writeToFile");
        } catch (Throwable e) {
            try {
                outputStream.close();
            } catch (IOException e1) {
                e1.printStackTrace();
            }
        }

        return fullname;
    }

    /**
     * Copies each file in 2048-byte chunks into an entry named by the part of its path after the
     * last slash, so all entries sit at the archive's top level, where Playback's exact name match
     * looks for them.
     */
    private static void zip(String[] _files, File zipFileName) throws IOException {
        ZipOutputStream out = new ZipOutputStream(new BufferedOutputStream(new FileOutputStream(zipFileName)));
        try {
            BufferedInputStream origin = null;
            byte data[] = new byte[BUFFER_SIZE];

            for (int i = 0; i < _files.length; i++) {
                FileInputStream fi = new FileInputStream(_files[i]);
                origin = new BufferedInputStream(fi, BUFFER_SIZE);

                ZipEntry entry = new ZipEntry(_files[i].substring(_files[i].lastIndexOf("/") + 1));
                out.putNextEntry(entry);
                int count;

                while ((count = origin.read(data, 0, BUFFER_SIZE)) != -1) {
                    out.write(data, 0, count);
                }
                origin.close();
            }

            out.close();
        } catch (Throwable e) {
            // The stream is closed here too, and the failure passed on to the caller.
            out.close();
            throw e;
        }
    }

    /**
     * Offers the archive in the data subfolder of the app's external files folder to any app that
     * accepts a zip attachment.
     */
    public void shareData(String fileName) {
        File file = new File(context.getExternalFilesDir(null), "data/" + fileName);
        Log.d("sensorlab", "file path: " + file.getPath());

        Intent sendIntent = new Intent();
        sendIntent.setAction(Intent.ACTION_SEND);
        sendIntent.putExtra(Intent.EXTRA_STREAM, Uri.fromFile(file));
        sendIntent.setType("application/zip");

        Intent launch = Intent.createChooser(sendIntent, "Send via email...");
        launch.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);//required if starting from non-Activity context
        context.startActivity(launch);
    }
}
