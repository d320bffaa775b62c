/*
 * Samples the device's available and total memory into a fixed-size rolling window of
 * MemoryUsageMeter entries. start raises newEntryReady under the shared syncObject. Each update
 * that sees the flag clones liveEntry into the window, drops the oldest entry, clears the flag and
 * starts a background thread that reads ActivityManager memory info and raises the flag again.
 * While a refresh is running, update adds nothing. Because start reads no memory itself, the first
 * entry after it copies whatever liveEntry already holds.
 */
package com.mirator.androidsensor.sensorservices;

import android.app.ActivityManager;
import android.content.Context;

import com.mirator.androidsensor.MyApplication;
import com.mirator.androidsensor.sensors.MemoryUsageMeter;

import java.util.LinkedList;

public class MemoryUsageService extends BaseSensorService {
    private final MemoryUsageMeter liveEntry = new MemoryUsageMeter();
    public final LinkedList<MemoryUsageMeter> memoryUsageMeters = new LinkedList<MemoryUsageMeter>();
    private final Context context;

    private boolean newEntryReady = false;

    public MemoryUsageService(Context context) {
        this.context = context;
        // Marked supported at construction, with no permission or hardware check.
        supported = true;
    }

    private void updateMemoryUsage() {
        ActivityManager.MemoryInfo mi = new ActivityManager.MemoryInfo();
        ActivityManager activityManager = (ActivityManager) context
                .getSystemService(Context.ACTIVITY_SERVICE);
        activityManager.getMemoryInfo(mi);

        // Both fields are written under the shared lock so a clone never pairs a new available
        // value with an old total.
        synchronized (((MyApplication) context.getApplicationContext()).syncObject) {
            liveEntry.available = mi.availMem;
            liveEntry.total = mi.totalMem;
        }

    }

    public void start() {
        synchronized (((MyApplication) context.getApplicationContext()).syncObject) {
            started = true;
            newEntryReady = true;
        }
    }

    @Override
    public void stop() {
        synchronized (((MyApplication) context.getApplicationContext()).syncObject) {
        }
    }

    public void update(long now) {
        if (newEntryReady) {
            newEntryReady = false;
            MemoryUsageMeter s = liveEntry.makeClone();
            s.time = now;
            memoryUsageMeters.add(s);
            // Needs loadDefault first: removeFirst on an empty list throws NoSuchElementException.
            memoryUsageMeters.removeFirst();

            // Refresh the memory reading in the background for the next entry
            new Thread(new Runnable() {
                @Override
                public void run() {
                    updateMemoryUsage();
                    synchronized (((MyApplication) context.getApplicationContext()).syncObject) {
                        newEntryReady = true;
                    }
                }
            }).start();
        }
    }

    public void updateFromString(String s) {
        MemoryUsageMeter memUsgmtr = new MemoryUsageMeter();
        memUsgmtr.updateFromString(s);
        memoryUsageMeters.add(memUsgmtr);
        memoryUsageMeters.removeFirst();
    }

    public void loadDefault() {
        memoryUsageMeters.clear();
        for (int i = 1; i <= MemoryUsageMeter.MAX_ENTRIES; i += 1) {
            MemoryUsageMeter s = new MemoryUsageMeter();
            // Placeholder times step by 50 up to 0; with MAX_ENTRIES 3 they are -100, -50 and 0.
            s.time = -(MemoryUsageMeter.MAX_ENTRIES - i) * 50;
            memoryUsageMeters.add(s);
        }
    }
}
