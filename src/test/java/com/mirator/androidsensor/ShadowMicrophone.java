package com.mirator.androidsensor;

import android.media.MediaRecorder;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowMediaRecorder;

/**
 * The device's microphone. Robolectric's MediaRecorder always answers 0 for getMaxAmplitude
 * (it is native); this shadow answers the level the simulated device hears.
 */
@Implements(MediaRecorder.class)
public class ShadowMicrophone extends ShadowMediaRecorder {
    /**
     * Static, so one level for all recorders; the device changes it every step.
     */
    public static int level = 0;

    @Implementation
    protected int getMaxAmplitude() {
        return level;
    }
}
