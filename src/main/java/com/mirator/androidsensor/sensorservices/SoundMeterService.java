/*
 * Measures microphone loudness by recording to /dev/null with MediaRecorder and sampling its peak
 * amplitude as decibels into a fixed-size rolling window of SoundMeter entries. start creates the
 * recorder and, only with RECORD_AUDIO permission, configures, prepares and starts it; failures in
 * prepare or start are reported to Rollbar, and started is still set. Each update takes one
 * reading, appends it and drops the oldest, so loadDefault must seed the window first.
 */
package com.mirator.androidsensor.sensorservices;

import static android.Manifest.permission.RECORD_AUDIO;

import android.content.Context;
import android.content.pm.PackageManager;
import android.media.MediaRecorder;
import android.support.v4.content.ContextCompat;

import com.mirator.androidsensor.sensors.SoundMeter;
import com.rollbar.android.Rollbar;

import java.io.IOException;
import java.util.LinkedList;

public class SoundMeterService extends BaseSensorService {
    public final LinkedList<SoundMeter> soundMeters = new LinkedList<SoundMeter>();
    private final Context context;

    private MediaRecorder mRecorder = null;
    /**
     * Last peak above 2, reused whenever the recorder reports 2 or less so log10 never receives
     * zero; it starts at 100, which reads as 40 dB.
     */
    private double lastMax = 100;

    public SoundMeterService(Context context) {
        this.context = context;
    }

    public void start() {
        mRecorder = new MediaRecorder();
        // check permission
        if (ContextCompat.checkSelfPermission(context, RECORD_AUDIO)
                != PackageManager.PERMISSION_GRANTED) {
            // Without permission the recorder is left unconfigured and started is not set.
            supported = false;
        } else {
            supported = true;

            // MediaRecorder requires source, then format, then encoder and output file to be set
            // before prepare; reordering these calls throws IllegalStateException.
            mRecorder.reset();
            mRecorder.setAudioSource(MediaRecorder.AudioSource.MIC);
            mRecorder.setOutputFormat(MediaRecorder.OutputFormat.THREE_GPP);
            mRecorder.setAudioEncoder(MediaRecorder.AudioEncoder.AMR_NB);
            // The audio itself is discarded; only the amplitude readings are used.
            mRecorder.setOutputFile("/dev/null");

            try {
                mRecorder.prepare();
            } catch (IOException e) {
                e.printStackTrace();
                /*
                 * Tell the server what happened,
                 * with what severity, and what else we were notified of.
                 */
                Rollbar.reportException(e, "warning", "SoundMeterService::prepare");
            }
            try {
                mRecorder.start();
            } catch(Exception e) {
                e.printStackTrace();
                /*
                 * Tell the server what happened,
                 * with what severity, and what else we were notified of.
                 */
                Rollbar.reportException(e, "warning", "SoundMeterService::mRecorder.start()");
            }
            // Set even when prepare or start failed above, since both exceptions are caught.
            started = true;
        }
    }

    private double getAmplitudeDb() {
        // A peak of 1000 gives 20 × log10(1000) = 60 dB.
        return 20 * Math.log10(getAmplitude());
    }

    private double getAmplitude() {
        if (mRecorder == null)
            return lastMax;
        else {
            // getMaxAmplitude returns the peak since its previous call, so each update measures
            // the interval since the last one.
            double a = mRecorder.getMaxAmplitude();
            if (a > 2)
                lastMax = a;
            return lastMax;
        }
    }

    @Override
    public void stop() {
        if (mRecorder != null) {
            try {
                // A stop failure, such as stopping a recorder that never started, is reported as a
                // warning and swallowed.
                mRecorder.stop();
            } catch (Exception e) {
                /*
                 * Tell the server what happened,
                 * with what severity, and what else we were notified of.
                 */
                Rollbar.reportException(e, "warning", "mRecorder.stop() fail");
                e.printStackTrace();
            }
        }
    }

    public void update(long now) {
        // Built fresh instead of cloned from a live entry, because the amplitude is read on demand
        // at update time.
        SoundMeter s = new SoundMeter();
        s.time = now;
        s.update(getAmplitudeDb());
        soundMeters.add(s);
        // Needs loadDefault first: removeFirst on an empty list throws NoSuchElementException.
        soundMeters.removeFirst();
    }

    public void updateFromString(String s) {
        SoundMeter sensor = new SoundMeter();
        sensor.updateFromString(s);
        soundMeters.add(sensor);
        soundMeters.removeFirst();
    }

    public void loadDefault() {
        soundMeters.clear();
        for (int i = 1; i <= SoundMeter.MAX_ENTRIES; i += 1) {
            SoundMeter s = new SoundMeter();
            // Placeholder times step by 50 up to 0; with MAX_ENTRIES 3 they are -100, -50 and 0.
            s.time = -(SoundMeter.MAX_ENTRIES - i) * 50;
            soundMeters.add(s);
        }
    }
}
